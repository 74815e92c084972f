/*
 * Holds the controller object, method and content type for one mapping. All three are set in the
 * constructor and cannot change afterwards, since there are only getters.
 */
package com.belvovio.jsp.study.utils;

import java.lang.reflect.Method;

/**
 * 保存请求路径对应的控制器实例、方法及响应的内容类型
 */
public class ClassMethodMapping {
    private Object object;
    private Method method;
    private String contentType;

    public ClassMethodMapping(Object object, Method method, String contentType) {
        this.object = object;
        this.method = method;
        this.contentType = contentType;
    }

    public Object getObject() {
        return object;
    }

    public Method getMethod() {
        return method;
    }

    public String getContentType() {
        return contentType;
    }
}
