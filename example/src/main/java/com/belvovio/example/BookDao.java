/*
 * DAO whose BaseDao reaches its database through the JNDI name java:comp/env/jdbc/example.
 */
package com.belvovio.example;

import com.belvovio.jsp.study.dao.BaseDao;
import com.belvovio.jsp.study.dao.TomcatDatasourceDBContext;

public class BookDao extends BaseDao {
    public BookDao() {
        super(new TomcatDatasourceDBContext("java:comp/env/jdbc/example"));
    }
}
