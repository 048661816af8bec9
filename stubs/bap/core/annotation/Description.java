/*
 * Stand-in for the maker's platform annotation bap.core.annotation.Description (not part of this
 * repository): a display name on classes and fields, read at run time.
 */
package bap.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 描述（中文名称）
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface Description {

	String value();
}
