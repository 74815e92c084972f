/*
 * Holds the static registries that the context listener fills at startup, controller classes by
 * name and invokable methods by full path, and resolves a request URI to its method entry.
 */
package com.belvovio.jsp.study.web;

import com.belvovio.jsp.study.utils.ClassMethodMapping;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于保存所有请求的mapping
 */
public final class PathMapping {
    public static final Map<String, Class> CONTROLLERS = new HashMap<>();

    public static final Map<String, ClassMethodMapping> MAPPINGS = new HashMap<>();

    public static ClassMethodMapping getMappingMethod(String path, String contextPath) {
        // With context /app and URI /app/user/list.do, the split gives ["", user, list.do] and the
        // key /user/list.do; a URI equal to the context path leaves too few segments, so the
        // result is null.
        path = path.substring(contextPath.length());
        String[] paths = path.split("/");
        if (paths.length <= 1) {
            return null;
        }
        String methodPath = "/" + paths[1];
        for (int i = 2; i < paths.length; i++) {
            methodPath += "/" + paths[i];
        }
        return MAPPINGS.get(methodPath);
    }
}
