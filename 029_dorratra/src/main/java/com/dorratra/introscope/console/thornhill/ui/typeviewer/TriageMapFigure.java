/*
 * Type-viewer figure for triage maps over application and business metric paths. Its data location
 * is stored as the "FullPathURL" widget property. Reading the "DataProvider" attribute builds a
 * MetricDataSource from that path. Writing it copies a MetricSpecifier's URL into the property
 * only when the URL differs, and then marks the data source as changed. The IDataViewingFigure
 * answers allow viewing metric paths only, with no live, historical, single-metric, multi-metric
 * or alert data.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer;

import com.dorratra.constants.KSharedFigureAttributeConstants;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.KESEWidgetTypes;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.type.ApplicationMetricPathItemType;
import com.dorratra.introscope.spec.server.type.BusinessMetricPathItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.ui.dataviewer.IDataViewingFigure;
import com.dorratra.introscope.ui.dataviewer.KViewableMetricTypes;

import java.awt.Container;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TriageMapFigure extends TypeViewerFigure
    implements IDataViewingFigure, KSharedFigureAttributeConstants, KESEWidgetTypes 
{
    private static final long serialVersionUID = 2846331531476148280L;
    
    /**
     * Fully qualified names of the business map and application map type viewers, kept as plain
     * strings.
     */
    public static final String kBusinessMapTypeViewerClass = "com.dorratra.introscope.console.thornhill.ui.appmap.BusinessMapTypeViewer";
    public static final String kApplicationMapTypeViewerClass = "com.dorratra.introscope.console.thornhill.ui.appmap.AppMapTypeViewer";

    /**
     * Starts with the single element kNoViewableMetricType; getViewableMetricTypesSet returns this
     * set itself, so changes made by a caller show up in the figure.
     */
    private Set<KViewableMetricTypes.ViewableMetricType> fViewableMetricTypes = new HashSet<KViewableMetricTypes.ViewableMetricType>(Arrays.asList(KViewableMetricTypes.ViewableMetricType.kNoViewableMetricType));

    //--------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------    
    public TriageMapFigure(IUserInterfaceServices uiServices, Container parent, @SuppressWarnings("unchecked") Map properties)
    {
        super(uiServices, parent, properties);

    }

    @SuppressWarnings("unchecked")
	public TriageMapFigure(IUserInterfaceServices uiServices, Container parent, Map properties, boolean bNewFigure)
    {
        // Existing figures stop after the three-argument constructor. Only a new figure reads its
        // "TypeViewerClassName" property and builds its component, so that property must be
        // present in the map for new figures.
        this (uiServices, parent, properties);
        
        if (bNewFigure)
        {
            setTypeViewerClassName ((String) properties.get ("TypeViewerClassName"));
            setComponent (buildComponent ());
        }
    }

    //--------------------------------------------------------------------------------
    // public methods
    //--------------------------------------------------------------------------------    

    @Override
    @SuppressWarnings("unchecked")
	public Object getAttribute(String name)
    {    
        // Any exception while building the prefix or specifier, including one caused by a missing
        // "FullPathURL" property, yields an empty data provider instead of propagating.
        if ("DataProvider".equals (name))
        {
            try
            {
                MetricPrefix path = 
                    MetricPrefix.getMetricPrefix ((String) getWidgetProperties ().get ("FullPathURL"));
    			return new MetricDataSource( new MetricSpecifier( path, "" ));
            }
            catch (Exception e)
            {
            	return MetricDataSource.createEmptyESEDataProvider ();
            }
        }
        return super.getAttribute(name);
    }
    
    @Override
    @SuppressWarnings("unchecked")
	public void setAttribute(String name, Object value)
    {
        if ("DataProvider".equals (name))
        {
            // The value must be a MetricDataSource. Specifiers that are not MetricSpecifier
            // instances are ignored. For example, setting the same URL again writes nothing and
            // leaves the changed flag alone, while an absent current URL always counts as
            // different.
            MetricDataSource ds = (MetricDataSource) value;
            if (ds.getContainedFullMetricSpecifier() instanceof MetricSpecifier)
            {
                String currentURL = 
                    (String) getWidgetProperties ().get ("FullPathURL");
                MetricSpecifier specifier = (MetricSpecifier) ds.getContainedFullMetricSpecifier();
                if (!specifier.getFullPathURL().equals (currentURL))
                {
                    getWidgetProperties ().put ("FullPathURL", specifier.getFullPathURL() );
                    setDataSourceChanged (true);
                }
            }
        }
        else
        {
            // Every attribute other than "DataProvider" is handled by the superclass;
            // "DataProvider" never reaches it, even when its specifier is ignored.
            super.setAttribute(name, value);
        }
    }
    
    @Override
    public ItemType[] getSupportedItemTypes()
    {
        // Each call builds a new array holding exactly the application and business metric path
        // item types.
        return new ItemType[] 
        {   ApplicationMetricPathItemType.kApplicationMetricPathItemType, 
            BusinessMetricPathItemType.kBusinessMetricPathItemType  };
    }
    
    
    //--------------------------------------------------------------------------------
    // IDataViewingFigure methods
    //--------------------------------------------------------------------------------

    @Override
    public String IDataViewingFigure_getViewerType()
    {
        // Fixed viewer type identifier; the next method returns the message key used for the
        // widget's name.
        return "TriageMap";
    }
    
    @Override
    public String IDataViewingFigure_getViewerNameKey()
    {
        return "TriageMapWidgetNameKey";
    }
    
    @Override
    public boolean IDataViewingFigure_canViewSingleMetric()
    {
        return false;
    }
    
    @Override
    public boolean IDataViewingFigure_canViewMultipleMetrics()
    {
        return false;
    }
    
    @Override
    public boolean IDataViewingFigure_canViewLiveData()
    {
        return false;
    }
    
    public boolean IDataViewingFigure_canViewHistoricalData()
    {
        return false;
    }
    
    @Override
    public boolean IDataViewingFigure_canViewAlert()
    {
        return false;
    }
    
    @Override
    public boolean IDataViewingFigure_alertMustAccompanyMetrics()
    {
        return false;
    }
    
    @Override
    public boolean IDataViewingFigure_canViewMetricPath()
    {
        // This is the only capability the figure reports as true; every other capability check
        // returns false.
        return true;
    }
    
    @Override
    public Set<KViewableMetricTypes.ViewableMetricType> getViewableMetricTypesSet()
    {
        // Returns the field itself rather than a copy.
        return fViewableMetricTypes;
    }
}
