/*
 * Gives the driver's user-facing message strings. The static block runs NLS.initializeMessages,
 * which fills each public static String field from the properties bundle named by BUNDLE_NAME,
 * matching field names to keys.
 */
package com.obvivio.data.oda.birtdocument.i18n;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
	private final static String BUNDLE_NAME = "com.obvivio.data.oda.birtdocument.i18n.messages"; //$NON-NLS-1$
    public static String DOCUMENT_DOES_NOT_EXIST;
    public static String RESULTSET_IS_CLOSED;
    public static String INVALID_DOCUMENT;
    public static String INVALID_DOCUMENT_IN_DATASOURCE;
    public static String CANNOT_CREATE_DATA_ENGINE_CONTEXT;
    public static String EMPTY_DOCUMENT_LOCATION;
    public static String INVALID_URILOCATION;
    public static String ESCAPEUTIL_ILLEGUAL_FORMAT;
    public static String READ_DOCUMENT_IOEXCEPTION;
	public static String QUERY_BOOKMARK_DOES_NOT_EXIST;
	public static String QUERY_ELEMENT_ID_DOES_NOT_EXIST;
	public static String QUERY_WRONG_FORMAT;

	static
	{
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is only used through its static fields.
	 */
	private Messages()
	{
	}
}
