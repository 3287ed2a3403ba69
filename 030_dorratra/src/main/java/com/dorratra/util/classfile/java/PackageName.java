package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.InvalidIdentifierException;
import com.dorratra.util.classfile.InvalidPackageNameException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An implementation of IPackageName that represents a java class file package
 * name. A package name consists of zero or more package segments separated
 * by <code>/</code>; each segment is a simple Java identifier.
 * This class does not have any public contructors, but will return an
 * instance of this class as a result of calling getPackageName().
 */
public final class PackageName implements IPackageName
{
    /** The default separator as a string in a Java class file package name. */
    public static final String kDefaultPackageSeparator = "/";

    /** The default separator as a character in a Java class file package name. */
    public static final char kDefaultPackageSeparatorChar = '/';

	/** An optional separator as a character in a Java class file package name. */
	public static final char kOptionalPackageSeparatorChar = '.';
	

    /** A singleton instance for the default package. */
    private static final PackageName kDefaultPackage = new PackageName();
	
    /** An array of segments of which the package is composed. */
    private final String[] fPackages;
    
    /**
     * Holds the slash-separated string the name was parsed from. It stays null for the default
     * package until getName fills it.
     */
    private String name;
    
    /**
     * Private constructor for the default package. This setups the
	 * instance fPackages data member to an empty array.
     */
    private PackageName ()
    {
        // The default package has zero segments, so its string form is "".
        fPackages = new String[0];
    }
    
    /**
     * Private constructor that sets the name and the instance data member
     * fPackages to the parameter packages. 
     * 
     * @param name The package name string.
     * @param packages An array of the package segments of which the package
     * is composed.
     */
    private PackageName (String name, String[] packages)
    {
        this.name = name;
        fPackages = packages;
    }
    
    @Override
    public String getNameString()
    {
        // Falls back to toString without caching the result, unlike getName.
        if (name != null)
            return name;
        else
            return this.toString();
    }
    
    @Override
    public String getName()
    {
    	// build name string only if required
    	if (name == null) name = buildString(PackageName.kDefaultPackageSeparatorChar);
        return name;
    }
    
    
    /** 
     * Returns true if this represents the default package.
     */
    @Override
    public boolean isDefaultPackage ()
    {
        // This is an identity check, so only the singleton counts as the default package.
        // Factories must return kDefaultPackage rather than a new empty instance.
        if(this == kDefaultPackage) return true;
        
        return false;
    }
    
    /**
     * Returns the number of package segments of which this is composed.
     */
    public int getPackageCount ()
    {
        return fPackages.length;
    }
    
    /**
     * Returns the internal array element given by index. 
     * 
     * @param index An index into the package segment array.
     */
    public String getPackageSegment (int index)
    {
        return fPackages[index];
    }

    /** 
     * Returns the segments of the package as a dot-separated string.
     */
    public String getDotSeparatedName ()
    {
        return buildString('.');
    }
    
    @Override
    public String toString ()
    {
        return buildString(PackageName.kDefaultPackageSeparatorChar);
    }
    

    private String buildString(char separator)
    {
        // Zero segments give "". Otherwise segments are joined, so "java" and "lang" with '.' give
        // "java.lang".
        if(fPackages.length == 0) return "";
        
        StringBuilder buffer = new StringBuilder();
                
        for (int i = 0; i < fPackages.length; i++)
        {
            buffer.append(fPackages[i]);
            if ( i < fPackages.length-1) buffer.append(separator);
        }

        return buffer.toString();
    }

    /******************************************************
     * 	Implementation of Object
     */
    
    @Override
    public boolean equals(Object obj)
    {
        // Names are compared by their slash-separated form, so a name parsed from "java.lang"
        // equals one parsed from "java/lang".
        if(obj instanceof PackageName)
        {
            return this.toString().equals(obj.toString());
        }

        return false;
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
		return this.toString().hashCode();
    }    
      

    public static PackageName getPackageName(String packageName)
        throws InvalidPackageNameException
    {
        // Null and "" both map to the shared default-package instance.
        if(packageName == null || packageName.length() == 0)
        {
            // Default package does not have a package name
            return kDefaultPackage;
        }

        // Dots are accepted as separators: "java.lang" becomes "java/lang" before parsing, and
        // that normalized string is what getName returns.
        String normalizedName = packageName.replace('.', PackageName.kDefaultPackageSeparatorChar);
        
        return parseSlashSeparatedPackageName(normalizedName, true);
    }

		public static PackageName getNonDefaultPackageName(String packageName)
		throws InvalidPackageNameException
	{
		// Unlike getPackageName, empty input is an error here, and the message may quote null.
		if(packageName == null || packageName.length() == 0)
		{
			throw new InvalidPackageNameException(
					new FormattedLocalizableMessage(
							"Class_File_Invalid_Package_Name",
							packageName),
							packageName);
		}

		String normalizedName = packageName.replace('.', PackageName.kDefaultPackageSeparatorChar);

		return parseSlashSeparatedPackageName(normalizedName, false);
	}

    /**
     * allowDefaultPackage decides whether an empty segment list gives the default package or an
     * error.
     */
    private static PackageName parseSlashSeparatedPackageName(String name, boolean allowDefaultPackage)	throws InvalidPackageNameException
    {
        try
        {
            String[] packages = PackageName.separatePackages(name);
            if (packages == null || packages.length == 0)
            {
            	if (allowDefaultPackage) return kDefaultPackage;
            	
            	throw new InvalidPackageNameException(
						new FormattedLocalizableMessage(
								"Class_File_Invalid_Package_Name",
								name),
								name);            	
            }
            else
                return new PackageName(name, packages);
        }
        catch(InvalidIdentifierException e)
        {
            // Identifier errors are rethrown as package-name errors quoting the whole name.
            throw new InvalidPackageNameException(
                new FormattedLocalizableMessage(
                    "Class_File_Invalid_Package_Name",
                    name),
                name);
        }
    }
    
    
    public static String[] separatePackages(String name)
        throws InvalidIdentifierException
    {
        List<String> results = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(name, kDefaultPackageSeparator, true);
        // Starting as if just after a separator rejects a leading "/", and with the final check
        // also the empty string. "java/lang" gives {"java","lang"}, while "/java", "java//lang"
        // and "java/" all throw.
        boolean lastWasSeparator = true;
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            if (token.equals(kDefaultPackageSeparator))
            {
                if ( lastWasSeparator )
                {
                    throw new InvalidIdentifierException(
                        new SimpleLocalizableMessage("Class_File_Empty_Identifier"), name);
                }
                else
                {
                    lastWasSeparator = true;
                }
            }
            else
            {
	            // Each segment is validated on its own before it is kept.
	            ClassFileValidationUtilities.validateSimpleJavaIdentifier(token);    			
                results.add(token);
            	lastWasSeparator = false;
            }
        }
        if ( lastWasSeparator )
        {
            throw new InvalidIdentifierException(
                new SimpleLocalizableMessage("Class_File_Empty_Identifier"), name);
        }
        return results.toArray(new String[results.size()]);
    }    
    
}
