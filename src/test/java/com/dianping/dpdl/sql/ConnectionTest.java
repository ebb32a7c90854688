/*
 * Tests the logical connections handed out by the routing "dataSource" bean. Each test starts from
 * Example.load, which leaves one row in table db on each of write, read1 and read2. The tests
 * check four things. A DPConnection holds no physical connection until its first statement.
 * Settings made before that point are applied when it binds, and later ones go straight through.
 * Commit, rollback and close act on whatever is bound. Calls that carry no SQL either borrow a
 * write connection or bind one.
 */
package com.dianping.dpdl.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dianping.dpdl.Example;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Jobs 1, 4 and 6: logical connections, held settings, transactions, close, and calls with no SQL.
 */
public class ConnectionTest {

    private DataSource write;

    private DataSource dataSource;

    @Before
    public void setUp() throws SQLException {
        // Runs before every test, so row counts in the write database always start at one.
        DefaultListableBeanFactory factory = Example.load();
        write = (DataSource) factory.getBean("write");
        dataSource = (DataSource) factory.getBean("dataSource");
    }

    /**
     * Counts on a connection taken straight from the write bean, outside the routing source, so it
     * shows what the logical connection left there.
     */
    private int rowsInWrite() throws SQLException {
        try (Connection conn = write.getConnection()) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM db");
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void connectionsAreNewAndUnboundUntilTheFirstStatement() throws SQLException {
        DPConnection first = (DPConnection) dataSource.getConnection();
        DPConnection second = (DPConnection) dataSource.getConnection("user", "password");
        // Both getConnection forms, with and without credentials, give a fresh logical object, and
        // neither holds a physical connection yet.
        assertTrue(first != second);
        assertNull(first.getInnerConnection());
        assertNull(second.getInnerConnection());
        second.createStatement().executeQuery("SELECT name FROM db");
        assertNotNull(second.getInnerConnection());
        second.close();
        first.close();

        // Login timeout and log writer set on the routing source are read back from the write
        // bean.
        dataSource.setLoginTimeout(7);
        assertEquals(7, write.getLoginTimeout());
        PrintWriter out = new PrintWriter(new StringWriter());
        dataSource.setLogWriter(out);
        assertSame(out, write.getLogWriter());
    }

    @Test
    public void heldSettingsArePushedWhenBound() throws SQLException {
        try (DPConnection conn = (DPConnection) dataSource.getConnection()) {
            // Set before any statement, so the logical connection keeps them itself; isReadOnly
            // answers while no physical connection exists.
            conn.setAutoCommit(false);
            conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            conn.setReadOnly(true);
            assertTrue(conn.isReadOnly());
            // This insert binds the write source, and the held autoCommit and isolation are then
            // found on the physical connection.
            conn.createStatement().executeUpdate("INSERT INTO db VALUES('added')");
            assertFalse(conn.getInnerConnection().getAutoCommit());
            assertEquals(Connection.TRANSACTION_SERIALIZABLE, conn.getInnerConnection().getTransactionIsolation());
            // Once bound, a changed setting reaches the physical connection at once.
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, conn.getInnerConnection().getTransactionIsolation());
        }
    }

    @Test
    public void commitAndRollbackActOnTheBoundConnection() throws SQLException {
        try (Connection conn = dataSource.getConnection()) {
            Statement stmt = conn.createStatement();
            // AutoCommit is still the default here, so this row is committed: 1 initial row + 1 =
            // 2.
            stmt.executeUpdate("INSERT INTO db VALUES('auto-committed')");
            // set after the connection is bound: it still reaches the bound connection
            conn.setAutoCommit(false);
            stmt.executeUpdate("INSERT INTO db VALUES('rolled back')");
            conn.rollback();
            // The rolled-back insert adds nothing, so the count stays at 2. After the next commit
            // it becomes 3.
            assertEquals(2, rowsInWrite());
            stmt.executeUpdate("INSERT INTO db VALUES('committed')");
            conn.commit();
            assertEquals(3, rowsInWrite());
        }
    }

    @Test
    public void closeClosesStatementsAndConnectionsAndRefusesUse() throws SQLException {
        DPConnection conn = (DPConnection) dataSource.getConnection();
        Statement stmt = conn.createStatement();
        stmt.executeQuery("SELECT name FROM db");
        // Taken before close so that the physical connection can be checked afterwards.
        Connection physical = conn.getInnerConnection();
        conn.close();
        assertTrue(stmt.isClosed());
        assertTrue(physical.isClosed());
        assertTrue(conn.isClosed());
        // After close, every use fails with the same message, and so does a second close.
        assertEquals("connection is closed", assertThrows(SQLException.class, conn::createStatement).getMessage());
        assertEquals("connection is closed",
                assertThrows(SQLException.class, () -> conn.prepareStatement("SELECT name FROM db")).getMessage());
        assertEquals("connection is closed", assertThrows(SQLException.class, conn::commit).getMessage());
        assertEquals("connection is closed", assertThrows(SQLException.class, conn::close).getMessage());
    }

    @Test
    public void callsWithoutSql() throws SQLException {
        Connection borrowed;
        try (DPConnection conn = (DPConnection) dataSource.getConnection()) {
            // nothing bound: the write source answers and nothing is bound
            borrowed = conn.getMetaData().getConnection();
            assertTrue(borrowed.getMetaData().getURL().contains("mem:write"));
            assertNull(conn.getInnerConnection());
            // createClob binds the write source
            assertNotNull(conn.createClob());
            assertEquals("write", conn.getClientInfo("dstype"));
            assertTrue(conn.getInnerConnection().getMetaData().getURL().contains("mem:write"));
        }
        // the borrowed connection is released with the logical one
        assertTrue(borrowed.isClosed());
        try (DPConnection conn = (DPConnection) dataSource.getConnection()) {
            conn.createStatement().executeQuery("SELECT name FROM db");
            // The first select bound a read source, and dstype names it, for example read1.
            String reader = conn.getClientInfo("dstype");
            // bound to a read source: metadata and catalog come from it
            assertTrue(conn.getMetaData().getURL().contains("mem:" + reader));
            // The catalog is expected to be the reader's name upper-cased, for example read1 gives
            // READ1.
            assertEquals(reader.toUpperCase(), conn.getCatalog());
        }
    }
}
