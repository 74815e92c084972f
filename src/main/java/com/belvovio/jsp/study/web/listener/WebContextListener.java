/*
 * At startup, reads the packages to scan from a context init parameter and loads their classes. It
 * registers classes annotated with Controller under their names, then registers their
 * RequestMapping methods in PathMapping under /controllerName + methodName. Any failure while
 * loading or scanning is logged and rethrown, which aborts initialization.
 */
package com.belvovio.jsp.study.web.listener;

import com.belvovio.jsp.study.utils.ClassLoad;
import com.belvovio.jsp.study.utils.ClassMethodMapping;
import com.belvovio.jsp.study.utils.annotations.Controller;
import com.belvovio.jsp.study.utils.annotations.RequestMapping;
import com.belvovio.jsp.study.utils.consts.ProjectConsts;
import com.belvovio.jsp.study.web.PathMapping;
import com.belvovio.jsp.study.web.RequestMappingHandler;
import com.google.common.base.Preconditions;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类用于在容器启动的时候扫描配置包内的所有带有{@link com.belvovio.jsp.study.utils.annotations.Controller} 注解的控制器，并放在临时变量保存
 */
@WebListener
public class WebContextListener implements ServletContextListener, RequestMappingHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebContextListener.class);

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        String basePackages = servletContextEvent.getServletContext().getInitParameter(ProjectConsts.Controller.PACKAGE_TO_SCAN);
        // This runs outside the try, so a missing parameter fails with a NullPointerException that
        // carries this message and is not wrapped.
        Preconditions.checkNotNull(basePackages, "请在servlet上下文中配置packageToScan的参数");

        ClassLoad classLoad = new ClassLoad();
        try {
            String[] basePackagesSplit = basePackages.split(",");
            for (String basePackage : basePackagesSplit) {
                classLoad.load(basePackage, "");
            }

            PathMapping.CONTROLLERS.putAll(this.scanControllers(classLoad.getClasses()));
            // Finding no controllers raises an IllegalArgumentException, which the catch below
            // rethrows.
            Preconditions.checkArgument(PathMapping.CONTROLLERS.size() > 0);
            // A controller named user with a method named /list.do is stored as /user/list.do, the
            // same key PathMapping.getMappingMethod builds for that request path.
            PathMapping.CONTROLLERS.forEach((path, clz) -> this.scanMethods(clz)
                    .forEach((name, mapping) -> PathMapping.MAPPINGS.put("/" + path + name, mapping)));
        } catch (Exception e) {
            LOGGER.error("", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Nothing is undone here; the static maps keep their entries.
     */
    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {

    }

    @Override
    public Map<String, Class> scanControllers(List<Class> classList) {
        Map<String, Class> map = new HashMap<>(8);
        for (Class clz : classList) {
            // Only an annotation placed directly on the class is seen. Controllers with the same
            // name overwrite each other, and the last one in the list wins.
            Controller controller = (Controller) clz.getDeclaredAnnotation(Controller.class);
            if (controller != null) {
                LOGGER.info("scan controller mapping:[{}]", controller.name());
                map.put(controller.name(), clz);
            }
        }
        return map;
    }

    @Override
    public Map<String, ClassMethodMapping> scanMethods(Class clz) {
        Map<String, ClassMethodMapping> mappingMap = new HashMap<>();
        Method[] methods = clz.getDeclaredMethods();
        try {
            // One instance per controller serves all its methods and every request, so controller
            // fields are shared state.
            Object object = clz.newInstance();
            for (Method method : methods) {
                RequestMapping mapping = method.getDeclaredAnnotation(RequestMapping.class);
                if (mapping != null) {
                    LOGGER.info("scan method mapping:[{}]", mapping.name());
                    mappingMap.put(mapping.name(), new ClassMethodMapping(object, method, mapping.contentType()));
                }
            }
        } catch (InstantiationException e) {
            // A controller that cannot be instantiated is logged and yields an empty map, so it
            // stays registered with no methods.
            LOGGER.error("", e);
        } catch (IllegalAccessException e) {
            LOGGER.error("", e);
        }
        return mappingMap;
    }
}
