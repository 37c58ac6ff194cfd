/*
 * Adapts data engine result metadata to the ODA metadata interface. Column count, name, label,
 * type and type name pass through with the same 1-based index, and BirtException is logged at
 * SEVERE and rethrown as OdaException. Display length, precision, scale and nullability are fixed
 * answers that ignore the index.
 */
package com.obvivio.data.oda.birtdocument.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * ODA result set metadata backed by a data engine IResultMetaData.
 */
public class ResultSetMetaData implements IResultSetMetaData
{
	private IResultMetaData resultMetaData;
	private static final String className = ResultSetMetaData.class.getName();
	private static Logger logger = Logger.getLogger(className);

	/**
	 * The result set metadata from IResultMetaData.
	 */
	public ResultSetMetaData(IResultMetaData resultMetaData)
	{
		// Used as given; every delegated call assumes it is non-null.
		this.resultMetaData = resultMetaData;
	}

	public int getColumnCount() throws OdaException
	{
		logger.logp(Level.FINE, className, "getColumnCount", "ResultSetMetaData.getColumnCount()");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return resultMetaData.getColumnCount();
	}
	
	public String getColumnName( int index) throws OdaException
	{
		try
		{
			// The index is passed unchanged, so the wrapped metadata's 1-based range checks apply.
			return resultMetaData.getColumnName( index );
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getColumnName", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	public String getColumnLabel( int index) throws OdaException
	{
		try
		{
			return resultMetaData.getColumnLabel( index );
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getColumnLabel", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	public int getColumnType( int index) throws OdaException
	{
		try
		{
			return resultMetaData.getColumnType( index );
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getColumnType", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		} 
	}

	public String getColumnTypeName( int index) throws OdaException
	{
		try
		{
			return resultMetaData.getColumnTypeName( index );
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getColumnTypeName", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	/**
	 * Returns 8 for every column, whatever its type or content.
	 */
	public int getColumnDisplayLength(int index) throws OdaException
	{
		// fixed default display length of 8 characters
		return 8;
	}

	/**
	 * -1 reports precision as unavailable for every column.
	 */
	public int getPrecision( int index) throws OdaException
	{
		// precision is not reported
		return -1;	
	}

	/**
	 * -1 reports scale as unavailable for every column.
	 */
	public int getScale( int index) throws OdaException
	{
		// scale is not reported
		return -1;	
	}
	
	/**
	 * Nullability is never derived from the wrapped metadata.
	 */
	public int isNullable(int index) throws OdaException
	{
		// nullability is unknown
		return IResultSetMetaData.columnNullableUnknown;
	}
}
