package com.belvovio.jsp.study.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注java属性与数据表字段及该字段底层对应的java类型
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
    /**
     * @return 表中的主键字段名称
     */
    String name();

    /**
     * @return 该主键对应的java类型,默认是整型
     */
    Class javaType() default Integer.class;
}
