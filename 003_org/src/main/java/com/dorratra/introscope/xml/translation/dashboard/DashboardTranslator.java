/*
 * Converts a dashboard descriptor into XML binding objects. doCreateElementType copies the
 * dashboard's pixel size, grid size and agent-specifier flag, then builds one WidgetType for each
 * top-level widget. createWidgetType recurses into child widgets and turns each widget's rectangle
 * into origin and corner points. setProperty maps each property value, by its Java type, to the
 * matching binding type and can drop a property by returning false. Data sources and dashboard
 * links that point at other constructs are resolved through lookupDescriptor and written by
 * populateBaseID relative to the domain of the dashboard being saved.
 */
package com.dorratra.introscope.xml.translation.dashboard;

import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.CustomLinks;
import com.dorratra.introscope.spec.server.DashboardLink;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESECalculatorID;
import com.dorratra.introscope.spec.server.id.ESEImageID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESESimpleAlertID;
import com.dorratra.introscope.spec.server.id.ESESummaryAlertID;
import com.dorratra.introscope.spec.server.xml.ESEBindingAssistant;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.introscope.xml.binding.AlertIDType;
import com.dorratra.introscope.xml.binding.BooleanType;
import com.dorratra.introscope.xml.binding.CalculatorIDType;
import com.dorratra.introscope.xml.binding.ColorType;
import com.dorratra.introscope.xml.binding.CornerPointType;
import com.dorratra.introscope.xml.binding.DashboardType;
import com.dorratra.introscope.xml.binding.DataProviderType;
import com.dorratra.introscope.xml.binding.DisplayBoxType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.FullMetricType;
import com.dorratra.introscope.xml.binding.HistoricalQueryRangeType;
import com.dorratra.introscope.xml.binding.ImageIDType;
import com.dorratra.introscope.xml.binding.IntegerType;
import com.dorratra.introscope.xml.binding.LinkListType;
import com.dorratra.introscope.xml.binding.LinkType;
import com.dorratra.introscope.xml.binding.MetricGroupingIDType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.binding.OriginPointType;
import com.dorratra.introscope.xml.binding.ProcessSpecifierType;
import com.dorratra.introscope.xml.binding.ScaleType;
import com.dorratra.introscope.xml.binding.SummaryAlertIDType;
import com.dorratra.introscope.xml.binding.TextType;
import com.dorratra.introscope.xml.binding.TopNFilterType;
import com.dorratra.introscope.xml.binding.WebURLType;
import com.dorratra.introscope.xml.binding.WidgetPropertyType;
import com.dorratra.introscope.xml.binding.WidgetType;
import com.dorratra.introscope.xml.translation.AXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;
import com.dorratra.util.Scale;
import com.dorratra.wilyassert.Assertion;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DashboardTranslator extends AXMLTranslator
{
    public DashboardTranslator(XMLTranslator translator)
    {
        super(translator, "Dashboard");
    }

    public Class IXMLTranslator_getDescriptorClass()
    {
        return ESEDashboardDescriptor.class;
    }

    /**
     * The descriptor must be an ESEDashboardDescriptor, and widgets keep their list order in the
     * output.
     */
    protected ElementType doCreateElementType(AESEConstructID id, IDescriptor descriptor)
        throws TypeException, ConstructNotFoundException
    {
        DashboardType dbType = new DashboardType();
        ESEDashboardDescriptor dbDescriptor = (ESEDashboardDescriptor)descriptor;
        ESEWidget[] widgets = dbDescriptor.getWidgetList();
        dbType.setPixelHeight(dbDescriptor.getPixelHeight());
        dbType.setPixelWidth(dbDescriptor.getPixelWidth());
        dbType.setGridWidth(dbDescriptor.getGridWidth());
        dbType.setGridHeight(dbDescriptor.getGridHeight());
        dbType.setClearAgentSpecifier(dbDescriptor.isClearAgentSpecifier());

        List<WidgetType> widgetList = dbType.getWidget();
        for (ESEWidget element : widgets)
        {
            // lookupDomain(id) is evaluated once for each widget, and the same referer domain is
            // passed down to every nested child.
            widgetList.add(createWidgetType(element, lookupDomain(id), false));
        }
        return dbType;
    }

    /**
     * Builds one widget's properties, then its children depth first, then its display box, passing
     * the referer domain down unchanged.
     */
    private WidgetType createWidgetType(ESEWidget widget, IDomain refererDomain, boolean isSubwidget)
        throws TypeException, ConstructNotFoundException
    {
        Assertion.wilyAssert(widget != null);

        final WidgetType wType = new WidgetType();
        wType.setType(widget.getType());

        final List<WidgetPropertyType> properties = wType.getWidgetProperty();
        final Set<Map.Entry<String, Object>> propSet = widget.getProperties().entrySet();
        // A property for which setProperty returns false has been named but is never added, so it
        // is missing from the output entirely.
        for (Iterator<Map.Entry<String, Object>> iter = propSet.iterator(); iter.hasNext();)
        {
            Map.Entry<String, Object> propEntry = iter.next();
            WidgetPropertyType wpType = new WidgetPropertyType();
            wpType.setName(propEntry.getKey());
            boolean addProperty = setProperty(refererDomain, wpType, propEntry);
            if (addProperty)
            {
                properties.add(wpType);
            }
        }

        final List<WidgetType> widgets = wType.getWidget();
        // If there are subwidgets, create them
        for (Object childWidget : widget.getWidgetList())
        {
            // Each child is cast to ESEWidget and converted by this same method, so nesting of any
            // depth is preserved.
            final WidgetType childWidgetType =
                createWidgetType((ESEWidget)childWidget, refererDomain, true);
            widgets.add(childWidgetType);
        }

        // The box stores two corners rather than a size; a rectangle at (10, 20) with width 100
        // and height 50 gives origin (10, 20) and corner (110, 70).
        Rectangle rect = widget.getRectangle();
        DisplayBoxType dbType = new DisplayBoxType();
        OriginPointType opType = new OriginPointType();
        opType.setXCoordinate(rect.x);
        opType.setYCoordinate(rect.y);
        dbType.setOriginPoint(opType);
        CornerPointType cpType = new CornerPointType();
        cpType.setXCoordinate(rect.x + rect.width);
        cpType.setYCoordinate(rect.y + rect.height);
        dbType.setCornerPoint(cpType);
        wType.setDisplayBox(dbType);

        return wType;
    }

    /**
     * Returns true when wpType received a value and should be added. It returns false for a
     * TopNFilter value, for custom links that yield no list, and for any unrecognised type. The
     * instanceof tests run in order, so the first matching type decides the encoding.
     */
    private boolean setProperty(IDomain refererDomain, WidgetPropertyType wpType,
            Map.Entry<String, Object> propEntry) throws TypeException, ConstructNotFoundException
    {
        if (propEntry.getValue() instanceof String)
        {
            TextType text = new TextType();
            text.setValue((String)propEntry.getValue());
            wpType.setValue(text);
        }
        else if (propEntry.getValue() instanceof LocalizedStringMap)
        {
            // Localized text is written into the object returned by getTextValue instead of being
            // passed through setValue.
            ESEBindingAssistant.setLocalizedText(wpType.getTextValue(),
                (LocalizedStringMap)propEntry.getValue(), true);
        }
        else if (propEntry.getValue() instanceof Boolean)
        {
            BooleanType bool = new BooleanType();
            bool.setValue((Boolean)propEntry.getValue());
            wpType.setValue(bool);
        }
        else if (propEntry.getValue() instanceof MetricDataSource)
        {
            MetricDataSource metricDataSource = (MetricDataSource)propEntry.getValue();

            DataProviderType dpType = createDataProviderType(metricDataSource, refererDomain);
            wpType.setValue(dpType);

            // A top-N filter held by the data source is nested inside the data provider element.
            if (metricDataSource.getTopNFilter() != null)
            {
                TopNFilterType nType =
                    ESEBindingAssistant.getTopNFilterType(metricDataSource.getTopNFilter());
                dpType.setTopNFilter(nType);
            }
        }
        else if (propEntry.getValue() instanceof HistoricalQueryRange)
        {
            HistoricalQueryRangeType hType = new HistoricalQueryRangeType();
            HistoricalQueryRange range = (HistoricalQueryRange)propEntry.getValue();
            hType.setStartCookie(range.getStartCookie());
            hType.setStartTime(range.getStartTime());
            hType.setEndCookie(range.getEndCookie());
            hType.setEndTime(range.getEndTime());
            wpType.setValue(hType);
        }
        else if (propEntry.getValue() instanceof Scale)
        {
            // All eight scale bounds (max, min, their defaults, and the auto-collapse and
            // auto-expand limits) are copied one to one.
            ScaleType sType = new ScaleType();
            Scale scale = (Scale)propEntry.getValue();
            sType.setScaleMax(scale.getMax());
            sType.setScaleMin(scale.getMin());
            sType.setScaleDefaultMin(scale.getDefaultMin());
            sType.setScaleDefaultMax(scale.getDefaultMax());
            sType.setScaleAutoCollapseMin(scale.getAutoCollapseMin());
            sType.setScaleAutoCollapseMax(scale.getAutoCollapseMax());
            sType.setScaleAutoExpandMin(scale.getAutoExpandMin());
            sType.setScaleAutoExpandMax(scale.getAutoExpandMax());
            wpType.setValue(sType);
        }
        else if (propEntry.getValue() instanceof CustomLinks)
        {
            CustomLinks customLinks = (CustomLinks)propEntry.getValue();
            LinkListType links = getLinkList(refererDomain, customLinks);
            if (links == null)
            {
                // we don't want to add this property
                return false;
            }
            else
            {
                wpType.setValue(links);
            }
        }
        else if (propEntry.getValue() instanceof Integer)
        {
            IntegerType integer = new IntegerType();
            integer.setValue((Integer)propEntry.getValue());
            wpType.setValue(integer);
        }
        else if (propEntry.getValue() instanceof Color)
        {
            ColorType color = new ColorType();
            // getRGB packs alpha, red, green and blue into one int; opaque red, for example, is
            // 0xFFFF0000.
            color.setValue(((Color)propEntry.getValue()).getRGB());
            wpType.setValue(color);
        }
        else if (propEntry.getValue() instanceof TopNFilter)
        {
        	//This is expected and we don't store the TopNfilter 
        	return false;
        }
        else if (propEntry.getValue() instanceof Font) {
        	
        	// The property holds one value, so family, style and size go into one text in the form
        	// that Font.decode reads back, e.g. "Serif-BOLD-14".
        	Font font = (Font)propEntry.getValue();
        	TextType name = new TextType();
            // The style value indexes the array directly: PLAIN is 0, BOLD 1, ITALIC 2 and
            // BOLD|ITALIC 3. A 12-point italic Dialog font gives "Dialog-ITALIC-12". The family is
            // used, not the font name.
            name.setValue(font.getFamily() + "-" + new String[] {"PLAIN", "BOLD", "ITALIC", "BOLDITALIC"}[font.getStyle()] + "-" + font.getSize());
            wpType.setValue(name);
        }
        else
        {
            // Reached for any value type not listed above; the assertion flags it and the property
            // is left out.
            Assertion.wilyAssert(false);
            return false;
        }
        return true;
    }

    /**
     * Fills exactly one ID slot of the provider for a contained construct, or its full-metric slot
     * for a contained metric. If the source holds neither, the provider is returned empty. The
     * construct test comes first, so a source that reports both is written as a construct.
     */
    public DataProviderType createDataProviderType(MetricDataSource dataProvider,
            IDomain refererDomain) throws TypeException, ConstructNotFoundException
    {
        final ObjectFactory of = new ObjectFactory();
        final DataProviderType dpType = of.createDataProviderType();

        if (dataProvider.containsConstruct())
        {
            AESEConstructID constructId = dataProvider.getContainedConstruct();
            Assertion.wilyAssert(constructId != null);

            // The referenced construct must be known to the translator, and its descriptor is
            // handed to populateBaseID along with the referer domain.
            IDescriptor descriptor = lookupDescriptor(constructId);
            Assertion.wilyAssert(descriptor != null, Messages.getString(
                "DashboardTranslator.DescriptorError_Log", constructId));

            // The ID subclass picks both the binding type and the setter. An ID of any other kind
            // reaches the failure at the end of the chain.
            if (constructId instanceof ESEMetricGroupingID)
            {
                final MetricGroupingIDType id = of.createMetricGroupingIDType();
                populateBaseID(id, constructId, descriptor, refererDomain);
                dpType.setMetricGroupingID(id);
            }
            else if (constructId instanceof ESECalculatorID)
            {
                final CalculatorIDType id = of.createCalculatorIDType();
                populateBaseID(id, constructId, descriptor, refererDomain);
                dpType.setCalculatorID(id);
            }
            else if (constructId instanceof ESESimpleAlertID)
            {
                final AlertIDType id = of.createAlertIDType();
                populateBaseID(id, constructId, descriptor, refererDomain);
                dpType.setAlertID(id);
            }
            else if (constructId instanceof ESESummaryAlertID)
            {
                final SummaryAlertIDType id = of.createSummaryAlertIDType();
                populateBaseID(id, constructId, descriptor, refererDomain);
                dpType.setSummaryAlertID(id);
            }
            else if (constructId instanceof ESEImageID)
            {
                final ImageIDType id = of.createImageIDType();
                populateBaseID(id, constructId, descriptor, refererDomain);
                dpType.setImageID(id);
            }
            else
            {
                Assertion.wilyFail(Messages.getString("DashboardTranslator.MissedDataProviderTypeError_Log"));
            }
        }
        else if (dataProvider.containsMetric())
        {
            FullMetricType fmType =
                ESEBindingAssistant.getFullMetricType(dataProvider.getContainedMetric());
            dpType.setFullMetric(fmType);
        }
        return dpType;
    }

    /**
     * Builds one LinkType for each dashboard link that resolves, then one for each web URL, in
     * that order. A dashboard link whose target has no descriptor is reported on the translator's
     * feedback channel and skipped, so the save does not fail. Dashboard links and web URLs are
     * both compared against the same default-link object.
     */
    public LinkListType getLinkList(IDomain refererDomain, CustomLinks customLinks)
        throws TypeException, ConstructNotFoundException
    {
        final LinkListType linkListType = new LinkListType();

        // convert the dashboard ids
        for (int i = 0; i < customLinks.getDashboardLinks().length; i++)
        {
            // The links array is fetched again on each pass, both for the loop test and for the
            // element.
            DashboardLink dashboardLink = customLinks.getDashboardLinks()[i];
            Assertion.wilyAssert(dashboardLink != null);

            IDescriptor descriptor = lookupDescriptor(dashboardLink.getDashboardID());
            if (descriptor == null)
            {
                getTranslator().getFeedbackChannel().error(
                    Messages.getString("DashboardTranslator.SaveDashboardLinkError_Log"));
            }
            else
            {
                final LinkType.DashboardID id = new LinkType.DashboardID();
                populateBaseID(id, dashboardLink.getDashboardID(), descriptor, refererDomain);

                final LinkType linkType = new LinkType();
                linkType.setDashboardID(id);

                // A process lens, when present, is written as a regular-expression process
                // specifier on the dashboard ID.
                AgentNameSpecifierIgnoringDomain agentLens = dashboardLink.getProcessLens();
                if (agentLens != null)
                {
                    ProcessSpecifierType spec = new ProcessSpecifierType();
                    spec.setProcessSpecifierRegExp(agentLens.getProcessSpecifierURL());
                    id.setProcessSpecifier(spec);
                }

                // check for default
                if (dashboardLink.equals(customLinks.getDefaultLink()))
                {
                    // The default is matched with equals, so a distinct but equal link object is
                    // also flagged as the default.
                    linkType.setDefault(true);
                }

                linkListType.getLink().add(linkType);
            }

        }

        // convert the WebURLs
        for (WebURLType webURL : customLinks.getWebURLLinks())
        {
            // Each web URL is copied into a fresh binding object holding only its name and URL, so
            // the source object is never placed in the output list.
            final WebURLType newWebURLType = new WebURLType();
            Assertion.wilyAssert(webURL != null);
            newWebURLType.setName(webURL.getName());
            newWebURLType.setURL(webURL.getURL());
            final LinkType linkType = new LinkType();
            linkType.setWebURL(newWebURLType);

            // check for default
            if (webURL.equals(customLinks.getDefaultLink()))
            {
                linkType.setDefault(true);
            }
            linkListType.getLink().add(linkType);
        }

        return linkListType;
    }
}
