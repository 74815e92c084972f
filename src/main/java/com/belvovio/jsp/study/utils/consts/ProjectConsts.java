/*
 * Names of the servlet-context init parameters read at runtime: the view-name prefix used when
 * forwarding, and the comma-separated packages scanned for controllers.
 */
package com.belvovio.jsp.study.utils.consts;

/**
 * 该类用于定义项目中的常量字段
 */
public class ProjectConsts {
    public static class View {
        /**
         * context中的视图文件配置前缀
         */
        public static final String VIEW_PREFIX = "viewPrefix";
    }

    public static class Controller {
        /**
         * context中配置的控制器的扫描包名
         */
        public static final String PACKAGE_TO_SCAN = "packageToScan";
    }
}
