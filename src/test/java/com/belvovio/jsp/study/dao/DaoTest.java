/*
 * Integration tests that run BaseDao against a live MariaDB test database. Before each test the
 * dao_item table is dropped and recreated, so auto-increment ids restart at 1 and every expected
 * id depends on that. The tests cover plain SQL, annotation-driven object saves, updates and
 * deletes, multi-statement transactions and batches, Groovy-defined SQL and paging. Results are
 * compared as strings built by Item.toString.
 */
package com.belvovio.jsp.study.dao;

import com.belvovio.jsp.study.dao.delegate.MysqlPageDelegate;
import com.belvovio.jsp.study.dao.mapper.DefaultReflectRowMapper;
import com.belvovio.jsp.study.utils.Page;
import com.belvovio.jsp.study.utils.annotations.Column;
import com.belvovio.jsp.study.utils.annotations.Id;
import com.belvovio.jsp.study.utils.annotations.Table;

import groovy.lang.Tuple2;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.Before;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * 在MariaDB上测试BaseDao及其辅助类
 */
public class DaoTest {
    private static final String JNDI_NAME = "java:comp/env/jdbc/test";
    /**
     * No-argument constructor. The first test shows it reaches the same database as the JNDI name,
     * because a row inserted through JNDI is read back here.
     */
    private final ItemDao dao = new ItemDao();

    @Before
    public void createTable() {
        // Dropping first empties the table and resets AUTO_INCREMENT, which the asserted ids 1, 2
        // and 3 need.
        dao.update("DROP TABLE IF EXISTS dao_item");
        // item_name is NOT NULL so tests can force an insert to fail. qty may be null.
        dao.update("CREATE TABLE dao_item (id INT AUTO_INCREMENT PRIMARY KEY, item_name VARCHAR(20) NOT NULL, qty INT)");
    }

    @Test
    public void connectsFromPropertiesAndJndi() throws Exception {
        // From here on, JNDI lookups go through TestContextFactory and return the MariaDB data
        // source.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());
        ItemDao jndiDao = new ItemDao(new TomcatDatasourceDBContext(JNDI_NAME));
        // This is the first row after the reset, so the generated key is 1.
        assertEquals(1, jndiDao.updateAndGetGenerateKey("INSERT INTO dao_item (item_name) VALUES (?)", "a"));
        assertEquals("a", dao.queryOne("SELECT item_name FROM dao_item WHERE id = 1", String.class));
        // Both the JNDI name and null must yield a valid connection, and try-with-resources closes
        // both.
        try (Connection jndi = BaseDao.connection(JNDI_NAME); Connection properties = BaseDao.connection(null)) {
            assertTrue(jndi.isValid(1) && properties.isValid(1));
        }
    }

    @Test
    public void runsPlainSql() {
        // Returns the new auto-increment id, not a row count.
        assertEquals(1, dao.updateAndGetGenerateKey("INSERT INTO dao_item (item_name, qty) VALUES (?, ?)", "a", 1));
        assertEquals(2, dao.updateAndGetGenerateKey("INSERT INTO dao_item (item_name, qty) VALUES (?, ?)", "b", 2));
        // Returns the affected row count: both rows, with qty becoming 11 and 12.
        assertEquals(2, dao.update("UPDATE dao_item SET qty = qty + ?", 10));
        // 11 + 12 = 23.
        assertEquals(Integer.valueOf(23), dao.queryOne("SELECT SUM(qty) FROM dao_item", Integer.class));

        // The mapper builds one Item per row, with item_name landing in name through the Column
        // annotation.
        List<Item> items = dao.query("SELECT * FROM dao_item ORDER BY id", new DefaultReflectRowMapper<>(Item.class));
        assertEquals("[1 a 11, 2 b 12]", items.toString());
    }

    @Test
    public void failedStatementDoesNotBreakNextCall() {
        // A statement with a syntax error yields null instead of throwing.
        assertNull(dao.queryOne("SELEC nonsense", Integer.class));
        // The next call still works, and no row was left behind.
        assertEquals(Integer.valueOf(0), dao.queryOne("SELECT COUNT(1) FROM dao_item", Integer.class));
        // Leaving out the NOT NULL item_name makes the insert fail, and update reports 0.
        assertEquals(0, dao.update("INSERT INTO dao_item (qty) VALUES (1)"));
        assertEquals(1, dao.update("INSERT INTO dao_item (item_name) VALUES ('a')"));
    }

    @Test
    public void savesUpdatesAndDeletesObjects() {
        // Returns the generated ids 1, 2 and 3. The third item's null qty is stored as NULL.
        assertEquals(1, dao.saveByObject(new Item(null, "a", 1)));
        assertEquals(2, dao.saveByObject(new Item(null, "b", 2)));
        assertEquals(3, dao.saveByObject(new Item(null, "c", null)));

        // With an id, the update targets that row and sets both name and qty.
        assertEquals(1, dao.updateByObject(new Item(1, "a1", 10)));
        // With a null id, the extra condition picks the row, and the null name leaves b unchanged.
        assertEquals(1, dao.updateByObject(new Item(null, null, 20), "AND item_name = 'b'"));
        // A null id with no condition updates nothing.
        assertEquals(0, dao.updateByObject(new Item(null, "x", 30)));
        assertEquals("[1 a1 10, 2 b 20, 3 c null]", all().toString());

        // An empty Item plus a condition deletes only the matching row.
        assertEquals(1, dao.deleteByObject(new Item(), "AND item_name = 'b'"));
        assertEquals(1, dao.deleteByObject(new Item(3, null, null)));
        assertEquals("[1 a1 10]", all().toString());
    }

