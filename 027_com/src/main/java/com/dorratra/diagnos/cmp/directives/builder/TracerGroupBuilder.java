/*
 * Gathers the settings for one named flag and turns them into a TracerGroup: class matchers, skip
 * filters, enabled, locked and changeable state, and a list of dependent builders. evaluate walks
 * the dependency graph depth first with two parallel stacks and resolves each builder after all of
 * its dependencies; it throws if it finds a cycle. resolve validates the builder. For an aggregate
 * builder it also combines the dependencies' enabled states with the operator and merges their
 * filters and matchers. setResolved then takes the snapshot that generateTracerGroup returns.
 * Validation errors are also passed to the agent's optional extension manager, under the extension
 * name taken from the source path.
 */
package com.dorratra.diagnos.cmp.directives.builder;

import com.dorratra.diagnos.cmp.classmatcher.DGCompoundClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.ClassModificationFilterBuilder;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.OptionalExtensionsManager;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IContainerName;
import com.dorratra.util.classfile.IContainerPrefix;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.IPackagePrefix;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

final public class TracerGroupBuilder {

    final static public TracerGroupBuilder [] kZeroLengthArray = new TracerGroupBuilder [0];

    private final FlagName fFlagName;
    private final DGCompoundClassMatcher fClassMatcher;
    private final List fDependencies;
    /**
     * fIsAggregate is set by addFlagDependency; fIsResolved makes resolve return the cached group
     * instead of running again.
     */
    private boolean fDeclared, fEnabled, fLockDisabled, fChangeable, fNameMatchingOnly, fIsAggregate, fIsResolved;
    /**
     * One of the OPERATOR constants. Any value other than AND, OR, XOR or MATCH leaves the
     * combined state equal to the first dependency's enabled state.
     */
    private int fOperator;
    private final ClassModificationFilterBuilder fFilter;
    private final ICompilerLog fLog;
    
    /**
     * The generated tracer group. This will be non-null only after the
     * instance has been resolved.
     */
    private TracerGroup fTracerGroup;
    
    /**
     * Agent that's using this tracer group.
     */
    private IAgent fAgent;
    
    /**
     * 
     * Fully qualified path of the source file that defines this TracerGroup.
     */
    private String fSource = null;

    /**
     * AND, OR and XOR fold the dependencies' enabled states; MATCH instead merges their filters
     * and matchers into this builder.
     */
    public static final int OPERATOR_NONE = 0;
    public static final int OPERATOR_AND = 1;
    public static final int OPERATOR_OR = 2;
    public static final int OPERATOR_MATCH = 3;
    public static final int OPERATOR_XOR = 4;

    /**
     * Starts undeclared, so validate fails unless setDeclared(true) is called before evaluation.
     */
    public TracerGroupBuilder(ICompilerLog log, FlagName flagName) {
        fLog = log;

        fFlagName = flagName;

        fClassMatcher = new DGCompoundClassMatcher();
        fDependencies = new ArrayList(); //TODO: do we need to declare the capacity?
        fDeclared = false;
        fEnabled = false;
        fLockDisabled = false;
        fChangeable = true; // default - any flag can be changed at runtime unless explicitly set
        fNameMatchingOnly = false;
        fIsResolved = false;
        fIsAggregate = false;
        fOperator = OPERATOR_NONE;
        fFilter = new ClassModificationFilterBuilder(fLog);
        
        fTracerGroup = null;
    }
    
    /**
     * Seeds the matcher and filter from an existing group and counts as declared. A lock on that
     * group is not carried over.
     */
    public TracerGroupBuilder(ICompilerLog log, TracerGroup tracerGroup) {
        fLog = log;
        
        fFlagName = tracerGroup.getName();
        
        fClassMatcher = new DGCompoundClassMatcher();
        fClassMatcher.addClassMatcher(tracerGroup.getClassMatcher());
        
        fDependencies = new ArrayList();
        
        fDeclared = true;
        fEnabled = tracerGroup.isEnabled();
        
        // only preset tracer groups can set the lockDisabled value
        fLockDisabled = false;
        
        // changeable defaults to true, only preset tracer groups can set it to false
        fChangeable = true;
        
        fNameMatchingOnly = false;
        
        fIsResolved = false;
        
        // not an aggregate tracer group
        // TODO: revisit this assumption
        fIsAggregate = false;
        
        // operator is not used for building the filters we just add the filters from any other instance
        fOperator = OPERATOR_NONE;
        
        fFilter = new ClassModificationFilterBuilder(fLog);
        fFilter.addClassModificationFilter(tracerGroup.getClassFilter());
        
        fTracerGroup = null;
    }
    
