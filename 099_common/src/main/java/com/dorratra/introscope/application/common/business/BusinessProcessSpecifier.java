/*
 * Builds regex-based specifiers that select agent metric paths belonging to business processes,
 * either one named process or any process. Each specifier hands its pattern string to
 * RegExSpecifier, and matching and pattern lookup are passed straight to that parent through
 * matches and getPatternString. Equality is decided by the pattern string alone.
 */
package com.dorratra.introscope.application.common.business;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.RegExSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.util.exception.UnexpectedExceptionError;

public class BusinessProcessSpecifier extends RegExSpecifier implements IAgentMetricPrefixSpecifier {

    public BusinessProcessSpecifier() {
        super();
    }
        
    /**
     * Private, so every instance other than the no-argument one is made from a pattern built by
     * getRegexForBusinessProcess or taken from BusinessSegmentInquisitor.
     */
    private BusinessProcessSpecifier(final String regEx) throws InvalidRegexException {
        super(regEx);
    }

    public static BusinessProcessSpecifier getBusinessProcessSpecifier(
            final String bizProcessName) throws InvalidRegexException {
        return new BusinessProcessSpecifier(getRegexForBusinessProcess(bizProcessName));
    } 
    
    public static BusinessProcessSpecifier getMatchAnyBusinessProcessSpecifier() {
        // The constant is fixed text, so InvalidRegexException is rewrapped as the unchecked
        // UnexpectedExceptionError instead of being declared to callers.
        try {
            return new BusinessProcessSpecifier(BusinessSegmentInquisitor.kAllBusinessProcessPatternRegex);
        }catch(InvalidRegexException e) {
            // This should never happen for a predefined well-formed regular expression
            throw new UnexpectedExceptionError();
        }
    }
        
    public boolean matchesAgentMetricPrefix(AgentMetricPrefix path) {
        return matches(path);
    }

    public String getPathSpecifierURL() {
        return getPatternString();
    }
    
    /**
     * Joins Business Segment, BusinessProcess and the name with \| in regex form, which matches a
     * literal pipe. Only the caller's name passes through convertClearTextToRegExp. Unlike
     * kAllBusinessProcessPatternRegex, the third piece is pinned to that one name.
     */
    static public String getRegexForBusinessProcess(final String name) {
        RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder();
        
        regexBuilder.append(BusinessSegmentInquisitor.kBusinessSegmentConst);
        regexBuilder.append("\\|");
        regexBuilder.append(BusinessSegmentInquisitor.kBusinessProcessSegmentConst);
        regexBuilder.append("\\|");
        regexBuilder.append(RegularExpressionBuilder.convertClearTextToRegExp(name));
        
        return regexBuilder.toString();
    }    
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        // A null argument fails the instanceof test and yields false.
        if(! (o instanceof BusinessProcessSpecifier)) {
            return false;
        }
        
        BusinessProcessSpecifier spec = (BusinessProcessSpecifier) o;
        
        // Two specifiers built from the same process name produce the same pattern string and so
        // compare equal.
        return getPathSpecifierURL().equals(spec.getPathSpecifierURL());
    }

   
}
