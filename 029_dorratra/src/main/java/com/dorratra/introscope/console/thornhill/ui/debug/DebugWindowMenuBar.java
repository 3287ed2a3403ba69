/*
 * Menu bar for the debug window whose menu is the console menu the Thornhill user interface builds
 * for the hosting frame; the constructor stores its three arguments before calling initialize,
 * which needs them.
 */
package com.dorratra.introscope.console.thornhill.ui.debug;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJFrame;

import javax.swing.JMenuBar;

/**
 * A menu bar to be added to the Debug window.
 */
public class DebugWindowMenuBar extends JMenuBar {
	
	private static final long serialVersionUID = -8439974524805601369L;
	private IGenericServices fGenericServices;
	private ThornhillUserInterface fThornhillUI;
	private ExtendedJFrame fHostingFrame;

	public DebugWindowMenuBar(IGenericServices genericServices, ThornhillUserInterface thornhillUI, ExtendedJFrame hostingFrame) {
		fGenericServices = genericServices;
		fThornhillUI = thornhillUI;
		fHostingFrame = hostingFrame;
		initialize();
	}

	public void initialize() {
		// Each call appends a newly created console menu to this bar.
		add(getThornhillUserInterface().createConsoleMenu(getGenericServices(), fHostingFrame));
	}
	
	private ThornhillUserInterface getThornhillUserInterface() {
		return fThornhillUI;
	}

	private IGenericServices getGenericServices() {
		return fGenericServices;
	}
}
