/*
 * Recognizes agent metric paths of the business segment tree and pulls the process, transaction or
 * component name out of them. Such a path runs Business Segment, BusinessProcess and a process
 * name, and may continue with BusinessTransaction and a name, then BusinessTransactionComponent
 * and a name. One compiled pattern, built from the segment-name constants, decides whether a path
 * is well formed. An instance checks its path once in the constructor, while the static getters
 * check on every call. Static builders go the other way and assemble such paths from names, and
 * the specifier classes read these constants to build their own patterns.
 */
package com.dorratra.introscope.application.common.business;

import com.dorratra.introscope.application.common.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Analyzes a business resource to determine the largest business segment being represented.
 */
public final class BusinessSegmentInquisitor {
    
    // segment names for business agent metrics
    public static final String kBusinessSegmentConst         
        = "Business Segment";
    
    public static final String kBusinessProcessSegmentConst  
        = "BusinessProcess";
    
    public static final String kBusinessTransactionSegmentConst 
        = "BusinessTransaction";
    
    public static final String kBusinessTransactionComponentSegmentConst 
        = "BusinessTransactionComponent";
    
    /**
     * Assigned only after the path has passed the pattern, so every constructed instance holds a
     * well-formed business path.
     */
    private final AgentMetricPrefix fResource;
    private final Matcher fMatcher;
    /**
     * Always true in a constructed instance, because a false result throws before construction
     * finishes.
     */
    private final boolean fMatches;
    
    
    /**
     * One name value is one or more characters other than a pipe or a colon, so a value can never
     * span two segments.
     */
    public static final String kAnyBusinessSegmentValuePatternRegex 
        = "[^\\|:]+";

    /**
     * Regex text for the fixed first two pieces, with \| matching a literal pipe between them.
     */
    private static final String kBusinessProcessPrefixConst 
        = kBusinessSegmentConst + "\\|" + kBusinessProcessSegmentConst; 
    
    
    /**
     * Three pieces, e.g. Business Segment|BusinessProcess|Orders; the name part cannot contain a
     * pipe, so no deeper path fits it in full.
     */
    public static final String kAllBusinessProcessPatternRegex
        = kBusinessProcessPrefixConst + "\\|" + kAnyBusinessSegmentValuePatternRegex;

    /**
     * Five pieces: the process prefix and name, then BusinessTransaction and a transaction name.
     */
    public static final String kAllBusinessTransactionPatternRegex
        = kBusinessProcessPrefixConst + "\\|" + kAnyBusinessSegmentValuePatternRegex 
                                      + "\\|" + kBusinessTransactionSegmentConst
                                      + "\\|" + kAnyBusinessSegmentValuePatternRegex;
    
    /**
     * Seven pieces, adding BusinessTransactionComponent and a component name after the
     * transaction.
     */
    public static final String kAllBusinessTransactionComponentPatternRegex
        = kBusinessProcessPrefixConst + "\\|" + kAnyBusinessSegmentValuePatternRegex 
                                      + "\\|" + kBusinessTransactionSegmentConst
                                      + "\\|" + kAnyBusinessSegmentValuePatternRegex
                                      + "\\|" + kBusinessTransactionComponentSegmentConst
                                      + "\\|" + kAnyBusinessSegmentValuePatternRegex;

    /**
     * Alternation of the three depths; alternation binds loosest, so the ungrouped first
     * alternative is still a whole branch. With matches(), a five-piece path fails the first
     * branch in full and is accepted by the second, while a four-piece path ending in
     * BusinessTransaction fits no branch and is rejected.
     */
    public static final String kAllBusinessSegmentPatternRegex
        = kAllBusinessProcessPatternRegex 
        + "|(" + kAllBusinessTransactionPatternRegex + ")"
        + "|(" + kAllBusinessTransactionComponentPatternRegex + ")";
    
    /**
     * Compiled once and shared; Pattern is immutable and each call makes its own Matcher.
     */
    private static final Pattern kBusinessAllSegmentPathPattern 
        = Pattern.compile(kAllBusinessSegmentPatternRegex);
        
    /**
     * Rejects a null resource up front with IllegalArgumentException, then requires the whole path
     * URL to match one of the three depths.
     */
    public BusinessSegmentInquisitor(final AgentMetricPrefix resource) throws BadlyFormedNameException {
        if (resource == null) {
            throw new IllegalArgumentException();
        }
        
        // initialize the instance of the matcher for this path
        fMatcher = kBusinessAllSegmentPathPattern.matcher(resource.getPathURL());
        fMatches = fMatcher.matches();
        
        // Is this well-formed in this context?
        if (!fMatches) {
            // Thrown before fResource is assigned, so no instance exists for a malformed path.
            throw new BadlyFormedNameException();
        }
        fResource = resource;
    }
    
