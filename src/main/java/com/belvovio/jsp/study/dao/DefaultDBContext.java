/*
 * Opens connections through DriverManager using the jdbc.driver, jdbc.url, jdbc.user and
 * jdbc.password values read once, when the class loads, from application.properties on the
 * classpath. Groovy SQL lookup is delegated to TomcatDatasourceDBContext.
 */
package com.belvovio.jsp.study.dao;

import groovy.lang.Tuple2;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DefaultDBContext implements DBContext {
    private static Properties properties = new Properties();
    private static String driver;
    private static String url;
    private static String user;
    private static String password;

    static {
        InputStream inputStream = BaseDao.class.getClassLoader().getResourceAsStream("application.properties");
        try {
            // getResourceAsStream returns null when the file is absent, and Properties.load then
            // throws NullPointerException, which is mapped to the missing-file message. Missing
            // keys simply leave the fields null.
            properties.load(inputStream);
            user = properties.getProperty("jdbc.user");
            url = properties.getProperty("jdbc.url");
            driver = properties.getProperty("jdbc.driver");
            password = properties.getProperty("jdbc.password");
        } catch (NullPointerException e) {
            throw new RuntimeException("没有配置属性文件application.properties", e);
        } catch (IOException e) {
            throw new RuntimeException("配置文件中没有设置相关jdbc属性",e);
        }
    }

    @Override
    public Connection getConnection() throws Exception {
        // Loads the driver class by name so it is registered before DriverManager looks up the
        // URL.
        Class.forName(driver);
        return DriverManager.getConnection(url,user,password);
    }

    @Override
    public Tuple2<String, List> getAllSelectSql(String groovyFile, String method, Map<String, Object> params) throws Exception {
        // The empty JNDI name is never used, because only script loading is called here.
        return new TomcatDatasourceDBContext("").getAllSelectSql(groovyFile, method, params);
    }
}
