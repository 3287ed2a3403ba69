/*
 * Describes one sampled method input by a validity flag, a duration and a resource name, with a
 * shared INVALID instance for when no sample exists.
 */
package com.dorratra.introscope.agent.transactiontrace;

/**
 * Method parameter sampling input
 */
public interface ISamplingInput
{
    /**
     * valid() returns false here, so the resource and duration carry no sample data.
     */
    ISamplingInput INVALID = new ISamplingInput(){

        @Override
        public boolean valid()
        {
            return false;
        }

        @Override
        public String  resource()
        {
            return "";
        }

        @Override
        public long    duration()
        {
            return 0;
        }
        
    };
            
            

    boolean   valid();

    long      duration();

    String    resource();
}
