/*
 * Builds a developer-facing window whose whole content is one left-aligned row of buttons, each
 * wired to a diagnostic action. The actions dump a generated transaction trace as XML to standard
 * output, log heartbeats and listener trackers, force garbage collection, print multi-click
 * events, browse the image broker's images, log a test error, preview chart styles, and create a
 * dummy bundle module on the server. The constructor stores the Thornhill user interface before
 * calling initUI, because the menu bar and several handlers reach the console's managers through
 * it. The two close hooks have empty bodies.
 */
package com.dorratra.introscope.console.thornhill.ui.debug;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.manager.domain.ThornhillDomain;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUser;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.descriptor.ESEBundleDescriptor;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceTestDataFactory;
import com.dorratra.introscope.util.transactiontrace.TransactionTraceTextDump;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.swing.event.ExtendedMouseAdapter;
import com.dorratra.util.event.ListenerTracker;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.awt.FlowLayout;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class DebugFrame extends ExtendedJFrame {

	private static final long serialVersionUID = -3649981354598278524L;
	
	/**
	 * Assigned once in the constructor; anonymous handlers read it directly when clicked, so it
	 * must already be set by then.
	 */
	private ThornhillUserInterface fThornhillUI;

	public DebugFrame(IGenericServices genericServices, ThornhillUserInterface thornhillUI) {
		super(genericServices, Messages.getString("DebugFrame.DebugFrameTitle")); //$NON-NLS-1$
		fThornhillUI = thornhillUI;
		// Must follow the field assignment, since the menu bar built here calls into the Thornhill
		// user interface.
		initUI();
	}
	
	private ThornhillUserInterface getThornhillUI() {
		return fThornhillUI;
	}

	private void initUI() {
		// This frame is passed as the host, so the console menu the bar builds is tied to this
		// window.
		DebugWindowMenuBar menuBar = new DebugWindowMenuBar(getGenericServices(), getThornhillUI(), this);
		setJMenuBar(menuBar);

		// FlowLayout.LEFT lays the buttons out left to right and wraps them when the frame is
		// narrower than the row.
		JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		JButton testTTDumpButton = new JButton(Messages.getString("DebugFrame.TestDumpFileButton")); //$NON-NLS-1$
		testTTDumpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
			   // Test trace data is stamped with the current time; the second argument, 10, goes
			   // to the factory as is.
			   TransactionTraceData ttd = TransactionTraceTestDataFactory.createTransactionTraceData(System.currentTimeMillis(), 10);
				try {
					// The logged-in user's name comes from the nexus manager's login session and
					// is passed to the XML dump.
					ThornhillUser user = fThornhillUI.getAllManagersHandle().getNexusManager().getLoginSession().getLoggedInThornhillUser();
					// The dump receives a one-element trace array and writes to System.out; the
					// last argument is null.
					TransactionTraceTextDump.writeXMLToStream(getGenericServices().IGenericServices_getModuleFeedback(), System.out, user.getUserName(), new TransactionTraceData[] { ttd }, null);
				} catch (Exception e) {
				}
			}
		});
		toolBar.add(testTTDumpButton);

		JButton logHeartbeatsButton = new JButton(Messages.getString("DebugFrame.HeartbeatsButton")); //$NON-NLS-1$
		logHeartbeatsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Hands the frame's module feedback to IntervalHeartbeat.debugLogAll, which does
				// the logging.
				IntervalHeartbeat.debugLogAll(getModuleFeedback());
			}
		});
		toolBar.add(logHeartbeatsButton);

		JButton logListenerTrackersButton = new JButton(Messages.getString("DebugFrame.ListenerTrackersButton")); //$NON-NLS-1$
		logListenerTrackersButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ListenerTracker.debugLogAll(getModuleFeedback());
			}
		});
		toolBar.add(logListenerTrackersButton);

		JButton gcButton = new JButton(Messages.getString("DebugFrame.GCButton")); //$NON-NLS-1$
		gcButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				collectGarbage();
			}
		});
		toolBar.add(gcButton);
		
		JButton extendedMouseButton = new JButton(Messages.getString("DebugFrame.ClickmeButton")); //$NON-NLS-1$
		// ExtendedMouseAdapter supplies the double-, triple- and quad-click callbacks; each one
		// only prints to standard output.
		extendedMouseButton.addMouseListener(new ExtendedMouseAdapter() {
			public void mouseDoubleClicked(MouseEvent e) {
				System.out.println("Double clicked!"); //$NON-NLS-1$
			}
			public void mouseTripleClicked(MouseEvent e) {
				System.out.println("Triple clicked!"); //$NON-NLS-1$
			}
			public void mouseQuadClicked(MouseEvent e) {
				System.out.println("Quad clicked"); //$NON-NLS-1$
			}
		});
		toolBar.add(extendedMouseButton);
		
		JButton showAllImagesButton = new JButton(Messages.getString("DebugFrame.AllImagesButton")); //$NON-NLS-1$
		showAllImagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new dialog is built on every click, so each press opens another window.
				AllImagesDialog allImagesDialog = new AllImagesDialog(getGenericServices());
				allImagesDialog.pack();
				allImagesDialog.show();
			}
		});
		toolBar.add(showAllImagesButton);

		JButton triggerEventButton = new JButton(Messages.getString("DebugFrame.RecentHistoryButton")); //$NON-NLS-1$
		triggerEventButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Logs a localized test error through the module feedback, so the error path can
				// be triggered on demand.
				getModuleFeedback().error(Messages.getString("DebugFrame.Error_Log")); //$NON-NLS-1$
			}
		});
		toolBar.add(triggerEventButton);
		
		JButton showChartStylesButton = new JButton(Messages.getString("DebugFrame.ChartStylesButton")); //$NON-NLS-1$
		showChartStylesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each click opens a new plain Swing frame whose content is a
				// ChartStylesPreviewPanel.
				JFrame chartStylesFrame = new JFrame(Messages.getString("DebugFrame.ChartStylesFrame")); //$NON-NLS-1$
				chartStylesFrame.setContentPane(new ChartStylesPreviewPanel(getGenericServices()));
				chartStylesFrame.pack();
				chartStylesFrame.show();
			}
		});
		toolBar.add(showChartStylesButton);

		JButton makeFakeBundle = new JButton(Messages.getString("DebugFrame.DummyBundleButton")); //$NON-NLS-1$
		makeFakeBundle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The dummy bundle is created for the super domain's ID, looked up through the
				// console's domain manager.
				ThornhillDomain superDomain = fThornhillUI.getConsole().getAllManagersHandle().getDomainManager().lookupSuperDomain(); 
				try {
					ESEBundleDescriptor bundleDescriptor = ESEBundleDescriptor.createDummyBundleDescriptor(superDomain.getDomainID(), Messages.getString("DebugFrame.WorkstationCreatedMessage_Log")); //$NON-NLS-1$
					ESEModuleID moduleID = fThornhillUI.getConsole().getAllManagersHandle().getBundleManager().createModuleOnServer(bundleDescriptor, 1);
					// The module ID returned by the server is written to the info log.
					getModuleFeedback().info(Messages.getString("DebugFrame.ModuleMessage_Log", moduleID)); //$NON-NLS-1$
				} catch (Exception e) {
					// Failures go to standard error through printStackTrace, not to the module
					// feedback.
					e.printStackTrace();
				}
			}
		});
		toolBar.add(makeFakeBundle);
		
		// The toolbar panel replaces the content pane, so the buttons are the frame's entire
		// content.
		setContentPane(toolBar);
	}

	private void collectGarbage() {
		// Calls gc twice, then runFinalization so objects waiting on finalizers are finalized,
		// then gc again to reclaim what finalization released; gc is only a request, so no memory
		// is guaranteed to be freed.
		Runtime rt = Runtime.getRuntime();
		rt.gc();
		rt.gc();
		rt.runFinalization();
		rt.gc();
	}

	protected void doRespondToCloseRequest() {
	}	

	protected void doStandardClose() {
	}

	/**
	 * Shows every key from the image broker as a button carrying that key and its icon, stacked
	 * vertically; as an inner class it uses DebugFrame.this as its owner.
	 */
	private class AllImagesDialog extends WilyJDialog {
		public AllImagesDialog(IGenericServices genericServices) {
			super(genericServices, DebugFrame.this, Messages.getString("DebugFrame.ImagesFrameTitle")); //$NON-NLS-1$
			
			ImageBroker broker = genericServices.IGenericServices_getImageBroker();
			
			// An AWT ScrollPane holds a single child, so the panel added next becomes the scrolled
			// content.
			setContentPane(new ScrollPane());
			JPanel mainPanel = new JPanel();
			getContentPane().add(mainPanel);
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
			// Raw Enumeration; each key is cast to String, so a key of another type would throw
			// ClassCastException.
			for (Enumeration e = broker.getImageKeys(); e.hasMoreElements(); ) {
				String imageKey = (String) e.nextElement(); 
				Icon imageIcon = broker.getImageIcon(imageKey);
				mainPanel.add(new JButton(imageKey, imageIcon));
			}
		}
	}
}
