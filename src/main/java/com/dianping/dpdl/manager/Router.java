/*
 * Chooses the physical data source behind each DPConnection: the write source when a system flag,
 * the tracker context or the caller forces it, otherwise a random read source for statements that
 * start with select. getConnection returns the DPConnection's inner connection when it already has
 * one; otherwise it opens a connection on the chosen source and hands it to the DPConnection
 * through initSqlElement. The statement factories call getConnection first and build the JDBC
 * statement on its result. Tracker classes are looked up by reflection once at construction, and
 * if that fails, getWriteFlag always returns false.
 */
package com.dianping.dpdl.manager;

import com.dianping.dpdl.sql.DPConnection;
import com.dianping.dpdl.sql.DPStatement;
import com.dianping.dpdl.utils.DSOperation;
import com.dianping.dpdl.utils.PreparedParam;
import com.dianping.dpdl.utils.StringUtil;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 *         路由
 * 
 */
public class Router {
	
	Logger logger = Logger.getLogger(Router.class.getName());

	/**
	 * 写库连接池
	 */
	private DataSource writeDS;
	/**
	 * 读库连接池
	 */
	private List<DataSource> readDSList;
	/**
	 * Maps each source to its bean name, which is recorded for whichever source a connection is
	 * opened on.
	 */
	private Map<DataSource,String> dsMap;
	/**
	 * Fixed at construction; a read list with repeated entries counts each repeat.
	 */
	private int readDSSize;
	
	/**
	 * When true, every connection goes to the write source.
	 */
	private boolean isSysForceWrite = false;
	private Method getContextMethod = null;
	/**
	 * Empty argument array for the no-argument reflective calls.
	 */
	private Object[]  defObjs  = new Object[0];
	private Method isAuthenticatedMethod = null;
	/**
	 * True only when both tracker lookups in init succeeded; getWriteFlag reads the tracker only
	 * in that case.
	 */
	private boolean serviceFlag = false;

	public Router(DataSource writeDS, List<DataSource> readDSList,Map<DataSource,String> dsMap) {
		this.writeDS = writeDS;
		this.readDSList = readDSList;
		this.readDSSize = this.readDSList.size();
		this.dsMap = dsMap;
		init();
	}
	
	private void init(){
		try{
			// A missing class or method throws here, leaves serviceFlag false and is only logged,
			// so construction still succeeds.
			Class contextHolderClass = Class.forName("com.dianping.avatar.tracker.ExecutionContextHolder");
			getContextMethod = contextHolderClass.getDeclaredMethod("getTrackerContext");
			getContextMethod.setAccessible(true);
			Class contextClass = Class.forName("com.dianping.avatar.tracker.TrackerContext");
			isAuthenticatedMethod = contextClass.getDeclaredMethod("isAuthenticated");
			isAuthenticatedMethod.setAccessible(true);
			serviceFlag = true;
		}catch(Exception e){
			logger.log(Level.WARNING, e.getMessage()+" no App context");
		}
	}

	public Connection getConnection(DPConnection dpcon,String sql,boolean isForceWrite) throws SQLException {
		Connection conn = dpcon.getInnerConnection();
		if(conn!=null){
			return conn;
		}
		DataSource currentDS = null;
		// Any one of the three flags is enough to skip SQL inspection and use the write source.
		if(isSysForceWrite || getWriteFlag() ||isForceWrite){
			currentDS = this.writeDS;
		}else{
			// 操作 and 选择数据源
			DSOperation op = this.getOP(sql);
			// With no read source left (every rate 0), reads fall back to the write source.
			if (op == DSOperation.WRITE || readDSSize == 0) {
				currentDS = this.writeDS;
			} else if (op == DSOperation.READ) {
				// Math.random() is below 1, so the index stays in 0..readDSSize-1; e.g. size 5 and
				// 0.73 give index 3.
				int index = (int)(Math.random()*readDSSize);
				currentDS = this.readDSList.get(index);
			}
		}
		
		if(currentDS!=null){
			conn = currentDS.getConnection();
			// Records the chosen source's bean name in DPConnection.dsType; a source absent from
			// dsMap records null.
			DPConnection.dsType.set(this.dsMap.get(currentDS));
		}
		
		// Returns null without calling initSqlElement when no source was picked, for example when
		// the write source is null.
		if (conn != null) {
			dpcon.initSqlElement(conn);
			return conn;
		} else {
			return null;
		}
	}

