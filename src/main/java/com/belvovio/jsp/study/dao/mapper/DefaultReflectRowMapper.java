/*
 * Maps a JDBC result set to a list of beans by reflection, making one new instance per row and
 * filling each declared field from a column. The column name and Java type come from @Id first,
 * then @Column, and otherwise from the field's own name and type.
 */
package com.belvovio.jsp.study.dao.mapper;

import com.belvovio.jsp.study.dao.RowMapper;
import com.belvovio.jsp.study.utils.annotations.Column;
import com.belvovio.jsp.study.utils.annotations.Id;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认结果集映射对象
 *
 */
public class DefaultReflectRowMapper<T> implements RowMapper<T> {
    private Class<T> clz;
    private final static Logger LOGGER = LoggerFactory.getLogger(DefaultReflectRowMapper.class);


    public DefaultReflectRowMapper(Class<T> clz) {
        this.clz = clz;
    }

    /**
     * 创建一个javabean对象,并且填充一行结果集的值,如有多行,则填充多个javabean对象,组成List集合
     *
     * @return 封装好各行结果的pojo对象集合
     */
    @Override
    public List<T> rowMapper(ResultSet resultSet) throws Exception {
        List objects = new ArrayList();
        while (resultSet.next()) {
            // Needs an accessible no-argument constructor on the class.
            T object = clz.newInstance();
            // Only fields declared on the class itself are filled; inherited fields are left
            // untouched.
            Field[] fields = clz.getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                Id id = field.getAnnotation(Id.class);
                Column column = field.getAnnotation(Column.class);
                String columnName;
                Class javaType;
                if (id != null) {
                    columnName = id.name();
                    javaType = id.javaType();
                } else if (column != null) {
                    columnName = column.column();
                    javaType = column.javaType();
                } else {
                    columnName = field.getName();
                    javaType = field.getType();
                }
                // A column missing from the result set is logged and its field keeps its default
                // value, so queries that select only some columns still map.
                try {
                    // The JDBC getObject form that takes a type converts the column value to that
                    // type, for example Integer for the @Id default.
                    Object value = resultSet.getObject(columnName, javaType);
                    field.set(object, value);
                } catch (SQLException e) {
                    LOGGER.warn("该结果集中不包含列[{}]", columnName);
                }
            }
            objects.add(object);
        }
        return objects;
    }
}
