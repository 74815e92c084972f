package com.belvovio.jsp.study.dao;

import groovy.lang.Tuple2;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Source of connections and of SQL built by groovy scripts; each BaseDao holds one.
 */
public interface DBContext {
    /**
     * 获取数据库连接
     *
     * @return 连接
     * @throws Exception 异常
     */
    Connection getConnection() throws Exception;

    /**
     * 获取groovy文件中生成的sql语句
     * @param groovyFile 类名
     * @param method 方法名
     * @param params 参数
     * @return 多元组Tuple2<String, List> 第一项为sql语句，第二项list集合为对应的参数
     * @throws Exception 异常
     */
    Tuple2<String,List> getAllSelectSql(String groovyFile,String method,Map<String,Object> params) throws Exception;

}
