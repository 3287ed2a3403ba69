/*
 * Turns one type viewer element into a tree of Swing components for one item by sending each
 * element's tag name to a builder registered in the constructor; several builders are also handed
 * this object. getRootComponent builds the tree once and caches its top node. redrawTypeView
 * passes a new historical range to every builder and then builds the tree or walks it children
 * first. Graphs and alert figures are registered through addTrackedGraphViewer and
 * addAlertedFigure; close tears the tree down and empties both, so the next getRootComponent
 * builds afresh.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.jhotdraw.ThornhillPreviewDrawingViewGraph;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.AComponentBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.AlertThresholdToggleBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.AlertedGraphBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.GraphBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.LabelBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.MetricValueLabelBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.MetricValueTextAreaBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.PanelBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.SelectedNodeLabelBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.SelectedNodeTextAreaBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.SplitPaneBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.TabbedPaneBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.TrafficLightBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table.ApplicationAgentMetricDataTableBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table.EventDataTableBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.table.MetricDataTableBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.ui.dataviewer.AMetricViewerFigure;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.util.xml.XMLAssistant;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * Builds the components of one type viewer element for one item: each element of the document is
 * built by the component builder named like it; a "Component" element stands for the
 * ComponentDefinition its "type" names. Keeps the tree of what it built, the graphs by their
 * element and the figures that show alert thresholds.
 */
public class TypeViewerBuilder
{
	private final TypeViewerSet fTypeViewerSet;
	private final TypeViewerHelper fHelper;
	private final Element fElement;
	/**
	 * Not final because redrawTypeView replaces it; null counts as live in isLive.
	 */
	private HistoricalQueryRange fHistoricalRange;
	private final DataDrivenTypeViewer fTypeViewer;

	/** the component builders by the element name they build */
	private final Map<String, AComponentBuilder> fBuilders = new HashMap<String, AComponentBuilder>();
	/**
	 * Insertion order is kept, so getTrackedGraphs iterates graphs in the order they were added.
	 */
	private final Map<Element, ThornhillPreviewDrawingViewGraph> fTrackedGraphs = new LinkedHashMap<Element, ThornhillPreviewDrawingViewGraph>();
	/**
	 * Each entry is cast to AMetricViewerFigure in setHideAlertThresholds; nulls are never added.
	 */
	private final List<Figure> fAlertedFigures = new ArrayList<Figure>();
	/**
	 * Null until the first successful build and again after close; non-null means the tree exists.
	 */
	private TypeViewTreeNode fTopLevelTreeNode;

	public TypeViewerBuilder(TypeViewerSet typeViewerSet, TypeViewerHelper helper, MetricPrefix prefix, Element typeViewerElement,
			HistoricalQueryRange historicalRange, IThornhillItem selectedItem, DataDrivenTypeViewer typeViewer)
	{
		fTypeViewerSet = typeViewerSet;
		fHelper = helper;
		fElement = typeViewerElement;
		fHistoricalRange = historicalRange;
		fTypeViewer = typeViewer;

		// Every builder gets the same helper, range, prefix and item, so all components of one
		// viewer show the same data context.
		addBuilder(new PanelBuilder(helper, historicalRange, prefix, selectedItem, this));
		addBuilder(new SplitPaneBuilder(helper, historicalRange, prefix, selectedItem, this));
		addBuilder(new TabbedPaneBuilder(helper, historicalRange, prefix, selectedItem, this));
		addBuilder(new LabelBuilder(helper, historicalRange, prefix, selectedItem));
		addBuilder(new GraphBuilder(helper, historicalRange, prefix, selectedItem, this));
		addBuilder(new AlertedGraphBuilder(helper, historicalRange, prefix, selectedItem, this));
		addBuilder(new AlertThresholdToggleBuilder(helper, historicalRange, prefix, selectedItem, this));
		addBuilder(new TrafficLightBuilder(helper, historicalRange, prefix, selectedItem));
		addBuilder(new MetricDataTableBuilder(helper, historicalRange, prefix, selectedItem, this));
		addBuilder(new ApplicationAgentMetricDataTableBuilder(helper, historicalRange, prefix, selectedItem, this));
		addBuilder(new EventDataTableBuilder(typeViewerSet, helper, historicalRange, prefix, selectedItem));
		addBuilder(new SelectedNodeLabelBuilder(helper, historicalRange, prefix, selectedItem));
		addBuilder(new SelectedNodeTextAreaBuilder(helper, historicalRange, prefix, selectedItem));
		// The two MetricValueLabelBuilders differ only in their flag; both stay registered only if
		// getType gives a different name for each flag, since a repeated type replaces the earlier
		// builder.
		addBuilder(new MetricValueLabelBuilder(helper, historicalRange, prefix, selectedItem, false));
		addBuilder(new MetricValueLabelBuilder(helper, historicalRange, prefix, selectedItem, true));
		addBuilder(new MetricValueTextAreaBuilder(helper, historicalRange, prefix, selectedItem));
	}

