/*
 * Stand-in for Tom Sawyer Visualization's TSConnectorBuilder (com.tomsawyer, not served by any registry): the recipe of new connectors.
 * Only the members the map views call, written from their callers.
 */
package com.tomsawyer.graphicaldrawing.builder;

import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEObject;

public class TSConnectorBuilder extends TSObjectBuilder
{
	public void apply(TSEObject object)
	{
		TSEConnector connector = (TSEConnector) object;
		if (width >= 0)
		{
			connector.setSize(width, height);
		}
		super.apply(object);
		if (ui != null)
		{
			connector.setUI(copyOfUI());
		}
	}
}
