/*
 * Extends ISampler with a single method that takes one boolean enable flag.
 */
package com.dorratra.introscope.agent.filter;

public interface ISamplerEx extends ISampler
{
   public void masterEnable(boolean enable);
}
