/*
 * Declares match requests, deep or shallow, by inheritance or by annotation against a deepest
 * candidate name, notifications when roots are found, and access to a class cache.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

public interface IOldDeepInheritanceHelper {
	public boolean addAnnotationMatchRequest(IModeledClass aModeledClass, IClassName deepestCandidateName);
	
	public boolean addInheritanceMatchRequest(IModeledClass aModeledClass, IClassName deepestCandidateName);
	
	public void noticeFoundRoot(IClassName aFoundRootName);
	void noticeFoundAnnotationRoot(IClassName aFoundRootName, IClassName name);
	void noticeFoundAnnotationShallowRoot(IClassName asyncAtroopsAnnotation, IClassName name);

	boolean addAnnotationShallowMatchRequest(IModeledClass rootClass, IClassName name);
	IAgedMap getClassCache();
}
