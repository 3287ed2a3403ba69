package com.dorratra.introscope.ui.tomsawyer;

/**
 * Holds the name and owning application shared by concrete strategies. The fields are protected so
 * subclass constructors can assign them directly.
 */
public abstract class ATSUIApplicationStrategy implements ITSUIStrategy
{
	protected String fName;
	protected ATSUIApplication fUIApp;
	/**
	 * @return Returns the fName.
	 */
	public String getName() {
		return fName;
	}
	/**
	 * @param name The fName to set.
	 */
	public void setName(String name) {
		fName = name;
	}
	/**
	 * @return Returns the fUIApp.
	 */
	public ATSUIApplication getApplication()
	{
		return fUIApp;
	}
	/**
	 * @param app The fUIApp to set.
	 */
	public void setApplication(ATSUIApplication app)
	{
		fUIApp = app;
	}
}
