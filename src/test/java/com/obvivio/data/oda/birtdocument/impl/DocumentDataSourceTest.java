/*
 * Exercises the data source end to end against a document generated from
 * examples/source.rptdesign: connections are opened through Driver with a documentLocation
 * property, queries are prepared by element id or bookmark, and rows are read back through
 * ResultSet. SourceDocument builds the document once, and prepare reuses its path. The error test
 * walks the failure paths in Connection and Query and matches each by message; the last two tests
 * check native type names and QueryMetaData directly.
 */
package com.obvivio.data.oda.birtdocument.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.obvivio.data.oda.birtdocument.i18n.Messages;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformConfig;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.junit.jupiter.api.Test;

/**
 * Reads the document of examples/source.rptdesign through Driver, Connection, Query and ResultSet.
 */
class DocumentDataSourceTest
{
	private static IConnection open(String location) throws OdaException
	{
		Properties properties = new Properties();
		// A null location leaves the property unset, which open reports as an empty location.
		if (location != null)
		{
			properties.setProperty("documentLocation", location);
		}
		// The connection comes from Driver, so its connection creation is covered as well.
		IConnection connection = new Driver().getConnection(Driver.ODA_DATA_SOURCE_ID);
		connection.open(properties);
		return connection;
	}

	private static IQuery prepare(String queryText) throws Exception
	{
		// newQuery is given null as the data set type, which Connection does not use.
		IQuery query = open(SourceDocument.path()).newQuery(null);
		query.prepare(queryText);
		return query;
	}

	private static List<String> names(IQuery query) throws OdaException
	{
		List<String> names = new ArrayList<String>();
		IResultSet rows = query.executeQuery();
		while (rows.next())
		{
			// Reads by column name, so the helper does not depend on column order.
			names.add(rows.getString("NAME"));
		}
		return names;
	}

	@Test
	void readsRowsByElementId() throws Exception
	{
		IQuery query = prepare("elementId:4");
		IResultSet rows = query.executeQuery();
		assertTrue(rows.next());
		// Columns are numbered from one: 1 NAME, 2 AGE, 3 SALARY, 4 HIRED, 5 ACTIVE, as the
		// metadata test confirms.
		assertEquals("Alice", rows.getString(1));
		assertEquals(34, rows.getInt(2));
		assertFalse(rows.wasNull());
		// compareTo is used because BigDecimal.equals also compares scale, so 5200.50 and 5200.5
		// would not be equal.
		assertEquals(0, new BigDecimal("5200.50").compareTo(rows.getBigDecimal(3)));
		assertEquals("2019-03-01", rows.getDate(4).toString());
		assertTrue(rows.getBoolean(5));
		assertTrue(rows.next());
		// The second row's AGE is null: getInt gives 0, and only wasNull tells it apart from a
		// real zero.
		assertEquals(0, rows.getInt("AGE"));
		assertTrue(rows.wasNull());
		assertEquals(2, rows.getRow());
		// Four rows in all; the fifth next returns false.
		assertTrue(rows.next() && rows.next());
		assertFalse(rows.next());
		rows.close();
		// After close, reads fail with the closed message instead of returning old values.
		OdaException closed = assertThrows(OdaException.class, () -> rows.getString(1));
		assertEquals(Messages.RESULTSET_IS_CLOSED, closed.getMessage());

		// The same prepared query runs again with a limit; getting Alice and Bob shows the limit
		// counts from the first row.
		query.setMaxRows(2);
		assertEquals(List.of("Alice", "Bob"), names(query));
	}

	@Test
	void readsRowsByBookmark() throws Exception
	{
		// The bookmark query returns all four source rows in their stored order.
		assertEquals(List.of("Alice", "Bob", "Carol", "Dave"), names(prepare("bookmark:people")));
	}

