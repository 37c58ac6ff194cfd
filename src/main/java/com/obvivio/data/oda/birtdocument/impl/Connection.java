/*
 * Opens the report document named by the documentLocation property as a BIRT archive and builds a
 * presentation-mode data engine context over it. Each Query made by newQuery receives this
 * connection's reader and context rather than opening its own. open must succeed before newQuery,
 * which refuses while the reader is null. close releases the archive and clears both fields, after
 * which isOpen reports false. Failures are logged at SEVERE and raised as OdaException through
 * error, which Query also uses.
 */
package com.obvivio.data.oda.birtdocument.impl;

import com.obvivio.data.oda.birtdocument.i18n.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.compound.ArchiveReader;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;

import com.ibm.icu.util.ULocale;

/**
 * ODA connection to one report document, opened as an archive with a data engine context in
 * presentation mode over it.
 */
public class Connection implements IConnection
{
	/**
	 * Property key read by open; the tests set the same literal key.
	 */
	static final String DOCUMENT_LOCATION = "documentLocation";   //$NON-NLS-1$

	/**
	 * Set by open and cleared by close; isOpen and newQuery test it for null, so it also serves as
	 * the open flag.
	 */
	private IDocArchiveReader reader;
	/**
	 * Built over reader in open and passed to each query, which hands it to the stored query
	 * results.
	 */
	private DataEngineContext context;

	private static final String className = Connection.class.getName();
	private static Logger logger = Logger.getLogger(className);

	/**
	 * The documentLocation property is a file path or a file: URI.
	 */
	public void open(Properties connProperties) throws OdaException
	{
		// A null properties object counts as a missing location, so it ends in the same error as a
		// blank one.
		String location = (connProperties == null) ? null : connProperties.getProperty(DOCUMENT_LOCATION);
		if (location == null || location.trim().length() == 0)
		{
			throw error("open", Messages.EMPTY_DOCUMENT_LOCATION, null);   //$NON-NLS-1$
		}
		// A plain path is used as given; a location starting with file: is parsed as a URI
		// instead, so percent escapes are decoded, e.g. file:/tmp/my%20doc.rptdocument names a
		// file with a space in it.
		File file = new File(location);
		if (location.startsWith("file:"))   //$NON-NLS-1$
		{
			try
			{
				// File(URI) throws IllegalArgumentException for URIs it cannot map to a file, so
				// that is caught alongside syntax errors; the test's file:/no such fails here on
				// the unescaped space.
				file = new File(new URI(location));
			}
			catch (URISyntaxException | IllegalArgumentException e)
			{
				throw error("open", Messages.INVALID_URILOCATION, e);   //$NON-NLS-1$
			}
		}
		try
		{
			// FileNotFoundException is caught first because it is a subclass of IOException; this
			// order gives a missing file its own message, while other read failures, such as a
			// file that is not an archive, get the invalid-document one.
			reader = new ArchiveReader(file.getPath());
		}
		catch (FileNotFoundException e)
		{
			throw error("open", Messages.DOCUMENT_DOES_NOT_EXIST, e);   //$NON-NLS-1$
		}
		catch (IOException e)
		{
			throw error("open", Messages.INVALID_DOCUMENT, e);   //$NON-NLS-1$
		}
		try
		{
			// Presentation mode works from results already stored in the document.
			context = DataEngineContext.newInstance(DataEngineContext.MODE_PRESENTATION, new ScriptContext(),
					reader, null, getClass().getClassLoader());
		}
		catch (BirtException e)
		{
			// The archive opened above is closed before reporting, so a failed open leaves the
			// connection closed.
			close();
			throw error("open", Messages.CANNOT_CREATE_DATA_ENGINE_CONTEXT, e);   //$NON-NLS-1$
		}
	}

	/**
	 * Returns the exception instead of throwing it, so callers write throw error(...) and the
	 * compiler sees that branch end; the cause is attached only when one is given.
	 */
	static OdaException error(String method, String message, Throwable cause)
	{
		logger.logp(Level.SEVERE, className, method, message);
		OdaException e = new OdaException(message);
		if (cause != null)
		{
			e.initCause(cause);
		}
		return e;
	}

	public void setAppContext(Object context) throws OdaException
	{
	}

	public void close() throws OdaException
	{
		// Closing twice, or closing a connection that never opened, does nothing.
		if (reader == null)
		{
			return;
		}
		try
		{
			reader.close();
		}
		catch (IOException e)
		{
			throw new OdaException(e);
		}
		finally
		{
			// Cleared in finally so the connection counts as closed even when the archive's close
			// throws.
			reader = null;
			context = null;
		}
	}

	public boolean isOpen() throws OdaException
	{
		return reader != null;
	}

	public IDataSetMetaData getMetaData(String dataSetType) throws OdaException
	{
		// Takes no state from the document, so it works whether or not the connection is open.
		return new DataSetMetaData(this);
	}

	public IQuery newQuery(String dataSetType) throws OdaException
	{
		if (!isOpen())
		{
			throw error("newQuery", Messages.INVALID_DOCUMENT_IN_DATASOURCE, null);   //$NON-NLS-1$
		}
		// Queries share this reader, so closing the connection closes the archive under every
		// query made from it.
		return new Query(reader, context);
	}

	public int getMaxQueries() throws OdaException
	{
		// Zero reports no query limit to ODA callers.
		return 0;
	}

	public void commit() throws OdaException
	{
	}

	public void rollback() throws OdaException
	{
	}

	public void setLocale(ULocale locale) throws OdaException
	{
	}
}
