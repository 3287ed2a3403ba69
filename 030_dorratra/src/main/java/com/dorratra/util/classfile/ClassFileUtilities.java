package com.dorratra.util.classfile;

/**
 * Comparisons of class file names that allow one side to say less than the other.
 */
public abstract class ClassFileUtilities
{
    /**
     * Compares two class names. When both name a container the containers must agree too;
     * otherwise the package and name decide, so a name given without its container matches the
     * class in any container.
     *
     * @param pattern the name given by a directive or a rule
     * @param candidate the name of the class at hand
     */
    public static boolean looselyMatches(IClassName pattern, IClassName candidate)
    {
        if (pattern == null || candidate == null)
        {
            return pattern == candidate;
        }
        String patternName = pattern.getContainerAndPackageAndNameString();
        String candidateName = candidate.getContainerAndPackageAndNameString();
        if (NameUtilities.findContainerEndIndex(patternName) > 0
            && NameUtilities.findContainerEndIndex(candidateName) > 0)
        {
            return patternName.equals(candidateName);
        }
        return pattern.getPackageAndNameString().equals(candidate.getPackageAndNameString());
    }

    /**
     * Compares two method names. The names must be equal; a pattern given without a signature
     * matches every overload, and one given with a signature only the method with that signature.
     *
     * @param pattern the name given by a directive or a rule
     * @param candidate the name of the method at hand
     */
    public static boolean looselyMatches(IMethodName pattern, IMethodName candidate)
    {
        if (pattern == null || candidate == null)
        {
            return pattern == candidate;
        }
        if (!pattern.getNameString().equals(candidate.getNameString()))
        {
            return false;
        }
        if (!pattern.hasSignature())
        {
            return true;
        }
        return candidate.hasSignature() && pattern.getSignature().equals(candidate.getSignature());
    }

    /**
     * Gives a full class or package name in the form the class and package skip lists hold: the
     * container part, if any, is dropped and the name is put in class file form.
     */
    public static String filterForClasses(String name)
    {
        String normalizedName = NameUtilities.normalizeClassName(name);
        int containerEnd = NameUtilities.findContainerEndIndex(normalizedName);
        return containerEnd > 0 ? normalizedName.substring(containerEnd + 1) : normalizedName;
    }
}
