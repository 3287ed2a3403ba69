package com.dorratra.introscope.console.thornhill.ui.appmap.mouse.event;

import com.tomsawyer.canvas.swing.TSEInnerCanvas;
import com.tomsawyer.drawing.geometry.TSConstPoint;
import com.tomsawyer.graphicaldrawing.TSEConnector;
import com.tomsawyer.graphicaldrawing.TSEEdge;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSEObject;
import com.tomsawyer.interactive.swing.TSEHitTesting;
import com.tomsawyer.interactive.swing.TSSwingCanvas;
import com.tomsawyer.interactive.swing.tool.TSEWindowInputTool;
import com.tomsawyer.interactive.swing.tool.TSToolPreferenceTailor;
import com.tomsawyer.interactive.tool.TSTool;
import com.tomsawyer.util.TSAttributedObject;
import com.tomsawyer.util.TSConcreteAttributedObject;
import com.dorratra.introscope.console.thornhill.ui.appmap.AAppMapTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.IDiagrammingTypeViewer;
import com.dorratra.introscope.console.thornhill.ui.appmap.interactivity.tool.SelectionTool;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.AWrappedTSMapObject;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapConnector;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapEdge;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.WrappedTSMapNode;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapMapPanel;
import com.dorratra.ui.swing.ExtendedJMenu;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.vpat.KeyboardAccessDefinitions;
import com.dorratra.wilyassert.SwingAssertion;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

/**
 * Handles mouse and keyboard events on the Thornhill map canvas.
 */
public class TSInputEventHelper implements MouseListener, KeyListener {

	/* saves the last mouse-pressed point that was acted upon by this object */
	private Point fMousePressedPoint;
	/*
	 * the current, opened Contextual Menu that is opened as a result of the last
	 * popup trigger
	 */
	private ExtendedJMenu fCurrentContextualMenu;
	private ITSContextualMenuProvider fTSMenuProvider;
	private ITSLeftclickActionProvider fTSLeftclickActionProvider;
	private IDiagrammingTypeViewer fMapTypeViewer;
	private Comparator fSorter = new TSNodeSorter();
	private TSEObject fCurrentTSObject = null;
	private boolean fHasResources = false;
	private boolean fHasCEIndicator = false;
	private Position fPosition = Position.OnNothing;
	private TSSwingCanvas fCanvas;

	private enum Position {
		OnNothing, OnObject, OnResource, OnCEIndicator
	};

	private class TSNodeSorter implements Comparator {
		private final static int kVerticalSortingUncertainty = 5;
		private final static int kHorizontalSortingUncertainty = 5;

		public int compare(Object o1, Object o2) {

			int xDif, yDif;
			if (o1 != null && o2 != null && o1 instanceof TSEObject && o2 instanceof TSEObject) {
				TSEObject ts1 = (TSEObject) o1;
				TSEObject ts2 = (TSEObject) o2;
				// isVertical always returns true, so objects are ordered by descending top and
				// then by ascending left.
				if (isVertical()) {
					// Tops within 5 units of each other count as the same row and fall through to
					// the left comparison. For example, tops of 100 and 103 differ by 3, so left
					// decides. Differences are truncated to int.
					yDif = (int) (ts2.getTop() - ts1.getTop());
					if (Math.abs(yDif) > kVerticalSortingUncertainty)
						return yDif;
					xDif = (int) (ts1.getLeft() - ts2.getLeft());
					return xDif;
				} else {
					xDif = (int) (ts1.getLeft() - ts2.getLeft());
					if (Math.abs(xDif) > kHorizontalSortingUncertainty)
						return xDif;
					yDif = (int) (ts2.getTop() - ts1.getTop());
					return yDif;
				}
			}
			// Nulls and objects that are not TSEObject compare as equal.
			return 0;
		}

		private boolean isVertical() {
			return true;
		}

	}

