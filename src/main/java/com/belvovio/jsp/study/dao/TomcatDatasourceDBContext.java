/*
 * Gets connections by looking up a DataSource under a JNDI name. Produces SQL by compiling
 * groovy/<name>.groovy from the classpath and invoking a method on a new instance of the compiled
 * class.
 */
package com.belvovio.jsp.study.dao;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;
import groovy.lang.Tuple2;

import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public  class  TomcatDatasourceDBContext implements DBContext{

    private String jndiName;

    public TomcatDatasourceDBContext(String jndiName) {
        this.jndiName = jndiName;
    }

    @Override
    public Connection getConnection() throws Exception{
        Context context = new InitialContext();
        DataSource dataSource = (DataSource) context.lookup(jndiName);
        return dataSource.getConnection();
    }

    @Override
    public Tuple2<String,List> getAllSelectSql(String groovyFile, String method, Map<String, Object> params) throws Exception {
        // A file name of UserDao resolves to groovy/UserDao.groovy; a missing resource yields a
        // NullPointerException.
        File file = new File(TomcatDatasourceDBContext.class.getClassLoader().getResource("groovy/"+groovyFile+".groovy").getFile());
        // Each call creates a new GroovyClassLoader, so the script is compiled again every time.
        Class clz = new GroovyClassLoader().parseClass(file);
        GroovyObject groovyObject = (GroovyObject) clz.newInstance();
        // The params map is passed as the method's single argument, and the result is cast to
        // Tuple2 without a type check.
        return (Tuple2<String,List>)groovyObject.invokeMethod(method, params);
    }

}
