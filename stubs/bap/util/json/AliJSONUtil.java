/*
 * Stand-in for the maker's platform class bap.util.json.AliJSONUtil (not part of this
 * repository): object to JSON through com.alibaba fastjson.
 */
package bap.util.json;

import java.util.Arrays;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyPreFilter;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.alibaba.fastjson.serializer.ValueFilter;

/**
 * JSON工具（fastjson）
 * <br/>
 * Hibernate 代理的内部属性不输出；尚未加载的延迟属性在会话内加载，会话已关闭时输出为 null。
 */
public class AliJSONUtil {

	/**
	 * 代理类附带的内部属性
	 */
	private static final PropertyPreFilter PROXY_FILTER = new SimplePropertyPreFilter() {
		{
			getExcludes().addAll(Arrays.asList("hibernateLazyInitializer", "handler", "fieldHandler"));
		}
	};

	private static final ValueFilter LAZY_FILTER = new ValueFilter() {
		@Override
		public Object process(Object object, String name, Object value) {
			if (value != null && !Hibernate.isInitialized(value)) {
				try {
					Hibernate.initialize(value);
				} catch (HibernateException e) {
					return null;
				}
			}
			return value;
		}
	};

	/**
	 * 输出全部属性
	 */
	public String toJson(Object obj) {
		return JSON.toJSONString(obj, new SerializeFilter[]{PROXY_FILTER, LAZY_FILTER});
	}

	/**
	 * 只输出给定属性（对各层对象都生效）
	 */
	public String toJson(Object obj, String[] includes) {
		return toJson(obj, includes, true);
	}

	/**
	 * @param properties 属性名
	 * @param include true：只输出这些属性；false：输出这些属性以外的属性
	 */
	public String toJson(Object obj, String[] properties, boolean include) {
		SimplePropertyPreFilter filter = new SimplePropertyPreFilter();
		if (properties != null) {
			if (include) {
				filter.getIncludes().addAll(Arrays.asList(properties));
			} else {
				filter.getExcludes().addAll(Arrays.asList(properties));
			}
		}
		return JSON.toJSONString(obj, new SerializeFilter[]{filter, PROXY_FILTER, LAZY_FILTER});
	}
}
