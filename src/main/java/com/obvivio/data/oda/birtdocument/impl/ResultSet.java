/*
 * Exposes one query's rows from a BIRT report document archive through the ODA result-set
 * interface. The constructor takes metadata and a row iterator from the stored results or, if the
 * archive lacks the stored value stream, from a separate report engine that re-extracts the result
 * set. Callers step rows with next() and read columns by 1-based index or by name, and each getter
 * records wasNull. close() releases the iterator and any engine it started, after which methods
 * that call verifyClosed throw.
 */
package com.obvivio.data.oda.birtdocument.impl;

import com.obvivio.birt.report.engine.internal.ActuateReportEngineFactory;
import com.obvivio.data.oda.birtdocument.i18n.Messages;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.document.QueryResults;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.report.data.adapter.api.AdapterException;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IDataIterator;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.impl.ReportDocumentReader;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.datatools.connectivity.oda.IBlob;
import org.eclipse.datatools.connectivity.oda.IClob;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

public class ResultSet implements IResultSet
{
	/**
	 * Row limit; 0 (the default) means no limit.
	 */
	private int maxRows;
	/**
	 * Counts next() calls since construction or close; getRow returns it.
	 */
	private int currentRowId;
	private IResultIterator resultIterator;
	private IResultMetaData resultMetaData;
	/**
	 * Column names by 0-based position; findColumnName maps a 1-based index here.
	 */
	private String[] columnNames;
	/**
	 * Reflects only the most recent getter call.
	 */
	private boolean wasNull;
	private boolean isClosed;

	private static final String className = ResultSet.class.getName();
	private static Logger logger = Logger.getLogger(className);

	/**
	 * Set only on the re-extraction path; close() destroys it when present.
	 */
	private IReportEngine engine;
	private ResultExtractionTask extractionTask;
	
