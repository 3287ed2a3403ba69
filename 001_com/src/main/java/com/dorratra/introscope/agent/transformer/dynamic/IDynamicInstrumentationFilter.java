package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * This interface enables clients of the DynamicInstrumentation facilities the
 * capacity to filter what is redefined.
 */
public interface IDynamicInstrumentationFilter {

	/**
	 * This method will be called with a Class that is sought as a redefinition
	 * candidate.
	 * 
	 * @param aClass - the class
	 * @return <code>true</code> if this class can redefined, false otherwise
	 */
	public boolean canRedefine(Class aClass);
	
	
	/**
	 * This method is yielded the class model and method model to determine whether 
	 * this class and method can be redefined.
	 * 
	 * @param aClassModel
	 * @param aMethodModel
	 * @return
	 */
	public boolean canRedefine(IModeledClass aClassModel, IModeledMethod aMethodModel);
	
	
	
	/**
	 * This method is called with a Class for determining whether a class is likely to
	 * contain class tracing elements.
	 * 
	 * @param aClass - the class
	 * @return <code>true</code> if this class_might contain tracing elements, false otherwise
	 */
	public boolean hasTracers(Class aClass);
	
	
	/**
	 * This method is yielded the class model and method model to determine whether 
	 * this class and method contains tracers.
	 * 
	 * @param aClassModel
	 * @param aMethodModel
	 * @return
	 */
	public boolean hasTracers(IModeledClass aClassModel, IModeledMethod aMethodModel);
 

	/**
	 * This method is called with a Class for determining whether this class is likely to
	 * be modified if redefined.
	 * @param aClass - the class
	 * @return <code>true</code> if this class is likely to change files are redefntion, otherwise false
	 */
	public boolean isLikelyToChangeIfRedefined(Class aClass);
	
	
	
	/**
	 * This method is called with a Class for determining whether this class is likely to
	 * be modified if retransformed.
	 * @param aClass - the class
	 * @return <code>true</code> if this class is likely to change if retransformed, otherwise false
	 */
	public boolean isLikelyToChangeIfRetransformed(Class aClass);
	
	
	/**
	 * This method is called to determine whether a class is likely to change if
	 * retransformed.
	 * 
	 * @param aClassModel - the class model
	 * @return <code>true</code> if this class is likely to change if retransformed, otherwise false
	 */
	public boolean isLikelyToChangeIfRetransformed(IModeledClass aClassModel);
	
	
	/**
	 * Unlike the other checks, this one takes only a class name, so it needs neither a loaded
	 * Class nor a class model.
	 */
	public boolean shouldNotSkip(String aClassName);
	
	
}
