package com.dorratra.introscope.api.instrument;

import com.dorratra.util.extension.IExtension;

import java.lang.instrument.Instrumentation;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Opens JDK packages to the agent's own module and to the unnamed modules of extension class
 * loaders, so agent code can reach them reflectively under JPMS.
 */
public class AgentJPMSEnabler
{
   /**
    * Key is the package and value is the boot-layer module holding it; each entry becomes one
    * extraOpens in redefineModule, so a package maps to exactly one module.
    */
   static Map<String, String> staticExportList =
      Map.of("java.net", "java.base",
             "java.io", "java.base",
             "java.lang", "java.base",
             "sun.security.util", "java.base",
             "com.sun.management.internal", "jdk.management",
             "sun.instrument", "java.instrument"
             );
   private static AgentJPMSEnabler instance;
   /**
    * The first call's Instrumentation drives all setup; the argument is ignored on later calls
    * once the instance exists.
    */
   public static AgentJPMSEnabler getInstance(Instrumentation instrumentation)
   {
       if (instance == null)
       {
          instance = new AgentJPMSEnabler(instrumentation);
       }
       return instance;
   }
   /**
    * Setup runs here, so it happens once, on the first getInstance call. Failures are only logged
    * and never reach the caller.
    */
   private AgentJPMSEnabler(Instrumentation instrumentation)
   {
      // start the process of opening up the agent jpms modules needed
      try {
         startSetup(instrumentation);
      }
      catch (Exception e) {
         logSever("Error Starting AgentJPMSEnabler: "+e);
      }
   }

   /**
    * Opens the static package list to the agent module, and on a modular launch also loads
    * java.sql. Any failure is logged and the rest of setup is skipped.
    */
   private void startSetup(Instrumentation inst)
   {
      try {
         boolean isModulePathLauncher = isModulePathLauncher();
         logSever("Starting Agent module configuration"+(isModulePathLauncher?" for modular launch":" for traditional/classpath launch"));

         // Make sure java.base is loaded
         if(!ModuleLayer.boot().findModule("java.base").isPresent())
         {
            logSever("java.base is not loaded yet! We came in too early.");
            // Nothing can be redefined without java.base in the boot layer, so setup ends here.
            return;
         }
         // get the agent core module
         Module agentCoreModule = AgentJPMSEnabler.class.getModule();
         // set up initial static list of needed java packages
         redefineModulesForAgent(inst, Set.of(agentCoreModule), staticExportList);
         // Only load jdk modules (java.sql) if app is running in a modular launch
         if(isModulePathLauncher)
         {
            logMessage("Module Path launch detected. ");
            loadAgentModule("java.sql");
         }
         else
         {
            logMessage("Classpath launch detected. Not modifying modules.. ");
         }
         // All done with java module updates.
       }
       catch (Exception e)
       {
          logSever("Unexpected error when setting up AgentModules "+e);
       }
  }

  // finishSetup method needs to be called once the supported extensions are loaded and have their classloaders lined up...
  public static void finishSetup(Instrumentation inst, List<IExtension> extensionsList, String extraExportsFromConfig)
  {
     // Goes through getInstance, so if startSetup has not run yet it runs first, before the
     // extension modules are opened.
     getInstance(inst).processFinishSetup(inst, extensionsList, extraExportsFromConfig);
  }

  private void processFinishSetup(Instrumentation inst, List<IExtension> extensionsList, String extraExportsFromConfig)
  {
     try
     {
        logMessage("Finishing up Agent module configuration");
        Map<String, String> extraExports = processExtraExports(extraExportsFromConfig);
        logMessage("Extra exports from config: "+extraExports);
        Set<Module> extensionModules = getAgentExtensionsModules(extensionsList);
        logMessage(extensionModules.size()+" extension modules found");
        // Set up static packages for extension modules
        redefineModulesForAgent(inst, extensionModules, staticExportList);
        // set up additional packages as defined in configuration
        if(!extraExports.containsKey("*"))
        {
           // The agent module is added because it got only the static list in startSetup, not the
           // configured packages.
           Set<Module> combinedSet = new HashSet<>();
           combinedSet.addAll(extensionModules);
           combinedSet.add(AgentJPMSEnabler.class.getModule());
           redefineModulesForAgent(inst, combinedSet, extraExports);
        }

        // Now give access to the extension modules for the other jrt modules the extensions need
        if(isModulePathLauncher() || extraExports.containsKey("*")) // only if module path or if config requests wildcard
        {
           // Added after the opens above. On a classpath launch without "*" no transformer is
           // installed.
           inst.addTransformer(new JPMSClassFileTransformerImpl(inst)); // pass inst
        }
     }
     catch (Exception e)
     {
        logMessage("Unexpected error when finishing AgentModules setup: "+e);
     }
  }

