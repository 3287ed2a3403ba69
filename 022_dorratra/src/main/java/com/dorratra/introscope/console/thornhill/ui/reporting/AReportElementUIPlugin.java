package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.introscope.console.thornhill.ui.ThornhillUserInterface;
import com.dorratra.introscope.console.thornhill.ui.extension.IConsoleServicePlugin;
import com.dorratra.reporting.common.IReportElementUIProvider;

/**
 * Abstract implementation of a console plugin service for contributing
 * report element providers to the report template UI.
 */
public abstract class AReportElementUIPlugin implements IConsoleServicePlugin {

    private IReportElementUIProvider [] fElementProviders;
    private ThornhillUserInterface fThornhillUI;

    protected AReportElementUIPlugin() {
    }
    
    /**
     * Runs once per start; getProviderList must not return null, because its length is read
     * immediately and the result is cached until the next start.
     */
    public final void start(ThornhillUserInterface thornhillUI) {
        fElementProviders = getProviderList();
        fThornhillUI = thornhillUI;
        
        for(int i = 0; i < fElementProviders.length; i++) {
        }
    }
    
    /**
     * @return the providers contributed by this plugin
     */
    protected abstract IReportElementUIProvider[] getProviderList();

    public final void stop() {
    }

}
