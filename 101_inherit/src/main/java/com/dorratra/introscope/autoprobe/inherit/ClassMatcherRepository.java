/*
 * Turns the tracers in a compiler settings builder into a lookup from loaded classes to the
 * compound matchers and tracer groups that name them as a type to inherit from. The constructor
 * walks each tracer, wraps a bare inherited matcher in a new compound matcher or converts a fixed
 * compound matcher to a mutable one, and stores the result back on the tracer builder. It then
 * searches each compound, recursing into nested ones, for inherited matchers, asks the class
 * repository for every loaded class with that matcher's name, and records one mapping per class.
 */
package com.dorratra.introscope.autoprobe.inherit;

import com.dorratra.diagnos.cmp.classmatcher.DGCompoundClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.DGInheritedClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.FixedCompoundClassMatcher;
import com.dorratra.diagnos.cmp.classmatcher.IClassMatcher;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.tracer.builder.MethodTracerBuilder;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

//This class builds matching classes for specified interfaces

public class ClassMatcherRepository
{	
	/**
	 * Keyed by loaded Class; because it is a OneToManyMap, each value is a list of
	 * ClassMatcherTracerGroupMapping, one per compound matcher and tracer group that found the
	 * class.
	 */
	private Map fClassTracerMapping = new OneToManyMap();
	private ClassRepository fClassRepository;
	private IModuleFeedbackChannel fFeedback;	

	public ClassMatcherRepository(CompilerSettingsBuilder settingsBuilder, ClassRepository classRepository, IModuleFeedbackChannel feedback)
	{
		fClassRepository = classRepository;
		fFeedback = feedback;
		generateClassTracerMapping(settingsBuilder);
		
	}
	
	private void generateClassTracerMapping(CompilerSettingsBuilder settingsBuilder)
	{
		//set up a mapping of interfaces to classes
		fFeedback.debug("Generating class trace mapping");
		//keep track of class matchers we've seen before
		Set classMatchers = new HashSet();
		
		for (Iterator iterator = settingsBuilder.getTracerIterator(); iterator.hasNext();)
		{
			MethodTracerBuilder methodTracerBuilder = (MethodTracerBuilder) iterator.next();
			
			// Matchers are deduplicated through the HashSet, so a later tracer whose matcher
			// equals an earlier one is not wrapped, converted or mapped.
			IClassMatcher classMatcher = methodTracerBuilder.getClassMatcher();
			//check if this is a IClassMatcher we've seen
			if (classMatchers.contains(classMatcher)) 
				continue;
			
			classMatchers.add(classMatcher);
			
			// A bare inherited matcher is wrapped so exact class matchers can later be added
			// beside it.
			if ((Object) classMatcher instanceof DGInheritedClassMatcher)			
			{
				DGCompoundClassMatcher compoundMatcher = new DGCompoundClassMatcher();
				compoundMatcher.addClassMatcher(classMatcher);
				
				fFeedback.debug("setting compound class matcher for the inherited class matcher");
				//add compound matcher to tracer builder
				methodTracerBuilder.setClassMatcher(compoundMatcher);
			}
			
			
			if ((Object) classMatcher instanceof FixedCompoundClassMatcher)
			{
				DGCompoundClassMatcher compoundMatcher = ((FixedCompoundClassMatcher) (Object) classMatcher).generateMutableMatcher();
				fFeedback.debug("converting to dg compound class matcher from fixed compound class matcher");
				//set matcher on tracer builder so we can process it.
				methodTracerBuilder.setClassMatcher(compoundMatcher);
			}
			
			// Read back from the builder so a matcher replaced above is the one processed; any
			// other matcher type gets no mappings.
			IClassMatcher matcher = methodTracerBuilder.getClassMatcher();
			if (matcher instanceof DGCompoundClassMatcher)
				processClassMatcher((DGCompoundClassMatcher) matcher, methodTracerBuilder.getFlag());			
		}	
		
	}

	private void processClassMatcher(DGCompoundClassMatcher compoundClassMatcher, TracerGroupBuilder tracerGroup) 
	{
		Iterator classMatcherItr = compoundClassMatcher.getClassMatchers();
		while (classMatcherItr.hasNext())
		{
			IClassMatcher innerClassMatcher = (IClassMatcher) classMatcherItr.next();
			// Nested compounds are searched with the same tracer group, and their mappings point
			// at the nested compound rather than this one.
			if (innerClassMatcher instanceof DGCompoundClassMatcher)
			{
				processClassMatcher((DGCompoundClassMatcher) innerClassMatcher, tracerGroup);
			}
			
			if ((Object) innerClassMatcher instanceof DGInheritedClassMatcher)
			{
				DGInheritedClassMatcher inheritedClassMatcher = (DGInheritedClassMatcher) (Object) innerClassMatcher;
				String interfaceName = inheritedClassMatcher.getClassName().getReflectionFriendlyQualifiedNameString();
				fFeedback.debug("Inherited Class Matcher found for interface name -" + interfaceName);
				
				//list of classes
				List matchingClasses = fClassRepository.getMatchingClasses(interfaceName);
				if (matchingClasses == null)
					continue;
				
				// The mapping holds the enclosing compound matcher, not the inherited one, which
				// is where exact matchers for unmatched subclasses get added.
				addMappings(matchingClasses, compoundClassMatcher, tracerGroup);

			}
		}
		
	}

	private void addMappings(List matchingClasses, DGCompoundClassMatcher compoundClassMatcher, TracerGroupBuilder tracerGroup) 
	{
		for (int i=0 ;i < matchingClasses.size(); i++)
		{
			Class matchingClass = (Class) matchingClasses.get(i);
			// For example, two loaded classes with the interface's name from different loaders
			// each get their own entry pointing at the same compound and group.
			ClassMatcherTracerGroupMapping matcherInfo = new ClassMatcherTracerGroupMapping(compoundClassMatcher, tracerGroup);
			fFeedback.debug("Adding mapping -->" + matchingClass);			
			fClassTracerMapping.put(matchingClass, matcherInfo);
		}
		
	}

	public Map getClassMappings()
	{
		return fClassTracerMapping;
	}
}
