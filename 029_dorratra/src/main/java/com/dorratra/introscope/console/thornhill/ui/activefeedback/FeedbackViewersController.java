/*
 * Builds a tabbed pane whose tabs are the feedback viewers contributed to the feedbackViewer
 * extension point, and routes collector selections to the viewer whose tab is selected.
 * Construction loads and initializes each contributed viewer and records its component, tab
 * position and map selection listener. It then adds the components as tabs in load order. A map
 * selection stores the collector and forwards it to the selected viewer's listener, and a tab
 * switch hands the stored collector to the newly selected viewer.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.apm.monitor.CollectorInfo;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.model.APMStatusModel;
import com.dorratra.introscope.console.thornhil.ui.feedbackui.service.interfaces.IMapSelectionListener;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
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
 * Tabbed pane holding the feedback viewers created from the feedbackViewer
 * extension point.
 */
public class FeedbackViewersController extends JTabbedPane implements IMapSelectionListener {
	private IUserInterfaceServices fUserInterfaceServices;
	private final ViewerOrderComparator fViewerOrderComparator;
	private Map<JComponent, IFeedbackViewer> fFeedbackViewerMap;
	/**
	 * Holds each viewer's own listener, which receives map selections while that viewer is the
	 * selected or fallback viewer.
	 */
	private Map<IFeedbackViewer, IMapSelectionListener> fMapSelectionListenerMap;
	private JComboBox fScopeComboBox;
	private CollectorInfo fSelectedCollector;
	private APMStatusModel fModel ;



	/**
	 * Internal class to give sorting order for TabPane based on number of
	 * Feedback Viewers added to Feed back module.
	 */
	private class ViewerOrderComparator implements Comparator<Map.Entry>{
		private int fTabOrder = 0;
		/**
		 * Records the load position of each component; a viewer gets an entry only if creating and
		 * initializing it threw no exception.
		 */
		private Map<JComponent, Integer> fTabOrderMap = new HashMap<JComponent, Integer>();

		/**
		 * Compare 2 feed back viewers
		 * 
		 * @param o1
		 * @param o2
		 */
		public int compare(Map.Entry o1, Map.Entry o2) {
			Map.Entry entry1 = o1;
			Map.Entry entry2 = o2;
			Integer tabOrder1 = fTabOrderMap.get(entry1.getKey());
			Integer tabOrder2 = fTabOrderMap.get(entry2.getKey());
			// Sorts ascending by load position, so a viewer loaded first (position 0) comes before
			// one loaded second (position 1).
			return tabOrder1.intValue() - tabOrder2.intValue();
		}

