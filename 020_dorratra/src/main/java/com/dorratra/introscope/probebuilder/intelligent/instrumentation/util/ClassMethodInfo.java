/*
 * Holds, for one class, the methods to trace and their tracing types, in a map keyed by method
 * name joined to its descriptor. Lookups accept either that full key or a bare name, so
 * getMethodInfoWithSameName can match entries stored without a descriptor by name. The add methods
 * merge tracing types into an existing entry, and setMethodsToInstrument rebuilds the map from a
 * list of modeled methods.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation.util;

import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.FilePersistenceService;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.IModeledMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stores information about the whole class.
 */
public class ClassMethodInfo {
	public String className;
	public Class clazz;
	/**
	 * The key is name plus descriptor with no separator, so "run" and "()V" give "run()V"; an
	 * entry added with an empty descriptor is keyed by the bare name.
	 */
	public HashMap<String, MethodInfo> methodsWithGap = new HashMap<String, MethodInfo>();

	public ClassMethodInfo(String className) {
		this.className = className;
	}

	/**
	 * Creates the class info holding a single method with the given tracing type.
	 */
	public ClassMethodInfo(String className, String methodName, String methodDescriptor,
			FilePersistenceService.TracingType type) {
		this.className = className;
		MethodInfo methodInfo = new MethodInfo(methodName, methodDescriptor, type);
		put(methodName, methodDescriptor, methodInfo);
	}

	private String createKey(String method, String desc) {
		return method + desc;
	}

	private MethodInfo put(String method, String desc, MethodInfo methodInfo) {
		return methodsWithGap.put(createKey(method, desc), methodInfo);
	}

	public MethodInfo getMethodInfo(String methodSignature) {
		return methodsWithGap.get(methodSignature);
	}

	public MethodInfo getMethodInfo(String method, String desc) {
		// A null descriptor means the caller passes a complete key or a bare name, which is looked
		// up as is.
		return desc != null ? this.getMethodInfo(this.createKey(method, desc)) : this.getMethodInfo(method);
	}

	public MethodInfo getMethodInfo(IModeledMethod iModeledMethod) {
		IMethodName methodName = iModeledMethod.getMethodName();
		IMethodSignature sign = methodName.getSignature();
		// A missing signature is treated as an empty descriptor, so such methods match entries
		// keyed by bare name.
		return this.getMethodInfo(methodName.getNameString(), sign == null ? "" : sign.toString());
	}

	/*
	 * Might need to investigate using getNameString() vs
	 * getMethodName.toString() here
	 */
	public MethodInfo getMethodInfoWithSameName(IModeledMethod iModeledMethod) {
		MethodInfo methodInfo = getMethodInfo(iModeledMethod);
		if (methodInfo != null)
			return methodInfo;
		// Falls back to an entry keyed by the bare method name, which covers any overload of that
		// name recorded without a descriptor.
		IMethodName methodName = iModeledMethod.getMethodName();
		String searchKey = methodName.getNameString();
		return getMethodInfo(searchKey);
	}

	public Collection<MethodInfo> getMethods() {
		return methodsWithGap.values();
	}

	public boolean contains(String method, String desc) {
		return this.getMethodInfo(method, desc) != null;
	}

	public boolean contains(String methodDesc) {
		return this.getMethodInfo(methodDesc) != null;
	}

	public boolean contains(DGMethod dgMethod) {
		return this.getMethodInfo(dgMethod) != null;
	}

	public boolean containsMethodWithSameName(IModeledMethod iModeledMethod) {
		return this.getMethodInfoWithSameName(iModeledMethod) != null;
	}

	/**
	 * Expects the full key and returns null, not an empty collection, when the method is absent.
	 */
	public Collection<FilePersistenceService.TracingType> getTracingType(String methodDesc) {
		MethodInfo mg = methodsWithGap.get(methodDesc);
		if (mg != null) {
			return mg.getTracingTypes();
		}
		return null;
	}

	public void removeMethod(DGMethod dgMethod) {
		IMethodName methodName = dgMethod.getMethodName();
		// The key comes from getNameAndSignatureString rather than createKey, so an entry is
		// removed only if that string equals the stored name-plus-descriptor key.
		String searchKey = methodName.getNameAndSignatureString();
		methodsWithGap.remove(searchKey);
	}

	public MethodInfo removeMethod (String method, String desc) {
		return methodsWithGap.remove(this.createKey(method, desc));
	}

	/**
	 * Replaces any existing entry and its tracing types, returning the replaced entry or null.
	 */
	public MethodInfo addMethod(String method, String desc) {
		MethodInfo mg = new MethodInfo(method, desc);
		return put(method, desc, mg);
	}

	public MethodInfo addMethod(MethodInfo methodInfo) {
		return this.addMethod(methodInfo.getMethodName(), methodInfo.getMethodDesciptor(), methodInfo.getTracingTypes());
	}

	public MethodInfo addMethod(String method, String desc, Collection<FilePersistenceService.TracingType> types) {
		// An existing entry keeps its object and gains the new types; otherwise the new entry is
		// stored and the map's previous value for that key is returned.
		MethodInfo existingMethodInfo = this.getMethodInfo(method, desc);
		if (existingMethodInfo != null) {
			existingMethodInfo.addTraceTypes(types);
			return existingMethodInfo;
		}
		return put(method, desc, new MethodInfo(method, desc, types));

	}

	public MethodInfo addMethod(String method, String desc, FilePersistenceService.TracingType type) {
		MethodInfo existingMethodInfo = this.getMethodInfo(method, desc);
		if (existingMethodInfo != null) {
			existingMethodInfo.addTraceType(type);
			return existingMethodInfo;
		}
		return put(method, desc, new MethodInfo(method, desc, type));
	}

	/**
	 * Keeps only listed methods that match an existing entry exactly or by name, re-keying each by
	 * its exact name and descriptor with the old tracing types. For example, an entry "run" and a
	 * listed run()V become one entry "run()V". Unmatched listed methods and unlisted entries are
	 * dropped.
	 */
	public void setMethodsToInstrument(ArrayList<IModeledMethod> methodsToInstrument) {
		HashMap<String, MethodInfo> newMethodsMap = new HashMap<String, MethodInfo>();
		Iterator<IModeledMethod> it = methodsToInstrument.iterator();
		while (it.hasNext()) {
			IModeledMethod iModeledMethod = it.next();
			MethodInfo existingMethodInfo = this.getMethodInfoWithSameName(iModeledMethod);
			if (existingMethodInfo != null) {
				String name = iModeledMethod.getMethodName().getNameString();
				IMethodSignature sign = iModeledMethod.getMethodName().getSignature();
				String desc = sign == null ? "" : sign.toString();
				MethodInfo newMethodInfo = new MethodInfo(name, desc, existingMethodInfo.getTracingTypes());
				newMethodsMap.put(this.createKey(name, desc), newMethodInfo);
			}
		}
		this.methodsWithGap = newMethodsMap;
	}


	public boolean equals(Object info) {
		if (this == info) 
			return true;

		if (!(info instanceof ClassMethodInfo)) {
			return false;
		}
		ClassMethodInfo classInfo = (ClassMethodInfo) info;
		// clazz plays no part in equality or the hash, so two infos that differ only in clazz are
		// equal.
		return this.className.equals(classInfo.className) && this.methodsWithGap.equals(classInfo.methodsWithGap);

	}

	public int hashCode() {
		int h = className.hashCode();
		h += methodsWithGap.hashCode();
		return h;
	}

	public String toString() {
		return String.format("[className: %s,  methods: %s]",
				this.className, this.methodsWithGap);

	}
}