   // Use redefineModule from inst to open each package in redefinitionList to the given agent modules
   // redefinitionList key is the package name
   // redefinitionList value is the jrt module name
    private void redefineModulesForAgent(Instrumentation inst, Set<Module> agentModules, Map<String, String> redefinitionList)
    {
        try {
           if(redefinitionList == null)
              return;
           // Each entry is redefined on its own, so a missing module or a failing redefine is
           // logged and the remaining entries still go ahead.
           redefinitionList.forEach((packageName, moduleName) -> {
               // Given the jrt module name, find the module with that name
                Optional<Module> optModule = ModuleLayer.boot().findModule(moduleName);
                if (optModule.isPresent())
                {
                    try {
                        // Only extraOpens is filled: the package is opened for deep reflection to
                        // every given agent module.
                        inst.redefineModule(optModule.get(), // modified module
                        Set.of(),   // extraReads
                        Map.of(),   // extraExports
                        Map.of(packageName, agentModules),   // extraOpens
                        Set.of(),   //extraUses
                        Map.of()    // extraProvides
                        );
                    }
                    catch (Exception e1) {
                        // log, and move on to next one.
                        logMessage("Error in redefining Modules "+moduleName+": "+e1);
                    }
                }
                else
                {
                    logMessage("module "+moduleName +" is not found in boot layer");
                }
            });
 
          }
        catch (Exception e)
        {
           logSever("Unexpected Error in redefining Modules for agent "+e);
        }
    }

    // iterate through the list of extensions given and create a set of the unnamed modules to open up the agent modules to
    private Set<Module> getAgentExtensionsModules(List<IExtension> extensionsList)
    {
       // Extensions sharing a class loader share its unnamed module, so it appears once. An
       // extension whose loader is null or fails is logged and skipped; a null list gives an empty
       // set.
       Set<Module> unnamedModules = new HashSet<>();
       try {
           logMessage("Giving access to agent core extensions...");
            for(IExtension extension : extensionsList)
            {
               try {
                  ClassLoader extensionCL = extension.IExtension_getClassLoader();
                  unnamedModules.add(extensionCL.getUnnamedModule());
               }
               catch (Exception log)
               {
                  logMessage("Error adding extensionCL unnamed module for extension: "+log);
               }
            }
      }
       catch (Exception suppress)
       {
          logMessage("Error adding extensionCL: "+suppress);
       }
       return unnamedModules;
    }

   private static void openModulesForAgent(Instrumentation inst) {
      // Open the java.lang package of java.base to the agent code module
      try {
         Module javaBaseModule = ModuleLayer.boot().findModule("java.base").get();
         Module agentCodeModule = AgentJPMSEnabler.class.getModule();
         inst.redefineModule(javaBaseModule, // modified module
            Set.of(),   // extraReads
            Map.of(),   // extraExports
            Map.of("java.lang", Set.of(agentCodeModule)), // extraOpens
            Set.of(),   //extraUses
            Map.of()    // extraProvides
         );
      }
      catch (Exception e) {
      }
   }

   /**
    * Adds a system JDK module that was not resolved at startup by reflectively calling loadModule
    * on a builtin loader. Any failure is logged and the module stays absent.
    */
   private void loadAgentModule(String moduleName)
   {
      try
      {
         // See if the module is already in the boot layer.
         ModuleLayer boot = ModuleLayer.boot();
         boolean isModuleAlreadyPresent = boot.modules().stream().filter(m -> moduleName.equals(m.getName())).findAny().orElse(null) != null;
         if(isModuleAlreadyPresent)
         {
             logMessage("Module "+moduleName+", already present in boot layer. ");
           return;
         }
         else
         {
            logMessage("Loading module "+moduleName);
             // find module to load
            Optional<ModuleReference> ref = ModuleFinder.ofSystem().find(moduleName);

            if (ref.isPresent())
            {
               // open the jdk internal loader and module packages of java.base
               Module _javaBaseModule = boot.findModule("java.base").get();
               // Only jdk.internal.loader is checked; both internal packages are opened together
               // here.
               if(!_javaBaseModule.isOpen("jdk.internal.loader"))
               {
                  // setAccessible on Module's own private method works only because startSetup
                  // already opened java.lang to the agent module.
                  Method addOpens = _javaBaseModule.getClass().getDeclaredMethod("implAddOpens", String.class);
                  addOpens.setAccessible(true);
                  addOpens.invoke(_javaBaseModule, "jdk.internal.loader");
                  addOpens.invoke(_javaBaseModule, "jdk.internal.module");
               }
               ClassLoader scl = findClassLoaderToUse(moduleName);
               // getMethod finds only a public loadModule(ModuleReference) on the chosen loader's
               // class.
               Method loadModule = scl.getClass().getMethod("loadModule",  ModuleReference.class);
               loadModule.invoke(scl, ref.get());
               logMessage("Done loading module : "+moduleName);
            }
            else
            {
               logMessage("System JRE doesn't have the requested module."+moduleName+". This could be either because the JRE is a custom one with minimal modules or that its a flavour of runtime ("+System.getProperty("java.version")+") that doesn't have the modules needed for the agent to work ");
            }
         }
      }
      catch (Exception e)
      {
         logSever("Error loading module : "+moduleName+": "+e);
      }
   }

