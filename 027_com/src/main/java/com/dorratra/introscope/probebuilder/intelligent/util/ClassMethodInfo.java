/*
 * Tracks which methods of one class carry an instrumentation directive, keyed by method name
 * joined with its type descriptor. setMethodsToInstrument replaces the map and marks each given
 * method "instrument". addMethodWithDirectiveType records any directive type but never replaces an
 * existing "skip" entry. Lookups by key report presence or the directive type.
 */
package com.dorratra.introscope.probebuilder.intelligent.util;

import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.util.classfile.IMethodName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ClassMethodInfo {
	public ClassMethodInfo(String clas)
	{
		className = clas;
	}
	
	public void setMethodsToInstrument(ArrayList<DGMethod> methodstoInstrument)
	{
		// A new map is built here, so all earlier entries are dropped, skips included.
		methodsWithGap = new HashMap<String,MethodInfo>();
		for (Iterator k = methodstoInstrument.iterator(); k.hasNext();)
		{
		    DGMethod method = (DGMethod)k.next();
		    IMethodName iMethodName = method.getMethodName();
		    String methodNameString = iMethodName.getNameString();
		    String desc = method.getTypeDescriptor();
		    // Example: name "run" with descriptor "()V" is stored under the key "run()V".
		    addMethod(methodNameString,desc);
		}
		
	}
	
	public boolean contains(DGMethod instrumentedMethod) {		
		IMethodName methodName = instrumentedMethod.getMethodName();
		String classname = instrumentedMethod.getModeledClass().getClassName().getPackageAndNameString();
		// Found only if this name-and-signature string equals a key built from name plus
		// descriptor.
		String methodstr = methodName.getNameAndSignatureString();
		MethodInfo mg = (MethodInfo)methodsWithGap.get(methodstr);
		if (mg != null)
			return true;
		
		return false;
	}
	public boolean contains(String name) {		
		MethodInfo mg = (MethodInfo)methodsWithGap.get(name);
		if (mg != null)
			return true;
		
		return false;
	}
	
	public String getDirectiveType(String name) {
		MethodInfo mg = (MethodInfo)methodsWithGap.get(name);
		if (mg != null)
			return mg.directiveType;		
		
		return null;
	}
	



	public void addMethod(String methname,String desc) {
		MethodInfo mtdinf = new MethodInfo(methname,desc);
		methodsWithGap.put(methname+desc, mtdinf);
	}
	public void removeMethod(String methname,String desc) {
		methodsWithGap.remove(methname+desc);
	}

	public void addMethodWithDirectiveType(String methname, String desc, String type) {
		MethodInfo mtdinf = new MethodInfo(methname,desc, type);
		// an existing "skip" directive is never overridden
		if(methodsWithGap.containsKey(methname+desc)) {
			MethodInfo meth = (MethodInfo)methodsWithGap.get(methname+desc);
				// The check ignores case, so an entry stored as "SKIP" also blocks the new one.
				if(meth.directiveType.equalsIgnoreCase("skip")) return;
			
		}
		methodsWithGap.put(methname+desc, mtdinf);
		
	}
	public String className = null;
	public Class clazz = null;
	/**
	 * Raw map from the name+descriptor key to MethodInfo; setMethodsToInstrument swaps in a new
	 * typed map.
	 */
	public HashMap methodsWithGap = new HashMap();

}
