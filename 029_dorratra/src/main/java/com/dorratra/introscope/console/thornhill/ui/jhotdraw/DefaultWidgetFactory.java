package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import com.dorratra.introscope.console.thornhill.AllManagersHandle;
import com.dorratra.introscope.console.thornhill.manager.AThornhillConstruct;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.resource.DefaultInterestingMetricMapper;
import com.dorratra.introscope.console.thornhill.manager.alert.ThornhillAlert;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.MetricGroupingManager;
import com.dorratra.introscope.console.thornhill.manager.metricgrouping.ThornhillMetricGrouping;
import com.dorratra.introscope.spec.metric.ESEException;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.type.AlertItemType;
import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.MetricGroupingItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.spec.server.type.MetricPathItemType;
import com.dorratra.introscope.ui.dataviewer.KViewableMetricTypes;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.action.AOneWayExtendedAction;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.jhotdraw.KFigureAttributeConstants;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds widget descriptions for console items and offers static helpers that return converted
 * copies of widgets (historical, lensed) without modifying the widgets passed in.
 */
public class DefaultWidgetFactory implements KFigureAttributeConstants, KViewableMetricTypes {
    private DefaultInterestingMetricMapper fDefaultInterestingMetricMapper;
    
    /**
	 * Set of types that make an existing widget invalid when changing from
	 * historical to live or vice versa.
	 */
	private static final Set<String> sMutatingHistoricalWidgetTypes = new HashSet<String>();
	
	static {
		sMutatingHistoricalWidgetTypes.add("HistoricalGraph");
	}

    
    public DefaultWidgetFactory(DefaultInterestingMetricMapper defaultInterestingMetricMapper, MetricGroupingManager metricGroupingManager) {
        fDefaultInterestingMetricMapper = defaultInterestingMetricMapper;
    }
    

    /** Used for custom defaults. By default, use the DataViewingFigureInquisitor's data. */
    protected String getDefaultViewerForItemTypeAndMetricType(ItemType itemType, ViewableMetricType viewableMetricType){
    	return DataViewingFigureInquisitor.getDefaultViewerForItemTypeAndMetricType(itemType, viewableMetricType);
    }

    /** Note, may return an empty array (no widgets) */
    public ESEWidget[] IWidgetFactory_createWidgets(IThornhillItem item, Dimension size) {
        // Starts as an empty array so that an unmatched item type or a missing default viewer
        // yields zero widgets rather than null; the array overload iterates over this result's
        // length.
        ESEWidget[] widgets = new ESEWidget[0];
        ViewableMetricType viewableMetricType = calculateViewableMetricTypeForItem(item);
        String widgetType = getDefaultViewerForItemTypeAndMetricType(item.getType(), viewableMetricType);

        // A null viewer type means this item and metric type combination has no default widget, so
        // nothing is created.
        if(widgetType != null) {
            ItemType primaryItemType = item.getType().getPrimaryItemType();
            // Each cast relies on items of this primary type being the matching class; a mismatch
            // throws ClassCastException.
            if (primaryItemType instanceof MetricItemType) {
                widgets = createWidgetsForMetric((ThornhillMetric) item, widgetType, size);
            } else if (primaryItemType instanceof AlertItemType) {
                widgets = createWidgetsForAlert((ThornhillAlert) item, widgetType, size);
            } else if (primaryItemType instanceof CalculatorItemType || primaryItemType instanceof MetricGroupingItemType) {
                widgets = createWidgetsForConstruct((AThornhillConstruct) item, widgetType, size);
            } else if (primaryItemType instanceof MetricPathItemType) {
                widgets = createWidgetsForResource((ThornhillMetricPath) item, widgetType, size);
            }
        }
        return widgets;
    }
    
    /**
	 * Returns whether the given widget is a mutating historical widget, that is,
	 * whether it changes with historical data.
	 */
	public static boolean isMutatingHistoricalWidget(ESEWidget widget){
		String type = widget.getType();
		// Only a "Live" prefix counts here, while makeWidgetHistorical looks for "Live" anywhere
		// in the type.
		if(type.startsWith("Live")){
			return true;
		}
		
		return sMutatingHistoricalWidgetTypes.contains(type);
	}
	