	private void addBuilder(AComponentBuilder builder)
	{
		// Keyed by the element name the builder handles; a second builder with the same type
		// overwrites the first.
		fBuilders.put(builder.getType(), builder);
	}

	/**
	 * Builds the type viewer's component (its first child element that is no Title) the first
	 * time, and returns it.
	 */
	public JComponent getRootComponent() throws BadDocumentException
	{
		// If building throws, the node stays null and the next call tries again.
		if (fTopLevelTreeNode == null)
		{
			List<?> children = componentElements(fElement);
			// A viewer holding only a Title, or nothing, has no component to show and is rejected.
			if (children.isEmpty())
			{
				throw new BadDocumentException(Messages.getString("TypeViewerBuilder.MissingComponentError_Log"),
						Messages.getString("TypeViewerBuilder.MissingComponentError"), fElement);
			}
			// Only the first non-Title child is built; any later siblings are ignored here.
			fTopLevelTreeNode = getComponent((Element) children.get(0));
		}
		return fTopLevelTreeNode.getJComponent();
	}

	/**
	 * Drops Title elements so only component elements remain; for children Title, Panel, Graph the
	 * result is [Panel, Graph] and the root is the Panel.
	 */
	private static List<?> componentElements(Element element)
	{
		List<?> all = XMLAssistant.getDirectDescendentElementsByTagName(element, "*");
		List<Object> components = new ArrayList<Object>();
		for (Object child : all)
		{
			if (!((Element) child).getTagName().equals(Schema.Elements.kTitle))
			{
				components.add(child);
			}
		}
		return components;
	}

	/**
	 * Builds the element with the builder of its name; a "Component" element is built from its
	 * definition.
	 */
	public TypeViewTreeNode getComponent(Element element) throws BadDocumentException
	{
		// A Component element is swapped for the first non-Title child of the definition its type
		// names, looked up first in this set's namespace and then as written.
		Element content = element;
		if (Schema.Elements.kComponent.equals(element.getTagName()))
		{
			content = fTypeViewerSet.getComponentDefinition(element);
		}
		AComponentBuilder builder = fBuilders.get(content.getTagName());
		if (builder == null)
		{
			// The error names the tag and points at the element actually looked up, which is the
			// definition's child when it came through a Component.
			throw new BadDocumentException(MessageFormat.format(Messages.getString("TypeViewerBuilder.UnknownComponentError_Log"), content.getTagName()),
					MessageFormat.format(Messages.getString("TypeViewerBuilder.UnknownComponentError"), content.getTagName()), content);
		}
		return builder.createComponent(content);
	}

	public TypeViewTreeNode getTopLevelTreeNode()
	{
		return fTopLevelTreeNode;
	}