	@Test
	void queryMetaDataDescribesTheColumns() throws Exception
	{
		IResultSetMetaData metaData = prepare("elementId:4").getMetaData();
		assertEquals(5, metaData.getColumnCount());
		String[] names = { "NAME", "AGE", "SALARY", "HIRED", "ACTIVE" };
		int[] types = { DataType.STRING_TYPE, DataType.INTEGER_TYPE, DataType.DECIMAL_TYPE, DataType.SQL_DATE_TYPE,
				DataType.BOOLEAN_TYPE };
		for (int i = 0; i < names.length; i++)
		{
			assertEquals(names[i], metaData.getColumnName(i + 1));
			assertEquals(types[i], metaData.getColumnType(i + 1));
			// The type name must equal DataType.getName for the type, so the metadata uses BIRT's
			// own names.
			assertEquals(DataType.getName(types[i]), metaData.getColumnTypeName(i + 1));
		}
	}

	private static void assertFails(String message, org.junit.jupiter.api.function.Executable call)
	{
		assertEquals(message, assertThrows(OdaException.class, call).getMessage());
	}

	@Test
	void reportsEachErrorWithItsMessage() throws Exception
	{
		assertFails(Messages.EMPTY_DOCUMENT_LOCATION, () -> open(null));
		assertFails(Messages.EMPTY_DOCUMENT_LOCATION, () -> open("  "));
		// The space makes the URI unparsable, so this fails before any file is looked at.
		assertFails(Messages.INVALID_URILOCATION, () -> open("file:/no such"));
		// A relative path without the file: prefix that does not exist reaches the not-found
		// branch.
		assertFails(Messages.DOCUMENT_DOES_NOT_EXIST, () -> open("missing.rptdocument"));
		File text = File.createTempFile("text", ".rptdocument");
		text.deleteOnExit();
		Files.writeString(text.toPath(), "not a report document");
		// The URI of an existing file that is not an archive gives the invalid-document message.
		assertFails(Messages.INVALID_DOCUMENT, () -> open(text.toURI().toString()));
		// A connection that was never opened refuses to create queries.
		assertFails(Messages.INVALID_DOCUMENT_IN_DATASOURCE, () -> new Connection().newQuery(null));

		assertFails(Messages.QUERY_WRONG_FORMAT, () -> prepare("select * from people"));
		// The prefix alone is not enough; the rest must parse as a number.
		assertFails(Messages.QUERY_WRONG_FORMAT, () -> prepare("elementId:people"));
		// 999 parses as a number, but no stored result set has that query id.
		assertFails(Messages.QUERY_ELEMENT_ID_DOES_NOT_EXIST, () -> prepare("elementId:999"));
		assertFails(Messages.QUERY_BOOKMARK_DOES_NOT_EXIST, () -> prepare("bookmark:nobody"));
	}

	@Test
	void nativeTypeNamesComeFromPluginXml() throws Exception
	{
		// BIRT's platform is started before Driver is asked for names; the last assertion expects
		// a type with no native name to give Non-defined.
		Platform.startup(new PlatformConfig());
		assertEquals("String", Driver.getNativeDataTypeName(DataType.STRING_TYPE));
		assertEquals("Date", Driver.getNativeDataTypeName(DataType.SQL_DATE_TYPE));
		assertEquals("Non-defined", Driver.getNativeDataTypeName(DataType.JAVA_OBJECT_TYPE));
	}

	@Test
	void queryMetaDataIndexesBindingsFromOne() throws Exception
	{
		QueryDefinition definition = new QueryDefinition();
		Binding binding = new Binding("NAME", new ScriptExpression("dataSetRow[\"NAME\"]"));
		binding.setDataType(DataType.STRING_TYPE);
		binding.setDisplayName("Name");
		definition.addBinding(binding);
		// Built straight from a query definition with one binding, with no document involved.
		QueryMetaData metaData = new QueryMetaData(definition);
		assertEquals(1, metaData.getColumnCount());
		assertEquals("NAME", metaData.getColumnName(1));
		assertEquals("Name", metaData.getColumnLabel(1));
		assertEquals("String", metaData.getColumnTypeName(1));
		// Both index 0 and index 2 fall outside the single column, and both raise DataException
		// rather than OdaException.
		assertThrows(DataException.class, () -> metaData.getColumnName(0));
		assertThrows(DataException.class, () -> metaData.getColumnType(2));
	}
}
