/*
 * Reads an extension's identity and settings from jar manifest main attributes and turns them into
 * plugins, a string localizer and lifecycle notifications. initialize must run first, because it
 * stores the attribute map and creates the callback list that every other method reads.
 * Comma-separated attribute values are split into names, which become Plugin objects or resource
 * bundle names. loadPlugins and unloadPlugins drive the plugins, while load and unload notify only
 * the registered callbacks.
 */
package com.dorratra.util.extension;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;

public abstract class AExtension implements IExtension
{
	// ---- Package Members for AExtension
  protected void initialize( String extensionURL, Attributes attributeMap ) throws InvalidExtensionException
  {
  	// Until this runs, attribute lookups and IExtension_setCallback would dereference null fields.
  	fAttributeMap = attributeMap;
  	fURL = extensionURL;
  	
  	fCallbacks = new ArrayList<IExtensionCallback>();

  	// The name is taken from the first attribute present: the required extension name, then
  	// Bundle-SymbolicName, then Bundle-Name. If none is present, the original missing-attribute
  	// exception is rethrown.
  	try
  	{
 	 		fName = getMainAttributeValueOrThrow( "com-wily-Extension-Name" );
    } // try
    catch( InvalidExtensionException noName )
    {
    	// Extension Name not specified.  Try to use the bundle manifest values instead.
  		fName = getMainAttributeValue( "Bundle-SymbolicName" );
  		if ( fName == null )
    		fName = getMainAttributeValue( "Bundle-Name" );
    	if ( fName == null )
    		throw noName;
    } // catch
  } // initialize

  
  /**
   * The error message is built from fName as currently set, so during initialize it carries
   * whatever name was resolved so far.
   */
  protected String getMainAttributeValueOrThrow( String key ) throws InvalidExtensionException
  {
    String value = fAttributeMap.getValue( key );
  
    if ( value == null )
      throw new InvalidExtensionException( new FormattedLocalizableMessage( 
      																				"Extension_Missing_Required_Manifest_Attribute_Message",
      																		  	new String[] { fName,
      																		  	fURL,
      																		  	key } ) 
      																		);
    
    return value;
  } // getMainAttributeValueOrThrow
  
  /**
   * Returns null for an absent key, so callers can try a fallback.
   */
  protected String getMainAttributeValue( String key )
  {
    String value = fAttributeMap.getValue( key );
  
    return value;
  } // getMainAttributeValue


  /**
   * Only version 1 is accepted. For example, "1" returns 1, "2" fails as unsupported, and "1.0"
   * fails parsing and is reported as invalid.
   */
  protected int getValidatedVersion() throws InvalidExtensionException
  {
		String value = getMainAttributeValueOrThrow( "com-wily-Extension-Version" );
    int    result;
    
    try {
    	result = Integer.parseInt( value );
    }
    catch( NumberFormatException invalidVersion )
    {
      throw new InvalidExtensionException( 
      				"invalid extension version: " + value, 
              new FormattedLocalizableMessage( 
                    "Extension_Invalid_Extension_Version_Message",
                    IExtension_getSource(),
                    IExtension_getName(),
                    value
                  )
            );
    } // catch

    if ( result != 1 )
      throw new InvalidExtensionException( 
      				"unsupported extension version: " + result, 
              new FormattedLocalizableMessage( 
              			"Extension_Unexpected_Extension_Version_Message",
              			IExtension_getSource(),
              			IExtension_getName(),
              			String.valueOf( 1 ),
              			String.valueOf( result )
              		)
            );
            
    return result;
  } // getValidatedVersion
  