	/**
	 * Returns a clone of the given widgets converted to historical
	 * 
	 * @param graphifyAlerts If true, this method will convert all alert widgets with type "LiveAlert" to historical (by graphing the number of triggered alerts on their own line graph). If false, this method will not create historical alert widgets. 
	 */
	public static ESEWidget[] makeWidgetsHistorical(ESEWidget[] widgets, HistoricalQueryRange range, boolean graphifyAlerts){
		ESEWidget[] historicalWidgets = new ESEWidget[widgets.length];
		for(int i = 0; i < widgets.length; i++){
			ESEWidget w = widgets[i];
			historicalWidgets[i] = makeWidgetHistorical(w, range, graphifyAlerts);
		}
		return historicalWidgets;
	}
	
	/**
	 * Returns a clone of the given widgets converted to historical
	 */
	public static ESEWidget[] makeWidgetsHistorical(ESEWidget[] widgets, HistoricalQueryRange range){
		return makeWidgetsHistorical(widgets, range, false);
	}
	
	public static ESEWidget makeWidgetHistorical(ESEWidget w, HistoricalQueryRange range,
			boolean graphifyAlerts) {
		// The property map is a shallow copy: the original widget's map is untouched, but property
		// values are shared with it.
		HashMap newProps = new HashMap(w.getProperties());
		String newType = w.getType();
		// Order matters: the specific Live types must be tested before the generic "Live" branch,
		// or they would be turned into HistoricalGraph. With graphifyAlerts true, LiveAlert skips
		// the second branch and is converted by the third.
		if ("LiveString".equals(newType) || "LiveText".equals(newType)) {
			// Historical data does not support these types. So remove the
			// DataProvider property.
			newProps.remove("DataProvider");

		} else if (!graphifyAlerts && "LiveAlert".equals(newType)) {
			// Historical data does not support alerts as line graphs. Allow
			// these widgets to remain static.
			
		} else if (newType.indexOf("Live") != -1) {
			// The historical graph picks up most of its properties from the
			// DataProvider, so no need to set any new properties besides the
			// new HistoricalQueryRange.
			// Converting LivePie, LiveLine, etc.. to Historical
			newType = "HistoricalGraph";
		}

		// Every widget gets the range, including widgets whose type stayed unchanged and static
		// widgets with no "Live" in the type.
		newProps.put("HistoricalQueryRange", range);

		// Children are converted recursively with the same range and flag, so the copy keeps the
		// original tree shape and rectangles.
		List children = new LinkedList();
		Iterator iter = w.getWidgetList().iterator();
		while (iter.hasNext()) {
			ESEWidget child = makeWidgetHistorical((ESEWidget) iter.next(), range, graphifyAlerts);
			children.add(child);
		}

		return new ESEWidget(newType, w.getRectangle(), newProps, children);
	}

    /**
     * Results are concatenated in item order. Items that yield no widgets add nothing, so the
     * result length need not equal items.length.
     */
    public ESEWidget[] IWidgetFactory_createWidgets(IThornhillItem[] items, Dimension size) {
        LinkedList widgetList = new LinkedList();
        for(int i=0;i<items.length;i++) {
            ESEWidget[] someWidgets = IWidgetFactory_createWidgets(items[i], size);
            for(int j=0;j<someWidgets.length;j++) {
                widgetList.add(someWidgets[j]);
            }
        }
        ESEWidget[] allWidgets = new ESEWidget[widgetList.size()];
        widgetList.toArray(allWidgets);
        return allWidgets;
    }
    
