/*
 * Follows one DPStatement through three executions on a single routed connection. It checks what
 * getResultSet and getUpdateCount report after each execution. It also checks what closing the
 * statement does to the listener, to the earlier result sets and to the connection.
 */
package com.dianping.dpdl.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dianping.dpdl.Example;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * Job 5: listeners, closing routed statements, and the last result.
 */
public class StatementTest {

    @Test
    public void lifecycle() throws SQLException {
        DataSource dataSource = (DataSource) Example.load().getBean("dataSource");
        try (Connection conn = dataSource.getConnection()) {
            DPStatement stmt = (DPStatement) conn.createStatement();
            AtomicInteger told = new AtomicInteger();
            stmt.addListener(told::incrementAndGet);
            // No statement has run yet, so the update count is -1.
            assertEquals(-1, stmt.getUpdateCount());

            ResultSet first = stmt.executeQuery("SELECT name FROM db");
            assertSame(first, stmt.getResultSet());
            assertEquals(1, stmt.executeUpdate("INSERT INTO db VALUES('added')"));
            assertEquals(1, stmt.getUpdateCount());
            // execute returns true for a query and replaces the earlier result set with a new,
            // readable one. The update count goes back to -1.
            assertTrue(stmt.execute("SELECT name FROM db"));
            ResultSet last = stmt.getResultSet();
            assertTrue(last != first && last.next());
            assertEquals(-1, stmt.getUpdateCount());

            stmt.close();
            // The listener was told once, at close, not on each execution.
            assertEquals(1, told.get());
            assertTrue(stmt.isClosed());
            // Closing the statement also closed both result sets it produced, but left the
            // connection open.
            assertTrue(first.isClosed());
            assertTrue(last.isClosed());
            assertFalse(conn.isClosed());
        }
    }
}
