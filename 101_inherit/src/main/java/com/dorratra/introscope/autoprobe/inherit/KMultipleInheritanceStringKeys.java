/*
 * Holds the lookup keys for the extension's localized messages, used by MultipleInheritanceHandler
 * for its status notices and by InheritanceVersionPrinter for the extension's long and short
 * names.
 */
package com.dorratra.introscope.autoprobe.inherit;

public abstract class KMultipleInheritanceStringKeys
{
    public static final String kMultipleInheritanceDisabled = "Multiple_Inheritance_Disabled";
    public static final String kMultipleInheritanceEnabled = "Multiple_Inheritance_Enabled";
    public static final String kMissingDirective = "Missing_Directive_Message";
    public static final String kDirectiveLogged = "Directive_Being_Logged_Message";
    public static final String kNoTracerGroup = "No_Tracer_Group_Message";
    public static final String kExtensionName = "Inheritance_Extension";
    public static final String kExtensionShortName = "Inheritance";
    
}//end KMultipleInheritanceStringKeys
