/*
 * Runs examples/reader.rptdesign through BIRT's run-and-render task with its document parameter
 * set to the file SourceDocument generates, renders the result to HTML in memory, and checks that
 * the source names and a salary appear in it. The path is fetched first because the document must
 * exist before the task runs.
 */
package com.obvivio.data.oda.birtdocument.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivio.birt.report.engine.internal.ActuateReportEngineFactory;

import java.io.ByteArrayOutputStream;

import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.junit.jupiter.api.Test;

/**
 * Runs examples/reader.rptdesign as a BIRT user does, with this plug-in as its data source.
 */
class ReaderReportTest
{
	@Test
	void readerReportShowsTheSourceRows() throws Exception
	{
		String document = SourceDocument.path();
		IReportEngine engine = new ActuateReportEngineFactory().createReportEngine(new EngineConfig());
		IRunAndRenderTask task = engine.createRunAndRenderTask(engine.openReportDesign("examples/reader.rptdesign"));
		task.setParameterValue("document", document);
		HTMLRenderOption options = new HTMLRenderOption();
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		options.setOutputStream(html);
		options.setOutputFormat("html");
		task.setRenderOption(options);
		// run executes the report and writes the HTML into the byte buffer; the task and engine
		// are released before the checks.
		task.run();
		task.close();
		engine.destroy();
		for (String value : new String[] { "Alice", "Bob", "Carol", "Dave", "6300.25" })
		{
			// The value doubles as the failure message, so a failing run names the missing value.
			assertTrue(html.toString("UTF-8").contains(value), value);
		}
	}
}