  /**
   * A null or empty name string yields an empty list. Each name becomes a Plugin built from this
   * extension and the same manifest attributes, kept in listed order.
   */
  protected List<IPlugin> buildPluginList( IExtension owningExtension, String pluginNames ) throws InvalidExtensionException
  {
  	List<IPlugin> 	result = new ArrayList<IPlugin>();

   	List<String> 		pluginNameList = parseListStringIntoStringList( pluginNames );
  	Iterator				iter = pluginNameList.iterator();
  	while ( iter.hasNext() )
  	{
  		String pluginName = (String)iter.next();
  		Plugin plugin = new Plugin( this, fAttributeMap, pluginName );
  		
  		result.add( plugin );
  	} // while
  	
  	return result;
  } // buildPluginList
  
  
  /**
   * Tokens are trimmed, and empty runs between commas are skipped. For example, "a, ,b,,c" gives
   * ["a", "", "b", "c"], because the blank token survives as "" while the double comma adds
   * nothing.
   */
  private List<String> parseListStringIntoStringList( String list )
  {
   	List<String> 		bag = new ArrayList<String>();

  	if ( list != null )
  	{
	    StringTokenizer 	tokenizer = new StringTokenizer( list, "," );
	
	    while ( tokenizer.hasMoreTokens() )
	    {
	    	String token = tokenizer.nextToken().trim();
	    	
	    	bag.add( token );
	    } // while
  	} // if
    
    return bag;
  } // parseListStringIntoStringList
  
  
  protected MultipleResourceBundleStringLocalizer buildStringLocalizer( IModuleFeedbackChannel feedback,ClassLoader extensionClassloader, String resourceNames )
  {
    List<String> 	resourceList = parseListStringIntoStringList( resourceNames );
    
    return new MultipleResourceBundleStringLocalizer( feedback, extensionClassloader, resourceList.toArray( new String[0] ), false );
  } // buildStringLocalizer

  
  /**
   * Matching uses equals on each plugin's type, so a null filter matches nothing. The result is
   * empty when no plugin matches.
   */
  protected IPlugin[] getFilteredPluginList( List<IPlugin> pluginList, String pluginFilter )
  {
  	List<IPlugin> 	bag = new ArrayList<IPlugin>();
  	
  	Iterator iter = pluginList.iterator();
  	while ( iter.hasNext() )
  	{
  		IPlugin plugin = (IPlugin)iter.next();
  		
  		if ( plugin.IPlugin_getType().equals( pluginFilter ) )
  			bag.add( plugin );
  	} // while
  	
  	return bag.toArray( KExtensionConstants.kZeroLengthPluginArray );
  } // getFilteredPluginList
  
  
  // ---- Implementation of IExtension
  public void IExtension_setCallback( IExtensionCallback cb )
  {
  	// Duplicates are kept, so a callback added twice is notified twice per load or unload.
  	fCallbacks.add( cb );
  } // IExtension_setCallback

  
	// ---- Package Members for AExtension
  protected void loadPlugins( List<IPlugin> pluginList )
  {
  	// Plugins load in list order, and an exception from one skips the rest.
  	Iterator iter = pluginList.iterator();
   	while ( iter.hasNext() )
  	{
      IPlugin plugin = (IPlugin)iter.next();
       
      plugin.IPlugin_load();
    } // while
  } // loadPlugins  
  
  
  protected void load()
  {
  	// Callbacks run in the order they were added, and plugins are loaded only through loadPlugins.
  	Iterator iter = fCallbacks.iterator();
  	while ( iter.hasNext() )
  	{
  		IExtensionCallback callback = (IExtensionCallback)iter.next();
  		
  		callback.onLoad( this );
  	} // while
  } // load

  
	// ---- Package Members for AExtension
  protected void unloadPlugins( List<IPlugin> pluginList )
  {
  	// Plugins unload in list order, the same order used for loading, not reversed.
  	Iterator iter = pluginList.iterator();
   	while ( iter.hasNext() )
  	{
      IPlugin plugin = (IPlugin)iter.next();
       
      plugin.IPlugin_unload();
    } // while
  } // unloadPlugins

  
  protected void unload()
  {
  	Iterator iter = fCallbacks.iterator();
  	while ( iter.hasNext() )
  	{
  		IExtensionCallback callback = (IExtensionCallback)iter.next();
  		
  		callback.onUnload( this );
  	} // while
 } // unload

  
	// ---- Member Variables for AExtension
  
  private Attributes 														fAttributeMap;
  /**
   * Resolved in initialize from the manifest, with the fallbacks described there.
   */
  private String    														fName;    
  private String    														fURL;
  private List<IExtension.IExtensionCallback>   fCallbacks;
} // AExtension
