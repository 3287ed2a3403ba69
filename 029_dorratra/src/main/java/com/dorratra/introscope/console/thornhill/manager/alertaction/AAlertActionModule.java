package com.dorratra.introscope.console.thornhill.manager.alertaction;

import com.dorratra.introscope.spec.server.descriptor.AAlertActionDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;

import java.util.Locale;

/**
 * Abstract base class for AlertActionModules. AlertActionModules are a
 * client-side concept only.
 * <p>
 * Developers creating new AlertActionDescriptor types for their users can create
 * new AlertActionModules to enable users to create and edit those new descriptors
 * through the console.
 * <p>
 * AlertActionModules must provide a localized name for display in the
 * AlertActionManager. They can either provide a localized string for all locales,
 * or they can provide a String for a specific Locale.
 * <p>
 * AlertActionModules must enable the creation of {@link AAlertActionEditor}'s,
 * used to edit AlertActionDescriptors of a particular type.
 * <p>
 * AlertActionModules must enable the creation of {@link AAlertActionDescriptor}s,
 * so that the AlertActionManager can create new descriptors to persist on the
 * management server for use by developers/users.
 * <p>
 * All AlertActionModules must register with the AlertActionManager via its
 * {@link AlertActionManager#addNewAlertActionModule(AAlertActionModule) addNewAlertActionModule(AAlertActionModule)}.
 */
public abstract class AAlertActionModule {
    /**
     * Key under which AlertActionManager stores this module. It stays null until the deprecated
     * constructor or setActionKey assigns it.
     */
    private String fActionKey;

    /**
     * 
     * @deprecated use AAlertActionModule() instead
     */
    @Deprecated
    public AAlertActionModule(String actionKey) {
        this.fActionKey = actionKey;
    }

    public AAlertActionModule() {
        // Default constructor
    }

    /**
     * Package-private so AlertActionManager can stamp the extension's name attribute onto a module
     * built reflectively through the no-argument constructor.
     */
    void setActionKey(String key) {
        this.fActionKey = key;
    }

    /**
     * Returns the localized name for use in this AlertActionModule.
     * 
     * @return the localized name for this AlertActionModule, or null if the
     * getLocalized(Locale) method should be used instead.
     * @see #getLocalizedName(Locale)
     */
    public String getLocalizedName() {
        // Subclasses override this or getLocalizedName(Locale). If neither is overridden, both
        // return null and so does toString.
        return null;
    }

    /**
     * Returns the localized name for use in this AlertActionModule.
     * 
     * @return the name for this AlertActionModule for a particular Locale, or null
     * if the plain {@link #getLocalizedName()} method should be used instead.
     * @see #getLocalizedName()
     */
    public String getLocalizedName(Locale locale) {
        return null;
    }

    public String getActionKey() {
        return fActionKey;
    }

    /**
     * An AlertActionModule must provide a new {@link AAlertActionEditor} for use
     * in editing the appropriate type of descriptor.
     * 
     * @return a newly constructed AlertActionEditor suited to editing a single
     * AlertActionModule.
     */
    public abstract AAlertActionEditor getEditor();

    /**
     * An AlertActionModule must provide a new {@link AAlertActionDescriptor} for the
     * particular {@link ESEBootstrapDescriptor} passed to it.
     * 
     * @return a newly constructed {@link AAlertActionDescriptor} subclass object.
     * @throws ESEDescriptorException
     */
    public abstract AAlertActionDescriptor createNewActionAlertDescriptor(ESEBootstrapDescriptor bootstrapDescriptor) throws ESEDescriptorException;

    /**
     * Uses the locale-independent name first and falls back to the name for the default locale.
     * The result is null only when both return null.
     */
    public String toString() {
        String name = getLocalizedName();
        if (name == null) {
            name = this.getLocalizedName(Locale.getDefault());
        }
        return name;
    }

}
