/*
 * Builds regex specifiers that select business transaction component paths, the deepest level of
 * the business segment tree. A Builder collects optional process, transaction and component names.
 * Any name left null becomes the any-value pattern, so one Builder can pin some levels and leave
 * others open. The finished pattern string goes to RegExSpecifier, which does the matching, and
 * equality compares pattern strings.
 */
package com.dorratra.introscope.application.common.business;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.RegularExpressionBuilder;
import com.dorratra.introscope.spec.server.RegExSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentMetricPrefixSpecifier;
import com.dorratra.util.exception.UnexpectedExceptionError;

public class BusinessTransactionComponentSpecifier extends RegExSpecifier implements IAgentMetricPrefixSpecifier {

    /**
     * Mutable and reusable: setters overwrite earlier values, passing null restores any value, and
     * build can be called again to make a new specifier from the current values.
     */
    public static class Builder {
        private String fBizProcessName = null;  // any
        private String fBizTransName = null; // any
        private String fBizTransCompName = null;  // any

        public Builder setBusinessProcessName(final String name) {
            fBizProcessName = name;
            return this;
        }

        public Builder setBusinessTransactionName(final String name) {
            fBizTransName = name;
            return this;
        }

        public Builder setBusinessTransCompnentName(final String name) {
            fBizTransCompName = name;
            return this;
        }
        
        /**
         * InvalidRegexException is rewrapped as the unchecked UnexpectedExceptionError, so build
         * declares no checked exception.
         */
        public BusinessTransactionComponentSpecifier build() {
            try {
                return new BusinessTransactionComponentSpecifier(getRegexForBusinessTransactionComponents(this));
            } catch (InvalidRegexException e) {
                // This should never happen for a predefined well-formed regular expression
                throw new UnexpectedExceptionError();
            }
        }
    }
   
    public BusinessTransactionComponentSpecifier() {
        super();
    }

    private BusinessTransactionComponentSpecifier(final String regEx) throws InvalidRegexException {
        super(regEx);
    }

    /**
     * Uses the seven-piece constant, so every level is left open.
     */
    public static BusinessTransactionComponentSpecifier getMatchAnyBusinessTransactionComponentSpecifier() {
        try {
            return new BusinessTransactionComponentSpecifier(BusinessSegmentInquisitor.kAllBusinessTransactionComponentPatternRegex);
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
     * Always emits all seven pieces joined by \|, a literal pipe in regex. For example, setting
     * only the process to Orders gives Business Segment\|BusinessProcess\|(Orders after
     * convertClearTextToRegExp)\|BusinessTransaction\|[^\|:]+\|BusinessTransactionComponent\|[^\|:]+.
     */
    static public String getRegexForBusinessTransactionComponents(final Builder builder) {
        RegularExpressionBuilder regexBuilder = new RegularExpressionBuilder();

        regexBuilder.append(BusinessSegmentInquisitor.kBusinessSegmentConst);
        regexBuilder.append("\\|");
        regexBuilder.append(BusinessSegmentInquisitor.kBusinessProcessSegmentConst);
        regexBuilder.append("\\|");
        // Reads the Builder's private fields directly, which Java allows because the Builder is
        // nested in this class. A null field selects kAnyBusinessSegmentValuePatternRegex;
        // otherwise the name is converted.
        regexBuilder.append(builder.fBizProcessName == null ? BusinessSegmentInquisitor.kAnyBusinessSegmentValuePatternRegex
                : RegularExpressionBuilder.convertClearTextToRegExp(builder.fBizProcessName));
        regexBuilder.append("\\|");
        regexBuilder.append(BusinessSegmentInquisitor.kBusinessTransactionSegmentConst);
        regexBuilder.append("\\|");
        regexBuilder.append(builder.fBizTransName == null ? BusinessSegmentInquisitor.kAnyBusinessSegmentValuePatternRegex
                : RegularExpressionBuilder.convertClearTextToRegExp(builder.fBizTransName));
        regexBuilder.append("\\|");
        regexBuilder.append(BusinessSegmentInquisitor.kBusinessTransactionComponentSegmentConst);
        regexBuilder.append("\\|");
        regexBuilder.append(builder.fBizTransCompName == null ? BusinessSegmentInquisitor.kAnyBusinessSegmentValuePatternRegex
                : RegularExpressionBuilder.convertClearTextToRegExp(builder.fBizTransCompName));

        return regexBuilder.toString();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Null and any object that is not this type compare unequal.
        if(! (o instanceof BusinessTransactionComponentSpecifier)) {
            return false;
        }

        BusinessTransactionComponentSpecifier spec = (BusinessTransactionComponentSpecifier) o;

        // Two Builders with the same names set yield equal specifiers.
        return getPathSpecifierURL().equals(spec.getPathSpecifierURL());
    }
}