	/**
	 * Reads the result set from the stored query results, or re-extracts it
	 * through the report engine when the document has no stored result.
	 */
	public ResultSet(QueryResults results, IDocArchiveReader reader) throws OdaException
	{
		try
		{
			isClosed = false;
			// The archive path of the query's expression value stream; whether it exists decides
			// where both the metadata and the rows come from.
			String relativePath = DataEngineContext.getPath( results.getID( ), null, DataEngineContext.EXPR_VALUE_STREAM );
			if ( !reader.exists(relativePath) )
			{
				// No stored values, so the columns are described from the query definition's own
				// bindings.
				resultMetaData = new QueryMetaData( results.getRDLoad( null, results.getID( ) )
						.loadQueryDefn( StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE ) );
			}
			else
			{
				resultMetaData = results.getBindingMetaData( );
			}
			
			int count = resultMetaData.getColumnCount( );
			columnNames = new String[count];
			// Metadata indexes are 1-based, so position i reads column i + 1.
			for (int i = 0; i < count; i++)
			{
				String colName = resultMetaData.getColumnName(i+1);
				columnNames[i] = colName;
				String colAlias = resultMetaData.getColumnAlias( i + 1 );
				// A non-null alias replaces the name, and index-based getters then look values up
				// by that alias.
				if ( colAlias != null )
				{
					columnNames[i] = colAlias;
				}
			}

			if (!reader.exists( relativePath ))
			{
				// The re-extraction path also sets engine and extractionTask.
				if(resultIterator == null)
					resultIterator = getLinkedDataSetResultIterator(results, reader);
			}
			else
			{
				resultIterator = results.getResultIterator();
			}
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "constructor", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	/**
	 * Starts a separate report engine and extraction task over the same archive. Both are kept in
	 * fields so close() can release them; if the extraction fails, they are released before it throws.
	 */
	private IResultIterator getLinkedDataSetResultIterator( QueryResults results, IDocArchiveReader reader )
			throws AdapterException, BirtException, DataException
	{
		// A separate engine is created from a default EngineConfig; this method owns it until
		// close() or the catch below.
		EngineConfig config = new EngineConfig( );
		engine = ( new ActuateReportEngineFactory( ) )
				.createReportEngine(config);
		try
		{
			ReportDocumentReader docReader = new ReportDocumentReader(
					(ReportEngine) engine, reader );

			extractionTask = new ResultExtractionTask( ( ReportEngine )engine, docReader );
			// Presentation mode is set before any selection or extraction.
			extractionTask.getDataSession( )
					.getDataSessionContext( )
					.getDataEngineContext( )
					.setMode( DataEngineContext.MODE_PRESENTATION );

			// Selects by the raw result ID, then by the query name that getResultSetName resolves
			// from it; a missing mapping passes null to the second selection.
			extractionTask.selectResultSet( results.getID() );
			extractionTask.selectResultSet( extractionTask.getResultSetName( results.getID() ) );
			IExtractionResults extract = extractionTask.extract( );

			// Only the first result iterator of the extraction is used.
			IDataIterator iterator = extract.nextResultIterator( );		
			return iterator.getResultIterator( );
		}
		catch ( BirtException | RuntimeException e )
		{
			// The constructor then throws and no caller gets an object to close, so release both here.
			if ( extractionTask != null )
			{
				extractionTask.close( );
			}
			// The engine is always non-null here, because the try block starts after it is
			// created.
			engine.destroy( );
			throw e;
		}
	}

	public IResultSetMetaData getMetaData() throws OdaException
	{
		verifyClosed();
		return new ResultSetMetaData(resultMetaData);
	}

	public void setMaxRows(int max) throws OdaException
	{
		verifyClosed();
		maxRows = max;
	}

	protected int getMaxRows()
	{
		return maxRows;
	}
	
	/**
	 * currentRowId is incremented before the limit test. With maxRows 3, calls 1 to 3 delegate to
	 * the iterator and call 4 returns false without reading it.
	 */
	public boolean next() throws OdaException
	{
		verifyClosed();
		try
		{
			currentRowId++;
			// With no limit, the end of the rows is reported only by the iterator.
			if (maxRows == 0)
				return resultIterator.next();
			else
				return ((currentRowId > maxRows) ? false : resultIterator.next());
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "next", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	/**
	 * A second call returns at once. If the iterator fails to close, the finally block still
	 * releases the task and engine, and the exception skips the row-counter reset.
	 */
	public void close() throws OdaException
	{
		if( isClosed )
		{
			return;
		}
		try
		{
			resultIterator.close();
			resultMetaData = null;
			isClosed = true;
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "close", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
		finally
		{
			// These run whether or not the iterator closed cleanly.
			if ( extractionTask != null )
			{
				extractionTask.close( );
			}
			if ( engine != null )
			{
				engine.destroy( );
			}
		}
		currentRowId = 0;
	}

	public int getRow() throws OdaException
	{
		return currentRowId;
	}

	/**
	 * Index-based getters translate a 1-based index to a column name first, so they read by name
	 * (or alias) like the String overloads.
	 */
	public String getString(int index) throws OdaException
	{
		return getString(findColumnName(index));
	}

	public String getString(String columnName) throws OdaException
	{
		verifyClosed();
		try
		{
			String value = resultIterator.getString(columnName);
			wasNull = (value == null);
			return value;
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getString", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	public int getInt(int index) throws OdaException
	{
		return getInt(findColumnName(index));
	}

	public int getInt(String columnName) throws OdaException
	{
		verifyClosed();
		try
		{
			Integer value = resultIterator.getInteger(columnName);
			wasNull = (value == null);
			// A null value is returned as 0; only wasNull() tells it apart from a real 0.
			return (wasNull) ? 0 : value;
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getInt", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	public double getDouble(int index) throws OdaException
	{
		return getDouble(findColumnName(index));
	}

	public double getDouble(String columnName) throws OdaException
	{
		verifyClosed();
		try
		{
			Double value = resultIterator.getDouble(columnName);
			wasNull = (value == null);
			// A null value is returned as 0.0, with wasNull set.
			return (wasNull) ? 0.0 : value;
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getDouble", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	public BigDecimal getBigDecimal(int index) throws OdaException
	{
		return getBigDecimal(findColumnName(index));
	}

	public BigDecimal getBigDecimal(String columnName) throws OdaException
	{
		verifyClosed();
		try
		{
			BigDecimal value = resultIterator.getBigDecimal(columnName);
			wasNull = (value == null);
			return value;
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getBigDecimal", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	public Date getDate(int index) throws OdaException
	{
		return getDate(findColumnName(index));
	}

	public Date getDate(String columnName) throws OdaException
	{
		verifyClosed();
		try
		{
			java.util.Date value = resultIterator.getDate(columnName);
			wasNull = (value == null);
			// Wraps the epoch milliseconds in a java.sql.Date; a value of 1000 ms gives new
			// Date(1000).
			return (wasNull) ? null : new Date(value.getTime());
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getDate", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	public java.sql.Time getTime(int index) throws OdaException
	{
		return getTime(findColumnName(index));
	}

	public java.sql.Time getTime(String columnName) throws OdaException
	{
		verifyClosed();
		try
		{
			// The time is read through getDate and keeps the full millisecond value, including the
			// date part.
			java.util.Date value = resultIterator.getDate(columnName);
			wasNull = (value == null);
			return (wasNull) ? null : new Time(value.getTime());
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getTime", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	public Timestamp getTimestamp(int index) throws OdaException
	{
		return getTimestamp(findColumnName(index));
	}

	public Timestamp getTimestamp(String columnName) throws OdaException
	{
		verifyClosed();
		try
		{
			// Same source as getDate and getTime, wrapped as a Timestamp with the same millisecond
			// value.
			java.util.Date value = resultIterator.getDate(columnName);
			wasNull = (value == null);
			return (wasNull) ? null : new Timestamp(value.getTime());
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getTimestamp", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	public IBlob getBlob(int index) throws OdaException
	{
		return getBlob(findColumnName(index));
	}

	public IBlob getBlob(String columnName) throws OdaException
	{
		verifyClosed();
		try
		{
			Blob value = resultIterator.getBlob(columnName);
			wasNull = (value == null);
			// A non-null value is wrapped so JDBC SQLExceptions surface as OdaException.
			return (wasNull) ? null : new BlobAdapter(value);
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getBlob", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	public IClob getClob(int index) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public IClob getClob(String columnName) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public boolean getBoolean(int index) throws OdaException
	{
		return getBoolean(findColumnName(index));
	}

	public boolean getBoolean(String columnName) throws OdaException
	{
		verifyClosed();
		try
		{
			Boolean value = resultIterator.getBoolean(columnName);
			wasNull = (value == null);
			// A null value is returned as false, with wasNull set.
			return (wasNull) ? false : value;
		}
		catch (BirtException e)
		{
			logger.logp(Level.SEVERE, className, "getBoolean", e.getMessage());   //$NON-NLS-1$
			throw new OdaException(e);
		}
	}

	public Object getObject(int index) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public Object getObject(String columnName) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public boolean wasNull() throws OdaException
	{
		return wasNull;
	}

	public int findColumn(String columnName) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Validates that this data set iterator is accessible, i.e. not closed.
	 *
	 * @throws OdaException
	 */
	private void verifyClosed() throws OdaException
	{
		if (isClosed)
		{
			logger.logp( Level.SEVERE, className, "verifyClosed", Messages.RESULTSET_IS_CLOSED);   //$NON-NLS-1$
			throw new OdaException(Messages.RESULTSET_IS_CLOSED);
		}
	}

	private String findColumnName(int index) throws OdaException
	{
		// Index 1 reads columnNames[0]. An index of 0 or past the column count fails on the array
		// access before the null check.
		String colName = columnNames[index-1];
		if( colName != null)
			return colName;
		else 
			throw new IndexOutOfBoundsException();
	}
	
	/**
	 * Adapts a JDBC Blob to the ODA IBlob by delegating each call and rewrapping SQLException as
	 * OdaException.
	 */
	static class BlobAdapter implements IBlob
	{
		private Blob blob;

		public BlobAdapter(Blob blob)
		{
			this.blob = blob;
		}

		public InputStream getBinaryStream() throws OdaException
		{
			try
			{
				return blob.getBinaryStream();
			}
			catch (SQLException e)
			{
				throw new OdaException(e);
			}
		}

		public byte[] getBytes(long pos, int length) throws OdaException
		{
			try
			{
				// JDBC blob positions start at 1.
				return blob.getBytes(pos, length);
			}
			catch (SQLException e)
			{
				throw new OdaException(e);
			}
		}

		public long length() throws OdaException
		{
			try
			{
				return blob.length();
			}
			catch (SQLException e)
			{
				throw new OdaException(e);
			}
		}
	}
}
