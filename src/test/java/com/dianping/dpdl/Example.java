package com.dianping.dpdl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

/**
 * Builds the DPDataSource of dpdl-example.xml with Spring and uses it through plain JDBC.
 */
public class Example {

	public static void main(String[] args) throws SQLException {
		DataSource dataSource = (DataSource) load().getBean("dataSource");

		// selects on new connections go to a read database, picked by rate
		Set<String> readers = new HashSet<String>();
		// Loops until both read sources have answered. The source is picked by rate, so the number
		// of rounds is not fixed.
		while (readers.size() < 2) {
			try (Connection conn = dataSource.getConnection()) {
				ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM db");
				rs.next();
				readers.add(rs.getString(1));
				print("select", rs.getString(1), conn);
			}
		}

		// an insert goes to the write database, and binds it for the rest of the connection
		try (Connection conn = dataSource.getConnection()) {
			// Set before any statement, this is held and then pushed to the write connection when
			// the insert binds it.
			conn.setAutoCommit(false);
			Statement stmt = conn.createStatement();
			print("insert", stmt.executeUpdate("INSERT INTO db VALUES('added')") + " row", conn);
			// The connection is already bound to write, so this count sees the insert before
			// commit: 2 rows, the loaded one plus 'added'.
			ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM db");
			rs.next();
			print("select after insert", rs.getInt(1) + " rows", conn);
			conn.commit();
		}

		// a call always goes to the write database
		try (Connection conn = dataSource.getConnection()) {
			// Routed to write even though the SQL is a plain select.
			CallableStatement call = conn.prepareCall("SELECT name FROM db");
			ResultSet rs = call.executeQuery();
			rs.next();
			print("prepareCall", rs.getString(1), conn);
		}
	}

	private static void print(String what, String result, Connection conn) throws SQLException {
		System.out.println(what + ": " + result + " (dstype " + conn.getClientInfo("dstype") + ")");
	}

	/**
	 * Loads dpdl-example.xml and puts into each database a table db holding that database's name.
	 */
	public static DefaultListableBeanFactory load() throws SQLException {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(factory).loadBeanDefinitions("classpath:dpdl-example.xml");
		// These must be bean names in dpdl-example.xml. Each table holds one row, that source's
		// name, so any read shows which database answered.
		for (String name : new String[] { "write", "read1", "read2" }) {
			try (Connection conn = ((DataSource) factory.getBean(name)).getConnection()) {
				Statement stmt = conn.createStatement();
				// Dropping first lets every load() restart each table at exactly one row, which
				// the row counts in the tests rely on.
				stmt.execute("DROP TABLE IF EXISTS db");
				stmt.execute("CREATE TABLE db(name VARCHAR(20))");
				stmt.execute("INSERT INTO db VALUES('" + name + "')");
			}
		}
		return factory;
	}
}
