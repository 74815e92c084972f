/*
 * Type annotation kept at runtime for reflection, with one required name value and no default.
 */
package com.belvovio.jsp.study.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Controller {
    /**
     * 用于将一个控制层跟一个url资源路径相对应
     */
    String name();
}
