/*
 * Sample application: the loadStrategy called from doStart builds and sets up a
 * TSUIApplicationStrategy, and tearDown clears the factories and then tears down that strategy, so
 * loadStrategy must run first.
 */
package com.dorratra.introscope.ui.tomsawyer;

public class TSUIApplication extends ATSUIApplication implements KTSUIConstants
{
	public TSUIApplication()
	{
		super(SAMPLE_APP_NAME);
	}
	
	public void loadStrategy()
    {
    	fUIStrategy = new TSUIApplicationStrategy(SAMPLE_APP_STRATEGY,this);
    	fUIStrategy.setUp();
    }
	
	public void tearDown()
	{
		//this will set the factories to null
		super.tearDown();
		fUIStrategy.tearDown();
	}
}
