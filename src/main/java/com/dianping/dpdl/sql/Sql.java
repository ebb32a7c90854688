/*
 * Declares how objects accept listeners and initialize from an element.
 */
package com.dianping.dpdl.sql;

import com.dianping.dpdl.manager.SqlListener;

import java.sql.SQLException;

public interface Sql {

    public void addListener(SqlListener ls);

    public void initSqlElement(Object element) throws SQLException;

}