	/**
	 * Shows the built tree again for the range: the containers lay out their children anew and the
	 * tables redraw their graphs.
	 */
	public void redrawTypeView(HistoricalQueryRange historicalRange) throws BadDocumentException
	{
		// Stored first so isLive answers for the new range even while the redraw runs.
		fHistoricalRange = historicalRange;
		// Every builder gets the range before anything is built or redrawn, so new and redrawn
		// components use it alike.
		for (AComponentBuilder builder : fBuilders.values())
		{
			builder.setHistoricalRange(historicalRange);
		}
		if (fTopLevelTreeNode == null)
		{
			// Nothing built yet, so building the tree is the redraw.
			getRootComponent();
		}
		else
		{
			redraw(fTopLevelTreeNode);
		}
	}

	private void redraw(TypeViewTreeNode node) throws BadDocumentException
	{
		// Children are redrawn before their parent, so a container lays out children that are
		// already up to date.
		for (Object child : node.getChildren())
		{
			redraw((TypeViewTreeNode) child);
		}
		// A table node redraws its graphs through its controller instead of having its layout
		// redone.
		if (node instanceof MetricTableTreeNode)
		{
			((MetricTableTreeNode) node).getController().redrawGraphs();
		}
		else if (!node.getChildren().isEmpty())
		{
			// A container's layout is redone by the builder registered for its element's tag;
			// leaves that are not tables are left untouched.
			fBuilders.get(node.getElement().getTagName()).redoLayout(node);
		}
	}

	public void addTrackedGraphViewer(Element element, ThornhillPreviewDrawingViewGraph graph)
	{
		// A second graph for the same element replaces the first.
		fTrackedGraphs.put(element, graph);
	}

	/**
	 * @return the graphs built, by the element each was built from
	 */
	public Map<Element, ThornhillPreviewDrawingViewGraph> getTrackedGraphs()
	{
		// Returns the map itself, not a copy, so callers see later additions and the clearing done
		// by close.
		return fTrackedGraphs;
	}

	/**
	 * @param figure a graph that shows alert thresholds (null when the graph could not be built)
	 */
	public void addAlertedFigure(Figure figure)
	{
		// Null figures are skipped so the cast loop in setHideAlertThresholds never meets one.
		if (figure != null)
		{
			fAlertedFigures.add(figure);
		}
	}

	/**
	 * Hides or shows the alert thresholds on every alerted graph.
	 */
	public void setHideAlertThresholds(boolean hide)
	{
		// Each failure, including a failed cast, is reported through the helper's feedback and the
		// loop goes on, so one bad figure does not stop the others.
		for (Figure figure : fAlertedFigures)
		{
			try
			{
				((AMetricViewerFigure) figure).setHideThresholdValues(hide);
			}
			catch (Exception e)
			{
				fHelper.getFeedback().error(e);
			}
		}
	}

	public DataDrivenTypeViewer getTypeViewer()
	{
		return fTypeViewer;
	}

	public boolean isLive()
	{
		// Without a range the viewer shows live data; otherwise the range decides.
		return fHistoricalRange == null || fHistoricalRange.isLive();
	}

	/**
	 * Releases what the built tree holds (graph figures, metric subscriptions).
	 */
	public void close()
	{
		// The tree is torn down only when it was built, then forgotten so getRootComponent
		// rebuilds it.
		if (fTopLevelTreeNode != null)
		{
			tearDown(fTopLevelTreeNode);
			fTopLevelTreeNode = null;
		}
		// Cleared even when no tree was built, so no figure or graph from this build survives
		// close.
		fTrackedGraphs.clear();
		fAlertedFigures.clear();
	}

	/**
	 * Children are torn down before their parent, so a node releases its resources only after
	 * everything below it has released theirs.
	 */
	private static void tearDown(TypeViewTreeNode node)
	{
		for (Object child : node.getChildren())
		{
			tearDown((TypeViewTreeNode) child);
		}
		node.tearDown();
	}
}
