/*
 * Keeps static, process-wide tables of analysed candidate classes, of candidate method metadata,
 * and of classes that must not be skipped. Class names are normalised to their package-and-name
 * string and methods to name plus signature. Only the hash codes of those strings are stored as
 * keys, so names with equal hash codes are treated alike. The candidate tables are created by the
 * constructor, so one instance must be built before the static methods that use them are called.
 * Building another instance replaces both tables and drops their entries.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stores the analysed candidate classes and the metadata of their candidate methods,
 * keyed by the hash codes of the class names and of the class and method signatures.
 */

public class AnalysedClassesMapInitializer {

    private static ConcurrentHashMap InstrumentationCandidatesClassesList;
    private static ConcurrentHashMap sInstrumentationCandidatesMethodsMapping;
    private static ConcurrentHashMap sDoNotSkipList = new ConcurrentHashMap();
    
    public AnalysedClassesMapInitializer()
    {
        InstrumentationCandidatesClassesList = new ConcurrentHashMap();
        sInstrumentationCandidatesMethodsMapping = new ConcurrentHashMap();
    }

    public static void addCandidateClasses(Set classList)
    {
        Iterator it = classList.iterator();

        while (it.hasNext()) {
            addCandidateClass((String) it.next());
        }
    }
    /**
     * An invalid name is swallowed and leaves the empty string, so every invalid name shares one
     * key.
     */
    public static void addCandidateClass(String className)
    {
        String strClassname = "";
        try
        {
            strClassname = ClassName.getClassName(className).getPackageAndNameString();
        }
        catch(InvalidClassNameException e){}
        InstrumentationCandidatesClassesList.put(strClassname.hashCode(), 1);
    }

    public static boolean isCandidateClass(String className)
    {
        String strClassname = "";
        try
        {
            strClassname = ClassName.getClassName(className).getPackageAndNameString();
        }
        catch(InvalidClassNameException e){}
        
        return InstrumentationCandidatesClassesList.containsKey(strClassname.hashCode());
    }

    /**
     * Entries are copied as given. Lookups autobox int keys to Integer and cast values to short[],
     * so the map must use keys from getMethodKey and short[] values.
     */
    public static void addCandidateMethods(Map methodMap)
    {
        sInstrumentationCandidatesMethodsMapping.putAll(methodMap);

    }

    // Get methodinfo based on method key
    public static short[] getCandidateMethodInfo(int methodKey)
    {
        return (short[])sInstrumentationCandidatesMethodsMapping.get(methodKey);
    }

    // Construct methodkey based on methodname and signature
    public static int getMethodKey(String classname, String methodname, String methodDescriptor)
    {
        String strClassname = "";
        String strMethodName = "";

        try
        {
            strClassname = ClassName.getClassName(classname).getPackageAndNameString();
            strMethodName = MethodName.getMethodName(methodname+methodDescriptor).getNameAndSignatureString();
        }
        catch(InvalidClassNameException | InvalidMethodDescriptorException | InvalidMethodNameException e){}
        // The key is the hash of the class string followed by the method string. If the class
        // parses but the method does not, only the class string is hashed.
        String keystr = strClassname + strMethodName;
        
        return  keystr.hashCode();
    }

    public static short[]  getMethodMetadata(String classname, String methodname, String methodDescriptor)
    {
        int key = getMethodKey(classname, methodname, methodDescriptor);

        return (short[])sInstrumentationCandidatesMethodsMapping.get(key);
    }
    // Given methodname and class name get back probe index
    public static short getSequentialProbeIndexForMethod(String classname, String methodname, String methodDescriptor)
    {
        short retval = -1;
        int key = getMethodKey(classname, methodname, methodDescriptor);

        short []meta = (short [])sInstrumentationCandidatesMethodsMapping.get(key);

        // Metadata arrays hold the score at index 0, the probe index at 1 and the state at 2, as
        // updateMethodScoreAndState writes them. A missing entry, or an array shorter than three,
        // gives -1.
        if(meta != null && meta.length > 2)
        {
            retval = meta[1];
        }

        return retval;
    }

    public static void updateMethodMetadata(String classname, String methodname, String methodDescriptor, short [] metadata)
    {
        int key = getMethodKey(classname, methodname, methodDescriptor);

        sInstrumentationCandidatesMethodsMapping.put(key,metadata);
    }

    public static void updateMethodScoreAndState(String classname, String methodname, String methodDescriptor, short methodScore, short methodState)
    {
        String strClassname = "";
        String strMethodName = "";

        try
        {
            strClassname = ClassName.getClassName(classname).getPackageAndNameString();
            strMethodName = MethodName.getMethodName(methodname+methodDescriptor).getNameAndSignatureString();
        }
        catch(InvalidClassNameException | InvalidMethodDescriptorException | InvalidMethodNameException e){}
        String keystr = strClassname + strMethodName;
        
        int key = keystr.hashCode();
        
        // The entry must already exist, since the stored array is modified in place; its key is
        // built exactly as getMethodKey builds it.
        short[] metadata = (short[])sInstrumentationCandidatesMethodsMapping.get(key);
        
        metadata[0] = methodScore;
        metadata[2] = methodState;

        sInstrumentationCandidatesMethodsMapping.put(key,metadata);
    }

    /**
     * Unlike the candidate table, this list is keyed by the raw class name with no normalisation,
     * so callers must pass the same spelling they added.
     */
    public static boolean shouldNotSkipClass(String className)
    {
        if(null != sDoNotSkipList.get(className)) return true;
        return false;
    }

    public static void addToDoNotSkipList(String className)
    {
        // putIfAbsent makes repeated additions harmless.
        sDoNotSkipList.putIfAbsent(className, Boolean.TRUE);
    }
                                    
}
