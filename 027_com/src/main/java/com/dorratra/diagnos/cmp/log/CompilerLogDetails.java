package com.dorratra.diagnos.cmp.log;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to transfer some of the CompilerLog entries as object with more fields. This is the bean
 * used to store all the details.
 */
public class CompilerLogDetails
{
    public final static String kNormalMessageForClass               = "Normal Processing class";

    public final static String kNormalMessageForModeledClass        = "Normal Processing Modelled Class";

    public final static String kNormalMessageForModeledClassAndMethod = "Normal Processing Modelled Class and Modelled Method";

    /**
     * Same text as kNormalMessageForClass, so a reader of the message alone cannot tell the two
     * apart.
     */
    public final static String kNormalMessageForMatchingClass       = "Normal Processing class";

    public final static String kNormalMessageForModeledMethod       = "Normal Processing Modelled Method";

    public final static String kSkippingBootstrapClass              = "Skipping bootstrap class";

    public final static String kSkippingEmptyNameClass              = "Skipping class with null name";

    // return character to be used
    private final static String kReturn                             = "\n";

    // no skip reason
    public final static int kNoSkip                               = 0;

    /**
     * Skip cause codes. isSkip treats any value above kNoSkip as a skip, and so does a combination
     * such as kSkipContainer | kSkipPackage = 20.
     */
    public final static int kSkipClasses                          = 1;

    // filter for classes
    public final static int kSkipFilterForClasses                 = 2;

    // bitwise mapping:
    // containers
    public final static int kSkipContainer                        = 4;

    public final static int kSkipContainerPrefix                  = 8;

    // class packages
    public final static int kSkipPackage                          = 16;

    public final static int kSkipFilterForClassPackage            = 32;

    public final static int kSkipPackagePrefix                    = 64;

    // bitwise, class matchers
    public final static int kSkipAllClassMatcher                  = 128;

    public final static int kSkipAnnotationClassMatcher           = 256;

    public final static int kSkipCorbaClassMatcher                = 512;

    public final static int kSkipExactClassMatcher                = 1024;

    public final static int kSkipGlobClassMatcher                 = 2048;

    public final static int kSkipInheritedClassMatcher            = 4096;

    // bitwise, methods
    public final static int kSkipMethodAllExceptContructorMatches = 8192;

    public final static int kSkipAnnotationMethosMatcher          = 16384;

    public final static int kSkipComplexMethodMatcher             = 32768;

    public final static int kSkipInstanceContructorMatcher        = 65536;

    public final static int kSkipNamedMethodMatcher               = 131072;

    public final static int kSkipRemoteMethodMatcher              = 262144;

    public final static int kSkipBootstrapClass                   = 524488;

    public final static int kSkipStaticMethodMatcher              = 1048576;

    // Glob Method Matcher
    public final static int kSkipGlobMethodMatcher                = 2097152;

    // skip reasons that are special:
    public final static String kCommentAnnotationClassMatcher       = "DGAnnotationClassMatcher detected the annotation name as annotation in the modelled class";

    /**
     * Shared mutable instance returned by getNullObject and by
     * CompilerLogDetailsSession.endSession when no session is active. Setters called on it change
     * what every holder sees.
     */
    public final static CompilerLogDetails kNullLogDetails = new CompilerLogDetails();

    // placeholder log details returned when no session is active
    public final static CompilerLogDetails kSinkLogDetails = new CompilerLogDetails();

    // normalized class name
    private String fNormalizedClassName;

    private String fGenericMessage;

    // the date of creation of this object
    private Date   fCreationTime = new Date();

    private String fClassName;

    // the method being processed
    private String fMethodName;

    /**
     * Starts as kNoSkip, so isSkip stays false until setSkipCause is given a positive value.
     */
    private int    fSkipCause    = kNoSkip;

    // the following fields are used for the skip matchers
    private String fContainerName;

    private String fContainerPrefix;

    private String fClassPackage;

    private String kFilterForClasses;

    private String kFilterForClassPackage;

    private String kPackagePrefix;

    private Boolean fCheckClass;

    private String fAnnotationClassName;

    private IClassName fExactMatchPattern;

    private IMethodName fMethodMatchName;

    private IClassName fInheritedClassName;

    private String fComment;

    // corba skip strings
    private String fCorbaName;

    // empty constructor
    CompilerLogDetails()
    {
    }

    // constructor for classes
    CompilerLogDetails( final String aClassName,
        final String aMessage )
    {
        this();
        this.fClassName = aClassName;
        this.fGenericMessage = aMessage;
    }

    // constructor for classes and methods
    CompilerLogDetails( final String aClassName,
        final String aMethod,
        final String aMessage )
    {
        // Chains through the two-argument constructor to this(), so fCreationTime is set exactly
        // once.
        this( aClassName, aMessage );
        this.fMethodName = aMethod;
    }

    /**
     * Returns the shared kNullLogDetails, not a fresh object.
     */
    public static CompilerLogDetails getNullObject()
    {
        return kNullLogDetails;
    }

    /**
     * Only the class, method and generic message are included. A null field prints as the text
     * "null", e.g. "fClassName: a.B\nfMethodName: null\nfGenericMessage: Normal Processing
     * class\n".
     */
    public String getDetailsString()
    {

        StringBuilder result = new StringBuilder();

        result.append( "fClassName: " ).append( this.fClassName ).append( kReturn );
        result.append( "fMethodName: " ).append( this.fMethodName ).append( kReturn );
        result.append( "fGenericMessage: " ).append( this.fGenericMessage ).append( kReturn );

        return result.toString();

    }

