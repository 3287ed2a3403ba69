/*
 * Builds regex specifiers that select business transaction paths, the five-piece level under a
 * process. A Builder takes an optional process name and an optional transaction name, a null one
 * matching any value, and the assembled pattern goes to RegExSpecifier, which does the matching. A
 * factory covers the common case of all transactions under one process or under every process.
 * Equality is decided by the pattern string.
 */
package com.dorratra.introscope.application.common.business;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.RegExSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.util.exception.UnexpectedExceptionError;

public class BusinessTransactionSpecifier extends RegExSpecifier implements IAgentMetricPrefixSpecifier {
    
    /**
     * Mutable and reusable; both names start null, meaning any value.
     */
    public static class Builder {
        private String fBizProcessName = null;  // any
        private String fBizTransName = null; // any
        
        public Builder setBusinessProcessName(final String name) {
            fBizProcessName = name;
            return this;
        }

        public Builder setBusinessTransactionName(final String name) {
            fBizTransName = name;
            return this;
        }      
        
        /**
         * Rewraps InvalidRegexException as UnexpectedExceptionError, so build throws no checked
         * exception.
         */
        public BusinessTransactionSpecifier build() {
            try {
                return new BusinessTransactionSpecifier(getRegexForBusinessTransactions(this));
            } catch (InvalidRegexException e) {
                // This should never happen for a predefined well-formed regular expression
                throw new UnexpectedExceptionError();
            }
        }
    }

    public BusinessTransactionSpecifier() {
        super();
    }
    
    private BusinessTransactionSpecifier(final String regEx) throws InvalidRegexException {
        super(regEx);
    }
    
    /**
     * The returned pattern matches every transaction under the given process. With a null process
     * name it is kAllBusinessTransactionPatternRegex, which matches every transaction under every
     * process.
     */
    public static BusinessTransactionSpecifier getMatchAnyBusinessTransactionSpecifier(final String bizProcessName) {
        // A named process goes through the Builder, so the name is converted like any other and
        // the transaction stays as any value.
        if (bizProcessName != null) {
            return new Builder().setBusinessProcessName(bizProcessName).build();
        }
        try {
            return new BusinessTransactionSpecifier(BusinessSegmentInquisitor.kAllBusinessTransactionPatternRegex);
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
     * Emits five pieces: e.g. process Orders and transaction Checkout give Business
     * Segment\|BusinessProcess\|(converted Orders)\|BusinessTransaction\|(converted Checkout). A
     * null name becomes [^\|:]+, which matches one value with no pipe or colon.
     */
    static public String getRegexForBusinessTransactions(final Builder builder) {
        RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder();
        
        regexBuilder.append(BusinessSegmentInquisitor.kBusinessSegmentConst);
        regexBuilder.append("\\|");
        regexBuilder.append(BusinessSegmentInquisitor.kBusinessProcessSegmentConst);
        regexBuilder.append("\\|");
        regexBuilder.append(builder.fBizProcessName == null ? BusinessSegmentInquisitor.kAnyBusinessSegmentValuePatternRegex
                                                  : RegularExpressionBuilder.convertClearTextToRegExp(builder.fBizProcessName));
        regexBuilder.append("\\|");
        regexBuilder.append(BusinessSegmentInquisitor.kBusinessTransactionSegmentConst);
        regexBuilder.append("\\|");
        regexBuilder.append(builder.fBizTransName == null ? BusinessSegmentInquisitor.kAnyBusinessSegmentValuePatternRegex
            : RegularExpressionBuilder.convertClearTextToRegExp(builder.fBizTransName));
        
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
        // Null and objects of other types compare unequal.
        if(! (o instanceof BusinessTransactionSpecifier)) {
            return false;
        }
        
        BusinessTransactionSpecifier spec = (BusinessTransactionSpecifier) o;
        
        // Equal pattern strings mean equal specifiers, whichever way they were built.
        return getPathSpecifierURL().equals(spec.getPathSpecifierURL());
    }    
}
