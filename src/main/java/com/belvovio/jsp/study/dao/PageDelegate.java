/*
 * Contract for a Groovy-keyed query that fills one Page of results.
 */
package com.belvovio.jsp.study.dao;

import com.belvovio.jsp.study.utils.Page;

import java.util.Map;

public interface PageDelegate {
    <T> Page<T> queryByPage(String sqlKey, Class clz, Page<T> page, Map<String, Object> params);
}
