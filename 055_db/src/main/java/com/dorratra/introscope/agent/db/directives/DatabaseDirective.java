/*
 * Turns one database directive record into a single tracing setting. The constructor resolves the
 * class, method and tracer names through the schema policy and copies the remaining record fields.
 * IDirective_applyToSettings first declares and enables the optional group, then adds one
 * DynamicMethodTracerBuilder that gets the same group builder. The text methods render the stored
 * fields back as one directive line.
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
import com.dorratra.diagnos.cmp.tracer.builder.DynamicMethodTracerBuilder;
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

public class DatabaseDirective implements IDatabaseDirective, IDynamicInstrumentationDatabaseConstants {

	private static final String kInvalidFlag= "Diagnos_Parsing_Invalid_Flag_Name_Key";
	
	/**
	 * Indices follow the array in getText: {0} class, {1} method, {2} tracer, {3} resource, {4}
	 * label, {5} flag. The output therefore reads class, method, quoted label, flag, tracer,
	 * quoted resource.
	 */
	private static final MessageFormat kSmallTextFormat = new MessageFormat("TraceOneMethodWithlabelOfClass: {0} {1} \"{4}\" {5} {2} \"{3}\"");
	private static final MessageFormat kInheritTextFormat = new MessageFormat("TraceOneMethodWithlabelIfInherits: {0} {1} \"{4}\" {5} {2} \"{3}\"");
	
	/**
	 * True selects inheritance matching for the tracer and the "IfInherits" text form.
	 */
	final boolean fIsInterfaces;
	final int fLineNumber;
	final IMethodName fMethodName;
	final IClassName fClassName;
	final TracerName fTracerName;
	final String fFlagName;
	private final String fTracerResourceName;
	private final String fLabelName;
	private final boolean fPermanent;
	private final boolean fTemporary;
	

	/**
	 * moduleFeedbackChannel is not used. A class, method or tracer name that fails to resolve
	 * throws, and no object is built.
	 */
	public DatabaseDirective(IClassSchemaPolicy policy, IModuleFeedbackChannel moduleFeedbackChannel, DatabaseDirectiveInfo element) 
	throws DGInvalidTracerNameException, InvalidClassNameException, InvalidMethodDescriptorException, InvalidMethodNameException{
		
		fLineNumber = element.getLineNumber();
		fClassName = policy.getClassName(element.getClassName());
		fMethodName = policy.getMethodName(element.getMethodName());
		fTracerResourceName = element.getResourceName();
		// An unknown tracer type fails here as DGInvalidTracerNameException, before
		// applyToSettings can run.
		fTracerName = TracerName.getTracerName(element.getTracerType());
		fFlagName = element.getGroupName();
		fPermanent = element.isPermanent();		
		fLabelName = element.getLabel();
		fTemporary = element.isTemporary();
		fIsInterfaces = element.isInterface();
									
	}
		
	/*
	 * @see IDirective#IDirective_applyToSettings(com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder)
	 */
	public void IDirective_applyToSettings(CompilerSettingsBuilder builder) throws ValidationException {
		TracerGroupBuilder flag = null;
		try {
			// A null group name skips group setup, so the tracer is added with a null group. A
			// name that FlagName rejects becomes a ValidationException carrying the raw string.
			if (getFlagName() != null) {
				flag = builder.getTracerGroupBuilder(getFlagName());
	
				flag.setDeclared(true);
				flag.setEnabled(true);
				// The group's matcher is always exact on the named class, even when the tracer
				// below matches by inheritance.
				flag.addClassMatcher(new DGExactClassMatcher(getClassName()));
	
			}
		} catch (DGInvalidFlagNameException e) {
			throw new ValidationException( new FormattedLocalizableMessage(kInvalidFlag, fFlagName));
		}

		// The two branches differ only in the class matcher: DGDynamicExactClassMatcher for plain
		// records, DGDeepInheritedClassMatcher for interface records.
		if (!fIsInterfaces)
			builder.addTracer( new DynamicMethodTracerBuilder(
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
					getClassName()));
		else
			builder.addTracer( new DynamicMethodTracerBuilder(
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
					getClassName()));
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
		// A constant source string; together with the record's line number it is passed to the
		// tracer builder.
		return "Database";
	}

	private String getTracerResourceName() {
		return fTracerResourceName;
	}


	/*
	 * @see IDatabaseDirective#getText()
	 */
	public String getText() {
		// MessageFormat prints objects through toString, so null string fields appear as "null" in
		// the text.
		if (fIsInterfaces)
			return kInheritTextFormat.format ( new Object[] { fClassName.getReflectionFriendlyQualifiedNameString(), fMethodName, fTracerName, fTracerResourceName, fLabelName, fFlagName});
		return kSmallTextFormat.format ( new Object[] { fClassName.getReflectionFriendlyQualifiedNameString(), fMethodName, fTracerName, fTracerResourceName, fLabelName, fFlagName});
	}

	/*
	 * @see IDatabaseDirective#getTextLines()
	 */
	public List getTextLines() {
		// Always a one-element list, so the collection's label grouping counts one line per
		// directive.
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
