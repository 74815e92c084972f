/*
 * Gives DAO subclasses JDBC helpers for row-mapped queries, single-value lookups, updates,
 * multi-statement transactions, batches, and INSERT/UPDATE/DELETE statements built by reflection
 * from annotated entities. SQL can also come from a Groovy script named after the subclass's
 * simple name: DBContext.getAllSelectSql returns the SQL text and its positional parameter list.
 * Connections come from the DBContext and are cached per thread by getConnection. Most operations
 * clear that cache once they finish successfully. Failures are logged and reported as null, 0 or
 * false rather than thrown.
 */
package com.belvovio.jsp.study.dao;

import com.belvovio.jsp.study.dao.mapper.DefaultReflectRowMapper;
import com.belvovio.jsp.study.utils.annotations.Column;
import com.belvovio.jsp.study.utils.annotations.Id;
import com.belvovio.jsp.study.utils.annotations.Table;
import com.google.common.primitives.Ints;

import groovy.lang.Tuple2;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseDao {
    protected static final Logger LOGGER = LoggerFactory.getLogger(BaseDao.class);

    /**
     * The no-argument constructor leaves this default in place. Creating one loads
     * DefaultDBContext, whose static block reads application.properties.
     */
    private DBContext dbContext = new DefaultDBContext();

    public BaseDao() {
    }

    /**
     * Lets a caller supply another context, such as a TomcatDatasourceDBContext for a JNDI data
     * source.
     */
    public BaseDao(DBContext dbContext) {
        this.dbContext = dbContext;
    }

    /**
     * Static, so all BaseDao instances on one thread share the same cached connection.
     */
    private static ThreadLocal<Connection> connectionThreadLocal = new ThreadLocal<>();

    /**
     * 从groovy里面获取sql语句
     *
     * @param file groovy类文件名
     * @param method 类中的方法名
     * @param params 使用sql时需要传入的参数
     * @return 多元组  Tuple2<String, List>
     */
    public Tuple2<String,List> getSqlFromGroovy(String file, String method, Map<String,Object> params) {
        // Unlike the other Groovy helpers, the script name is passed in here rather than taken
        // from the subclass name. Any failure yields null.
        try {
            return dbContext.getAllSelectSql(file, method, params);
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        return null;
    }


    protected Connection getConnection() throws Exception {
        // Reuses the thread's connection unless there is none or it has been closed. For example,
        // a connection closed by an earlier try-with-resources block is replaced with a fresh one
        // from dbContext.
        if (connectionThreadLocal.get() == null || connectionThreadLocal.get().isClosed()) {
            Connection connection = dbContext.getConnection();
            connectionThreadLocal.set(connection);
        }
        return connectionThreadLocal.get();
    }


    /**
     * Static helper that bypasses the per-thread cache, so the caller owns the returned connection
     * and must close it. A non-null JNDI name uses the container data source; null uses the
     * properties-based driver connection.
     */
    public static Connection connection(String jndiName) throws Exception {
        if (jndiName != null) {
            return new TomcatDatasourceDBContext(jndiName).getConnection();
        }
        return new DefaultDBContext().getConnection();
    }

    /**
     * 查询集合
     *
     * @param sql    执行sql
     * @param params 查询参数
     * @param <T>    泛型
     * @return List<T> 集合
     */
    public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... params) {
        // Try-with-resources closes the statement and the connection when the block exits, so the
        // mapper must consume the ResultSet inside it.
        try(Connection connection = getConnection(); PreparedStatement psm = connection.prepareStatement(sql)) {

            setParameters(psm, params);
            ResultSet resultSet = psm.executeQuery();
            List<T> objects = rowMapper.rowMapper(resultSet);
            resultSet.close();
            // The connection is about to be closed, so the per-thread slot is emptied and the next
            // call fetches a new connection.
            connectionThreadLocal.remove();
            return objects;
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        // Null signals failure, which is distinct from an empty list returned by the mapper.
        return null;
    }

    public <T> List<T> queryFromGroovy(String sqlKey, Class clz, Map<String,Object> params) {
        try {
            // The script is located by the subclass name: a subclass named UserDao loads
            // groovy/UserDao.groovy and calls its method named sqlKey with the params map.
            Tuple2<String, List> tuple2 = dbContext.getAllSelectSql(getClass().getSimpleName(), sqlKey, params);
            LOGGER.debug("生成的查询语句为：{},值为：{}",tuple2.getFirst(),Arrays.toString(tuple2.getSecond().toArray()));
            // The returned list becomes the positional parameters, bound in list order.
            return query(tuple2.getFirst(), new DefaultReflectRowMapper(clz), tuple2.getSecond().toArray());
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        return null;
    }



    /**
     * 根据Key在groovy中查询queryArgs并结果映射为T对象，只适用于查询单个对象
     * @param sqlKey groovy中方法名称
     * @param clz 要封装的类型
     * @param params sql中的变量名
     * @param <T> 泛型
     * @return 对象
     */
    public <T> T queryOneFromGroovy(String sqlKey, Class<T> clz, Map<String, Object> params){
        T value = null;
        try {
            Connection connection =  getConnection();
            Tuple2<String, List> tuple2 =  dbContext.getAllSelectSql(getClass().getSimpleName(), sqlKey, params);

            PreparedStatement psm = connection.prepareStatement(tuple2.getFirst());
            setParameters(psm, tuple2.getSecond().toArray());
            ResultSet resultSet = psm.executeQuery();
            // Only the first column of the first row is read, converted to clz by JDBC. With no
            // rows the result is null.
            if(resultSet.next()) value = resultSet.getObject(1,clz);
            // Closes the result set, the statement and the connection, and clears the per-thread
            // slot.
            close(connection,psm,resultSet);
            return value;
        } catch (Exception e) {
            LOGGER.error("",e);
        }
        return null;
    }

    /**
     * @param sql sql语句
     * @param clz 返回类型
     * @param params sql中的形参
     * @param <T> 泛型
     * @return 第一行第一列的值
     */
    public<T> T queryOne(String sql,Class<T> clz, Object ...params){
        // Suited to scalar queries. For example, "SELECT COUNT(*) FROM t WHERE a = ?" with
        // Long.class returns the count.
        T value = null;
        try(Connection connection =  getConnection(); PreparedStatement psm = connection.prepareStatement(sql)){
            setParameters(psm,params);
            ResultSet resultSet = psm.executeQuery();
            if(resultSet.next()) value = resultSet.getObject(1,clz);
            resultSet.close();
            connectionThreadLocal.remove();
            return value;
        } catch (Exception e) {
            LOGGER.error("",e);
        }
        return null;
    }

    public int update(String sql, Object... params) {
        // Stays 0 on failure, which cannot be told apart from an update that matched no rows.
        int result = 0;
        try(Connection connection = getConnection();PreparedStatement preparedStatement = connection.prepareStatement(sql)){
            setParameters(preparedStatement, params);
            result = preparedStatement.executeUpdate();
            connectionThreadLocal.remove();
        } catch (Exception e) {
            LOGGER.error("",e);
        }
        return result;
    }

    public int updateAndGetGenerateKey(String sql,Object... params) {
        int result = 0;
        try(Connection connection = getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS)) {
            setParameters(preparedStatement, params);
            result = preparedStatement.executeUpdate();
            ResultSet resultSet = preparedStatement.getGeneratedKeys();
            // result first holds the affected-row count and is replaced by the first generated
            // key, read as int, when the driver returns one. For an insert into a table without
            // generated keys, the method returns the row count, such as 1.
            if(resultSet.next()) result = resultSet.getInt(1);
            connectionThreadLocal.remove();
        } catch (Exception e) {
            LOGGER.error("",e);
        }
        return result;
    }


    /**
     * Same as update, but the SQL and its parameters come from the subclass's Groovy script.
     */
    public int updateSqlFromGroovy(String sqlKey, Map<String, Object> params) {
        try {
            Tuple2<String, List> tuple2 = dbContext.getAllSelectSql(getClass().getSimpleName(), sqlKey, params);
            return update(tuple2.getFirst(),tuple2.getSecond().toArray());
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        return 0;
    }
    /**
     * 多个sql语句在一个事务中一起执行
     * @return 是否成功
     */
    public boolean update(String[] sql, Object[]... params) {
        if (sql == null || params == null) {
            return false;
        }
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = getConnection();
            connection.setAutoCommit(false);
            for (int i=0;i<sql.length;i++){
                preparedStatement = connection.prepareStatement(sql[i]);
                setParameters(preparedStatement, params[i]);
                preparedStatement.executeUpdate();
            }
            connection.commit();
            close(connection,preparedStatement,null);
            return true;
        } catch (Exception e) {
            LOGGER.error("",e);
            try {
                // Undoes every statement already executed in this call, then closes the
                // connection.
                connection.rollback();
                close(connection,preparedStatement,null);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }






    /**
     * 设置参数
     */
    private void setParameters(PreparedStatement psm, Object[] params) throws SQLException {
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                psm.setObject(i + 1, params[i]);
            }
        }
    }

    /**
     * 运行批量sql, 需要事务
     *
     * @param sql    sql语句
     * @param params 参数
     * @return 每条语句影响的行数
     */
    public int[] executeBatch(String[] sql, Object[]... params) {
        if (sql == null || params == null) {
            return null;
        }
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = getConnection();
            connection.setAutoCommit(false);
            preparedStatement = connection.prepareStatement(sql[0]);
            setParameters(preparedStatement, params[0]);
            preparedStatement.addBatch();
            // Starts empty so each Ints.concat appends the next batch's counts in execution order.
            int[] result = new int[0];
            for (int i = 1; i < sql.length; i++) {
                //换了sql语句时,先执行前一条语句的批量,再准备新的语句
                if (!sql[i].equals(sql[i - 1])) {
                    result = Ints.concat(result, preparedStatement.executeBatch());
                    preparedStatement.close();
                    preparedStatement = connection.prepareStatement(sql[i]);
                }
                setParameters(preparedStatement, params[i]);
                preparedStatement.addBatch();
            }
            // Flushes the last pending batch, which the loop never executes.
            result = Ints.concat(result, preparedStatement.executeBatch());
            // Commits only after every batch has run; any exception rolls all of them back.
            connection.commit();
            close(connection, preparedStatement, null);
            return result;
        } catch (Exception e) {
            LOGGER.error("", e);
            try {
                connection.rollback();
                close(connection, preparedStatement, null);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    public <T> int saveByObject(T object) {
        JDBCBean<T> jdbcBean = new JDBCBean<>(object);
        String sql = jdbcBean.getInsertSql();
        // values is filled as a side effect of getInsertSql, so it must be read after the SQL is
        // built.
        Object[] values = jdbcBean.values.toArray();
        LOGGER.debug("生成的sql语句为：{} 对应的值为:{}",sql, Arrays.toString(values));
        return updateAndGetGenerateKey(sql, values);
    }

    public <T> int updateByObject(T object, String... where) {
        JDBCBean<T> jdbcBean = new JDBCBean<>(object);
        String sql = jdbcBean.getUpdateSql(where);
        Object[] values = jdbcBean.values.toArray();
        LOGGER.debug("生成的sql语句为:{} 对应的值为{}",sql,Arrays.toString(values));
        return update(sql, values);
    }

    public <T> int deleteByObject(T object, String... where) {
        JDBCBean<T> jdbcBean = new JDBCBean<>(object);
        // getDeleteSql runs first as an argument, so values is already filled when toArray is
        // evaluated.
        return update(jdbcBean.getDeleteSql(where), jdbcBean.values.toArray());
    }

    /**
     * Closes in order: result set, statement, connection. Each failure is logged separately so the
     * later closes are still attempted. The per-thread slot is cleared only when the connection
     * closes without error.
     */
    private void close(Connection connection, Statement statement, ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                LOGGER.error("",e);
            }
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                LOGGER.error("",e);
            }
        }
        if (connection != null) {
            try {
                connection.close();
                connectionThreadLocal.remove();
            } catch (SQLException e) {
                LOGGER.error("",e);
            }
        }
    }

    /**
     * 解析注解并拼接成sql语句
     */
    private static class JDBCBean<T> {
        private T entity;
        private static final String INSERT_SQL = "INSERT INTO %s (%s) VALUES(%s)";
        /**
         * "WHERE 1 = 1" lets every extra condition be appended the same way, with a leading AND.
         */
        private static final String UPDATE_SQL = "UPDATE %s SET %s WHERE 1 = 1";
        private static final String DELETE_SQL = "DELETE FROM %s WHERE 1 = 1";
        private ArrayList<Object> values = new ArrayList<>();

        public JDBCBean(T entity) {
            this.entity = entity;
        }

        public String getInsertSql() {
            String tableName = getTableName();
            try {
                Map<String, Object> map = getNotNullColumnAndValues(null);
                StringBuilder columnsStringBuilder = new StringBuilder();
                StringBuilder paramsStringBuilder = new StringBuilder();
                // The map is a HashMap, so column order is not fixed. Columns, placeholders and
                // values are appended in the same iteration and stay aligned. If every field is
                // null, substring(0, -1) throws, and the error is logged and null returned.
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    columnsStringBuilder.append(entry.getKey() + ",");
                    paramsStringBuilder.append("?,");
                    values.add(entry.getValue());
                }
                return String.format(INSERT_SQL, tableName,
                        columnsStringBuilder.substring(0, columnsStringBuilder.length() - 1),
                        paramsStringBuilder.substring(0, paramsStringBuilder.length() - 1));
            } catch (Exception e) {
                LOGGER.error("",e);
            }
            return null;
        }


        public String getUpdateSql(String... where) {
            try {
                StringBuffer primaryKey = new StringBuffer();
                Map<String, Object> map = getNotNullColumnAndValues(primaryKey);
                String tableName = getTableName();
                StringBuffer columnStringBuffer = new StringBuffer();
                // The primary-key column is left out of SET and bound last in the WHERE clause.
                // For example, id=7 under @Id "id" and name="a" give "UPDATE t SET name = ?  WHERE
                // 1 = 1 AND id = ?" with values [a, 7].
                map.forEach((s, o) -> {
                    if (!s.equals(primaryKey.toString())) {
                        columnStringBuffer.append(s + " = ? ,");
                        values.add(o);
                    }
                });
                String updateSql = String.format(UPDATE_SQL, tableName,
                        columnStringBuffer.substring(0, columnStringBuffer.length() - 1));
                if (where == null || where.length == 0) {
                    if (primaryKey.length() > 0) {
                        updateSql = updateSql + " AND " + primaryKey + " = ?";
                        values.add(map.get(primaryKey.toString()));
                    } else {
                        // Refuses to update every row when there is neither a condition nor a key
                        // value; the exception is caught below and the method returns null.
                        throw new IllegalArgumentException("没有主键的值也没有条件,不能更新" + tableName + "的所有行");
                    }
                } else {
                    for (String condition : where) {
                        updateSql += "  " + condition;
                    }
                }
                return updateSql;
            } catch (Exception e) {
                LOGGER.error("",e);
            }
            return null;
        }

        public String getDeleteSql(String... where) {
            String tableName = getTableName();
            String deleteSql = String.format(DELETE_SQL, tableName);
            StringBuffer primaryKey = new StringBuffer();
            try {
                Map<String, Object> map = getNotNullColumnAndValues(primaryKey);
                // With no where strings, the row is matched by the @Id column and its value.
                if (where != null && where.length != 0) {
                    for (String condition : where) {
                        deleteSql += " " + condition;
                    }
                } else {
                    deleteSql += " AND " + primaryKey + " = ?";
                    values.add(map.get(primaryKey.toString()));
                }
            } catch (Exception e) {
                LOGGER.error("",e);
            }
            return deleteSql;
        }


        private String getTableName() {
            Table table = entity.getClass().getAnnotation(Table.class);
            // Uses the @Table name if present; otherwise the class's simple name.
            return table == null ? entity.getClass().getSimpleName() : table.name();
        }

        /**
         * 获取字段对应的列名、参数值
         */
        private Map<String, Object> getNotNullColumnAndValues(StringBuffer primaryKey) throws Exception {
            Map<String, Object> map = new HashMap<>();

            // Only fields declared on the entity's own class are read, not inherited ones. A
            // column name comes from @Id, then @Column, then the field name. Fields whose value is
            // null are skipped, but primitive fields are boxed by field.get and are always
            // included, for example an int field holding 0.
            Field[] fields = entity.getClass().getDeclaredFields();
            for (Field field : fields) {
                Id id = field.getAnnotation(Id.class);
                Column column = field.getAnnotation(Column.class);
                field.setAccessible(true);
                Object value = field.get(entity);
                if (value != null) {
                    if (id != null) {
                        String columnName = id.name();
                        map.put(columnName, value);
                        if (primaryKey != null) {
                            primaryKey.append(columnName);
                        }
                    } else if (column != null) {
                        String columnName = column.column();
                        map.put(columnName, value);
                    } else {
                        String columnName = field.getName();
                        map.put(columnName, value);
                    }
                }
            }
            return map;
        }

    }
}
