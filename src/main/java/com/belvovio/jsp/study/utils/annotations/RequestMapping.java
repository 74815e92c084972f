/*
 * Runtime method annotation holding a request name and a response content type, which defaults to
 * UTF-8 HTML when it is left out.
 */
package com.belvovio.jsp.study.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注该Controller中将客户端请求跟相关方法进行对应
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestMapping {
    String name();

    String contentType() default "text/html;charset=UTF-8";
}
