/*
 * Handles every *.do request, GET or POST, by resolving the URI to a registered controller method
 * and building its arguments. Each argument is either a servlet object or a new bean whose fields
 * are filled from request parameters. After invoking the method, it forwards to a view named by
 * the return value or writes that value as the body. A Map argument acts as a model whose entries
 * become request attributes.
 */
package com.belvovio.jsp.study.web.servlet;

import com.belvovio.jsp.study.utils.ClassMethodMapping;
import com.belvovio.jsp.study.utils.MultipartRequest;
import com.belvovio.jsp.study.utils.annotations.ResponseBody;
import com.belvovio.jsp.study.utils.consts.ProjectConsts;
import com.belvovio.jsp.study.web.PathMapping;
import com.belvovio.jsp.study.web.convert.ArrayOrListConvert;
import com.belvovio.jsp.study.web.convert.BasicTypeConvert;
import com.belvovio.jsp.study.web.convert.DateConvert;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 所有的请求入站
 */
@WebServlet(name = "DispatcherServlet", urlPatterns = {"*.do"})
public class DispatcherServlet extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(DispatcherServlet.class);

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        //设置为UTF-8编码
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");

        String uri = request.getRequestURI();
        //拿到对应的Mapping，如果找不到对应的映射，则返回错误
        ClassMethodMapping classMethodMapping = PathMapping.getMappingMethod(uri, request.getContextPath());
        if (classMethodMapping == null) {
            throw new ServletException("未找到对应uri:" + uri + "的子控制器");
        }

        // The content type comes from the method's RequestMapping and is set before anything is
        // written.
        response.setContentType(classMethodMapping.getContentType());

        try {
            //先处理multipart形式的请求参数，没有则使用普通请求参数
            Map<String, String[]> parameterMap = MultipartRequest.getInstance().handleMultiPartRequest(request);
            // An empty map from the multipart handler means the ordinary request parameters are
            // used instead.
            if (parameterMap.size() == 0) {
                parameterMap = request.getParameterMap();
            }
            Parameter[] parameters = classMethodMapping.getMethod().getParameters();
            Object[] parameterValue = new Object[parameters.length];
            // Holds the index of the Map argument, or -1; if several parameters are Maps, the last
            // one wins.
            int mapIndex = -1;

            for (int i = 0; i < parameters.length; i++) {
                Class parameterClz = parameters[i].getType();
                Object parameter = ParameterBuilder.buildParameter(parameterClz, request, response);
                if (parameter == null) {
                    // Any type that ParameterBuilder does not supply is treated as a form bean and
                    // needs a no-arg constructor. Each request parameter is then matched by name
                    // to a field declared directly in that class.
                    Object bean = parameterClz.newInstance();
                    //对每个参数进行赋值
                    parameterMap.forEach((parameterName, parameterValues) -> {
                        Field field = null;
                        try {
                            //支持a.b.c形式的嵌套属性
                            List<String> stringList = Splitter.on(".").omitEmptyStrings().trimResults().splitToList(parameterName);
                            if (stringList.size() == 1) {
                                field = parameterClz.getDeclaredField(stringList.get(0));
                                field.setAccessible(true);
                                // A new chain is built for each field, so DateConvert's remembered
                                // pattern never carries over between fields or requests; types
                                // that no converter handles receive null.
                                Object value = new BasicTypeConvert(new ArrayOrListConvert(new DateConvert(null)))
                                        .convert(field, parameterValues);
                                field.set(bean, value);
                            } else {
                                Object currentBean = bean;
                                // For address.city, the loop visits address and, if it is null,
                                // creates it with its type's no-arg constructor and stores it;
                                // city is then set on that object, and existing intermediate
                                // objects are reused.
                                for (int j = 1; j < stringList.size(); j++) {
                                    field = currentBean.getClass().getDeclaredField(stringList.get(j - 1));
                                    field.setAccessible(true);
                                    Object value = field.get(currentBean);
                                    if (value == null) {
                                        value = field.getType().newInstance();
                                        field.set(currentBean, value);
                                    }
                                    currentBean = value;
                                }
                                //只给最后一级属性赋值,中间的对象保持不变
                                Field lastField = currentBean.getClass().getDeclaredField(stringList.get(stringList.size() - 1));
                                lastField.setAccessible(true);

                                Object subValue = new BasicTypeConvert(new ArrayOrListConvert(new DateConvert(null)))
                                        .convert(lastField, parameterValues);
                                lastField.set(currentBean, subValue);
                            }

                        } catch (NoSuchFieldException e) {
                            // A parameter with no matching field is skipped with a warning, so
                            // unrelated parameters do not fail the request.
                            LOGGER.warn("对象{}不存在属性:{}", parameterClz.getName(), parameterName);
                        } catch (Exception e) {
                            // Any other failure escapes the lambda as an unchecked exception and
                            // reaches the outer catch.
                            throw new RuntimeException(parameterClz.getName() + "设置属性" + field.getName() + "的值时出错：", e);
                        }
                    });

                    parameterValue[i] = bean;
                } else {
                    parameterValue[i] = parameter;
                }
                if (parameter instanceof Map) {
                    mapIndex = i;
                }
            }
            // Invokes the method on the single controller instance created at startup; an
            // exception from the controller arrives wrapped and is rethrown as a ServletException.
            Object returnValue = classMethodMapping.getMethod().invoke(classMethodMapping.getObject(), parameterValue);
            //将Map类型参数中的内容放入request属性
            if (mapIndex > -1 && parameterValue.length > 0) {
                Map<String, Object> map = (Map<String, Object>) parameterValue[mapIndex];
                map.forEach((attributeName, attributeValue) -> request.setAttribute(attributeName, attributeValue));
            }
            //未标注ResponseBody时进行页面转发，否则直接输出返回值
            ResponseBody responseBody = classMethodMapping.getMethod().getAnnotation(ResponseBody.class);
            // With prefix /WEB-INF/views/ and a return value of index.jsp, the request forwards to
            // /WEB-INF/views/index.jsp; a null return neither forwards nor writes.
            if (returnValue != null && responseBody == null) {
                String viewPrefix = request.getServletContext().getInitParameter(ProjectConsts.View.VIEW_PREFIX);
                request.getRequestDispatcher(viewPrefix + returnValue.toString()).forward(request, response);
            } else if (returnValue != null && responseBody != null) {
                response.getWriter().print(returnValue);
            }
        } catch (Exception e) {
            LOGGER.error("", e);
            throw new ServletException("执行方法出现异常", e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        this.doPost(request, response);
    }

    /**
     * 生成参数对象
     */
    private static class ParameterBuilder {
        /**
         * Matching is by exact class, so a parameter declared as HashMap or as a Map subinterface
         * is not supplied here.
         */
        public static Object buildParameter(Class clz, HttpServletRequest request, HttpServletResponse response) {
            if (clz.equals(HttpServletRequest.class)) {
                return request;
            } else if (clz.equals(HttpServletResponse.class)) {
                return response;
            } else if (clz.equals(HttpSession.class)) {
                return request.getSession();
            } else if (clz.equals(ServletContext.class)) {
                return request.getServletContext();
            } else if (clz.equals(Map.class)) {
                // A new empty map for each argument, used as the model the controller fills.
                return Maps.newHashMap();
            }
            return null;
        }
    }
}
