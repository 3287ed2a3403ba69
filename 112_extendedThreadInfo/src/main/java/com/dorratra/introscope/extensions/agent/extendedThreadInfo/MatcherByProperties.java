/*
 * Holds a set of regular expressions and answers whether a string matches any one of them as a
 * whole. The constructors and changeSettings compile the given strings into a Pattern array and a
 * parallel array of reusable Matchers. A syntax error in any string is reported to the feedback
 * channel and that entry is skipped. equals and hashCode rest on the raw pattern strings rather
 * than the compiled ones, and match walks the shared matchers in order.
 */
package com.dorratra.introscope.extensions.agent.extendedThreadInfo;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/*
 * Class creating matchers for each thread
 */
public class MatcherByProperties {


    /*
     * calculate the hash from an array of objects
     */
    private static int hashCode(Object[] array) {
        // Same 31-based scheme as Arrays.hashCode: {"a"} gives 31*1+97 = 128, an empty array gives
        // 1 and null gives 0.
        final int prime = 31;
        if (array == null) {
            return 0;
        }
        int result = 1;
        for (int i = 0; i < array.length; i++) {
            result = prime * result + ((array[i] == null) ? 0 : array[i].hashCode());
        }
        return result;
    }

    /**
     * Raw strings as given, kept by reference rather than copied. The array starts empty and
     * becomes null after recycle until new non-empty input arrives.
     */
    private String []                 originalValues = new String[0];
    private java.util.regex.Pattern[] patterns       = null;
    /**
     * One Matcher per successfully compiled pattern, created once and reset for each tested value.
     * It stays null when nothing compiled, which makes match return false.
     */
    private java.util.regex.Matcher[] matchers       = null;
    
    private Module                    module         = new Module(getClass().getSimpleName());

    private IModuleFeedbackChannel    feedbackChannel;
    
    public MatcherByProperties(IModuleFeedbackChannel feedback) {
        initData(feedback,(String[]) null);
    }
    
    public MatcherByProperties(IModuleFeedbackChannel feedback,String[] args) {
        initData(feedback,args);
    }
    
    /*
     * Initialize matchers object and parse patterns
     */
    private void initData(IModuleFeedbackChannel feedback,String[] args) {
        this.feedbackChannel = feedback;
        
        createPatternsAndMatchers(args);
    }

    /*
     * compile patterns and create matchers
     */
    private void createPatternsAndMatchers(String[] args) {
        // Null or empty input leaves the fields as they were, so an instance built without
        // patterns matches nothing.
        if (args == null || args.length <= 0) return;
        
        this.originalValues = args;
        
        List patternsList                     = new ArrayList(originalValues.length);
        java.util.regex.Pattern curPropertyPattern = null;
        for (int i = 0; i < originalValues.length; i++) {
            try {
                curPropertyPattern = java.util.regex.Pattern.compile(originalValues[i]);
                patternsList.add(curPropertyPattern);
                curPropertyPattern = null;
            } catch (PatternSyntaxException pse) {
                // A bad expression is only reported and the rest still compile, so patterns can
                // end up shorter than originalValues.
                feedbackChannel.error(module,pse.getMessage());
            }
        }
        if (patternsList.size() > 0) {
            patterns = (java.util.regex.Pattern[]) patternsList.toArray(new java.util.regex.Pattern[patternsList.size()]);
            matchers = new java.util.regex.Matcher[patterns.length];
            for (int i = 0; i < patterns.length; i++) {
                matchers[i] = patterns[i].matcher("");
            }            
        }
    }

    /*
     * get the hash for the current instance for comparaison purpose 
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Derived from originalValues alone, which keeps it consistent with equals: {"a"} gives
        // 31*1+128 = 159.
        result = prime * result + hashCode(originalValues);
        return result;
    }

    /*
     * classical input value comparaison and same class check
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MatcherByProperties other = (MatcherByProperties) obj;
        if (!Arrays.equals(originalValues,other.originalValues))
            return false;
        return true;
    }

    /*
     * Check that input patterns are the same than currently used
     */
    public boolean equals(String[] patterns) {
        if (this.originalValues == patterns)
            return true;

        if (this.originalValues == null)
            return false;
        if (patterns == null)
            return false;
        if (this.originalValues.getClass() != patterns.getClass())
            return false;

        if (!Arrays.equals(this.originalValues, patterns))
            return false;

        return true;
    }

    /*
     * change current used patterns with input ones when different
     */
    public void changeSettings(String[] args) {
        // Arrays.equals compares element by element, so an equal but distinct array keeps the
        // compiled matchers in place.
        if (Arrays.equals(args, originalValues)) return;
        
        // Clearing first means that null or empty new input leaves no patterns at all, and match
        // then returns false.
        recycle();
        
        createPatternsAndMatchers(args);
    }

    /*
     * clean references to old values and patterns not used anymore
     */
    private void recycle() {
        this.originalValues = null;
        this.patterns       = null;
        this.matchers       = null;
    }
    
    /*
     * Check if the input value match one of the pattern defined
     */
    public boolean match(String value) {
        boolean matchFound = false;
        if (matchers == null) {
            return matchFound;
        }
        
        if (value == null) {
            return matchFound;
        }

        // Stops at the first pattern whose matches() succeeds on the whole value, so "abc" matches
        // "a.*" but not "b". Every call resets the same Matcher objects, so calls on one instance
        // must not overlap across threads.
        for (int i = 0; i < matchers.length && matchFound == false; i++) {
            matchers[i].reset(value);
            matchFound = matchers[i].matches();
        }
        return matchFound;
    }
}
