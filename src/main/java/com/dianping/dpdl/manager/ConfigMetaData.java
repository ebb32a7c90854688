/*
 * Holds one write data source and a map of read data sources to integer rates, each fetched as a
 * bean by name from the BeanFactory given to the constructor.
 */
package com.dianping.dpdl.manager;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.BeanFactory;

public class ConfigMetaData {

	private DataSource writeDS;
	private Map<DataSource,Integer> readDS = new HashMap<DataSource,Integer>();
	private BeanFactory beanFactory;
	
	public ConfigMetaData(BeanFactory beanFactory){
		this.beanFactory = beanFactory;
	}
	
	/**
	 * Only the first call looks up and stores the bean and returns null; later calls keep the
	 * stored source and return it without looking up the new name.
	 */
	public DataSource setWriteDS(String writeDS){
		if(this.writeDS==null){
			this.writeDS = (DataSource)beanFactory.getBean(writeDS);
			return null;
		}else{
			return this.writeDS;
		}
	}
	
	/**
	 * The map is keyed by data source, so adding the same bean twice keeps only the latest rate.
	 */
	public void putReadDS(String dsName,Integer rate){
		readDS.put((DataSource)beanFactory.getBean(dsName), rate);
	}

	public DataSource getWriteDS() {
		return writeDS;
	}

	public Map<DataSource, Integer> getReadDS() {
		return readDS;
	}
}