	/**
	 * Create an input event helper for the given map viewer.
	 */
	public TSInputEventHelper(final IDiagrammingTypeViewer digrammingInterface) {
		fMapTypeViewer = digrammingInterface;
		if (digrammingInterface instanceof AAppMapTypeViewer) {
			// For any other viewer type, both providers stay null.
			fTSMenuProvider = new MapObjectContextualMenuProvider((AAppMapTypeViewer) digrammingInterface);
			fTSLeftclickActionProvider = new MapLeftclickActionProvider((AAppMapTypeViewer) digrammingInterface);
		} else if (digrammingInterface instanceof LocMapMapPanel) {
			fTSMenuProvider = new LocationMapContextualMenuProvider((LocMapMapPanel) digrammingInterface);
			fTSLeftclickActionProvider = new LocationMapLeftclickActionProvider((LocMapMapPanel) digrammingInterface);
		}
		fCanvas = digrammingInterface.getCanvas();
	}

	/**
	 * Closes any open contextual menu and remembers the pressed point.
	 */
	public void mousePressed(MouseEvent event) {
		/*
		 * clean up a contextual menu left open from a previous click
		 */
		cleanupContextualMenuSync();
		this.fMousePressedPoint = event.getPoint();
	}

	/**
	 * Shows the contextual menu for popup triggers. Left-click actions are handled
	 * on double click.
	 */
	public void mouseReleased(MouseEvent event) {
		// Falls back to the release point when no press was recorded.
		if (fMousePressedPoint == null) {
			fMousePressedPoint = event.getPoint();
		}
		checkMouseEventForPopup(event, fMousePressedPoint);
	}

	public void mouseClicked(MouseEvent event) {
		// Left-click actions run only on a double click. Single clicks are left to the active
		// tool.
		if (event.getClickCount() == 2) {
			this.fMousePressedPoint = event.getPoint();
			checkMouseEventForLeftclickAction(event, fMousePressedPoint);
		}
	}

	public void mouseEntered(MouseEvent e) {
		// do nothing
	}

	public void mouseExited(MouseEvent e) {
		// do nothing
	}

	public void keyPressed(KeyEvent e) {
		// The first matching key definition wins, so the order of these checks decides which
		// action a key triggers.
		if (KeyboardAccessDefinitions.isDoubleClickKey(e)) {
			doAction();
		} else if (KeyboardAccessDefinitions.isPrevOrNextKey(e)) {
			moveKeyNavigation(KeyboardAccessDefinitions.isNextKey(e));
		} else if (KeyboardAccessDefinitions.isRightClickKey(e)) {
			doContext(e.getComponent());
		} else if (KeyboardAccessDefinitions.isSingleClickKey(e)) {
			doSelect();
		} else if (KeyboardAccessDefinitions.isSpecialClickKey(e)) {
			doSpecial();
		} else if (KeyboardAccessDefinitions.isVpatInfoKey(e)) {
			doInfo();
		} else if (KeyboardAccessDefinitions.isDismissKey(e)) {
			doDismiss();
		}
	}

	public void keyReleased(KeyEvent e) {
		// do nothing
	}

	public void keyTyped(KeyEvent e) {
		// do nothing
	}

	// =================================================================================================================
	// MouseEvent Interface Handling Code
	// =================================================================================================================

	/**
	 * Popup a menu at the appropriate position.
	 */
	private void checkMouseEventForPopup(MouseEvent event, Point contextPoint) {
		// the right mouse button is also accepted in addition to the popup trigger
		if (event.isPopupTrigger() || event.getButton() == MouseEvent.BUTTON3) {
			Component source = (Component) event.getSource();
			if (source.isShowing()) {
				showContextMenuIfNecessarySync(findGraphObjectAt(event), event.getComponent(), event.getX(),
						event.getY());
			}
		}
	}

	/**
	 * Perform the left-click action on the object under the mouse.
	 */
	private void checkMouseEventForLeftclickAction(MouseEvent event, Point contextPoint) {
		Component source = (Component) event.getSource();
		if (source.isShowing()) {
			performLeftclickActionIfNecessarySync(findGraphObjectAt(event));
		}
	}

