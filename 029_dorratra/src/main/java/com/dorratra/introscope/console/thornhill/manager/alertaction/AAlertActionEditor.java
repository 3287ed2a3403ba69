/*
 * Base for editors that build a Swing panel for one alert action, load it from a descriptor, and
 * create a new descriptor from the edited state. It is also an IStateSaver and can hold a test
 * button set by its caller.
 */
package com.dorratra.introscope.console.thornhill.manager.alertaction;

import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.IStateSaver;

import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class AAlertActionEditor implements IStateSaver {
    /**
     * Stays null until setTestNowButton is called; the getter returns whatever was last set.
     */
    private JButton  fTestNowButton;

    public AAlertActionEditor() {
        super();
    }

    public abstract JPanel initUI(IGenericServices genericServices);

    public abstract void syncToDescriptor(AAlertActionDescriptor alertActionDescriptor);

    /**
     * The default bootstrap descriptor is given to the subclass to build from;
     * ESEDescriptorException reports edited state that cannot form a descriptor.
     */
    public abstract AAlertActionDescriptor createDescriptorFromEditorState(ESEBootstrapDescriptor defaultESEBootstrapDescriptor) throws ESEDescriptorException;

    public JButton getTestNowButton() {
        return fTestNowButton;
    }

    public void setTestNowButton(JButton button) {
        this.fTestNowButton = button;
    }
}
