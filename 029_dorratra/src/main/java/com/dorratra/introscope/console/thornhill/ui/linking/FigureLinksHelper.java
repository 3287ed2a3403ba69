/*
 * Builds the link actions that console menus offer for a selection: custom web and dashboard
 * links, links to items related to the selected item, and links from a chart's data provider to
 * the construct behind it. The public static entry points read a Selection, resolve constructs
 * through the managers reached from getAllManagersHandle(), and pass each target to
 * getThornhillItemHyperlinkAction. That method wraps the target in a HyperlinkAction, or in an
 * inert NullExtendedAction when the item is invalid. The related-item methods gather actions in a
 * HashSet and then sort them by their toString text. Two nested actions extend this: one rewrites
 * the menu name through a localizer, and one displays an item that an earlier action in a compound
 * action hands to it.
 */
package com.dorratra.introscope.console.thornhill.ui.linking;

import com.dorratra.introscope.console.thornhill.ABundledConstructContributor;
import com.dorratra.introscope.console.thornhill.manager.ABundledConstructTrackingConsoleManager;
import com.dorratra.introscope.console.thornhill.manager.AThornhillBundledConstruct;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.AgentManager;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.alert.AlertManager;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.bundle.BundleManager;
import com.dorratra.introscope.console.thornhill.manager.bundle.ThornhillBundle;
import com.dorratra.introscope.console.thornhill.manager.dashboard.DashboardManager;
import com.dorratra.introscope.console.thornhill.manager.dashboard.ThornhillDashboard;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.console.thornhill.ui.AThornhillItemSelectable;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.dashboard.DashboardsViewerWindow;
import com.dorratra.introscope.console.thornhill.ui.dashboard.ThornhillDashboardSelectable;
import com.dorratra.introscope.console.thornhill.ui.investigator.InvestigatorWindow;
import com.dorratra.introscope.console.thornhill.ui.lens.AgentLens;
import com.dorratra.introscope.console.thornhill.ui.manager.ManagerWindow;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.CustomLinks;
import com.dorratra.introscope.spec.server.DashboardLink;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESECalculatorID;
import com.dorratra.introscope.spec.server.id.ESEDashboardID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.id.ESESimpleAlertID;
import com.dorratra.introscope.spec.server.id.ESESummaryAlertID;
import com.dorratra.introscope.ui.CustomLinksHelper;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.introscope.xml.binding.WebURLType;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.CompoundExtendedAction;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.NullExtendedAction;
import com.dorratra.ui.linking.HyperlinkAction;
import com.dorratra.ui.linking.IHyperlinkDispatcher;
import com.dorratra.ui.linking.IHyperlinkNavigatorItem;
import com.dorratra.ui.linking.WebBrowserHyperlinkNavigatorItem;
import com.dorratra.ui.selection.ASelectable;
import com.dorratra.ui.selection.Selection;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Static helper with no state; each method works only from its arguments and the managers
 * reachable from them.
 */
public class FigureLinksHelper
{	
	// key of the action looked up in selections by getRelatedTransactionTracerLinkActions
	public static final String kDisplayExplorerItemActionKey = "DisplayExplorerItemActionKey";

	/**
	 * Private so the class is never instantiated; every useful member is static.
	 */
	private FigureLinksHelper()
	{
	}
	
	/**
	 * True when any selectable in the selection carries the "CanHaveLinks" property; the false
	 * assigned first is always overwritten by the query.
	 */
	public static boolean atLeastOneSelectableCanHaveLinks(Selection selection)
	{
		boolean hasCustomLinks = false;
		hasCustomLinks = selection.atLeastOneSelectableHasProperty("CanHaveLinks");
		return hasCustomLinks;
	}
	
	/**
	 * Web URL actions come first in the result and dashboard actions after them, each group in the
	 * order given by customLinks. A dashboard that cannot be found is left out, and an invalid one
	 * yields an inert action. For example, 2 web links and 3 dashboard links with one dashboard
	 * missing give 4 actions: two web actions, then two dashboard actions.
	 */
	public static IExtendedAction[] getCustomLinkActions(ThornhillUserInterface thornhillUI, Component sourceComponent, CustomLinks customLinks)
	{
		List<IExtendedAction> objectLinks = new ArrayList<IExtendedAction>();
		
		
        // The length is read once, but the array is fetched again through the getter on each pass
        // of the loop.
        int size = customLinks.getWebURLLinks().length;
		for (int i = 0; i < size; i++)
		{

			WebURLType webURL = customLinks.getWebURLLinks()[i];
	        
			// Each web link becomes a browser navigator item built from its display name and URL,
			// dispatched through the UI's hyperlink dispatcher.
			IHyperlinkNavigatorItem item = new WebBrowserHyperlinkNavigatorItem(webURL.getName(), webURL.getURL());
			objectLinks.add(new HyperlinkAction(thornhillUI.getHyperlinkDispatcher(), item));
		}
		
		boolean useFullName = false;
		// Computed once here so that every dashboard link in the loop below shares one
		// user-properties lookup.
		useFullName = isUseFullName(thornhillUI);
		
        int size1 = customLinks.getDashboardLinks().length;
		for (int i = 0; i < size1; i++)
		{
			// Each dashboard link contributes its dashboard ID and its optional process lens; a
			// null result means the dashboard was not found.
			IExtendedAction objectLink = getDashboardHyperlinkAction(thornhillUI, sourceComponent,
				customLinks.getDashboardLinks()[i].getDashboardID(), useFullName,
				customLinks.getDashboardLinks()[i].getProcessLens());
			if (null != objectLink)
			{
				objectLinks.add(objectLink);
			}
		}
		
		return objectLinks.toArray(new IExtendedAction[0]);
	}
	
