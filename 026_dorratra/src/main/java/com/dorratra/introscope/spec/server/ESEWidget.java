package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.server.descriptor.ESEDashboardDescriptor;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Class used to internally represent a dashboards' elements.
 *
 * When used, the inner List is an unmodifiable ArrayList.
 *
 */
public final class ESEWidget implements Externalizable
{
    private static final long serialVersionUID = 3971300128904657645L;
    public static final Border kDefaultBorder =
        new BevelBorder(BevelBorder.LOWERED,
                new Color(218, 218, 218),
                Color.lightGray,
                Color.darkGray,
                Color.gray);
    public static final Color kDefaultBackgroundColor = ESEDashboardDescriptor.kDefaultBackgroundColor;
    private String fType;
    private Rectangle fRectangle;
    private Border fBorder;
    private Color fBackground;
    private Map fProperties;
    private List fWidgetList;
    private List fESEDataProviders;    // cached list of the leaves' MetricDataSource properties

    /**
     * Creates a widget object for the given type, size and properties.
     * The widget list should be empty for widgets with no child elements.
     * The map is copied, and must not contain null values.
     * @param type the widget type.
     * @param rectangle the widget rectangle size. @see getRectangle.
     * @param properties the properties. @see getProperties.
     * @param widgets inner ESEWidgets. @see getWidgetList. Can be empty
     * but not null.
     */
    public ESEWidget(String type,
                     Rectangle rectangle,
                     Map properties,
                     List widgets)
    {
        this.fType = type;
        this.fRectangle = rectangle;
        // The properties are copied into a new HashMap and the children into a new ArrayList, so
        // later changes to the caller's map or list do not reach this widget.
        this.fProperties = new HashMap(properties);
        // The wrapper stops callers from adding or removing children through getWidgetList.
        this.fWidgetList = Collections.unmodifiableList(new ArrayList(widgets));
        // Needs fType set first: a null type throws NullPointerException here, before the
        // assertions in inspect run.
        setupBackgroundAndBorder();

        // inspect always returns true. Its own asserts do the checking, and the whole call is
        // skipped when assertions are disabled.
        assert inspect();
        // Must follow the assignment of fWidgetList, since it walks the children. The list is
        // built once, so values put into a leaf's properties map afterwards are not in it.
        createCache();
    }

    /**
     * Default constructor.
     * To make the Externalizable happy. Don't call this one.
     */
    public ESEWidget()
    {
        // Every field, including border, background and cache, stays null until readExternal runs.
        this.fType = null;
        this.fRectangle = null;
        this.fProperties = null;
        this.fWidgetList = null;
    }

    /**
     * Getter for this widget's background
     * @return widget's background
     */
    public Color getBackground()
    {
        return fBackground;
    }

    /**
     * Getter for this widget's border
     * @return widget's border
     */
    public Border getBorder()
    {
        return fBorder;
    }

    /**
     * Inspects this element to be sure it is a correct one.
     * For internal use.
     * @return true if no error encountered.
     */
    private boolean inspect()
    {
        assert fType != null;
        assert fRectangle != null;
        assert fProperties != null;
        assert fWidgetList != null;

        for (Iterator iter = this.fWidgetList.iterator(); iter.hasNext();)
            assert iter.next() instanceof ESEWidget;

        for (Iterator iter = this.fProperties.keySet().iterator(); iter.hasNext();)
            assert iter.next() instanceof String;

        for (Iterator iter = this.fProperties.values().iterator(); iter.hasNext();)
        {
            Object value = iter.next();
            // A MetricDataSource value is allowed only on a leaf. The cache collects data sources
            // from leaves only, so one on a container would never be reported.
            assert !(value instanceof MetricDataSource) || this.fWidgetList.size() == 0;
        }

        return true;
    }

