/*
 * Describes a dashboard: an array of widgets placed on a pixel canvas and a grid, a background
 * color, and a flag for clearing the agent specifier. Every path that sets the widget list ends in
 * createCache, either through initialize or through readExternal. createCache walks the widgets to
 * build arrays of metric data sources and custom links, which the getters then return without
 * recomputation. The constructors that take explicit widgets reject a null array, while the copy
 * constructors and generateSafeClone skip that check. Serialization writes the base-class state,
 * then the fields in a fixed order, with the Color wrapped in ColorWrapper.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.ColorWrapper;
import com.dorratra.introscope.spec.server.CustomLinks;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.spec.server.MetricDataSource;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.DashboardItemType;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ESEDashboardDescriptor extends AESEBundledDescriptor {

	static private final long serialVersionUID = 6924759001243295178L;
	/**
	 * One factory instance is shared by all dashboards and returned by getDescriptorFactory.
	 */
	static private final IBundledDescriptorFactory sDescriptorFactory = new DashboardDescriptorFactory();

	static public IBundledDescriptorFactory getDescriptorFactory() {
		return sDescriptorFactory;
	}

	/**
	 * Defaults used by the bootstrap-only constructor and as the background whenever none is
	 * given.
	 */
	static public final int kDefaultPixelWidth = 800;
	static public final int kDefaultPixelHeight = 600;
	static public final Color kDefaultBackgroundColor = Color.white;

	private ESEWidget[] fWidgetList;
	private int fPixelHeight;
	private int fPixelWidth;
	private Color fBackgroundColor;
	private boolean fClearAgentSpecifier;
	private int fGridWidth;
	private int fGridHeight;

	//
	//Runtime caches built from the widget list.
	//
	private MetricDataSource[] fESEDataProviders;
	/**
	 * Both caches are derived from fWidgetList and are not written by writeExternal. readExternal
	 * rebuilds them after reading the widgets.
	 */
	private CustomLinks[] fESECustomLinks;

	public ESEDashboardDescriptor(LocalizedStringMap name, 
			boolean initiallyActive,
			ESEModuleID moduleID,
			ESEWidget[] widgets,
			int pixelHeight,
			int pixelWidth,
			int gridWidth, 
			int gridHeight) throws BadlyFormedNameException, ESEDescriptorException {

		super(name, initiallyActive, moduleID, DashboardItemType.kDashboardItemType);
		// Name-based construction always starts with the default white background and the
		// clear-agent flag off.
		validateAndInitialize(widgets, pixelHeight, pixelWidth, kDefaultBackgroundColor, false, gridWidth, gridHeight);
	}

	public ESEDashboardDescriptor(String name, 
			boolean initiallyActive,
			ESEModuleID moduleID,
			ESEWidget[] widgets,
			int pixelHeight,
			int pixelWidth,
			int gridWidth, 
			int gridHeight) throws BadlyFormedNameException, ESEDescriptorException {
		super(name, initiallyActive, moduleID, DashboardItemType.kDashboardItemType);
		validateAndInitialize(widgets, pixelHeight, pixelWidth, kDefaultBackgroundColor, false, gridWidth, gridHeight);
	}

	public ESEDashboardDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
			ESEWidget[] widgets,
			int pixelHeight,
			int pixelWidth,
			boolean clearAgentLens,
			int gridWidth,
			int gridHeight) throws ESEDescriptorException {
		super(bootstrapDescriptor);
		validateAndInitialize(widgets, pixelHeight, pixelWidth, kDefaultBackgroundColor, clearAgentLens, gridWidth, gridHeight);
	}

	/** Starts with an empty, 800x600, white background dashboard on a 4x4 grid
	 * @throws ESEDescriptorException */
	public ESEDashboardDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException {
		// The arguments go height then width, so kDefaultPixelHeight (600) comes before
		// kDefaultPixelWidth (800), followed by a grid width and height of 4.
		this(bootstrapDescriptor, new ESEWidget[0], kDefaultPixelHeight, kDefaultPixelWidth, false, 4, 4);
	}

	public ESEDashboardDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESEDashboardDescriptor toClone)
	throws ESEDescriptorException {

		// Widgets, sizes, grid and the clear flag come from toClone, but the background comes from
		// the chained constructor, which always passes kDefaultBackgroundColor.
		this(bootstrapDescriptor, toClone.getWidgetList(), toClone.getPixelHeight(), toClone.getPixelWidth(), toClone.isClearAgentSpecifier(), toClone.getGridWidth(), toClone.getGridHeight());
		// Take all of the clone's names; if the bootstrap name differs, use it for every string.
		setNames(toClone.getNames().clone());
		if (!bootstrapDescriptor.getName().equals(toClone.getName())) {
			getNames().setAllStrings(bootstrapDescriptor.getName());
		}
	}

	public ESEDashboardDescriptor(ESEDashboardDescriptor toClone,
			ESEWidget[] widgets, int pixelHeight, int pixelWidth, boolean clearAgentLens, int gridWidth, int gridHeight) throws ESEDescriptorException {

		super(toClone);
		// Keeps toClone's base-class state but replaces all dashboard fields with the arguments,
		// after validation. The background again becomes the default.
		validateAndInitialize(widgets, pixelHeight, pixelWidth, kDefaultBackgroundColor, clearAgentLens, gridWidth, gridHeight);
	}

	public ESEDashboardDescriptor(ESEDashboardDescriptor toClone) {
		super(toClone);
		// The copy constructors keep toClone's background and store the same widget array
		// reference, so both descriptors point at the same ESEWidget objects. Each copy builds its
		// own caches.
		initialize(toClone.getWidgetList(), toClone.getPixelHeight(), toClone.getPixelWidth(), toClone.getBackground(), toClone.isClearAgentSpecifier(), toClone.getGridWidth(), toClone.getGridHeight());
	}

	public ESEDashboardDescriptor(LocalizedStringMap newName, ESEDashboardDescriptor toClone)
	throws BadlyFormedNameException {

		super(newName, toClone);
		initialize(toClone.getWidgetList(), toClone.getPixelHeight(), toClone.getPixelWidth(), toClone.getBackground(), toClone.isClearAgentSpecifier(), toClone.getGridWidth(), toClone.getGridHeight());
	}

	public ESEDashboardDescriptor(String newName, ESEDashboardDescriptor toClone) throws BadlyFormedNameException {

		super(newName, toClone);
		initialize(toClone.getWidgetList(), toClone.getPixelHeight(), toClone.getPixelWidth(), toClone.getBackground(), toClone.isClearAgentSpecifier(), toClone.getGridWidth(), toClone.getGridHeight());
	}

	public ESEDashboardDescriptor(ESEModuleID newOwningModuleID, ESEDashboardDescriptor toClone) {

		super(newOwningModuleID, toClone);
		initialize(toClone.getWidgetList(), toClone.getPixelHeight(), toClone.getPixelWidth(), toClone.getBackground(), toClone.isClearAgentSpecifier(), toClone.getGridWidth(), toClone.getGridHeight());
	}

	public boolean isTranslatable() {
		return true;
	}
	
	public ESEDashboardDescriptor() {
		// used for serialization
		super();
	}

	/**
	 * @see Item#getType()
	 */
	public ItemType getType() {
		return DashboardItemType.kDashboardItemType;
	}

	public String getTypeNameSingularLocalizationKey() {
		return "Dashboard_Noun";
	}

	public String getTypeNamePluralLocalizationKey() {
		return "Dashboard_Plural_Noun";
	}

	public ESEWidget[] getWidgetList() {
		return fWidgetList;
	}

	public int getPixelHeight() {
		return fPixelHeight;
	}

	public int getPixelWidth() {
		return fPixelWidth;
	}

	public int getGridHeight() {
		return fGridHeight;
	}

	public int getGridWidth() {
		return fGridWidth;
	}

	public boolean isClearAgentSpecifier() {
		return fClearAgentSpecifier;
	}
	
	public Color getBackground() {
		return fBackgroundColor;
	}

	/**
	 * Return field-to-field const copy of this
	 *
	 * @return ESEDashboardDescriptor
	 */
	public AESEDescriptor generateSafeClone() {
		return new ESEDashboardDescriptor(this);
	}

	/**
	 * Return field-to-field const clone-with-new-name of this
	 *
	 * @return ESEDashboardDescriptor
	 */
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
		return new ESEDashboardDescriptor(newName, this);
	}

	public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException {
		return new ESEDashboardDescriptor(newName, this);
	}

	public AESEBundledDescriptor generateSafeClone(ESEModuleID newOwningModuleID) {
		return new ESEDashboardDescriptor(newOwningModuleID, this);
	}

	private void validateAndInitialize(ESEWidget[] widgets,
			int pixelHeight,
			int pixelWidth,
			Color background,
			boolean clearLens,
			int gridWidth,
			int gridHeight) throws ESEDescriptorException {
		// Only a null widget array is rejected. Sizes and grid values are not checked, and a
		// 0-length array gives empty cache arrays.
		validateOrThrow((widgets != null), "widgets list must not be null (use a 0-length array)");

		// if we make it here, we didn't throw
		initialize(widgets, pixelHeight, pixelWidth, background, clearLens, gridWidth, gridHeight);
	}

	private void initialize(ESEWidget[] widgets,
			int pixelHeight,
			int pixelWidth,
			Color background,
			boolean clearLens,
			int gridWidth,
			int gridHeight) {

		fWidgetList = widgets;
		fPixelHeight = pixelHeight;
		fPixelWidth = pixelWidth;
		fBackgroundColor = background == null ? kDefaultBackgroundColor : background;  // null means default white
		fClearAgentSpecifier = clearLens;
		fGridWidth = gridWidth;
		fGridHeight = gridHeight;
		// Must follow the assignment of fWidgetList, because createCache iterates it.
		createCache();
	}
	
	public void writeExternal(ObjectOutput out)
	throws IOException {

		super.writeExternal(out);
		out.writeObject(fWidgetList);
		out.writeInt(fPixelHeight);
		out.writeInt(fPixelWidth);
		// The Color is written through ColorWrapper, and readExternal unwraps it with getColor.
		// The two must stay paired.
		out.writeObject(new ColorWrapper(fBackgroundColor));
		out.writeBoolean(fClearAgentSpecifier);
		out.writeInt(fGridWidth);
		out.writeInt(fGridHeight);
	}

	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException {

		super.readExternal(in);
		fWidgetList = (ESEWidget[]) in.readObject();
		fPixelHeight = in.readInt();
		fPixelWidth = in.readInt();
		fBackgroundColor = ((ColorWrapper) in.readObject()).getColor();
		fClearAgentSpecifier = in.readBoolean();
		fGridWidth = in.readInt();
		fGridHeight = in.readInt();
		// Restores the derived caches, which the stream does not carry.
		createCache();
	}

	/*
	 * Builds and stores the data source and custom link arrays from the widget list, so they
	 * are at hand without recalculating.
	 */
	private void createCache()
	{
		// Collect the metric data sources.
		List<MetricDataSource> list = new ArrayList<MetricDataSource>();
		// Each top-level widget appends its own sources to the shared list. Whether nested widgets
		// are included is left to ESEWidget.getESEDataProviders.
		for (ESEWidget element : fWidgetList) {
			element.getESEDataProviders(list);	// Adds the data sources (if any) for this widget to the list
		}
		fESEDataProviders = list.toArray(new MetricDataSource[list.size()]);
		
		// Collect CustomLinks.
		List<CustomLinks> customLinkList = createCustomLinkList();
		fESECustomLinks = customLinkList.toArray(new CustomLinks[customLinkList.size()]);
	}

	/**
	 * Collects custom links across the whole widget tree, in depth-first order.
	 */
	private List<CustomLinks> createCustomLinkList() {
		List<CustomLinks> customLinkList = new ArrayList<CustomLinks>();
		for (ESEWidget element : fWidgetList) {
			addWidgetCustomLinks(customLinkList, element);
		}
		return customLinkList;
	}

	private void addWidgetCustomLinks(List<CustomLinks> list, ESEWidget widget) {
		// A widget's "LinkList" property is added before its children are visited. For example, if
		// widget A has links, its child B has links and its child C has none, the list is A's,
		// then B's.
		CustomLinks customLinks = (CustomLinks)widget.getProperties().get("LinkList");
		if(null != customLinks) {
			list.add(customLinks);
		}

		// A widget without links still has its children visited, so links nested under it are
		// found.
		for (Iterator iter = widget.getWidgetList().iterator(); iter.hasNext();) {
			ESEWidget subWidget = (ESEWidget) iter.next(); 
			addWidgetCustomLinks(list, subWidget);
		}
	}

	public MetricDataSource[] getESEDataProviders()
	{
		// Returns the cached array itself, as built by the last initialize or readExternal, not a
		// fresh copy.
		return fESEDataProviders;
	}

	public CustomLinks[] getESECustomLinks()
	{
		return fESECustomLinks;
	}
	
}
