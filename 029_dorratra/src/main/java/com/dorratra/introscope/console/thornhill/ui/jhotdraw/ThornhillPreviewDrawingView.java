/*
 * Shows at most one figure in a private StandardDrawing as a preview. setFigure replaces that
 * figure, carries the cached min/max flag over to the new figure and selects it. setBounds keeps
 * the figure's display box matched to the view's size minus its insets. The context menu combines
 * the menu builder's viewer actions and console-property actions. Size hints are fixed until
 * constrainSize is called. Replacing the drawing and adding or removing background or foreground
 * painters raise an unimplemented assertion.
 */
package com.dorratra.introscope.console.thornhill.ui.jhotdraw;

import CH.ifa.draw.framework.Drawing;
import CH.ifa.draw.framework.DrawingEditor;
import CH.ifa.draw.framework.Figure;
import CH.ifa.draw.framework.FigureEnumeration;
import CH.ifa.draw.framework.Painter;
import CH.ifa.draw.standard.StandardDrawing;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.linking.FigureLinksMenuBuilder;
import com.dorratra.introscope.spec.server.ESEWidget;
import com.dorratra.introscope.ui.dataviewer.LiveGraphViewerFigure;
import com.dorratra.introscope.ui.dataviewer.historical.HistoricalGraphMetricViewerFigure;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.context.ContextualMenuHelper;
import com.dorratra.ui.context.IContextualMenuProvider;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JSeparator;

public class ThornhillPreviewDrawingView extends AThornhillDrawingView implements IContextualMenuProvider
{
	private static final long serialVersionUID = -1121332701991798972L;
	/**
	 * The only drawing this view ever shows; because setDrawing is blocked, its content changes
	 * only through setFigure.
	 */
	private StandardDrawing fDrawing;
	private ExtendedJMenu fContextMenu;
    private JHotDrawMenuBuilder fJHotDrawMenuBuilder;
    private FigureLinksMenuBuilder fFigureLinksMenuBuilder;
    /**
     * Cached min/max flag: isShowMinMax refreshes it from graph figures, and setFigure reads it to
     * restore the setting on a replacement figure.
     */
    private boolean fShowMinMax;
        
    public ThornhillPreviewDrawingView(IGenericServices genericServices,
    		ThornhillUserInterface thornhillUI, DrawingEditor editor) 
    {
        super(thornhillUI, genericServices, editor);
        // Only this constructor sets the widget background colour; the sized constructor keeps the
        // inherited background.
        setBackground(ESEWidget.kDefaultBackgroundColor);
        initialize();
    }

    public ThornhillPreviewDrawingView(IGenericServices genericServices,
    		ThornhillUserInterface thornhillUI, DrawingEditor editor, 
    		int initialWidth, int initialHeight) 
    {
        super(thornhillUI, genericServices, editor, initialWidth, initialHeight);        
        initialize();
    }
    
    public void initialize() 
    {
    	// The links menu builder is created first because the JHotDraw menu builder takes it as an
    	// argument.
    	fFigureLinksMenuBuilder = FigureLinksMenuBuilder.getItemBrowserFigureLinksMenuBuilder(
            getGenericServices(), getThornhillUI(), this);
        
        fJHotDrawMenuBuilder = new JHotDrawMenuBuilder(getGenericServices(), getThornhillUI(),
            null, this, this, fFigureLinksMenuBuilder);
               
        fContextMenu = new ExtendedJMenu();
        
        fDrawing = new StandardDrawing();
        // Calls the superclass directly because this class's own setDrawing override only raises
        // an assertion.
        super.setDrawing(fDrawing);
        
        setLayout(new BorderLayout());
        setFocusable(false);
        addKeyListener(new KeyAdapter() {
            ContextualMenuHelper fHelper = new ContextualMenuHelper();
            
            @Override
            public void keyPressed(KeyEvent e) {
                // The right-click key opens the context menu at the centre of the bounds; for
                // example, bounds (10,20,200,100) give the point (110,70).
                if (KeyboardAccessDefinitions.isRightClickKey(e)) { 
                    Rectangle b = getBounds();
                    fHelper.showContextMenuIfNecessarySync(e.getComponent(), 
                            new Point(b.x + b.width / 2, b.y + b.height / 2));
                }
            }
        });
    }
    