    /**
     * Validates the raw string first and only then parses it into an AgentMetricPrefix, which may
     * itself throw BadlyFormedNameException.
     */
    public BusinessSegmentInquisitor(final String pathString) throws BadlyFormedNameException {
        // initialize the instance of the matcher for this path
        fMatcher = kBusinessAllSegmentPathPattern.matcher(pathString);
        fMatches = fMatcher.matches();
        
        // Is this well-formed in this context?
        if (!fMatches) {
            throw new BadlyFormedNameException();
        }
        fResource = AgentMetricPrefix.getAgentMetricPrefix(pathString);
    }

    
    /**
     * Reads index 2 only after containsBusinessProcess confirms more than two segments; otherwise
     * BusinessSegmentUnavailableException is thrown.
     */
    public String getBusinessProcessName() throws BusinessSegmentUnavailableException {
        if (containsBusinessProcess()) {
            return fResource.getSegment(2);
        }
        throw new BusinessSegmentUnavailableException();
    }
    
    /**
     * Same check-then-read at index 4, using the static helper on fResource; a three-piece process
     * path leaves the transaction unavailable.
     */
    public String getBusinessTransactionName() throws BusinessSegmentUnavailableException {
        if (containsBusinessTransaction(fResource)) {
            return fResource.getSegment(4);
        }
        throw new BusinessSegmentUnavailableException();
    }
    
    /**
     * Index 6 holds the component name; a transaction-depth path makes this throw
     * BusinessSegmentUnavailableException.
     */
    public String getBusinessTransactionComponentName() throws BusinessSegmentUnavailableException {
        if (containsBusinessTransactionComponent(fResource)) {
            return fResource.getSegment(6);
        }
        throw new BusinessSegmentUnavailableException();
    }

    /**
     * Each threshold equals the index its getter reads, so a true result means getSegment for that
     * index has a segment to return.
     */
    public boolean containsBusinessProcess() {
        if (fResource.getSegmentCount() > 2) {
            return true;
        }
        return false;
    }

    public boolean containsBusinessTransaction() {
        if (fResource.getSegmentCount() > 4) {
            return true;
        }
        return false;
    }
    
    public boolean containsBusinessTransactionComponent() {
        if (fResource.getSegmentCount() > 6) {
            return true;
        }
        return false;
    }

    /**
     * Static counterparts of the instance checks, taking the prefix as an argument so the static
     * getters can use them without an instance.
     */
    private static boolean containsBusinessProcess(final AgentMetricPrefix resource) {
        if (resource.getSegmentCount() > 2) {
            return true;
        }
        return false;
    }

    private static boolean containsBusinessTransaction(final AgentMetricPrefix resource) {
        if (resource.getSegmentCount() > 4) {
            return true;
        }
        return false;
    }