    private void setupBackgroundAndBorder()
    {
        // The background is the same default for every type; only the border depends on the type.
        this.fBackground = kDefaultBackgroundColor;

        // Exact, case-sensitive match. Only these seven types get the bevelled border; every other
        // type gets null.
        if ((fType.equals("LiveBarChart")) || (fType.equals("LiveDialMeter")) || (fType.equals("LiveEqualizer")) || (fType.equals("LiveGraph")) || (fType.equals("LiveString")) || (fType.equals("LiveText")) || (fType.equals("HistoricalGraph")))
            this.fBorder = kDefaultBorder;
        else
            this.fBorder = null;
    }

    /**
     * Getter for private field: type - the type
     * of this element, here for informative purpose only.
     * @return type
     */
    public String getType()
    {
        return fType;
    }

    /**
     * Getter for private field: rectangle - the rectangle with
     * position and size, in that order.
     * x is the left position.
     * y is the top position.
     * width is the ESEWidget width.
     * Height is the ESEWidget height.
     * @return this element's rectangle.
     */
    public Rectangle getRectangle()
    {
        return fRectangle;
    }

    /**
     * Getter for private field: properties - the properties as a Map.
     * @return the properties Map
     * This map is empty in ESEWidget which do not have any properties,
     * but never equal to null. Otherwise it maps the String property
     * names to their values.
     * Elements are not null.
     */
    public Map getProperties()
    {
        return fProperties;
    }

    /**
     * Getter for private field: widgets - this element's inner ESEWidgets.
     * @return Inner Widgets of this ESEWidget
     * This child element list is empty for ESEWidgets with
     * no child elements (i.e. widgets ESEWidgets).
     * However, for elements such as tables or
     * framelayouts, list is made of other Elements, never
     * equal to null. Elements are not null.
     * List is unmodifiable.
     */
    public List getWidgetList()
    {
        return fWidgetList;
    }

    /**
     * Returns the list of childless ESEWidgets.
     * @return the list whose length is the number of childless ESEWidgets.
     */
    public List getWidgetLeavesList()
    {
        // A fresh list on each call. Example: a frame holding a table of three leaf widgets plus
        // one leaf widget of its own gives four entries. A childless widget gives a list holding
        // itself.
        List leaveList = new ArrayList();
        getWidgetLeavesFromList(this, leaveList);
        return leaveList;
    }

    /**
     * For internal usage only.
     * Fills a list with the leaves of the widget.
     * @param widget a widget in which to look for childless ESEWidgets.
     * @param leaveList the childless inner ESEWidgets.
     * Note that if widget is itself childless,
     * then it is put in the list.
     */
    private static void getWidgetLeavesFromList(ESEWidget widget,
                                                List         leaveList)
    {
        List widgetList = widget.getWidgetList();
        // Recursion depth equals the nesting depth of the tree. Only widgets with no children are
        // added, never containers.
        if (!widgetList.isEmpty())
        {
            for (Iterator iterator = widgetList.iterator(); iterator.hasNext();)
            {
                ESEWidget childWidget = (ESEWidget) iterator.next();
                getWidgetLeavesFromList(childWidget, leaveList);
            }
        }
        else
        {
            leaveList.add(widget);
        }
    }

    /**
     * For internal usage only.
     * Fills a list with the MetricDataSource properties of this widget.
     * @param widget a widget
     * @param results the resulting list of MetricDataSource properties.
     */
    private static void getESEDataProvidersFromWidget(ESEWidget widget, List results)
    {
        // find the widget's ESE data providers
        for (Iterator propsIter = widget.getProperties().values().iterator();
             propsIter.hasNext();)
        {
            Object propValue = propsIter.next();
            if (propValue instanceof MetricDataSource)
            {
                // Values are added in the map's iteration order, which a HashMap does not keep
                // stable.
                results.add(propValue);
            }
        }
    }