    public static ViewableMetricType calculateViewableMetricTypeForItem(IThornhillItem item) {
        ViewableMetricType viewableMetricType = ViewableMetricType.kNoViewableMetricType;
        ItemType primaryItemType = item.getType().getPrimaryItemType();
        if (primaryItemType instanceof MetricItemType) {
            viewableMetricType = viewableMetricTypeFromMetricType(((ThornhillMetric) item).getAgentMetric().getAttributeType());
        } else if (primaryItemType instanceof AlertItemType) {
            viewableMetricType = ViewableMetricType.kAlertMetricType;
        } else if (primaryItemType instanceof CalculatorItemType) {
        	// This simplifying assumption (that a calculator will always
        	// produce numeric metric data) is good enough for us
        	viewableMetricType = ViewableMetricType.kNumericMetricType;
        } else if (primaryItemType instanceof MetricGroupingItemType) {
            // Only this single raw value is special-cased. Every other representative type goes
            // through the same mapping used for single metrics.
            int rawType = ((ThornhillMetricGrouping) item).getCurrentRepresentativeType();
            // A group representing a timestamp may be confusing to the user given the current
            // inability to merge dates, so we simply demote timestamps to longs.
            if (rawType == 15) {
                 viewableMetricType = ViewableMetricType.kNumericMetricType;
            } else {
                 viewableMetricType = viewableMetricTypeFromMetricType(rawType);
            }
        } else if (primaryItemType instanceof MetricPathItemType) {
            viewableMetricType = ViewableMetricType.kNumericMetricType;
        }
        
        return viewableMetricType;
    }
    
    public static ViewableMetricType viewableMetricTypeFromMetricType(int metricType) {
        ViewableMetricType viewableMetricType = ViewableMetricType.kNoViewableMetricType;
        // The first matching test wins, so a type that satisfies several predicates is classified
        // by the earliest. Types matching none map to kNoViewableMetricType.
        if (TypeInquisitor.isTimestamp(metricType)) {
            viewableMetricType = ViewableMetricType.kDateMetricType;
        } else if (TypeInquisitor.isNumeric(metricType)) {
            viewableMetricType = ViewableMetricType.kNumericMetricType;
        } else if (TypeInquisitor.isSystemLog(metricType) || TypeInquisitor.isCollating(metricType) || TypeInquisitor.isException(metricType)) {
            viewableMetricType = ViewableMetricType.kTextMetricType;
        } else if (TypeInquisitor.isString(metricType)) {
            viewableMetricType = ViewableMetricType.kStringMetricType;
        }
        return viewableMetricType;
    }

    private ESEWidget[] createWidgetsForMetric(ThornhillMetric metric, String widgetType, Dimension size) {
        MetricDataSource dataProvider = new MetricDataSource(metric.getMetric());
        Map properties = new HashMap();
        // "DataProvider" is the key that the historical and lens helpers read and rewrite, so
        // every factory path must use it.
        properties.put("DataProvider", dataProvider);
        
        return createWidgetsForDataProvider(properties, widgetType, size);
    }

    private ESEWidget[] createWidgetsForAlert(ThornhillAlert alert, String widgetType, Dimension size) {
        MetricDataSource dataProvider = new MetricDataSource(alert.getConstructID());
        Map properties = new HashMap();
        // Stored as an Integer number of seconds.
        properties.put("Frequency", new Integer(alert.getFrequency().getPeriodInSeconds()));
        properties.put("DataProvider", dataProvider);
        
        return createWidgetsForDataProvider(properties, widgetType, size);
    }
    
    private ESEWidget[] createWidgetsForConstruct(AThornhillConstruct construct, String widgetType, Dimension size) {
        MetricDataSource dataProvider = new MetricDataSource(construct.getConstructID());
        Map properties = new HashMap();
        properties.put("DataProvider", dataProvider);
        
        return createWidgetsForDataProvider(properties, widgetType, size);
    }