	/**
	 * 读写判断逻辑
	 * @param sql
	 * @return
	 */
	private DSOperation getOP(String sql) {
		// For example "select id from t" is READ, while "select id from t for update" ends with
		// update and "insert into t values (1)" does not start with select, so both are WRITE.
		if (StringUtil.startsWithIgnoreCaseAndWs(sql, "select")
				&& !StringUtil.endsWithIgnoreCase(sql, "update")) {
			return DSOperation.READ;
		} else {
			return DSOperation.WRITE;
		}
	}
	
	

	/**
	 * 
	 * @param statement
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public Statement getStatement(DPStatement statement, String sql) throws SQLException {
		// Routes by the SQL text without forcing writes; a null connection becomes an SQLException
		// carrying the statement's result-set options no further.
		Connection conn = getConnection((DPConnection)statement.getConnection(),sql,false);
		if (conn == null) {
			throw new SQLException("connection is null.");
		}
		return conn.createStatement(
				statement.getResultSetType(),
				statement.getResultSetConcurrency(), 
				statement.getResultSetHoldability()
		);
	}

	/**
	 * 
	 * @param param
	 * @return
	 */
	public PreparedStatement getPreparedStatement(DPConnection dpcon,String sql, PreparedParam param)
			throws SQLException {
		Connection conn = getConnection(dpcon,sql,false);
		PreparedStatement pstmt = null;
		if (param == null) {
			pstmt = conn.prepareStatement(sql);
		} else {
			if (param.getAutoGeneratedKeys() > -1) {
				pstmt = conn.prepareStatement(sql, param
						.getAutoGeneratedKeys());
			} else if (param.getColumnIndexes() != null) {
				pstmt = conn.prepareStatement(sql, param.getColumnIndexes());
			} else if (param.getColumnNames() != null) {
				pstmt = conn.prepareStatement(sql, param.getColumnNames());
			} else {
				pstmt = conn.prepareStatement(sql, param.getResultSetType(),
						param.getResultSetConcurrency(), param.getResultSetHoldability());
			}
		}
		return pstmt;
	}

	/**
	 * 
	 * @param param
	 * @return
	 */
	public CallableStatement getCallableStatement(DPConnection dpcon,String sql, PreparedParam param)
			throws SQLException {
		// Passing true sends every callable statement to the write source, whatever the SQL says.
		Connection conn = getConnection(dpcon,sql,true);
		
		if (param == null) {
			return conn.prepareCall(sql);
		} else {
			return conn.prepareCall(sql, param.getResultSetType(), param
					.getResultSetConcurrency(),param.getResultSetHoldability());
		}
	}

	

	/**
	 * 
	 * @return true 走写库，false 读库
	 */
	public Boolean getWriteFlag() {
		// Returns the tracker context's isAuthenticated result; a null context or a reflection
		// error gives false.
		if(serviceFlag){
		try {
			Object context = getContextMethod.invoke(null, defObjs);
			if(context!=null){
				return (Boolean)isAuthenticatedMethod.invoke(context, defObjs);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		}

		return false;
	}

	/**
	 * Prefers the write source; otherwise the loop returns a connection from the first read entry
	 * on its first pass. With neither, it throws.
	 */
	public Connection getRandomConnection() throws SQLException {
		if (writeDS != null) {
			return writeDS.getConnection();
		}

		for(DataSource dataSource:this.readDSList){
			return dataSource.getConnection();
		}

		throw new IllegalStateException(
				"At least an write/read datasource is required.");
	}
}