	/**
	 * Reads whether the logged-in user's properties specify a full name. Only
	 * ServerNotAvailableException is caught, and it gives false; any other failure along the call
	 * chain reaches the caller.
	 */
	static boolean isUseFullName(ThornhillUserInterface thornhillUI) {
		boolean useFullName;
		try
		{
			ThornhillUserProperties userProperties = thornhillUI.getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser().getThornhillUserProperties();
			useFullName = userProperties.hasFullNameSpecified();
		}
		catch (ServerNotAvailableException snae)
		{
			useFullName = false;
		}
		return useFullName;
	}
	
	/**
	 * Resolves the dashboard ID through the DashboardManager. It returns null when no dashboard is
	 * found, an inert NullExtendedAction(false) when the dashboard is invalid, and otherwise a
	 * HyperlinkAction that opens the dashboard, filtered through an AgentLens when a specifier is
	 * given.
	 */
	private static IExtendedAction getDashboardHyperlinkAction(ThornhillUserInterface thornhillUI,
		Component sourceComponent, ESEDashboardID dashboardID, boolean useFullName,
		AgentNameSpecifierIgnoringDomain specifier) {
		DashboardManager dashboardManager = thornhillUI.getAllManagersHandle().getDashboardManager();
		// The lookup is generic over constructs, so the result is cast; an ID that resolves to a
		// construct of another type would throw ClassCastException here.
		ThornhillDashboard dashboard = (ThornhillDashboard)dashboardManager.lookupThornhillConstruct(dashboardID);
		if(null == dashboard)
		{
			// A missing dashboard is only logged at debug level; the caller sees null and decides
			// whether to skip it.
			thornhillUI.getNotifyUI().getModuleFeedback().debug(
				Messages.getString("FigureLinksHelper.DashboardCreateLinkError_Log",dashboardID));
			return null;
		}

		if(!dashboard.isValid())
		{
			// an invalid dashboard gets an inert action instead of a link
			return new NullExtendedAction(false);
		}
		IHyperlinkNavigatorItem item;
		// With no specifier the dashboard opens without a lens; otherwise an AgentLens built from
		// the specifier limits it to the matching agents.
		if (specifier == null) {
			item = new DashboardHyperlinkNavigatorItem(
				thornhillUI,
				dashboard,
				null);
		} else {
			AgentLens lens = new AgentLens(thornhillUI, specifier);
			item = new DashboardHyperlinkNavigatorItem(
				thornhillUI,
				dashboard,
				lens);
		}
		return new HyperlinkAction(thornhillUI.getHyperlinkDispatcher(), item);
	}
	
	/* getDefaultCustomLinkObject

	      Returns the default link, if any, of the given custom links.
	*/
	
	public static Object getDefaultCustomLinkObject(CustomLinks customLinks)
	{
		// Choosing the default link is left entirely to CustomLinksHelper; this wrapper only
		// exposes it here.
		return CustomLinksHelper.getDefaultCustomLinkObject(customLinks);
	}
	
