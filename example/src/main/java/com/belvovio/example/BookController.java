/*
 * Serves three requests under the controller name book. save.do and upload.do write a bound Book
 * through one shared BookDao and send a plain-text body back. list.do puts one page of books into
 * the model and names list.jsp as the view.
 */
package com.belvovio.example;

import com.belvovio.jsp.study.dao.delegate.MysqlPageDelegate;
import com.belvovio.jsp.study.utils.Page;
import com.belvovio.jsp.study.utils.annotations.Controller;
import com.belvovio.jsp.study.utils.annotations.RequestMapping;
import com.belvovio.jsp.study.utils.annotations.ResponseBody;

import java.util.Collections;
import java.util.Map;

@Controller(name = "book")
public class BookController {
    private BookDao bookDao = new BookDao();

    @ResponseBody
    @RequestMapping(name = "/save.do", contentType = "text/plain;charset=UTF-8")
    public Integer save(Book book) {
        return bookDao.saveByObject(book);
    }

    @RequestMapping(name = "/list.do")
    public String list(Page<Book> page, Map<String, Object> model) {
        // Runs the named query BookDao.list with no parameters and the bound page settings. The
        // filled Page is stored under books.
        model.put("books", new MysqlPageDelegate().queryByPage("BookDao.list", Book.class, page, Collections.emptyMap()));
        return "list.jsp";
    }

    @ResponseBody
    @RequestMapping(name = "/upload.do", contentType = "text/plain;charset=UTF-8")
    public String upload(Book book) {
        bookDao.updateByObject(book);
        // The response is the cover value, not the update count.
        return book.getCover();
    }
}
