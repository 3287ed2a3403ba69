/*
 * Builds a Swing type viewer from one TypeViewer element of a data-driven document. The
 * constructor reads the id, Title, tab-order, supported-agents and supported-items attributes, and
 * turns the last two into the specifier that decides which items the viewer supports; a bad
 * attribute leaves the viewer invalid with an error text in its panel. displayItem either redraws
 * the existing TypeViewerBuilder when the item and range are unchanged, or discards it and builds
 * a new one from the item's metric prefix. After each display the graph selection is moved back to
 * the previously selected figure where possible. A BorderLayout container holds the built view in
 * its centre and a historical range status bar along the bottom.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetric;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.specifiers.IThornhillItemSpecifier;
import com.dorratra.introscope.console.thornhill.manager.specifiers.MatchNoneThornhillItemSpecifier;
import com.dorratra.introscope.console.thornhill.manager.specifiers.ThornhillAgentItemSpecifier;
import com.dorratra.introscope.console.thornhill.manager.specifiers.ThornhillMetricItemSpecifier;
import com.dorratra.introscope.console.thornhill.manager.specifiers.ThornhillMetricPathItemSpecifier;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillPreviewDrawingViewGraph;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ITypeViewer;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeStatusPanel;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusBar;
import com.dorratra.introscope.console.thornhill.ui.util.IHistoricalRangeStatusPanel;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.AgentMetricPrefixSpecifier;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.AgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IAgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.AgentNameSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricpath.MetricPrefixSpecifier;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.xml.XMLAssistant;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.w3c.dom.Element;

/**
 * A type viewer built from one type viewer element of a data-driven type viewer document.
 *
 */
public class DataDrivenTypeViewer implements ITypeViewer, IHistoricalRangeStatusBar {
	
	private TypeViewerSet fTypeViewerSet = null; // The type viewer set this viewer belongs to
	private TypeViewerHelper fHelper = null;
	private Element fElement = null;  // The top level type view element
	
	private JPanel fContainer = new JPanel();	
	/**
	 * Created per displayed item in reconstructTypeView and closed before it is replaced or on
	 * teardown; it is null until the first reconstruction.
	 */
	private TypeViewerBuilder fBuilder = null;

	/**
	 * False whenever the document was rejected; displayItem then does nothing, and isEnabled and
	 * isValid both report this flag.
	 */
	private boolean fIsValid = false;	
	
	private String fID;
	private String fName;
	
	/**
	 * Replaced by the parsed tab-order attribute; a value that does not parse as a float rejects
	 * the document.
	 */
	private float fTabOrder = 200.0f;  // default tab order
	
	/**
	 * Final, so it is assigned exactly once, in the constructor's finally block, which falls back
	 * to a MatchNoneThornhillItemSpecifier when no specifier was built.
	 */
	private final IThornhillItemSpecifier fSupportedItemsSpecifier;

	/**
	 * Together with fCurrentQueryRange, this is what displayItem compares against to choose
	 * between redrawing and rebuilding.
	 */
	private IThornhillItem fCurrentItem;

	/**
	 * Figure selected after the last display, which resetGraphSelection tries to select again
	 * after a redraw.
	 */
	private Figure fCurrentFigure;

	private HistoricalQueryRange fCurrentQueryRange;

	private HistoricalRangeStatusPanel fStatusBar;
	
