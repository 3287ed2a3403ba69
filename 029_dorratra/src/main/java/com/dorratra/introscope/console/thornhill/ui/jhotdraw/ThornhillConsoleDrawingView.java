package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.Drawing;
import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksHelper;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.spec.server.CustomLinks;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.ExtendedActionException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.context.IContextualMenuProvider;
import com.dorratra.ui.mouse.ILeftClickInterceptor;
import com.dorratra.ui.mouse.LeftClickPropagator;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Console drawing view: builds the context menu, paints selection and focus indicators, and runs a
 * figure's default custom link on double click.
 */
public class ThornhillConsoleDrawingView extends AThornhillDrawingView
        implements KThornhillConsoleImagesKeys, IContextualMenuProvider, ILeftClickInterceptor {
    private static final long serialVersionUID = -3857608538649883995L;

    private JHotDrawMenuBuilder fJHotDrawMenuBuilder;

    /**
     * Context menu for easy access to relevant actions on the Figures (or the view as a whole).
     */
    private ExtendedJMenu fContextMenu;

    private FigureLinksMenuBuilder fFigureLinksMenuBuilder;

    private String fName;

    /*
    * Constructor for a named view.
    */
    public ThornhillConsoleDrawingView(IGenericServices genericServices, ThornhillUserInterface thornhillUI,
                                       ThornhillDomain thornhillDomain,
                                       DrawingEditor editor, String name) {
        // fName must be set before initialize(), which uses it as the accessible name; the sized
        // constructor leaves it null.
        super(thornhillUI, genericServices, editor);
        fName = name;
        initialize(thornhillDomain);
    }

    /**
     * Constructor for a view with an initial size.
     *
     * @param genericServices
     * @param thornhillUI
     * @param thornhillDomain
     * @param editor
     * @param initialWidth
     * @param initialHeight
     */
    public ThornhillConsoleDrawingView(IGenericServices genericServices, ThornhillUserInterface thornhillUI,
                                       ThornhillDomain thornhillDomain,
                                       DrawingEditor editor, int initialWidth, int initialHeight) {
        super(thornhillUI, genericServices, editor, initialWidth, initialHeight);
        initialize(thornhillDomain);
    }

    /**
     * Initialize the view.
     */
    private void initialize(ThornhillDomain thornhillDomain) {
        // propagate left clicks to the drawing view's listeners
        LeftClickPropagator.propagateLeftClickPropagator(this);

        // the figure-links menu builder must be created *first*, the menu builder below uses it
        fFigureLinksMenuBuilder = FigureLinksMenuBuilder.getDashboardFigureLinksMenuBuilder(getGenericServices(), getThornhillUI(), this);
        // builds the actions of the context menu
        fJHotDrawMenuBuilder = new JHotDrawMenuBuilder(getGenericServices(), getThornhillUI(), thornhillDomain, this,
                this, fFigureLinksMenuBuilder);
        fContextMenu = new ExtendedJMenu();

        // setup accessibility and clear the selection when focus is lost
        getAccessibleContext().setAccessibleName(fName);
        AccessibilityUtils.setWilyOnFocusBorder(this);
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // Focus moving to the JRootPane keeps the selection; moving to any other component
                // clears it.
                if(!(e.getOppositeComponent() instanceof JRootPane)) {
                    clearSelection();
                }
            }
        });

        // setup viewer to listen for key events
        addKeyListener(new ThornhillConsoleKeyAdapter(this));
    }

    /**
     *
     * {@linkplain IContextualMenuProvider}
     */
    public ExtendedJMenu IContextualMenuProvider_getContextualMenu(Point p) {
    	// The selection is moved to the figure under p first, so the rebuilt menu acts on that
    	// figure.
    	int numViewerMenuActions = 0;
        updateSelectionWithGraph(p);
        fContextMenu.removeAll();
        fJHotDrawMenuBuilder.addViewerMenuActions(fContextMenu, false);
        numViewerMenuActions = fContextMenu.getMenuComponentCount();

        fJHotDrawMenuBuilder.addConsolePropertiesMenuActions(fContextMenu, false);
        // The separator goes only between two non-empty groups: with 3 viewer items and 2 property
        // items it is inserted at index 3.
        if( numViewerMenuActions > 0 && fContextMenu.getMenuComponentCount() > numViewerMenuActions ) {
        	fContextMenu.add( new JSeparator(), numViewerMenuActions );
        }
        return fContextMenu;
    }

    /**
     * @see JComponent#paintChildren
     */
    protected void paintChildren(Graphics g) {
        // Indicators are painted after the children so they appear on top of the figures.
        super.paintChildren(g);

        // draw the selection indicators for the selected figures, then the focus indicator
        Enumeration selectionEnumeration = selectionElements();
        while(selectionEnumeration.hasMoreElements()) {
            Figure figure = (Figure)selectionEnumeration.nextElement();
            paintSelectionIndicator(g, figure.displayBox());
        }
        Figure focusFigure = getFocusFigure();
        if(focusFigure != null) {
            paintFocusIndicator(g, focusFigure.displayBox());
        }
    }

    /**
     * Cursor keys are ignored in this view.
     *
     * @param keyCode
     */
    protected void handleCursorKey(int keyCode) {
        // NO SUPER
    }

    /**
     * Fills a band of the hash mark image around the perimeter of the
     * selected item.
     */
    public void paintSelectionIndicator(Graphics g, Rectangle selectionBounds) {
        Graphics2D g2D = (Graphics2D)g;

        // create a hash mark fill that will illustrate this is selected. the hash mark is an image
        // that is transformed into a texture paint and filled in the rectangle around the dashboard item.
        Icon hashMarkImageIcon = getImageBroker().getImageIcon("HashMarkImage");
        int hashMarkImageWidth = hashMarkImageIcon.getIconWidth();
        int hashMarkImageHeight = hashMarkImageIcon.getIconHeight();
        // TYPE_INT_RGB has no alpha channel, so the texture built from the icon is fully opaque.
        BufferedImage bufferedHashMark = new BufferedImage(hashMarkImageWidth, hashMarkImageHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D bufferedG2D = (Graphics2D)bufferedHashMark.getGraphics();
        hashMarkImageIcon.paintIcon(this, bufferedG2D, 0, 0);
        // The anchor at x = -1 shifts the hash pattern one pixel to the left.
        TexturePaint hashMarkTexturePaint = new TexturePaint(bufferedHashMark,
                new Rectangle(-1, 0, hashMarkImageWidth, hashMarkImageHeight));
        g2D.setPaint(hashMarkTexturePaint);

        // The band is one pixel narrower than the icon: an 8x8 icon on bounds (0,0,100,60) leaves
        // the inner rectangle (7,7,86,46), a 7-pixel band. If the inner width or height is not
        // positive, that rectangle is empty and the whole bounds are filled.
        Area selectionBorderArea = new Area(selectionBounds);
        selectionBorderArea.subtract(new Area(
                new Rectangle(
                    selectionBounds.x + hashMarkImageWidth - 1,
                    selectionBounds.y + hashMarkImageHeight - 1,
                    selectionBounds.width - (hashMarkImageWidth-1) * 2,
                    selectionBounds.height - (hashMarkImageHeight-1) * 2
                    )));
        g2D.fill(selectionBorderArea);
    }

    /**
     * Draw a dashed dark highlight around the focused item.
     *
     * @param g
     * @param selectionBounds
     */
    private void paintFocusIndicator(Graphics g, Rectangle selectionBounds) {
        g.setColor(WilyBorderFactory.fDarkBorderColor);
        BasicGraphicsUtils.drawDashedRect(g, selectionBounds.x, selectionBounds.y, selectionBounds.width, selectionBounds.height);
    }

    /**
     * Left-clicking updates the selection; a double click triggers the default
     * action of the figure under the click.
     */
    public void ILeftClickInterceptor_leftClick(MouseEvent me) {
        // The event point is relative to the clicked child component; it is converted to this
        // view's coordinates before hit testing.
        Point relativePoint = WilyUIUtilities.convertChildPointToParentPoint(me.getComponent(), this, me.getPoint());
        updateSelectionWithGraph(relativePoint);

        // when the user double clicks on a figure, invoke its default custom link action
        if(me.getClickCount() == 2) {
            // findFigure may return null for empty space; processDoubleClick ignores null.
            processDoubleClick(drawing().findFigure(relativePoint.x, relativePoint.y),
                    new ActionEvent(me, me.getID(), "Default", me.getModifiers()));
        }
    }

    /**
     * Returns null when the figure has no "LinkList" attribute.
     */
    private static IExtendedAction getDefaultAction(ThornhillUserInterface thornhillUI, Figure figure) {
        CustomLinks customLinks = (CustomLinks) figure.getAttribute("LinkList");
        if(customLinks == null) {
            return null;
        }

        return FigureLinksHelper.getDefaultCustomLinkAction(thornhillUI, null, customLinks);
    }

    /**
     * Invokes the default custom link action of the figure, if it has one.
     *
     * @param figure
     * @param ae
     */
    protected void processDoubleClick(Figure figure, ActionEvent ae) {
        if(figure != null) {

            IExtendedAction action = getDefaultAction(getThornhillUI(), figure);
            if(action != null) {
                try {
                    action.IExtendedAction_triggerAction(ae);
                } catch(ExtendedActionException e) {
                    // A failing action is logged at debug level only and does not reach the user.
                    getGenericServices().IGenericServices_getModuleFeedback().debug(e);

                }
            }
        }
    }

    public void teardown() {
        super.teardown();
        // The drawing may already be gone, so the listener is removed only when one is attached.
        if (drawing() != null) {
            drawing().removeDrawingChangeListener(this);
        }

        fJHotDrawMenuBuilder.teardown();
        fJHotDrawMenuBuilder = null;
        fFigureLinksMenuBuilder.teardown();
        fContextMenu.tearDownExtendedJMenu();
        fContextMenu = null;
    }

    /**
     * The view can take focus only while a drawing is attached.
     */
    public boolean isFocusable() {
        Drawing d = drawing();
        if (d != null) {
            return true;
        }
        return false;
    }
}