    public void setNormalizedClassName( final String aNormalizedClassName )
    {
        this.fNormalizedClassName = aNormalizedClassName;
    }

    public String getNormalizedClassName()
    {
        return this.fNormalizedClassName;
    }

    public void setSkipCause( final int aSkipCause )
    {
        this.fSkipCause = aSkipCause;
    }

    public void setContainerName( final String aContainerName )
    {
        this.fContainerName = aContainerName;
    }

    public void setContainerPrefix( final String aContainerPrefix )
    {
        this.fContainerPrefix = aContainerPrefix;
    }

    public void setClassPackage( final String aClassPackage )
    {
        this.fClassPackage = aClassPackage;
    }

    public void setFilterForClasses( final String aFilterForClasses )
    {
        this.kFilterForClasses = aFilterForClasses;
    }

    public void setFilterForClassPackage( final String aFilterForClassPackage )
    {
        this.kFilterForClassPackage = aFilterForClassPackage;
    }

    public void setPackagePrefix( final String aPackagePrefix )
    {
        this.kPackagePrefix = aPackagePrefix;
    }

    public void setCheckClassAlso( final Boolean aCheckClassAlso )
    {
        this.fCheckClass = aCheckClassAlso;
    }

    public void setAnnotationName( final String string )
    {
        this.fAnnotationClassName = string;
    }

    public void setComment( final String aComment )
    {
        this.fComment = aComment;
    }

    public void setCorbaName( String aCorbaName )
    {
        this.fCorbaName = aCorbaName;
    }

    public void setExactClassMatcherPattern( final IClassName aPattern )
    {
        this.fExactMatchPattern = aPattern;
    }

    public void setInheritedClassName( final IClassName aName )
    {
        this.fInheritedClassName = aName;
    }

    public String getClassName()
    {
        return this.fClassName;
    }

    public void setMethodMatchName( final IMethodName aMethodName )
    {
        this.fMethodMatchName = aMethodName;
    }

    /**
     * Negative causes count as not skipped, the same as kNoSkip.
     */
    public boolean isSkip()
    {
        if ( this.fSkipCause > kNoSkip )
        {
            return true;
        }

        return false;
    }

    public String getMethodName()
    {
        return this.fMethodName;
    }

    public int getSkipCause()
    {
        return this.fSkipCause;
    }

    /**
     * Returns the internal Date itself, so a caller that changes it changes this object's creation
     * time.
     */
    public Date getCreationTime()
    {
        return this.fCreationTime;
    }

    /**
     * Builds a new HashMap on each call, with only the non-null matcher fields keyed by readable
     * labels. HashMap gives no iteration order, so the printed order may vary.
     */
    public Map getDetails()
    {
        Map result = new HashMap();

        if ( this.fNormalizedClassName != null )
        {
            result.put( "Normalized Class Name", this.fNormalizedClassName );
        }
        if ( this.fContainerName != null )
        {
            result.put( "Container Name from directives", this.fContainerName );
        }
        if ( this.fContainerPrefix != null )
        {
            result.put( "Container prefix from directives", this.fContainerPrefix );
        }
        if ( this.fClassPackage != null )
        {
            result.put( "Class Package from directives", this.fClassPackage );
        }
        if ( this.kFilterForClasses != null )
        {
            result.put( "Filter for classes from directives", this.kFilterForClasses );
        }
        if ( this.kFilterForClassPackage != null )
        {
            result.put( "Filter for class package from directives", this.kFilterForClassPackage );
        }
        if ( this.kFilterForClassPackage != null )
        {
            result.put( "Filter for class package from directives", this.kFilterForClassPackage );
        }
        if ( this.kFilterForClassPackage != null )
        {
            result.put( "Filter for class package from directives", this.kFilterForClassPackage );
        }
        if ( this.kPackagePrefix != null )
        {
            result.put( "Package prefix from directives", this.kPackagePrefix );
        }
        if ( this.fAnnotationClassName != null )
        {
            result.put( "Annotation class name from directives", this.fAnnotationClassName );
        }
        if ( this.fCorbaName != null )
        {
            result.put( "Corba class name", this.fCorbaName );
        }
        if ( this.fExactMatchPattern != null )
        {
            result.put( "Class name pattern matched", this.fExactMatchPattern.getReflectionFriendlyQualifiedNameString() );
        }
        if ( this.fMethodMatchName != null )
        {
            result.put( "Method name pattern matched", this.fMethodMatchName.getNameAndSignatureString() );
        }
        if ( this.fInheritedClassName != null )
        {
            result.put( "Class name that class inherit from", this.fInheritedClassName.getReflectionFriendlyQualifiedNameString() );
        }

        return result;
    }

    /**
     * Logs a new details object straight away, without touching the current session. A null
     * targetLog throws NullPointerException.
     */
    public static void logImmediately( final ICompilerLog targetLog,
        final String aClassName,
        final String aMethodName,
        final String aMessage,
        final int aSkipCause )
    {
        CompilerLogDetails details = new CompilerLogDetails( aClassName, aMethodName, aMessage );
        details.setSkipCause( aSkipCause );
        targetLog.ICompilerLog_logDetails( details );
    }
}
