/*
 * Turns one database directive record into conditional tracing settings. The constructor resolves
 * the target class and method, the calling class and method, and the tracer name through the
 * schema policy, and keeps the record's other fields. IDirective_applyToSettings later sets up the
 * optional group first, so that both tracers receive the same group builder (or null). It then
 * adds an anchor tracer on the calling method and the requested tracer on the target method.
 * getText renders the same fields back as one directive line.
 */
package com.dorratra.introscope.agent.db.directives;

import com.dorratra.diagnos.cmp.classmatcher.DGDeepInheritedClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.DGDynamicExactClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.DGExactClassMatcher;
import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGInvalidFlagNameException;
import com.dorratra.diagnos.cmp.directives.parser.DGInvalidTracerNameException;
import com.dorratra.diagnos.cmp.methodmatcher.NamedMethodMatcher;
import com.dorratra.diagnos.cmp.tracer.builder.DynamicConditionalMethodTracerBuilder;
import com.dorratra.introscope.agent.db.IDynamicInstrumentationDatabaseConstants;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ConditionalDatabaseDirective implements IDatabaseDirective, IDynamicInstrumentationDatabaseConstants {

	private static final String kInvalidFlag= "Diagnos_Parsing_Invalid_Flag_Name_Key";
	private static final String kInvalidTracer= "Diagnos_Parsing_Invalid_Tracer_Name_Key";
	
	/**
	 * MessageFormat indices follow the array built in getText: {0} class, {1} method, {2} tracer,
	 * {3} resource, {4} label, {5} flag, {6} calling class, {7} calling method. The output
	 * therefore reads class, method, quoted label, flag, tracer, quoted resource, calling class,
	 * calling method.
	 */
	private static final MessageFormat kSmallTextFormat = new MessageFormat("ConditionallyTraceOneMethodWithlabelOfClass: {0} {1} \"{4}\" {5} {2} \"{3}\" {6} {7}");
	private static final MessageFormat kInheritTextFormat = new MessageFormat("ConditionallyTraceOneMethodWithlabelIfInherits: {0} {1} \"{4}\" {5} {2} \"{3}\" {6} {7}");
	
	/**
	 * Taken from the record; true makes the target tracer match by inheritance and makes getText
	 * use the "IfInherits" form.
	 */
	final boolean fIsInterfaces;
	final int fLineNumber;
	final IMethodName fMethodName;
	final IClassName fClassName;
	
	final IMethodName fCallingMethodName;
	final IClassName fCallingClassName;
	
	final TracerName fTracerName;
	final String fFlagName;
	private final String fTracerResourceName;
	private final String fLabelName;
	private final boolean fPermanent;
	private final boolean fTemporary;
	

	/**
	 * moduleFeedbackChannel is not used here. The first name that fails to resolve throws one of
	 * the declared exceptions, so no directive object is created for that record.
	 */
	public ConditionalDatabaseDirective(IClassSchemaPolicy policy, IModuleFeedbackChannel moduleFeedbackChannel, DatabaseDirectiveInfo element) 
	throws DGInvalidTracerNameException, InvalidClassNameException, InvalidMethodDescriptorException, InvalidMethodNameException{
		
		fLineNumber = element.getLineNumber();
		fClassName = policy.getClassName(element.getClassName());
		fMethodName = policy.getMethodName(element.getMethodName());
		fTracerResourceName = element.getResourceName();
		fTracerName = TracerName.getTracerName(element.getTracerType());
		fFlagName = element.getGroupName();
		fPermanent = element.isPermanent();		
		fLabelName = element.getLabel();
		fTemporary = element.isTemporary();
		fIsInterfaces = element.isInterface();
		// The calling class and method resolve through the same policy as the target, because both
		// tracers pass them to their builders.
		fCallingClassName = policy.getClassName(element.getCallingClassName());
		fCallingMethodName = policy.getMethodName(element.getCallingMethodName());
									
	}
		
	/*
	 * @see IDirective#IDirective_applyToSettings(com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder)
	 */
	public void IDirective_applyToSettings(CompilerSettingsBuilder builder) throws ValidationException {
		TracerGroupBuilder flag = null;
		try {
			// getFlagName converts the stored string on every call. A null result skips group
			// setup and leaves flag null for both tracers. An invalid name becomes a
			// ValidationException that carries the raw string.
			if (getFlagName() != null) {
				flag = builder.getTracerGroupBuilder(getFlagName());
	
				flag.setDeclared(true);
				flag.setEnabled(true);
				// The group gets an exact matcher on the target class even for interface records,
				// whose tracer matches by inheritance instead.
				flag.addClassMatcher(new DGExactClassMatcher(getClassName()));
	
			}
		} catch (DGInvalidFlagNameException e) {
			throw new ValidationException( new FormattedLocalizableMessage(kInvalidFlag, fFlagName));
		}

		// Add the anchor tracer on the calling method
		try {
			
			// The anchor uses the calling class for both class arguments near the end, where the
			// target tracer passes the target class first. Its tracer name is the fixed
			// "ConditionalAnchorTracer" rather than the record's tracer type.
			builder.addTracer( new DynamicConditionalMethodTracerBuilder(
					IDirective_getSource(),
					IDirective_getLineNumber(),
					new DGDynamicExactClassMatcher(getCallingClassName()),
					new NamedMethodMatcher(getCallingMethodName()),
					TracerName.getTracerName("ConditionalAnchorTracer"),
					getTracerResourceName(),
					flag,
					fLabelName, 
					fTemporary, 
					fPermanent,
					getCallingClassName(),
					getCallingClassName(), 
					getCallingMethodName()));
			
	    } catch (DGInvalidTracerNameException e) {
	        // Only the fixed anchor name is looked up here. The target tracer reuses the name
	        // already resolved in the constructor, so it needs no catch.
	        throw new ValidationException(new FormattedLocalizableMessage(kInvalidTracer, "ConditionalAnchorTracer"));
	    }
        

		// Non-interface records match the exact target class. Interface records use
		// DGDeepInheritedClassMatcher, so the target tracer applies to classes that inherit from
		// the named type.
		if (!fIsInterfaces) {
			builder.addTracer( new DynamicConditionalMethodTracerBuilder(
					IDirective_getSource(),
					IDirective_getLineNumber(),
					new DGDynamicExactClassMatcher(getClassName()),
					new NamedMethodMatcher(getMethodName()),
					getTracerName(),
					getTracerResourceName(),
					flag,
					fLabelName, 
					fTemporary, 
					fPermanent,
					getClassName(),
					getCallingClassName(), 
					getCallingMethodName()));
		} else {
			builder.addTracer( new DynamicConditionalMethodTracerBuilder(
					IDirective_getSource(),
					IDirective_getLineNumber(),
					new DGDeepInheritedClassMatcher(getClassName()),
					new NamedMethodMatcher(getMethodName()),
					getTracerName(),
					getTracerResourceName(),
					flag,
					fLabelName, 
					fTemporary, 
					fPermanent,
					getClassName(),
					getCallingClassName(), 
					getCallingMethodName()));
		}
	}

	private FlagName getFlagName() throws DGInvalidFlagNameException {
		return FlagName.getFlagName(fFlagName);
	}


	private TracerName getTracerName() {
		return fTracerName;
	}

	private IMethodName getMethodName() {
		return fMethodName;
	}

	private IClassName getClassName() {
		return fClassName;
	}
	
	private IMethodName getCallingMethodName() {
		return fCallingMethodName;
	}

	private IClassName getCallingClassName() {
		return fCallingClassName;
	}
	
	/*
	 * @see IDirective#IDirective_getLineNumber()
	 */
	public int IDirective_getLineNumber() {
		return fLineNumber;
	}

	/*
	 * @see IDirective#IDirective_getSource()
	 */
	public String IDirective_getSource() {
		// The same constant source is passed to every tracer builder together with the record's
		// line number.
		return "Database";
	}

	private String getTracerResourceName() {
		return fTracerResourceName;
	}


	/*
	 * @see IDatabaseDirective#getText()
	 */
	public String getText() {
		// MessageFormat prints non-numeric arguments through toString, so a null label, flag or
		// resource shows up as "null" in the text.
		if (fIsInterfaces)
			return kInheritTextFormat.format ( new Object[] { fClassName.getReflectionFriendlyQualifiedNameString(), fMethodName, fTracerName, fTracerResourceName, fLabelName, fFlagName, fCallingClassName.getReflectionFriendlyQualifiedNameString(), fCallingMethodName});
		return kSmallTextFormat.format ( new Object[] { fClassName.getReflectionFriendlyQualifiedNameString(), fMethodName, fTracerName, fTracerResourceName, fLabelName, fFlagName, fCallingClassName.getReflectionFriendlyQualifiedNameString(), fCallingMethodName});
	}

	/*
	 * @see IDatabaseDirective#getTextLines()
	 */
	public List getTextLines() {
		// Each directive yields exactly one line, so grouping by label in the collection adds one
		// entry per directive.
		List result = new ArrayList();
		result.add(getText());
		return result;
	}

	/*
	 * @see IDatabaseDirective#getLabel()
	 */
	public String getLabel() {
		return fLabelName;
	}

}
