/*
 * Checks which database serves each statement through the routing "dataSource" bean. Every test
 * gets a fresh factory from Example.load. servedBy runs one statement on a new connection and
 * returns the name of the database that answered. It also asserts that dstype in the client info
 * agrees with that name. The cases cover select text, pick rates, binding by the first statement,
 * refused Statement calls, the prepareStatement and prepareCall overloads, and a thread's tracker
 * context.
 */
package com.dianping.dpdl.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dianping.avatar.tracker.ExecutionContextHolder;
import com.dianping.avatar.tracker.TrackerContext;
import com.dianping.dpdl.Example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

/**
 * Jobs 2, 3 and 7: which database serves each statement. Every database's table db holds its own
 * name, so a row read tells which database answered.
 */
public class RoutingTest {

    /**
     * Kept as a field so that readsArePickedByRate can load more bean definitions into the same
     * factory.
     */
    private DefaultListableBeanFactory factory;

    private DataSource dataSource;

    @Before
    public void setUp() throws SQLException {
        factory = Example.load();
        dataSource = (DataSource) factory.getBean("dataSource");
    }

    /** Runs sql as the first statement of a new connection; returns the name read and checks dstype. */
    private String servedBy(DataSource ds, String sql) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            rs.next();
            // Ties the recorded routing choice to the database that actually answered.
            assertEquals(rs.getString(1), conn.getClientInfo("dstype"));
            return rs.getString(1);
        }
    }

    private static boolean isRead(String name) {
        return name.equals("read1") || name.equals("read2");
    }

    @Test
    public void selectsReadAndOtherStatementsWrite() throws SQLException {
        assertTrue(isRead(servedBy(dataSource, "SELECT name FROM db")));
        // Leading whitespace and mixed case still count as a select.
        assertTrue(isRead(servedBy(dataSource, " \n\tsElEcT name FROM db")));
        // It begins with SELECT, but the FOR UPDATE ending sends it to write.
        assertEquals("write", servedBy(dataSource, "SELECT name FROM db FOR UPDATE"));
        try (Connection conn = dataSource.getConnection()) {
            // Write holds one row, so the update reports 1 and binds write.
            assertEquals(1, conn.createStatement().executeUpdate("UPDATE db SET name = name"));
            assertEquals("write", conn.getClientInfo("dstype"));
        }
    }

    @Test
    public void readsArePickedByRate() throws SQLException {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (int i = 0; i < 600; i++) {
            counts.merge(servedBy(dataSource, "SELECT name FROM db"), 1, Integer::sum);
        }
        // rates 2 and 1: about 400 and 200
        assertTrue(counts.toString(), counts.get("read1") > 300 && counts.get("read2") > 120);
        // All 600 selects went to the two readers and none to write. The thresholds of 300 and 120
        // leave room for random spread around the expected split.
        assertEquals(600, counts.get("read1") + counts.get("read2"));

        // Adds the beans of dpdl-zero-rate.xml to the factory that already holds write, read1 and
        // read2.
        new XmlBeanDefinitionReader(factory).loadBeanDefinitions("classpath:dpdl-zero-rate.xml");
        DataSource zeroRate = (DataSource) factory.getBean("zeroRate");
        for (int i = 0; i < 50; i++) {
            // Fifty selects in a row with no answer from read1.
            assertEquals("read2", servedBy(zeroRate, "SELECT name FROM db"));
        }
        // no read source left: selects fall back to the write source
        assertEquals("write", servedBy((DataSource) factory.getBean("noReads"), "SELECT name FROM db"));
    }

    @Test
    public void firstStatementBindsTheConnection() throws SQLException {
        try (Connection conn = dataSource.getConnection()) {
            Statement stmt = conn.createStatement();
            stmt.executeUpdate("INSERT INTO db VALUES('added')");
            ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM db");
            rs.next();
            // The insert bound write, so this select stays there too and sees the original row
            // plus the added one: 2.
            assertEquals(2, rs.getInt(1));
            assertEquals("write", conn.getClientInfo("dstype"));
        }
    }

    @Test
    public void refusedStatementCalls() throws SQLException {
        try (Connection conn = dataSource.getConnection()) {
            Statement stmt = conn.createStatement();
            // Each of these eight calls is refused with a message starting "DPDL does not
            // support".
            ThrowingRunnable[] refused = { () -> stmt.addBatch("DELETE FROM db"), stmt::clearBatch,
                    stmt::executeBatch, stmt::cancel, stmt::getMoreResults, () -> stmt.getMoreResults(1),
                    () -> stmt.setFetchSize(10), stmt::closeOnCompletion };
            for (ThrowingRunnable call : refused) {
                assertTrue(assertThrows(SQLException.class, call).getMessage().startsWith("DPDL does not support"));
            }
            stmt.close();
            assertEquals("statement has closed.",
                    assertThrows(SQLException.class, () -> stmt.executeQuery("SELECT name FROM db")).getMessage());
            // After close, executeBatch reports the closed statement rather than the refusal, so
            // the closed check comes first.
            assertEquals("statement has closed.", assertThrows(SQLException.class, stmt::executeBatch).getMessage());
        }
    }

    @Test
    public void preparedStatementsRouteBySql() throws SQLException {
        String select = "SELECT name FROM db";
        // Forms 0 to 5 are the six prepareStatement overloads chosen by prepare. Each is tried
        // with a select and then with an insert.
        for (int form = 0; form < 6; form++) {
            try (Connection conn = dataSource.getConnection()) {
                PreparedStatement ps = prepare(conn, form, select);
                ResultSet rs = ps.executeQuery();
                // the form's own arguments reach the physical statement
                assertEquals(form == 4 ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY, rs.getType());
                rs.next();
                assertTrue(isRead(rs.getString(1)));
                assertEquals(rs.getString(1), conn.getClientInfo("dstype"));
            }
            try (Connection conn = dataSource.getConnection()) {
                // Through every form, an insert returns 1 row and binds write.
                assertEquals(1, prepare(conn, form, "INSERT INTO db VALUES('added')").executeUpdate());
                assertEquals("write", conn.getClientInfo("dstype"));
            }
        }
    }

    private static PreparedStatement prepare(Connection conn, int form, String sql) throws SQLException {
        // Form numbers match the loop in preparedStatementsRouteBySql, and the default branch is
        // form 5.
        switch (form) {
        case 0: return conn.prepareStatement(sql);
        case 1: return conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        case 2: return conn.prepareStatement(sql, new int[] { 1 });
        case 3: return conn.prepareStatement(sql, new String[] { "NAME" });
        case 4: return conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        default: return conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                ResultSet.HOLD_CURSORS_OVER_COMMIT);
        }
    }

    @Test
    public void callsAlwaysWrite() throws SQLException {
        // Each of the three prepareCall overloads sends even a plain select to write.
        for (int form = 0; form < 3; form++) {
            try (Connection conn = dataSource.getConnection()) {
                String sql = "SELECT name FROM db";
                ResultSet rs = (form == 0 ? conn.prepareCall(sql)
                        : form == 1 ? conn.prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
                        : conn.prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                                ResultSet.HOLD_CURSORS_OVER_COMMIT)).executeQuery();
                rs.next();
                assertEquals("write", rs.getString(1));
                assertEquals("write", conn.getClientInfo("dstype"));
            }
        }
    }

    @Test
    public void authenticatedTrackerContextForcesWrite() throws SQLException {
        TrackerContext context = new TrackerContext();
        try {
            // The context is held per thread through ExecutionContextHolder, and it starts
            // unauthenticated, so this select still reads.
            ExecutionContextHolder.setTrackerContext(context);
            assertTrue(isRead(servedBy(dataSource, "SELECT name FROM db")));
            context.setAuthenticated(true);
            // Once the context is authenticated, the same select goes to write.
            assertEquals("write", servedBy(dataSource, "SELECT name FROM db"));
            ExecutionContextHolder.setTrackerContext(null);
            // Clearing the context brings reads back.
            assertTrue(isRead(servedBy(dataSource, "SELECT name FROM db")));
        } finally {
            // Clears the thread-local even when an assertion fails, so later tests on this thread
            // see no context.
            ExecutionContextHolder.setTrackerContext(null);
        }
    }
}