    private static boolean containsBusinessTransactionComponent(final AgentMetricPrefix resource) {
        if (resource.getSegmentCount() > 6) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the constructor, validates on each call and raises no IllegalArgumentException. A
     * null resource fails at getPathURL with NullPointerException, and a path that matches but is
     * too short falls through to the final throw.
     */
    public static String getBusinessProcessName(final AgentMetricPrefix resource)
        throws BadlyFormedNameException, BusinessSegmentUnavailableException {
        
        // initialize the matcher for this path
        Matcher matcher = kBusinessAllSegmentPathPattern.matcher(resource.getPathURL());
        if (matcher.matches()) {
            if (containsBusinessProcess(resource)) {
                // the business process name is segment 2 of the path
                return resource.getSegment(2);
            }
        } else {
            // Is this well-formed in this context?
            throw new BadlyFormedNameException();
        }
        // Reached only when the path is well formed but lacks the requested depth.
        throw new BusinessSegmentUnavailableException();
    }
    
    /**
     * E.g. Business Segment|BusinessProcess|Orders matches the pattern but has nothing past index
     * 2, so this throws BusinessSegmentUnavailableException rather than BadlyFormedNameException.
     * The malformed case carries a localized message that includes the path.
     */
    public static String getBusinessTransactionName(final AgentMetricPrefix resource)
    throws BadlyFormedNameException, BusinessSegmentUnavailableException {
        // initialize the matcher for this path
        Matcher matcher = kBusinessAllSegmentPathPattern.matcher(resource.getPathURL());
        if (matcher.matches()) {
            if (containsBusinessTransaction(resource)) {
                return resource.getSegment(4);
            }
        } else {
            // Is this well-formed in this context?
            throw new BadlyFormedNameException(Messages.getString("BusinessSegmentInquisitor.BadlyFormedNameError_Log", resource.getPathURL())); //$NON-NLS-1$
        }
        throw new BusinessSegmentUnavailableException();
    }

    /**
     * Same flow at component depth, with its own message key for malformed paths.
     */
    public static String getBusinessTransactionComponentName(final AgentMetricPrefix resource)
    throws BadlyFormedNameException, BusinessSegmentUnavailableException {
        // initialize the matcher for this path
        Matcher matcher = kBusinessAllSegmentPathPattern.matcher(resource.getPathURL());
        if (matcher.matches()) {
            if (containsBusinessTransactionComponent(resource)) {
                return resource.getSegment(6);
            }
        } else {
            // Is this well-formed in this context?
            throw new BadlyFormedNameException(Messages.getString("BusinessSegmentInquisitor.BadlyFormedComponentNameError_Log", resource.getPathURL())); //$NON-NLS-1$
        }
        throw new BusinessSegmentUnavailableException();
    }
            
    /**
     * Joins with a plain pipe because this builds a path, not a regex. The name is appended as
     * given, so a pipe inside it would read as extra segments, and a null name is appended by
     * StringBuilder as the text null.
     */
    public static AgentMetricPrefix getBusinessProcessResource(final String bizProcessName) {
        try {
            StringBuilder builder = new StringBuilder(kBusinessSegmentConst);
            builder.append("|");
            builder.append(kBusinessProcessSegmentConst);
            builder.append("|");
            builder.append(bizProcessName);
            // getAgentMetricPrefix declares BadlyFormedNameException, which is turned into the
            // unchecked UnexpectedExceptionError so callers need not handle it.
            return AgentMetricPrefix.getAgentMetricPrefix(builder.toString());
        } catch(BadlyFormedNameException e) {
            // not expected to happen
            throw new UnexpectedExceptionError();
        }
    }
    
    /**
     * Builds the five-piece transaction path in the same way, with the same raw appending of
     * names.
     */
    public static AgentMetricPrefix getBusinessTransactionResource(final String bizProcessName, final String bizTransName) {
        try {
            StringBuilder builder = new StringBuilder(kBusinessSegmentConst);
            builder.append("|");
            builder.append(kBusinessProcessSegmentConst);
            builder.append("|");
            builder.append(bizProcessName);
            builder.append("|");
            builder.append(kBusinessTransactionSegmentConst);
            builder.append("|");
            builder.append(bizTransName);
            return AgentMetricPrefix.getAgentMetricPrefix(builder.toString());
        } catch(BadlyFormedNameException e) {
            // not expected to happen
            throw new UnexpectedExceptionError();
        }
    }
    
    /**
     * Builds the seven-piece component path; the three names land at the indexes 2, 4 and 6 that
     * the getters read.
     */
    public static AgentMetricPrefix getBusinessTransactionComponentResource(final String bizProcessName, final String bizTransName,
        final String bizTransCompName) {
        try {
            StringBuilder builder = new StringBuilder(kBusinessSegmentConst);
            builder.append("|");
            builder.append(kBusinessProcessSegmentConst);
            builder.append("|");
            builder.append(bizProcessName);
            builder.append("|");
            builder.append(kBusinessTransactionSegmentConst);
            builder.append("|");
            builder.append(bizTransName);
            builder.append("|");
            builder.append(kBusinessTransactionComponentSegmentConst);
            builder.append("|");
            builder.append(bizTransCompName);
            return AgentMetricPrefix.getAgentMetricPrefix(builder.toString());
        } catch(BadlyFormedNameException e) {
            // not expected to happen
            throw new UnexpectedExceptionError();
        }
    }
    
    /**
     * Runs the static getters on one sample path per depth and prints the names found; each sample
     * is written to fit the pattern at its own depth.
     */
    public static void main(String[] args) {
        
        String kSampleBusinessProcessStr 
            = "Business Segment|BusinessProcess|sampleBusinessProcess";//$NON-NLS-1$

        String kSampleBusinessTransactionStr 
            = "Business Segment|BusinessProcess|sampleBusinessProcess|BusinessTransaction|sampleBusinessTransaction";//$NON-NLS-1$

        String kSampleBusinessTransactionCompStr 
            = "Business Segment|BusinessProcess|sampleBusinessProcess|" //$NON-NLS-1$
            + "BusinessTransaction|sampleBusinessTransaction|" //$NON-NLS-1$
            + "BusinessTransactionComponent|sampleBussinessTransactionComp"; //$NON-NLS-1$
        
        // All three prints share one try, so a failure on any sample stops the ones after it.
        try {
            System.out.println("Business process path: " //$NON-NLS-1$
                + "BP= " + getBusinessProcessName(AgentMetricPrefix.getAgentMetricPrefix(kSampleBusinessProcessStr))); //$NON-NLS-1$
    
            System.out.println("Business transaction path: " //$NON-NLS-1$
                + "BP= " + getBusinessProcessName(AgentMetricPrefix.getAgentMetricPrefix(kSampleBusinessTransactionStr)) //$NON-NLS-1$
                + " BT= " + getBusinessTransactionName(AgentMetricPrefix.getAgentMetricPrefix(kSampleBusinessTransactionStr))); //$NON-NLS-1$

            System.out.println("Business transaction component path: " //$NON-NLS-1$
                + "BP= " + getBusinessProcessName(AgentMetricPrefix.getAgentMetricPrefix(kSampleBusinessTransactionCompStr)) //$NON-NLS-1$
                + " BT= " + getBusinessTransactionName(AgentMetricPrefix.getAgentMetricPrefix(kSampleBusinessTransactionCompStr)) //$NON-NLS-1$
                + " BTC= " + getBusinessTransactionComponentName(AgentMetricPrefix.getAgentMetricPrefix(kSampleBusinessTransactionCompStr))); //$NON-NLS-1$
        } catch (BadlyFormedNameException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (BusinessSegmentUnavailableException e) {
            e.printStackTrace();
        }
    }
    
    

}
