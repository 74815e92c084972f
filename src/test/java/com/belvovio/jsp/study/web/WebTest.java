/*
 * Drives the web layer without a servlet container. start runs WebContextListener once on a mock
 * ServletContext rooted at a temporary folder. That scans this test's package and fills the static
 * PathMapping tables with its nested controllers. Each test then sends mock requests to
 * /ctx/<controller>/<path>, with context path /ctx, through a DispatcherServlet. The tests check
 * parameter binding into SampleBean, forwarding with the view prefix, ResponseBody output, errors
 * for unknown paths, and multipart uploads with type and size limits. PathMapping and the
 * MultipartRequest singleton are static state shared by all tests.
 */
package com.belvovio.jsp.study.web;

import com.belvovio.jsp.study.utils.MultipartRequest;
import com.belvovio.jsp.study.utils.annotations.Controller;
import com.belvovio.jsp.study.utils.annotations.RequestMapping;
import com.belvovio.jsp.study.utils.annotations.ResponseBody;
import com.belvovio.jsp.study.web.listener.WebContextListener;
import com.belvovio.jsp.study.web.servlet.DispatcherServlet;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * 通过模拟的servlet对象测试启动扫描、请求分发、参数绑定、视图及文件上传
 */
public class WebTest {
    /**
     * As a ClassRule, one folder serves as the webapp root for the whole class.
     */
    @ClassRule
    public static TemporaryFolder webapp = new TemporaryFolder();

    /**
     * Static because start, which builds it, runs once before all tests.
     */
    private static MockServletContext context;
    private final DispatcherServlet servlet = new DispatcherServlet();

    @BeforeClass
    public static void start() {
        // A file: base path lets the mock context resolve resources on disk in the temporary
        // folder, where uploaded files are then looked for.
        context = new MockServletContext("file:" + webapp.getRoot().getAbsolutePath());
        // Scan root given as a slash path. The nested controllers below live under it.
        context.addInitParameter("packageToScan", "com/belvovio/jsp/study/web");
        // Prepended to returned view names, so bind.jsp becomes /WEB-INF/views/bind.jsp.
        context.addInitParameter("viewPrefix", "/WEB-INF/views/");
        new WebContextListener().contextInitialized(new ServletContextEvent(context));
    }

