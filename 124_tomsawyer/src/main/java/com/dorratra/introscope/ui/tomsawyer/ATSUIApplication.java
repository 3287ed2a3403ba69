package com.dorratra.introscope.ui.tomsawyer;

import com.dorratra.introscope.ui.tomsawyer.drawing.IDrawingObjectFactory;
import com.dorratra.introscope.ui.tomsawyer.layout.ILayoutFactory;
import com.dorratra.introscope.ui.tomsawyer.output.IOutputFactory;
import com.dorratra.util.ALifeCycle;

/**
 * Base for a named UI application. loadStrategy fills in the factories when the lifecycle starts,
 * and tearDown clears them when it stops.
 */
public abstract class ATSUIApplication extends ALifeCycle
{
	protected ITSUIStrategy fUIStrategy;
	private String fName;
	private IDrawingObjectFactory fDrawObjectFactory;
	private IOutputFactory fOutputFactory;
	private ILayoutFactory fLayoutFactory;
	
	//implement in childclass
	//create and set the TS factories
	public abstract void loadStrategy();
	
	//NB: Created objects are not enabled/started, not to forget it.
	public ATSUIApplication(String theName) {
		fName=theName;
	}
	
	/**
	 * @return Returns the fUIStrategy.
	 */
	public ITSUIStrategy getStrategy() {
		return fUIStrategy;
	}
	
	/**
	 * @return Returns the fLayoutFactory.
	 */
	public ILayoutFactory getLayoutFactory() {
		return fLayoutFactory;
	}
	
	/**
	 * @return Returns the fName.
	 */
	public String getName() {
		return fName;
	}
	
	/**
	 * @return Returns the fDrawObjectFactory.
	 */
	public IDrawingObjectFactory getDrawingObjectFactory() {
		return fDrawObjectFactory;
	} 
	
	
	/**
	 * @param drawingObjectFactory The fDrawObjectFactory to set.
	 */
	public void setDrawingObjectFactory(
		IDrawingObjectFactory drawingObjectFactory) {
		fDrawObjectFactory = drawingObjectFactory;
	}
	
	/**
	 * loadStrategy runs only here, so this class sets no factories until start() runs unless a
	 * public setter is called first.
	 */
	protected void doStart() throws Exception
	{
		loadStrategy();
	}
	
	protected void doStop() throws Exception
	{
		tearDown();
	}
	
	/**
	 * @return Returns the fOutputFactory.
	 */
	public IOutputFactory getOutputFactory() {
		return fOutputFactory;
	}
	/**
	 * @param outputFactory The fOutputFactory to set.
	 */
	public void setOutputFactory(IOutputFactory outputFactory) {
		fOutputFactory = outputFactory;
	}
	/**
	 * @param LayoutFactory The fLayoutFactory to set.
	 */
	public void setLayoutFactory(ILayoutFactory LayoutFactory) {
		fLayoutFactory = LayoutFactory;
	}
	/**
	 * @param strategy The fUIStrategy to set.
	 */
	public void setStrategy(ITSUIStrategy strategy) {
		fUIStrategy = strategy;
	}
	
	/**
	 * Clears the three factories but leaves the strategy in place. Subclasses that override this
	 * should call super.
	 */
	public void tearDown()
	{
		fDrawObjectFactory=null;
		fOutputFactory=null;
		fLayoutFactory=null;
	}
}