    public boolean isDeclared() {
        return fDeclared;
    }
    
    public void setDeclared(boolean declared) {
        fDeclared = declared;
	}

    public FlagName getName() {
        return fFlagName;
    }

    public int getOperator() {
        return fOperator;
    }

    public void setOperator(int oper) {
        fOperator = oper;
    }

    /**
     * There is no way to turn this back off; once set, validate requires every matcher to support
     * name matching.
     */
    public void setNameMatchingOnly() {
        fNameMatchingOnly = true;
    }

    private boolean usesNameMatchingOnly() {
        return fNameMatchingOnly;
    }

    public IClassMatcher getClassMatcher() {
        return fClassMatcher;
    }
    
    public void addClassMatcher(IClassMatcher matcher) {
        getCompoundClassMatcher().addClassMatcher(matcher);
    }

    private DGCompoundClassMatcher getCompoundClassMatcher() {
        return fClassMatcher;
    }

    private Iterator getFlagDependencyIterator() {
        return fDependencies.iterator();
    }

    public void addFlagDependency(TracerGroupBuilder tracerGroupBuilder) {
        Assertion.wilyAssert(false);

        // TODO: ensure tracerGroupBuilder is of the type we expect
        
        Assertion.wilyAssert(false);
        
        fDependencies.add(tracerGroupBuilder);
        
        // set the aggregate flag
        setAggregate(true);
    }

    /**
     * Reports each failure to the extension manager before throwing, so the offending extension is
     * recorded even if a caller catches the exception.
     */
    private void validate() throws ValidationException {
        if(!isDeclared()) {
            ValidationException e = new ValidationException(new FormattedLocalizableMessage(
                    "Diagnos_Exception_Invalid_Settings_Undeclared_Flag",
                  getName().toString(), false));
            reportErrorToExtensionManager(fSource, e);
            throw e;
        }
        
        // Example: with two matchers where only the first supports name matching, the loop skips
        // the first and throws on the second.
        if(usesNameMatchingOnly()) {
            Iterator iterator = getCompoundClassMatcher().getClassMatchers();
            
            while (iterator.hasNext()) {
                IClassMatcher matcher = (IClassMatcher) iterator.next();
                if (matcher.IClassMatcher_supportsNameMatching()) {
                    continue;
                }
                
                ValidationException e = new ValidationException(new FormattedLocalizableMessage(
                        "Diagnos_Exception_Invalid_Settings_Flag_Uses_Name_Matching_Only",
                        getName().toString(), false));
                reportErrorToExtensionManager(fSource, e);
                throw e;
            }
        }
    }

    /**
     * A non-aggregate builder is resolved from its current state alone; its dependencies list is
     * empty unless addFlagDependency was called, and that call also sets the aggregate flag.
     */
    private TracerGroup resolve() throws ValidationException {
        if (isResolved()) {
           return fTracerGroup;
        }
        
        // validate on every resolve
        validate();
        
        if (!isAggregate()) {
            // not an aggregate flag
            setResolved(true);
            return fTracerGroup;
        }
        
        //
        // Aggregate group!
        // 

        boolean result = false;
        // Dependencies are read in insertion order, and aList[0] seeds the combined result.
        Object[] aList = fDependencies.toArray();
        
        int oper = getOperator();
        
        Assertion.wilyAssert(false);
        Assertion.wilyAssert(false);
        
        TracerGroupBuilder tracerGroupBuilder = (TracerGroupBuilder) aList[0];
        
        result = tracerGroupBuilder.isEnabled();
        
        // evaluate resolves every dependency before its dependent, which is what this check relies
        // on.
        if (!tracerGroupBuilder.isResolved()) {
            Assertion.wilyFail("should never have an unresolved dependent tracer group!");
            return fTracerGroup;
        }
        
        if (oper == OPERATOR_MATCH) {
            addClassFilter(tracerGroupBuilder.getClassFilter());
            addClassMatcher(tracerGroupBuilder.getCompoundClassMatcher());
        }
        
        // Example with dependencies enabled true, false: AND gives false and OR gives true. XOR
        // with true, true gives false. Under MATCH the result stays the first dependency's state.
        for(int i = 1; i < aList.length; i++) { 
            tracerGroupBuilder = (TracerGroupBuilder) aList[i];
            if (!tracerGroupBuilder.isResolved()) {
                Assertion.wilyFail("should never have an unresolved dependent tracer group!");
                return fTracerGroup;
            }
            
            if (oper == OPERATOR_AND) {
                result &= tracerGroupBuilder.isEnabled();
            } else if (oper == OPERATOR_OR) {
                result |= tracerGroupBuilder.isEnabled(); 
            } else if (oper == OPERATOR_XOR) {
                result ^= tracerGroupBuilder.isEnabled();
            } else if (oper == OPERATOR_MATCH) {
                addClassFilter(tracerGroupBuilder.getClassFilter());
                addClassMatcher(tracerGroupBuilder.getCompoundClassMatcher());
            }
        }
        
        // setEnabled is ignored if this builder is locked disabled. When the result is false,
        // fEnabled keeps whatever value it already had. Only enabled dependencies add their
        // filters and matchers here.
        if (result) {
            setEnabled(result);
            //only enable the filter if the aggregate is on
            for(int j=0; j < aList.length; j++) {
                tracerGroupBuilder = (TracerGroupBuilder) aList[j];
                if (tracerGroupBuilder.isEnabled()) {
                    addClassFilter(tracerGroupBuilder.getClassFilter());
                    addClassMatcher(tracerGroupBuilder.getCompoundClassMatcher());
                }
            }
        }
        
        setResolved(true);
        return fTracerGroup;

    }

