package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

/**
 * View controller class for Feedback UI module
 */

public class FeedbackViewController extends JTabbedPane {
	private static final long serialVersionUID = 947047562405102511L;
	/** USER INTERFACE SIDE BACK LINK TO USERINTERFACE SERVICES * */
	private IUserInterfaceServices fUserInterfaceServices;
	/** LIST TO HOLD FEEDBACK INTERFACE EXTENSION POINT ELEMENTS * */
	private List<IFeedbackViewer> fFeedbackUIExtensions;
	/** Map: Component / IFeedBackViewer MAP * */
	private Map<JComponent, IFeedbackViewer> fFeedbackViewerMap;
	/** Tab order of the viewer components * */
	private ViewerOrderComparator fViewerOrderComparator;
	/** Selected collector info object * */
	private CollectorInfo fSelectedCollector;

	/**
	 * Constructor taking User interface services instance
	 * 
	 * @param userInterfaceServices
	 */
	public FeedbackViewController(final IUserInterfaceServices userInterfaceServices) {
		// The collector starts out null. Viewers receive nothing on tab changes until
		// setCollectorInfo has been called.
		this.fUserInterfaceServices = userInterfaceServices;
		fFeedbackUIExtensions = new ArrayList<IFeedbackViewer>();
		fFeedbackViewerMap = new HashMap<JComponent, IFeedbackViewer>();
		fViewerOrderComparator = new ViewerOrderComparator();
		// Tabs are added before the change listener is attached, so selecting the first tab during
		// setup never reaches noticeTabChanged.
		initUI();
		fSelectedCollector = null;
		// add change listener for tab change event
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				noticeTabChanged();
			}
		});
	}

	/**
	 * initialize the user interface
	 */
	protected void initUI() {
		createFeedbackViewersFromExtensions();
		addFeedbackViewerTabs();
	}

	/**
	 * Call update on Selected feedback viewer.
	 */
	protected void noticeTabChanged() {
		// Setting a collector does not notify the current tab. The viewer only receives it on the
		// next tab change.
		if (getSelectedCollectorInfo() != null) {
			IFeedbackViewer viewer = getSelectedViewer();
			if (viewer != null) {
				viewer.setSelectedEM(fSelectedCollector);
			}

		}
	}

	/**
	 * Sets collector info object
	 * 
	 * @param info
	 */
	public void setCollectorInfo(CollectorInfo info) {
		fSelectedCollector = info;
	}

	/**
	 * Getter for collector info object
	 * 
	 * @return CollectorInfo
	 */
	public CollectorInfo getSelectedCollectorInfo() {
		return fSelectedCollector;
	}

	/**
	 * Creates and initializes the feedback viewers registered at the
	 * feedbackViewer extension point
	 */
	private void createFeedbackViewersFromExtensions() {
		IExtensionPoint appFactoryExtensionPoint = Platform.getExtensionRegistry().getExtensionPoint("com.dorratra.introscope.workstation.feedbackViewer");
		IExtension[] extensions = appFactoryExtensionPoint.getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] configElements = extensions[i].getConfigurationElements();
			for (int x = 0; x < configElements.length; x++) {
				// A viewer that fails to load or initialize is logged verbosely and skipped. The
				// remaining viewers still load.
				try {
					IFeedbackViewer viewer = (IFeedbackViewer) configElements[x].createExecutableExtension("class");
					viewer.initialize(fUserInterfaceServices.getGenericServices(), fUserInterfaceServices.getThornhillUserInterface().getFeedbackUserInterface());
					// getComponent must return the same instance on every call. That instance is
					// the map key, the comparator key, and the lookup key for
					// getSelectedComponent.
					fFeedbackViewerMap.put(viewer.getComponent(), viewer);
					// Registration order becomes tab order: extensions in registry order, then
					// elements within each extension.
					fViewerOrderComparator.add(viewer.getComponent());
				} catch (CoreException exception) {
					fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback().verbose(exception);
				} catch (Exception exception) {
					fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback().verbose(exception);
				}
			}
		}
	}

	/**
	 * Return the feedback viewer of the selected tab
	 * 
	 * @return IFeedbackViewer
	 */
	protected IFeedbackViewer getSelectedViewer() {
		Component selectedComponent = getSelectedComponent();
		if (selectedComponent == null) {
			return null;
		}
		return fFeedbackViewerMap.get(selectedComponent);
	}

	/**
	 * Add feed back viewer components to main panel
	 */
	private void addFeedbackViewerTabs() {
		// HashMap order is arbitrary, so entries are sorted by registration index. For example,
		// viewers loaded as A, B, C get indices 0, 1, 2 and appear as tabs in that order.
		List<Map.Entry> viewerEntries = new ArrayList<>((Collection) fFeedbackViewerMap.entrySet());
		Collections.sort(viewerEntries, fViewerOrderComparator);
		for (Map.Entry<JComponent, IFeedbackViewer> viewEntry : viewerEntries) {
			add(viewEntry.getKey());
		}
	}

	/**
	 * Internal class to give sorting order for TabPane based on number of
	 * Feedback Viewers added to Feed back module.
	 */
	private class ViewerOrderComparator implements Comparator {
		/**
		 * Only components passed to add can be compared. The indices count up from 0, so
		 * subtracting them cannot overflow in practice.
		 */
		private int fTabOrder = 0;
		private Map fTabOrderMap = new HashMap();

		/**
		 * Compare 2 feed back viewers
		 * 
		 * @param o1
		 * @param o2
		 */
		public int compare(Object o1, Object o2) {
			Map.Entry entry1 = (Map.Entry) o1;
			Map.Entry entry2 = (Map.Entry) o2;
			Integer tabOrder1 = (Integer) fTabOrderMap.get(entry1.getKey());
			Integer tabOrder2 = (Integer) fTabOrderMap.get(entry2.getKey());
			return tabOrder1.intValue() - tabOrder2.intValue();
		}

		/**
		 * Adds feed back viewer
		 * 
		 * @param tabComponent
		 */
		public void add(JComponent tabComponent) {
			int tabOrder = fTabOrder++;
			fTabOrderMap.put(tabComponent, new Integer(tabOrder));
		}

	} // viewerOrderComparator
}