    @Test
    public void startUpRegistersControllersOrStops() {
        // Controllers are keyed by their Controller name, and paths by /name plus the mapping
        // name.
        assertSame(SampleController.class, PathMapping.CONTROLLERS.get("sample"));
        assertTrue(PathMapping.MAPPINGS.containsKey("/sample/bind.do"));

        try {
            // Without packageToScan, startup must throw a NullPointerException that names the
            // parameter.
            new WebContextListener().contextInitialized(new ServletContextEvent(new MockServletContext()));
            fail("没有packageToScan时应停止启动");
        } catch (NullPointerException e) {
            assertTrue(e.getMessage().contains("packageToScan"));
        }
        MockServletContext noController = new MockServletContext();
        noController.addInitParameter("packageToScan", "com/belvovio/jsp/study/dao");
        // CONTROLLERS is emptied before scanning the dao package, which holds no Controller class.
        // Startup must then fail with an IllegalArgumentException as the cause.
        PathMapping.CONTROLLERS.clear();
        try {
            new WebContextListener().contextInitialized(new ServletContextEvent(noController));
            fail("没有@Controller时应停止启动");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void bindsParametersAndForwardsToView() throws Exception {
        MockHttpServletRequest request = request("GET", "/bind.do");
        request.addParameter("name", "张三");
        request.addParameter("age", "18");
        request.addParameter("price", "9.5");
        request.addParameter("vip", "true");
        request.addParameter("grade", "A");
        // Several values bind into List<Integer> ids, and the empty one is dropped, giving [1, 3].
        request.addParameter("ids", "1", "", "3");
        // Dates bind from dash, slash and date-time forms. Date-only values become midnight, as
        // the format checks below show.
        request.addParameter("birthday", "2020-01-02");
        request.addParameter("joined", "2020/03/04");
        request.addParameter("created", "2020-05-06 07:08:09");
        // Dotted names fill nested beans, down to three levels of Address.
        request.addParameter("address.city", "Beijing");
        request.addParameter("address.parent.city", "China");
        request.addParameter("address.parent.parent.city", "Asia");
        // Primitive int fields are bound as well.
        request.addParameter("count", "5");
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);

        // Without ResponseBody the view is forwarded with the prefix added, and the content type
        // defaults to HTML in UTF-8.
        assertEquals("/WEB-INF/views/bind.jsp", response.getForwardedUrl());
        assertEquals("text/html;charset=UTF-8", response.getContentType());
        // Model entries become request attributes.
        SampleBean bean = (SampleBean) request.getAttribute("bean");
        assertEquals("张三", bean.name);
        assertEquals(Integer.valueOf(18), bean.age);
        assertEquals(Double.valueOf(9.5), bean.price);
        assertEquals(Boolean.TRUE, bean.vip);
        assertEquals(Character.valueOf('A'), bean.grade);
        assertEquals(Arrays.asList(1, 3), bean.ids);
        assertEquals("2020-01-02 00:00:00", format(bean.birthday));
        assertEquals("2020-03-04 00:00:00", format(bean.joined));
        assertEquals("2020-05-06 07:08:09", format(bean.created));
        assertEquals("Beijing", bean.address.city);
        assertEquals("China", bean.address.parent.city);
        assertEquals("Asia", bean.address.parent.parent.city);
        assertEquals(5, bean.count);
        // Parameters of servlet types receive the live request, response, session and context.
        assertEquals(Arrays.asList(request, response, request.getSession(), context), request.getAttribute("handedIn"));
    }

    @Test
    public void writesResponseBodyOrFailsOnUnknownUri() throws Exception {
        // ResponseBody writes the returned string as the body with the mapping's content type, and
        // nothing is forwarded.
        MockHttpServletRequest request = request("POST", "/echo.do");
        request.addParameter("name", "李四");
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        assertEquals("李四", response.getContentAsString());
        assertEquals("text/plain;charset=UTF-8", response.getContentType());
        assertNull(response.getForwardedUrl());

        //控制器名与上下文路径相同,方法名与sample的相同
        MockHttpServletRequest sameName = new MockHttpServletRequest(context, "GET", "/ctx/ctx/echo.do");
        // Context path and controller name are both ctx. Stripping only the leading /ctx leaves
        // /ctx/echo.do, which must reach ContextController.
        sameName.setContextPath("/ctx");
        sameName.addParameter("name", "赵六");
        response = new MockHttpServletResponse();
        servlet.service(sameName, response);
        assertEquals("ctx:赵六", response.getContentAsString());

        try {
            // An unmapped path throws a ServletException whose message holds the full request URI.
            servlet.service(request("GET", "/none.do"), new MockHttpServletResponse());
            fail("未知的uri应抛出ServletException");
        } catch (ServletException e) {
            assertTrue(e.getMessage().contains("/ctx/sample/none.do"));
        }
    }

    @Test
    public void uploadsFileUnderIdAndDate() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Form with id 7, a name, and a file whose name includes a directory.
        MockHttpServletRequest request = multipart("docs/a.txt", "hello");
        servlet.service(request, response);

        String path = "/upload/7/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/a.txt";
        // The bean's file field receives that path, and upload appends it to the name.
        assertEquals("王五" + path, response.getContentAsString());
        assertEquals("hello", new String(Files.readAllBytes(new File(webapp.getRoot(), path).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void uploadEnforcesAcceptAndMaxSize() throws Exception {
        // acceptFile is private, so reflection limits the singleton to jpg and png.
        Field accept = MultipartRequest.class.getDeclaredField("acceptFile");
        accept.setAccessible(true);
        accept.set(MultipartRequest.getInstance(), "jpg,png");
        try {
            // A disallowed extension, no extension, and an extension that is only a prefix of png.
            for (String name : new String[]{"b.exe", "b", "b.pn"}) {
                MockHttpServletResponse response = new MockHttpServletResponse();
                servlet.service(multipart(name, "x"), response);
                // A rejected file leaves file null and writes nothing, but the request still
                // completes.
                assertEquals("王五null", response.getContentAsString());
                assertFalse(new File(webapp.getRoot(), "upload/7/" + new SimpleDateFormat("yyyyMMdd").format(new Date())
                        + "/" + name).exists());
            }
        } finally {
            // Restores the accept-all setting for later tests.
            accept.set(MultipartRequest.getInstance(), "*");
        }

        try {
            // A part of 31 * 1024 characters must exceed upload.file.maxSize, and the cause's
            // message must contain exceeds.
            servlet.service(multipart("c.txt", String.join("", Collections.nCopies(31 * 1024, "x"))),
                    new MockHttpServletResponse());
            fail("超过upload.file.maxSize应失败");
        } catch (ServletException e) {
            assertTrue(e.getCause().getMessage().contains("exceeds"));
        }
    }

    private static MockHttpServletRequest request(String method, String path) {
        // The URI carries the context path, as a container would supply it.
        MockHttpServletRequest request = new MockHttpServletRequest(context, method, "/ctx/sample" + path);
        request.setContextPath("/ctx");
        return request;
    }

    private static MockHttpServletRequest multipart(String fileName, String content) {
        MockHttpServletRequest request = request("POST", "/upload.do");
        // The body below uses boundary XyZ, CRLF line ends and UTF-8 bytes.
        request.setContentType("multipart/form-data; boundary=XyZ");
        // Two form fields, id and name, then a file part with its filename and content.
        request.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n7\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n王五\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XyZ--\r\n")
                .getBytes(StandardCharsets.UTF_8));
        return request;
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Registered as sample, so each mapping path is served under /sample.
     */
    @Controller(name = "sample")
    public static class SampleController {
        /**
         * Returns a view name because there is no ResponseBody.
         */
        @RequestMapping(name = "/bind.do")
        public String bind(SampleBean bean, Map<String, Object> model, HttpServletRequest request,
                           HttpServletResponse response, HttpSession session, ServletContext servletContext) {
            model.put("bean", bean);
            model.put("handedIn", Arrays.asList(request, response, session, servletContext));
            return "bind.jsp";
        }

        @ResponseBody
        @RequestMapping(name = "/echo.do", contentType = "text/plain;charset=UTF-8")
        public String echo(SampleBean bean) {
            return bean.name;
        }

        @ResponseBody
        @RequestMapping(name = "/upload.do")
        public String upload(SampleBean bean) {
            return bean.name + bean.file;
        }
    }

    /**
     * Named ctx to match the context path in the URI test.
     */
    @Controller(name = "ctx")
    public static class ContextController {
        @ResponseBody
        @RequestMapping(name = "/echo.do")
        public String echo(SampleBean bean) {
            return "ctx:" + bean.name;
        }
    }

    /**
     * Fields are private with no setters, so they are bound by field name. file receives the
     * stored upload path, or null.
     */
    public static class SampleBean {
        private String name;
        private Integer age;
        private Double price;
        private Boolean vip;
        private Character grade;
        private List<Integer> ids;
        private Date birthday;
        private Date joined;
        private Timestamp created;
        private Address address;
        private String file;
        private int count;
    }

    public static class Address {
        private String city;
        /**
         * parent makes Address recursive, so address.parent.parent.city binds three levels down.
         */
        private Address parent;
    }
}
