package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.properties.KThornhillConsoleStringsKeys;
import com.dorratra.isengard.util.SerializationUtils;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.swing.ExtendedJFrame;
import com.dorratra.util.IStateSaver;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.util.Map;

/**
 * Parent class for all windows managed by the <code>ThornhillWindowBroker</code>.
 * Provides default functionality for window-brokered windows - <tt>close</tt>ing
 * through the <tt>ThornhillWindowBroker</tt> instead of directly.
 * The constructor registers the window with the broker.
 * <p>
 * The window's location and size can be saved and restored through <tt>IStateSaver</tt>.
 */
public abstract class ABrokeredWindow extends ExtendedJFrame implements KThornhillConsoleStringsKeys, KThornhillConsoleImagesKeys, IStateSaver
{

	/**
	 * Reference to this window's broker. Set on construction and used to interact
	 * with the rest of the system.
	 */
	private final ThornhillWindowBroker fWindowBroker;

	/**
	 * Type of this window, as given on construction. It is not validated here.
	 */
	private final String fWindowType;

	/**
	 * Reference to the <tt>ThornhillUserInterface</tt> managing this window. Subclasses
	 * should use <tt>getThornhillUI()</tt> instead of keeping their own reference.
	 * 
	 * Set on construction and cleared by <tt>teardown()</tt>.
	 */
	private ThornhillUserInterface fThornhillUI;
	
	/**
	 * User interface services of this window, which may override the display values
	 * of particular data objects. Torn down together with the window.
	 */
	private OverriddenUserInterfaceServices fUserInterfaceServices;
	/**
	 * The keys are appended to the caller's keyPrefix. For example, the prefix "main_" gives
	 * "main_ABrokeredWindow_WindowLocation". Save and restore share these keys, so renaming one
	 * stops earlier saved state from being restored.
	 */
	private static final String kWindowLocationStateKey = "ABrokeredWindow_WindowLocation";
	private static final String kWindowSizeStateKey = "ABrokeredWindow_WindowSize";
	
	/**
	 * Constructs a new brokered window with the specified localized name and icon and registers
	 * it with the specified window broker.
	 * 
	 * @param localizedName - the name that the JFrame presents to users.
	 * @param keyForIcon - a key for an icon that will be the icon of this window.
	 * @param windowType - the window type of this window.
	 * @param genericServices user-interface services that the window will use to get localized strings, icons, and other useful objects.
	 * @param windowBroker - the broker that will manage this window.
	 * @param thornhillUI - the UI that created that window.
	 */
	protected ABrokeredWindow( String localizedName ,
					 String keyForIcon ,
					 String windowType ,
					 IGenericServices genericServices ,
					 ThornhillWindowBroker windowBroker ,
					 ThornhillUserInterface thornhillUI
				   )
	{
		super( genericServices , 
			   localizedName ,
			   keyForIcon );

		// The broker registration at the end of the constructor runs after every field here is
		// assigned. It also runs before any subclass constructor body, so the broker receives a
		// window whose subclass fields are not yet set.
		fWindowBroker = windowBroker;
		
		fThornhillUI = thornhillUI;
		
		// This must come after fThornhillUI is assigned, because that field is passed in here.
		fUserInterfaceServices = new OverriddenUserInterfaceServices( getGenericServices() , fThornhillUI );
		
		//the given window type is trusted as is
		fWindowType = windowType;

		//register this window with the window broker
 		getWindowBroker().manageWindow( this );
	}
	
	/**
	 * Returns the window broker which manages the closing process for this window.
	 * @return - the <tt>ThornhillWindowBroker</tt> managing this window.
	 */
	protected ThornhillWindowBroker getWindowBroker()
	{
		return fWindowBroker;
	}
	
	
	/**
	 * Performs default thornhill-brokered-window processing for a window-close request
	 * by passing the request to the window broker.
	 */
	protected final void doRespondToCloseRequest()
	{
		// Close requests always go through the broker rather than closing the frame directly, and
		// subclasses cannot change this because the method is final.
		getWindowBroker().handleBrokeredWindowCloseRequest( this );		
	}
	
	
	/**
	 * Returns the window type of this window.
	 * @return - the window-type for this window
	 */
	public String getWindowType()
	{
		return fWindowType;
	}