	/** getDefaultCustomLinkAction

	    If customLinks has a default link specified, then that action will be
	   returned.  No action will be returned if this is not the case.
	*/
	public static IExtendedAction getDefaultCustomLinkAction(ThornhillUserInterface thornhillUI,
		Component sourceComponent, CustomLinks customLinks)
	{
		Object defaultLinkObject = getDefaultCustomLinkObject(customLinks);
		
		// With no default link the caller gets null rather than an inert action.
		if (defaultLinkObject == null)
		{
			return null;
		}
		
		// The default link is dispatched on its runtime type: a dashboard link goes through the
		// same lookup as the full list, and a web URL becomes a browser item.
		if (defaultLinkObject instanceof DashboardLink)
		{
			DashboardLink dashboardLink = (DashboardLink)defaultLinkObject;
			return getDashboardHyperlinkAction(thornhillUI, sourceComponent,
				dashboardLink.getDashboardID(), isUseFullName(thornhillUI), 
				dashboardLink.getProcessLens());
		}
		else if (defaultLinkObject instanceof WebURLType)
		{
			WebURLType webURL = (WebURLType)defaultLinkObject;
			
			IHyperlinkNavigatorItem item = new WebBrowserHyperlinkNavigatorItem(webURL.getName(), webURL.getURL());
			return new HyperlinkAction(thornhillUI.getHyperlinkDispatcher(), item);
		}
		else
		{
			// Any other non-null default link type is rejected with IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}
	
	/** getCurrentDashboardLinkAction

	    If there is a dashboard in the current selection, then this method will
	 create a hyperlink action that is associated with that dashboard.  Otherwise,
	 it will return null.
	 */
	public static IExtendedAction getCurrentDashboardLinkAction(ThornhillUserInterface thornhillUI,
		Component sourceComponent, Selection selection)
	{
		ThornhillDashboard dashboard;
		// Selectables are scanned in selection order, and the first one that holds a
		// ThornhillDashboard ends the search, so later dashboards are ignored.
		Iterator iter = selection.getAllSelectablesOfType("ThornhillItemSelectable").iterator();
		while (iter.hasNext())
		{
			AThornhillItemSelectable thornhillItemSelectable = (AThornhillItemSelectable)iter.next();

			if (thornhillItemSelectable.getUserObject() instanceof ThornhillDashboard)
			{
				dashboard = (ThornhillDashboard)thornhillItemSelectable.getUserObject();
				// The dashboard opens in DashboardsViewerWindow with no name decorator.
				return getThornhillItemHyperlinkAction(thornhillUI, dashboard, DashboardsViewerWindow.class,
					null);
			}
		}

		return null;
	}
	
	/**
	 * The output has the same length as the input, with the action for thornhillItems[i] at index
	 * i; an invalid item still takes its slot as an inert action, and an empty input gives an
	 * empty array.
	 */
	public static IExtendedAction[] getThornhillItemsHyperlinkAction(IUserInterfaceServices uiServices,
		IThornhillItem[] thornhillItems, Class targetWindowClass, String decorator)
	{
		IExtendedAction[] actions = new IExtendedAction[thornhillItems.length];
		for (int i = 0; i < thornhillItems.length; i++) {
			actions[i] = getThornhillItemHyperlinkAction(uiServices, thornhillItems[i], targetWindowClass, decorator);
		}
		return actions;
	}
	
	/** getThornhillItemHyperlinkAction

	      Returns a HyperlinkAction that will display the given IThornhillItem in the
	   window with the given class.  If a decorator key is given, the name of the
	   action is formatted with the localized string for that key.  An invalid item
	   gets an inert action.
	  
	Parameters:

	IUserInterfaceServices  uiServices            Services that display the item
	IThornhillItem          thornhillItem         The ThornhillItem to display
	Class                   targetWindowClass     The class of the window to display it in
	String                  decorator             Resource key used to decorate the action name
	*/
	public static IExtendedAction getThornhillItemHyperlinkAction(IUserInterfaceServices uiServices,
		IThornhillItem thornhillItem, Class targetWindowClass,
		String decorator)
	{
		IHyperlinkNavigatorItem item;
		Class windowClass = targetWindowClass;

		// Validity is checked before any navigator item is built, so an invalid item never reaches
		// the dispatcher.
		if (!thornhillItem.isValid())
		{
			// an invalid item gets an inert action instead of a link
			return new NullExtendedAction(false);
		}
			
		item = new ThornhillHyperlinkNavigatorItem(uiServices, thornhillItem, windowClass);	
		
		// Without a decorator key the action keeps the navigator item's own name; with one, the
		// name is passed through the localizer under that key.
		return (decorator == null)
			? new HyperlinkAction(uiServices.getHyperlinkDispatcher(), item)
			: new NameDecoratingHyperlinkAction(uiServices.getHyperlinkDispatcher(), item, uiServices.getGenericServices().IGenericServices_getStringLocalizer(), decorator);
	}
	
	/**
	 * HyperlinkAction whose menu name is the localized, formatted string for fNameKey, with the
	 * undecorated name from the superclass as the format argument; navigation itself is left
	 * unchanged.
	 */
	private static class NameDecoratingHyperlinkAction extends HyperlinkAction
	{
		private static final long serialVersionUID = -3633505227944787949L;
		/**
		 * Source of the formatted string; supplied by the caller's generic services.
		 */
		private IStringLocalizer fStringLocalizer;
		/**
		 * Resource key of the pattern that wraps the plain action name.
		 */
		private String fNameKey;
		
		public NameDecoratingHyperlinkAction(IHyperlinkDispatcher dispatcher, IHyperlinkNavigatorItem item, IStringLocalizer stringLocalizer, String key)
		{
			super(dispatcher, item);
			
			fStringLocalizer = stringLocalizer;
			fNameKey = key;
		}
		
		public String IExtendedAction_getName()
		{
			// The name is rebuilt on every call, so it follows any change in the superclass name.
			return fStringLocalizer.IStringLocalizer_getFormattedLocalizedString(fNameKey, super.IExtendedAction_getName());
		}

	}
	
	/**
	 * Shared zero-length result for empty cases, also used as the type argument to toArray; having
	 * no elements, it cannot be altered by callers.
	 */
	private final static IExtendedAction[] kEmptyExtendedActionArray = new IExtendedAction[0];

	/** getRelatedItemLinkActionsWithinWindow

	    This method figures out what sorts of links we should autocreate when invoked
	   within the ManagerWindow.
	  
	      It collects links for the alerts or downtime schedule entries of the selected
	   item, its referenced items, any called item, the calculators, SNMP collections
	   and contributed constructs referencing it, and its metric grouping.  The links
	   are returned sorted by name.
	*/
	public static IExtendedAction[] getRelatedItemLinkActionsWithinWindow(ThornhillUserInterface thornhillUI,
		Component sourceComponent, Selection currentSelection)
	{
		// check to see if we've got a selection
		AThornhillItemSelectable thornhillItemSelectable = (AThornhillItemSelectable)
			currentSelection.getFirstSelectableByType("ThornhillItemSelectable");
		// Without a ThornhillItemSelectable there is nothing to relate, so no links are offered.
		if (thornhillItemSelectable == null)
		{
			return kEmptyExtendedActionArray;
		}
		
		// A set, so actions that compare equal collapse into one; its order is lost and is
		// restored by the sort at the end.
		Set<IExtendedAction> explorerLinks = new HashSet<IExtendedAction>();
		
		// Only one alert source is used: an explicit list of alert IDs, else a downtime schedule
		// property, else the alerts that reference the selected construct.
		if (thornhillItemSelectable.hasProperty("AlertsProperty"))
		{
			AESEAlertID[] alerts = (AESEAlertID[])thornhillItemSelectable.getProperty(
				"AlertsProperty");
			explorerLinks.addAll(Arrays.asList(getHyperlinkActionsForAlerts(thornhillUI, thornhillUI.getAllManagersHandle().getAlertManager(),
				alerts, ManagerWindow.class, null)));
		}
		else if (thornhillItemSelectable.hasProperty("AlertDowntimeScheduleProperty")) {
			// The schedule property may hold alert IDs or module IDs; a value of any other type
			// adds no links.
			Object properties = thornhillItemSelectable.getProperty("AlertDowntimeScheduleProperty");
			if (properties instanceof AESEAlertID[])
				explorerLinks.addAll(Arrays.asList(getHyperlinkActionsForAlerts(thornhillUI, thornhillUI.getAllManagersHandle().getAlertManager(), 
					(AESEAlertID[])properties, ManagerWindow.class, null)));
			else if (properties instanceof ESEModuleID[]) 
				explorerLinks.addAll(Arrays.asList(getHyperlinkActionsForBundles(thornhillUI, thornhillUI.getAllManagersHandle().getBundleManager(), 
					(ESEModuleID[])properties, ManagerWindow.class, null)));
		}
		else
		{
			// Alerts whose definitions reference the selected construct, opened in ManagerWindow.
			explorerLinks.addAll(Arrays.asList(getHyperlinkActions(thornhillUI, thornhillUI.getAllManagersHandle().getAlertManager(),
				thornhillItemSelectable, ManagerWindow.class, null)));
		}
		
		// Each referenced item opens in the window that owns it, Investigator or Manager; null
		// entries are skipped and a missing property adds nothing.
		IThornhillItem[] constructs =
			(IThornhillItem[])thornhillItemSelectable.getProperty(
				"ReferencedThornhillItemsProperty");
		if (constructs != null)
		{
			for (int i = 0; i < constructs.length; i++)
			{
				if (constructs[i] != null)
				{
					Class windowClass = getWindowClassForItem(constructs[i]);
					explorerLinks.add(getThornhillItemHyperlinkAction(thornhillUI, constructs[i], windowClass, null));
				}
			}
		}
		
		// add a link for any called item
		IExtendedAction produceCalledThornhillItemAction = thornhillItemSelectable
			.getAction("ProduceCalledThornhillItemActionKey");
		// The compound action runs the producer first and the display action second, so the item
		// produced is handed to the display action as its consumable before it triggers; the
		// compound takes the producer's name and icon.
		if (produceCalledThornhillItemAction != null)
		{	
			CompoundExtendedAction displayCalledItemAction = new CompoundExtendedAction(
				produceCalledThornhillItemAction.IExtendedAction_getName(),
				produceCalledThornhillItemAction.IExtendedAction_getIcon());
			displayCalledItemAction.addExtendedAction(produceCalledThornhillItemAction);
			displayCalledItemAction.addExtendedAction(getDisplayThornhillItemInExplorerAction(thornhillUI, sourceComponent));
			explorerLinks.add(displayCalledItemAction);
		}
		
		// Calculators that reference the selected construct.
		explorerLinks.addAll(Arrays.asList(getHyperlinkActions(thornhillUI, thornhillUI.getAllManagersHandle().getCalculatorManager(), 
			thornhillItemSelectable, ManagerWindow.class, null)));
		
		// SNMP collections that reference the selected construct.
		explorerLinks.addAll(Arrays.asList(getHyperlinkActions(thornhillUI, 
			thornhillUI.getAllManagersHandle().getSnmpCollectionManager(), thornhillItemSelectable, ManagerWindow.class, null)));
		
		// Each UI contributor's manager adds the constructs it tracks that reference the
		// selection; each contributor is cast to ABundledConstructContributor, so any other type
		// throws ClassCastException.
		for (Iterator it = thornhillUI.getUIContributors().iterator(); it.hasNext(); ) {
			ABundledConstructContributor extension = (ABundledConstructContributor) it.next();
			explorerLinks.addAll(Arrays.asList(getHyperlinkActions(thornhillUI, extension.getManager(), thornhillItemSelectable, ManagerWindow.class, null)));
		}
			
		ThornhillMetricGrouping metricGrouping = (ThornhillMetricGrouping)thornhillItemSelectable.getProperty(
			"MetricGroupingProperty");
		if (metricGrouping != null)
		{
			// Any exception while building the metric grouping link is logged at debug level and
			// does not stop the links collected so far from being returned.
			try
			{
				if (metricGrouping != null)
				{
					explorerLinks.add(getThornhillItemHyperlinkAction(thornhillUI, metricGrouping, ManagerWindow.class, null));
				}
				else if (thornhillUI.getNotifyUI().getModuleFeedback().isDebugEnabled())
				{
					thornhillUI.getNotifyUI().getModuleFeedback()
					    .debug(Messages.getString("FigureLinksHelper.NullValueError_Log", //$NON-NLS-1$
						    thornhillItemSelectable,
						    "MetricGroupingProperty"));
				}
			}
			catch (Exception ex)
			{
				thornhillUI.getNotifyUI().getModuleFeedback().debug(ex);
			}
		}
		
		// Passing the zero-length array makes toArray allocate a new array of exactly the set's
		// size.
		IExtendedAction[] actions = explorerLinks.toArray(kEmptyExtendedActionArray);
		// The comparator orders actions by their toString text, which gives the menu a stable
		// order despite the HashSet.
		Arrays.sort(actions, new SimpleComparator());
		return actions;
	}

	/**
	 * Items that InvestigatorWindow classifies as its own, by their ID, open there; every other
	 * item opens in ManagerWindow.
	 */
	private static Class getWindowClassForItem(IThornhillItem item)
	{
		if (InvestigatorWindow.isInvestigatorItem(item.getESEGizmoID()))
		{
			return InvestigatorWindow.class;
		}
		else
		{
			return ManagerWindow.class;
		}
	}

	/** getRelatedItemBrowserLinkActionsToConsole

	      Find links show up in the ItemBrowser when we want to display something in
	   the console
	*/
	public static IExtendedAction[] getRelatedItemBrowserLinkActionsToConsole(ThornhillUserInterface thornhillUI,
		Component sourceComponent, Selection currentSelection)
	{
		// check to see if we've got a selection
		AThornhillItemSelectable thornhillItemSelectable = (AThornhillItemSelectable)
			currentSelection.getFirstSelectableByType("ThornhillItemSelectable");
				
		// Without a ThornhillItemSelectable there is nothing to link from.
		if (thornhillItemSelectable == null)
		{
			return kEmptyExtendedActionArray;
		}
		
		// Both sources below decorate names with the same console key, so every entry in this menu
		// reads alike.
		Set<IExtendedAction> dashboardLinks = new HashSet<IExtendedAction>();
		if (thornhillItemSelectable.hasProperty("DashboardProperty"))
		{
			// A dashboard attached directly to the selected item is linked first; duplicates with
			// the referencing dashboards below collapse in the set.
			ThornhillDashboard thornhillDashboard =
				(ThornhillDashboard)thornhillItemSelectable.getProperty(
					"DashboardProperty");
			dashboardLinks.add(getThornhillItemHyperlinkAction(thornhillUI, thornhillDashboard,
				DashboardsViewerWindow.class, "SomeLinkInConsoleLinkMenuItemName"));
		}

		// Dashboards that reference the selected construct, shown in DashboardsViewerWindow.
		dashboardLinks.addAll(Arrays.asList(getHyperlinkActions(thornhillUI, thornhillUI.getAllManagersHandle().getDashboardManager(),
				thornhillItemSelectable, DashboardsViewerWindow.class, "SomeLinkInConsoleLinkMenuItemName")));
				
		IExtendedAction[] actions = dashboardLinks.toArray(kEmptyExtendedActionArray);
		Arrays.sort(actions, new SimpleComparator());
		return actions;
	}
	
	/**
	 * True for a bundled construct whose bundle's current descriptor is marked as a dummy bundle,
	 * and also when that bundle cannot be resolved; constructs that are not bundled count as real.
	 */
	private static boolean isDummyConstruct(IThornhillItem thornhillItem) {
	    try {
            return (thornhillItem instanceof AThornhillBundledConstruct) && 
                ((AThornhillBundledConstruct)thornhillItem).getThornhillBundle().getCurrentESEBundleDescriptor().isDummyBundle();
    	}
    	    catch (ConstructNotFoundException e) {
    	    // An unresolvable bundle is treated as a dummy, so its construct gets no link.
    	    return true;
    	}
	}

	/**
	 * Overload chain: from a selectable to its construct, then to the full form with no source
	 * dashboard.
	 */
	private static IExtendedAction[] getHyperlinkActions(IUserInterfaceServices uiServices, ABundledConstructTrackingConsoleManager manager,
			AThornhillItemSelectable thornhillItemSelectable, Class targetWindowClass, String decoratorKey) {

		AThornhillConstruct thornhillConstruct = 
			(AThornhillConstruct)thornhillItemSelectable.getProperty("ThornhillConstructProperty");
		// A selectable without a "ThornhillConstructProperty" has no referencing constructs to
		// link.
		if (thornhillConstruct != null) {
			return getHyperlinkActions(uiServices, manager, thornhillConstruct, targetWindowClass, decoratorKey);
		}
		
		return kEmptyExtendedActionArray;
	}

	private static IExtendedAction[] getHyperlinkActions(IUserInterfaceServices uiServices, ABundledConstructTrackingConsoleManager manager,
			AThornhillConstruct thornhillConstruct, Class targetWindowClass, String decoratorKey) {
		return getHyperlinkActions(uiServices, manager, thornhillConstruct, targetWindowClass, decoratorKey, null);
	}

	private static IExtendedAction[] getHyperlinkActions(IUserInterfaceServices uiServices, ABundledConstructTrackingConsoleManager manager,
			AThornhillConstruct thornhillConstruct, Class targetWindowClass, String decoratorKey, AThornhillConstruct sourceDashboard) {

		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList so that the
		// remove below can work.
		List<AThornhillConstruct> references = new ArrayList<AThornhillConstruct>((Collection) Arrays.asList(
		    manager.findReferencingConstructs(thornhillConstruct)));
		
		// Keeps a dashboard from linking to itself; remove matches by equals and drops only the
		// first occurrence.
		if (sourceDashboard != null) {
			references.remove(sourceDashboard);
		}
 		 
		LinkedList<IExtendedAction> links = new LinkedList<IExtendedAction>();

		for (Iterator it = references.iterator(); it.hasNext(); ) {
			AThornhillConstruct construct = (AThornhillConstruct) it.next();
			// Constructs from dummy or unresolvable bundles are left out of the menu.
			if (!isDummyConstruct(construct)) {
				IExtendedAction action = getThornhillItemHyperlinkAction(uiServices, construct, targetWindowClass, decoratorKey);			
				links.add(action);
			}
		}
		
		// Order follows what findReferencingConstructs returned; only some callers sort
		// afterwards.
		return links.toArray(new IExtendedAction[0]);
	}
	
	public static IExtendedAction[] getRelatedTransactionTracerLinkActions(ThornhillUserInterface thornhillUI,
		Component sourceComponent, Selection selection)
	{
		IExtendedAction action;
		// Only the first action found under the key across the selection is offered; any others
		// are ignored.
		Iterator actionsIterator = selection.getAllExtendedActionsOfKey(kDisplayExplorerItemActionKey).iterator();
		if (actionsIterator.hasNext())
		{
			action = (IExtendedAction)actionsIterator.next();
		}
		else
		{
			return kEmptyExtendedActionArray;
		}
		return new IExtendedAction[] {action};
	}
	
	public static IExtendedAction[] getRelatedDashboardLinkActionsWithinConsole(ThornhillUserInterface thornhillUI,
			Component sourceComponent, Selection selection) {
			    		
		// When several dashboards are selected, the loop keeps overwriting, so the last one found
		// is excluded from the links.
		ThornhillDashboard sourceDashboard = null;
		 List selectionList = selection.getAllSelectablesOfType("ThornhillItemSelectable");

		 Iterator it = selectionList.listIterator();
		  
		 while (it.hasNext()) {
		    Object obj = it.next();
		    if (obj instanceof ThornhillDashboardSelectable) {
		        sourceDashboard = (ThornhillDashboard)((ThornhillDashboardSelectable)obj).getUserObject();
		    }
		 }
	
		// Only the first selectable with a data provider is used; the others are ignored.
		List selectables = selection.getAllSelectablesWithProperty("DataProvider");
		
		if (selectables.size() == 0) {
			return kEmptyExtendedActionArray;
		}
		
		ASelectable selectable = (ASelectable)selectables.get(0);
		MetricDataSource dataProvider = (MetricDataSource)selectable.getProperty("DataProvider");
		
		if (dataProvider == null) {
			return kEmptyExtendedActionArray;
		}

		try {
			IThornhillItem thornhillItem = getThornhillConstructForDataProvider(thornhillUI, dataProvider);
			// Only constructs have referencing dashboards; any other resolved item falls through
			// to the empty result.
			if (thornhillItem instanceof AThornhillConstruct) {
				return getHyperlinkActions(thornhillUI, thornhillUI.getAllManagersHandle().getDashboardManager(), (AThornhillConstruct)thornhillItem, 
					DashboardsViewerWindow.class, null, sourceDashboard);
			}
		}
		catch (MetricNotFoundException mnfe) {
			// A metric that cannot be found is logged at debug level and yields no links.
			thornhillUI.getNotifyUI().getModuleFeedback().debug(mnfe);
		}
		
		return kEmptyExtendedActionArray;
	}
	
	public static IExtendedAction[] getRelatedDashboardLinkActionsToItemBrowser(ThornhillUserInterface thornhillUI,
		Component sourceComponent, Selection selection)
	{
		// As above, only the first selectable with a data provider counts.
		List selectables = selection.getAllSelectablesWithProperty("DataProvider");
		
		if (selectables.size() == 0)
		{
			return kEmptyExtendedActionArray;
		}
		
		ASelectable selectable = (ASelectable)selectables.get(0);
		MetricDataSource dataProvider = (MetricDataSource)selectable.getProperty("DataProvider");
		
		if (dataProvider == null)
		{
			return kEmptyExtendedActionArray;
		}
		
    	try
    	{
			IThornhillItem thornhillItem = getThornhillConstructForDataProvider(thornhillUI, dataProvider);
			// Full metric specifiers resolve to null, and dummy constructs are hidden, so both
			// give no link.
			if (thornhillItem == null || isDummyConstruct(thornhillItem)) {
   				return kEmptyExtendedActionArray;
			}
			
			Class windowClass = getWindowClassForItem(thornhillItem);
			// The menu label key follows the target window, so the entry names Manager or
			// Investigator.
			String linkTitleKey = windowClass.equals(ManagerWindow.class) ? "SomeLinkInManagerrLinkMenuItemName" : "SomeLinkInInvestigatorLinkMenuItemName";
	
			// link to the window that owns the item, Investigator or Manager
			return new IExtendedAction[]{getThornhillItemHyperlinkAction(thornhillUI, thornhillItem,
					windowClass, linkTitleKey)};
    	}
		catch (MetricNotFoundException mnfe)
		{
			thornhillUI.getNotifyUI().getModuleFeedback().debug(mnfe);
			return kEmptyExtendedActionArray;
		}
	}
	
	/**
	 * Resolves a data provider to a console item. A contained construct is looked up by its ID
	 * type (metric grouping, summary or simple alert, calculator), and any other ID type gives
	 * null. A full metric specifier gives null. A plain metric is looked up on its agent, and an
	 * unknown agent gives null. MetricNotFoundException propagates to the callers, which log it.
	 */
	private static IThornhillItem getThornhillConstructForDataProvider(ThornhillUserInterface thornhillUI, MetricDataSource dataProvider) throws MetricNotFoundException {
		IThornhillItem thornhillItem = null;
		if (dataProvider.containsConstruct())
		{
			AESEConstructID constructId = dataProvider.getContainedConstruct();
			if (constructId instanceof ESEMetricGroupingID)
				thornhillItem = thornhillUI.getAllManagersHandle().getMetricGroupingManager().lookupThornhillConstruct(
						constructId);
			else if ((Object) constructId instanceof ESESummaryAlertID || (Object) constructId instanceof ESESimpleAlertID)
				thornhillItem = thornhillUI.getAllManagersHandle().getAlertManager().lookupThornhillConstruct(
						constructId);
			else if (constructId instanceof ESECalculatorID)
				thornhillItem = thornhillUI.getAllManagersHandle().getCalculatorManager().lookupThornhillConstruct(
						constructId);
		}
		else if (dataProvider.containsFullMetricSpecifier())
		{
			return null;
		}
		else if (dataProvider.containsMetric())
		{
			AgentManager agentManager = thornhillUI.getAllManagersHandle().getAgentManager();
			Metric fullAttribute = dataProvider.getContainedMetric();
			ThornhillAgent agent = agentManager.lookupAgent(fullAttribute.getAgentName());
			if (agent != null)
			{
				thornhillItem = agent.findThornhillMetricFromPartalMetric(fullAttribute.getAgentMetric());
			}
		}
		return thornhillItem;
	}
	
	/**
	 * Unknown or invalid alert IDs are skipped rather than turned into inert actions, so every
	 * returned action is a live link.
	 */
	private static IExtendedAction[] getHyperlinkActionsForAlerts(IUserInterfaceServices uiServices, AlertManager alertManager,
			AESEAlertID[] alerts, Class targetWindowClass, String decoratorKey) {
		List<IExtendedAction> links = new ArrayList<IExtendedAction>();
		for (int i = 0; i < alerts.length; i++) {
			ThornhillAlert alert = alertManager.lookupAlert(alerts[i]);
			if (alert != null && alert.isValid()) {
				links.add(getThornhillItemHyperlinkAction(uiServices, alert, targetWindowClass, decoratorKey));
			}
		}
		return links.toArray(kEmptyExtendedActionArray);
	}
	
	/**
	 * Same filtering as for alerts: modules that are missing or invalid give no entry.
	 */
	private static IExtendedAction[] getHyperlinkActionsForBundles(IUserInterfaceServices uiServices, BundleManager bundleManager,
			ESEModuleID[] modules, Class targetWindowClass, String decoratorKey) {
		List<IExtendedAction> links = new ArrayList<IExtendedAction>();
		for (int i = 0; i < modules.length; i++) {
			ThornhillBundle module = bundleManager.lookupBundle(modules[i]);
			if (module != null && module.isValid()) {
				links.add(getThornhillItemHyperlinkAction(uiServices, module, targetWindowClass, decoratorKey));
			}
		}
		return links.toArray(kEmptyExtendedActionArray);
	}
	
	/**
	 * Like getThornhillItemHyperlinkAction, but the window is chosen from the item itself,
	 * Investigator or Manager.
	 */
	public static IExtendedAction getExplorerHyperlinkAction(ThornhillUserInterface thornhillUserInterface,
			Component sourceComponent, String decoratorKey, IThornhillItem thornhillItem) {
		return getThornhillItemHyperlinkAction(thornhillUserInterface, thornhillItem, getWindowClassForItem(thornhillItem), decoratorKey);
	}

	public static IExtendedAction getDisplayThornhillItemInExplorerAction(ThornhillUserInterface thornhillUI, Component sourceComponent)
	{
		// A new action on each call, since each instance holds the item handed to it.
		return new DisplayThornhillItemInExplorerAction(thornhillUI, sourceComponent);
	}
	
	/**
	 * Orders by String.compareTo of the toString texts, which is case-sensitive: "Zeta" sorts
	 * before "alpha" because uppercase letters have lower char values.
	 */
	private static final class SimpleComparator implements Comparator<Object>
	{
		public int compare(Object o1, Object o2)
		{
			return o1.toString().compareTo(o2.toString());
		}
		
	}
	
	/** DisplayThornhillItemInExplorerAction

	    Displays the IThornhillItem it consumes in the window that owns that item.
	   The item is handed over through IExtendedAction_setConsumable, for example
	   by a preceding action in a compound action.
	*/
	private static class DisplayThornhillItemInExplorerAction extends AOneWayExtendedAction
	{
		private static final long serialVersionUID = -2562334464444262942L;
		/**
		 * Source of the dispatcher, the error reporting and the services used when triggered.
		 */
		private ThornhillUserInterface fThornhillUI;
		private Component fSourceComponent;
		/**
		 * Item to display; null until a consumable is set, and reset to null if a null consumable
		 * is passed.
		 */
		private IThornhillItem fThornhillItem;
		
		public DisplayThornhillItemInExplorerAction(ThornhillUserInterface thornhillUI, Component sourceComponent)
		{
			// Marks the action as a consumer, which is how it receives the item from the action
			// before it in a compound.
			setIsConsumer(true);
			
			fThornhillUI = thornhillUI;
			fSourceComponent = sourceComponent;
		}
		
		protected void doTriggerAction(ActionEvent e) throws ExtendedActionException
		{
			// Triggered with no item consumed: an error is reported against the source component
			// under "LinkNotFoundErrorKey" and nothing is displayed.
			if (fThornhillItem == null)
			{
				fThornhillUI.reportError(fThornhillUI.getDashboardUI().getGenericServices(), fSourceComponent, "LinkNotFoundErrorKey");
				return;
			}
	        
			IHyperlinkNavigatorItem item = new ThornhillHyperlinkNavigatorItem(fThornhillUI, fThornhillItem, 
					FigureLinksHelper.getWindowClassForItem(fThornhillItem));
			// Holding Shift opens the item in a new window; for example, modifiers that include
			// the SHIFT_MASK bit give true, and modifiers of 0 give false.
			boolean showNewWindow = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
			fThornhillUI.getHyperlinkDispatcher().displayHyperlinkNavigatorItem(
				item, showNewWindow);
		}
		
		public void IExtendedAction_setConsumable(Object consumable)
		{
			// The consumable is cast, so any object that is not an IThornhillItem throws
			// ClassCastException here.
			fThornhillItem = (IThornhillItem)consumable;
		}
		
		public Object clone() throws CloneNotSupportedException
		{
			// The clone shares the same UI, component and item references rather than copies of
			// them, whatever the superclass clone does.
			DisplayThornhillItemInExplorerAction clonedAction = (DisplayThornhillItemInExplorerAction)super.clone();
			
			clonedAction.fThornhillUI = fThornhillUI;
			clonedAction.fSourceComponent = fSourceComponent;
			clonedAction.fThornhillItem = fThornhillItem;
			
			return clonedAction;
		}
	}
	
}
