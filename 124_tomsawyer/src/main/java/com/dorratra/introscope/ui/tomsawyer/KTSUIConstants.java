/*
 * Names given to the sample application and its strategy when they are constructed.
 */
package com.dorratra.introscope.ui.tomsawyer;

public interface KTSUIConstants
{
	String SAMPLE_APP_NAME = "SampleApp";
	String SAMPLE_APP_STRATEGY = "SampleAppStratery";
}