    /**
     * flagStack holds the path from this builder down to the current one, and iteratorStack holds
     * each path member's remaining dependencies. A builder is resolved and popped once its
     * iterator runs out, so dependencies resolve first. A dependency already on the path is a
     * cycle. Example: A->B->A throws when B's iterator yields A. In a diamond where A->B, A->C and
     * both B and C depend on D, D is visited twice, and its second resolve returns the cached
     * group.
     */
    public TracerGroup evaluate() throws ValidationException {

        Stack flagStack = new Stack();
        Stack iteratorStack = new Stack();
        
        flagStack.push(this);
        iteratorStack.push(getFlagDependencyIterator());


        while(!iteratorStack.empty()) {
            Iterator iterator  = (Iterator) iteratorStack.peek();
            
            if (!iterator.hasNext()) {
                TracerGroupBuilder flag = (TracerGroupBuilder) flagStack.peek();
                flag.resolve();
                iteratorStack.pop();
                flagStack.pop();
            } else {
                TracerGroupBuilder flag = (TracerGroupBuilder) iterator.next();
                
                // contains uses the equals below, so a distinct builder with equal fields also
                // counts as already on the path. The error message names the builder evaluate was
                // called on.
                if(flagStack.contains(flag)) {
                    ValidationException e = new ValidationException(new FormattedLocalizableMessage("Diagnos_Exception_Invalid_Settings_Circular_Dependencies",                           
                            getName().toString(), false));
                    reportErrorToExtensionManager(fSource, e);
                    throw e;
                    
                } else {
                    flagStack.push(flag);
                    iteratorStack.push(flag.getFlagDependencyIterator());
                }
            }
        }

        // This builder was resolved when its own iterator ran out, so this returns the cached
        // group.
        return resolve();

    }

    /**
     * Like the other skip methods, this only changes the filter; it takes effect in the
     * TracerGroup only if it is called before resolution takes the snapshot.
     */
    public void skipInstrumentationInClass(IClassName className) {
        fFilter.skipClass(className);
    }

    public void skipInstrumentationInPackage(IPackageName packageName) {
        fFilter.skipPackage(packageName);
    }

    public void skipInstrumentationInPackagePrefix(IPackagePrefix prefix) {
        fFilter.skipPackagePrefix(prefix);
    }

    public void doNotSkipInstrumentationInPackagePrefix(String prefix) {
        fFilter.doNotSkipPackagePrefix(prefix);
    }

    public void skipInstrumentationInMethod(IMethodMatcher matcher) {
        fFilter.skipMethod(matcher);
    }
    
    public void skipInstrumentationInContainer(IContainerName containerName) {
        fFilter.skipContainer(containerName);
    }
    
    public void skipInstrumentationInContainerPrefix(IContainerPrefix prefix) {
        fFilter.skipContainerPrefix(prefix);
    }

    public void skipInstrumentationInMatchingClasses(IClassMatcher matcher) {
        fFilter.skipMatchingClass(matcher);
    }

    public boolean isEnabled() {
        return fEnabled;
    }

    /**
     * Does nothing once lockDisabled has been called.
     */
    public void setEnabled(boolean enabled) {
        if (!fLockDisabled) {
            fEnabled = enabled;
        }
    }
    
