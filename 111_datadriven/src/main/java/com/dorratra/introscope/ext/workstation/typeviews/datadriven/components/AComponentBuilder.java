/*
 * Base for builders that turn an XML content element into a TypeViewTreeNode, using a type name,
 * viewer helper, historical range, metric prefix and selected tree item set at construction.
 * Subclasses implement createComponent and call getMetricSpecifier, which reads the element's
 * specifier attributes and resolves them against the prefix, or createHyperlink, which makes a
 * component jump to a metric or prefix on a double click or a single-click key. A
 * specifier-prepend is inherited from the nearest ancestor element that sets one. Bad attribute
 * values are reported as BadDocumentException carrying the offending element.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.application.common.BackendTypeMetricSpecifier;
import com.dorratra.introscope.application.common.FrontendTypeMetricSpecifier;
import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.IAgentItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetric;
import com.dorratra.introscope.console.thornhill.manager.business.ThornhillCustomerExperienceMetricPath;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.HyperlinkHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.TypeViewTreeNode;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table.ApplicationAgentMetricDataTableBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.application.AppMetricSpecifierFactory;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.type.ApplicationMetricItemType;
import com.dorratra.introscope.spec.server.type.BusinessMetricItemType;
import com.dorratra.introscope.spec.server.type.MetricItemType;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.JComponent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AComponentBuilder
{
    private String fType;
    private TypeViewerHelper fHelper;
    private MetricPrefix fPrefix;
    private HistoricalQueryRange fHistoricalRange;
    /**
     * Protected so subclasses can read it directly; getSpecifier and getMetricSpecifier use its
     * type and owning agent to decide how a specifier is built.
     */
    protected IThornhillItem fSelectedItem;
    
    public static final Color kLabelForegroundColor = Color.black;
    public static final Color kDefaultBackgroundColor = Color.white;
    
    /**
     * The prefix argument is used only when the selected item is neither a customer-experience
     * metric path nor a customer-experience metric; for those two the prefix is taken from the
     * item itself and the argument is ignored.
     */
    public AComponentBuilder (String type, TypeViewerHelper helper, HistoricalQueryRange historicalRange, MetricPrefix prefix, IThornhillItem aSelectedItem)
    {
        fType = type;
        fHelper = helper;
        fHistoricalRange = historicalRange;
        
        if(aSelectedItem instanceof ThornhillCustomerExperienceMetricPath) {
        	ThornhillCustomerExperienceMetricPath path = (ThornhillCustomerExperienceMetricPath)aSelectedItem;
        	fPrefix = path.getTESSMetricPrefix();
        } else if(aSelectedItem instanceof ThornhillCustomerExperienceMetric) {
        	ThornhillCustomerExperienceMetric metric = (ThornhillCustomerExperienceMetric)aSelectedItem;
        	fPrefix = metric.getTESSMetric().getMetricPrefix();
        } else {
        	fPrefix = prefix;
        }
        
        fSelectedItem = aSelectedItem;
    }
    
    public String getType ()
    {
        return fType;
    }
    
    public abstract TypeViewTreeNode createComponent (Element contentElem) throws BadDocumentException;

    public TypeViewerHelper getHelper ()
    {
        return fHelper;
    }
    
    public IThornhillItem getSelectedItem(){
        return fSelectedItem;
    }
    
    public synchronized HistoricalQueryRange getHistoricalRange ()
    {
        return fHistoricalRange;
    }
    
    /**
     * Only code that calls getHistoricalRange after this call sees the new range, such as query
     * setup in a handler built later.
     */
    public void setHistoricalRange (HistoricalQueryRange range)
    {
        fHistoricalRange = range;
    }
    
    public MetricPrefix getPrefix ()
    {
        return fPrefix;
    }

    /**
     * Subclasses call this instead of getSpecifier so the business-application conversion is
     * applied in one place; a BadDocumentException from reading the element passes through
     * unchanged.
     */
    public IMetricSpecifier getMetricSpecifier (Element contentElem) throws BadDocumentException
    {
        IMetricSpecifier spec = getSpecifier(contentElem);       
        // For an item of a business application metric agent, the specifier is turned into an application metric specifier
        if (fSelectedItem instanceof IAgentItem && !(this instanceof ApplicationAgentMetricDataTableBuilder) && ((IAgentItem)fSelectedItem).getOwningThornhillAgent().isBusinessApplicationMetricAgent()) {
        spec = AppMetricSpecifierFactory.forMetricSpecifier(spec);
        }
        return spec;
    }
    
    /**
     * Checks the element's attributes in a fixed order (relative-specifier,
     * application-relative-specifier, absolute-specifier, relative-metric, absolute-metric) and
     * builds from the first non-empty one, so later attributes are ignored. If none is set, it
     * throws BadDocumentException with the missing-expression message.
     */
    private IMetricSpecifier getSpecifier (Element contentElem) throws BadDocumentException
    {
        String prepend = getMetricPrefixPrepend(contentElem);
        String selectedMetricAttribute = null;
        // When the selected tree item is itself a plain, business or application metric, its
        // attribute name is captured so that a relative-specifier is narrowed to that one metric.
        if(fSelectedItem != null && (
            fSelectedItem.getType().equals(MetricItemType.kMetricItemType) ||
            fSelectedItem.getType().equals(BusinessMetricItemType.kBusinessMetricItemType) ||
            fSelectedItem.getType().equals(ApplicationMetricItemType.kApplicationMetricItemType)
        )) { 
            // The three accepted item types are cast to ThornhillMetric, so an item reporting one
            // of them must be a ThornhillMetric.
            selectedMetricAttribute = ((ThornhillMetric)fSelectedItem).getAgentMetric().getAttributeName();
        }
        
        String regex = contentElem.getAttribute("relative-specifier");
        
        try {
            if (regex != null && !regex.equals(""))
            {
              // The selected metric's attribute replaces the document's regex entirely and only
              // the prepend is kept. For attribute "Responses" the result is prepend + ":" + the
              // output of convertClearTextToRegExp("Responses").
              if (selectedMetricAttribute != null){
                  regex = ":" + RegularExpressionBuilder.convertClearTextToRegExp(selectedMetricAttribute);
              }
                // Relative forms are matched against fPrefix, which fixes the domain, agent and
                // metric path the regex is appended to.
                return new MetricSpecifier(fPrefix, prepend + regex);
            }
            
            regex = contentElem.getAttribute("application-relative-specifier");
            if (regex != null && !regex.equals(""))
            {              
              // The regex is built from the segments of the current prefix rather than from
              // fPrefix, and is later matched across every domain and agent.
              StringBuffer metricPrefix = new StringBuffer();
              AgentMetricPrefix prefix = getPrefix().getAgentMetricPrefix();
              String firstSegment = prefix.getSegment(0);
              // Example: for a prefix with segments "By Frontend", "App1", "Backend Calls", "Db1"
              // there are four segments (more than three) and the path contains "Backend Calls",
              // so the result is "Frontends\|Apps\|App1.*\|Called Backends\|Db1" followed by the
              // attribute's regex. With three or fewer segments it stops after
              // "Frontends\|Apps\|App1".
              if (firstSegment.equals( "By Frontend" )) {
                    String applicationName = RegularExpressionBuilder.convertClearTextToRegExp(prefix.getSegment(1));
                    metricPrefix.append("Frontends\\|Apps");
                    metricPrefix.append("\\|");
                    metricPrefix.append(applicationName);
                    if (prefix.getSegmentCount()>3 && prefix.getPathURL().contains("Backend Calls")) {
                        String backendName = RegularExpressionBuilder.convertClearTextToRegExp(prefix.getSegment(3));
                        metricPrefix.append(".*");
                        metricPrefix.append("\\|");
                        metricPrefix.append("Called Backends");
                        metricPrefix.append("\\|");
                        metricPrefix.append(backendName); 
                    }  
                    metricPrefix.append(regex);
              } else if(firstSegment.equals( "By Business Service" )) {
                String btcName = RegularExpressionBuilder.convertClearTextToRegExp(prefix.getSegment(3));
                metricPrefix.append("Business Segment");
                metricPrefix.append("\\|");
                metricPrefix.append(RegularExpressionBuilder.convertClearTextToRegExp(prefix.getSegment(1)));
                metricPrefix.append("\\|");
                metricPrefix.append(RegularExpressionBuilder.convertClearTextToRegExp(prefix.getSegment(2)));
                metricPrefix.append("\\|");
                metricPrefix.append(btcName);  
                metricPrefix.append(regex);
              }
              // If the first segment matches neither branch, nothing was appended and this
              // specifier is built from an empty string, without the attribute's regex.
              IAgentMetricSpecifier metricSpecifier = new AgentMetricSpecifier(metricPrefix.toString());
                // Typed wrappers are applied only for ApplicationAgentMetricDataTableBuilder. The
                // "Backend Calls" test comes first because both of these conditions begin with "By
                // Frontend".
                if (this instanceof ApplicationAgentMetricDataTableBuilder) {
                    if (firstSegment.equals( "By Frontend" ) && prefix.getPathURL().contains("Backend Calls")) {
                        metricSpecifier = new BackendTypeMetricSpecifier(metricSpecifier);
                    } else if (firstSegment.equals( "By Frontend" )) {
                        metricSpecifier = new FrontendTypeMetricSpecifier(metricSpecifier);
                    }
                }
                // Match all domains, all agents ignoring the domain, and the metric built above
              return new MetricSpecifier(new MatchAllDomainSpecifier(), new MatchAllAgentNameSpecifierIgnoringDomain(),metricSpecifier );             
            }
            
            regex = contentElem.getAttribute("absolute-specifier");
            if (regex != null && !regex.equals(""))
            {
                // Absolute specifiers use the regex as written, against every domain but only the
                // agent named in fPrefix.
                return new MetricSpecifier(new MatchAllDomainSpecifier(),new MatchExactAgentNameSpecifier(fPrefix.getAgentName()), new AgentMetricSpecifier(regex));
            }
            
            regex = contentElem.getAttribute("relative-metric");
            if (regex != null && !regex.equals(""))
            {
                // The *-metric attributes hold clear text, so they are converted to a regex before
                // use, unlike the *-specifier attributes.
                regex = RegularExpressionBuilder.convertClearTextToRegExp(regex);
                return new MetricSpecifier(fPrefix,  prepend + regex);
            }
            
            regex = contentElem.getAttribute("absolute-metric");
            if (regex != null && !regex.equals(""))
            {
                regex = RegularExpressionBuilder.convertClearTextToRegExp(regex);
               // Unlike absolute-specifier, this form also restricts the match to the domain of
               // fPrefix's agent.
               return new MetricSpecifier(new MatchExactDomainSpecifier(fPrefix.getAgentName().getDomain()), new MatchExactAgentNameSpecifier(fPrefix.getAgentName()), new AgentMetricSpecifier(regex));          
            }
        } catch (BadlyFormedNameException ex) {
            // regex holds whichever value was being used when parsing failed, so the message names
            // that value.
            throw new BadDocumentException(MessageFormat.format(Messages.getString("AComponentBuilder.BadRegularExpressionError_Log"),regex ),
            		MessageFormat.format(Messages.getString("AComponentBuilder.BadRegularExpressionError"),regex ), contentElem);
        }
        
        throw new BadDocumentException(Messages.getString("AComponentBuilder.MissingRegExOrMetricError_Log"),
        		Messages.getString("AComponentBuilder.MissingRegExOrMetricError"),contentElem);
    }

    /**
     * Returns "" for a null element. Otherwise it walks up from the element until one has a
     * non-empty specifier-prepend; reaching a parent that is not an Element, such as the document
     * node, also yields "". Example: prepend "Servlets" under a non-empty agent metric prefix
     * becomes "\|Servlets", while "\|Servlets" is kept as is. The separator is added at the level
     * where the prepend is found, and ancestors return an already adjusted value.
     */
    private String getMetricPrefixPrepend (Element e)
    {
        if (e == null)
        {
            return "";
        }
        else {
            String prepend = e.getAttribute("specifier-prepend");
            if (prepend.equals(""))
            {
                // Look up the parent's prepend
                Node parent = e.getParentNode();
                if (parent instanceof Element)
                {
                    return this.getMetricPrefixPrepend((Element)parent);
                }
            }

            // Below a non-empty prefix, the prepend must start with a "\\|" separator
            if (!prepend.equals("") && !prepend.startsWith("\\|") && !fPrefix.getAgentMetricPrefix().isEmpty())
            {
                prepend = "\\|" + prepend;
            }

            return prepend;
        }
    }
    
    /**
     * A null, empty or whitespace-only attribute yields defValue. Anything else goes to
     * Integer.parseInt without trimming, so "12" gives 12 but " 12" or "1.5" raise
     * BadDocumentException naming the attribute and its text.
     */
    public int getIntAttribute(Element elem, String attribute, int defValue)
    throws BadDocumentException {
        String str = elem.getAttribute(attribute);
        if(str == null || str.trim().equals("")){
            return defValue;
        } else {
            try {
                return Integer.parseInt(str);
            } catch(NumberFormatException ex){
                throw new BadDocumentException(MessageFormat.format(Messages.getString("AComponentBuilder.BadNumberError_Log"), attribute,str),
                		MessageFormat.format(Messages.getString("AComponentBuilder.BadNumberError"), attribute,str), elem);
            }
        }
    }
    
    /**
     * Same rules as getIntAttribute, with Float.parseFloat doing the parsing.
     */
    public float getFloatAttribute(Element elem, String attribute, float defValue)
    throws BadDocumentException {
        String str = elem.getAttribute(attribute);
        if(str == null || str.trim().equals("")){
            return defValue;
        } else {
            try {
                return Float.parseFloat(str);
            } catch(NumberFormatException ex){
                throw new BadDocumentException(MessageFormat.format(Messages.getString("AComponentBuilder.BadNumberError_Log"), attribute,str),
                		MessageFormat.format(Messages.getString("AComponentBuilder.BadNumberError"), attribute,str), elem);
            }
        }
    }
    
    /**
     * Does nothing when link-destination is absent or empty. A value containing ':' names a
     * metric: text before the colon is a path resolved against fPrefix (fPrefix itself when the
     * colon comes first) and text after it is the attribute. For example "Servlets:Responses"
     * gives attribute "Responses" under the prefix getMetricPrefix derives from fPrefix and
     * "Servlets". A value without ':' is resolved as a prefix path only. The blue colour and hand
     * cursor are set before parsing, so they stay even when parsing fails.
     */
    public void createHyperlink (Element elem, JComponent component)
        throws BadDocumentException
    {
        String linkDestination = elem.getAttribute("link-destination");
        if (!linkDestination.equals(""))
        {
            // Show as a link and create a handler for double clicks
            component.setForeground(Color.BLUE);
            component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR ));
            
            try {
                MetricPrefix prefix = null;
                Metric metric = null;
                
                int colonIndex = linkDestination.indexOf(':');
                if (colonIndex >= 0)
                {
                    // It contains a ':', so it's a metric
                    String attribute = linkDestination.substring(colonIndex + 1);
                    prefix = fPrefix;
                    
                    // Check if it's a relative or absolute link
                    if (colonIndex > 0)
                    {
                        String path = linkDestination.substring(0, colonIndex);
                        prefix = MetricPrefix.getMetricPrefix(fPrefix, path);
                    }
                    
                    // Create a metric
                    metric = Metric.getMetric(prefix, attribute);
                    // One handler serves both mouse and keyboard, so both lead to the same
                    // destination.
                    HyperlinkHandler l = new HyperlinkHandler(metric);
                    component.addMouseListener(l);
                    component.addKeyListener( l );
                }
                else
                {
                    prefix = MetricPrefix.getMetricPrefix(fPrefix, linkDestination);
                    HyperlinkHandler l = new HyperlinkHandler(prefix);
                    component.addMouseListener(l);
                    component.addKeyListener( l );
                }
            } catch (BadlyFormedNameException e) {
                throw new BadDocumentException(MessageFormat.format(Messages.getString("AComponentBuilder.HyperlinkRegExError_Log" ),linkDestination),
                		MessageFormat.format(Messages.getString("AComponentBuilder.HyperlinkRegExError"), linkDestination), elem);
            } catch (IndexOutOfBoundsException e) {
                throw new BadDocumentException(MessageFormat.format(Messages.getString("AComponentBuilder.HyperlinkRegExError_Log"), linkDestination),
                		MessageFormat.format(Messages.getString("AComponentBuilder.HyperlinkRegExError"), linkDestination), elem);
            }
        }
    }
    
    /**
     * Holds one destination, either a Metric or a MetricPrefix depending on the constructor used.
     * The other field stays null, and that decides which jumpToHyperlink call runs. Its fPrefix
     * shadows the builder's field of the same name, while fHelper refers to the builder's helper.
     */
    private class HyperlinkHandler extends MouseAdapter implements KeyListener
    {      	
        private Metric fMetric = null;
        private MetricPrefix fPrefix = null;
        public HyperlinkHandler (MetricPrefix prefix)
        {
            super();
            fPrefix = prefix;
            fMetric = null;
        }        
        public HyperlinkHandler (Metric metric)
        {
            super();            
            fPrefix = null;
            fMetric = metric;
        }

        public void mouseClicked (MouseEvent e)
        {
            // Only double clicks navigate; single clicks are ignored.
            if (e.getClickCount() == 2)
            {
                try {
                    if (fMetric != null)
                    {
                        HyperlinkHelper.jumpToHyperlink(fHelper, fMetric);
                    }
                    else
                    {
                        HyperlinkHelper.jumpToHyperlink(fHelper, fPrefix);
                    }
                } catch (Exception ex) {
                    Object destination = fMetric != null ? (Object)fMetric : (Object)fPrefix;
                    fHelper.getFeedback().info( MessageFormat.format(
                    		Messages.getString("AComponentBuilder.HyperlinkDestinationError"), destination ) );
                }
            }
        }


		public void keyReleased(KeyEvent e) {
			// Consuming the release of the activation key stops other listeners from acting on it;
			// keyPressed does the navigation.
			if(KeyboardAccessDefinitions.isSingleClickKey(e)) {
				e.consume();
			}			
		}


		public void keyPressed(KeyEvent e) {
			// Pressing a single-click key navigates at once, matching what a double click does,
			// and the event is consumed whether or not the jump succeeds.
			if(KeyboardAccessDefinitions.isSingleClickKey(e)) {
				try {
					if (fMetric != null)
		            {
		                HyperlinkHelper.jumpToHyperlink(fHelper, fMetric);
		            }
		            else
		            {
		                HyperlinkHelper.jumpToHyperlink(fHelper, fPrefix);
		            }
				} catch (Exception ex) {
                    Object destination = fMetric != null ? (Object)fMetric : (Object)fPrefix;
                    fHelper.getFeedback().info( MessageFormat.format(
                    		Messages.getString("AComponentBuilder.HyperlinkDestinationError"), destination ) );
				}
				e.consume();
			}
		}


		public void keyTyped(KeyEvent e) {
			// The typed event of the activation key is consumed for the same reason as in
			// keyReleased.
			if(KeyboardAccessDefinitions.isSingleClickKey(e)) {
				e.consume();
			}			
		}
    }

    /**
     * By default re-layout is rejected; builders that can rebuild a node's layout override this.
     */
    public void redoLayout(TypeViewTreeNode aNode) throws BadDocumentException {      
    	throw new UnsupportedOperationException(Messages.getString("AComponentBuilder.UnsupportedOperation"));
    }
}
