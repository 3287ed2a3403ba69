/*
 * Marks a viewer whose historical query can be run again on demand.
 */
package com.dorratra.introscope.ui.dataviewer;

import com.dorratra.introscope.spec.metric.NameException;
import com.dorratra.introscope.spec.server.DatabaseNotAvailableException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ESESQLException;
import com.dorratra.introscope.spec.server.ResultSetTooBigException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;

import java.lang.reflect.InvocationTargetException;

/**
 * A viewer whose historical query can be refreshed.
 */
public interface IHistoricalViewerFigure
{
	
	/**
	 * Re-runs the viewer's query; failures reach the caller as checked exceptions for server,
	 * database, result size, SQL, permission and name problems, plus InvocationTargetException and
	 * InterruptedException.
	 */
	void refreshQuery() throws ServerNotAvailableException, DatabaseNotAvailableException, 
								ResultSetTooBigException, ESESQLException, ESEPermissionException,
								NameException, InvocationTargetException, InterruptedException;

}