		/**
		 * Adds feed back viewer
		 * 
		 * @param tabComponent
		 */
		public void add(JComponent tabComponent) {
			// The post-increment hands out 0, 1, 2 and so on, in the order add is called.
			int tabOrder = fTabOrder++;
			fTabOrderMap.put(tabComponent, new Integer(tabOrder));
		}

	} // viewerOrderComparator
	/**
	 * @param userInterfaceServices
	 * @param model
	 */
	public FeedbackViewersController(IUserInterfaceServices userInterfaceServices, APMStatusModel model) {

		 fUserInterfaceServices = userInterfaceServices;
		fFeedbackViewerMap = new HashMap <JComponent, IFeedbackViewer>();
		fViewerOrderComparator = new ViewerOrderComparator();
		fMapSelectionListenerMap = new HashMap<IFeedbackViewer, IMapSelectionListener>();
		fModel  = model;
		initUI();

		}
	private void initUI() {
		initializeFeedbackExtensions();
		addFeedbackViewerTabs();
		// The change listener is registered after the tabs are added, so the first tab becoming
		// selected during adding does not trigger noticeTabChanged.
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				noticeTabChanged();
			}
		});
		AccessibilityUtils.setWilyOnFocusBorder(this);
	}

	   protected void noticeTabChanged() {
		   IFeedbackViewer viewer = getSelectedFeedbackViewer();
	        if (viewer != null) {
	        	// Passes the collector stored by the last map selection, which is null if no
	        	// selection has happened yet.
	        	viewer.setSelectedEM(fSelectedCollector);
	        }
	    }

    protected IFeedbackViewer getSelectedFeedbackViewer() {
        Component selectedComponent = getSelectedComponent();

        if (selectedComponent == null) {
            return null;
        }

        return  fFeedbackViewerMap.get(selectedComponent);
    }

	private void initializeFeedbackExtensions() {
		IExtensionPoint appFactoryExtensionPoint = Platform.getExtensionRegistry().getExtensionPoint("com.dorratra.introscope.workstation.feedbackViewer");
		IExtension[] extensions = appFactoryExtensionPoint.getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			IConfigurationElement[] configElements = extensions[i].getConfigurationElements();
			for (int x = 0; x < configElements.length; x++) {
				try {
					// An exception while creating or initializing a viewer is logged as verbose
					// feedback, and the remaining configuration elements still load.
					IFeedbackViewer viewer = (IFeedbackViewer) configElements[x].createExecutableExtension("class");
					viewer.initialize(fUserInterfaceServices.getGenericServices(), fUserInterfaceServices.getThornhillUserInterface().getFeedbackUserInterface());
					fFeedbackViewerMap.put(viewer.getComponent(), viewer);
					fViewerOrderComparator.add(viewer.getComponent());

					fMapSelectionListenerMap.put(viewer, viewer.getMapSelectionListener());
			

				} catch (CoreException exception) {
					fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback().verbose(exception);
				} catch (Exception exception) {
					fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback().verbose(exception);
				}
			}
		}
		
	}

	private void addFeedbackViewerTabs() {
		// HashMap iteration order is arbitrary; sorting by the recorded load positions restores
		// the order in which the registry returned the viewers. For example, viewers loaded as A,
		// B, C may iterate as C, A, B, but they are added as A, B, C.
		List<Map.Entry> viewerEntries = new ArrayList<>((Collection) fFeedbackViewerMap.entrySet());
		Collections.sort(viewerEntries, fViewerOrderComparator);
		for (Map.Entry<JComponent, IFeedbackViewer> viewEntry : viewerEntries) {
			add(viewEntry.getKey());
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
        return  fFeedbackViewerMap.get(selectedComponent);
    }
    
	
	
	/**
	 * @param info
	 */
	public void setCollectorInfo(CollectorInfo info) {
		fSelectedCollector = info;

	}

	public CollectorInfo getSelectedCollectorInfo() {
		return fSelectedCollector;
	}
	private IModuleFeedbackChannel getModuleFeedback() {
		return fUserInterfaceServices.getGenericServices().IGenericServices_getModuleFeedback();
	}

	/**
	 * @param colModel
	 */
	public void updateSelectedCollector(CollectorInfo colModel){
		
		// Delegates to noticeSelectionChange, so a programmatic update and a map selection take
		// the same path.
		noticeSelectionChange(colModel);
	}
	@Override
	/**
	 * Passes a map selection on to the listener of the selected viewer
	 */
	public void noticeSelectionChange(CollectorInfo collectorModel) {
		
		IFeedbackViewer selectedViewer = getSelectedViewer();
		// Stores a new collector built from the host and port, and this is the value later given
		// to viewers on tab switches; collectorModel must not be null.
		fSelectedCollector = new CollectorInfo(collectorModel.getHost(), collectorModel.getPort());
		
		// no tab selected: use the first viewer
		if(selectedViewer == null){
			// With no selected tab, falls back to the first entry in the map's iteration order,
			// which is not necessarily the first tab; with no viewers loaded, get(0) throws
			// IndexOutOfBoundsException.
			List<Map.Entry<JComponent, IFeedbackViewer>> viewerEntries = new ArrayList<Map.Entry<JComponent, IFeedbackViewer>>(fFeedbackViewerMap.entrySet());
			selectedViewer = viewerEntries.get(0).getValue();
		}	
		
		IMapSelectionListener listener = fMapSelectionListenerMap.get(selectedViewer);
		listener.noticeSelectionChange(collectorModel);
		
	}

	public void teardown() {
		
		// Only one viewer is torn down: the selected one, or the same map fallback that
		// noticeSelectionChange uses when no tab is selected.
		IFeedbackViewer selectedViewer = getSelectedViewer();
		
		if(selectedViewer == null){
			List<Map.Entry<JComponent, IFeedbackViewer>> viewerEntries = new ArrayList<Map.Entry<JComponent, IFeedbackViewer>>(fFeedbackViewerMap.entrySet());
			selectedViewer = viewerEntries.get(0).getValue();
		}	
		
		if(selectedViewer!=null){
			selectedViewer.tearDown();
		}
	}
	

  
}
