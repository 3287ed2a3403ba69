package com.dorratra.introscope.agent.intelligent.entrypoint.common;

import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class provides utility functions that are used across
 * the library and are needed to accomplish the entry-point selection rule
 * scenario.
 */

public class Utils
{	
	/**
	 * A name must have more than this many labels to count as an application domain. For example,
	 * "com.acme.app" (3 labels) passes and "com.acme" (2) does not.
	 */
	private static final int MIN_DOMAIN_LEVEL = 2;
	
	/**
	 * Finds the package name from the Java fully qualified class name 
	 * @param className - Java FQDN
	 * @return package name
	 */
	public static String findPackage( String className )
	{	
		// A class in the default package, such as "Main", has no dot and yields the empty string.
		String packageName = "";
		int index = className.lastIndexOf(".");
		if( index > -1 )
		{
			packageName = className.substring(0, index);
		}
		return packageName;
	}
	
	/**
	 * Checks if the package name passed is a valid package-regex
	 * {@link Pattern}
	 * @param packageNameRegex - Java package name in regex
	 * @return boolean indicating the validity
	 */
	public static boolean validatePackage( String packageNameRegex )
	{
		// The name is valid if at least one dot-separated label is non-blank. "com" passes; "" and
		// "..." have no such label and fail.
		String[] labels = packageNameRegex.split("\\.");
		int qualifiedLabels = 0;
		
		if( labels.length > 0 )
		{
			for( String label : labels )
			{
				if( !label.trim().isEmpty() )
				{
					qualifiedLabels++;
				}
			}
		}
		if( qualifiedLabels > 0 )
		{
			return true;
		}
		return false;
	}
	
	 
	/**
	 * This method validates the Application Domain package name. 
	 * Application Domains are the packages that can contain many sub-domains 
	 * under it.
	 * 
	 * @param packageNameRegex - Application Domain package name in regex
	 * @return boolean indicating the validity 
	 */
	public static boolean validateAppDomainPackage( String packageNameRegex )
	{	
		boolean status = false;
		
		if( Utils.validatePackage( packageNameRegex ) )
		{
			String[] splits = packageNameRegex.split("\\.");
			// The check counts labels, so "com.acme.app" passes while "com.acme" fails even though
			// it is a valid package.
			status = splits.length > MIN_DOMAIN_LEVEL;
		}
		return status;
	}
	
	/**
	 * Returns the first two labels of the element's class name, or an empty
	 * string if the class name has too few labels.
	 * @param traceElement
	 * @return application domain
	 */
	public static String findApplicationDomain( IndexAwareTraceElement traceElement )
	{
		String className = traceElement.getClassName();
		String[] splits = className.split("\\.");
		// For "com.acme.web.Servlet" this returns "com.acme". For "acme.Servlet" (2 labels) it
		// returns "".
		if( splits.length > MIN_DOMAIN_LEVEL )
		{
			return splits[0] + "." + splits[1];
		}
		return "";
		
	}
	
	/**
	 * For example, "com.acme" becomes "com\.acme.*". This matches the package itself and any name
	 * that begins with it, including sub-packages.
	 */
	public static String convertToPackageRegex( String packageName )
	{
		//We need to escape dots with \\. 
		return packageName.replace( "." , "\\.") + ".*";
	}
	
	public static Set<String> convertToPackageRegexSet( Set<String> packages )
	{
		// The LinkedHashSet keeps input order, and duplicate packages collapse into one regex.
		Set<String> regexSet = new LinkedHashSet<String>();
		for ( String pkg : packages)
		{
			regexSet.add( convertToPackageRegex( pkg ) );
		}
		return regexSet;
	}
	
	/**
	 * Checks if the package of a trace element matches any of the given {@link Pattern} 
	 * @param traceElement
	 * @param pkgPatterns
	 * @return boolean indicating whether package matched or not
	 */
    public static boolean doesElementPackageMatch( IndexAwareTraceElement traceElement, Set<Pattern> pkgPatterns )
    {
        String pkg = traceElement.getPackageName();  
        return doesPackgeMatchesPatterns( pkg, pkgPatterns );
    }
    
    public static boolean doesElementPackageMatch( StackTraceElement traceElement, Set<Pattern> pkgPatterns )
    {
        // A default-package class gives "" here, and only a pattern that matches the empty string
        // accepts it.
        String pkg = findPackage( traceElement.getClassName() );
        return doesPackgeMatchesPatterns( pkg, pkgPatterns );
    }
    
    /**
     * Uses matches(), so the pattern must cover the whole package name, not just part of it.
     */
    private static boolean doesPackgeMatchesPatterns( String pkg, Set<Pattern> pkgPatterns )
    {
        boolean matches = false;
        for ( Pattern packagePattern : pkgPatterns )
        {
            if ( packagePattern.matcher( pkg ).matches() )
            {
                matches = true;
                break;
            }
        }
        return matches;
    }
   
    /**
     * Combines the last element's class and method with the trace depth. For example, class
     * "a.Main", method "main" and 12 elements give "a.Mainmain12". An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getTraceSignature( StackTraceElement[] trace )
    {
        StackTraceElement lastElement = trace[trace.length - 1]; 
        return lastElement.getClassName() + lastElement.getMethodName() + trace.length;
    }
    
    // cheap hash combining only the last and middle elements plus the trace length
    public static int getTraceHashCode( StackTraceElement[] trace )
    {
        // An empty array throws here. With one element, the last and middle elements are the same,
        // so its hash is added twice.
        StackTraceElement element = trace[trace.length - 1];
        int result = element.hashCode();
        element = trace[trace.length/2];
        result += element.hashCode();
        result += trace.length;
        return result;
    }
    
    public static String getStringRepresentationOfTrace( StackTraceElement[] traceElements )
    {
        StringBuffer buffer = new StringBuffer();
        for (final StackTraceElement element : traceElements)
        {
            buffer.append(element.toString());
            buffer.append("\n");
        }
        return buffer.toString();
    }
    
    public static String formatStringRep( String representation )
    {
        return "{" + representation + "}";
    }
    
}
