<%@ page contentType="text/html;charset=UTF-8" import="com.belvovio.example.Book,com.belvovio.jsp.study.utils.Page" %>
<html>
<body>
<p>total: ${books.totalCount}</p>
<ul>
<% for (Book book : ((Page<Book>) request.getAttribute("books")).getRecords()) { %>
    <li><%= book.getId() %> <%= book.getTitle() %> <%= book.getAuthor() %> <%= book.getCover() %></li>
<% } %>
</ul>
</body>
</html>
