package com.dorratra.introscope.agent.db.directives;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IExportDirectiveCallback;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicDirectivesServiceCallback;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationService;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.ALocalizableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Obtain dynamic instrumentation directives from an alternate source
 * without specific knowledge of how they are implemented.
 */
public class DatabaseDynamicDirectivesService implements IDynamicDirectivesService, IExportDirectiveCallback {


	
	/** Add in a complete collection of directives */
	private DynamicDirectivesResult addDynamicDirectiveCollection (
			IDynamicInstrumentationService instService,
			IClassSchemaPolicy policy,
			Collection targetDirectiveCollection,
			IModuleFeedbackChannel feedback) {
	    // On error no wrapper is added, but the result is still returned so the caller can see the
	    // error.
	    DynamicDirectivesResult collectionResult = instService.getDynamicDirectiveCollection();

	    if (!collectionResult.isError())
	    {
	        DatabaseDirectiveCollection databaseWrapper = new DatabaseDirectiveCollection(
					policy, feedback, collectionResult.getDynamicDirectiveCollection());
		
			targetDirectiveCollection.add (databaseWrapper);
	    }
	    
	    return collectionResult;
	}

	/**
	 * Look up a single directive by ID and add it to the target collection
	 * @param id The ID of the directive to add
	 * @param instService the agent instrumentation service
     * @param policy The class schema policy to use
	 * @param targetDirectiveCollection the collection of directives to populate
     * @param feedback The feedback channel to use for messages
     */
	private DynamicDirectivesResult addDynamicInstrumentationDirective(int id, IDynamicInstrumentationService instService, IClassSchemaPolicy policy, Collection targetDirectiveCollection, IModuleFeedbackChannel feedback) {
		
	    // Besides adding the wrapper, this records the text of each directive that parsed. Entries
	    // skipped or rejected during parsing do not appear in that list.
	    DynamicDirectivesResult collectionResult = instService.getDynamicDirectiveById(id);

	    if (!collectionResult.isError())
	    {
	        DatabaseDirectiveCollection databaseWrapper = new DatabaseDirectiveCollection(
	        		policy, feedback, collectionResult.getDynamicDirectiveCollection());
		
			targetDirectiveCollection.add (databaseWrapper);
			
			ArrayList list = new ArrayList();
			
			for (Iterator i = databaseWrapper.getDirectives(); i.hasNext(); ) {
				IDatabaseDirective d = (IDatabaseDirective) i.next();
				list.add(d.getText());								
			}
			

			collectionResult.setCheckdDynamicDirectiveCollection(list);

			return collectionResult;
	    }

		return collectionResult;
	}