	@Override
	public void teardown() 
	{
	    // Full teardown: shared cleanup, then the menu builder's complete teardown.
	    tearDownActions();
	    if (fJHotDrawMenuBuilder != null) {
	        fJHotDrawMenuBuilder.teardown();
	        fJHotDrawMenuBuilder = null;
	    }
	}
    
    /**
     * Variant for subclasses: it does the same shared cleanup but calls the menu builder's
     * tearDownCommonActions instead of its full teardown.
     */
    protected void tearDownCommonActions() 
    {
        tearDownActions();
        if (fJHotDrawMenuBuilder != null) {
            fJHotDrawMenuBuilder.tearDownCommonActions();
            fJHotDrawMenuBuilder = null;
        }
    }
    
    private void tearDownActions()
    {
        super.teardown();
        
        // Emptied after the base teardown so no figure stays in the drawing.
        fDrawing.removeAll();
        
        if (fFigureLinksMenuBuilder != null) {
            fFigureLinksMenuBuilder.teardown();
            fFigureLinksMenuBuilder = null;
        }
    }
    
    public void reset() 
    {
    	// Clears DataProvider on the first figure only; an empty drawing is left unchanged.
    	FigureEnumeration e = fDrawing.figures();
    	if (e.hasMoreElements()) {
            Figure figure = e.nextFigure();
        	figure.setAttribute("DataProvider", null);
    	}
    }

	public void setFigure(Figure figure) 
    {    
    	// Runs before removeAll, so it resizes the outgoing figure; the new figure is sized on the
    	// next setBounds.
    	syncFigureSize();
    	
		fDrawing.removeAll();
        if (figure != null) {
        	// Keep the min/max setting when a min/max widget is replaced
        	if (isShowMinMax())
    			figure.setAttribute("ShowMinMax", Boolean.toString(true));
        	fDrawing.add(figure);
        }
        // Reinstalls the same drawing through the superclass so the base view picks up the new
        // content.
        super.setDrawing(fDrawing);

        if (figure != null) {
        	// The new figure becomes the selection; with null, the view stays empty.
        	addToSelection(figure);
        }
	}
	
	/**
     * Cannot use this method.  This class uses the fDrawing 
     * field instead.
     */
	@Override
	public void setDrawing(Drawing drawing) 
	{
	    Assertion.unimplemented(Messages.getString("ThornhillPreviewDrawingView.SingleFiguresError_Log", //$NON-NLS-1$ 
	                                              getClass().getName()));
	}

	/** Added to satisfy functionality in JHotDraw DrawingView interface */
	public void addBackground(Painter painter) 
	{
		Assertion.unimplemented(Messages.getString("ThornhillPreviewDrawingView.UnsupportedForegroundandBackground_Log", //$NON-NLS-1$ 
                                                   getClass().getName()));
	}
	
	/** Added to satisfy functionality in JHotDraw DrawingView interface */	
    public void removeBackground(Painter painter) 
    {
    	Assertion.unimplemented(Messages.getString("ThornhillPreviewDrawingView.UnsupportedForegroundandBackground_Log", //$NON-NLS-1$ 
                                                   getClass().getName()));    	
    }
	
	/** Added to satisfy functionality in JHotDraw DrawingView interface */
    public void removeForeground(Painter painter) 
    {
    	Assertion.unimplemented(Messages.getString("ThornhillPreviewDrawingView.UnsupportedForegroundandBackground_Log", //$NON-NLS-1$ 
                                                   getClass().getName()));        
    }
	
	
	/** Added to satisfy functionality in JHotDraw DrawingView interface */
	public void addForeground(Painter painter) 
	{
    	Assertion.unimplemented(Messages.getString("ThornhillPreviewDrawingView.UnsupportedForegroundandBackground_Log", //$NON-NLS-1$ 
                                                   getClass().getName()));        
	}
	
	public void drawAll(Graphics g)
	{
		fDrawing.draw(g);
	}
	
	/**
	 * Set once by constrainSize and never cleared, so the three size hints stay fixed after the
	 * first constraint.
	 */
	private boolean fIsConstrained = false;
    
