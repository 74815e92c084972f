/*
 * Parses a multipart form request with Commons FileUpload into a map from field name to values.
 * Plain fields keep their text. Accepted files are written under a dated folder inside the web
 * app's upload directory, and the field's value becomes the saved file's web-relative path.
 * Limits, the temp directory, allowed extensions and the target directory come from
 * application.properties, read once when the single shared instance is built.
 */
package com.belvovio.jsp.study.utils;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 普通form表单multipart提交
 */
public final class MultipartRequest {
    private String tempDir = System.getProperty("java.io.tmpdir");
    /**
     * Upper limit on the whole request in bytes; the default is 30 KB, so a larger request fails
     * during parsing.
     */
    private int maxSize = 30 * 1024;
    private String acceptFile = ACCEPT_ALL_FILES;
    private String targetDirectory = "/upload";
    /**
     * Parts larger than this many bytes are buffered in tempDir instead of memory.
     */
    private int tempSize = 1024;
    private static final String ACCEPT_ALL_FILES = "*";
    private static final Logger LOGGER = LoggerFactory.getLogger(MultipartRequest.class);

    /**
     * 处理包含文件的request请求
     *
     * @return 将文件对应的请求参数转换成保存路径,字段的值转换成String,放到Map中
     */
    public Map<String, String[]> handleMultiPartRequest(HttpServletRequest request) throws Exception {
        Map<String, List<String>> result = new HashMap(9);
        // Grows one segment per id, userCode or userId field, such as "/7/" for id 7. Parts are
        // read in order, so these fields only shape the paths of files that come after them in the
        // form.
        String userPath = "/";
        DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();
        fileItemFactory.setSizeThreshold(tempSize);
        fileItemFactory.setRepository(new File(tempDir));


        if (ServletFileUpload.isMultipartContent(request)) {
            ServletFileUpload servletFileUpload = new ServletFileUpload(fileItemFactory);
            servletFileUpload.setSizeMax(maxSize);
            List<FileItem> fileItems = servletFileUpload.parseRequest(request);
            for (FileItem fileItem : fileItems) {
                List<String> values = new ArrayList<>();
                // A file part with no content is handled like a text field and stored as its
                // string value.
                if (fileItem.isFormField() || !(fileItem.getSize() > 0)) {
                    if ("id".equals(fileItem.getFieldName())) {
                        userPath += fileItem.getString(Charsets.UTF_8.name()) + "/";
                    } else if ("userCode".equals(fileItem.getFieldName())) {
                        userPath += fileItem.getString(Charsets.UTF_8.name()) + "/";
                    } else if ("userId".equals(fileItem.getFieldName())) {
                        userPath += fileItem.getString(Charsets.UTF_8.name()) + "/";
                    }
                    //当多个但是同名的值传递进来时,将多个值组成一个List
                    if (result.get(fileItem.getFieldName()) == null) {
                        values.add(fileItem.getString(Charsets.UTF_8.name()));
                        result.put(fileItem.getFieldName(), values);
                    } else {
                        result.get(fileItem.getFieldName()).add(fileItem.getString(Charsets.UTF_8.name()));
                    }
                } else {
                    //获取文件后缀
                    String fileExtension = Files.getFileExtension(fileItem.getName());
                    //优先级 : 当配置的可上传文件为*时,则所有类型的文件都是可以上传;如果当*不满足,则检测在可以文件集合中是否配置有该文件
                    if (ACCEPT_ALL_FILES.equals(acceptFile)
                            || Splitter.on(",").omitEmptyStrings().trimResults().splitToList(acceptFile).contains(fileExtension)) {
                        // Turns the configured web path into a file system directory inside the
                        // deployed application.
                        String uploadDirectory = request.getServletContext().getRealPath(targetDirectory);
                        String finalPath = uploadDirectory;

                        // With no user fields, userPath is just "/" and files go directly into the
                        // dated folder.
                        if (!"/".equals(userPath)) {
                            finalPath += userPath;
                        }
                        //年月日格式化流程
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                        String timePath = simpleDateFormat.format(new Date());
                        finalPath = finalPath + "/" + timePath;
                        //id、userCode、userId的值不能使保存路径超出上传目录
                        Preconditions.checkArgument(Paths.get(finalPath).normalize().startsWith(Paths.get(uploadDirectory).normalize()),
                                "上传路径超出%s: %s", targetDirectory, userPath);
                        //如果当前配置的用于存放上传文件的路径不存在,则自动创建该目录,包括多级目录
                        File file = new File(finalPath);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        //只取文件名,不要客户端带来的目录
                        String fileName = new File(fileItem.getName()).getName();
                        finalPath = finalPath + ("/" + fileName);
                        //将流写入目标文件
                        fileItem.write(new File(finalPath));

                        if (result.get(fileItem.getFieldName()) == null) {
                            // Stores the web path, for example "/upload/7/" plus the date folder
                            // plus "/a.png", not the disk path.
                            values.add(targetDirectory + userPath + timePath + "/" + fileName);
                            result.put(fileItem.getFieldName(), values);
                        } else {
                            result.get(fileItem.getFieldName()).add(targetDirectory + userPath + timePath + "/" + fileName);
                        }
                    } else {
                        LOGGER.warn("不支持的文件类型:[{}]", fileExtension);
                    }
                }
            }

        }

        // Returns a view of each list as an array; toArray grows the one-slot array to fit, so a
        // field with three values gives three entries.
        return Maps.transformValues(result, i -> i.toArray(new String[1]));
    }

    /**
     * Properties missing from the file keep the defaults set on the fields.
     */
    private MultipartRequest() {
        InputStream inputStream = MultipartRequest.class.getClassLoader().getResourceAsStream("application.properties");
        Properties properties = new Properties();
        try {
            properties.load(inputStream);
            this.tempDir = properties.getProperty("upload.file.tmpdir", tempDir);
            this.maxSize = Integer.parseInt(properties.getProperty("upload.file.maxSize", "" + maxSize));
            this.acceptFile = properties.getProperty("upload.file.accept", ACCEPT_ALL_FILES);
            this.targetDirectory = properties.getProperty("upload.file.targetDirectory", targetDirectory);
            this.tempSize = Integer.parseInt(properties.getProperty("upload.file.tempSize", "" + tempSize));
        } catch (NullPointerException e) {
            throw new RuntimeException("没有创建application.properties属性文件", e);
        } catch (Exception e) {
            throw new RuntimeException("application.properties中上传文件时的相关参数配置不正确", e);
        }
    }


    public static MultipartRequest getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The JVM creates the instance the first time getInstance runs, and class initialization makes
     * that creation happen only once across threads.
     */
    private static class InstanceHolder {
        private static MultipartRequest instance = new MultipartRequest();
    }
}
