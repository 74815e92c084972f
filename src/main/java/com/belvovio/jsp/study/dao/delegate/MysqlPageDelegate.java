/*
 * Runs a named query given as a two-part dotted key, getting its SQL text and bound parameter list
 * from BaseDao's Groovy lookup, and maps each row into an object of the given class. With a page,
 * it appends a MySQL LIMIT clause, counts all matches with a wrapped query, and fills the caller's
 * page. Without one, it runs the whole query and returns a new page holding every row.
 */
package com.belvovio.jsp.study.dao.delegate;

import com.belvovio.jsp.study.dao.BaseDao;
import com.belvovio.jsp.study.dao.PageDelegate;
import com.belvovio.jsp.study.dao.mapper.DefaultReflectRowMapper;
import com.belvovio.jsp.study.utils.Page;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import groovy.lang.Tuple2;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分页查询
 *
 */
public class MysqlPageDelegate implements PageDelegate {
    private BaseDao baseDao = new BaseDao();
    private final static Logger LOGGER = LoggerFactory.getLogger(MysqlPageDelegate.class);

    @Override
    public <T> Page<T> queryByPage(String sqlKey, Class clz, Page<T> page, Map<String, Object> params) {
        // Empty parts are dropped, so "a.b" and "a..b" both give ["a", "b"]; any other count of
        // parts fails the check below.
        List<String> keys = Splitter.on(".").omitEmptyStrings().splitToList(sqlKey);
        Preconditions.checkArgument(keys.size() == 2);
        //通过查询条件和条件值获取SQL语句
        Tuple2<String, List> tuple2 = baseDao.getSqlFromGroovy(keys.get(0), keys.get(1), params);
        String sourceSql = tuple2.getFirst();
        if (page != null) {
            //如果有分页,则拼接对应的分页SQL语句
            String pageSql = sourceSql.concat(String.format(" LIMIT %d,%d", (page.getCurrentPage() - 1) * page.getPageSize(), page.getPageSize()));
            // The count wraps the SQL without LIMIT, so the total covers every match and not just
            // this page.
            String totalSizeSql = String.format("SELECT COUNT(1)  FROM (%s) AS _TEMP", sourceSql);
            LOGGER.debug("分页语句:{},参数值:{}", pageSql, Arrays.toString(tuple2.getSecond().toArray()));
            // Wrapping leaves the placeholder order unchanged, so the same parameter array binds
            // both the count and the page query.
            int totalSize = baseDao.queryOne(totalSizeSql, Integer.class, tuple2.getSecond().toArray());

            List list = baseDao.query(pageSql, new DefaultReflectRowMapper(clz), tuple2.getSecond().toArray());
            page.setRecords(list);
            page.setTotalCount(totalSize);
        } else {
            page = new Page<>();
            LOGGER.debug("查询sql为:{},参数值:{}", tuple2.getFirst(), Arrays.toString(tuple2.getSecond().toArray()));
            List list = baseDao.query(tuple2.getFirst(), new DefaultReflectRowMapper(clz), tuple2.getSecond().toArray());
            page.setRecords(list);
        }
        return page;
    }

}
