/*
 * Resolves placeholders in names by substituting a JVM compatibility version for the first
 * ${JVMCOMPATIBILITY} occurrence. The version is derived from the java.version property. For names
 * containing "socket" in any case, the version is narrowed further using the VM name, whether
 * dynamic socket class modification is enabled, and whether a patch-module argument naming
 * AgentSocket was passed to the JVM. That socket result is cached in a static field after its
 * first successful computation. The other resolve methods return null.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.introscope.api.instrument.SocketCFT;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Iterator;
import java.util.List;

public class APlaceHolderResolver implements IPlaceHolderResolver {
    public static final String UNSUPPORTED = "UNSUPPORTED";

    private static String fCachedJVMCompatibleVersionForSocket = null;
    private static APlaceHolderResolver kInstance = new APlaceHolderResolver();
    public static APlaceHolderResolver getInstance() {
        return kInstance;
    }

    /**
     * The compatibility placeholder is checked first, so a name containing both placeholders gets
     * type 1; a name with no placeholder gives -1.
     */
    public int getPlaceHolderType(String name) {
        if (name.indexOf("${JVMCOMPATIBILITY}") != -1) {
            return 1;
        } else if (name.indexOf("${JVMVERSION}") != -1) {
            return 2;
        }

        return -1;
    }

    @Override
    public String resolveJVMCompatibility(String name) {
        boolean isSocketRelated = (name.toLowerCase().indexOf("socket") != -1);
        String javaVersion = System.getProperty("java.version");

        if (isSocketRelated) {
            return resolveJVMCompatibiltyForSocket(javaVersion);
        } else {
            return _resolveJVMCompatibilty(javaVersion);
        }
    }

    /**
     * Worked examples: "1.8.0_292" gives "8", and "1.4.2" gives "6" because the minor part is
     * below 5. "11.0.2" gives "11" if dynamic socket modification or the patch module is present.
     * A leading part that is not a number also yields "6".
     */
    private String _resolveJVMCompatibilty(String javaVersion) {
        try {
            String[] version = javaVersion.split("\\.");
            if (Integer.parseInt(version[0]) >= 9) {
                if (!SocketCFT.isDynamicSocketClassModificationEnabled()) {
                    boolean patchAgentSocketConfigured = isSocketPatchModuleOn();
                    if (!patchAgentSocketConfigured) {
                        // Without dynamic socket class modification or a socket patch module, Java 9+ is unsupported
                        return UNSUPPORTED;
                    }
                }
                return version[0];
            } else if (Integer.parseInt(version[1]) < 5) {
                return "6";
            }
            return version[1];
        } catch (NumberFormatException e) {
            return "6";
        }
    }

    public boolean isSocketPatchModuleOn() {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> arguments = runtimeMxBean.getInputArguments();

        // Check for any patch-module argument that includes AgentSocket
        for (String argument : arguments) {
            if (argument.indexOf("patch-module") != -1 &&
                    argument.indexOf("AgentSocket") != -1) {
                return true;
            }
        }
        return false;
    }

    private String resolveJVMCompatibiltyForSocket(String javaVersion) {
       // The cache is filled only on success; an UNSUPPORTED result is returned without being
       // stored, so it is recomputed on the next call.
       if (fCachedJVMCompatibleVersionForSocket == null) {
           String resovedStr = _resolveJVMCompatibilty(javaVersion);
           if (UNSUPPORTED.equals(resovedStr)) {
               return resovedStr;
           }
           int version = Integer.parseInt(resovedStr);
           // For example, "11" maps to "9" without the patch module and to "7" with it, and "8"
           // maps to "7"; "5" falls through to "6".
           if (version >= 9 && !isSocketPatchModuleOn()) {
               fCachedJVMCompatibleVersionForSocket = "9";
           } else if (version >= 7) {
               fCachedJVMCompatibleVersionForSocket = "7";
           } else if (version == 6) {
               String vmName = System.getProperty("java.vm.name");
               if (vmName.indexOf("OpenJDK") != -1) {
                   fCachedJVMCompatibleVersionForSocket = "7";
               } else {
                   fCachedJVMCompatibleVersionForSocket = "6";
               }
           } else {
               fCachedJVMCompatibleVersionForSocket = "6";
           }
       }

        return fCachedJVMCompatibleVersionForSocket;
    }

    @Override
    public String resolveAppServerType() {
        return null;
    }

    @Override
    public String resolveJVMVersion() {
        return null;
    }

    public String resolvePlaceHolder(int type) {
        return null;
    }

    @Override
    public String resolvePlaceHolder(String name) {
        int placeHolderType = getPlaceHolderType(name);
        StringBuilder buffer = new StringBuilder(name);

        if (1 == placeHolderType) {
            int jvmCompatabiltyVersion = name.indexOf("${JVMCOMPATIBILITY}");
            String jvmResolvedversion = resolveJVMCompatibility(name);

            // Only socket names return the bare UNSUPPORTED marker. For other names the resolved
            // text, whatever it is, replaces the placeholder, so "lib${JVMCOMPATIBILITY}" on 1.8
            // becomes "lib8".
            if ((name.toLowerCase().indexOf("socket") != -1) && "UNSUPPORTED".equals(jvmResolvedversion)) {
                return UNSUPPORTED;
            }

            buffer.replace(jvmCompatabiltyVersion, jvmCompatabiltyVersion + "${JVMCOMPATIBILITY}".length(), jvmResolvedversion);
            return buffer.toString();
        }

        return name;
    }
}
