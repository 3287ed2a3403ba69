package com.dorratra.diagnos.cmp.directives.utility;

import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

public class CompilerSettingsUtility {

    /**
     * Flag to indicate if a method in a class should be skipped
     * for tracing.
     * 
     * @param log               Log utilized for output
     * @param theClass          Class to evaluate
     * @param theMethod         Method to evaluate
     * @param checkClass        should the class be evaluated with
     * @param tracerGroup       TracerGroup to evaluate with
     * @return
     *      true     Checked conditions matched and skipping
     */
    public static boolean shouldSkipMethodInClassForTracerGroup(
            ICompilerLog  log,
            IModeledClass theClass,
            IModeledMethod theMethod,
            boolean checkClass,
            TracerGroup tracerGroup) {
        
        // A null tracerGroup means no group applies, so the method is not skipped and false is
        // returned.
        boolean skipMethod = false;
        if (tracerGroup != null)  {
            if (tracerGroup.isEnabled())  {
                // The class-level check runs only when checkClass is set, and it is the only
                // branch that logs the skip.
                if (checkClass && tracerGroup.shouldSkipInstrumentationInClass(theClass)) {
                    log.ICompilerLog_logSkippedClassForFlag(tracerGroup.getName().getName());
                    skipMethod = true;
                }
                
                // The method checks are reached only when the class check did not already skip.
                // Both are evaluated before combining, so shouldSkipFlaggedMethod is always called
                // here.
                if (skipMethod == false) {
                    boolean skipBecauseOfClass = tracerGroup.shouldSkipInstrumentationInClassForMethod(theClass, theMethod);
                    boolean skipBecauseOfFlag = tracerGroup.shouldSkipFlaggedMethod(theMethod);
                    skipMethod = (skipBecauseOfClass || skipBecauseOfFlag);
                }
            } else {
                // A group that exists but is disabled skips every method without consulting its
                // class or method rules.
                skipMethod = true;
            }
        }
        return skipMethod;
    }
    
    private static final String kEmptyString = "                    ";
    private static final int kLength = kEmptyString.length();

    // Left-pads the string with spaces and keeps its last kLength characters.
    public static final String getKeyFromString(String s) {
        String temp = kEmptyString.concat(s);
        temp = (temp.substring(temp.length()-kLength));
        return temp;
    }
}
