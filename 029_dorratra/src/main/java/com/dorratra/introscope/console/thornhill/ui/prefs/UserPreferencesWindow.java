/*
 * A top-level frame whose content pane is a UserPreferencesPanel. The frame gives the panel its
 * own atomic close action, so a successful Apply can close the window. The panel is built during
 * construction, so a ServerNotAvailableException raised while loading preferences leaves the
 * constructor and no window is created. tearDown only forwards to the panel, which removes its
 * property listener.
 */
package com.dorratra.introscope.console.thornhill.ui.prefs;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUser;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.KThornhillUserInterfaceConstants;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJFrame;

public class UserPreferencesWindow extends ExtendedJFrame implements KThornhillUserInterfaceConstants, KThornhillConsoleStringsKeys, KThornhillConsoleImagesKeys
{
	private static final long serialVersionUID = 6528394219945165459L;
	
	private ThornhillUserInterface fThornhillUI;
	private ThornhillUser fThornhillUser;
	
	private UserPreferencesPanel fUserPreferencesPanel;
	
	public UserPreferencesWindow(IGenericServices genericServices, ThornhillUserInterface thornhillUI, ThornhillUser thornhillUser) throws ServerNotAvailableException
	{
		// The title comes from the localizer before any field is set, because the superclass
		// constructor must run first.
		super(genericServices, genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("User_Preferences"), "workstation_window_icon16"); //$NON-NLS-1$ //$NON-NLS-2$
	
		initialize(thornhillUI, thornhillUser);
	}
		
	private void initialize(ThornhillUserInterface thornhillUI, ThornhillUser thornhillUser) throws ServerNotAvailableException
	{
		fThornhillUI = thornhillUI;
		fThornhillUser = thornhillUser;
		
		initUI();
	}
	
	private ThornhillUserInterface getThornhillUserInterface()
	{
		return fThornhillUI;
	}
	

	private void initUI() throws ServerNotAvailableException
	{
		// The close action becomes the last step of the panel's Apply chain.
		fUserPreferencesPanel = new UserPreferencesPanel(getGenericServices(), getThornhillUserInterface(), fThornhillUser, getAtomicCloseAction());
		
		setContentPane(fUserPreferencesPanel);
		
		// Places the frame 20 pixels from the left and top of the screen.
		setLocation(20, 20);
	}

	public void tearDown()
	{
		// Callers must invoke this when the window goes away, so the panel stops receiving
		// property events.
		fUserPreferencesPanel.tearDown();
	}

}
