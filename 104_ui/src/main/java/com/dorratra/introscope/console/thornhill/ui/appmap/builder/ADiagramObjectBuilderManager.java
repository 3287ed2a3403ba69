/*
 * Base for singletons that keep named TSObjectBuilder instances in one map; subclasses create them
 * in initializeBuilders, fill each from an XML definition, and return them by type name from
 * getBuilder.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap.builder;

import com.tomsawyer.graphicaldefinition.TSGraphicalDefinition;
import com.tomsawyer.graphicaldrawing.builder.TSObjectBuilder;
import com.tomsawyer.graphicaldrawing.xml.TSObjectBuilderXMLReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ADiagramObjectBuilderManager
{
	protected Map<String, TSObjectBuilder> fBuilders;

	protected ADiagramObjectBuilderManager()
	{
		fBuilders = new HashMap<String, TSObjectBuilder>();
	}

	public abstract TSObjectBuilder getBuilder(String iTypeName);
	public abstract void initializeBuilders();

	protected void loadBuilderDefinition(TSObjectBuilder builder, String definitionPath)
	{
		// Relative paths resolve against this class's package, and a read IOException is only
		// printed, so callers carry on with the builder as it stands.
		TSObjectBuilderXMLReader xmlReader = new TSObjectBuilderXMLReader(ADiagramObjectBuilderManager.class.getResource(definitionPath),
				TSGraphicalDefinition.class);
		xmlReader.setObjectBuilder(builder);

		try
		{
			xmlReader.read();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
