package com.belvovio.jsp.study.web;

import com.belvovio.jsp.study.utils.ClassMethodMapping;

import java.util.List;
import java.util.Map;

/**
 * 用于处理扫描类包内的控制器和方法
 */
public interface RequestMappingHandler {
    /**
     * 扫描Controller
     *
     * @param classList 类包
     * @return
     */
    Map<String, Class> scanControllers(List<Class> classList);

    /**
     * 扫描方法
     *
     * @param clz 实例类
     * @return
     */
    Map<String, ClassMethodMapping> scanMethods(Class clz);
}