	/**
	 * @param typeViewSet - The type view set this viewer belongs to
	 * @param genericServices
	 * @param uiServices
	 * @param typeViewerRootElement - The element in the loaded type viewer document that encapsulates this type view
	 */
	public DataDrivenTypeViewer(TypeViewerSet 	  typeViewSet, 
								IGenericServices  genericServices,
			   	   			    IUserInterfaceServices uiServices,
			   	   			    final Element typeViewerRootElement) {
		fTypeViewerSet = typeViewSet;
		IThornhillItemSpecifier itemSpecifier = null;
		
		try {
					
			// DOM getAttribute returns an empty string for a missing attribute, which is why
			// absence is tested with equals("") throughout.
			String id = typeViewerRootElement.getAttribute("id");
			if(id.equals("")) {
					throw new BadDocumentException(Messages.getString("DataDrivenTypeViewer.MissingIDError_Log"),
												   Messages.getString("DataDrivenTypeViewer.MissingIDError"),
												   typeViewerRootElement);
			}
			// Qualifies the id with the set's namespace, e.g. namespace "a" and id "b" give "a.b";
			// the factory builds the same string to match viewers and widget properties to itself.
			fID = typeViewSet.getNamespace() + "." + id;
		
			// Created here only once the id is known, so its label carries the qualified id.
			fHelper = new TypeViewerHelper(uiServices, genericServices, "DataDrivenTypeViewer:" + fID); //$NON-NLS-1$
			
			fElement = typeViewerRootElement; // Save the top level element
			fContainer = new JPanel(new BorderLayout());
			
			fStatusBar = new HistoricalRangeStatusPanel(genericServices);
			fStatusBar.setStatusText(""); //$NON-NLS-1$
			
			fName = XMLAssistant.getLocalizedString(fElement,"Title");
			
			String tabOrder = fElement.getAttribute("tab-order");				
			try {
				fTabOrder = Float.parseFloat(tabOrder);
			} catch(NumberFormatException e) {
				throw new BadDocumentException(MessageFormat.format(Messages.getString("DataDrivenTypeViewer.InvalidTabOrderValueError_Log"), tabOrder),
										 	   MessageFormat.format(Messages.getString("DataDrivenTypeViewer.InvalidTabOrderValueError"), tabOrder),
					 					 	   fElement  );
			}
				
			// Determine what of the data-tree this type-viewer will be attempted to be presented for
			String agents = fElement.getAttribute("supported-agents");
			AgentNameSpecifierIgnoringDomain agentNameSpecifier;
			// An empty supported-agents attribute becomes the pattern .* so agent names are not
			// restricted.
			if (agents.equals("")) agents = ".*"; // note match of any string
			try	{
				
				agentNameSpecifier = AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(agents);	
			
			} catch (BadlyFormedNameException bfne) {
				
				// An agent pattern that the specifier rejects becomes a document error naming the
				// pattern.
				throw new BadDocumentException(	
						MessageFormat.format(Messages.getString("DataDrivenTypeViewer.InvalidAgentRegEx_Log"), agents),
						MessageFormat.format(Messages.getString("DataDrivenTypeViewer.InvalidAgentRegEx"), agents),
						typeViewerRootElement);
				
			}
			
			String supportedType = fElement.getAttribute("supported-items-specifier-type" );
			if (supportedType.equals("")) {
				
				// Null marks "no type given", so the metric-path branch below is taken.
				supportedType = null;
			}

			String supportedItems = fElement.getAttribute("supported-items-specifier");
			
			// With no supported-items-specifier, support is decided by the agent name pattern
			// alone, in any domain.
			if(supportedItems.equals("")) {
				
				itemSpecifier = new ThornhillAgentItemSpecifier(
						new AgentNameSpecifier(
								new MatchAllDomainSpecifier(), 
								(IAgentNameSpecifierIgnoringDomain) (Object) agentNameSpecifier));
			
			} else {
				
				try {
					
					// Only the exact value Metric selects a metric specifier; an absent or any
					// other type falls through to a metric-path prefix specifier built from the
					// same text.
					if ( ( ( supportedType != null) && "Metric".equals(supportedType) )) {
												
						IAgentMetricSpecifier specifier = new AgentMetricSpecifier(supportedItems);
						itemSpecifier = new ThornhillMetricItemSpecifier(
								new MetricSpecifier(
										new MatchAllDomainSpecifier(), 
										(IAgentNameSpecifierIgnoringDomain) (Object) agentNameSpecifier,
										specifier )	    		
								);
					} else {
						
						itemSpecifier = new ThornhillMetricPathItemSpecifier(
								new MetricPrefixSpecifier(
										new MatchAllDomainSpecifier(), 
										(IAgentNameSpecifierIgnoringDomain) (Object) agentNameSpecifier,
										new AgentMetricPrefixSpecifier(supportedItems)));
					}			
					
				} catch (BadlyFormedNameException e) {
					throw new BadDocumentException(MessageFormat.format(Messages.getString("DataDrivenTypeViewer.InvalidSupportItemsRegEx_Log"), supportedItems),
												   MessageFormat.format(Messages.getString("DataDrivenTypeViewer.InvalidSupportItemsRegEx"), supportedItems),
							                       typeViewerRootElement);				    
				}				    					
			}
			    					    		    	
			    	
			// Reached only when every attribute above was accepted.
			fIsValid = true;

		} catch( BadDocumentException bde) {
			
			// the helper is not built yet when the id is missing
			if(fHelper == null) {
				fHelper = new TypeViewerHelper(uiServices, genericServices, DataDrivenTypeViewer.this);
			}
			handleBadDocumentException(bde);
			fIsValid = false;
			
		} finally {
			
			// Runs on success and on failure alike, so the final field is assigned on every path
			// that completes the constructor.
			if (itemSpecifier != null) {
				fSupportedItemsSpecifier = itemSpecifier;
			} else {
				fSupportedItemsSpecifier = new MatchNoneThornhillItemSpecifier();
			}
			
			if(fHelper == null) {
				fHelper = new TypeViewerHelper(uiServices, genericServices, DataDrivenTypeViewer.this);				
			}
		}		
	}
		