    @Test
    public void runsSeveralStatementsInOneTransaction() {
        String[] inserts = {"INSERT INTO dao_item (item_name) VALUES (?)", "INSERT INTO dao_item (item_name) VALUES (?)"};
        // The second insert puts null into item_name. The call returns false and the first insert
        // is rolled back, so the table stays empty.
        assertFalse(dao.update(inserts, new Object[]{"a"}, new Object[]{null}));
        assertEquals("[]", all().toString());
        assertTrue(dao.update(inserts, new Object[]{"a"}, new Object[]{"b"}));
        // One parameter array per statement. Each slot holds that statement's row count, and the
        // UPDATE touches all 4 rows.
        assertArrayEquals(new int[]{1, 1, 4}, dao.executeBatch(new String[]{inserts[0], inserts[1], "UPDATE dao_item SET qty = ?"},
                new Object[]{"c"}, new Object[]{"d"}, new Object[]{7}));
        assertEquals(4, all().size());
    }

    @Test
    public void takesSqlFromGroovy() {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "a");
        params.put("qty", 5);
        // Produces positional SQL and its parameters in placeholder order, so qty 5 comes before
        // name a.
        Tuple2<String, List> tuple2 = dao.getSqlFromGroovy("ItemDao", "setQty", params);
        assertEquals("UPDATE dao_item SET qty = ? WHERE item_name = ?", tuple2.getFirst());
        assertEquals(Arrays.asList(5, "a"), tuple2.getSecond());

        // The same insert runs once per parameter array, giving rows a and b.
        dao.executeBatch(new String[]{"INSERT INTO dao_item (item_name, qty) VALUES (?, 1)"},
                new Object[]{"a"}, new Object[]{"b"});
        // Only row a matches, and it gets qty 5.
        assertEquals(1, dao.updateSqlFromGroovy("setQty", params));
        // With a minimum qty of 5, only row a is returned.
        assertEquals("[1 a 5]", dao.queryFromGroovy("byMinQty", Item.class, params).toString());
        assertEquals(Integer.valueOf(1), dao.queryOneFromGroovy("countByMinQty", Integer.class, params));
    }

    @Test
    public void pagesGroovyQuery() {
        // Five rows, ids 1 to 5, each with qty 1.
        for (String name : Arrays.asList("a", "b", "c", "d", "e")) {
            dao.saveByObject(new Item(null, name, 1));
        }
        Map<String, Object> params = Collections.singletonMap("qty", 1);
        Page<Item> page = new Page<>();
        page.setCurrentPage(2);
        page.setPageSize(2);
        // Page 2 of size 2 skips two rows and returns ids 3 and 4. totalCount still counts all 5
        // matches.
        page = new MysqlPageDelegate().queryByPage("ItemDao.byMinQty", Item.class, page, params);
        assertEquals("[3 c 1, 4 d 1]", page.getRecords().toString());
        assertEquals(5, page.getTotalCount());

        // With no page given, a Page still comes back and holds all five rows.
        page = new MysqlPageDelegate().queryByPage("ItemDao.byMinQty", Item.class, null, params);
        assertEquals(5, page.getRecords().size());
    }

    private List<Item> all() {
        return dao.query("SELECT * FROM dao_item ORDER BY id", new DefaultReflectRowMapper<>(Item.class));
    }

    /**
     * Empty BaseDao subclass whose class name matches the ItemDao prefix of the Groovy SQL names
     * used here.
     */
    public static class ItemDao extends BaseDao {
        public ItemDao() {
        }

        public ItemDao(DBContext dbContext) {
            super(dbContext);
        }
    }

    /**
     * Mapped to dao_item. id is the key, name goes to item_name, and the unannotated qty goes to
     * qty, as the row strings show.
     */
    @Table(name = "dao_item")
    public static class Item {
        @Id(name = "id")
        private Integer id;
        @Column(column = "item_name", javaType = String.class)
        private String name;
        private Integer qty;

        public Item() {
        }

        Item(Integer id, String name, Integer qty) {
            this.id = id;
            this.name = name;
            this.qty = qty;
        }

        @Override
        public String toString() {
            // Format "id name qty", with nulls printed as null, that every row assertion compares
            // against.
            return id + " " + name + " " + qty;
        }
    }

    /**
     * 测试用的JNDI上下文,按名称交出指向MariaDB的DataSource
     */
    public static class TestContextFactory implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // A dynamic proxy stands in for Context, so only lookup needs real handling.
            return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Context.class},
                    (proxy, method, args) -> {
                        // Only a lookup of JNDI_NAME succeeds, returning a new data source each
                        // time.
                        if ("lookup".equals(method.getName()) && JNDI_NAME.equals(args[0])) {
                            MariaDbDataSource dataSource = new MariaDbDataSource("jdbc:mariadb://localhost:3306/test");
                            dataSource.setUser("root");
                            return dataSource;
                        }
                        // args is null for methods without parameters, hence the check. Every
                        // other call throws.
                        throw new NameNotFoundException(String.valueOf(args == null ? null : args[0]));
                    });
        }
    }
}
