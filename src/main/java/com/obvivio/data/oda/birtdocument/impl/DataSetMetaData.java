/*
 * Reports fixed capabilities to ODA callers: each of the six supports methods answers false, the
 * sort mode is none, and the version values are constants; nothing is read from the document. It
 * holds only the connection it was made for, so that getConnection can return it.
 */
package com.obvivio.data.oda.birtdocument.impl;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Describes this data source: one unnamed result set per query, no parameters, no sorting.
 */
public class DataSetMetaData implements IDataSetMetaData
{
	/**
	 * The connection passed in by Connection.getMetaData.
	 */
	private IConnection connection;

	DataSetMetaData(IConnection connection)
	{
		this.connection = connection;
	}

	public IConnection getConnection() throws OdaException
	{
		return connection;
	}

	public IResultSet getDataSourceObjects(String catalog, String schema, String object, String version)
			throws OdaException
	{
		// Listing data source objects is not offered; callers get an unchecked exception, not an
		// OdaException.
		throw new UnsupportedOperationException();
	}

	public int getDataSourceMajorVersion() throws OdaException
	{
		return 1;
	}

	public int getDataSourceMinorVersion() throws OdaException
	{
		return 0;
	}

	public String getDataSourceProductName() throws OdaException
	{
		return "BIRT Report Document Data Source";   //$NON-NLS-1$
	}

	public String getDataSourceProductVersion() throws OdaException
	{
		return "1.0";   //$NON-NLS-1$
	}

	public int getSQLStateType() throws OdaException
	{
		return IDataSetMetaData.sqlStateSQL99;
	}

	public boolean supportsMultipleResultSets() throws OdaException
	{
		// False matches Query, whose executeQuery yields a single result set per call.
		return false;
	}

	public boolean supportsMultipleOpenResults() throws OdaException
	{
		return false;
	}

	public boolean supportsNamedResultSets() throws OdaException
	{
		return false;
	}

	public boolean supportsNamedParameters() throws OdaException
	{
		return false;
	}

	public boolean supportsInParameters() throws OdaException
	{
		return false;
	}

	public boolean supportsOutParameters() throws OdaException
	{
		return false;
	}

	public int getSortMode()
	{
		return IDataSetMetaData.sortModeNone;
	}
}