	/*-------------  Interface ITypeViewer  ------------*/

		

	public void displayItem(final IThornhillItem item, final HistoricalQueryRange historicalRange) throws ConnectionException { 
		
		// An invalid viewer keeps showing only its error text; nothing is built or redrawn for it.
		if(!fIsValid) {
			return;
		}
		
		// Never true on the first call, because fCurrentItem starts null and a range must also
		// match the previous one.
		if(item.equals(fCurrentItem) && historicalRange.equals(fCurrentQueryRange)) {
			// same item and range: redraw the existing type view in place
			try {
				fBuilder.redrawTypeView(historicalRange);
				resetGraphSelection(fCurrentFigure);
				
				final TypeViewTreeNode topNode = fBuilder.getTopLevelTreeNode();
				
				// Index 0 holds the previous centre view, since it was added before the status
				// bar; the status bar is added again afterwards so it stays at the bottom.
				if(fContainer.getComponentCount() > 0) {
					fContainer.remove(0);
				}
				
				fContainer.add(topNode.getJComponent());
				fContainer.add(fStatusBar, BorderLayout.SOUTH);
			} catch(BadDocumentException bde) {
				// A failed redraw disables the viewer, and fCurrentQueryRange keeps its previous
				// value.
				fIsValid = false;
				handleBadDocumentException(bde);
				return;
			}

			fCurrentQueryRange = historicalRange;
			
			// Lays the container out again because its children were just replaced.
			fContainer.revalidate();
		} else { 
			reconstructTypeView(item, historicalRange);
			resetGraphSelection(fCurrentFigure);
		}
		
	}

	/**
	 * Records the item and range first, then derives a metric prefix from the item's kind,
	 * replaces the builder and installs its root component above the status bar.
	 */
	private void reconstructTypeView(final IThornhillItem item, final HistoricalQueryRange historicalRange) {
		// start anew
		reset();
		
		
		fCurrentItem = item;
		fCurrentQueryRange = historicalRange;
		
		// A metric path supplies its own prefix, a metric supplies its metric's prefix, and an
		// agent supplies its agent name with an empty agent metric prefix.
		MetricPrefix prefix = null;
		if(item instanceof ThornhillMetricPath) {
			ThornhillMetricPath path = (ThornhillMetricPath) item;
			prefix = path.getMetricPrefix();
		} else if(item instanceof ThornhillMetric) {
			ThornhillMetric metric = (ThornhillMetric) item;
			prefix = metric.getMetric().getMetricPrefix();
		} else if(item instanceof ThornhillAgent) {
			try {
				ThornhillAgent agent = (ThornhillAgent) item;
				prefix = MetricPrefix.getMetricPrefix(agent.getAgentName(), AgentMetricPrefix.getAgentMetricPrefix(""));
			} catch(BadlyFormedNameException shouldNeverHappen) {
				fHelper.getFeedback().error(shouldNeverHappen);
			}
		} else {
			// Any other kind of item stops here, leaving the container empty after reset.
			fHelper.getFeedback().error(Messages.getString("DataDrivenTypeViewer.NotAgentOrPathError"));
			return; // exit!!
		}
		
		// The old builder is closed before it is dropped so that it does not outlive its view.
		if(fBuilder != null) {
			fBuilder.close();
		}
		
		fBuilder = new TypeViewerBuilder(fTypeViewerSet, fHelper, prefix, fElement, historicalRange, item, this);
	
		try {
			final JComponent rootComponent = fBuilder.getRootComponent();
			fContainer.add(rootComponent, BorderLayout.CENTER);
			fContainer.add(fStatusBar, BorderLayout.SOUTH);
			fIsValid = true;
		} catch(BadDocumentException bde) {
			// Marks the viewer invalid and replaces the content with the error text.
			handleBadDocumentException(bde);
		}
	}

