/*
 * The desktop console's smaller windows: preferences, about, data lens and favorites, each opened from the
 * console's own menus and buttons.
 */
package com.dorratra.standin.server;

import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import org.junit.Test;

/**
 * The console (ConsoleScreens) logs in to the stand-in; each command opens its window, which shows.
 */
public class ConsoleMenuWindowsTest {

	@Test(timeout = 240000)
	public void theConsolesMenusOpenTheirWindows() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new SystemOutFeedbackChannel("Server stand-in", SeverityLevel.WARN), System.out);
		try (ConsoleRun console = new ConsoleRun(standIn.getPort(), ConsoleScreens.class.getName())) {
			assertTrue("The console's menus did not show", console.await("menus", line -> line.equals("item Show User Preferences"), 60000)
					.contains("item Show User Preferences"));
			String[][] commands = { { "menu Show User Preferences", "UserPreferencesWindow" },
					{ "menu Show About Box Command", "AboutBox" }, { "click Dashboard Lens", "Lens" },
					{ "open Favorites Menu", null }, { "menu Favorites Organize Submenu", "Favorites" } };
			for (String[] command : commands) {
				assertTrue(command[0], !console.answer(command[0]).isEmpty());
				if (command[1] != null) {
					String window = console.readUntil(line -> line.startsWith("window ") && line.split(":")[0].contains(command[1]));
					assertTrue(command[0], window != null);
				}
			}
		} finally {
			standIn.close();
		}
	}
}
