package com.dorratra.introscope.console.thornhill.ui.prefs;

import com.dorratra.introscope.console.thornhill.manager.nexus.ThornhillUserProperties;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.util.IStateSaver;

import java.io.IOException;
import java.util.Map;

import javax.swing.JPanel;

/**
 * When Preferences are loaded into the GUI, editors are asked to create their
 * GUIs and load the preferences into the GUIs.
 *
 * When Preferences are saved from the GUI, editors are asked to discover the
 * preferences set by the user, and place them into the given ThornhillPreferences.
 */
public abstract class APreferencesEditor extends JPanel implements IStateSaver {

    /**
     * @return the action used to validate the input
     */
    public abstract IExtendedAction getValidateAction();

    /**
     * Called before the widget is created.
     * Prepare the widget based on the the preferences values
     */
    public abstract void setFromUserProperties(ThornhillUserProperties thornhillUserPreferences)
    throws ServerNotAvailableException ;

    /**
     * Called when the dialog is accepted.
     * Read settings out of widget and put them into the preferences.
     */
    public abstract void saveToUserProperties(ThornhillUserProperties thornhillUserPreferences)
    throws ServerNotAvailableException, IOException ;

    /** @return the name of this editor */
    public abstract String getEditorName();

    /**
     * Save this widget's state into the (given) state container using the
     * specified key prefix.
     */
    abstract public void IStateSaver_saveState(Map stateContainer, String keyPrefix);

    /**
     * Restore this widget's state from the (given) state container using the
     * specified key prefix.
     */
    abstract public void IStateSaver_restoreState(Map stateContainer, String keyPrefix);
}
