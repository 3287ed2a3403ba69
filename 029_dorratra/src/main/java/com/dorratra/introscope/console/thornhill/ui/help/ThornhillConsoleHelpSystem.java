/*
 * Opens the console's help content in the system browser, using the help URL from the server's
 * help service with its host replaced by the resolved IP address of the host the console is
 * connected to. A static field holds at most one help window. showHelp, getSingletonWindow,
 * isShowingWindow and removeHelp all synchronize on the class, so they see that field
 * consistently. Closing the window clears the field through doStandardClose, so a later showHelp
 * call starts over.
 */
package com.dorratra.introscope.console.thornhill.ui.help;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.spec.server.beans.help.IHelpService;
import com.dorratra.introscope.util.IPURLUtilities;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.ui.ContainerSupport;
import com.dorratra.ui.HtmlHelpSystem;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.ui.util.BrowserControl;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.net.URL;

/**
 * A simple application which is used to view HTML help files.
 */
public class ThornhillConsoleHelpSystem extends HtmlHelpSystem implements KThornhillConsoleStringsKeys, KThornhillConsoleImagesKeys
{
    static private final long serialVersionUID = 758105710821755672L;

	private static ThornhillConsoleHelpSystem sSingleton;

	/**
	 * Private, so instances are created only inside this class. The window title comes from the
	 * string localizer, and the help root comes from an installation subdirectory taken from the
	 * console's preferences.
	 */
	private ThornhillConsoleHelpSystem(IGenericServices genericServices, ThornhillUserInterface thornhillUI, URL helpFileURL) throws IOException
	{
		super(genericServices, 
				genericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString("Help_System_Window_Title"),
				"workstation_window_icon16",
				thornhillUI.getConsole().getPreferences().getInstallation().getInstallationSubDirectoryPath(5),
				helpFileURL);
	}

	public static synchronized ExtendedJFrame getSingletonWindow() {
		return sSingleton;
	}

	/**
	 * Unregisters before the superclass close runs, so the static field does not keep pointing at
	 * a closed window; removeHelp asserts that the closing window is the one registered.
	 */
	protected void doStandardClose() {
		removeHelp(this);
		super.doStandardClose();
	}

	public static synchronized void showHelp(IGenericServices genericServices, ThornhillUserInterface thornhillUI) {
		if (sSingleton == null) {
			try {
				IHelpService helpService = MessageServiceFactory.getServiceSafe(thornhillUI.getMainPO(), IHelpService.class);
				URL helpURL = helpService.getHelpUrl();
				String hostName = thornhillUI.getNexusUI().getNexusManager().getNexusLocator().getNexusHostName();
				String hostIP = IPURLUtilities.resolveHostByIPAdress(hostName);
				if (hostIP != null )
				{
					// Only the host is swapped; protocol, port and file are kept, so a help URL on
					// port 8081 under /help keeps both, with the resolved address as host. When
					// the lookup returns null, the service's URL is used unchanged.
					helpURL = new URL (helpURL.getProtocol(), hostIP, helpURL.getPort(), helpURL.getFile());
				}
		    	BrowserControl.displayURL(helpURL.toExternalForm());
			} catch (Exception e) {
				genericServices.IGenericServices_getModuleFeedback().error(Messages.getString("ThornhillConsoleHelpSystem.HelpSystemInitializationError_Log"));
				genericServices.IGenericServices_getModuleFeedback().verbose(e);
			}
		}
		if (sSingleton != null) {
			ContainerSupport.showAndForceToFrontWithFocus(sSingleton);
		}
	}

	public static synchronized boolean isShowingWindow() {
		if (sSingleton != null) {
			return sSingleton.isShowing();
		}
		else {
			return false;
		}
	}

	private static synchronized void removeHelp(ThornhillConsoleHelpSystem helpSystem)
	{
		Assertion.wilyAssert(sSingleton == helpSystem);
		sSingleton = null;
	}

}
