/*
 * Registers a constructor-completion notice transformation for the classes under one flag. The
 * constructor checks the notification method's signature before storing anything, so an instance
 * only exists for a method with exactly one parameter, of a type isExactlyObject accepts, and a
 * void return. Applying it fetches the flag's tracer group from the settings builder, adds a
 * transformation built from that group and the method, and records this directive's source on the
 * group.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.transform.builder.NoticeConstructorCompletionTransformationBuilder;
import com.dorratra.util.classfile.FullyQualifiedMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.ISlotSignature;
import com.dorratra.util.text.FormattedLocalizableMessage;

public final class NoticeConstructorCompletionIfFlaggedDirective extends ADirective 
{
	private static final String kMethodMustHaveExactlyOneParameterMessage = "Method must have exactly one parameter: ";
	private static final String kParameterMustBeObjectReferenceMessage = "Method must have an object reference type for the parameter: ";
	private static final String kReturnTypeMustBeVoidMessage = "Return type for the method must be void";
	
	private final FlagName fFlagName;
	private final FullyQualifiedMethodName fNotificationMethod;
	
	public NoticeConstructorCompletionIfFlaggedDirective(
			String source, 
			int lineNumber, 
			FlagName flagName, 
			FullyQualifiedMethodName methodToCall) throws InvalidDirectiveException
	{
		super(source, lineNumber);
		// Validation runs before the fields are set; a failure throws InvalidDirectiveException
		// out of the constructor, so no half-filled directive is ever returned.
		validateParameters(methodToCall);
		fFlagName = flagName;
		fNotificationMethod = methodToCall;
	}
	
	/**
	 * The three checks run in order and the first failure throws: a two-parameter method is
	 * rejected for its count before its parameter or return type is read, which also makes asking
	 * for index 0 safe. Each exception pairs an English text with the method's name and signature
	 * appended and a localizable message keyed by a resource name, given that same
	 * name-and-signature text as its argument.
	 */
	private void validateParameters(FullyQualifiedMethodName notificationMethod) throws InvalidDirectiveException {
		IMethodSignature notificationDescriptor = notificationMethod.getMethodName().getSignature();
		if (notificationDescriptor.getParameterCount() != 1) {
			throw new InvalidDirectiveException(
					kMethodMustHaveExactlyOneParameterMessage + notificationMethod.getMethodName().getNameAndSignatureString(),
					new FormattedLocalizableMessage(
							"Diagnos_Exception_Parsing_Notification_Method_One_Parameter_Only",
							notificationMethod.getMethodName().getNameAndSignatureString(),
							false));
		}
		ISlotSignature notificationParameter = notificationDescriptor.getParameterSignatureByIndex(0);
		if (!notificationParameter.isExactlyObject()) {
			throw new InvalidDirectiveException(
					kParameterMustBeObjectReferenceMessage + notificationMethod.getMethodName().getNameAndSignatureString(),
					new FormattedLocalizableMessage(
							"Diagnos_Exception_Parsing_Notification_Method_Parameter_Must_Be_Java_Lang_Object",
							notificationMethod.getMethodName().getNameAndSignatureString(),
							false));
		}
		ISlotSignature notificationReturnType = notificationDescriptor.getReturnSlotSignature();
		if(!notificationReturnType.isVoid()){
			throw new InvalidDirectiveException(
					kReturnTypeMustBeVoidMessage + notificationMethod.getMethodName().getNameAndSignatureString(),
					new FormattedLocalizableMessage(
							"Diagnos_Exception_Parsing_Notification_Method_Return_Type_Must_Be_Void",
							notificationMethod.getMethodName().getNameAndSignatureString(),
							false));
		}
	}
	
	private FlagName getFlagName()
	{
		return fFlagName;
	}
	
	private FullyQualifiedMethodName getNotificationMethod()
	{
		return fNotificationMethod;
	}
	
	@Override
	protected void applyToSettings(CompilerSettingsBuilder builder) 
	{
		TracerGroupBuilder flag = builder.getTracerGroupBuilder(getFlagName());
		builder.addTransformation(new NoticeConstructorCompletionTransformationBuilder(flag, getNotificationMethod()));
		flag.setSource(getSource());
	}
}
