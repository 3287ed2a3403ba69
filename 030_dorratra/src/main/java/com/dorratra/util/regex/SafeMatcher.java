package com.dorratra.util.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to build more secure Matcher objects.
 * Matchers which do not limit the amount of work they do can be subjected to a 
 * "catastrophic backtrack" attack.
 */
public class SafeMatcher {
    /**
     * Gets a {@link Matcher} for a regular expression and a limit of timeout time.
     * The limit is checked on <i>every</i> read op, so an exception is only thrown
     * on the first read op after the timeout has passed.
     * 
     * Returned Matcher is appropriately limited.
     * 
     * Has order {@link Pattern#matcher(CharSequence)} overhead, plus a few object allocations.
     * 
     * @param stringToMatch CharSequence to match, and to be searched (possibly multiple times) against
     * @param regularExpressionPattern Pattern, or parsed regular expression which <code>stringToMatch</code> will be matched against 
     * @param timeoutMillis Number of milliseconds before matching will time out and result in an exception
     * @return {@link Matcher} configured with <code>stringToMatch</code> and <code>regularExpressionPattern</code> read op timeout
     */
    public static Matcher withTimeout(String stringToMatch, Pattern regularExpressionPattern, int timeoutMillis) {
        return withTimeout(stringToMatch, regularExpressionPattern, timeoutMillis, null);
    }

    /**
     * As with {@link SafeMatcher#withTimeout(String, Pattern, int)}, but {@link RegexException} thrown
     * will have a reference to <code>source</code>
     * @param <T> type of the source object
     * @param stringToMatch
     * @param regularExpressionPattern
     * @param timeoutMillis
     * @param source An arbitrary source that can be retrieved from {@link RegexException#getOrigin(Class)}
     * @return the time limited {@link Matcher}
     */
    public static <T> Matcher withTimeout(String stringToMatch, Pattern regularExpressionPattern, int timeoutMillis, T source) {
        assert stringToMatch!=null;
        // The deadline is fixed here, when the Matcher is built. Time before the first match and
        // across every later find or reset counts against the same timeout.
        RegexOrigin<T> ro = new RegexOrigin<T>(regularExpressionPattern, stringToMatch, source);
        CharSequence c = new TimeoutLimitedCharSequence<T>(stringToMatch, ro, timeoutMillis);
        return regularExpressionPattern.matcher(c);
    }

    /**
     * Gets a {@link Matcher} for a regular expression, and a limit of read operations.
     * Returned Matcher is appropriately limited.
     * 
     * Has order {@link Pattern#matcher(CharSequence)} overhead, plus a few object allocations.
     * 
     * @param stringToMatch
     * @param regularExpressionPattern
     * @param maxReadOps
     * @return the read op limited {@link Matcher}
     */
    public static Matcher withReadOpsLimited(String stringToMatch, Pattern regularExpressionPattern, int maxReadOps) {
        return withReadOpsLimited(stringToMatch, regularExpressionPattern, maxReadOps, null);
    }
    
    /**
     * As with {@link SafeMatcher#withReadOpsLimited(String, Pattern, int)}, but {@link RegexException} thrown
     * will have a reference to <code>source</code>
     * @param <T> type of the source object
     * @param stringToMatch
     * @param regularExpressionPattern
     * @param maxReadOps
     * @param source An arbitrary source that can be retrieved from {@link RegexException#getOrigin(Class)}
     * @return the read op limited {@link Matcher}
     */
    public static <T> Matcher withReadOpsLimited(String stringToMatch, Pattern regularExpressionPattern, int maxReadOps, T source) {
        assert stringToMatch!=null;
        RegexOrigin<T> ro = new RegexOrigin<T>(regularExpressionPattern, stringToMatch, source);
        // The counter lives in this wrapper, so every find, matches and reset on the returned
        // Matcher draws on one budget for its whole life.
        CharSequence c = new ReadOpsLimitedCharSequence<T>(stringToMatch, ro, maxReadOps);
        return regularExpressionPattern.matcher(c);
    }
    

    
    /**
     * Limits by elapsed wall-clock time since the Matcher was built.
     */
    private static class TimeoutLimitedCharSequence<T> extends LimitedCharSequence<T> {
        private final long timeoutTime;
        private final long originalTimeout;