	/**
	 * input to this module
	 * map label -> directives
	 * 
	 * output
	 * one result per directive line delivered to the listener
	 * 
	 * call dynamicInstrumentationService.getDynamicDirectiveCollectionByLabel(label)
	 * process result
	 * 
	 * @param listener
	 * @param label
	 * @param permanentOnly
	 */
    public void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener,
			String label, boolean permanentOnly, IDynamicInstrumentationService instService, IClassSchemaPolicy policy, IModuleFeedbackChannel feedback) {
		DynamicDirectivesResult collectionResult;

		collectionResult = instService.getDynamicDirectiveCollectionByLabel(label);
		// On error the listener receives the error result, marked as the last result.
		if (collectionResult.isError()) {
			collectionResult.setLastResult(true);
			listener.deliverResult(collectionResult);
			return;
		}
		DatabaseDirectiveCollection databaseWrapper = new DatabaseDirectiveCollection(
				policy, permanentOnly, feedback, collectionResult
						.getDynamicDirectiveCollection());
		// The raw collection is cleared once it has been wrapped, before the per-line results are
		// built from this object.
		collectionResult.setDynamicDirectiveCollection(null);
		Map text = databaseWrapper.getTextLines();
		// When nothing is left, for example when permanentOnly filtered out every entry, exactly
		// one empty result marked last is delivered. This way the listener always gets a final
		// result.
		if (text.isEmpty()){
			collectionResult.setEmpty();
			collectionResult.setLastResult(true);
			listener.deliverResult(collectionResult);			
			return;
		}
		Iterator mapIterator = text.entrySet().iterator();
		while (mapIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) mapIterator.next();
			String labelResult = (String) entry.getKey();
			List lines = (List) entry.getValue();

			Iterator listIterator = lines.iterator();
			while (listIterator.hasNext()){

				// Each line gets its own result so that label, line and last flag can differ per
				// delivery.
				DynamicDirectivesResult collectionToSend = new DynamicDirectivesResult(collectionResult);

				String pbdLine = (String) listIterator.next();

				collectionToSend.setLabel(labelResult);
				collectionToSend.setPbdLine(pbdLine);

				// Only the final line of the final label is marked as the last result
				boolean hasMoreResults = mapIterator.hasNext()
						|| (!mapIterator.hasNext() && listIterator.hasNext());
				// For labels A with two lines and B with one, if A comes first: A1 and A2 are not
				// last, and B1 is last.
				collectionToSend.setLastResult(!hasMoreResults);
				listener.deliverResult(collectionToSend);
			}
		}

	}

	/*
	 *@see IDynamicDirectivesService#addDynamicDirectiveCollection(IDynamicInstrumentationService, IClassSchemaPolicy, IDynamicDirectivesServiceCallback, IModuleFeedbackChannel)
	 */
	public DynamicDirectivesResult addDynamicDirectiveCollection(IDynamicInstrumentationService dynamicInstrumentationService, IClassSchemaPolicy policy, IDynamicDirectivesServiceCallback collectionCallback, IModuleFeedbackChannel feedback)
			throws ALocalizableException, IOException {
		return addDynamicDirectiveCollection(dynamicInstrumentationService, policy, collectionCallback.getCollection(), feedback);
	}
	
    /*
	 *@see IDynamicDirectivesService#addDynamicInstrumentationDirective(int id, IDynamicInstrumentationService dynamicInstrumentationService, IClassSchemaPolicy policy, IDynamicDirectivesServiceCallback collectionCallback, IModuleFeedbackChannel feedback)
     */
    public DynamicDirectivesResult addDynamicInstrumentationDirective(int id, IDynamicInstrumentationService dynamicInstrumentationService, IClassSchemaPolicy policy, IDynamicDirectivesServiceCallback collectionCallback, IModuleFeedbackChannel feedback) {
        return addDynamicInstrumentationDirective(id, dynamicInstrumentationService, policy, collectionCallback.getCollection(), feedback);
    }

	
	/*
	 * @see com.dorratra.diagnos.cmp.directives.IExportDirectiveCallback#export
	 */
	public void export(String source, FlagName flagName,
			IClassName className, IMethodName methodName,
			TracerName tracerName, String nameParameter, String label, 
			boolean isActive, IClassName callingClassName,
			IMethodName callingMethodName) {
		try {
			IDynamicInstrumentationTransformer transformer = getDynamicInstrumentationTransformer();
			// A null tracer name denotes a group directive, which is stored as the group name plus
			// its active state only.
			if (tracerName != null)
				transformer.getDynamicInstrumentationService().createPermanentDirective(
					className, methodName, label, nameParameter, tracerName.getName(), flagName.getName(), callingClassName, callingMethodName);
			else
				transformer.getDynamicInstrumentationService().createPermanentGroupDirective(flagName.getName(), isActive);
		} catch (AgentNotAvailableException e) {
			// If the agent is unavailable, the error is printed and nothing is exported; the
			// caller is not told.
			e.printStackTrace();
		}
		
	}
	
	private IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer() throws AgentNotAvailableException {
		// The transformer is looked up afresh on every export call.
		return AgentShim.getAgent().IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
	}

}
