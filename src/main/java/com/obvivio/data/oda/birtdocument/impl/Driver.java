/*
 * Acts as the ODA driver entry point for the document data source. It hands out a new Connection
 * per request and lets other classes read this data source's extension manifest and map native
 * type codes to names. The logging and application-context hooks are accepted and ignored.
 */
package com.obvivio.data.oda.birtdocument.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.LogConfiguration;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.util.manifest.DataTypeMapping;
import org.eclipse.datatools.connectivity.oda.util.manifest.ExtensionManifest;
import org.eclipse.datatools.connectivity.oda.util.manifest.ManifestExplorer;

public class Driver implements IDriver
{
	/**
	 * Extension ID used to find this data source's manifest, so it must match the ID the plug-in
	 * registers.
	 */
	static String ODA_DATA_SOURCE_ID = "com.obvivio.data.oda.birtdocument";   //$NON-NLS-1$
	
	private static final String className = Driver.class.getName();
	private static Logger logger = Logger.getLogger(className);
	
	/**
	 * The data source type is only logged; every call returns a fresh Connection.
	 */
	public IConnection getConnection(String dataSourceType) throws OdaException
	{
		logger.logp(Level.FINE, className, "getConnection", "Driver.getConnection(" + dataSourceType + ")");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new Connection();
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.datatools.connectivity.oda.IDriver#setLogConfiguration(org
	 * .eclipse.datatools.connectivity.oda.LogConfiguration)
	 */
	public void setLogConfiguration(LogConfiguration logConfig)
			throws OdaException
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.datatools.connectivity.oda.IDriver#getMaxConnections()
	 */
	public int getMaxConnections() throws OdaException
	{
		// Under ODA, 0 reports that there is no connection limit or that it is unknown.
		return 0;
	}

	/*
	 * 
	 * @see
	 * org.eclipse.datatools.connectivity.oda.IDriver#setAppContext(java.lang
	 * .Object)
	 */
	public void setAppContext(Object context) throws OdaException
	{
	}

	static ExtensionManifest getManifest() throws OdaException
	{
		logger.logp(Level.FINE, className, "getManifest", "getManifest of data source : " + ODA_DATA_SOURCE_ID);   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return ManifestExplorer.getInstance()
				.getExtensionManifest(ODA_DATA_SOURCE_ID);
	}

	/**
	 * Looks the code up in the data set type that the manifest returns for a null ID. A code with
	 * no mapping yields the literal "Non-defined" instead of null.
	 */
	static String getNativeDataTypeName(int nativeDataTypeCode)throws OdaException
	{
		logger.logp(Level.FINE, className, "getNativeDataTypeName", "Driver.getNativeDataTypeName(" + nativeDataTypeCode + ")");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		DataTypeMapping typeMapping = getManifest().getDataSetType( null ).getDataTypeMapping(nativeDataTypeCode);
		if( typeMapping != null )
		{
			return typeMapping.getNativeType();
		}
		return "Non-defined"; //$NON-NLS-1$
	}
}
