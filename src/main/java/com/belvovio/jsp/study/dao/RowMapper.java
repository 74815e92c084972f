/*
 * Converts a whole ResultSet into a list; BaseDao.query calls it once per query.
 */
package com.belvovio.jsp.study.dao;

import java.sql.ResultSet;
import java.util.List;

public interface RowMapper<T> {
    List<T> rowMapper(ResultSet resultSet) throws Exception;
}
