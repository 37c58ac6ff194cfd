package com.obvivio.birt.report.engine.internal;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;

/**
 * Creates the BIRT report engine that this data source uses to read a report document.
 */
public class ActuateReportEngineFactory
{
	/**
	 * Starts BIRT's platform if it is not running yet and returns a new engine from BIRT's own
	 * factory; the caller destroys it.
	 */
	public IReportEngine createReportEngine(EngineConfig config) throws BirtException
	{
		Platform.startup(config);
		IReportEngineFactory factory = (IReportEngineFactory) Platform
				.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
		return factory.createReportEngine(config);
	}
}