	protected TSEObject findGraphObjectAt(MouseEvent event) {
		Component clickedComponent = event.getComponent();
		if (clickedComponent != null && clickedComponent instanceof TSEInnerCanvas) {
			TSEInnerCanvas innerCanvas = (TSEInnerCanvas) clickedComponent;
			if (innerCanvas.getCanvas() instanceof TSSwingCanvas) {
				TSSwingCanvas swingCanvas = (TSSwingCanvas) innerCanvas.getCanvas();

				// Assumes the active tool is a TSEWindowInputTool. Events from anything but the
				// inner canvas hit nothing and yield null.
				TSEWindowInputTool windowInputTool = ((TSEWindowInputTool) (Object) swingCanvas.getToolManager()
						.getActiveTool());
				TSConstPoint worldPoint = windowInputTool.getWorldPoint(event);

				TSEHitTesting hitTesting = windowInputTool.getHitTesting();

				TSToolPreferenceTailor prefTailor = new TSToolPreferenceTailor(swingCanvas.getPreferenceData());
				// Whether nested graphs are hit-tested follows the canvas's nested-interaction
				// preference.
				boolean deep = prefTailor.isNestedGraphInteractionEnabled();

				TSEObject graphObject = hitTesting.getGraphObjectAt(worldPoint, swingCanvas.getGraph(), deep);

				if (isPermitted(graphObject)) {
					return graphObject;
				}
			}
		}

		return null;
	}

