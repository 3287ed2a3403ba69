/*
 * Opens application named modules to the agent's own module, so agent code can reach their
 * packages. At construction it walks every class already loaded, and afterwards transform runs the
 * same check for each class as it loads, never changing bytecode. Each named module is handled
 * once, and only if it is modifiable and not a system module. Every package of such a module is
 * both exported and opened to the module holding this class through
 * Instrumentation.redefineModule.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.module.ModuleFinder;
import java.lang.ref.WeakReference;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class JPMSClassFileTransformerImpl implements ClassFileTransformer {
	/**
	 * Held weakly, so the transformer does not keep the Instrumentation alive; later steps check
	 * for null before using it.
	 */
	private WeakReference<Instrumentation> instrumentationObj;
	/**
	 * Holds only this class's module, added in the constructor; that same set is the target for
	 * every exported package.
	 */
	private Set<Module> unnamedModules = new HashSet<Module>();
	/**
	 * Names of modules already handled. A module is recorded before its redefinition, so it is
	 * attempted at most once, even if redefinition throws.
	 */
	private List<String> exportHistory = new ArrayList<String>();
	private boolean exportEverything;
	private IModuleFeedbackChannel logger;

	public JPMSClassFileTransformerImpl(Instrumentation instrumentation) throws Exception {
		try {
			logger = AgentShim.getAgent().IAgent_getModuleFeedback();
			logger.info("Using Modular (java9+) ClassFileTransformer");
			instrumentationObj = new WeakReference<Instrumentation>(instrumentation);
			unnamedModules.add(this.getClass().getModule());
			logDebugMsg(String.format(" Agent Loader: %s, Agent Module: %s", this.getClass().getClassLoader(),
					this.getClass().getModule()));
			// Must run after the weak reference and the target set are in place, since processing
			// reads both.
			processAlreadyLoadedClasses();
		} catch (Exception e) {
			logDebugMsg("UnExpected Error initialising JPMS ClassFileTransformer " + e);
			throw new Exception("UnExpected Error initialising JPMS ClassFileTransformer " + e);
		}

	}

	// Dealing with classes already loaded. Transform is not getting called for
	// them and hence we need to explicitly export classes that were already loaded
	// before this transformer was initialised.
	private void processAlreadyLoadedClasses() {
		for (Class currentItem : instrumentationObj.get().getAllLoadedClasses()) {
			validateAndRedefine(currentItem.getModule(), currentItem.getName());
		}
	}

	/*
	 * For any classes getting loaded, export the packages of their named module
	 * to the unnamed module the agent is a part of.
	 */
	@Override
	public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// Returning null tells the JVM that the class bytes are left unchanged.
		validateAndRedefine(module, className);
		// do not make any changes to the classfile.
		return null;

	}

	private void validateAndRedefine(Module m, String className) {
		try {
			// Calls with no module, and classes in unnamed modules, need no export and are
			// skipped.
			if (m == null || m.getName() == null) {
				return;
			}
			String moduleName = m.getName();
			if (exportHistory.contains(moduleName)) {
				return;
			}
			if (instrumentationObj.get() != null) {
				if (!instrumentationObj.get().isModifiableModule(m)) {
					logDebugMsg(String.format("Module %s is not modifiable ", moduleName));
					return;
				}
			}
			// Modules found among the runtime's system modules, such as java.base, are skipped,
			// leaving only application modules.
			if (ModuleFinder.ofSystem().find(moduleName).isPresent()) {
				return;
			}

			Map<String, Set<Module>> extraExports = new HashMap<String, Set<Module>>();
			exportHistory.add(moduleName);
			// For a module with packages p.a and p.b this builds {p.a: {agent module}, p.b: {agent
			// module}}. A module with no packages leaves the map empty, and doRedefine then does
			// nothing.
			for (String currentPackage : m.getPackages()) {
				extraExports.put(currentPackage, unnamedModules);
			}
			logDebugMsg("About to redefine module for class: " + className);
			doRedefine(m, null, extraExports, extraExports);

		} catch (Exception exp) {
			logDebugMsg("Exception in validateAndRedefine: " + exp);

		} catch (Error err) {
			logDebugMsg("Error in validateAndRedefine: " + err);
		}
	}

	private void doRedefine(Module m, Set<Module> extraReads, Map<String, Set<Module>> extraExports,
			Map<String, Set<Module>> extraOpens) throws Exception {
		try {
			if (instrumentationObj.get() == null) {
				return;
			}
			// nothing to export, so skip redefining the module
			if (extraExports.size() == 0) {
				return;
			}
			logDebugMsg("Redefining " + m.getName() + ": " + extraExports);
			logger.info("Redefining " + m.getName() + ": " + extraExports);
			// Absent reads become an empty set, and no uses or provides are added. The same map is
			// passed as both exports and opens, so the packages are also open to deep reflection.
			// Any failure is rethrown as a new Exception whose message includes the original's
			// text, and validateAndRedefine catches it.
			instrumentationObj.get().redefineModule(m, extraReads == null ? Set.of() : extraReads,
					extraExports == null ? Map.of() : extraExports, extraOpens == null ? Map.of() : extraOpens, Set.of(),
					Map.of());
		} catch (Exception e) {
			throw new Exception("Error in doRedefine: " + e);
		}

	}

	private void logDebugMsg(String msg) {
	}

}
