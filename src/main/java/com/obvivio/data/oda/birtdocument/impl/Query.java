/*
 * Turns query text into the id of a result set stored in the report document and reads it back as
 * a ResultSet. prepare must run first: it accepts elementId:<number> or bookmark:<name>, resolves
 * a bookmark to its element id through a short-lived report engine, then scans the document's data
 * meta information for the row whose query id equals that element id. executeQuery opens the
 * stored QueryResults for that id through the connection's context and applies the limit from
 * setMaxRows. Parameter setters and lookups, setSortSpec, setSpecification and cancel throw
 * UnsupportedOperationException.
 */
package com.obvivio.data.oda.birtdocument.impl;

import com.obvivio.birt.report.engine.internal.ActuateReportEngineFactory;
import com.obvivio.data.oda.birtdocument.i18n.Messages;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.impl.document.QueryResults;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.InstanceID;
import org.eclipse.birt.report.engine.api.impl.ReportDocumentReader;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;
import org.eclipse.birt.report.engine.data.dte.DteMetaInfoIOUtil;
import org.eclipse.datatools.connectivity.oda.IParameterMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.SortSpec;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;

/**
 * ODA query over the stored results of one report item, named by its design element id
 * ("elementId:4") or by its bookmark ("bookmark:people"). It takes no parameters and no sorting.
 */
public class Query implements IQuery
{
	/**
	 * Prefixes must match case and sit at the very start of the text, so " elementId:4" with a
	 * leading space is rejected; only the part after the prefix is trimmed.
	 */
	static final String ELEMENT_ID_PREFIX = "elementId:";   //$NON-NLS-1$
	static final String BOOKMARK_PREFIX = "bookmark:";   //$NON-NLS-1$

	/**
	 * Shared with the Connection that made this query; close here leaves it open.
	 */
	private IDocArchiveReader reader;
	private DataEngineContext context;
	/**
	 * Assigned only after the lookup succeeds, so a failed prepare keeps the earlier text and
	 * result set id.
	 */
	private String queryText;
	/**
	 * The stored result set id that prepare found; executeQuery reads from it.
	 */
	private String resultSetId;
	/**
	 * Passed unchanged to each new ResultSet; the tests read all four rows at the default of zero
	 * and two after setMaxRows(2).
	 */
	private int maxRows;

	Query(IDocArchiveReader reader, DataEngineContext context)
	{
		this.reader = reader;
		this.context = context;
	}

	public void prepare(String queryText) throws OdaException
	{
		String elementId;
		if (queryText != null && queryText.startsWith(ELEMENT_ID_PREFIX))
		{
			// For elementId:4 the id is "4"; parsing only checks that it is a whole number and the
			// text is kept, because the lookup compares strings, so elementId:04 passes here yet
			// will not match a stored id of 4.
			elementId = queryText.substring(ELEMENT_ID_PREFIX.length()).trim();
			try
			{
				Long.parseLong(elementId);
			}
			catch (NumberFormatException e)
			{
				throw Connection.error("prepare", Messages.QUERY_WRONG_FORMAT, e);   //$NON-NLS-1$
			}
		}
		else if (queryText != null && queryText.startsWith(BOOKMARK_PREFIX))
		{
			// The bookmark's instance gives a component id, which then goes through the same
			// lookup as an element id.
			elementId = findBookmarkElementId(queryText.substring(BOOKMARK_PREFIX.length()).trim());
		}
		else
		{
			// Null text and any other form, such as a SQL statement, end here.
			throw Connection.error("prepare", Messages.QUERY_WRONG_FORMAT, null);   //$NON-NLS-1$
		}
		resultSetId = findResultSetId(elementId);
		this.queryText = queryText;
	}

	/**
	 * Looks the bookmark up through a report engine over this query's archive, which the engine
	 * shares and does not close.
	 */
	private String findBookmarkElementId(String bookmark) throws OdaException
	{
		IReportEngine engine = null;
		ReportDocumentReader document = null;
		try
		{
			// Each bookmark lookup creates its own engine and the finally block destroys it.
			engine = new ActuateReportEngineFactory().createReportEngine(new EngineConfig());
			document = new ReportDocumentReader((ReportEngine) engine, reader, true);
			InstanceID instance = document.getBookmarkInstance(bookmark);
			// An unknown bookmark yields null rather than an exception, so it becomes the
			// bookmark-not-found error here.
			if (instance == null)
			{
				throw Connection.error("prepare", Messages.QUERY_BOOKMARK_DOES_NOT_EXIST, null);   //$NON-NLS-1$
			}
			return String.valueOf(instance.getComponentID());
		}
		catch (BirtException e)
		{
			// Engine failures are wrapped without being logged, unlike errors made through
			// Connection.error.
			throw new OdaException(e);
		}
		finally
		{
			// Either may still be null if creation failed partway; the document is closed before
			// its engine is destroyed.
			if (document != null)
			{
				document.close();
			}
			if (engine != null)
			{
				engine.destroy();
			}
		}
	}

