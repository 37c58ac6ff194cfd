/*
 * Lazily produces one report document for all tests: the first call runs examples/source.rptdesign
 * with BIRT's run task into a temporary file and keeps its path, and later calls return that path.
 * The method is synchronized so concurrent callers do not generate it twice.
 */
package com.obvivio.data.oda.birtdocument.impl;

import com.obvivio.birt.report.engine.internal.ActuateReportEngineFactory;

import java.io.File;

import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IRunTask;

/**
 * Runs examples/source.rptdesign once through BIRT's engine and keeps the document it writes.
 */
class SourceDocument
{
	private static String path;

	static synchronized String path() throws Exception
	{
		if (path == null)
		{
			File document = File.createTempFile("source", ".rptdocument");
			// The file is removed when the JVM exits, so it lasts for the whole test run.
			document.deleteOnExit();
			IReportEngine engine = new ActuateReportEngineFactory().createReportEngine(new EngineConfig());
			IRunTask task = engine.createRunTask(engine.openReportDesign("examples/source.rptdesign"));
			task.run(document.getPath());
			task.close();
			engine.destroy();
			// The path is stored only after the run finishes, so a failed run leaves it null and
			// the next call tries again.
			path = document.getPath();
		}
		return path;
	}
}
