/*
 * Entity for the example_book table: id is the key column, title is stored in book_title, and
 * author and cover carry no mapping annotation. Only getters are defined, with no setters.
 */
package com.belvovio.example;

import com.belvovio.jsp.study.utils.annotations.Column;
import com.belvovio.jsp.study.utils.annotations.Id;
import com.belvovio.jsp.study.utils.annotations.Table;

@Table(name = "example_book")
public class Book {
    @Id(name = "id")
    private Integer id;
    @Column(column = "book_title", javaType = String.class)
    private String title;
    private String author;
    private String cover;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getCover() {
        return cover;
    }
}
