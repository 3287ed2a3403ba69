/*
 * Records, for one class, which methods are selected, in a map from method name joined with type
 * descriptor to a MethodInfo that can carry a directive type. setMethodsToInstrument rebuilds the
 * map from a DGMethod list, addMethod and addMethodWithDirectiveType add single entries, and the
 * contains overloads and getDirectiveType look entries up by the same key.
 */
package com.dorratra.introscope.probebuilder.intelligent.util;

import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationExtensionConstants;
import com.dorratra.util.classfile.IMethodName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ClassMethodInfo 
{
	public String className;
	public Class clazz;
	public ClassMethodInfo(String className)
	{
		this.className = className;
	}
	
    /**
     * The map is replaced before adding, so earlier entries, skip entries included, are dropped.
     */
    public void setMethodsToInstrument(ArrayList<DGMethod> methodstoInstrument)
    {
    	methodsWithGap = new HashMap();
    	Iterator<DGMethod> it = methodstoInstrument.iterator();
    	while (it.hasNext())
    	{
    		DGMethod method = it.next();
    		IMethodName methodName = method.getMethodName();
    		String name = methodName.getNameString();
    		String desc = method.getTypeDescriptor();
    		addMethod(name,desc);
    	}
    }
	
	public boolean contains(DGMethod dgMethod)
	{
		IMethodName methodName = dgMethod.getMethodName();
		dgMethod.getModeledClass().getClassName();
		// The lookup finds an entry only if this string has the same form as the name+desc keys
		// built by addMethod.
		String searchKey = methodName.getNameAndSignatureString();
		
		MethodInfo mg = (MethodInfo)methodsWithGap.get(searchKey);
		
		if (mg != null )
		{
			return true;
		}	
		else
			return false;
	}
	
	public boolean contains(String methodDesc)
	{
		MethodInfo mg = (MethodInfo)methodsWithGap.get(methodDesc);
		
		if (mg != null )
		{
			return true;
		}	
		else
			return false;
	}
	
	/**
	 * Returns null when no entry has this key.
	 */
	public String getDirectiveType(String methodDesc)
	{
		MethodInfo mg = (MethodInfo)methodsWithGap.get(methodDesc);	
		if (mg != null)
			return mg.directiveType;
		else
			return null;
	}
	
	/**
	 * Keys join name and descriptor with no separator, e.g. "run" and "()V" give "run()V"; a later
	 * add with the same key replaces the earlier entry.
	 */
	public void addMethod(String method, String desc)
	{
		MethodInfo mg = new MethodInfo(method,desc);
		methodsWithGap.put(method+desc, mg);
	}
	
	//Adds a method together with its directive type (instrument or skip)
	public void addMethodWithDirectiveType(String method, String desc, String type)
	{
		MethodInfo mg = new MethodInfo(method,desc,type);
		
		//An existing skip entry for this method takes precedence
		if(methodsWithGap.containsKey(method+desc))
		{
			// Because equalsIgnoreCase is used, "SKIP" counts too; when a skip entry is already
			// stored, the new entry is discarded, and any other existing entry is overwritten.
			MethodInfo meth = (MethodInfo)methodsWithGap.get(method+desc);
			if(meth.directiveType.equalsIgnoreCase(IntelligentInstrumentationExtensionConstants.SKIP_DIRECTIVE_TYPE))
			{
				return;
			}
		}
		
		methodsWithGap.put(method+desc, mg);
	}
	
	/**
	 * setMethodsToInstrument swaps in a new instance, so code holding the old map reference won't
	 * see later changes.
	 */
	public HashMap methodsWithGap = new HashMap();
}
