/*
 * Shows a cluster configuration from an APMStatusModel as a Tom Sawyer graph inside a Swing panel.
 * The graph has one base node for the configured host and port and, when the configuration is MOM
 * or CDV, one node per connected collector, each joined to the base node by an edge. The panel
 * registers itself as a model change listener. Each callback is posted to the Swing event thread
 * and, under the shared fUpdateInProgress lock, either rebuilds the whole graph or adds, removes
 * or re-images nodes, then reruns a circular layout and fits the drawing. Canvas selection changes
 * feed a list of IMapSelectionListener objects, and a timer selects the base node after a rebuild.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.tomsawyer.canvas.swing.TSBaseSwingCanvasPreferenceTailor;
import com.tomsawyer.graphicaldefinition.TSGraphicalDefinition;
import com.tomsawyer.graphicaldrawing.TSEGraph;
import com.tomsawyer.graphicaldrawing.TSEGraphManager;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEImage;
import com.tomsawyer.graphicaldrawing.builder.TSEdgeBuilder;
import com.tomsawyer.graphicaldrawing.builder.TSNodeBuilder;
import com.tomsawyer.graphicaldrawing.event.TSEEventManager;
import com.tomsawyer.graphicaldrawing.event.TSESelectionChangeListener;
import com.tomsawyer.graphicaldrawing.ui.TSEdgeUI;
import com.tomsawyer.graphicaldrawing.ui.composite.TSCompositeEdgeUI;
import com.tomsawyer.graphicaldrawing.ui.composite.TSCompositeNodeUI;
import com.tomsawyer.graphicaldrawing.ui.composite.TSUIHelper;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSBendPointsUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSConditionalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSGroupUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSImageUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSOvalUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSPolygonUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSSplitterUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSStraightPathUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSTargetArrowUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSTextUIElement;
import com.tomsawyer.graphicaldrawing.ui.composite.element.TSUIElementPoint;
import com.tomsawyer.graphicaldrawing.ui.composite.style.TSUIStyleConstants;
import com.tomsawyer.interactive.service.TSEAllOptionsServiceInputData;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.interactive.swing.TSSwingCanvasPreferenceTailor;
import com.tomsawyer.interactive.swing.viewing.tool.TSViewingToolHelper;
import com.tomsawyer.interactive.tool.TSToolManager;
import com.tomsawyer.licensing.TSLicenseManager;
import com.tomsawyer.service.TSServiceOutputData;
import com.tomsawyer.service.layout.TSCircularLayoutInputTailor;
import com.tomsawyer.service.layout.TSLayoutInputTailor;
import com.tomsawyer.service.layout.client.TSApplyLayoutResults;
import com.tomsawyer.service.layout.client.TSLayoutProxy;
import com.dorratra.apm.monitor.ClusterConfig;
import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.apm.monitor.EMMode;
import com.dorratra.apm.monitor.SystemHealthStatus;
import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.APMStatusModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.interfaces.IClusterModelChangeListener;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces.IMapSelectionListener;
import com.dorratra.introscope.ui.feedbackui.Activator;
import com.dorratra.introscope.ui.feedbackui.Messages;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.osgi.framework.ServiceReference;

public class APMStatusMap extends JPanel implements IClusterModelChangeListener
{
	/**
	 * Source of the cluster configuration; the rebuild task reads it again at run time rather than
	 * using the argument it was posted with.
	 */
	private APMStatusModel fapmStatusModel;

	private TSEGraphManager fGraphManager;

	private TSSwingCanvas fCanvas;

	private TSLayoutProxy fLayoutProxy;

	private TSEAllOptionsServiceInputData fInputData;

	private JPanel fNorthPanel;

	private JPanel fCenterPanel;

	private JPanel fMainPanel;
	
	/**
	 * Obtained from the bundle's OSGi service registry in the constructor, before initImages reads
	 * images from it.
	 */
	private ImageBroker fImageBroker; 

	/**
	 * The shared MapSelectionListener is built around this same list, so listeners added or
	 * removed here take effect without registering anything on the canvas again.
	 */
	private List<IMapSelectionListener> fMapSelectionListeners;

	private TSESelectionChangeListener fMapSelectionListener;

	private TSNodeBuilder fNodeBuilder;

	private TSEdgeBuilder fEdgeBuilder;

	/**
	 * Collector nodes switch between this image and kAFEEDBACK_EM, and the base node between the
	 * two MOM_STANDALONE images, chosen by system health.
	 */
	private TSEImage kNORMAL_EM;

	private TSEImage kAFEEDBACK_EM;

	private TSEImage kMOM_STANDALONE_EM_NORMAL;

	private TSEImage kMOM_STANDALONE_EM_ACTIVE;

	/**
	 * The configuration currently drawn; populateDrawing compares it by reference to skip repeat
	 * rebuilds, and addNodesToMap uses its host and port to find the base node.
	 */
	private ClusterConfig fClusterConfig;

	/**
	 * Last collector reported by a selection change; deleteNodesFromMap clears it when that
	 * collector is removed, and updateSelection then falls back to the base node.
	 */
	private CollectorInfo fSelectedCollectorInfo;

	/**
	 * Lock object shared by the rebuild task and the three incremental update tasks, so one graph
	 * change finishes before the next begins.
	 */
	private Object fUpdateInProgress;

	/**
	 * State codes passed to updateMap to choose between adding, removing and re-imaging nodes.
	 */
	private static final int kAdded = 0;

	private static final int kRemoved = 1;

	private static final int kChanged = 2;

	/**
	 * Values stored under the "NodeType" attribute that tell collector nodes from the base node;
	 * they are compared ignoring case.
	 */
	private static final String kCollector = "Collector";

	private static final String kBaseEM = "BaseEM";

	private static final String kNodeType = "NodeType";

	/**
	 * Upper bound on canvas zoom, set by applyCanvasOptions after every full layout and every
	 * incremental update.
	 */
	private static final double kMAX_ZOOM_LEVEL = 1.5;
	
	/**
	 * Null until the first rebuild replaces it with a fresh false flag. The selection listener,
	 * SelectionAction and selectBaseNode all do nothing with it while it is null, and it becomes
	 * true once a selection is reported or the base node is selected.
	 */
	private AtomicBoolean fIsIntialSelectionDone;

	/**
	 * APMStatusMap Constructor: Initializes the drawing component with the input
	 * model. If the model already holds a cluster configuration, the map is drawn
	 * right away; later changes to the collectors are received as model events.
	 * 
	 * @param model
	 *            , controller associated with the APM Status Bar. Exposes the events
	 *            for various operations on collector status
	 * 
	 */
	public APMStatusMap(APMStatusModel model)
	{
		fapmStatusModel = model;
		// The service reference comes from this bundle's context; the broker must be resolved here
		// because initImages uses it.
		ServiceReference serviceReference = Activator.getDefault().getBundle().getBundleContext().getServiceReference( ImageBroker.class.getName() );
		fImageBroker = (ImageBroker) Activator.getDefault().getBundle().getBundleContext().getService( serviceReference );
		fMapSelectionListeners = new ArrayList<IMapSelectionListener>();
		// The canvas listener gets the list object itself, so listeners added later, including the
		// one at the end of this constructor, are seen.
		fMapSelectionListener = new MapSelectionListener(fMapSelectionListeners);

		fUpdateInProgress = new Object();

		initLicense();
		initImages();
		initBuilder();
		// initUI creates fCanvas, which configureTools, the accessibility calls and the keyboard
		// helper below all use, so it must run before them.
		initUI();
		configureTools();
		
		AccessibilityUtils.setWilyOnFocusBorder(this);
		AccessibilityUtils.setWilyOnFocusBorder(this, fCanvas, false);
		AccessibilityUtils.setAccessibleName(this, "");
		final KeyBoardActionHelper kListener = new KeyBoardActionHelper(fCanvas);
		addKeyListener(kListener);
		// On focus gain the panel and its title row get an accessible name and the keyboard helper
		// is asked to pick a node; on focus loss its navigation is reset.
		addFocusListener(new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				AccessibilityUtils.setAccessibleName(fNorthPanel, Messages.getString("APMStatusmap.Tomsawyer.Panel.Name"));
				getAccessibleContext().setAccessibleName(Messages.getString("APMStatusmap.Tomsawyer.Panel.Name"));
				kListener.initSelectedNode();
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				kListener.resetNavigation();
			}
		});

		// Registering first means a configuration that arrives later reaches
		// noticeInitialClusterConfiguration, while one already present is drawn here. Both paths
		// go through populateDrawing, whose reference check drops a second delivery of the same
		// object.
		fapmStatusModel.addModelChangeListener(this);
		if (fapmStatusModel.getClusterConfig() != null)
		{
			populateDrawing(fapmStatusModel.getClusterConfig());
		}

		// Records every reported selection and marks the initial selection done, which stops
		// SelectionAction's retries at its next tick.
		fMapSelectionListeners.add(new IMapSelectionListener()
		{

			@Override
			public void noticeSelectionChange(CollectorInfo collectorModel)
			{
				fSelectedCollectorInfo = collectorModel;
				if (fIsIntialSelectionDone != null && !fIsIntialSelectionDone.get())
				{
					fIsIntialSelectionDone.set(true);
				}
			}
		});
	}

	private void initLicense()
	{
		// The license user name is taken from the JVM's user.name property before the licensing
		// call below; this runs before initUI creates any graph object.
		TSLicenseManager.setUserName(System.getProperty("user.name"));
		TSLicenseManager.axSuzszgQomlyiri();

	}

	private void initImages()
	{
		// Each broker image is wrapped as a TSEImage so a node can hold it in its "Image_Path"
		// attribute, which the node style draws.
		kNORMAL_EM = new TSEImage(fImageBroker.getImage("Normal_EM_Map_Icon"));
		kAFEEDBACK_EM = new TSEImage(fImageBroker.getImage("active_EM_Map_Icon"));
		kMOM_STANDALONE_EM_ACTIVE = new TSEImage(fImageBroker.getImage("feedbackUI_Active_MOM_Icon"));
		kMOM_STANDALONE_EM_NORMAL = new TSEImage(fImageBroker.getImage("feedbackUI_Normal_MOM_Icon"));
	}

	private void initUI()
	{
		BorderLayout bLayout = new BorderLayout();
		this.setLayout(bLayout);

		// fInputData is bound to this graph manager and reused for every later layout run.
		fGraphManager = new TSEGraphManager();
		fCanvas = new TSSwingCanvas(fGraphManager);
		fLayoutProxy = new TSLayoutProxy();

		fInputData = new TSEAllOptionsServiceInputData(fGraphManager);

		fCenterPanel = new JPanel();
		fCenterPanel.setLayout(new BorderLayout());
		fCenterPanel.add(fCanvas, BorderLayout.CENTER);
		add(fCenterPanel, BorderLayout.CENTER);
		fCenterPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

		fNorthPanel = new JPanel();
		JLabel label = new JLabel(Messages.getString("APMSStatuMap.MapName"));
		Font labelFont = new Font("SansSerif", Font.BOLD, 12);

		// The bold 12-point font is applied only outside the VPAT style; otherwise the label keeps
		// its default font.
		if (!AccessibilityUtils.isVpatStyle())
		{
			label.setFont(labelFont);
		}
		GridBagLayout gbl = new GridBagLayout();
		fNorthPanel.setLayout(gbl);
		// One cell at column 0, row 0, anchored west and stretched horizontally with weight 1,
		// with 6-pixel top and left insets.
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 3, 3), 0, 0);

		fNorthPanel.add(label, gc);

		add(fNorthPanel, BorderLayout.NORTH);

		fCanvas.addHierarchyBoundsListener(new HierarchyBoundsAdapter()
		{
			@Override
			public void ancestorResized(HierarchyEvent resizeEvent)
			{
				// The refit is deferred with invokeLater so it runs after the current resize event
				// has been handled.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						fCanvas.fitInCanvas(true);
					}
				});
			}
		});
		getAccessibleContext().setAccessibleName(Messages.getString("APMStatusMap.TitleName"));
	}

	protected void initBuilder()
	{
		// Nodes and edges created through the graph manager take these styles once buildMap
		// installs the builders; the resizability value is passed as is.
		fNodeBuilder = new TSNodeBuilder(getNodeStyle());
		fNodeBuilder.setResizability(3);
		fEdgeBuilder = new TSEdgeBuilder(getEdgeStyle());
		// This black "Color" attribute is what the edge style's "<Color>" reference reads for
		// unselected edges.
		fEdgeBuilder.setAttribute("Color", TSEColor.black);

	}

	protected void populateDrawing(final ClusterConfig clusterConfig)
	{
		// Posts the rebuild to the event thread, so callers return before the map is drawn.
		Runnable buildStatusMapTask = new Runnable()
		{
			public void run()
			{
				synchronized (fUpdateInProgress)
				{
					// A reference comparison, so posting the object already drawn does nothing,
					// for example when the constructor and noticeInitialClusterConfiguration
					// deliver the same configuration.
					if (fClusterConfig != clusterConfig)
					{
						// Reads the model rather than the argument, so the configuration current
						// when the task runs is the one drawn.
						fClusterConfig = fapmStatusModel.getClusterConfig();
						buildMap();
						layoutDrawing();
						// A fresh false flag after each rebuild lets triggerInitialSelection
						// select the new base node.
						fIsIntialSelectionDone = new AtomicBoolean(false);
						fCanvas.fitInCanvas(true);
					}
				}
			}
		};
		SwingUtilities.invokeLater(buildStatusMapTask);

	}

	protected TSCompositeNodeUI getNodeStyle()
	{
		final TSCompositeNodeUI nodeUI = new TSCompositeNodeUI();

		TSGroupUIElement rootElement = new TSGroupUIElement("root");

		// The proportional values run from -0.5 to 0.5 across and from 0.5 to -0.5 down with zero
		// constant offsets, so the image spans the whole node box.
		double leftProportional = -0.50;
		double leftConstant = 0.0;
		double topProportional = .5;
		double topConstant = 0.0;
		double rightProportional = .5;
		double rightConstant = 0.0;
		double bottomProportional = -.50;
		double bottomConstant = 0.0;
		TSImageUIElement imageElement = new TSImageUIElement("image", new TSUIElementPoint(leftProportional,
				leftConstant, topProportional, topConstant), new TSUIElementPoint(rightProportional, rightConstant,
				bottomProportional, bottomConstant));
		// "<Image_Path>" resolves to the node attribute of that name, which buildMap and the
		// update methods set to one of the four TSEImages.
		nodeUI.getStyle().setProperty(imageElement, TSUIStyleConstants.IMAGE, "<" + "Image_Path" + ">");
		nodeUI.getStyle().setProperty(imageElement, TSUIStyleConstants.INTERPOLATION_ENABLED, new Boolean(true));
		nodeUI.getStyle().setProperty(imageElement, TSUIStyleConstants.TIGHT_IMAGE_PERCENT, 100);

		// Text element showing the node tag, with wrapping enabled.
		TSTextUIElement textElement = new TSTextUIElement("text", "$tag()", new TSUIElementPoint(-.5, 0.0, .5, 0.0),
				new TSUIElementPoint(.5, 0.0, -.5, 0.0));

		nodeUI.getStyle().setProperty(textElement, TSUIStyleConstants.TEXT_WRAP_ENABLED, new Boolean(true));
		nodeUI.getStyle().setProperty(textElement, TSUIStyleConstants.ANTI_ALIASING_ENABLED, Boolean.valueOf("true"));

		// The splitter lays out the text and image elements together; the fixed-location value set
		// below is passed as is.
		TSSplitterUIElement splitterElement = new TSSplitterUIElement("splitter", textElement, imageElement);
		// "<Text_Font>" reads the per-node font attribute, which the map code sets to SansSerif at
		// size 10.
		nodeUI.getStyle().setProperty(textElement, TSUIStyleConstants.TEXT_FONT, "<" + "Text_Font" + ">");
		nodeUI.getStyle().setProperty(splitterElement, TSUIStyleConstants.FIXED_ELEMENT_LOCATION, 2);

		rootElement.addElement(splitterElement);

		// selection decoration is read from the library's partial .xml resource
		try
		{
			// If the resource cannot be loaded, the stack trace is printed and nodes are drawn
			// without the selection decoration.
			rootElement.addElement(TSUIHelper.loadUIElementTree(
					TSGraphicalDefinition.class.getResource("resources/partial/selection.xml"), nodeUI.getStyle(),
					null, TSGraphicalDefinition.class));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		nodeUI.setRootElement(rootElement);
		return nodeUI;
	}

	private TSEdgeUI getEdgeStyle()
	{
		// draw a line & arrow for the edge.
		TSCompositeEdgeUI edgeUI = new TSCompositeEdgeUI();
		TSGroupUIElement rootElement = new TSGroupUIElement("root");

		TSStraightPathUIElement path = new TSStraightPathUIElement("edge");
		// Selected edges use a fixed color; otherwise "<Color>" reads the edge attribute that
		// initBuilder sets to black.
		edgeUI.getStyle().setProperty(path, TSUIStyleConstants.LINE_COLOR,
				"$if($drawSelected(), 84 141 212, <Color>)");
		rootElement.addElement(path);

		TSTargetArrowUIElement targetArrow = new TSTargetArrowUIElement("targetArrow");
		TSPolygonUIElement filledTriangle = new TSPolygonUIElement("filledTriangle");
		// The arrowhead outline uses four distinct points in proportional coordinates, with the
		// first repeated at the end to close it.
		filledTriangle.getPoints().add(new TSUIElementPoint(-0.5, 0.0, 0.5, 0.0));
		filledTriangle.getPoints().add(new TSUIElementPoint(0.5, 0.0, 0.0, 0.0));
		filledTriangle.getPoints().add(new TSUIElementPoint(-0.5, 0.0, -0.5, 0.0));
		filledTriangle.getPoints().add(new TSUIElementPoint(0.0, 0.0, 0.0, 0.0));
		filledTriangle.getPoints().add(new TSUIElementPoint(-0.5, 0.0, 0.5, 0.0));
		edgeUI.getStyle().setProperty(filledTriangle, TSUIStyleConstants.FILL_COLOR,
				"$if($drawSelected(), 84 141 212, <Color>)");
		edgeUI.getStyle().setProperty(filledTriangle, TSUIStyleConstants.ANTI_ALIASING_ENABLED, new Boolean(true));
		edgeUI.getStyle().setProperty(filledTriangle, TSUIStyleConstants.LINE_WIDTH, new Integer(0));
		edgeUI.getStyle().setProperty(path, TSUIStyleConstants.ANTI_ALIASING_ENABLED, new Boolean(true));
		targetArrow.setChild(filledTriangle);
		rootElement.addElement(targetArrow);

		// bend points, drawn only while the edge is selected
		TSBendPointsUIElement bends = new TSBendPointsUIElement("bends");
		TSOvalUIElement bend = new TSOvalUIElement("bend",
				new TSUIElementPoint(-.5, 0.0, .5, 0.0), new TSUIElementPoint(
						.5, 0.0, -.5, 0.0));
		bends.setChild(bend);
		edgeUI.getStyle().setProperty(bend, TSUIStyleConstants.FILL_COLOR, "84 141 212");
		edgeUI.getStyle().setProperty(bend, TSUIStyleConstants.LINE_WIDTH, new Integer(0));
		edgeUI.getStyle().setProperty(bend, TSUIStyleConstants.ANTI_ALIASING_ENABLED, new Boolean(true));
		TSConditionalUIElement ifSelected = new TSConditionalUIElement("ifSelected", "$drawSelected()");
		ifSelected.setIfElement(bends);
		rootElement.addElement(ifSelected);

		edgeUI.setRootElement(rootElement);

		return edgeUI;
	}

	private void buildMap()
	{
		// The builders are installed before any addNode call so each new node and edge gets the
		// composite styles.
		fGraphManager.setNodeBuilder(fNodeBuilder);
		fGraphManager.setEdgeBuilder(fEdgeBuilder);
		TSEGraph graph = (TSEGraph) fGraphManager.getMainDisplayGraph();
		// The node list is copied first because removing nodes from the live list while iterating
		// it would disturb the loop.
		for (Object oldNode : new ArrayList(graph.nodes()))
		{
			graph.remove((TSENode) oldNode);
		}
		TSEEventManager eventManager = (TSEEventManager) fGraphManager.getEventManager();
		// Coalescing is switched off for the build and restored to its earlier value at the end.
		boolean wasCoalscing = eventManager.isCoalesce();
		eventManager.setCoalesce(false);
		// Only a MOM or CDV configuration gets collector nodes; any other configuration draws the
		// base node alone.
		boolean isCluster = fClusterConfig.isMOM() || fClusterConfig.isCDV();
		// The tag joins host and port, for example host "em1" and port "5001" give "em1@5001".
		String baseEM = fClusterConfig.getHost() + "@" + fClusterConfig.getPort();
		TSENode baseNode = (TSENode) graph.addNode();
		// The port is stored as a string, so a non-numeric value makes Integer.parseInt throw
		// NumberFormatException here.
		CollectorInfo baseEMObject = new CollectorInfo(fClusterConfig.getHost(), Integer.parseInt(fClusterConfig
				.getPort()));
		baseEMObject.setEmMode(EMMode.getInstance(fClusterConfig.getEMMode()));
		baseEMObject.setSystemHealth(fClusterConfig.getSystemHealthStatus());
		baseNode.setAttribute("CollectorModel", baseEMObject);
		baseNode.setAttribute("NodeType", kBaseEM);
		baseNode.setAttribute("Show_Text", Boolean.valueOf(true));
		baseNode.setTag(baseEM);
		baseNode.setAttribute("Text_Font", new Font("SansSerif", 0, 10));
		SystemHealthStatus systemHealth = baseEMObject.getSystemHealth();
		// A null health status is treated like an unhealthy one and gets the active image.
		if (systemHealth != null && systemHealth.isHealthy())
		{
			baseNode.setAttribute("Image_Path", kMOM_STANDALONE_EM_NORMAL);
		}
		else
		{
			baseNode.setAttribute("Image_Path", kMOM_STANDALONE_EM_ACTIVE);
		}

		if (isCluster)
		{
			Collection<CollectorInfo> cols = fClusterConfig.getConnectedCollectors();
			for (CollectorInfo col : cols)
			{
				TSENode colNode = (TSENode) graph.addNode();
				String colName = col.toString();
				colNode.setAttribute("CollectorModel", col);
				colNode.setAttribute("NodeType", kCollector);
				colNode.setAttribute("Show_Text", Boolean.valueOf(true));
				colNode.setTag(colName);
				colNode.setAttribute("Text_Font", new Font("SansSerif", 0, 10));
				// Healthy collectors get the normal image, all others the active-feedback image.
				if (col.getSystemHealth().isHealthy())
				{
					colNode.setAttribute("Image_Path", kNORMAL_EM);
				}
				else
				{
					colNode.setAttribute("Image_Path", kAFEEDBACK_EM);
				}
				// Each collector is linked from the base node, so the circular layout places
				// collectors around it.
				fGraphManager.addEdge(baseNode, colNode);
			}
		}
		eventManager.setCoalesce(wasCoalscing);
	}

	private void layoutDrawing()
	{
		// save the style of the layout
		TSCircularLayoutInputTailor layoutInputTailor = new TSCircularLayoutInputTailor(fInputData);
		layoutInputTailor.setGraph((TSEGraph) fGraphManager.getMainDisplayGraph());
		layoutInputTailor.setAsCurrentLayoutStyle();

		try
		{
			// save the layout operation to run
			TSLayoutInputTailor tailor = new TSLayoutInputTailor(fInputData);
			tailor.setGraphManager(fGraphManager);
			tailor.setAsCurrentOperation();

			// invoke the operation
			TSServiceOutputData outputData = new TSServiceOutputData();
			fLayoutProxy.run(fInputData, outputData);

			TSApplyLayoutResults applyResults = new TSApplyLayoutResults();
			applyResults.apply(fInputData, outputData);

		}
		catch (Exception e)
		{
			System.err.println("Layout failed. Error code: ");
		}

		TSSwingCanvasPreferenceTailor canvasPreferenceTailor = new TSSwingCanvasPreferenceTailor(
				fCanvas.getPreferenceData());
		canvasPreferenceTailor.setAutoHideScrollBars(true);
		applyCanvasOptions();
		
		// register the event listener
		registerEventListener();
	}

	protected void configureTools()
	{
		// The SelectionTool is registered as the select tool and set as both active and default
		// tool.
		TSToolManager toolManager = fCanvas.getToolManager();

		// tools
		final SelectionTool selectionTool = new SelectionTool();

		// add the tools
		TSViewingToolHelper.registerSelectTool(toolManager, selectionTool);

		toolManager.setActiveTool(selectionTool);
		toolManager.setDefaultTool(selectionTool);

	}

	protected void registerEventListener()
	{
		TSEEventManager eventManager = (TSEEventManager) fGraphManager.getEventManager();
		// Listens on the graph manager; the 2L argument is passed as is.
		eventManager.addSelectionChangeListener(fGraphManager, fMapSelectionListener, 2L);
	}

	protected void unregisterEventListener()
	{
		TSEEventManager eventManager = (TSEEventManager) fGraphManager.getEventManager();
		// Removes the same listener instance that registerEventListener adds.
		eventManager.removeSelectionChangeListener(fGraphManager, fMapSelectionListener);
	}

	public void addMapSelectionListener(IMapSelectionListener listener)
	{
		fMapSelectionListeners.add(listener);
	}

	public void removeMapSelectionListener(IMapSelectionListener listener)
	{
		fMapSelectionListeners.remove(listener);
	}

	public void setSelectedNode(CollectorInfo colModel)
	{
		// Selects each node whose collector's toString equals colModel's ignoring case and
		// deselects all others, including nodes without a CollectorModel. Event firing is off
		// meanwhile, so this programmatic selection is made without events, and colModel must not
		// be null.
		CollectorInfo model = null;
		List nodes = fGraphManager.getMainDisplayGraph().nodes();
		fGraphManager.getEventManager().setFireEvents(false);
		for (int index = 0; index < nodes.size(); index++)
		{
			TSENode node = (TSENode) nodes.get(index);
			model = (CollectorInfo) node.getAttributeValue("CollectorModel");
			if (model != null && model.toString().equalsIgnoreCase(colModel.toString()))
			{
				node.setSelected(true);
			}
			else
			{
				node.setSelected(false);
			}
		}
		fCanvas.fitInCanvas(true);
		fGraphManager.getEventManager().setFireEvents(true);

	}

	public void addNodesToMap(Collection<CollectorInfo> cols)
	{
		// Searches for the node whose collector matches the configured host (ignoring case) and
		// port; host "em1" and port "5001" match a model with host "EM1" and port 5001. If nothing
		// matches, rootNode is left as the last node visited, so only an empty graph skips the
		// additions.
		List nodes = fGraphManager.getMainDisplayGraph().nodeSet;
		TSENode rootNode = null;
		for (int index = 0; index < nodes.size(); index++)
		{
			rootNode = (TSENode) nodes.get(index);
			CollectorInfo colModel = (CollectorInfo) rootNode.getAttributeValue("CollectorModel");
			if (colModel.getHost().equalsIgnoreCase(fClusterConfig.getHost())
					&& colModel.getPort() == Integer.parseInt(fClusterConfig.getPort()))
			{
				break;
			}
		}

		if (rootNode != null)
		{
			TSEGraph graph = (TSEGraph) fGraphManager.getMainDisplayGraph();
			for (CollectorInfo col : cols)
			{
				// New collector nodes are built exactly as in buildMap, with the same attributes,
				// image choice and edge from the base node.
				TSENode colNode = (TSENode) graph.addNode();
				String colName = col.toString();
				colNode.setAttribute("CollectorModel", col);
				colNode.setAttribute("NodeType", kCollector);
				colNode.setAttribute("Show_Text", Boolean.valueOf(true));
				colNode.setTag(colName);
				colNode.setAttribute("Text_Font", new Font("SansSerif", 0, 10));
				if (col.getSystemHealth().isHealthy())
				{
					colNode.setAttribute("Image_Path", kNORMAL_EM);
				}
				else
				{
					colNode.setAttribute("Image_Path", kAFEEDBACK_EM);
				}

				fGraphManager.addEdge(rootNode, colNode);
			}
		}
	}

	public void deleteNodesFromMap(Collection<CollectorInfo> cols)
	{
		// Copied because nodes are removed from the graph inside the loop.
		List nodes = new ArrayList(fGraphManager.getMainDisplayGraph().nodeSet);
		TSEGraph graph = (TSEGraph) fGraphManager.getMainDisplayGraph();
		TSENode colNode = null;

		for (int index = 0; index < nodes.size(); index++)
		{
			colNode = (TSENode) nodes.get(index);
			CollectorInfo colModel = (CollectorInfo) colNode.getAttributeValue("CollectorModel");

			// Matching uses CollectorInfo equality through contains; removing the remembered
			// selection clears fSelectedCollectorInfo so updateSelection later selects the base
			// node.
			if (cols.contains(colModel) && colModel.equals(fSelectedCollectorInfo))
			{
				graph.remove(colNode);
				fSelectedCollectorInfo = null;
			}
			else if (cols.contains(colModel))
			{
				graph.remove(colNode);
			}

		}

	}

	private void changeNodeStatus(Collection<CollectorInfo> cols)
	{
		// For each node, every incoming collector is compared by equality; on a match the image is
		// chosen from node type and health, and the incoming CollectorInfo replaces the stored one
		// so later comparisons see the new health.
		CollectorInfo[] colsArray = cols.toArray(new CollectorInfo[0]);
		List nodes = fGraphManager.getMainDisplayGraph().nodeSet;
		TSEGraph mainDisplayGraph = (TSEGraph) fGraphManager.getMainDisplayGraph();

		TSENode colNode = null;

		for (int index = 0; index < nodes.size(); index++)
		{
			colNode = (TSENode) nodes.get(index);
			CollectorInfo colModel = (CollectorInfo) colNode.getAttributeValue("CollectorModel");
			String nodeType = (String) colNode.getAttributeValue(kNodeType);

			for (int innerIndex = 0; innerIndex < colsArray.length; innerIndex++)
			{
				CollectorInfo tempCol = colsArray[innerIndex];

				if (tempCol.equals(colModel))
				{
					if (nodeType.equalsIgnoreCase(kCollector) && tempCol.getSystemHealth().isHealthy())
					{
						colNode.setAttribute("Image_Path", kNORMAL_EM);
					}
					else if (nodeType.equalsIgnoreCase(kCollector))
					{
						colNode.setAttribute("Image_Path", kAFEEDBACK_EM);
					}
					// MOM + CDV
					else if (nodeType.equalsIgnoreCase(kBaseEM) && tempCol.getSystemHealth().isHealthy())
					{
						colNode.setAttribute("Image_Path", kMOM_STANDALONE_EM_NORMAL);
					}
					else
					{
						colNode.setAttribute("Image_Path", kMOM_STANDALONE_EM_ACTIVE);
					}
					colNode.setAttribute("CollectorModel", tempCol);
					
				}
			}
		}
	}

	private void updateLayout()
	{
		// save the style of the layout
		TSCircularLayoutInputTailor layoutInputTailor = new TSCircularLayoutInputTailor(fInputData);
		layoutInputTailor.setGraph((TSEGraph) fGraphManager.getMainDisplayGraph());
		layoutInputTailor.setAsCurrentLayoutStyle();

		try
		{
			// save the layout operation to run
			TSLayoutInputTailor tailor = new TSLayoutInputTailor(fInputData);
			tailor.setGraphManager(fGraphManager);
			tailor.setAsCurrentOperation();

			// invoke the operation
			TSServiceOutputData outputData = new TSServiceOutputData();
			fLayoutProxy.run(fInputData, outputData);

			TSApplyLayoutResults applyResults = new TSApplyLayoutResults();
			applyResults.apply(fInputData, outputData);

		}
		catch (Exception e)
		{
			System.err.println("Layout failed. Error code: ");
		}

		TSSwingCanvasPreferenceTailor canvasPreferenceTailor = new TSSwingCanvasPreferenceTailor(
				fCanvas.getPreferenceData());
		canvasPreferenceTailor.setAutoHideScrollBars(true);
	}

	private void updateMap(Collection<CollectorInfo> cols, int state)
	{

		TSEEventManager eventManager = (TSEEventManager) fGraphManager.getEventManager();
		// Event firing stays off through the node edits and relayout, and is turned back on before
		// updateSelection, redraw and refit.
		fGraphManager.getEventManager().setFireEvents(false);

		// A state outside the three codes changes no nodes and only relayouts and redraws.
		switch (state)
		{
			case kAdded:
				addNodesToMap(cols);
				break;
			case kRemoved:
				deleteNodesFromMap(cols);
				break;
			case kChanged:
				changeNodeStatus(cols);
				break;
		}

		updateLayout();
		applyCanvasOptions();
		fGraphManager.getEventManager().setFireEvents(true);
		// Only a removal can drop the selected node, so only removal restores a selection.
		if (state == kRemoved)
		{
			updateSelection();
		}
		fCanvas.drawGraph();
		fCanvas.fastRepaint();
		fCanvas.fitInCanvas(true);
		
	}

	private void applyCanvasOptions() {
		// The tailor writes into the canvas's own preference data, so setting the zoom cap here
		// applies to fCanvas.
		TSBaseSwingCanvasPreferenceTailor animationTailor = new TSBaseSwingCanvasPreferenceTailor(fCanvas.getPreferenceData());
		animationTailor.setMaximumZoomLevel(kMAX_ZOOM_LEVEL);
	}

	private void updateSelection()
	{
		List nodes = fGraphManager.getMainDisplayGraph().nodeSet;
		TSENode node = null;
		// With no remembered collector, the first node typed BaseEM is selected; otherwise the
		// first node whose model equals the remembered one is selected and its instance is stored.
		// If nothing matches, nothing is selected.
		for (int index = 0; index < nodes.size(); index++)
		{
			node = (TSENode) nodes.get(index);
			String nodeType = (String) node.getAttributeValue(kNodeType);
			if (fSelectedCollectorInfo == null && nodeType != null && nodeType.equalsIgnoreCase(kBaseEM))
			{
				node.setSelected(true);
				break;
			}
			else
			{
				if (fSelectedCollectorInfo != null)
				{
					CollectorInfo colModel = (CollectorInfo) node.getAttributeValue("CollectorModel");
					if (colModel.equals(fSelectedCollectorInfo))
					{
						node.setSelected(true);
						fSelectedCollectorInfo = colModel;
						break;
					}
				}
			}
		}

	}

	public void noticeCollectorsAdded(final Collection<CollectorInfo> cols)
	{

		// The update is posted to the event thread, and the shared lock keeps it from interleaving
		// with a rebuild or another update.
		Runnable buildStatusMapTask = new Runnable()
		{
			public void run()
			{
				synchronized (fUpdateInProgress)
				{
					updateMap(cols, kAdded);
				}
			}
		};

		// Update the UI on the EDT
		SwingUtilities.invokeLater(buildStatusMapTask);
	}

	public void noticeCollectorsStatusChanged(final Collection<CollectorInfo> cols)
	{

		// Status changes only re-image matching nodes and store their new models; the node set is
		// unchanged.
		Runnable buildStatusMapTask = new Runnable()
		{
			public void run()
			{
				synchronized (fUpdateInProgress)
				{
					updateMap(cols, kChanged);
				}
			}
		};

		// Update the UI on the EDT
		SwingUtilities.invokeLater(buildStatusMapTask);
	}

	public void noticeCollectorsRemoved(final Collection<CollectorInfo> cols)
	{
		// Removal is the one update that ends with updateSelection restoring a selection.
		Runnable buildStatusMapTask = new Runnable()
		{
			public void run()
			{
				synchronized (fUpdateInProgress)
				{
					updateMap(cols, kRemoved);
				}
			}
		};

		// Update the UI on the EDT
		SwingUtilities.invokeLater(buildStatusMapTask);

	}

	public void noticeInitialClusterConfiguration(ClusterConfig clusterConfig)
	{
		// Shares populateDrawing with the constructor, whose reference check drops a duplicate
		// delivery.
		populateDrawing(clusterConfig);
	}

	/**
	 * Timer action that retries selecting the base node. It stops the timer once the
	 * initial-selection flag is true or on the third attempt; if the graph is still unbuilt, the
	 * ticks at about 1.5, 3 and 4.5 seconds do nothing and the third stops the timer.
	 */
	class SelectionAction extends AbstractAction
	{
		private Timer fScheduledTimer;
		private AtomicInteger fAttempts;
		 
		SelectionAction(Timer timer)
		{
			fScheduledTimer = timer;
			fAttempts = new AtomicInteger(0);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			fAttempts.incrementAndGet();
			selectBaseNode();
			if ((fIsIntialSelectionDone != null && fIsIntialSelectionDone.get()) || fAttempts.get() == 3)
			{
				fScheduledTimer.stop();
			}
		}
	}

	public void triggerInitialSelection()
	{
		// A repeating 1500 ms Swing timer; the action is attached after construction because it
		// needs the timer reference to stop it.
		Timer selectionTimer = new Timer(1500, null);
		Action initialSelectionAction = new SelectionAction(selectionTimer);
		selectionTimer.addActionListener(initialSelectionAction);
		selectionTimer.start();
	}
	
	private void selectBaseNode()
	{
		// Acts only once a rebuild has created the flag and while it is still false. The loop does
		// not break, so every node typed BaseEM is selected and the canvas refit after each;
		// setting the flag ends further timer attempts.
		if (fIsIntialSelectionDone != null && !fIsIntialSelectionDone.get())
		{
			List nodes = fGraphManager.getMainDisplayGraph().nodeSet;
			TSENode rootNode = null;
			for (int index = 0; index < nodes.size(); index++)
			{
				rootNode = (TSENode) nodes.get(index);
				String nodeType = (String) rootNode.getAttributeValue(kNodeType);
				if (nodeType != null && nodeType.equalsIgnoreCase(kBaseEM))
				{
					rootNode.setSelected(true);
					fIsIntialSelectionDone.set(true);
					fCanvas.fitInCanvas(true);
				}
			}
		}
	}
	
	public void teardown()
	{
	}

}
