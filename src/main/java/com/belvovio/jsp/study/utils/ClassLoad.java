/*
 * Recursively walks a directory under the class path root and loads every .class file found there,
 * adding each class to a shared list. Results build up across calls, so loading the same path
 * twice adds each class twice.
 */
package com.belvovio.jsp.study.utils;

import com.belvovio.jsp.study.web.listener.WebContextListener;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClassLoad {
    private List<Class> classes = new CopyOnWriteArrayList<>();

    public List<Class> getClasses() {
        return classes;
    }


    public void load(String basePackage, String path) throws ClassNotFoundException {
        // basePackage and path are slash-separated fragments appended to the class path root
        // directory.
        String finalPath = WebContextListener.class.getClassLoader().getResource("").getFile() + basePackage + path;
        File[] files = new File(finalPath).listFiles();

        Preconditions.checkNotNull(files, "请确保路径:" + finalPath + "下有配置的@Controller的java源文件");
        for (File file : files) {
            String fileName = file.getName();
            if (!file.isDirectory()) {
                if (fileName.endsWith(".class")) {
                    // For basePackage "com/x", path "/web" and file "A.class" this gives
                    // "com.x.web.A.class", and the next line gives "com.x.web.A".
                    String classFileName = basePackage.concat(path).replace("/", ".").concat("." + fileName);
                    String className = classFileName.replace(".class", "");
                    classes.add(ClassLoad.class.getClassLoader().loadClass(className));
                }
            } else {
                // Subdirectories recurse with a longer path, which becomes extra package segments.
                load(basePackage, path + "/" + fileName);
            }
        }
    }
}