	/**
	 * If a tracked graph's first figure equals the previous figure, that graph alone has its
	 * selection set to it; otherwise, with exactly one graph, that graph's selection is reset and
	 * its first figure recorded, and with zero or several graphs every selection is cleared and no
	 * figure is remembered.
	 */
	private void resetGraphSelection(final Figure currentFigure) {

		Collection<ThornhillPreviewDrawingViewGraph> graphList = fBuilder.getTrackedGraphs().values();
		
		if(currentFigure != null) {
			for(ThornhillPreviewDrawingViewGraph graph: graphList) {
				// Only each graph's first figure is compared; figures() is called once to test for
				// a figure and again to fetch it.
				if (graph.drawing().figures().hasMoreElements()) {
					final Figure graphFigure = graph.drawing().figures().nextFigure();
					if(graphFigure.equals(currentFigure)) {
						graph.clearSelection();
						graph.addToSelection(graphFigure);
						fCurrentFigure = graphFigure;
						return;
					}
				}
			}
		}
		
		// E.g. two tracked graphs and no match: both are cleared and fCurrentFigure becomes null.
		if(graphList.size() != 1) {
			for(ThornhillPreviewDrawingViewGraph graph: graphList) {
				graph.clearSelection();
			}
			fCurrentFigure = null;
		} else {
			ThornhillPreviewDrawingViewGraph graph = graphList.iterator().next();
			if (graph.drawing().figures().hasMoreElements()) {
				graph.resetSelection();
				fCurrentFigure = graph.drawing().figures().nextFigure();
			}
		}
	}

	public Component getComponent() {
		return fContainer;
	}

	public String getName() {
		return fName;
	}	

	/**
	 * Tab order as read from the type viewer's "tab-order" attribute.
	 */
	public float getTabOrder() { 
		return fTabOrder; 
	}	
	
	public boolean isEnabled() {
		return fIsValid;
	}	
	
	/**
	 * We check only to see if the thornhill item matches-any of the data-driven type views 
	 * thornhill specified kind of items
	 */
	public boolean isSupported(final IThornhillItem item) {
		// Uses the specifier fixed at construction, so an invalid viewer answers with the
		// match-none fallback.
		return fSupportedItemsSpecifier.matchesThornhillItem(item);
	}	

	public void reset() {
		// Clears the Swing content and the helper but leaves the builder open; teardown closes the
		// builder separately.
		fContainer.removeAll();
		fHelper.reset();
	}

	public void teardown() {
		// Closes the builder before the reset and the helper teardown, and drops it so that it is
		// not closed twice.
		if(fBuilder != null) {
			fBuilder.close();
		}
		
		fBuilder = null;
		
		reset();
		fHelper.teardown();
	}
	
	/*-------------  Others  ------------*/
	
	private void handleBadDocumentException(BadDocumentException bde) {
		// Marks the viewer invalid and swaps the whole container content for a word-wrapping text
		// area with the display message; the log gets the exception message and, when present, the
		// bad element's name and attributes.
		final Element element = bde.getBadElement();
		final IModuleFeedbackChannel out = fHelper.getFeedback();
		
		fIsValid = false;
		fContainer.removeAll();				
		
		JTextArea textArea = new JTextArea( Messages.getString("DataDrivenTypeViewer.DocumentError") + "\n" + bde.getDisplayMessage() ); //$NON-NLS-1$ //$NON-NLS-2$
		textArea.setFont(new Font("Dialog", Font.PLAIN, 12)); //$NON-NLS-1$
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true); 
		fContainer.add(textArea);
		fContainer.validate();
		
		out.error(Messages.getString("DataDrivenTypeViewer.DocumentError_Log") + bde.getMessage());
		if(element != null) {
			out.error(element.getNodeName() + ": " + element.getAttributes());
		}
	}
	

	public String getID() {
		return fID;
	}


	public boolean isValid() {
		return fIsValid;
	}


	public IThornhillItemSpecifier getSupportedItems() {
		return fSupportedItemsSpecifier;
	}


	/**
	 * The same panel that sits below the view, exposed through IHistoricalRangeStatusBar.
	 */
	public IHistoricalRangeStatusPanel getStatusPanel() {
		return fStatusBar;
	}
	
}