	private boolean isPermitted(TSEObject graphObject) {
		// respect "IsInteractionEnabled" attribute if set
		if (graphObject != null) {
			// Only an explicit false blocks interaction. A missing attribute or a null object is
			// permitted. Every non-null graph object is cast to TSAttributedObject here.
			Boolean isPermitted = (Boolean) ((TSAttributedObject) graphObject)
					.getAttributeValue("IsInteractionEnabled");
			if (isPermitted != null && !isPermitted.booleanValue()) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasResources(final TSEObject graphObject) {
		boolean hasResources = false;
		if (graphObject instanceof TSConcreteAttributedObject) {
			final TSConcreteAttributedObject obj = (TSConcreteAttributedObject) graphObject;
			// A missing attribute counts as no resources indicator.
			final Boolean showResources = (Boolean) obj.getAttributeValue("ShowResourcesIndicator");
			if (showResources != null) {
				hasResources = showResources.booleanValue();
			}
		}
		return hasResources;
	}

	public static boolean hasCEIndicator(final TSEObject graphObject) {
		boolean hasCEIndicator = false;
		if (graphObject instanceof TSConcreteAttributedObject) {
			final TSConcreteAttributedObject obj = (TSConcreteAttributedObject) graphObject;
			// A missing attribute counts as no CE indicator.
			final Boolean showCEIndicator = (Boolean) obj.getAttributeValue("ShowCEMetricIndicator");
			if (showCEIndicator != null) {
				hasCEIndicator = showCEIndicator.booleanValue();
			}
		}
		return hasCEIndicator;
	}

	private ExtendedJMenu getContextualMenu(TSEObject clickedTSObject) {
		return this.fTSMenuProvider.ITSContextualMenuProvider_getContextualMenu(clickedTSObject);
	}

	private void showContextMenuIfNecessarySync(TSEObject clickedTSObject, Component component, int x, int y) {
		SwingAssertion.assertSwingSafe();

		// A menu still open is reused rather than rebuilt for the new object. mousePressed and the
		// key paths clear it first, so each new trigger builds a fresh menu.
		if (fCurrentContextualMenu == null) {
			this.fCurrentContextualMenu = getContextualMenu(clickedTSObject);
		}

		// A menu with no items is never shown.
		if (fCurrentContextualMenu != null && fCurrentContextualMenu.getItemCount() > 0) {
			final JPopupMenu popupMenu = fCurrentContextualMenu.getPopupMenu();
			// clear any menu selection left over before showing the popup
			MenuSelectionManager.defaultManager().clearSelectedPath();
			popupMenu.show(component, x, y);
		}
	}

	private void performLeftclickActionIfNecessarySync(TSEObject clickedTSObject) {
		SwingAssertion.assertSwingSafe();
		fTSLeftclickActionProvider.ITSLeftclickActionProvider_doAction(clickedTSObject);
	}

	/**
	 * Removes the opened Contextual Menu from this.
	 */
	private void cleanupContextualMenuSync() {
		SwingAssertion.assertSwingSafe();
		if (fCurrentContextualMenu != null) {
			this.fCurrentContextualMenu.tearDownExtendedJMenu(true);
			this.fCurrentContextualMenu = null;
		}
	}

	/**
	 * This method sets the current graph object to be tracked.
	 * 
	 * @param mapObject the map object to be tracked
	 * @param forward   true if next is clicked; false, if previous is clicked
	 */
	private void setObject(TSEObject mapObject, boolean forward) {
		// The cached indicator flags are refreshed on every change of object, so later steps need
		// not re-read the attributes.
		fCurrentTSObject = mapObject;
		fHasResources = false;
		fHasCEIndicator = false;
		if (fCurrentTSObject == null)
			fPosition = Position.OnNothing;
		else {
			fHasResources = hasResources(fCurrentTSObject);
			fHasCEIndicator = hasCEIndicator(fCurrentTSObject);
			if (!forward && fHasResources)
				fPosition = Position.OnResource;
			else if (!forward && fHasCEIndicator)
				fPosition = Position.OnCEIndicator;
			else
				fPosition = Position.OnObject;
		}
	}

	/*
	 * This method returns whether the tracking for current TSObjectOrShape is done.
	 */
	private boolean isCurrentObjectDone(boolean forward) {
		// Forward navigation is done once the last indicator is reached, or at once on an object
		// without indicators. Backward navigation is done once back on the object.
		if (fCurrentTSObject == null)
			return true;

		if (!forward)
			return fPosition.equals(Position.OnObject);

		if (fHasResources)
			return fPosition.equals(Position.OnResource);
		if (fHasCEIndicator)
			return fPosition.equals(Position.OnCEIndicator);

		return true;
	}

	/*
	 * This method is called to reset the on screen cursor.
	 */
	public void resetKeyNavigation() {
		// Unhighlight before clearing fPosition, since the highlight code dispatches on the
		// position.
		if (fCurrentTSObject != null) {
			setCurrentHighlight(false);
		}

		fPosition = Position.OnNothing;
		fCurrentTSObject = null;
		fHasResources = false;
		fHasCEIndicator = false;
		AccessibilityUtils.hideStandardToolTip(fCanvas);
	}

	/*
	 * This method determines whether next/previous TSObjectOrShape should be
	 * tracked. Then moves the current selection.
	 */
	private void moveKeyNavigation(boolean forward) throws IllegalStateException {

		// Unhighlighting must happen before fPosition changes, because setCurrentHighlight picks
		// what to clear from the current position.
		setCurrentHighlight(false);

		if (isCurrentObjectDone(forward)) {
			TSEObject nextObject = getNextOrPreviousGraphObject(forward);
			// The first key press after a reset starts at the first sorted object. Landing on a
			// new object going forward starts at the object itself. Going backward it starts at
			// the resource indicator, or the CE indicator if there are no resources, so that
			// stepping back through an object visits the object last.
			setObject(nextObject, forward);
		} else if (forward && (fHasResources || fHasCEIndicator)) {
			if (fHasResources)
				fPosition = Position.OnResource;
			else
				fPosition = Position.OnCEIndicator;
		} else if (!forward && (fPosition == Position.OnResource || fPosition == Position.OnCEIndicator)) {
			fPosition = Position.OnObject;
		} else {
			// Reached only if the position and the tracked object disagree, for example a non-null
			// object whose position is OnNothing.
			throw new IllegalStateException("Internal TSObjectOrShape object error.");
		}

		setCurrentHighlight(true);

		/*
		 * The accessible name is changed before the tooltip is shown so the new name
		 * is the one read out.
		 */
		ensureAccessibleName();

		final Point point = getSelectionCenter();
		if (point != null) {
			// Any open contextual menu is closed before the tooltip appears at the new selection.
			cleanupContextualMenuSync();
			AccessibilityUtils.showStandardToolTip(fCanvas, point);
		}
		/*
		 * Must call drawGraph here before fastRepaint or highlight will disappear until
		 * it gets redrawn.
		 */
		fCanvas.drawGraph();
		fCanvas.fastRepaint();
	}

	/*
	 * This method returns the next or previous TSENode or TSEConnector based on
	 * isNext value
	 */
	private TSEObject getNextOrPreviousGraphObject(boolean isNext) {
		TSEObject aTSObject = null;
		List allObjects = fCanvas.getGraphManager().buildNodes(16);

		if (allObjects == null) {
			return null;
		}
		// back end groups are skipped in the location map
		if (this.fMapTypeViewer instanceof LocMapMapPanel) {
			Iterator iter = allObjects.iterator();
			while (iter.hasNext()) {
				aTSObject = (TSEObject) iter.next();
				Boolean isBackendGroup = (Boolean) ((TSAttributedObject) aTSObject)
						.getAttributeValue("IsBackendGroup");
				if (isBackendGroup != null && isBackendGroup.booleanValue()) {
					iter.remove();
				}
			}
			// Reset so that an object left over from this loop cannot be returned when no index is
			// found below.
			aTSObject = null;
		}

		allObjects.addAll(fCanvas.getGraphManager().buildConnectors(16));

		// Objects are sorted by position, not by creation order, so key navigation follows the
		// layout.
		Collections.sort(allObjects, fSorter);

		// If the current object is no longer in the list, newObjIndex stays -1 and aTSObject stays
		// null, so null is returned and the next key press starts over from index 0.
		while (allObjects != null && allObjects.size() != 0) {
			int total = allObjects.size();
			int newObjIndex = -1;
			if (this.fCurrentTSObject == null) {
				newObjIndex = 0;
			} else {
				int objIndex = allObjects.indexOf(fCurrentTSObject);
				if (objIndex != -1) {
					if (isNext) {
						// Indexes wrap around. With 5 objects, next from index 4 gives 0, and
						// previous from index 0 gives 4.
						newObjIndex = objIndex + 1;
						if (newObjIndex >= total)
							newObjIndex = 0;
					} else {
						newObjIndex = objIndex - 1;
						if (newObjIndex < 0)
							newObjIndex = total - 1;
					}
				}
			}
			if (newObjIndex != -1)
				aTSObject = (TSEObject) allObjects.get(newObjIndex);

			if (isPermitted(aTSObject)) {
				return aTSObject;
			} else {
				// A non-permitted neighbour is removed and the step is retried against the shorter
				// list, so it is skipped. The loop ends with null once every candidate has been
				// removed.
				allObjects.remove(aTSObject);
			}
		}

		return null;
	}

	/*
	 * This method takes a TSEObject as a parameter and returns a
	 * WrappedTSMapObject.
	 */
	private AWrappedTSMapObject wrapTSObject(TSEObject tsObject) {
		if (!(this.fMapTypeViewer instanceof AAppMapTypeViewer)) {
			return null;
		}

		if (tsObject instanceof TSENode) {
			return new WrappedTSMapNode((AAppMapTypeViewer) this.fMapTypeViewer, (TSENode) tsObject);
		} else if (tsObject instanceof TSEEdge) {
			return new WrappedTSMapEdge((AAppMapTypeViewer) this.fMapTypeViewer, (TSEEdge) tsObject);
		} else if (tsObject instanceof TSEConnector) {
			return new WrappedTSMapConnector((AAppMapTypeViewer) this.fMapTypeViewer, (TSEConnector) tsObject);
		}

		return null;
	}

	private void doAction() {
		if (!fPosition.equals(Position.OnNothing))
			performLeftclickActionIfNecessarySync(fCurrentTSObject);
	}

	private void doSelect() {
		if (!fPosition.equals(Position.OnNothing)) {
			TSTool aTool = fCanvas.getToolManager().getActiveTool();
			TSEInnerCanvas innerCanvas = (TSEInnerCanvas) (Object) fCanvas.getInnerCanvas();
			if (aTool instanceof SelectionTool) {
				SelectionTool selTool = (SelectionTool) aTool;
				final Point aPoint = getSelectionCenter();
				// A synthetic left-button press at the selection centre lets the selection tool
				// select the tracked object as if it had been clicked. Nothing happens unless the
				// active tool is a SelectionTool.
				MouseEvent newEvent = new MouseEvent(innerCanvas, MouseEvent.MOUSE_PRESSED, 0, 0, aPoint.x, aPoint.y, 1,
						false, MouseEvent.BUTTON1);
				selTool.onMousePressed(newEvent);
			}
		}
	}

	private void doSpecial() {
		performLeftclickActionIfNecessarySync(fCurrentTSObject);

		// Only nodes in an application map are rolled up or out. For those, wrapTSObject always
		// returns a wrapper.
		if (this.fCurrentTSObject != null && fCurrentTSObject instanceof TSENode
				&& this.fMapTypeViewer instanceof AAppMapTypeViewer) {
			AWrappedTSMapObject aWrappedNode = wrapTSObject(fCurrentTSObject);
			aWrappedNode.toggleRolledState((AAppMapTypeViewer) this.fMapTypeViewer);
		}
	}

	private void doContext(Component component) {
		// The position is not OnNothing only while an object is tracked, so the selection centre
		// is non-null here.
		if (!fPosition.equals(Position.OnNothing)) {
			cleanupContextualMenuSync();
			final Point aPoint = getSelectionCenter();
			showContextMenuIfNecessarySync(fCurrentTSObject, component, aPoint.x, aPoint.y);
		}
	}

	private void doInfo() {
		if (!fPosition.equals(Position.OnNothing))
			AccessibilityUtils.showStandardToolTip(fCanvas, getSelectionCenter());
	}

	private void doDismiss() {
		AccessibilityUtils.hideStandardToolTip(fCanvas);
	}

	// =================================================================================================================
	// Methods to access the boundaries/positions of various objects and their
	// indicators
	// =================================================================================================================

	/**
	 * Find the center point of the selected object
	 * 
	 * @return the center point of the selected object
	 */
	private Point getSelectionCenter() {
		Point point = null;
		TSConstPoint tsPoint = null;
		switch (fPosition) {
		case OnObject:
			// The location map uses the bottom-right corner instead of the centre.
			if (this.fMapTypeViewer instanceof LocMapMapPanel) {
				// the location map uses the bottom right corner of the object
				tsPoint = getObjectBottomRight();
			} else {
				tsPoint = getObjectCenter();
			}
			break;
		case OnResource:
			tsPoint = getResourcePoint();
			break;
		case OnCEIndicator:
			tsPoint = getCEIndicatorPoint();
			break;
		default:
			break;
		}
		// OnNothing yields no world point, so null is returned. Otherwise the world point is
		// converted to device coordinates for tooltips and menus.
		if (tsPoint != null) {
			point = fCanvas.getTransform().pointToDevice(tsPoint);
		}
		return point;
	}

	private TSConstPoint getObjectCenter() {
		return fCurrentTSObject.getBounds().getCenter();
	}

	private TSConstPoint getObjectBottomRight() {
		return new TSConstPoint(fCurrentTSObject.getBounds().getRight() - 1,
				fCurrentTSObject.getBounds().getBottom() + 1);
	}

	/**
	 * Helper method to get the resource indicator point
	 * 
	 * @return the resource indicator point
	 */
	private TSConstPoint getResourcePoint() {
		return getObjectCenter();
	}

	/**
	 * Helper method to get the CE indicator point
	 * 
	 * @return the CE indicator point
	 */
	private TSConstPoint getCEIndicatorPoint() {
		return new TSConstPoint(fCurrentTSObject.getBounds().getLeft() + 1,
				fCurrentTSObject.getBounds().getBottom() - 1);
	}

	// =================================================================================================================
	// Methods to highlight/dehighlight a selection and its indicators
	// =================================================================================================================

	/**
	 * Select or deselect the current highlight
	 * 
	 * @param highlighted the highlighted state to set
	 */
	private void setCurrentHighlight(boolean highlighted) {
		// Selection highlighting is cleared only when removing the highlight, not when setting it.
		if (!highlighted) {
			/*
			 * Deselecting all to remove any standard selection highlighting
			 */
			fCanvas.deselectAll(true);
		}

		switch (fPosition) {
		case OnObject:
			setObjectHighlight(highlighted);
			break;
		case OnResource:
			setResourcesHighlight(highlighted);
			break;
		case OnCEIndicator:
			setCEIndicatorHighlight(highlighted);
			break;
		default:
			break;
		}
	}

	/**
	 * Find the object state and set it highlighted or unhighlighted
	 * 
	 * @param highlighted the highlighted state to set
	 */
	private void setObjectHighlight(boolean highlighted) {
		if (fCurrentTSObject instanceof TSConcreteAttributedObject) {
			final TSConcreteAttributedObject obj = (TSConcreteAttributedObject) fCurrentTSObject;
			obj.setAttribute("Highlighted", highlighted);

			if ((Object) obj instanceof TSENode && highlighted) {
				/*
				 * Wrap the TSENode and inform the AppMap that the selection is made.
				 */
				AWrappedTSMapObject mapObject = wrapTSObject(fCurrentTSObject);
				// wrapTSObject returns null outside an application map, so only the application
				// map is told of the selection.
				if (mapObject != null) {
					mapObject.setSelectedInMap();
				}
			}
			// Highlighting a connector also highlights or unhighlights every edge incident to it.
			if ((Object) obj instanceof TSEConnector) {
				TSEConnector aConnector = (TSEConnector) (Object) obj;
				List anEdgeList = aConnector.buildIncidentEdges(16);
				if (anEdgeList != null) {
					Iterator anEdgeIterator = anEdgeList.iterator();
					while (anEdgeIterator.hasNext()) {
						TSConcreteAttributedObject anEdge = (TSConcreteAttributedObject) anEdgeIterator.next();
						anEdge.setAttribute("Highlighted", highlighted);
					}
				}
			}
		}
	}

	/**
	 * Find the resources state and set it highlighted or unhighlighted
	 * 
	 * @param highlighted the highlighted state to set
	 */
	private void setResourcesHighlight(boolean highlighted) {
		// The attributes are only touched when the object was found to show the indicator when it
		// was tracked.
		if (fHasResources && fCurrentTSObject instanceof TSConcreteAttributedObject) {
			final TSConcreteAttributedObject obj = (TSConcreteAttributedObject) fCurrentTSObject;
			obj.setAttribute("ResourceIndicatorClicked", highlighted);
			obj.setAttribute("ResourceIndicatorSelected", highlighted);
		}
	}

	/**
	 * Find the CE indicator state and set it highlighted or unhighlighted
	 * 
	 * @param highlighted the highlighted state to set
	 */
	private void setCEIndicatorHighlight(boolean highlighted) {
		if (fHasCEIndicator && fCurrentTSObject instanceof TSConcreteAttributedObject) {
			final TSConcreteAttributedObject obj = (TSConcreteAttributedObject) fCurrentTSObject;
			obj.setAttribute("CEIndicatorClicked", highlighted);
			obj.setAttribute("CEIndicatorSelected", highlighted);
		}
	}

	// =================================================================================================================
	// Accessible name support
	// =================================================================================================================

	/**
	 * Sets the accessible name of the map viewer to the text of the current
	 * selection.
	 */
	private void ensureAccessibleName() {
		if (fCurrentTSObject == null) {
			return;
		}

		// Resource indicators are named by the indicator title, a space, then the object's
		// tooltip. CE indicators use their own tooltip attribute.
		String tipText = "";

		switch (fPosition) {
		case OnObject:
			tipText = fCurrentTSObject.getTooltipText();
			break;
		case OnResource:
			final StringBuilder builder = new StringBuilder(Messages.getString("Map.Frontend.ResourceIndicator.Title"));//$NON-NLS-1$
			tipText = builder.append(" ").append(fCurrentTSObject.getTooltipText()).toString();//$NON-NLS-1$
			break;
		case OnCEIndicator:
			tipText = (String) ((TSAttributedObject) fCurrentTSObject)
					.getAttributeValue("CEIndicatorTooltip");
			break;
		default:
			break;
		}

		// If both the tooltip text and the tag are empty, the accessible name is left as it was.
		if (tipText == null || tipText.equals("")) { //$NON-NLS-1$
			/* fall back to the tag as the name */
			tipText = (String) fCurrentTSObject.getTag();

			if (tipText == null || tipText.isEmpty()) {
				return;
			}
		}

		if (this.fMapTypeViewer instanceof AAppMapTypeViewer) {
			((AAppMapTypeViewer) this.fMapTypeViewer).changeAccessibleName(tipText);
		} else if (this.fMapTypeViewer instanceof LocMapMapPanel) {
			((LocMapMapPanel) this.fMapTypeViewer).changeAccessibleName(tipText);
		}
	}

}