	/**
	 * Each row of the document's data meta information is {parent result set id, row id, query
	 * id, result set id, ...}; the query id of a report item is its design element id.
	 */
	private String findResultSetId(String elementId) throws OdaException
	{
		try
		{
			// The first matching row wins; rows are scanned in stored order.
			for (Object row : DteMetaInfoIOUtil.loadDteMetaInfo(reader))
			{
				String[] info = (String[]) row;
				// info[2] is the query id and info[3] the result set id, so for elementId:4 the
				// row whose third entry is "4" supplies its fourth entry.
				if (elementId.equals(info[2]))
				{
					return info[3];
				}
			}
		}
		catch (IOException e)
		{
			throw Connection.error("prepare", Messages.READ_DOCUMENT_IOEXCEPTION, e);   //$NON-NLS-1$
		}
		// Reached when no row matches, as for elementId:999 in the tests.
		throw Connection.error("prepare", Messages.QUERY_ELEMENT_ID_DOES_NOT_EXIST, null);   //$NON-NLS-1$
	}

	public IResultSet executeQuery() throws OdaException
	{
		// Each call builds a new ResultSet over the same stored results, so rows can be read again
		// from the first; the tests execute one prepared query twice.
		ResultSet resultSet = new ResultSet(new QueryResults(context.getTmpdir(), context, resultSetId), reader);
		resultSet.setMaxRows(maxRows);
		return resultSet;
	}

	/**
	 * The metadata stays usable after its result set is closed.
	 */
	public IResultSetMetaData getMetaData() throws OdaException
	{
		// Column metadata comes from an executed result, so one is opened here and closed in
		// finally even if reading the metadata fails.
		IResultSet resultSet = executeQuery();
		try
		{
			return resultSet.getMetaData();
		}
		finally
		{
			resultSet.close();
		}
	}

	public void setMaxRows(int max) throws OdaException
	{
		maxRows = max;
	}

	public int getMaxRows() throws OdaException
	{
		return maxRows;
	}

	public String getEffectiveQueryText()
	{
		return queryText;
	}

	public void setAppContext(Object context) throws OdaException
	{
	}

	public void setProperty(String name, String value) throws OdaException
	{
	}

	public void clearInParameters() throws OdaException
	{
	}

	public void close() throws OdaException
	{
		// Only the result set id is dropped; the shared reader and context remain with the
		// connection.
		resultSetId = null;
	}

	public SortSpec getSortSpec() throws OdaException
	{
		return null;
	}

	public QuerySpecification getSpecification()
	{
		return null;
	}

	/**
	 * These throw an unchecked exception rather than OdaException, so callers must not rely on
	 * catching OdaException here.
	 */
	public void setSortSpec(SortSpec sortBy) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setSpecification(QuerySpecification querySpec) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void cancel() throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public int findInParameter(String parameterName) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public IParameterMetaData getParameterMetaData() throws OdaException
	{
		// Parameter metadata is refused rather than returned empty, in line with DataSetMetaData
		// reporting no parameter support.
		throw new UnsupportedOperationException();
	}

	public void setInt(String parameterName, int value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setInt(int parameterId, int value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setDouble(String parameterName, double value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setDouble(int parameterId, double value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setBigDecimal(String parameterName, BigDecimal value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setBigDecimal(int parameterId, BigDecimal value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setString(String parameterName, String value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setString(int parameterId, String value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setDate(String parameterName, Date value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setDate(int parameterId, Date value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setTime(String parameterName, Time value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setTime(int parameterId, Time value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setTimestamp(String parameterName, Timestamp value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setTimestamp(int parameterId, Timestamp value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setBoolean(String parameterName, boolean value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setBoolean(int parameterId, boolean value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setObject(String parameterName, Object value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setObject(int parameterId, Object value) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setNull(String parameterName) throws OdaException
	{
		throw new UnsupportedOperationException();
	}

	public void setNull(int parameterId) throws OdaException
	{
		throw new UnsupportedOperationException();
	}
}