        private TimeoutLimitedCharSequence(CharSequence stringToMatch, RegexOrigin<T> origin, long timeoutMillis) {
            this(stringToMatch, origin, timeoutMillis, System.currentTimeMillis() + timeoutMillis);
        }
        
        private TimeoutLimitedCharSequence(CharSequence stringToMatch, RegexOrigin<T> origin, long timeoutMillis, long timeoutTime) {
            super(stringToMatch, origin);
            this.timeoutTime = timeoutTime;
            this.originalTimeout = timeoutMillis;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Subsequences share the same absolute deadline rather than starting a fresh timeout.
            return new TimeoutLimitedCharSequence<T>(inner.subSequence(start, end), origin, originalTimeout, timeoutTime);
        }

        void throwExceptionIfLimitReached() {
            // Only a time strictly after the deadline throws; a read at exactly timeoutTime
            // succeeds. The clock is read on every charAt.
            if(System.currentTimeMillis() > timeoutTime)
                throw new RegexException(String.format("Timeout %d ms reached", originalTimeout), origin);            
        }
    }
    
    /**
     * Limits by the number of charAt calls.
     */
    private static class ReadOpsLimitedCharSequence<T> extends LimitedCharSequence<T> {
        private final int originalLimit;
        private int readLimit;

        private ReadOpsLimitedCharSequence(CharSequence stringToMatch, RegexOrigin<T> origin, int readLimit) {
            this(stringToMatch, origin, readLimit, readLimit);
        }
        
        private ReadOpsLimitedCharSequence(CharSequence stringToMatch, RegexOrigin<T> origin, int readLimit, int originalLimit) {
            super(stringToMatch, origin);
            this.readLimit = readLimit;
            this.originalLimit = originalLimit;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // The subsequence starts with a copy of the remaining count. Reads through it do not
            // lower this instance's counter.
            return new ReadOpsLimitedCharSequence<T>(inner.subSequence(start, end), origin, readLimit, originalLimit);
        }

        void throwExceptionIfLimitReached() {
            // Decrements before testing, so maxReadOps 3 allows three charAt calls and the fourth
            // throws; 0 makes the first read throw. The counter keeps falling, so every later read
            // throws again.
            if(--readLimit<0)
                throw new RegexException(
                    String.format("Max allowed read ops, %d, reached", originalLimit), origin);            
        }
    }
    

    /**
     * Container object storing input parameters used to match
     * @param <T>
     */
    static class RegexOrigin<T> {
        private RegexOrigin(Pattern regex, String stringToMatch, T source) {
            this.regex = regex;
            this.stringToMatch = stringToMatch;
            this.source = source;
        }
        final Pattern regex;
        final String stringToMatch;
        final T source;
    }
    
    /**
     * Decorator wrapper around a CharSequence which checks a limit on every
     * {@link #charAt(int)} call and throws an exception once it is reached.
     * The limit is defined by the subclass.
     */
    private static abstract class LimitedCharSequence<T> implements CharSequence {
        final CharSequence inner;
        final RegexOrigin<T> origin;
        
        private LimitedCharSequence(CharSequence stringToMatch, RegexOrigin<T> origin) {
            this.inner = stringToMatch;
            this.origin = origin;
        }

        /**
         * Checks the limit before each read,
         * throwing an exception if the limit is reached.
         * @param index index of the character to be read
         * @return the character read IF the limit has not been reached
         * @throws RegexException if the limit has been reached
         */
        @Override
        public char charAt(int index) {
            // Only charAt is checked; length, subSequence and toString reach the inner sequence
            // without touching the limit.
            throwExceptionIfLimitReached();
            return inner.charAt(index);
        }

        @Override
        public int length() {
            return inner.length();
        }
        
        @Override
        public abstract CharSequence subSequence(int start, int end);
        
        abstract void throwExceptionIfLimitReached();
        
        public String toString() {
            return inner.toString();
        }
    }
    
    
    
}
