package com.dorratra.introscope.console.thornhill.ui.jhotdraw.translator;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.extension.IConsoleServicePlugin;

/**
 * This class effectively implements the following interface
 * <p>
 * <ul>
 * <li>{@link com.dorratra.introscope.console.thornhill.ui.extension.IConsoleServicePlugin}
 * </ul>
 * 
 * <p>
 * When started, it registers the {@link FigureAdaptor} supplied by the
 * subclass with the installed {@link FigureAdaptorFactory}; when stopped, it
 * unregisters that {@link FigureAdaptor} again.
 * 
 */
public abstract class AFigureAdaptorPlugin implements IConsoleServicePlugin {

	/**
	 * Track which UserInterfaceServices we're using.
	 */
	private IUserInterfaceServices fUserInterfaceServices;

	/**
	 * Refer to the installed instance of your Figure Adaptor
	 */
	private FigureAdaptor fFigureAdaptor;

	/**
	 * Remembers the user interface services and installs our
	 * {@link FigureAdaptor} into the factory
	 * 
	 * @param thornhillUI
	 *            an instance of the overall user interface that this plugin can
	 *            use to interact with the thornhill console
	 */
	@Override
	public final void start(ThornhillUserInterface thornhillUI) {
		// stop() reads both fields, so it must only run after start() has set them.
		fUserInterfaceServices = thornhillUI;
		// The instance is kept because stop() unregisters by its figure class and widget type. The
		// factory stores only the class, so this instance is never used for conversions.
		fFigureAdaptor = getFigureAdaptor(thornhillUI);
		thornhillUI.getFigureAdaptorFactory().registerFigureAdaptor(
				fFigureAdaptor);
	}

	/**
	 * Call this method to disconnect the {@link FigureAdaptor} from the
	 * {@link FigureAdaptorFactory}.
	 */
	@Override
	public final void stop() {
		// Removal is by figure class and widget type. Whatever adaptor is currently registered
		// under those keys is removed, even one registered later by another plugin.
		fUserInterfaceServices.getFigureAdaptorFactory()
				.unregisterFigureAdaptor(fFigureAdaptor);
	}

	/**
	 * Subclasses of the {@link AFigureAdaptorPlugin} class must provide a means
	 * by which {@link FigureAdaptor} instances may be created for use in the
	 * plugin when opening graphs.
	 * 
	 * @param userInterfaceServices
	 *            instance of the interface services that FigureAdaptors may
	 *            make use of in the creation of themselves
	 * 
	 * @return any suitable configured {@link FigureAdaptor} for your plugin.
	 */
	protected abstract FigureAdaptor getFigureAdaptor(
			IUserInterfaceServices userInterfaceServices);

}
