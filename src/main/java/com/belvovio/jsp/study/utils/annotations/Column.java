package com.belvovio.jsp.study.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注释数据库字段与类的属性之间的对应关系
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * @return 该属性对应的java类型
     */
    Class javaType();

    /**
     * @return 对应数据库的字段名称
     */
    String column();
}
