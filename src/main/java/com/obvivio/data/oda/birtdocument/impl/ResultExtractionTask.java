/*
 * Extends the report engine's data extraction task with a lookup from a result-set ID to a query
 * name. The lookup goes through two of the base task's maps, rsetId2queryIdMapping and then
 * queryId2NameMapping.
 */
package com.obvivio.data.oda.birtdocument.impl;

import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.impl.DataExtractionTaskV1;
import org.eclipse.birt.report.engine.api.impl.ReportEngine;

class ResultExtractionTask extends DataExtractionTaskV1
{
	ResultExtractionTask( ReportEngine engine, IReportDocument doc )
			throws EngineException
	{
		super( engine, doc );
	}
	
	public String getResultSetName( String id )
    {
        // Clears the base task's metadata-prepared flag before the lookup.
        isMetaDataPrepared = false;
        // A missing entry in either map gives null rather than an exception.
        String element_id = (rsetId2queryIdMapping.get( id ) == null )
    			? null : rsetId2queryIdMapping.get( id ).toString( );
        String value = null;
        if( element_id != null )
        	value = ( queryId2NameMapping.get( element_id) == null)
        	? null : queryId2NameMapping.get( element_id ).toString( );
    		
        return value;
    }
}