   /**
    * Uses the boot loader for boot modules, otherwise the platform loader for platform modules,
    * otherwise the system class loader. Any error also falls back to the system class loader.
    * Needs jdk.internal.module and jdk.internal.loader opened first by loadAgentModule.
    */
   private ClassLoader findClassLoaderToUse(String moduleName)
   {
      ClassLoader returnLoader = ClassLoader.getSystemClassLoader();
      try {
         Method _platformModules = Class.forName("jdk.internal.module.ModuleLoaderMap").getDeclaredMethod("platformModules");
         // A null argument array is accepted for these static no-argument methods.
         Set<String> platformModules = (Set<String>)_platformModules.invoke(null, null);

         Method _bootModules = Class.forName("jdk.internal.module.ModuleLoaderMap").getDeclaredMethod("bootModules");
         Set<String> bootModules = (Set<String>)_bootModules.invoke(null, null);

         if(bootModules.contains(moduleName))
         {
            Method _bootLoader = Class.forName("jdk.internal.loader.ClassLoaders").getDeclaredMethod("bootLoader");
            _bootLoader.setAccessible(true);
            returnLoader = (ClassLoader)_bootLoader.invoke(null, null);
         }
         else if(platformModules.contains(moduleName))
         {
            Method _platformClassLoader = Class.forName("jdk.internal.loader.ClassLoaders").getDeclaredMethod("platformClassLoader");
            _platformClassLoader.setAccessible(true);
            returnLoader = (ClassLoader)_platformClassLoader.invoke(null, null);
         }
      }
      catch (Exception e)
      {
         logSever("Error  findClassLoaderToUse: "+e);
      }
   

      return returnLoader;
   }

   /**
    * Only the presence of these launcher properties is checked, so even an empty value counts as a
    * modular launch. Any exception counts as a classpath launch.
    */
   public boolean isModulePathLauncher()
   {
      try
      {
         String[] MODULEPATH_LAUNCHER_PROPERTIES = {
               "jdk.module.path",
               "jdk.module.main",
               "jdk.module.minimumBoot",
               "jdk.module.limitmods",
               "jdk.module.upgrade.path"
         };

         for (String property : MODULEPATH_LAUNCHER_PROPERTIES)
         {
            if (System.getProperty(property) != null)
               return true;
         }
         return false;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Parses "#"-separated "module/package" items, e.g. "java.base/sun.nio.ch # java.sql/java.sql"
    * gives {sun.nio.ch=java.base, java.sql=java.sql}. Items without exactly one "/" are dropped,
    * and for a repeated package the first module wins. Null or blank input gives an empty map.
    */
   private Map<String,String> processExtraExports(String extraExports)
   {
      Map<String,String> exportList = new HashMap<>();
      try
      {
         logMessage("Processing Extra Exports from config "+extraExports);
         if(!(extraExports == null || extraExports.trim().length()==0))
         {
            String[] modulesPackages  = extraExports.split("#"); // # is used to sepeate the module names
            for(String item : modulesPackages)
            {
               String exportItem = item.trim();
               // A bare wildcard anywhere discards earlier entries and ends parsing, leaving only
               // {*=*}.
               if (exportItem.equals("*") || exportItem.equals("*/*"))
               {
                  exportList.clear();
                  exportList.put("*", "*");
                  return exportList;
               }
               String[] expKV = exportItem.split("/"); // '/' is used to delimit module name from package name.
               if(expKV != null && expKV.length==2)
               {
                  String moduleName = expKV[0].trim();
                  String packageName = expKV[1].trim();
                  if(!exportList.containsKey(packageName))
                     exportList.put(packageName, moduleName);
               }
            }
         }
      }
      catch (Exception ignore)
      {
         logSever("Error in processing extra exports: "+ignore);
      }
      return exportList;
   }

   private void logMessage(String message)
   {
   }

   private void logSever(String message)
   {
      System.out.println(message);
   }
}
