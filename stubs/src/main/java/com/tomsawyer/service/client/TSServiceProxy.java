/*
 * Stand-in for Tom Sawyer Visualization's TSServiceProxy (com.tomsawyer, not served by any registry): a service client that runs the service in process.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.service.client;

import com.tomsawyer.service.TSServiceException;
import com.tomsawyer.service.TSServiceInputData;
import com.tomsawyer.service.TSServiceOutputData;

public abstract class TSServiceProxy
{
	/** Runs the service on the input data, putting the results into the output data. */
	public abstract void run(TSServiceInputData input, TSServiceOutputData output) throws TSServiceException;
}
