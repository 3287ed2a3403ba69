package com.dorratra.introscope.console.thornhill.manager.alertaction;

import com.dorratra.introscope.console.thornhill.manager.AThornhillContainableConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.ESEPermissionException;
import com.dorratra.introscope.spec.server.ServerNotAvailableException;
import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;

/**
 * {@link ThornhillAlertAction} extends {@link AThornhillContainableConstruct},
 * using {@link IConstructEventListener} as its listener type.
 * <p>
 * The {@link AlertActionManager} maintains a list of {@link ThornhillAlertAction}'s
 * keeping track of what actions are available for use with agents.
 * <p>
 * Each object holds information about how the action holds up its end of the
 * bargain in telling people about alerts. This might be advice on who to mail,
 * which SNMP MIBs to use, etc.
 */
public class ThornhillAlertAction extends AThornhillContainableConstruct<AAlertActionDescriptor> {
    // ------ Constructor ----

    /** The constructor is responsible for tracking three main things:
     * <ul>
     *  <li> A reference to the AlertActionManager which can be used to find functions
     *       for manipulating the remote state,
     *  <li> A reference to the ESEAlertActionID particular to this construct.
     *  <li> An initial state AAlertActionDescriptor used for starting this object.
     * </ul>
     * 
     * @param manager a reference to the {@link AlertActionManager}
     * @param remoteAlertAction a reference to the {@link ESEAlertActionID}
     * @param initialState an initial {@link AAlertActionDescriptor}
     */
    ThornhillAlertAction(AlertActionManager manager, ESEAlertActionID remoteAlertAction, AAlertActionDescriptor initialState) {
        // Package-private, so only classes in this package, such as
        // AlertActionManager.allocateThornhillConstruct, create instances.
        super(manager, remoteAlertAction, initialState, IConstructEventListener.class);
    }

    /**
     * Simple cast for client code.
     * 
     * @return the ThornhillManager that owns this ThornhillAlertAction
     */
    public AlertActionManager getOwningAlertActionManager() {
        // The constructor accepts only an AlertActionManager as owner, which this cast relies on.
        return (AlertActionManager) getOwningBundledManager();
    }

    /**
     * Simple cast for client code.
     * 
     * @return the ESE handle for this particular alert action
     */
    public ESEAlertActionID getAlertActionID() {
        return (ESEAlertActionID) getConstructID();
    }

    /**
     * Simple cast for client code.
     * 
     * @return a cast version of the current descriptor
     */
    public AAlertActionDescriptor getCurrentAlertActionDescriptor() {
        return (AAlertActionDescriptor) getCurrentESEDescriptor();
    }

    protected String getEffectivelyActiveEditableImageKey() {
        return "EffectivelyActiveEditableAlarmImage";
    }

    protected String getEffectivelyActiveUneditableImageKey() {
        return "EffectivelyActiveUneditableAlarmImage";
    }

    protected String getEffectivelyInactiveEditableImageKey() {
        return "EffectivelyInactiveEditableAlarmImage";
    }

    protected String getEffectivelyInactiveUneditableImageKey() {
        return "EffectivelyInactiveUneditableAlarmImage";
    }

    /**
     * Convenience method to allow the {@link AlertActionManager} to pass off
     * behavior to the proper {@link AAlertActionModule}.
     *  
     * @return creates a new concrete {@link AAlertActionEditor}
     */
    public AAlertActionEditor createNewConcreteAlertActionEditor() throws ConcreteAlertActionEditorCreationException {
        // The module is resolved through the manager so the reserved placeholder key still yields
        // an editor. That editor is the InvalidServerAlertActionEditor.
        AAlertActionModule alertActionModule = getOwningAlertActionManager().getAlertActionModule(getCurrentAlertActionDescriptor().getActionKey());
        // Any other key with no registered module, for example after its plugin was removed, fails
        // here. The message names the unmatched key.
        if (alertActionModule == null) {
            throw new ConcreteAlertActionEditorCreationException(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                    "Unknown_Action_Message", getCurrentAlertActionDescriptor().getActionKey()));
        }
        return alertActionModule.getEditor();
    }

    public void testImmediately() throws ServerNotAvailableException, ConstructNotFoundException, ESEPermissionException {
        // Goes through the manager, so connection and session failures arrive as
        // ServerNotAvailableException.
        getOwningAlertActionManager().testAlertActionImmediately(this.getAlertActionID());
    }

    public IDomain[] getDomainsReferencedExternalToBundle() {
        // Returns null rather than an empty array, so callers must check for null before
        // iterating.
        return null;
    }

    protected String getInvalidImageKey() {
        return "InvalidAlarmImage";
    }

}
