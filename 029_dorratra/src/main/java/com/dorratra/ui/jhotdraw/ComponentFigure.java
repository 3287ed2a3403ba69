package com.dorratra.ui.jhotdraw;

import CH.ifa.draw.figures.AttributeFigure;
import CH.ifa.draw.standard.BoxHandleKit;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * A figure that shows a Swing component (a live viewer, a table, a type viewer) in its display box.
 * The component is a child of the figure's container (the drawing view), kept at the figure's
 * bounds, so it paints and takes the mouse itself; without a container the figure paints it.
 */
public abstract class ComponentFigure extends AttributeFigure
{
	private static final long serialVersionUID = 1L;

	private Rectangle fDisplayBox = new Rectangle(0, 0, 0, 0);

	private transient Container fContainer;

	private transient JComponent fComponent;

	private final Set<String> fSupportedAttributes = new HashSet<String>();

	private boolean fControlsVisible = true;

	private boolean fInteractionEnabled = true;

	private boolean fTornDown = false;

	protected ComponentFigure()
	{
	}

	protected ComponentFigure(Container container)
	{
		fContainer = container;
	}

	protected ComponentFigure(JComponent component, Container container)
	{
		fContainer = container;
		setComponent(component);
	}

	public Container getContainer()
	{
		return fContainer;
	}

	public JComponent getComponent()
	{
		return fComponent;
	}

	/**
	 * Shows the component in the figure (null shows none); the one shown before leaves the container.
	 */
	protected void setComponent(JComponent component)
	{
		if (fComponent == component)
		{
			return;
		}
		removeComponentFromContainer();
		fComponent = component;
		if (fComponent != null)
		{
			fComponent.setBounds(fDisplayBox);
			if (fContainer != null)
			{
				fContainer.add(fComponent);
				fContainer.repaint(fDisplayBox.x, fDisplayBox.y, fDisplayBox.width, fDisplayBox.height);
			}
			setCursor();
		}
	}

	private void removeComponentFromContainer()
	{
		if ((fComponent != null) && (fComponent.getParent() != null))
		{
			Container parent = fComponent.getParent();
			parent.remove(fComponent);
			parent.repaint(fDisplayBox.x, fDisplayBox.y, fDisplayBox.width, fDisplayBox.height);
		}
	}

	/**
	 * @return the size the component would like, or the figure's size without a component
	 */
	public Dimension getFullSize()
	{
		return (fComponent != null) ? fComponent.getPreferredSize() : size();
	}

	/**
	 * Declares an attribute the figure holds even while it has no value.
	 */
	protected void addSupportedAttribute(String name)
	{
		fSupportedAttributes.add(name);
	}

	public boolean isAttributeSupported(String name)
	{
		return fSupportedAttributes.contains(name) || super.isAttributeSupported(name);
	}

	/**
	 * @return whether the figure links elsewhere (its component then shows the hand cursor)
	 */
	public boolean isHyperlinked()
	{
		return false;
	}

	protected void setCursor()
	{
		if (fComponent != null)
		{
			fComponent.setCursor(isHyperlinked() ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
		}
	}

	public boolean isControlsVisible()
	{
		return fControlsVisible;
	}

	public void setControlsVisible(boolean controlsVisible)
	{
		if (fControlsVisible != controlsVisible)
		{
			fControlsVisible = controlsVisible;
			noticeControlsVisibleChange();
		}
	}

	public boolean isInteractionEnabled()
	{
		return fInteractionEnabled;
	}

	public void setInteractionEnabled(boolean interactionEnabled)
	{
		if (fInteractionEnabled != interactionEnabled)
		{
			fInteractionEnabled = interactionEnabled;
			noticeInteractionEnabledChange();
		}
	}

	protected void noticeControlsVisibleChange()
	{
		invalidate();
	}

	protected void noticeInteractionEnabledChange()
	{
		invalidate();
	}

	/**
	 * @return the fill color when one was set on this figure, else null (the component keeps its own)
	 */
	public Color getBackColor()
	{
		Object fill = getAttribute("FillColor");
		return (fill instanceof Color) && (fill != getDefaultAttribute("FillColor")) ? (Color)fill : null;
	}

	/**
	 * @return the border set on this figure, else null (the component keeps its own)
	 */
	public Border getBorder()
	{
		Object border = getAttribute("Border");
		return (border instanceof Border) ? (Border)border : null;
	}

	public void basicDisplayBox(Point origin, Point corner)
	{
		fDisplayBox = new Rectangle(origin);
		fDisplayBox.add(corner);
		updateComponentBounds();
	}

	protected void basicMoveBy(int dx, int dy)
	{
		fDisplayBox.translate(dx, dy);
		updateComponentBounds();
	}

	public Rectangle displayBox()
	{
		return new Rectangle(fDisplayBox);
	}

	private void updateComponentBounds()
	{
		if (fComponent != null)
		{
			fComponent.setBounds(fDisplayBox);
			fComponent.validate();
		}
	}

	public Vector handles()
	{
		Vector handles = new Vector();
		BoxHandleKit.addHandles(this, handles);
		return handles;
	}

	/**
	 * The component paints itself as a child of the container; the figure paints it only when it is
	 * not shown there.
	 */
	public void draw(Graphics g)
	{
		if (fComponent == null)
		{
			super.draw(g);
			return;
		}
		if ((fContainer != null) && (fComponent.getParent() == null) && !fTornDown)
		{
			fContainer.add(fComponent);
		}
		if (!fComponent.getBounds().equals(fDisplayBox))
		{
			updateComponentBounds();
		}
		if (!fComponent.isShowing())
		{
			Graphics componentGraphics = g.create(fDisplayBox.x, fDisplayBox.y, fDisplayBox.width, fDisplayBox.height);
			try
			{
				fComponent.doLayout();
				fComponent.printAll(componentGraphics);
			}
			finally
			{
				componentGraphics.dispose();
			}
		}
	}

	/**
	 * Also repaints the component, which its container paints as a child, not from the drawing's damage: a new state
	 * of the figure (an alert light's level) shows at once.
	 */
	public void invalidate()
	{
		super.invalidate();
		if (fComponent != null)
		{
			fComponent.repaint();
		}
	}

	protected void drawBackground(Graphics g)
	{
		g.fillRect(fDisplayBox.x, fDisplayBox.y, fDisplayBox.width, fDisplayBox.height);
	}

	protected void drawFrame(Graphics g)
	{
		g.drawRect(fDisplayBox.x, fDisplayBox.y, fDisplayBox.width - 1, fDisplayBox.height - 1);
	}

	/**
	 * Releases the figure and, once, its component.
	 */
	public void release()
	{
		super.release();
		if (!fTornDown)
		{
			fTornDown = true;
			teardownComponentFigure();
		}
	}

	/**
	 * Takes the component out of the container; subclasses also tear down what they built.
	 */
	protected void teardownComponentFigure()
	{
		removeComponentFromContainer();
	}

	public Object clone()
	{
		ComponentFigure copy = (ComponentFigure)super.clone();
		copy.fDisplayBox = new Rectangle(fDisplayBox);
		copy.fComponent = null;
		copy.fTornDown = false;
		return copy;
	}
}
