/*
 * Serves as a ClassFileTransformer that never changes bytes. It uses the load hook to open
 * packages of named modules to the agent's module and to extension class loaders' unnamed modules,
 * through Instrumentation.redefineModule. The constructor parses the export string into a
 * module-to-packages list and then handles classes already loaded. transform handles every later
 * class load. Entries are consumed as modules are redefined. Once none remain and wildcard mode is
 * off, the transformer removes itself.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.utils.Multimap;
import com.dorratra.util.extension.IExtension;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// exports module packages to the agent's modules at runtime, similar to --add-exports, via Instrumentation.redefineModule
public class JPMSClassFileTransformerImpl implements ClassFileTransformer {

    /**
     * get() can return null once the Instrumentation is no longer strongly held, which is why most
     * uses check it first.
     */
    private WeakReference<Instrumentation> instrumentationObj;
    /**
     * The same Set instance is the export target in every redefinition, so its contents at each
     * redefineModule call decide which modules get access.
     */
    private Set<Module> unnamedModules = new HashSet<Module>(); //More than one are allowed
    /**
     * Maps a module name to the packages still to be exported; validateAndRedefine removes an
     * entry once that module is redefined.
     */
    private Multimap<String, String> exportList;
    /**
     * Records modules already handled in wildcard mode, so each one is redefined only once.
     */
    private List<String> exportHistory = new ArrayList<>();
    private boolean exportEverything;

    private IModuleFeedbackChannel logger;

    public JPMSClassFileTransformerImpl(Instrumentation instrumentation, String exports) throws java.lang.Exception{
        try {
            logger = AgentShim.getAgent().IAgent_getModuleFeedback();
            logger.info("Using Modular (java9+) ClassFileTransformer");
            instrumentationObj = new WeakReference<Instrumentation>(instrumentation);
            initializeUnnamedModules();
            exportList = prepareExportOpenList(exports);  // make the module list we need to export
            logger.info("Module Export list: " + exportList);
            logDebugMsg(String.format(" Agent Loader: %s, Agent Module: %s", this.getClass().getClassLoader(), this.getClass().getModule()));

            // This runs inside the constructor, so modules redefined here are exported only to the
            // agent's own module. Modules added later through addExtensionCL reach only modules
            // redefined after that call.
            processAlreadyLoadedClasses();  //Handle the modules which are already loaded.
        } 
		catch(Exception e){
            logDebugMsg("UnExpected Error initialising JPMS ClassFileTransformer " + e);
            throw new Exception("UnExpected Error initialising JPMS ClassFileTransformer " + e);
        }
    }
	
	public void addExtensionCL(List<IExtension> extensionsList)
	{
		String log_prefix = "[IntroscopeAgent.Agent] ";
		try
		{
			System.out.println(log_prefix + "Giving access to agent core extensions...");
			for(IExtension extension: extensionsList)
			{
				try
				{
					ClassLoader extensionCL = extension.IExtension_getClassLoader();								
					// Each extension's class loader adds its unnamed module as an export target; a
					// failure for one extension is logged and the others are still processed.
					unnamedModules.add(extensionCL.getUnnamedModule());
				}
				catch(Exception log)
				{
					System.out.println(log_prefix + "Error adding extensionCL unnamed module for extension: " + log);
				}
			}
		}
		catch(Exception suppress)
		{
			System.out.println(log_prefix + "Error adding extensionCL: " + suppress);
		}
	}
	
	
    // Redefines the modules of classes that were loaded before this transformer was registered.
    private void processAlreadyLoadedClasses(){
        if(exportList.size() == 0 && !exportEverything)
            return;

        for (Class currentItem : instrumentationObj.get().getAllLoadedClasses()) {  //Iterate on loaded classes and try to redefine their module with list of packages passed.
            // Redefinition removes entries from exportList, so the scan stops early once every
            // listed module has been handled.
            if(exportList.size() == 0 && !exportEverything)
                break;
            validateAndRedefine(currentItem.getModule(), currentItem.getName());
        }
    }

    private void initializeUnnamedModules() {
        unnamedModules.add(this.getClass().getModule());   //Adding the agent class's module
    }

    private Multimap<String,String> prepareExportOpenList(String exports) {
        //Default entries that are always exported
        Multimap<String,String> exportList = new Multimap<String,String>();
        // These defaults apply even when exports is null, and a wildcard item clears them.
        exportList.put("jdk.management", "com.sun.management.internal");
        exportList.put("java.instrument", "sun.instrument");

        try {
            if (exports != null) {
                String modulesPackages[] = exports.split("#");
                for (String item : modulesPackages) {
                    String key1 = "";
                    String val1 = "";
                    String exportItem = item.trim();
                    if (exportItem.equals("*") || exportItem.equals("*/*")) {
                        exportList.clear();
                        exportEverything = true;
                        break;
                    }
                    String expKV[] = exportItem.split("/");
                    // Items without exactly one '/', such as "java.base" or "a/b/c", are ignored.
                    if (expKV !=null && expKV.length == 2) {
                        key1 = expKV[0].trim();
                        val1 = expKV[1].trim();
                        if (!exportList.get(key1).contains(val1))
                            exportList.put(key1, val1);
                    }
                }
            }
        } catch (Exception ignore) {
                logDebugMsg("Error in processing extra exports: " + ignore);
        }

        return exportList;
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className,
                            Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException{
        validateAndRedefine(module, className);
        // Returning null tells the JVM that the class bytes are unchanged; the call is used only
        // as a hook on module loading.
        return null; //No transformation are need so we return null
    }

    private void validateAndRedefine(Module m, String className){
        try{
            // With nothing left to export, the next class load deregisters this transformer.
            if(exportList.size() == 0 && !exportEverything) {
                logger.info("Removing JPMS CFL since all redefinitions are done.");
                instrumentationObj.get().removeTransformer(this);
                return;
            }
            // Unnamed modules have a null name and are never redefined here.
            if(m == null || m.getName() == null){ //unnamed modules have no name
                return;
            } else{
                String moduleName = m.getName();

                // A module that cannot be modified is skipped, and its entry stays in exportList.
                if(instrumentationObj.get() != null && !instrumentationObj.get().isModifiableModule(m)) {
                    logDebugMsg(String.format("Module %s is not modifiable ", moduleName));
                    return;     //Skip all modules, which are not modifiable
                }
                if(exportEverything) {
                    Map<String, Set<Module>> extraExports = new HashMap<String, Set<Module>>();
                    //Export every package of each module, once per module
                    if(!exportHistory.contains(moduleName)) {
                        exportHistory.add(moduleName);
                        for (String currentPackage : m.getPackages()) {
                            extraExports.put(currentPackage, unnamedModules);
                        }
                        logDebugMsg("about to redefine " + className);
                        doRedefine(m, null, extraExports, null);
                    }
                } else if(exportList.containsKey(moduleName)) {
                    // Removing the entry means the module is redefined once, even though more of
                    // its classes load later; a "*" value exports all of its packages.
                    Collection<String> packages = exportList.remove(moduleName); //Get the packages which we need to export, we will not export them again.
                    Map<String, Set<Module>> extraExports = new HashMap<String, Set<Module>>(); //We will use those values to call redefineModule
                    Set<String> modulePackages = m.getPackages();
                    if(packages.contains("*")){
                        for (String currentPackage : modulePackages) {
                            extraExports.put(currentPackage, unnamedModules);
                        }
                    } else {
                        // Requested packages that the module does not contain are dropped; if none
                        // match, extraExports is empty and doRedefine does nothing.
                        for (String currentPackage : packages) {
                            if (modulePackages.contains(currentPackage)) {
                                extraExports.put(currentPackage, unnamedModules);
                            }
                        }
                    }
                    logDebugMsg("about to redefine " + className);
                    doRedefine(m, null, extraExports, null);
                }
            }
        } catch(java.lang.Exception exp) {
            logDebugMsg("Exception in validateAndRedefine: " + exp);
        } catch (java.lang.Error err){
            logDebugMsg("Error in validateAndRedefine: " + err);
        }
    }

    private void doRedefine(Module m, Set<Module> extraReads, Map<String,Set<Module>> extraExports, Map<String, Set<Module>> extraOpens)throws Exception{
        try
        {
            // Extra reads and opens default to empty, and uses and provides are always empty, so
            // only the listed exports change.
            if (instrumentationObj.get() != null && extraExports.size() != 0) {
                logger.info("Redefining "+ m.getName() + ": " + extraExports);
                instrumentationObj.get().redefineModule(m, extraReads == null ? Set.of() : extraReads, extraExports == null ? Map.of() : extraExports,
                        extraOpens == null ? Map.of() : extraOpens, Set.of(), Map.of());
            }
        }
        catch(java.lang.Exception e)
        {
            throw new Exception("Error in doRedefine: " + e);
        }
    }


    private void logDebugMsg(String msg)
    {
        // Logger failures are swallowed, so logging cannot interrupt class loading or
        // redefinition.
        try{
            logger.debug(msg);
        }
        catch(java.lang.Exception e)
        {}
    }
}
