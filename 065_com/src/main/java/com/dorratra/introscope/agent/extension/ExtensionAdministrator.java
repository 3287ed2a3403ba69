/*
 * Loads agent extensions from a configured directory and exposes their plugins and class loaders.
 * The constructor resolves the directory from the "introscope.agent.extensions.directory" property
 * and wraps it in a locator from the given policy, or an empty locator when no usable directory is
 * found. It then builds a broker over that locator, loads both extension types, and logs the
 * release and build of each agent extension. Later, getAgentPluginsByType and
 * registerExtensionClassloaders read only from that broker, and the directory is resolved only
 * once, in the constructor.
 */
package com.dorratra.introscope.agent.extension;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.util.extension.ExtensionBroker;
import com.dorratra.util.extension.IExtension;
import com.dorratra.util.extension.IExtensionBroker;
import com.dorratra.util.extension.IExtensionLocator;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.extension.NullExtensionLocator;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.File;

public final class ExtensionAdministrator {

    /**
     * Filters every broker query in this class, so extensions of the other loaded type are never
     * returned as plugins or registered as class loaders.
     */
    private static final String kAgentExtensionType = "Introscope-Agent";

    private final IAgent fAgent;

    /**
     * Null when the property is unset or unresolvable, or when the path is missing or not a
     * directory.
     */
    private final ExtendedFile fAgentExtensionDirectory;

    private final IExtensionBroker fBroker;

    public ExtensionAdministrator(IAgent agent, IExtensionLocatorPolicy policy) {
        Assertion.wilyAssert(false);

        //the agent is provided so it can be used to get the module feedback, the string localizer 
        //and the configuration properties
        fAgent = agent;
        //locator
        fAgentExtensionDirectory = findExtensionDirectory(agent);
        // fAgent must already be set because findExtensionDirectory reports through
        // getModuleFeedback, which reads it; a null directory leads to an empty locator.
        IExtensionLocator locator = createExtensionLocator(policy, fAgentExtensionDirectory);

        Assertion.wilyAssert(false);
        // Both branches construct an ExtensionBroker, which the cast before loadExtensions relies
        // on.
        if (AInstrumentationHelper.isValidate()) {
            //validation mode: report to the validation feedback channel as well
            fBroker = new ExtensionBroker(ExtensionAdministrator.class.getClassLoader(), new IExtensionLocator[] {locator},
                    getModuleFeedback(), getStringLocalizer(), AInstrumentationHelper.getValidationFeedbackChannel());
        } else {
            //this will execute in a production Agent
            fBroker = new ExtensionBroker(ExtensionAdministrator.class.getClassLoader(), new IExtensionLocator[] {locator},
                    getModuleFeedback(), getStringLocalizer());
        }

        //load the agent and plugin extensions
        ((ExtensionBroker) fBroker).loadExtensions(new String[] {kAgentExtensionType, "Eclipse-Plugin"});

        // Runs after loading so the broker's list is filled; only agent-type extensions are
        // logged.
        logExtensionVersions();
    }

    private final IAgent getAgent() {
        return fAgent;
    }

    private final IModuleFeedbackChannel getModuleFeedback() {
        return getAgent().IAgent_getModuleFeedback();
    }

    private final IStringLocalizer getStringLocalizer() {
        return getAgent().IAgent_getStringLocalizer();
    }

    /**
     * Reports each step through the localized feedback channel and returns null instead of
     * throwing for any unusable setting.
     */
    private final ExtendedFile findExtensionDirectory(IAgent agent) {
        getModuleFeedback().info(
                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Looking_For_Directory_Key",
                        "introscope.agent.extensions.directory"));

        String directoryProperty = (String) agent.IAgent_getIndexedProperties().get(
                "introscope.agent.extensions.directory");

