/*
 * Gives access to the class name a dynamic matcher targets.
 */
package com.dorratra.diagnos.cmp.classmatcher;

import com.dorratra.util.classfile.IClassName;

public interface IDynamicClassMatcher {
    IClassName getClassName();
}
