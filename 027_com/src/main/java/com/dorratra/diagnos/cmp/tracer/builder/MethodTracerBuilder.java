/*
 * Collects everything needed to create a MethodTracer: source location, class and method matchers,
 * tracer name or class, ordering, group and a string-keyed parameter list. Directive constructors
 * leave the tracer class null, so the class, ordering, validator and fixed parameters come from a
 * TracerClassMapping looked up by tracer name. That mapping must therefore be set before
 * validation. generateMethodTracer runs three steps in a fixed order. Validation checks the
 * parameters and then adds the mapping's fixed ones. Next, the subclass hook postValidate adds its
 * parameters. Last, the parameter list is serialized and its flag keys are read into the new
 * tracer.
 */
package com.dorratra.diagnos.cmp.tracer.builder;

import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerClassMapping;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.methodmatcher.IMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.IMethodTracerValidator;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.OptionalExtensionsManager;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class MethodTracerBuilder implements IValidatable {
	//	---------------------------------------------------------------------------------------
	//	Constants
	//	---------------------------------------------------------------------------------------
	public final static MethodTracerBuilder[] kZeroLengthArray = new MethodTracerBuilder[0];
	/**
	 * The ordering used when the mapping gives none for a tracer name.
	 */
	public static final int kDefaultOrdering = 0;
	
	//	---------------------------------------------------------------------------------------
	//	Instance Fields
	//	---------------------------------------------------------------------------------------
	private final String fSourceFile;
	private final int fLineNumber;
	private final TracerGroupBuilder fFlag;
	/**
	 * This is the only matcher that is not final, since setClassMatcher can replace it after
	 * construction.
	 */
	private IClassMatcher fClassMatcher;
	private final IMethodMatcher fMethodMatcher;
	private final TracerName fTracerName;
	private final IClassName fTracerClass;
	private final int fTracerOrdering;
	private final AttributeListing fTracerParameters;
	private final boolean fNeedsParameterAccess;
	/**
	 * Null until setTracerClassMapping is called. Any lookup by tracer name needs it set first.
	 */
	private TracerClassMapping fTracerMapping;
	
	//	---------------------------------------------------------------------------------------
	//	Constructor
	//	---------------------------------------------------------------------------------------
	public MethodTracerBuilder(String sourceFile, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
						TracerName tracerName, String tracerParameter) {
		this(sourceFile, lineNumber, classMatcher, methodMatcher, tracerName, tracerParameter, null, null, false);
	}
	
	public MethodTracerBuilder(String sourceFile, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
			TracerName tracerName, String tracerParameter, boolean needsParameterAccess) {
		this(sourceFile, lineNumber, classMatcher, methodMatcher, tracerName, tracerParameter, null, null, needsParameterAccess);
	}
	
	public MethodTracerBuilder(String sourceFile, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
						TracerName tracerName, String name, TracerGroupBuilder flag) {
		this(sourceFile, lineNumber, classMatcher, methodMatcher, tracerName, name, null, flag, false);
	}
	
	public MethodTracerBuilder(String sourceFile, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
			TracerName tracerName, String name, TracerGroupBuilder flag, boolean needsParameterAccess) {
		this(sourceFile, lineNumber, classMatcher, methodMatcher, tracerName, name, null, flag, needsParameterAccess);
	}
	
	public MethodTracerBuilder(String sourceFile, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
			TracerName tracerName, String tracerParameter, String thresholdParameter) {
		this(sourceFile, lineNumber, classMatcher, methodMatcher, tracerName, tracerParameter, thresholdParameter, null, false);
	}
	
	public MethodTracerBuilder(String sourceFile, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
			TracerName tracerName, String tracerParameter, String thresholdParameter, TracerGroupBuilder flag)
	{
		this(sourceFile, lineNumber, classMatcher, methodMatcher, tracerName, tracerParameter, thresholdParameter, flag, false);
	}
	
	public MethodTracerBuilder(String sourceFile, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
			TracerName tracerName, String tracerParameter, String thresholdParameter, TracerGroupBuilder flag, boolean needsParameterAccess) {
		// Every public directive constructor ends here with tracer class null and ordering 0, so
		// class and ordering are later taken from the mapping.
		this(sourceFile, lineNumber, classMatcher, methodMatcher, tracerName, null, 0, generateTracerParameters(tracerParameter, thresholdParameter),
				flag, needsParameterAccess);
	}
	
	/**
	 * Copies a built tracer, class and ordering included, so the mapping is consulted only when
	 * that class is null.
	 */
	public MethodTracerBuilder(CompilerSettingsBuilder builder, MethodTracer tracer) {
		this(null, 0, tracer.getClassMatcher(), tracer.getMethodMatcher(), tracer.getTracerName(), tracer.getTracerClass(),
				tracer.getTracerOrdering(), new AttributeListing(tracer.getTracerParameters()), builder.getTracerGroupBuilder(tracer.getTracerGroup()), tracer.needsParameterAccess());
	}
	
	protected MethodTracerBuilder(String sourceFile, int lineNumber, IClassMatcher classMatcher, IMethodMatcher methodMatcher,
			TracerName tracerName, IClassName tracerClass, int tracerOrdering, AttributeListing tracerParameters, TracerGroupBuilder flag, boolean needsParameterAccess) {
		fSourceFile = sourceFile;
		fLineNumber = lineNumber;
		fFlag = flag;
		fClassMatcher = classMatcher;
		fMethodMatcher = methodMatcher;
		fTracerName = tracerName;
		fTracerClass = tracerClass;
		fTracerOrdering = tracerOrdering;
		fNeedsParameterAccess = needsParameterAccess;
		fTracerParameters = tracerParameters;
		// The mapping is not a constructor argument and is supplied afterwards through the setter.
		fTracerMapping = null;
	}
	
	//	---------------------------------------------------------------------------------------
	//	Internal Methods
	//	---------------------------------------------------------------------------------------
	protected static AttributeListing generateTracerParameters(String nameParameter, String thresholdParameter) {
		AttributeListing parameters = new AttributeListing();
		if (nameParameter != null) {
			parameters.put("name", nameParameter);
		}
		if (thresholdParameter != null) {
			parameters.put("threshold", thresholdParameter);
		}
		return parameters;
	}
	
	public void setTracerClassMapping(TracerClassMapping tracerMapping) {
		fTracerMapping = tracerMapping;
	}
	
	private TracerClassMapping getTracerClassMapping() {
		return fTracerMapping;
	}
	
	public void addParameter(String attribute, String value) {
		fTracerParameters.put(attribute, value);
	}

	public String getParameter(String attribute) {
		return fTracerParameters.get(attribute);
	}
	
	public TracerGroupBuilder getFlag() {
		return fFlag;
	}
	
	public IClassMatcher getClassMatcher() {
		return fClassMatcher;
	}
	
	public IMethodMatcher getMethodMatcher() {
		return fMethodMatcher;
	}
	
	public String getTracerParameters() {
		return fTracerParameters.save();
	}
	
	protected int getLineNumber() {
		return fLineNumber;
	}
	
	protected String getSourceFile() {
		return fSourceFile;
	}
	
	protected TracerName getTracerName() {
		return fTracerName;
	}
	
	public boolean needsParameterAccess() {
		return fNeedsParameterAccess;
	}
	
	public IClassName getTracerClass() {
		if (fTracerClass != null) {
			return fTracerClass;
		}
		else {
			// This requires the mapping to be set, or the call throws NullPointerException.
			return getTracerClassMapping().getMapping(fTracerName);
		}
	}
	
	public int getTracerOrdering() {
		// Ordering follows the same choice as the class: an explicit class uses the stored
		// ordering, otherwise the mapping decides and falls back to 0.
		if (fTracerClass != null) {
			return fTracerOrdering;
		}
		else {
			return getTracerClassMapping().getTracerOrdering(fTracerName, kDefaultOrdering);
		}
	}
	
	/**
	 * Fixed parameters are added after the validator has run, so they are not checked by it.
	 * Unchecked casts assume string keys and values.
	 */
	private void addFixedParameters() {
		Map fixedParameters = getTracerClassMapping().getTracerParameters(fTracerName);
		if (fixedParameters != null) {
			Iterator iterator = fixedParameters.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry)iterator.next();
				addParameter((String)entry.getKey(), (String)entry.getValue());
			}
		}
	}
	
	//	---------------------------------------------------------------------------------------
	//	Implementation of IValidatable
	//	---------------------------------------------------------------------------------------
	@Override
	public final void IValidatable_validate() throws ValidationException {
		try {
			// A builder with an explicit tracer class skips all of these checks.
			if (fTracerClass == null) {
				if (!getTracerClassMapping().hasMapping(fTracerName)) {
					throw new ValidationException(new FormattedLocalizableMessage("Diagnos_Exception_Invalid_Settings_Unknown_Tracer_Class", fTracerName.toString(), false));
				}
				
				// The validator sees only the directive's parameters at this point. Fixed and
				// subclass parameters come later.
				IMethodTracerValidator validator = getTracerClassMapping().getValidator(fTracerName);
				validator.IMethodTracerValidator_validateParameters(fTracerParameters);
				addFixedParameters();
			}
		}
		catch (ValidationException ve) {
			// When a source file is known, the error is reported and rewrapped with its file and
			// line. Builders without one, such as copies of existing tracers, rethrow it as it
			// came.
			if (fSourceFile != null) {
				reportErrorToExtensionManager(fSourceFile, ve);
				throw new ValidationException(new FormattedLocalizableMessage("Diagnos_Exception_Parsing_Location_Specific_Wrapper",
						new LocalizedMessage(fSourceFile), new LocalizedMessage(String.valueOf(fLineNumber)), ve.getRequiredCondition()));
			}
			else {
				throw ve;
			}
		}
	}

	@Override
	public final void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
		// Constraint flags are ignored, and every call performs the same validation.
		IValidatable_validate();
	}

	//	---------------------------------------------------------------------------------------
	//	Other Public Methods
	//	---------------------------------------------------------------------------------------
	public void postValidate() {
		
		//	override in subclass if necessary
	}
	
	/**
	 * Validation must come before postValidate and the flag reads, because both add parameters
	 * that the serialized list and the checks below rely on.
	 */
	public MethodTracer generateMethodTracer(IClassName instrumentationClass, Map tracerGroups) throws ValidationException {
		IValidatable_validate();
		postValidate();
		// Looks up the group by the flag builder's name. A missing flag or an unknown name gives a
		// null group.
		TracerGroup tracerGroup = (getFlag() == null) ? null : (TracerGroup)tracerGroups.get(getFlag().getName());
		String tracerResource = getParameter("name");
		boolean isNewTracer = computeNewTracer();
		
		// A new-mode tracer never declares blame. For the not-blame argument, only useblame equal
		// to "false" in any case gives false. For example, an absent useblame yields declared
		// blame false and true for that argument.
		return new MethodTracer(fSourceFile, fLineNumber, instrumentationClass, tracerGroup, getClassMatcher(), getMethodMatcher(), getTracerParameters(),
					needsParameterAccess(), getTracerClass(), getTracerOrdering(), getTracerName(), tracerResource, isNewTracer,
					!isNewTracer && computeDeclaredBlame(), !computeDeclaredNotBlame(), computeNeedsStubbing(), computeOptionalRunning());
	}

	private void reportErrorToExtensionManager(String fileName, Throwable e) {
		if (fFlag != null) {
			IAgent agent = fFlag.getAgent();
			if (agent != null) {
				// With '/' as separator this is "/extensions/". The text after its last match, up
				// to the next separator, is taken as the extension name, so
				// ".../extensions/foo/a.pbd" gives "foo".
				String strExt = new StringBuilder(String.valueOf(File.separatorChar)).append("extensions").append(File.separatorChar).toString();
				int index = fileName.lastIndexOf(strExt);
				OptionalExtensionsManager oem = agent.IAgent_getExtensionAdministrator().getOptionalExtensionManager();
				if (oem != null && index != -1) {
					int indexOfSep = fileName.indexOf(File.separatorChar, index + strExt.length());
					// A file directly under the extensions directory has no following separator
					// and is not reported.
					if (indexOfSep == -1)
						return;
					String ext = fileName.substring(index + strExt.length(), indexOfSep);
					oem.addExtensionWithError(ext, e);
				}
			}
		}
	}

	/**
	 * The flag is on only when the value equals "true" ignoring case. Absent or any other value
	 * means off, and the next three methods follow the same rule.
	 */
	private boolean computeNeedsStubbing() {
		String s = fTracerParameters.get("stubbing");
		if (s != null) {
			return s.equalsIgnoreCase("true");
		}
		else {
			return false;
		}
	}

	private boolean computeOptionalRunning() {
		String s = fTracerParameters.get("optionalRunning");
		if (s != null) {
			return s.equalsIgnoreCase("true");
		}
		else {
			return false;
		}
	}

	private boolean computeDeclaredBlame() {
		String s = fTracerParameters.get("useblame");
		if (s != null) {
			return s.equalsIgnoreCase("true");
		}
		else {
			return false;
		}
	}

	/**
	 * This returns true only for an explicit "false", so an absent key differs from one set to
	 * false.
	 */
	private boolean computeDeclaredNotBlame() {
		String s = fTracerParameters.get("useblame");
		if (s != null) {
			return s.equalsIgnoreCase("false");
		}
		else {
			return false;
		}
	}

	private boolean computeNewTracer() {
		String s = fTracerParameters.get("newmode");
		if (s != null) {
			return s.equalsIgnoreCase("true");
		}
		else {
			return false;
		}
	}

	/**
	 * This swaps the matcher after construction. Tracers already generated keep the matcher they
	 * were given.
	 */
	public void setClassMatcher(IClassMatcher classMatcher) {
		fClassMatcher = classMatcher;
	}
}