        // A blank value counts as not configured, and only an info message is emitted.
        if (directoryProperty == null || directoryProperty.equals("")) {
            getModuleFeedback().info(
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                            "Agent_Extension_Property_Not_Configured", "introscope.agent.extensions.directory"));
            return null;
        }

        ExtendedFile extensionDirectory = null;

        // Absolute paths are used as given; relative ones need a file-based configuration resource
        // to anchor them.
        if (ExtendedFile.isAbsolutePath(directoryProperty)) {
            extensionDirectory = new ExtendedFile(directoryProperty);
        } else {
            IResource resource = agent.IAgent_getConfigurationResource();
            Assertion.wilyAssert(false);
            // If the agent has no configuration resource, a relative path yields null without any
            // error message.
            if (resource != null) {
                if (resource.IResource_isFileResource()) {
                    // Pairs the parent of the configuration file's location with the relative
                    // value; for example, location "/a/conf/agent.profile" and value "ext" give
                    // parent "/a/conf" and child "ext".
                    extensionDirectory = new ExtendedFile(new File(resource.IResource_getLocation()).getParent(),
                            directoryProperty);
                } else {
                    getModuleFeedback().error(
                            getStringLocalizer().IStringLocalizer_getLocalizedString(
                                    "Agent_Extension_Cannot_Use_Relative_Path_For_System_Resource"));
                }
            }
        }

        // The existence check runs before the directory check, and each failure logs an error and
        // clears the result, so at most one of these two errors is reported.
        if (extensionDirectory != null && !extensionDirectory.exists()) {
            getModuleFeedback().error(
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                            "Agent_Extension_Directory_Not_Found", extensionDirectory.safeGetCanonicalPath()));
            extensionDirectory = null;
        }

        if (extensionDirectory != null && !extensionDirectory.isDirectory()) {
            getModuleFeedback().error(
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                            "Agent_Extension_Directory_Not_A_Directory", extensionDirectory.safeGetCanonicalPath()));
            extensionDirectory = null;
        }

        if (extensionDirectory != null) {
            getModuleFeedback().info(
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                            "Agent_Extension_Directory_Found", extensionDirectory.safeGetCanonicalPath()));
        }

        return extensionDirectory;
    }

    private final IExtensionLocator createExtensionLocator(IExtensionLocatorPolicy policy, ExtendedFile extensionDirectory) {
        IExtensionLocator locator = null;

        if (extensionDirectory != null) {
            //directory was found -- use it
            locator = policy.createExtensionLocator(getModuleFeedback(), getStringLocalizer(), extensionDirectory);
        } else {
            //directory was not found, or property was not found -- use null locator
            locator = new NullExtensionLocator();
        }

        return locator;
    }

    /**
     * Only a missing attribute takes the default; an empty value is returned as it is.
     */
    private final String getAttribute(IExtension extension, String attributeName, String defaultValue) {
        String result = extension.IExtension_getAttributes().getValue(attributeName);
        return result == null ? defaultValue : result;
    }

    private final void logExtensionVersions() {
        IExtension[] extensions = fBroker.IExtensionBroker_getFilteredExtensionList(kAgentExtensionType);
        for (int i = 0; i < extensions.length; ++i) {
            IExtension extension = extensions[i];

            String extensionName = extension.IExtension_getName();
            // The placeholders keep the log line complete for extensions that lack these
            // attributes.
            String releaseString = getAttribute(extension, "com-wily-Release", "<Unknown Release>");
            String buildString = getAttribute(extension, "com-wily-Build", "<Unknown Build>");

            getModuleFeedback().verbose(
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Release_And_Build",
                            extensionName, releaseString, buildString));

        }
    }

    /**
     * May be null, for any of the reasons findExtensionDirectory clears the result.
     */
    public final ExtendedFile getAgentExtensionDirectory() {
        return fAgentExtensionDirectory;
    }

    /**
     * Matches plugins both on the agent extension type and on the given plugin type.
     */
    public final IPlugin[] getAgentPluginsByType(String pluginType) {
        return fBroker.IExtensionBroker_getFilteredPluginList(kAgentExtensionType, pluginType);
    }

    /**
     * Registers the classloaders of all the agent extensions
     * 
     * @param serverConn
     *            the connection manager to register the classloaders with
     */
    public void registerExtensionClassloaders(IsengardServerConnectionManager serverConn) {
        IExtension[] extensions = fBroker.IExtensionBroker_getFilteredExtensionList(kAgentExtensionType);
        for (int i = 0; i < extensions.length; i++) {
            IExtension ex = extensions[i];
            String orbAppName = ex.IExtension_getClassloaderKey();
            // Extensions with a null or empty classloader key are skipped; the key becomes the
            // name under which the extension's class loader is registered.
            if (orbAppName != null && orbAppName.length() > 0) {
                serverConn.registerClassloader(orbAppName, ex.IExtension_getClassLoader());
            }
        }
    }
}
