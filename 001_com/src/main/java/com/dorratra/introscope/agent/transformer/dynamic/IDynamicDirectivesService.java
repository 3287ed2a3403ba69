package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ALocalizableException;

import java.io.IOException;

/**
 * Keeps the directives that are added at runtime (dynamic instrumentation) and hands them to the
 * transformer when it loads its directives.
 */
public interface IDynamicDirectivesService
{
	/**
	 * Delivers the dynamic directives, as the lines of a directives file, to the listener.
	 * @param label only the directives with this label, or null for all
	 * @param permanentOnly only the permanent directives
	 */
	public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String label, boolean permanentOnly,
			IDynamicInstrumentationService dynamicInstrumentationService, IClassSchemaPolicy policy, IModuleFeedbackChannel feedback);

	/**
	 * Hands every dynamic directive location to the callback.
	 */
	public DynamicDirectivesResult addDynamicDirectiveCollection(IDynamicInstrumentationService dynamicInstrumentationService,
			IClassSchemaPolicy policy, IDynamicDirectivesServiceCallback collectionCallback, IModuleFeedbackChannel feedback)
		throws ALocalizableException, IOException;

	/**
	 * Hands the location of one dynamic directive to the callback.
	 * @param id the ID of the directive
	 */
	public DynamicDirectivesResult addDynamicInstrumentationDirective(int id, IDynamicInstrumentationService dynamicInstrumentationService,
			IClassSchemaPolicy policy, IDynamicDirectivesServiceCallback collectionCallback, IModuleFeedbackChannel feedback);
}
