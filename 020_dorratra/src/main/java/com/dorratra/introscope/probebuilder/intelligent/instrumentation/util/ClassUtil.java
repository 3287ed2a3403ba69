/*
 * Resolves lists of called class methods to loaded classes, narrows them to the methods the
 * transformer will instrument, and publishes per-method metadata for them. The methods pass maps
 * of ClassMethodInfo keyed by class name from one to the next: raw class, method and descriptor
 * triples are grouped into entries, matched to classes loaded in the VM (optionally adding
 * subtypes that declare the same methods), filtered by the transformer's skip and instrumentation
 * checks, and finally written to AnalysedClassesMapInitializer. Each filter returns a new map but
 * puts the same ClassMethodInfo objects into it, so a change made by one step, such as
 * setMethodsToInstrument, shows through every map holding that entry.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation.util;

import com.dorratra.diagnos.cmp.directives.AnalysedClassesMapInitializer;
import com.dorratra.diagnos.personality.java.tracer.DGIntelligentInstrumentationStreamMethodTracerInstance;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.Logger;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.api.instrument.DGRuntimeClass;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.introscope.probebuilder.intelligent.analysis.AutoInstrumentationWorker;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ClassUtil
{
    /**
     * Finds the loaded Class for each requested entry by scanning the repository's VM classes. A
     * match is removed from classToFind, given its Class and put into the returned map, so the
     * caller's map ends up holding only names that were not found. Matching relies on classToFind
     * being keyed by the same name stored in className, as createWrapperClassMethodHelper does.
     */
    public static HashMap getJavaClassFromVM(HashMap classToFind, boolean bFindAssignableClasses,IAgent agent)
    {
        HashMap classList = new HashMap();
        TransformerAdministrator tAdm = agent.IAgent_getTransformerAdministrator();
        AutoProbeTransformer dit = (AutoProbeTransformer)tAdm.getDynamicInstrumentationTransformer();
        IClassRedefinitionDelegate.IRedefinedClassRepository rep = dit.getClasses();
        //search java classes by iterating through VM classes
        for(int i=0;i<rep.getAllClassInVM().length && classToFind.size()>0;i++)
        {
            boolean bFound = false;
            Class clazz= rep.getAllClassInVM()[i];
            String name = clazz.getName();
            Set keys = classToFind.keySet();
            Iterator it = keys.iterator();
            // Compares the VM class name with each requested entry's className; the first match
            // ends this inner search.
            while(it.hasNext())
            {
                ClassMethodInfo toFind = (ClassMethodInfo)classToFind.get(it.next());
                if(toFind.className.equals(name))
                {bFound=true;break;}
            }
            if(bFound)
            {
                // Removing by name assumes the map key equals className; if it did not, remove
                // would return null and the next line would throw NullPointerException.
                ClassMethodInfo found = (ClassMethodInfo)classToFind.remove(name);
                found.clazz = clazz;
                classList.put(name,found);
                // With bFindAssignableClasses, subtypes of the found class that declare the same
                // methods are added to classList as separate entries.
                if(bFindAssignableClasses)
                    getAssignableJavaClassFromVM(classList,dit,rep,clazz,found, agent);
            }
        }

        return classList;
    }

    /**
     * Adds to classList every other VM class assignable to clazz (subclasses and implementors)
     * that normal instrumentation does not skip, along with its own declared methods whose name
     * and signature appear in found. An entry that already exists for that class is reused, so the
     * methods merge into it. A subtype that declares none of the methods still gets an entry, but
     * with no methods added here.
     */
    private static void getAssignableJavaClassFromVM(HashMap<String,ClassMethodInfo> classList,AutoProbeTransformer dit,IClassRedefinitionDelegate.IRedefinedClassRepository rep,Class clazz,ClassMethodInfo found, IAgent agent)
    {
        for(int j=0;j<rep.getAllClassInVM().length;j++)
        {
            Class assignableClass = rep.getAllClassInVM()[j];

            // The identity check leaves out the class itself, which isAssignableFrom would always
            // accept.
            if(clazz!=assignableClass) {
                if(clazz.isAssignableFrom(assignableClass))
                {
                    String assignableName = assignableClass.getName();
                    if(!dit.isSkippedByNormalInstrumentation(assignableName))
                    {
                        // canRedefineClass returns true for every class, so this check never
                        // excludes one.
                        if(canRedefineClass(assignableClass, agent))
                        {
                            ClassMethodInfo gapFiller= classList.get(assignableName);
                            if(gapFiller==null)
                            {
                                gapFiller = new ClassMethodInfo(assignableName);
                                classList.put(assignableName,gapFiller);
                                gapFiller.clazz = assignableClass;
                            }

                            // Only methods the subtype declares are looked at, so inherited
                            // methods it does not override are not added.
                            Method[] allMethods = assignableClass.getDeclaredMethods();
                            for(int k =0;k<allMethods.length;k++)
                            {
                                MethodName mname = null;
                                try
                                {
                                    // A method whose name or descriptor cannot be modelled is
                                    // logged at debug level and leaves mname null, so it is
                                    // skipped below.
                                    mname = MethodName.getMethodName(allMethods[k], true);
                                }
                                catch (InvalidMethodDescriptorException e)
                                {
                                    if(Logger.isDebugEnabled())
                                    {
                                        Logger.logDebugMessage(e.getMessage(),e);
                                    }
                                }
                                catch (InvalidMethodNameException e)
                                {
                                    if(Logger.isDebugEnabled())
                                    {
                                        Logger.logDebugMessage(e.getMessage(),e);
                                    }
                                }
                                // Matching uses the full name-and-signature string, so an overload
                                // with a different descriptor is not added.
                                if(mname!=null && found.contains(mname.getNameAndSignatureString()))
                                {
                                    String methodStr = mname.getMethodName();
                                    String desc = mname.getMethodDescriptor().toString();
                                    gapFiller.addMethod(methodStr,desc);
                                }
                            }
                        }
                    }
                }
            }
                    
        }
    }

    public static boolean canRedefineClass(Class cls, IAgent agent)
    {
        // the filter is consulted, but its verdict is not used: every class counts as redefinable
        agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer()
             .getDynamicInstrumentationFilter().canRedefine( cls );
        
        return true;
    }

    /**
     * Groups raw entries into classesToFind, keyed by class name. Each list element must be a
     * String array with at least three items: class name, method name and method descriptor. For
     * example, {"a.B","run","()V"} and {"a.B","stop","()V"} give one entry for a.B that holds both
     * methods. An entry already in the map is extended, not replaced.
     */
    public static void createWrapperClassMethodHelper(ArrayList listOfClassMethods, HashMap classesToFind)
    {
       for(int i=0;i<listOfClassMethods.size();i++)
        {
            String method[] = (String[]) listOfClassMethods.get(i);
            ClassMethodInfo gapclass = (ClassMethodInfo) classesToFind.get(method[0]);
            if(gapclass==null)
            {
                gapclass = new ClassMethodInfo(method[0]);
                classesToFind.put(method[0],gapclass );
            }
            gapclass.addMethod(method[1],method[2]);
        }
    }
    
    
    /**
     * Returns a new map holding only the entries whose class name is skipped by neither normal nor
     * intelligent instrumentation. The input map is left unchanged, and its ClassMethodInfo
     * objects are shared, not copied.
     */
    public static HashMap<String,ClassMethodInfo> filterSkippedClasses(IAgent agent, HashMap calledClassMethodMap)
    {
        HashMap<String,ClassMethodInfo> notSkippedClassesMap = new HashMap<String,ClassMethodInfo>();
        
        AutoProbeTransformer autoprobeTxFrm = (AutoProbeTransformer)agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
        
        Set keys1 = calledClassMethodMap.keySet();
        Iterator<String> it1 = keys1.iterator();
        while(it1.hasNext())
        {
            String className = it1.next();
            
            if(!autoprobeTxFrm.isSkippedByNormalInstrumentation(className) && !autoprobeTxFrm.isSkippedByIntellionigentInstrumentation(className))
            {
                notSkippedClassesMap.put(className, (ClassMethodInfo)calledClassMethodMap.get(className));
            }
        }
        
        return notSkippedClassesMap;
    }
    
    /**
     * Keeps the entries whose Class canRedefineClass accepts; because that method returns true,
     * the result holds every input entry. Each value's clazz must already be set, as
     * getJavaClassFromVM does.
     */
    public static HashMap filterUnRedefineableClasses(IAgent agent, HashMap classMethodMapWithClazz)
    {
        HashMap classMethodMap = new HashMap();
        
        Set keys1 = classMethodMapWithClazz.keySet();
        Iterator<String> it1 = keys1.iterator();
        while(it1.hasNext())
        {
            String className = it1.next();
            ClassMethodInfo vgClass = (ClassMethodInfo)classMethodMapWithClazz.get(className);
            
            if(canRedefineClass(vgClass.clazz, agent))
            {
                classMethodMap.put(className, vgClass);
            }
            
            
        }
        
        
        return classMethodMap;
    }
    
    /**
     * For each class, models the loaded Class, collects its declared methods whose name is among
     * the requested ones, and lets the transformer narrow them to the methods it will instrument.
     * The survivors replace the entry's methods through setMethodsToInstrument, and only classes
     * left with at least one method go into the returned map. A class whose modelling or filtering
     * throws is logged at debug level and left out.
     */
    public static HashMap filterInstrumentedMethods(IAgent agent, HashMap classMethodMap)
    {
        HashMap redefineClassesMap = new HashMap();
        
        int fClassFileSizeLimit = 1048576;
        
        Set keys = classMethodMap.keySet();
        Iterator<String> it = keys.iterator();
        while(it.hasNext())
        {
            String className = it.next();
            
            ClassMethodInfo cmvg = (ClassMethodInfo)classMethodMap.get(className);
            
            try
            {
                IModeledClass modeledClass = new DGRuntimeClass(  cmvg.clazz );
                
                //collect the declared methods that were called
                ArrayList<IModeledMethod> calledModeledMethods = new ArrayList<IModeledMethod>();
                Iterator<IModeledMethod> it2 = modeledClass.getAllDeclaredMethods(); 
                while (it2.hasNext()) {
                    IModeledMethod  modeledMethod = it2.next();
                    
                        // Matching here is by name only, so every overload of a requested method
                        // is a candidate.
                        if((cmvg.containsMethodWithSameName(  modeledMethod ))   )
                        {
                                calledModeledMethods.add(  modeledMethod );
                        }
                }
                
                ArrayList<IModeledMethod> methodList = filterInstrumentedMethods(agent,modeledClass, calledModeledMethods);
                
                
                // This changes the shared ClassMethodInfo, so the entry in the input map changes
                // as well.
                cmvg.setMethodsToInstrument(  methodList );
                
                int i = cmvg.getMethods().size();
                
                if(i>0)
                {
                    redefineClassesMap.put(className, cmvg);
                }
                
            }
                catch (Exception e)
                {
                    if(Logger.isDebugEnabled())
                    {
                        // The %s placeholder receives the entry's toString.
                        Logger.logDebugMessage(String.format(FILTRATION_EXCEPTION_MESSAGE_UNFORMATTED, cmvg), e);
                    }
                }
            
            
                          
            

        }
        
        return redefineClassesMap;
    }
    
    /**
     * Delegates to the agent's dynamic instrumentation transformer. That transformer must be an
     * AutoProbeTransformer, or the cast throws ClassCastException.
     */
    public static ArrayList<IModeledMethod> filterInstrumentedMethods(IAgent agent,IModeledClass modeledClass, ArrayList<IModeledMethod> calledModeledMethods)
    {
        TransformerAdministrator tAdm = agent.IAgent_getTransformerAdministrator();
        IDynamicInstrumentationTransformer dit = tAdm.getDynamicInstrumentationTransformer();
        AutoProbeTransformer txFrm = (AutoProbeTransformer)dit;
        
        
        return txFrm.filterInstrumentedMethods(modeledClass,calledModeledMethods);
        
    }
    


    /**
     * Marks each method of each class as instrumented in the analysed-classes metadata. Class
     * names are gathered into a set, and each method's short[4] array goes into a map keyed by the
     * hash code of the class key joined with the method key. Both are handed to
     * AnalysedClassesMapInitializer once, at the end. Slot 0 holds the score, slot 1 an id, slot 2
     * the state and slot 3 the type.
     */
    public static void publishAutoInstrumentedMethods(HashMap redefineClassesMap, short instrumentationScore, short instrumentationType)
    {
        short id=0;

        Set classList = new HashSet();
        HashMap methodMap = new HashMap();
        Iterator classKey = redefineClassesMap.keySet().iterator();
        while(classKey.hasNext())
        {
            String className = (String)classKey.next();
            classList.add(className);
            ClassMethodInfo gapFiller = (ClassMethodInfo)redefineClassesMap.get(className);

            Iterator<String> methodsStr = gapFiller.methodsWithGap.keySet().iterator();
            while(methodsStr.hasNext())
            {
                String method = methodsStr.next();
                MethodInfo fillerMethod = gapFiller.methodsWithGap.get(method);

                //publish method agent cmCandidate

                String classkeyStr="";
                // If the class name cannot be parsed, classkeyStr keeps its initial value and the
                // failure is only logged at debug level; the method key below works the same way.
                try
                {
                    classkeyStr = ClassName.getClassName(className).getPackageAndNameString();
                }
                catch (InvalidClassNameException e)
                {
                    if(Logger.isDebugEnabled())
                    {
                        Logger.logDebugMessage(e.getMessage(),e);
                    }
                }
                String mkeyStr="";
                try
                {
                    // The name and descriptor are joined into one string before parsing, so a
                    // descriptor of null or a bad form makes the parse fail here.
                    MethodName mkey = MethodName.getMethodNameWithDescriptor(fillerMethod.getMethodName()+fillerMethod.getMethodDesciptor());
                    mkeyStr = mkey.getNameAndSignatureString();
                }
                catch (InvalidMethodDescriptorException e)
                {
                    if(Logger.isDebugEnabled())
                    {
                        Logger.logDebugMessage(e.getMessage(),e);
                    }
                }
                catch (InvalidMethodNameException e)
                {
                    if(Logger.isDebugEnabled())
                    {
                        Logger.logDebugMessage(e.getMessage(),e);
                    }
                }
                // Entries are keyed by this string's hash code, so two methods whose joined keys
                // share a hash code land in one slot and the later value wins.
                String methodKey = classkeyStr+mkeyStr;

                short[] value= AnalysedClassesMapInitializer.getMethodMetadata(classkeyStr,mkeyStr,"");
                // A method with no earlier metadata starts with id 0 and state 2, so no probe slot
                // needs to be reset.
                if(value==null)
                {
                    value = new short[4];//short timesInvoked,recentID,state,instrumentationType
                    value[0] = instrumentationScore;
                    value[2] = 2;
                    value[3] =  instrumentationType;

                }
                else
                {
                    // value[2] holds the method's instrumentation state
                    short state = value[2];
                    // State 1 is kept and any other state becomes 2, while the score and type are
                    // always overwritten.
                    if(state!=1)
                        value[2] = 2;
                    value[0] = instrumentationScore;
                    value[3] =  instrumentationType;

                    id=   value[1];
                    if(id!=0)
                    {
                        // A probe slot is reset only when the method has a non-zero id and its old
                        // state was neither 1 nor 4.
                        if(state!=1 && state!=4)//we replace remaining
                        {
                            // The slot is changed only if it does not already hold the dummy
                            // element.
                            if(DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.get(id) != DGIntelligentInstrumentationStreamMethodTracerInstance.kDummyElement)
                            {
                                synchronized(DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo){
                                // With list-style indexing, adding the dummy at id shifts the old
                                // entry to id+1, and removing id+1 drops it, so the size stays the
                                // same and only slot id changes.
                                DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.add(id,DGIntelligentInstrumentationStreamMethodTracerInstance.kDummyElement);
                                DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.remove(id+1);
                                }
                            }
                        }
                    }

                }
                methodMap.put(methodKey.hashCode(),value);
            }

        }
        AnalysedClassesMapInitializer.addCandidateClasses(classList);
        AnalysedClassesMapInitializer.addCandidateMethods(methodMap);
    }

    /**
     * Marks methods as having their instrumentation removed. Only methods that already have
     * metadata are changed: their state becomes 3, their score and type are kept, and their probe
     * slot is reset to the dummy element, as in publishAutoInstrumentedMethods. Methods without
     * metadata are left out of the method map, but every class name is still published.
     */
    public static void publishMethodsToRemoveInstrumentation(HashMap redefineClassesMap)
    {
        short id=0;
        Set classList = new HashSet();
        HashMap methodMap = new HashMap();
        Iterator classKey = redefineClassesMap.keySet().iterator();
        while(classKey.hasNext())
        {
            String className = (String)classKey.next();
            classList.add(className);
            ClassMethodInfo gapFiller = (ClassMethodInfo)redefineClassesMap.get(className);

            Iterator<String> methodsStr = gapFiller.methodsWithGap.keySet().iterator();
            while(methodsStr.hasNext())
            {
                String method = methodsStr.next();
                MethodInfo fillerMethod = gapFiller.methodsWithGap.get(method);

                //publish method agent cmCandidate

                String classkeyStr="";
                try
                {
                    classkeyStr = ClassName.getClassName(className).getPackageAndNameString();
                }
                catch (InvalidClassNameException e)
                {
                    if(Logger.isDebugEnabled())
                    {
                        Logger.logDebugMessage(e.getMessage(),e);
                    }
                }
                String mkeyStr="";
                try
                {
                    MethodName mkey = MethodName.getMethodNameWithDescriptor(fillerMethod.getMethodName()+fillerMethod.getMethodDesciptor());
                    mkeyStr = mkey.getNameAndSignatureString();
                }
                catch (InvalidMethodDescriptorException e)
                {
                    if(Logger.isDebugEnabled())
                    {
                        Logger.logDebugMessage(e.getMessage(),e);
                    }
                }
                catch (InvalidMethodNameException e)
                {
                    if(Logger.isDebugEnabled())
                    {
                        Logger.logDebugMessage(e.getMessage(),e);
                    }
                }
                String methodKey = classkeyStr+mkeyStr;

                short[] value= AnalysedClassesMapInitializer.getMethodMetadata(classkeyStr,mkeyStr,"");
                // Unlike publishAutoInstrumentedMethods, no earlier state is kept: any state
                // becomes 3, and a non-zero id always has its slot checked and reset.
                if(value!=null )
                {
                    Logger.logDebugMessage("Runtime removed instrumentation flag and issued redefine :"+classkeyStr+"::"+method);
                    // value[2] holds the method's instrumentation state
                    value[2] = 3;

                    id= value[1];
                    if(id!=0)
                    {
                        if(DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.get(id) != DGIntelligentInstrumentationStreamMethodTracerInstance.kDummyElement)
                        {
                            synchronized(DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo){
                            DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.add(id,DGIntelligentInstrumentationStreamMethodTracerInstance.kDummyElement);
                            DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.remove(id+1);
                            }
                        }
                    }
                    methodMap.put(methodKey.hashCode(),value);
                }

            }

        }
        AnalysedClassesMapInitializer.addCandidateClasses(classList);
        AnalysedClassesMapInitializer.addCandidateMethods(methodMap);
    }
    
    /**
     * Works like the map-based filterInstrumentedMethods, but also drops methods for which
     * isComplex returns false. It logs each kept class at trace level and reports the total number
     * of kept methods to AutoInstrumentationWorker. For example, three classes keeping 2, 0 and 5
     * methods give a map of two classes and a single report of 7; a total of 0 reports nothing.
     */
    public static HashMap<String,ClassMethodInfo> filterTrivialMethods(IAgent fAgent, HashMap<String,ClassMethodInfo> classMethodMap)
    {
        HashMap redefineClassesMap = new HashMap();
        
        int fClassFileSizeLimit = 1048576;
        
        Set keys = classMethodMap.keySet();
        Iterator<String> it = keys.iterator();
        
        long methodsCount=0;
        
        
        while(it.hasNext())
        {
            String className = it.next();
            
            ClassMethodInfo cmvg = classMethodMap.get(className);
            
            try
            {
                IModeledClass modeledClass = new DGRuntimeClass(  cmvg.clazz );
                
                //collect the called declared methods that are not trivial
                ArrayList<IModeledMethod> calledModeledMethods = new ArrayList<IModeledMethod>();
                Iterator<IModeledMethod> it2 = modeledClass.getAllDeclaredMethods(); 
                while (it2.hasNext()) {
                    IModeledMethod  modeledMethod = it2.next();
                    
                        // Both tests must pass: the name must match a requested method, and
                        // isComplex must return true.
                        if((cmvg.containsMethodWithSameName(  modeledMethod )) && (modeledMethod.isComplex()) )
                        {
                                calledModeledMethods.add(  modeledMethod );
                        }
                }
                
                ArrayList<IModeledMethod> methodList = filterInstrumentedMethods(fAgent,modeledClass, calledModeledMethods);
                
                
                cmvg.setMethodsToInstrument(  methodList );
                
                // The count is taken after setMethodsToInstrument, so it reflects the
                // transformer's narrowed list, not the candidates collected above.
                int i = cmvg.getMethods().size();
                
                if(i>0)
                {
                    methodsCount +=i;
                    Logger.logTraceMessage("Runtime visibility - Instrument "+className +" with "+cmvg.methodsWithGap.keySet().toString());
                    redefineClassesMap.put(className, cmvg);
                }
                
            }
                catch (Exception e)
                {
                    if(Logger.isDebugEnabled())
                    {
                        Logger.logDebugMessage(String.format(FILTRATION_EXCEPTION_MESSAGE_UNFORMATTED, cmvg), e);
                    }
                }
            
        }
        if(methodsCount>0){
            AutoInstrumentationWorker.addRuntimeInstrumentationCountPerInterval(methodsCount);
        }

        return redefineClassesMap;
    }

    /**
     * Debug message used by both filters when checking a class throws; %s receives the
     * ClassMethodInfo.
     */
    private static final String FILTRATION_EXCEPTION_MESSAGE_UNFORMATTED = "ClassUtil.filterInstrumentedMethods - Got exception while verifying instrumentation eligibility of method: %s";
}