    private ESEWidget[] createWidgetsForResource(ThornhillMetricPath metricPath, String widgetType, Dimension size) {
        ESEWidget[] widgets;
        // A null specifier means this path has no interesting metrics, and the resource produces
        // no widget.
        AgentMetricSpecifier metricSpecifier = fDefaultInterestingMetricMapper.getInterestingMetricsForPath(metricPath.getAgentMetricPrefix());
        if (metricSpecifier != null) {
            // Create a full metric specifier for this resource
            IMetricSpecifier fullMetricSpecifier = 
                new MetricSpecifier(
                    new MatchAllDomainSpecifier(),
                    AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(metricPath.getAgentName()),
                    fDefaultInterestingMetricMapper.getInterestingMetricsForPath(metricPath.getAgentMetricPrefix())
                );
            
            // The top-N filter travels with the data source, so the widget shows only the filtered
            // subset of the matched metrics.
            MetricDataSource dataSource = new MetricDataSource(fullMetricSpecifier, fDefaultInterestingMetricMapper.getTopNFilterForInterestingPath());
            Map properties = new HashMap();
            properties.put("DataProvider", dataSource);
            widgets = createWidgetsForDataProvider(properties, widgetType, size);

        } else {
            widgets = new ESEWidget[0];

        }
        
        return widgets;
    }
    
    private ESEWidget[] createWidgetsForDataProvider(Map properties, String widgetType, Dimension size) {
        // Exactly one widget, anchored at the origin with the requested size and an empty child
        // list.
        return new ESEWidget[]{
            new ESEWidget(
                widgetType, 
                new Rectangle(new Point(0,0), size),
                properties,
                new ArrayList())};
    }

    public IExtendedAction createCreateWidgetForItemsAction(IThornhillItem[] items, Dimension size) {
        return new CreateWidgetForItemsAction(items,size);
    }

    private class CreateWidgetForItemsAction extends AOneWayExtendedAction {
        private static final long serialVersionUID = -1581960003318754274L;
        private IThornhillItem[] fItems;
        private Dimension fSize;
        private ESEWidget[] fWidgets;
        
        public CreateWidgetForItemsAction(IThornhillItem[] items, Dimension size) {
            // A producer that consumes nothing; its product stays null until the action has been
            // triggered.
            setIsConsumer(false);
            setIsProducer(true);
            fItems = items;
            fSize = size;
        }
        
        protected void doTriggerAction(ActionEvent actionEvent) {
            fWidgets = IWidgetFactory_createWidgets(fItems, fSize);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // The clone shares the item array, size and produced widget array with the original;
            // none of them is copied.
            CreateWidgetForItemsAction action = (CreateWidgetForItemsAction) super.clone();
            action.fItems = fItems;
            action.fSize = fSize;
            action.fWidgets = fWidgets;
            return action;
        }

        @Override
        public Object IExtendedAction_getProduct() {
            return fWidgets;
        }
    }
    
    
    /**
	 * Returns a map of widget ID to widget, the widget ID coming from the "ID"
	 * property (as opposed to widget.hashCode()). Child widgets are included.
	 * Widgets sharing an ID overwrite each other in the map.
	 */
	public static Map<Integer, ESEWidget> getFlatWidgetMap(ESEWidget[] widgets) {
		// A widget is stored before its children, so a child with the same ID replaces its parent.
		// Widgets with no "ID" property all share the null key, and only the last one is kept.
		Map<Integer, ESEWidget> list = new HashMap<Integer, ESEWidget>();
		for (ESEWidget widget : widgets) {
			list.put((Integer) widget.getProperties().get("ID"), widget);
			list.putAll( getFlatWidgetMap( (ESEWidget[]) widget.getWidgetList().toArray(new ESEWidget[0]) ) );
		}
		return list;

	}
    