	/**
	 * Returns whether this window, or the entity edited in it, is savable.
	 * @return whether this window should display a dirty state, and act accordingly.
	 */
	public abstract boolean isSavable();
	
	/**
	 * Returns whether this window is dirty or not.
	 * @return true if this window is dirty and must be processed for saving according to its type; false otherwise.
	 */
	public abstract boolean isDirty();

	/**
	 * Saves the state of this window to the persistant store if it is savable.
	 * @return <tt>true</tt> if state was saved to persistant store, otherwise <tt>false</tt>.
	 */
	public abstract boolean saveDirtyStateSync();

	/**
	 * Discards the dirty state of this window,
	 * for example by reverting changes to the underlying construct model.
	 *
	 */
	public abstract void loseDirtyStateSync();
	
	/**
	 * Location and size are stored as serialized strings. If serializing the size fails, the
	 * location entry has already been put, and the error is logged rather than thrown.
	 */
	public void IStateSaver_saveState(Map stateContainer , String keyPrefix)
	{
		try
		{
			//serialize location and size and put into container
			stateContainer.put( keyPrefix + kWindowLocationStateKey , SerializationUtils.serializableObjectToString( getLocation() ) );
			stateContainer.put( keyPrefix + kWindowSizeStateKey , SerializationUtils.serializableObjectToString( getSize() ) );
	    }
	    catch (IOException ioe) 
		{
	    	getModuleFeedback().error( getStringLocalizer().IStringLocalizer_getLocalizedString( "Workstation_Log_Window_State_Saved_Error_Message" ));
	    	getModuleFeedback().verbose(ioe);
		}
		
	}
	
	/**
	 * Location is applied before size, so a failure while reading the size leaves the restored
	 * location in place. Both exception types are logged with the same message key as the save
	 * path, and neither is rethrown.
	 */
	public void IStateSaver_restoreState(Map stateContainer , String keyPrefix)
	{
		try 
		{
			// The runtime class's loader is used to resolve the deserialized Point and Dimension.
			setLocation( (Point)SerializationUtils.getSerializableObjectFromString( (String)stateContainer.get( keyPrefix + kWindowLocationStateKey ), this.getClass().getClassLoader() ) );
			setSize( (Dimension)SerializationUtils.getSerializableObjectFromString( (String)stateContainer.get( keyPrefix + kWindowSizeStateKey ), this.getClass().getClassLoader() ) );
		} 
		catch (IOException ioe) 
		{
	    	getModuleFeedback().error( getStringLocalizer().IStringLocalizer_getLocalizedString( "Workstation_Log_Window_State_Saved_Error_Message" ));
	    	getModuleFeedback().verbose(ioe);
		}
		catch (ClassNotFoundException cnfe) 
		{
	    	getModuleFeedback().error( getStringLocalizer().IStringLocalizer_getLocalizedString( "Workstation_Log_Window_State_Saved_Error_Message" ));
	    	getModuleFeedback().verbose(cnfe);
		}
		
	}	
	
	
	/**
	 * Releases the resources of this window. Called when the window is closed.
	 * <p>
	 * Subclasses may override this method, but if they do, 
	 * they must also call the method defined by this class.
	 */
	protected void teardown(){
		
		//subclasses should clean up local resources and then call this method.
		
		//remove reference to the <tt>ThornhillUserInterface</tt>
		fThornhillUI = null;

		// fUserInterfaceServices is torn down but not cleared, so getUserInterfaceServices still
		// returns it after teardown.
		fUserInterfaceServices.teardown();
		
	}
	
	/**
	 * Returns the <tt>ThornhillUserInterface</tt> that this window should use to interact with the environment outside of itself.
	 * @return - the Thornhill UI, or null if <tt>teardown()</tt> has already been called.
	 */
	public ThornhillUserInterface getThornhillUI()
	{
		return fThornhillUI;
	}	

	public IUserInterfaceServices getUserInterfaceServices()
	{
		return fUserInterfaceServices;
	}	
	
	/**
	 * teardown runs before the frame closes, and any subclass override of teardown runs here too.
	 */
	protected void doStandardClose()
	{
		//release resources before closing
		teardown();
		
		super.doStandardClose();
	}
	

}