    @Override
    public void constrainSize(Dimension constrainedSize)
    {
        fIsConstrained = true;
        super.constrainSize(constrainedSize);
    }
    
    @Override
    public Dimension getMinimumSize()
    {
        // Without a constraint the hints are 0x0 minimum, 100x100 preferred and unbounded maximum.
        if (! fIsConstrained) {
            return new Dimension(0,0);
        } else {
            return getConstrainedSize();
        }
    }

    @Override
    public Dimension getPreferredSize()
    {
        if (! fIsConstrained) {
            return new Dimension(100,100);
        } else {
            return getConstrainedSize();
        }
    }
    
    @Override
    public Dimension getMaximumSize()
    {
        if (! fIsConstrained) {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        } else {
            return getConstrainedSize();
        }
    }
    
    /**  Keep the single figure in this view synchronized with our parents size change. */
    @Override
    public void setBounds(int x, int y, int width, int height)
    {
    	super.setBounds(x, y, width, height);
		syncFigureSize();
    }
	
    /**  Keep the single figure in this view synchronized with our parents size change. */    
	private void syncFigureSize()
	{
    	FigureEnumeration figures = fDrawing.figures();
    	if (figures.hasMoreElements()) {
    		Figure figure = figures.nextFigure();
    		Dimension d = getSize();
    		Insets i = getInsets();
    		// With size 200x100 and insets of 5 on every side, the display box is
    		// Rectangle(5,5,195,95).
    		figure.displayBox(new Rectangle(i.left, i.top, d.width - i.right, d.height - i.bottom));
    	}      
	}
	
    /**
     * Builds the context menu from the viewer actions and the console
     * properties actions, separated if both are present.
     */
    public ExtendedJMenu IContextualMenuProvider_getContextualMenu(Point p)
    {
        int numViewerMenuActions = 0;
        
        // Select the figure under the mouse, if necessary
        updateSelectionWithGraph(p);
        
        // Add all of the console viewer options
        fContextMenu.removeAll();
        // Selection is updated before the menu is built, so the actions apply to the figure under
        // the point.
        fJHotDrawMenuBuilder.addViewerMenuActions(fContextMenu, false);
        numViewerMenuActions = fContextMenu.getMenuComponentCount();

        fJHotDrawMenuBuilder.addConsolePropertiesMenuActions(fContextMenu, false);

        // A separator goes only between two non-empty groups; for example, with 3 viewer items and
        // 5 items in total, it is inserted at index 3.
        if (numViewerMenuActions > 0 && 
            fContextMenu.getMenuComponentCount() > numViewerMenuActions) {
            fContextMenu.add(new JSeparator(), numViewerMenuActions);
        }
        
        return fContextMenu;
    }
    
    /**
     * isShowMinMax returns true if attribute value "ShowMinMax" is set.
     */
    public boolean isShowMinMax() {
    	FigureEnumeration figures = fDrawing.figures();
        if(figures != null && figures.hasMoreElements())
        {
        	Figure figure = figures.nextFigure();
            // Only the two graph figure types update the cache, and only the exact string "true"
            // sets it; other figures or an empty drawing leave the cached value unchanged.
            if(figure instanceof LiveGraphViewerFigure || figure instanceof HistoricalGraphMetricViewerFigure) 
            {
    			if(figure.getAttribute("ShowMinMax") != null &&
    					  ((String)figure.getAttribute("ShowMinMax")).equals("true")) 
    				fShowMinMax = true;
    			else
    				fShowMinMax = false;
    		}
        }
    	return fShowMinMax;
    }
    
    /**
     * setShowMinMax sets the cached min/max display flag.
     * @param minMaxAttr whether min and max are shown
     */
    public void setShowMinMax(boolean minMaxAttr) {
    	fShowMinMax = minMaxAttr;
    }
    
    /**
     * Refreshes the cached min/max flag before repairing the damaged
     * parts of the view.
     */
    @Override
    public void checkDamage() {
    	// Refreshing here keeps the cache current, so a later setFigure can carry the setting over
    	// after the old figure is removed.
    	isShowMinMax();
    	super.checkDamage();
    }
   
}
