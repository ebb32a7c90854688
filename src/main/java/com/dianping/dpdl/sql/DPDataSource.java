/*
 * Spring-configured DataSource whose connections are routed by a Router. The write bean name and a
 * map of read bean names to rate strings are set as properties; after Spring injects the bean
 * factory, afterPropertiesSet builds the weighted read list and the router. Each getConnection
 * returns a new DPConnection sharing that one router, so the physical source is chosen later, per
 * SQL. Logging, timeout and unwrap calls go to the write source and so need init to have run
 * first.
 */
package com.dianping.dpdl.sql;

import com.dianping.dpdl.manager.Router;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;

public class DPDataSource implements DataSource,
		InitializingBean,BeanFactoryAware {

	private String configName;
	private BeanFactory beanFactory;
	private String writeDS;
	private Map<String,String> readDS;
	private DataSource writeDS_;
	private Router router;
	private boolean isInit = false;

	/**
	 * The isInit guard makes repeated calls keep the first router; beanFactory, writeDS and readDS
	 * must all be set before this runs.
	 */
	private void init() {
		if (!isInit) {
			Map<DataSource,String> dsMap = new ConcurrentHashMap<DataSource,String>();
			writeDS_ = (DataSource) this.beanFactory.getBean(writeDS);
			dsMap.put(writeDS_, writeDS);

			// each read source appears "rate" times, weighting the random pick
			List<DataSource> readDSList = new ArrayList<DataSource>();
			for (Map.Entry<String,String> dsEntry : readDS.entrySet()) {
				DataSource ds = (DataSource) beanFactory.getBean(dsEntry.getKey());
				dsMap.put(ds, dsEntry.getKey());
				// A non-numeric rate throws NumberFormatException, and zero or negative adds no
				// entries. For example {r1:"2", r2:"1"} builds [r1, r1, r2], so r1 is picked two
				// times in three.
				Integer rate = Integer.parseInt(dsEntry.getValue());
				for (int i = 0; i < rate; i++) {
					readDSList.add(ds);
				}
			}
			router = new Router(writeDS_, readDSList, dsMap);
			isInit = true;
		}
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return writeDS_.getLogWriter();
	}
	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return writeDS_.getParentLogger();
	}
	@Override
	public int getLoginTimeout() throws SQLException {

		return writeDS_.getLoginTimeout();
	}
	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		writeDS_.setLogWriter(out);

	}
	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		writeDS_.setLoginTimeout(seconds);

	}
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Reports true for types this object implements before asking the write source.
		if(iface.isInstance(this)){
			return true;
		}
		return writeDS_.isWrapperFor(iface);
	}
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if(iface.isInstance(this)){
			return iface.cast(this);
		}
		return writeDS_.unwrap(iface);
	}
	
	@Override
	public Connection getConnection() throws SQLException {

		// The router must already exist, so connections taken before afterPropertiesSet carry a
		// null router.
		return new DPConnection(this.router);
	}
	@Override
	public Connection getConnection(String userName, String password)
			throws SQLException {
		DPConnection dpc = new DPConnection(this.router);
		dpc.setUserName(userName);
		dpc.setPassword(password);
		return dpc;
	}
	
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

	/**
	 * Spring calls this after setting properties and the bean factory, which init needs.
	 */
	public void afterPropertiesSet() throws Exception {

		this.init();
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public Map<String,String> getReadDS() {
		return readDS;
	}

	public void setReadDS(Map<String,String> readDS) {
		this.readDS = readDS;
	}

	public String getWriteDS() {
		return writeDS;
	}

	public void setWriteDS(String writeDS) {
		this.writeDS = writeDS;
	}
	
	
}
