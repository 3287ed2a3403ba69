package com.dorratra.introscope.probebuilder.intelligent.util;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.directives.AnalysedClassesMapInitializer;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.tracer.DGIntelligentInstrumentationStreamMethodTracerInstance;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.autoprobe.AutoProbeTransformer;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ClassUtil
{

	/**
	 * Matched entries are removed from the caller's classToFind, so afterwards it holds only the
	 * classes not found among the loaded classes. The scan stops early once it is empty. Keys are
	 * expected to equal class names, as createWrapperClassMethodHelper builds them.
	 */
	public static HashMap getJavaClassFromVM(HashMap classToFind, boolean bFindAssignableClasses, IAgent agent)
	{
		HashMap<String, ClassMethodInfo> classList = new HashMap<String, ClassMethodInfo>();

		// gather the instrumentation instances
		TransformerAdministrator tAdm = agent.IAgent_getTransformerAdministrator();
		// The cast assumes the dynamic instrumentation transformer is an AutoProbeTransformer; any
		// other implementation throws ClassCastException here.
		AutoProbeTransformer dit = (AutoProbeTransformer) tAdm.getDynamicInstrumentationTransformer();

		IClassRedefinitionDelegate.IRedefinedClassRepository rep = dit.getClasses();

		// find java classes in VM
		for (int i = 0; i < rep.getAllClassInVM().length
				&& classToFind.size() > 0; i++)
		{
			boolean bFound = false;
			Class clazz = rep.getAllClassInVM()[i];
			String name = clazz.getName();
			Set keys = classToFind.keySet();
			for (Iterator it = keys.iterator(); it.hasNext();)
			{
				ClassMethodInfo toFind = (ClassMethodInfo) classToFind.get(it.next());
				if (toFind.className.equals(name))
				{
					bFound = true;
					break;
				}
			}
			if (bFound == true)
			{
				// we found a class in the VM
				// we are going to transform it
				ClassMethodInfo found = (ClassMethodInfo) classToFind.remove(name);
				found.clazz = clazz;
				classList.put(name, found);

				// check assignable java class
				if (bFindAssignableClasses == true)
				{
					getAssignableJavaClassFromVM(classList, dit, rep, clazz,
							found, agent);
				}
			}
		}
		return classList;
	}

	/**
	 * For every loaded class other than clazz that is assignable to it, this adds the methods the
	 * subtype itself declares whose name and signature appear in found. Entries are merged by
	 * subtype name, so a subtype reached from several found types accumulates all their methods.
	 */
	private static void getAssignableJavaClassFromVM(
			HashMap<String, ClassMethodInfo> classList,
			AutoProbeTransformer dit, IClassRedefinitionDelegate.IRedefinedClassRepository rep, Class clazz,
			ClassMethodInfo found, IAgent agent)
	{
		for (int j = 0; j < rep.getAllClassInVM().length; j++)
		{
			Class assignableClass = rep.getAllClassInVM()[j];
			if (clazz != assignableClass
					&& clazz.isAssignableFrom(assignableClass))
			{
				String assignableName = assignableClass.getName();
						
				// assignable java class found
				// skip it if it is excluded from normal instrumentation
				// or cannot be redefined
				if (dit
						.isSkippedByNormalInstrumentation(assignableName) == true
						|| canRedefineClass(assignableClass, agent) == false)
					continue;

				// in this case we have a gap filler
				ClassMethodInfo gapFiller = classList
						.get(assignableName);
				if (gapFiller == null)
				{
					gapFiller = new ClassMethodInfo(assignableName);
					classList.put(assignableName, gapFiller);
					gapFiller.clazz = assignableClass;
				}

				// get all the defined methods and take the one that match
				Method[] allMethods = assignableClass
						.getDeclaredMethods();
				// getDeclaredMethods lists only methods declared on the subtype, so inherited
				// implementations are not added here.
				for (int k = 0; k < allMethods.length; k++)
				{
					MethodName mname = null;
					try
					{
						mname = MethodName.getMethodName(allMethods[k], true);
					}
					catch (InvalidMethodDescriptorException e)
					{
						e.printStackTrace();
					}
					catch (InvalidMethodNameException e)
					{
						e.printStackTrace();
					}

					if (mname != null && found.contains(mname.getNameAndSignatureString()))
					{
						String methodStr = mname.getMethodName();
						String desc = mname.getMethodDescriptor()
								.toString();
						gapFiller.addMethod(methodStr, desc);
					}
				}
			}
		}
	}

	public static boolean canRedefineClass(Class cls, IAgent agent)
	{
		// the filter is queried but its answer is not used: every class is treated as redefinable
		agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer()
				.getDynamicInstrumentationFilter().canRedefine(cls);
		return true;
	}

	/**
	 * Each element must be a String[] of at least three entries: class name, method name and
	 * descriptor. Rows with the same class name are merged into one ClassMethodInfo.
	 */
	public static void createWrapperClassMethodHelper(
			ArrayList listOfClassMethods, HashMap classesToFind)
	{
		// group the {class, method, descriptor} entries by class name
		for (int i = 0; i < listOfClassMethods.size(); i++)
		{
			String[] method = (String[]) listOfClassMethods.get(i);
			ClassMethodInfo gapclass = (ClassMethodInfo) classesToFind
					.get(method[0]);
			if (gapclass == null)
			{
				gapclass = new ClassMethodInfo(method[0]);
				classesToFind.put(method[0], gapclass);
			}
			gapclass.addMethod(method[1], method[2]);
		}
	}

	/**
	 *  @param agent
	 *  @param calledClassMethodMap a hashmap of classes with method to be instrumented from the recorded data
	 *  
	 *  @return hashmap of classes and methods not instrumented by normal agent
	 */
	public static HashMap<String, ClassMethodInfo> filterSkippedClasses(IAgent agent, HashMap calledClassMethodMap)
	{
		HashMap<String, ClassMethodInfo> notSkippedClassesMap = new HashMap<String, ClassMethodInfo>();
		// gather the instrumentation instances
		AutoProbeTransformer autoprobeTxFrm = (AutoProbeTransformer) agent.IAgent_getTransformerAdministrator().getDynamicInstrumentationTransformer();
		Set keys1 = calledClassMethodMap.keySet();
		for (Iterator<String> it1 = keys1.iterator(); it1.hasNext();)
		{
			String className = it1.next();
			// check if the class is already instrumented by normal instrumentation or not
			if (!autoprobeTxFrm.isSkippedByNormalInstrumentation(className))
			{
				// The ClassMethodInfo objects are shared with the input map, not copied.
				notSkippedClassesMap.put(className, (ClassMethodInfo) calledClassMethodMap.get(className));
			}
		}
		return notSkippedClassesMap;
	}

	/** filterUnRedefineableClasses reduces the list of interesting classes by removing
	 * 	those that cannot be redefined
	 *	@param agent current agent, used to lookup the transformers
	 *	@param classMethodMapWithClazz is the original hashmap of interesting classes, indexed by
	 *		name and including clazz field
	 * 	@return classMethodMap a subset of the input HashMap
	 * 		 
	 */
	public static HashMap filterUnRedefineableClasses(IAgent agent, HashMap classMethodMapWithClazz)
	{
		HashMap classMethodMap = new HashMap();
		//create a new collection of classes that pass this test
		Set keys1 = classMethodMapWithClazz.keySet();
		for (Iterator<String> it1 = keys1.iterator(); it1.hasNext();)
		{
	        // get one class name
	        String className = it1.next();
	        ClassMethodInfo vgClass =  (ClassMethodInfo)classMethodMapWithClazz.get(className);
	        if (canRedefineClass(vgClass.clazz, agent)) {
	    		classMethodMap.put(className, vgClass);
	        }
		}
		return classMethodMap;
	}

	/** filterInstrumentedMethods reduces the list of interesting classes and methods by excluding methods
	 * 	that are already instrumented
	 *	@param agent current agent, used to lookup the transformers
	 *	@param classMethodMap is the original hashmap of interesting classes, indexed by
	 *		name and including clazz field
	 * 	@return the classes that still have methods to instrument
	 * 		 
	 */
	public static HashMap filterInstrumentedMethods(IAgent agent, HashMap classMethodMap)
	{
		// NOTE(s)
		//	"instrumented" means instrumented by regular instrumentation
		//	note that it is legit for a method to be instrumented by auto-probe with a different AutoProbeTransformer
		//
		// we surgically take off all those methods that are already instrumented
		HashMap redefineClassesMap = new HashMap();
		// 1024 * 1024 = 1,048,576 bytes; this limit is passed to getBytesForClass.
		int fClassFileSizeLimit = 1024 * 1024;

		Set keys = classMethodMap.keySet();
		for (Iterator<String> it = keys.iterator(); it.hasNext();)
		{
			String className = it.next();
			ClassMethodInfo cmvg = (ClassMethodInfo) classMethodMap.get(className);
			byte[] classBytes = null;
			try
			{
				classBytes = ByteClassUtil.getBytesForClass(
						cmvg.clazz, fClassFileSizeLimit,
						agent.IAgent_getModuleFeedback());
				ByteArrayInputStream input = new ByteArrayInputStream(classBytes);
				DGClass modeledClass = new DGClass(input);
				ArrayList<DGMethod> calledDGMethods = new ArrayList<DGMethod>();
				for (Iterator<DGMethod> it2 = modeledClass.getAllDeclaredMethods(); it2.hasNext();)
				{
					DGMethod dgMethod = it2.next();
					// we are assuming here that a methods in an interface will be named as in all its implementing
					// classes
					if (cmvg.contains(dgMethod))
					{
						calledDGMethods.add(dgMethod);
					}
				}

				// This delegates to the overload below, which asks the AutoProbeTransformer to
				// drop the methods that are already instrumented.
				ArrayList<DGMethod> methodList = filterInstrumentedMethods(agent, modeledClass, calledDGMethods);
				cmvg.setMethodsToInstrument(methodList);
				// Remove Gap fillers not useful for trace
				if (cmvg.methodsWithGap.size() > 0)
					redefineClassesMap.put(className, cmvg);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (DGClassLoadingException e)
			{
				e.printStackTrace();
			}
		}
		return redefineClassesMap;
	}

	/** filterInstrumentedMethods reduces the list of interesting methods by removing
	 * 	those are already instrumented
	 *	@param agent current agent, used to lookup the transformers
	 *	@param modeledClass the DGClass for the class from which the 
	 *		methods to be tested were extracted
	 *	@param calledDGMethods an array with methods candidate to be instrumented
	 * 	@return ArrayList<DGMethod>, a subset of the input collection
	 * 		 
	 */
	public static ArrayList<DGMethod> filterInstrumentedMethods(IAgent agent, DGClass modeledClass, ArrayList<DGMethod> calledDGMethods)
	{
		// gather the instrumentation instances
		TransformerAdministrator tAdm = agent.IAgent_getTransformerAdministrator();
		IDynamicInstrumentationTransformer dit = tAdm.getDynamicInstrumentationTransformer();

		// filter out the methods that are already instrumented
		ArrayList<DGMethod> listOfMethods = ((AutoProbeTransformer) dit).filterInstrumentedMethods(modeledClass, calledDGMethods);

		return listOfMethods;
	}

	/**
	 *  Publishes interesting classes into the infrastructure map
	 * 	@param redefineClassesMap classes, indexed by name, with the methods to be instrumented
	 */
	public static void publishAutoInstrumentedMethods(HashMap redefineClassesMap)
	{

		// id is only assigned from existing metadata and is not reset between methods.
		short id = 0;

		// Set of interesting classes
		Set classList = new HashSet();
		// and methods, we use the hashCode of a concatenation of classname and methodname with type descriptor
		HashMap methodMap = new HashMap();

		// get all the classes of interest
		for (Iterator classKey = redefineClassesMap.keySet().iterator(); classKey.hasNext();)
		{
			String className = (String) classKey.next();
			// let us keep this class as interesting
			classList.add(className);
			// get the methods, as a string name, to be instrumented
			ClassMethodInfo gapFiller = (ClassMethodInfo) redefineClassesMap.get(className);
			for (Iterator<String> methodsStr = gapFiller.methodsWithGap.keySet().iterator(); methodsStr.hasNext();)
			{
				String method = methodsStr.next();

				// get the method information
				MethodInfo fillerMethod = (MethodInfo) gapFiller.methodsWithGap.get(method);

				//convert the method name to string representation...
				String classkeyStr = "";
				try
				{
					classkeyStr = ClassName.getClassName(className).getPackageAndNameString();
				}
				catch (InvalidClassNameException e)
				{
					e.printStackTrace();
				}

				String mkeyStr = "";
				try
				{
					MethodName mkey = MethodName.getMethodNameWithDescriptor(fillerMethod.methodName + fillerMethod.methodDesciptor);
					mkeyStr = mkey.getNameAndSignatureString();
				}
				catch (InvalidMethodDescriptorException e)
				{
					e.printStackTrace();
				}
				catch (InvalidMethodNameException e)
				{
					e.printStackTrace();
				}

				//add the method to the list of interesting methods
				String methodKey = ((classkeyStr) + (mkeyStr));

				// check if the auto instrumentation data exist before, get the key
				short[] value = AnalysedClassesMapInitializer.getMethodMetadata(classkeyStr,
						mkeyStr, "");

				// if no data found, add new
				if (value == null)
				{
					// short[0] = 0 - createdAtRun ( id 0x7FFF belongs to the Intelligent Instrumentation)
					//	 1 - intelligentInstrumentationID
					//	 2 - intelligentInstrumentationState (0=not instrumented, 1=instrumented, 2=candidate)
					value = new short[3];
					// value[1] stays 0 for new entries; the id != 0 test below treats 0 as having
					// no probe to turn off.
					value[0] = 0x7FFF;
					value[2] = 2;
				}
				else
				{
					short state = value[2];

					// State 1 (instrumented) is kept. Every other state, including 4, is reset to
					// 2 (candidate). The probe check below still uses the saved state, so an entry
					// that was 4 keeps its probe.
					if (state != 1) {
						value[2] = 2;
					}
					value[0] = 0x7FFF;
					id = value[1];
					// turn off probe unless instrumented 
					if (id != 0 && state != 1 && state != 4 && !(DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.get(id) == DGIntelligentInstrumentationStreamMethodTracerInstance.kDummyElement))
					{
						// add(id, dummy) shifts the old element to id + 1 and remove(id + 1) drops
						// it. The net effect replaces slot id with kDummyElement and leaves the
						// list size unchanged. Both steps sit in one synchronized block so no
						// other thread sees the shifted list in between.
						synchronized (DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo)
						{
							DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.add(id, DGIntelligentInstrumentationStreamMethodTracerInstance.kDummyElement);
							DGIntelligentInstrumentationStreamMethodTracerInstance.kAllIntelligentProbeInfo.remove(id + 1);
						}
					}
				}

				// update the method
				methodMap.put(methodKey.hashCode(), value);
			}
		}

		// add new classes and methods to the AnalysedClassesMapInitializer
		AnalysedClassesMapInitializer.addCandidateClasses(classList);
		AnalysedClassesMapInitializer.addCandidateMethods(methodMap);
	}
}