    /**
     * For internal usage only.
     * Fills a list with the MetricDataSource properties of the leaves of this widget.
     * @param widget a widget
     * @param results the resulting list of MetricDataSource properties.
     */
    private static void getESEDataProviders(ESEWidget widget, List results)
    {
        List widgetList = widget.getWidgetList();
        // Same walk as getWidgetLeavesFromList, so a container's own properties are skipped.
        if (!widgetList.isEmpty())
        {
            for (Iterator iterator = widgetList.iterator(); iterator.hasNext();)
            {
                ESEWidget childWidget = (ESEWidget) iterator.next();
                getESEDataProviders(childWidget, results);
            }
        }
        else
        {
            getESEDataProvidersFromWidget(widget, results);
        }
    }

    private void createCache()
    {
        this.fESEDataProviders = new ArrayList();
        getESEDataProviders(this, this.fESEDataProviders);
    }
    /**
     * Fills a list with the MetricDataSource properties of the leaves of this widget.
     * @param results the list the cached MetricDataSource properties are added to.
     */
    public void getESEDataProviders(List results)
    {
        // Appends to results without clearing it, so calling twice with one list gives every entry
        // twice. The cached list itself is not handed out.
        results.addAll(this.fESEDataProviders);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Stream layout is type, rectangle, property count, key/value pairs, child count,
        // children. readExternal reads in exactly this order, so both must change together.
        // writeUTF fails on a type whose encoded form exceeds 65535 bytes.
        out.writeUTF(fType);
        out.writeObject(fRectangle);

        // saves the map
        final Set keySet = fProperties.keySet();
        out.writeInt(keySet.size());
        for (Iterator keySetIterator = keySet.iterator(); keySetIterator.hasNext();)
        {
            final Object key = keySetIterator.next();
            final Object value = fProperties.get(key);
            // Null values are checked only with assertions on. Otherwise a null is written and
            // read back as a null value.
            assert (value != null);
            out.writeObject(key);

            if (value instanceof Color)
            {
                // Colors travel inside ColorWrapper and readExternal unwraps them, so the map read
                // back holds Color again.
                out.writeObject(new ColorWrapper((Color) value));
            }
            else
            {
                out.writeObject(value);
            }
        }

        // saves the list
        out.writeInt(this.fWidgetList.size());
        for (Iterator iterator = this.fWidgetList.iterator(); iterator.hasNext();)
        {
            ESEWidget widget = (ESEWidget) iterator.next();
            // Each child writes its own subtree through its writeExternal.
            out.writeObject(widget);
        }
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // getting information from the file.
        this.fType = in.readUTF();
        this.fRectangle = (Rectangle) in.readObject();

        // this test wouldn't hurt anyone...
        assert fType != null;
        assert fRectangle != null;

        // Recovering map
        final int keySize = in.readInt();
        // Checked only with assertions on. A negative count then just reads no pairs.
        assert keySize >= 0;
        final Map propertiesMap = new HashMap();
        for (int i = 0; i < keySize; i++)
        {
            final Object key = in.readObject();
            Object value = in.readObject();
            if (value instanceof ColorWrapper)
            {
                value = ((ColorWrapper)value).getColor();
            }

            propertiesMap.put(key, value);
        }
        // Unlike the constructor's copy, the map after deserialization is unmodifiable, so a put
        // through getProperties throws UnsupportedOperationException.
        this.fProperties = Collections.unmodifiableMap(propertiesMap);

        // recovering list
        final int listSize = in.readInt();
        assert listSize >= 0;
        final List widgetList = new ArrayList(listSize);

        for (int i = 0; i < listSize; i++)
        {
            final ESEWidget widget = (ESEWidget) in.readObject();
            widgetList.add(widget);
        }
        this.fWidgetList = Collections.unmodifiableList(widgetList);

        // Border, background and cache are not in the stream, so they are rebuilt here.
        // createCache must come after fWidgetList is set. inspect is not run on data read back.
        setupBackgroundAndBorder();
        createCache();
    }
}
