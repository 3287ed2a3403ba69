/*
 * Builds directive objects from database records when constructed, picking the directive class
 * from each record's type code and dropping some records. Afterwards it serves them as an
 * iterator, as a flat text list, or as text lines grouped by label. Records that fail to build are
 * reported by stack trace and skipped, so one bad record does not stop the others from loading.
 */
package com.dorratra.introscope.agent.db.directives;

import com.dorratra.diagnos.cmp.directives.IDirectiveCollection;
import com.dorratra.diagnos.cmp.directives.parser.DGInvalidTracerNameException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Database dynamic directive collection is simply a wrapper around
 * dynamic instrumentation directives read from the database.
 */
public class DatabaseDirectiveCollection
	implements 	IDirectiveCollection {

	/** The actual directives in this collection */
	Collection fElements = new ArrayList();

	List fText;

	/**
	 * Construct a dynamic directives collection
	 */
	public DatabaseDirectiveCollection(
			IClassSchemaPolicy policy,
			IModuleFeedbackChannel moduleFeedbackChannel,
			Collection<DatabaseDirectiveInfo> dynamicDirectiveCollection) {
		// Delegates with permanentOnly set to false, so permanence never filters records here.
		this(policy, false, moduleFeedbackChannel, dynamicDirectiveCollection);
	}

	/**
	 * Construct a dynamic directives collection
	 */
	public DatabaseDirectiveCollection(
		IClassSchemaPolicy policy,
		boolean permanentOnly,
		IModuleFeedbackChannel moduleFeedbackChannel,
		Collection<DatabaseDirectiveInfo> dynamicDirectiveCollection){


		// A null input leaves the collection empty.
		if (dynamicDirectiveCollection != null) {
			Iterator<DatabaseDirectiveInfo> i = dynamicDirectiveCollection.iterator();
			while (i.hasNext()){
				DatabaseDirectiveInfo info = i.next();
				int directiveTypeInDatabase = info.getDirectiveType();
				// Type codes 2 and 6 are always skipped. When permanentOnly is true, non-permanent
				// records are also skipped; for example, a type 0 record that is not permanent is
				// dropped.
				if ((permanentOnly && (!info.isPermanent())) 
					|| directiveTypeInDatabase == 2 
					|| directiveTypeInDatabase == 6)
					// Don't bother with unsaved dynamic directives
					// Export commands not needed here
					continue;


					
				try {
					IDatabaseDirective d = null;
					// The type code mapping is: 0 gives an exact DatabaseDirective, 3 gives an
					// inheritance DatabaseDirective, 4 gives an exact conditional directive, 5
					// gives an inheritance conditional directive. Any other code, such as 1 or 7,
					// becomes a GroupDatabaseDirective.
					if (info.getDirectiveType() == 0)
						d =new DatabaseDirective(policy, moduleFeedbackChannel, info);
					else if (info.getDirectiveType() == 3) {
						// The interface flag is set on the caller's record object itself, before
						// the constructor reads it.
						info.setInterface(true);
						d =new DatabaseDirective(policy, moduleFeedbackChannel, info);
					} else if (info.getDirectiveType() == 5) {
						info.setInterface(true);
						d =new ConditionalDatabaseDirective(policy, moduleFeedbackChannel, info);
					} else if (info.getDirectiveType() == 4) {
						d =new ConditionalDatabaseDirective(policy, moduleFeedbackChannel, info);
					} else 
						d =new GroupDatabaseDirective(policy, moduleFeedbackChannel, info);
					if (d != null) {
						fElements.add(d);
						// The trace text is built only when tracing is enabled, so the
						// concatenation is avoided otherwise.
						if (moduleFeedbackChannel.isTraceEnabled())
						    moduleFeedbackChannel.trace("loaded directive" + d.getText());
					}
				} catch (DGInvalidTracerNameException e) {
				    // Each failure prints a stack trace and drops that record only, and the loop
				    // moves on to the next record.
				    e.printStackTrace();
				} catch (InvalidClassNameException e) {
				    e.printStackTrace();
				} catch (InvalidMethodDescriptorException e) {
				    e.printStackTrace();
				} catch (InvalidMethodNameException e) {
				    e.printStackTrace();
				}
			}
		}
	}

	/*
	 * @see IDirectiveCollection#getDirectives()
	 */
	public Iterator getDirectives() {
		return fElements.iterator();
	}

	/*
	 * @see IDirectiveCollection#getName()
	 */
	public String getName() {
		return "Dynamic Directives From Database";
	}

	
	/**
	 * Obtain the directives in this collection as text
	 *
	 */
	public List getText(){
		// Lines follow record order, because fElements is an ArrayList filled in the constructor's
		// loop.
		ArrayList result = new ArrayList();
		Iterator i = fElements.iterator();
		while (i.hasNext()){
			IDatabaseDirective element = (IDatabaseDirective) i.next();
			result.add(element.getText());
		}
		return result;
	}



	/**
	 * Obtain the directives in this collection as text lines separated by label
	 *
	 */
	public Map getTextLines(){
		// A HashMap keyed by label, so label order is unspecified and a null label becomes its own
		// key. Directives that share a label append their lines in record order.
		Map result = new HashMap();
		
		Iterator i = fElements.iterator();
		while (i.hasNext()){
			IDatabaseDirective element = (IDatabaseDirective) i.next();
			String label = element.getLabel();
			
			ArrayList existingLines = (ArrayList) result.get(label);
			
			if (existingLines == null){
				existingLines = new ArrayList();
				result.put(label, existingLines);
			}
			
			existingLines.addAll(element.getTextLines());
		}
			
		return result;
	}


}