    /**
     * Sets the state even when the group is locked disabled, for groups whose state is changed
     * while the agent runs.
     */
    public void forceSetEnabled(boolean enabled) {
        // Bypasses the lock but leaves fLockDisabled set, so later setEnabled calls are still
        // ignored.
        fEnabled = enabled;
    }

    public boolean isChangeable() {
        return fChangeable;
    }
    
    public void setChangeable(boolean value) {
        fChangeable = value;
    }

    /**
     * Disables the group and pins it off against setEnabled, including the enabling done by
     * aggregate resolution.
     */
    public void lockDisabled() {
        fEnabled = false;
        fLockDisabled = true;
    }

    private ClassModificationFilterBuilder getClassFilter() {
        return fFilter;
    }
    
    private void addClassFilter(ClassModificationFilterBuilder filter) {
        fFilter.addClassModificationFilter(filter);
    }

    public boolean isResolved() {
        return fIsResolved;
    }
    
    /**
     * Builds a new TracerGroup from the current fields on every call and generates the filter at
     * that moment.
     */
    private void setResolved(boolean isResolved) {
        fIsResolved = isResolved;

        // generate the tracer group instance when we have finished resolving
        // the group
        fTracerGroup = new TracerGroup(fFlagName, fEnabled, fLockDisabled, fChangeable, 
                            fClassMatcher, fFilter.generateFilter());

    }
    
    public boolean isAggregate() {
        return fIsAggregate;
    }
    
    /**
     * @param isAggregate The fIsAggregate to set.
     */
    public void setAggregate(boolean isAggregate) {
        fIsAggregate = isAggregate;
    }
    
    /**
     * Looks the group up by this builder's flag name.
     */
    public TracerGroup lookupTracerGroup(Map tracerGroups) {
        return (TracerGroup) tracerGroups.get(getName());
    }
    
    /**
     * Compares name, enabled state, name-matching mode, matchers and filter, but not the lock,
     * changeable or dependencies. Builders that are equal share a name, so hashCode on the name
     * stays consistent.
     */
    public boolean equals(Object obj) {
        if (obj instanceof TracerGroupBuilder) {
            TracerGroupBuilder f = (TracerGroupBuilder) obj;
            if (fFlagName.equals(f.fFlagName) && fEnabled == f.fEnabled 
                    && fNameMatchingOnly == f.fNameMatchingOnly 
                        && fClassMatcher.equals(f.fClassMatcher)
                            && fFilter.equals(f.fFilter)) {
                return true;
            }
        }
        
        return false;
    }
    
    public int hashCode() {
        return fFlagName.hashCode();
    }
    
    public String toString() {
        return fFlagName.toString();
    }
    
    public TracerGroup generateTracerGroup() {
        // The snapshot exists only after resolution, so callers must run evaluate first.
        if (!isResolved()) {
            throw new IllegalStateException("cannot generate tracer group for unresolved flag");
        }
        
        return fTracerGroup;
    }
    
    public boolean debug_hasClassMatcher() {
    	if(getCompoundClassMatcher().size() > 0) {
    		return true;
    	}
    	return false;
    }
    
    public void setSource(String src) {
        fSource = src;
    }
    
    public String getSource() {
        return fSource;
    }
    
    /**
     * The extension name is the directory right after the last "extensions" path segment. Example:
     * ".../extensions/foo/bar.pbd" gives "foo". Nothing is reported when there is no agent, no
     * source path, no such segment, no separator after the name, or no extension manager.
     */
    private void reportErrorToExtensionManager(String fileName, Throwable e) { 
        if (fAgent != null && fileName != null) {
        // For determining if error has occurred during instrumentation
        // we have to pass along the name of the offending extension to extension manager
        //
        // this method derives the extension name from the source file path
        // and reports it to extension manager
        String strExt = File.separatorChar + "extensions" + File.separatorChar;
        int index = fileName.lastIndexOf(strExt);

        OptionalExtensionsManager oem = fAgent.IAgent_getExtensionAdministrator().getOptionalExtensionManager();
        if(oem != null && index != -1) {
            int indexOfSep = fileName.indexOf(File.separatorChar, index + strExt.length());
            if (indexOfSep == -1)
                return;
            String ext = fileName.substring(index + strExt.length(), indexOfSep);
            oem.addExtensionWithError(ext, e);
            }
        }
        
    }
    
    public void setAgent(IAgent agent) {
        fAgent = agent;
    }
    
    public IAgent getAgent() {
        return fAgent;
    }
}
