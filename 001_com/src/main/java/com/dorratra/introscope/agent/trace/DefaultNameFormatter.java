/*
 * Fills the brace-delimited placeholders in a metric name template with names taken from the
 * probed class and method. The interface entry point pulls the probe identification and invocation
 * object out of the invocation data and hands them to the cached-format method, which does the
 * work. Each placeholder is checked and replaced in a fixed order, one pass per placeholder, so
 * the result of one substitution is seen by the later checks. For example, "{classname}.{method}"
 * with simple class name "Foo" and method "bar" becomes "Foo.bar".
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.StringUtils;

public final class DefaultNameFormatter implements ICachedNameFormatter
{
	public static final String kFormatSubstitutionPrefix = "{";
	
	public static final String kMethodPlaceHolder = "{method}";
	
	public static final String kClassNamePlaceHolder = "{classname}";
	public static final String kPackageNamePlaceHolder = "{packagename}";
	public static final String kNamespaceNamePlaceHolder = "{namespacename}";
	public static final String kPackageAndClassNamePlaceHolder = "{packageandclassname}";
	public static final String kNamespaceAndClassNamePlaceHolder = "{namespaceandclassname}";
	
	public static final String kAssemblyNamePlaceHolder = "{assemblyname}";
	public static final String kFullClassNamePlaceHolder = "{fullclassname}";
	
	public DefaultNameFormatter()
	{  }
	
	/**
	 * The agent argument is not kept; the formatter holds no state, so one instance can serve any
	 * number of probes.
	 */
	public DefaultNameFormatter(IAgent agent)
	{  }
	
	/**
	 * Requires non-null data, since its probe information and invocation object are read before
	 * any null check.
	 */
	public final String INameFormatter_format(String unformattedName, InvocationData data)
	{  return this.ICachedNameFormatter_format(unformattedName, data.getProbeInformation().getProbeIdentification(), data.getInvocationObject());  }
	
	public final String ICachedNameFormatter_format(String unformattedName, ProbeIdentification classAndMethodInfo, Object sampleTracedObject)
	{
		// A null template is returned as null and never reaches the replacement steps.
		String formattedName = unformattedName;
		if (formattedName != null)
		{
			// The indexOf test keeps the getter and the replace call from running when the
			// placeholder is absent.
			if (formattedName.indexOf(kClassNamePlaceHolder, 0) >= 0)
				formattedName = StringUtils.replace(formattedName, kClassNamePlaceHolder, classAndMethodInfo.getRuntimeSimpleClassName());
			
			// "{packagename}" is not a substring of "{packageandclassname}", so this step leaves
			// the longer placeholder for its own step below.
			if (formattedName.indexOf(kPackageNamePlaceHolder, 0) >= 0)
				formattedName = StringUtils.replace(formattedName, kPackageNamePlaceHolder, getRuntimePackageNameForFormatting(classAndMethodInfo));
			
			if (formattedName.indexOf(kNamespaceNamePlaceHolder, 0) >= 0)
				formattedName = StringUtils.replace(formattedName, kNamespaceNamePlaceHolder, getRuntimeNamespaceNameForFormatting(classAndMethodInfo));
			
			if (formattedName.indexOf(kPackageAndClassNamePlaceHolder, 0) >= 0)
				formattedName = StringUtils.replace(formattedName, kPackageAndClassNamePlaceHolder, classAndMethodInfo.getRuntimePackageAndClassName());
			
			if (formattedName.indexOf(kNamespaceAndClassNamePlaceHolder, 0) >= 0)
				formattedName = StringUtils.replace(formattedName, kNamespaceAndClassNamePlaceHolder, classAndMethodInfo.getRuntimePackageAndClassName());
			
			if (formattedName.indexOf(kMethodPlaceHolder, 0) >= 0)
				formattedName = StringUtils.replace(formattedName, kMethodPlaceHolder, classAndMethodInfo.getProbeMethodName());
			
			if (formattedName.indexOf(kAssemblyNamePlaceHolder, 0) >= 0)
				formattedName = StringUtils.replace(formattedName, kAssemblyNamePlaceHolder, getRuntimeContainerNameForFormatting(classAndMethodInfo));
			
			if (formattedName.indexOf(kFullClassNamePlaceHolder, 0) >= 0)
				formattedName = StringUtils.replace(formattedName, kFullClassNamePlaceHolder, classAndMethodInfo.getRuntimeFullClassName());
		}
		return formattedName;
	}
	
	/**
	 * Falls back to a readable label when the package name is null or empty, as for a class in the
	 * default package, so the template never gets a blank or "null" segment.
	 */
	private static String getRuntimePackageNameForFormatting(ProbeIdentification classAndMethodInfo)
	{
		String packageName = classAndMethodInfo.getRuntimePackageName();
		if ((packageName == null) || (packageName.length() == 0))
			packageName = "<Unnamed Package>";
		
		return packageName;
	}
	
	/**
	 * Reads the same runtime package name as the package helper and differs only in the label used
	 * when that name is null or empty.
	 */
	private static String getRuntimeNamespaceNameForFormatting(ProbeIdentification classAndMethodInfo)
	{
		String namespaceName = classAndMethodInfo.getRuntimePackageName();
		if ((namespaceName == null) || (namespaceName.length() == 0))
			namespaceName = "<Unnamed Namespace>";
		
		return namespaceName;
	}
	
	/**
	 * Gives "<Unknown Assembly>" when the probe reports no container name.
	 */
	private static String getRuntimeContainerNameForFormatting(ProbeIdentification classAndMethodInfo)
	{
		String containerName = classAndMethodInfo.getRuntimeContainerName();
		if ((containerName == null) || (containerName.length() == 0))
			containerName = "<Unknown Assembly>";
		
		return containerName;
	}
}
