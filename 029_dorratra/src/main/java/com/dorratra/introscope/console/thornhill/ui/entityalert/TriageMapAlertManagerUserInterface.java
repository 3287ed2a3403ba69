/*
 * Console manager UI for triage map alerts: it wraps a MapEntityAlertManager, hands it back with
 * its own type, offers no editor panel and reports the base triage map alert item type as primary.
 */
package com.dorratra.introscope.console.thornhill.ui.entityalert;

import com.dorratra.introscope.appmap.common.mm.type.BaseTriageMapAlertItemType;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.mapentityalert.MapEntityAlertManager;
import com.dorratra.introscope.console.thornhill.ui.ABundledConstructManagerUserInterface;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.util.AEditorPanel;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.ui.IGenericServices;

public class TriageMapAlertManagerUserInterface extends ABundledConstructManagerUserInterface
{
	public TriageMapAlertManagerUserInterface( IGenericServices genericServices, ThornhillUserInterface userInterface, MapEntityAlertManager alertManager )
	{
		super( genericServices, userInterface, alertManager );
	}
	
	public MapEntityAlertManager getTriageMapAlertManager()
	{
		// The cast matches the constructor, which passes a MapEntityAlertManager up to the
		// superclass.
		return (MapEntityAlertManager)getThornhillConsoleManager();
	}

	@Override
	public AEditorPanel getEditorPanel(IThornhillItem item)
	{
		// Every item gets no editor panel.
		return null;
	}

	@Override
	public ItemType getPrimaryItemType()
	{
		return BaseTriageMapAlertItemType.kBaseTriageMapAlertItemType;
	}
}
