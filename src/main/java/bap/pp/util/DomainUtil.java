/*
 * Copies form values onto an entity by JavaBeans introspection. For each writable, non-collection,
 * non-map property of the entity, it searches the form's properties for a readable one with the
 * same name and a type the setter accepts. It then copies the value unless it is null or a
 * primitive default, which isDefault detects; any reflection failure is rethrown as
 * IllegalStateException.
 */
package bap.pp.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

/**
 * 实体工具
 */
public class DomainUtil {

	/**
	 * 将表单对象的属性值复制到实体对象上（按同名可读写属性）
	 * <br/>
	 * 表单未提交的值不复制：null、基本类型的默认值（0、false）；集合属性（关联关系）也不复制。
	 * @param form 表单绑定的对象
	 * @param entity 目标实体
	 */
	public static void setFormObjToEntityObj(Object form, Object entity) {
		try {
			BeanInfo formInfo = Introspector.getBeanInfo(form.getClass());
			BeanInfo entityInfo = Introspector.getBeanInfo(entity.getClass());
			for (PropertyDescriptor target : entityInfo.getPropertyDescriptors()) {
				Method setter = target.getWriteMethod();
				if (setter == null || Collection.class.isAssignableFrom(target.getPropertyType())
						|| Map.class.isAssignableFrom(target.getPropertyType())) {
					continue;
				}
				for (PropertyDescriptor source : formInfo.getPropertyDescriptors()) {
					Method getter = source.getReadMethod();
					if (getter == null || !source.getName().equals(target.getName())
							|| !target.getPropertyType().isAssignableFrom(source.getPropertyType())) {
						continue;
					}
					Object value = getter.invoke(form);
					// Only primitive form properties are checked for defaults: a form int age of 0
					// is skipped, while an Integer age of 0 is copied.
					if (value == null || (source.getPropertyType().isPrimitive() && isDefault(value))) {
						break;
					}
					setter.invoke(entity, value);
					break;
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("复制对象属性出错", e);
		}
	}

	private static boolean isDefault(Object value) {
		if (value instanceof Boolean) {
			return !((Boolean) value);
		}
		if (value instanceof Character) {
			return ((Character) value) == 0;
		}
		return ((Number) value).doubleValue() == 0;
	}
}