    /**
	 * Applies the given lens to the given widget data sources. The returned map may have fewer data sources than the input array.
	 * 
	 * @param widgets  widgets
	 * @param currentLens If null, then the DataSources will be unchanged.
	 * @param allManagers not used
	 * @return Returns a map of widget ID to {@link MetricDataSource} that may have fewer data sources than the input array. 
	 * @throws ESEException
	 */
	public static Map<Integer, MetricDataSource> applyLensToWidgetDataSources(ESEWidget[] widgets, IAgentNameSpecifierIgnoringDomain currentLens, AllManagersHandle allManagers) throws ESEException {
		Map<Integer, MetricDataSource> dataSources = new HashMap<Integer,MetricDataSource>();
		Map<Integer, ESEWidget> widgetMap = getFlatWidgetMap(widgets);
		for (Map.Entry<Integer, ESEWidget> entry : widgetMap.entrySet()) {
			// Entries with no provider, or whose provider maps to null under the lens, are left
			// out, so the result can be smaller than the widget map.
			MetricDataSource dataSource = (MetricDataSource) entry.getValue().getProperties().get("DataProvider");
			if (dataSource != null) {
				dataSource = massageDataProvider(dataSource, currentLens);
				if( dataSource != null ){
					dataSources.put(entry.getKey(), dataSource);
				}
			}
		}
			
		return dataSources;
	}
	
	
	private static MetricDataSource massageDataProvider(MetricDataSource provider, IAgentNameSpecifierIgnoringDomain currentLens) throws ESEException{
		// With no lens, the same provider instance is returned, not a copy.
		if (currentLens == null) {
			//  No massaging to do with the currentLens being null
			return provider;
		}

		if (provider.containsMetric()) {
			return new MetricDataSource(
					new OldMetricSpecifier(provider.getContainedMetric())
							.massageAllProcessSpecifiers(currentLens,
									provider.getContainedMetric().getAgentName()));

		} else if (provider.containsFullMetricSpecifier()) {
			// No massaging needs to be done for full metric specifiers
			IMetricSpecifier metricSpecifier = provider.getContainedFullMetricSpecifier();
			return new MetricDataSource(metricSpecifier);

		} else if (provider.containsConstruct()) {
			return provider.applyAgentLens(currentLens);
		}
		// Reached only for a provider that holds no metric, full specifier or construct.
		// applyLensToWidgetDataSources drops such entries, while applyLensToWidget stores the null
		// as the widget's DataProvider.
		return null;  //  if no matches
	}

    
    /**
	 * Returns copies of the given widgets with the lens applied to them and their children.
	 * 
	 * @param allManagers not used
	 * @throws ESEException
	 */
	public static ESEWidget[] applyLensToWidgets(ESEWidget[] widgets, IAgentNameSpecifierIgnoringDomain currentLens, AllManagersHandle allManagers)
			throws ESEException {
		WidgetLenser lenser = new WidgetLenser(widgets, currentLens, allManagers);
		return lenser.applyLensToWidgets();
	}
	
	/**
	 * Keeps the lens in a field so the recursion over child widgets doesn't have to pass it along.
	 */
	private static class WidgetLenser {
		private final ESEWidget[] widgets;
		private final IAgentNameSpecifierIgnoringDomain currentLens;

		public WidgetLenser(ESEWidget[] widgets, IAgentNameSpecifierIgnoringDomain currentLens, AllManagersHandle allManagers) {
			this.widgets = widgets;
			this.currentLens = currentLens;
		}

		public ESEWidget[] applyLensToWidgets() throws ESEException {			
			ESEWidget[] newWidgets = new ESEWidget[widgets.length];
			for (int i = 0; i < widgets.length; i++) {
				newWidgets[i] = applyLensToWidget(widgets[i]);
			}
			return newWidgets;
		}
		
		private ESEWidget applyLensToWidget(ESEWidget widget) throws ESEException{
			HashMap newProps = new HashMap(widget.getProperties());
			MetricDataSource provider = (MetricDataSource) widget.getProperties().get("DataProvider");
			if( provider != null ){
				provider = massageDataProvider(widget, provider);
				newProps.put("DataProvider", provider);
			}

			List children = new LinkedList();
			Iterator iter = widget.getWidgetList().iterator();
			while (iter.hasNext()) {
				ESEWidget child = applyLensToWidget((ESEWidget) iter.next());
				children.add(child);
			}

			// Set on every widget in the tree, whether or not it has a provider. A null lens is
			// stored as well.
			newProps.put("AgentLensSpecifier", currentLens);
			return new ESEWidget(widget.getType(), widget.getRectangle(), newProps, children);
		}
		
		private MetricDataSource massageDataProvider(ESEWidget widget, MetricDataSource provider) throws ESEException{
			return DefaultWidgetFactory.massageDataProvider(provider, currentLens);
		}
	}

    
}
