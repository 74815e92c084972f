/*
 * Carries paging input and output. Callers set the page number and size, which default to page 1
 * of 10, and a paging query fills the total count and the rows.
 */
package com.belvovio.jsp.study.utils;

import java.util.List;

/**
 * 分页对象,保存当前页、每页条数、总条数及当前页的记录
 */
public class Page<T> {
    /**
     * Pages count from 1. In DaoTest, page 2 with size 2 returns the third and fourth rows.
     */
    private Integer currentPage = 1;
    private Integer pageSize = 10;
    /**
     * Primitive, so it reads 0 until set, while records stays null.
     */
    private int totalCount;
    private List<T> records;

    public Integer getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(Integer currentPage) {
        this.currentPage = currentPage;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<T> getRecords() {
        return records;
    }

    public void setRecords(List<T> records) {
        this.records = records;
    }
}
