package com.belvovio.jsp.study.web;

import java.lang.reflect.Field;

/** 
 * 转化接口
 */
public interface Converter {
    /**
     * 类型转化
     * @return
     * @throws Exception
     */
    Object convert(Field field, String[] value) throws Exception;
}
