/*
 * Declares the service through which the agent sends auto-attach requests and configuration maps
 * to the UMA agent controller, and registers listeners for that controller's connect and
 * disconnect events. The nested classes carry the request data. AutoAttachApplicationData wraps a
 * list of Application entries with one discovery type and one action. Each Application pairs final
 * identity fields for a container and its workload with public fields holding attach details that
 * can change after construction. sendUMAConfiguration keys its configuration maps by
 * ConfigTypeWithUUID. Both send methods return an int whose meaning is left to implementations.
 */
package com.dorratra.introscope.agent.connection;

import java.util.List;
import java.util.Map;

public interface IUMAAgentControllerService {
    enum AgentConfigurationType {
        ANNOTATED,
        ACC_ANNOTATED
    }

    enum ConfigurationType {
        UMA_CORE,
        UMA_PROMETHEUS,
        UMA_KAFKA
    }

    /**
     * This class does not override equals or hashCode. As a key in sendUMAConfiguration's map, two
     * instances with the same type and uuid are therefore separate entries, and a lookup needs the
     * same instance.
     */
    final class ConfigTypeWithUUID {
        /**
         * Both fields are package-private and not final, so code in this package can change them
         * after construction.
         */
        ConfigurationType configurationType;
        String uuid;

        public ConfigTypeWithUUID (ConfigurationType configurationType, String uuid) {
            this.configurationType = configurationType;
            this.uuid = uuid;
        }

        public ConfigurationType getConfigurationType() {
            return configurationType;
        }

        public String getUuid() {
            return uuid;
        }
    }

    enum WorkloadType {
        DAEMONSET,
        DEPLOYMENT,
        DEPLOYMENTCONFIG,
        STATEFULSET
    }

    enum Action {
        ADDED,
        UPDATED,
        DELETED,
        RECONCILE
    }

    enum DiscoveryType {
        WHITELIST,
        BLACKLIST
    }

    enum AppAgentTechnology {
        JAVA,
        DOTNET,
        NGINX,
        PHP,
        NODEJS,
        PYTHON,
        UNKNOWN
    }

    enum AttachType {
        DYNAMIC,
        SIDECAR
    }

    enum AutoAttachStatus {
        ATTACH_SUCCESSFUL,
        ATTACH_FAILED,
        ATTACH_SKIPPED,
        INSUFFICIENT_APPLICATION_POD_MEMORY,
        UNSUPPORTED_VERSION,
        TOOLS_JAR_MISSING,
        INSUFFICIENT_PERMISSIONS,
        DISCOVERED,
        UNKNOWN
    }

    /**
     * The map passed to the constructor is stored as given rather than copied. Later changes the
     * caller makes to it show through getConfiguration. The public configuration field can also be
     * replaced outright, while type cannot.
     */
    final class AnnotatedAgentConfiguration {
        public final AgentConfigurationType type;
        public Map<String, String> configuration;

        public AnnotatedAgentConfiguration(final AgentConfigurationType type, final Map<String, String> configuration) {
            this.type = type;
            this.configuration = configuration;
        }

        public Map<String, String> getConfiguration() {
            return configuration;
        }
    }

    /**
     * containerId, podName, namespaceName, ownerName and owner are final and fixed at
     * construction. The other six fields are public and can be changed directly or through the
     * setters below.
     */
    final class Application {
      public final String containerId;
      public final String podName;
      public final String namespaceName;
      public final String ownerName;
      public final WorkloadType owner;
      public AppAgentTechnology appTechnology;
      public AttachType autoAttachType;
      public String agentVersion;
      public AnnotatedAgentConfiguration configuration;
      public AutoAttachStatus status;
      public String detailedMessage;

      /**
       * Every argument is stored as passed, with no null checks, so any field may be null.
       */
      public Application(final String containerId,
                         final String podName,
                         final String namespaceName,
                         final String ownerName,
                         final WorkloadType owner,
                         final AppAgentTechnology appTechnology,
                         final AttachType autoAttachType,
                         final String agentVersion,
                         final AnnotatedAgentConfiguration configuration,
                         final AutoAttachStatus status,
                         final String detailedMessage){
        this.containerId = containerId;
        this.podName = podName;
        this.namespaceName = namespaceName;
        this.ownerName = ownerName;
        this.owner = owner;
        this.appTechnology = appTechnology;
        this.autoAttachType = autoAttachType;
        this.agentVersion = agentVersion;
        this.configuration = configuration;
        this.status = status;
        this.detailedMessage = detailedMessage;
      }

      public void setAppTechnology(AppAgentTechnology appTechnology) {
        this.appTechnology = appTechnology;
      }

      public void setAutoAttachType(AttachType autoAttachType) {
        this.autoAttachType = autoAttachType;
      }

      public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
      }

      public void setStatus(AutoAttachStatus status) {
        this.status = status;
      }

      public void setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
      }

      public void setConfiguration(AnnotatedAgentConfiguration annotatedAgentConfiguration) {
        this.configuration = annotatedAgentConfiguration;
      }

      public AutoAttachStatus getStatus() {
        return status;
      }

      public String getContainerId() {
        return containerId;
      }
      public AnnotatedAgentConfiguration getConfiguration() {
        return configuration;
      }
    }

    /**
     * The three fields are final, but the list reference is stored as given, so its contents, and
     * each Application in it, can still change after construction.
     */
    final class AutoAttachApplicationData {
      public final List<Application> app;
      public final DiscoveryType type;
      public final Action action;

      public AutoAttachApplicationData(final List<Application> app, final DiscoveryType type, final Action action) {
        this.app = app;
        this.type = type;
        this.action = action;
      }
    }

    /**
     * Implementations are notified through these callbacks once they are added with
     * addUMAControllerConnectionListener and until they are removed.
     */
    interface IUMAAgentControllerConnectionListener
    {
      public void umaAgentControllerConnected();

      public void umaAgentControllerDisconnected();
    }

    /*
     * Add/remove UMA agent controller connection listener
     */
    public void addUMAControllerConnectionListener (IUMAAgentControllerConnectionListener connectionListener);
    public void removeUMAControllerConnectionListener (IUMAAgentControllerConnectionListener connectionListener);

    /*
     * Request for automatic attach to a list of applications
     */
    public int sendUMAAutoAttachApplication(final AutoAttachApplicationData data);
    /**
     * Each entry maps a configuration type and uuid pair to that configuration's key-value
     * settings.
     */
    public int sendUMAConfiguration(final Map<ConfigTypeWithUUID, Map<String, String>> configuration);
}
