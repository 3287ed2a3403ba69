/*
 * Decides which threads get extended info by combining four MatcherByProperties lists held in one
 * process-wide instance. Callers set the feedback channel first, then build the lists through
 * initMatchers or the create methods, and may later swap their patterns through the change
 * methods. match(Thread) consults the two ignore lists before the two match lists. It tests each
 * thread's name and, when present, its class's canonical name, and logs each intermediate result
 * when verbose output is enabled.
 */
package com.dorratra.introscope.extensions.agent.extendedThreadInfo;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

/*
 * Class controlling all the patterns matching tests
 */
public final class ThreadMatcher {

    private Module                         module                   = new Module(getClass().getSimpleName());

    private IModuleFeedbackChannel         feedbackChannel;

    public IModuleFeedbackChannel getFeedbackChannel() {
        return feedbackChannel;
    }

    public void setFeedbackChannel(IModuleFeedbackChannel feedbackChannel) {
        this.feedbackChannel = feedbackChannel;
    }

    /**
     * Created eagerly when the class loads, so every caller shares the lists below.
     */
    private static ThreadMatcher instance = new ThreadMatcher();

    /*
     * Singleton implementation for that class
     */
    public static ThreadMatcher getInstance() {
        return instance;
    }

    private ThreadMatcher() {
    };

    /**
     * All four start null, and match dereferences each one it reaches, so they must be created
     * before the first call.
     */
    private MatcherByProperties ignoreByThreadName          = null;
    private MatcherByProperties ignoreByCanonicalName       = null;
    private MatcherByProperties matchByThreadName           = null;
    private MatcherByProperties matchByCanonicalName        = null;

    /*
     * Create all the matcher controlling the correlation between a java thread
     * and our ability to give extended info for this thread
     */
    public void initMatchers() {
        // Without a channel nothing is created and the lists keep their previous values, since
        // MatcherByProperties reports pattern errors through that channel.
        if (feedbackChannel != null) {
            // The no-argument variants create empty lists, which match no string.
            createIgnoreByThreadName();
            createIgnoreByCanonicalName();
            createMatchByThreadName();
            createMatchByCanonicalName();
        }
    }

    public MatcherByProperties getMatchByThreadName() {
        return matchByThreadName;
    }

    public MatcherByProperties getMatchByCanonicalName() {
        return matchByCanonicalName;
    }

    public MatcherByProperties getIgnoreByThreadName() {
        return ignoreByThreadName;
    }

    public MatcherByProperties getIgnoreByCanonicalName() {
        return ignoreByCanonicalName;
    }

    public void createIgnoreByThreadName() {
        ignoreByThreadName = new MatcherByProperties(feedbackChannel);
    }

    public void createIgnoreByCanonicalName() {
        ignoreByCanonicalName = new MatcherByProperties(feedbackChannel);
    }

    public void createMatchByThreadName() {
    	matchByThreadName = new MatcherByProperties(feedbackChannel);
    }

    public void createMatchByCanonicalName() {
    	matchByCanonicalName = new MatcherByProperties(feedbackChannel);
    }

    /**
     * Replaces the list with a new instance compiled from patterns; unlike the change methods,
     * this works even when no list exists yet.
     */
    public void createIgnoreByThreadName(String[] patterns) {
        ignoreByThreadName = new MatcherByProperties(feedbackChannel,patterns);
    }

    public void createIgnoreByCanonicalName(String[] patterns) {
        ignoreByCanonicalName = new MatcherByProperties(feedbackChannel,patterns);
    }

    public void createMatchByThreadName(String[] patterns) {
        matchByThreadName = new MatcherByProperties(feedbackChannel,patterns);
    }

    public void createMatchByCanonicalName(String[] patterns) {
        matchByCanonicalName = new MatcherByProperties(feedbackChannel,patterns);
    }

    public void changeIgnoreByThreadName(String[] patterns) {
        // Does nothing before the list has been created, so the new setting is dropped instead of
        // failing.
        if (ignoreByThreadName != null) ignoreByThreadName.changeSettings(patterns);
    }
    
    public void changeIgnoreByCanonicalName(String[] patterns) {
        if (ignoreByCanonicalName != null) ignoreByCanonicalName.changeSettings(patterns);
    }
    
    public void changeMatchByThreadName(String[] patterns) {
        if (matchByThreadName != null) matchByThreadName.changeSettings(patterns);
    }
    
    public void changeMatchByCanonicalName(String[] patterns) {
        if (matchByCanonicalName != null) matchByCanonicalName.changeSettings(patterns);        
    }
    
    /*
     * test each pattern for the current input java thread
     */
    public boolean match(Thread th) {
        boolean foundMatch = false;
        String threadName = th.getName();
        // getCanonicalName is null for anonymous and local classes, and in that case only the name
        // tests run.
        String threadCanonicalName = th.getClass().getCanonicalName();
        
        foundMatch = ignoreByThreadName.match(threadName);
        // A feedback channel must be set before match is called. The verbose text is built only
        // when verbose output is on for this module.
        if (feedbackChannel.isVerboseEnabled(module)) {
            feedbackChannel.verbose(module,new StringBuffer().append("Found match for ").append(threadName).append(" in ignoreByThreadName is '").append(foundMatch).append("'").toString());
        }
        if (!foundMatch && threadCanonicalName != null) {
            foundMatch = ignoreByCanonicalName.match(threadCanonicalName);
            if (feedbackChannel.isVerboseEnabled(module)) {
                feedbackChannel.verbose(module,new StringBuffer().append("Found match for ").append(threadCanonicalName).append(" in ignoreByCanonicalName is '").append(foundMatch).append("'").toString());
            }            
        }
        
        // An ignore hit overrides every match pattern: a thread named worker-1 that matches the
        // ignore pattern worker-.* returns false even if a match pattern also accepts it.
        if (foundMatch) return !foundMatch;
        
        foundMatch = matchByThreadName.match(threadName);
        if (feedbackChannel.isVerboseEnabled(module)) {
            feedbackChannel.verbose(module,new StringBuffer().append("Found match for ").append(threadName).append(" in matchByThreadName is '").append(foundMatch).append("'").toString());
        }
        if (!foundMatch && threadCanonicalName != null) {
            foundMatch = matchByCanonicalName.match(threadCanonicalName);
            if (feedbackChannel.isVerboseEnabled(module)) {
                feedbackChannel.verbose(module,new StringBuffer().append("Found match for ").append(threadCanonicalName).append(" in matchByCanonicalName is '").append(foundMatch).append("'").toString());
            }            
        }

        // True only when no ignore pattern hit and either the name or the canonical class name
        // matched a match pattern; with all lists empty, every thread gives false.
        return foundMatch;
    }

}
