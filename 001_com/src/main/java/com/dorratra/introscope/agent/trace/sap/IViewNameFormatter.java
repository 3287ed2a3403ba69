/*
 * Fills the "{iviewname}" and "{rolename}" placeholders in a metric name from the first invocation
 * parameter. It does this by reflection, calling getComponentContext on that parameter and then
 * getContextName on the result. The context name has ':' replaced with '-' and is split at its
 * last '/' into a role part and an iView part. The two Method objects are looked up on the first
 * successful pass and cached in fields for later calls. When parameters are missing or reflection
 * fails, a verbose message is logged and the "<UnknownIView>" and "<UnknownRole>" defaults are
 * used.
 */
package com.dorratra.introscope.agent.trace.sap;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

public class IViewNameFormatter implements INameFormatter
{
	 private final IModuleFeedbackChannel fLogOutput;
	 
	 private static final String kUnknownIViewName = "<UnknownIView>";
	 private static final String kUnknownRoleName = "<UnknownRole>";
	 private static final String kDefaultIViewAndRole = kUnknownIViewName + "/" + kUnknownRoleName;
	
	
	private static final String kIViewPlaceHolder = "{iviewname}";
	private static final String kRolePlaceHolder = "{rolename}";
	
	/**
	 * These are resolved from the classes of the first parameter seen and reused for every later
	 * call.
	 */
	private Method fGetComponentContext  = null;
	private Method fGetContextName = null;
	
	public IViewNameFormatter(IAgent agent)
	{
		fLogOutput = agent.IAgent_getModuleFeedback();
		
	}
	
	  public String INameFormatter_format( String name, InvocationData invocationData )
	  {	
		  String iviewName = kUnknownIViewName;
		  String roleName = kUnknownRoleName;
		  
		  // More than one parameter is required, although only index 0 is read.
		  if(invocationData.hasInvocationParametersAvailable() && (invocationData.getInvocationParameterCount() > 1))   					
		  {
			  Object iview = invocationData.getInvocationParameterAsObject(0); // IView Parameter
			  String fullContextName = kDefaultIViewAndRole;
			  try
			  {
					if((null != fGetComponentContext)  && (null != fGetContextName))
					{
						fullContextName = (String)fGetContextName.invoke( fGetComponentContext.invoke(iview,null), null);
					}
					else
					{
					    Class iviewClass = iview.getClass();
					    // If this lookup succeeds but a later step throws, fGetContextName stays
					    // null, so the next call resolves both methods again.
					    fGetComponentContext = iviewClass.getMethod( "getComponentContext", null);
					    
					    Object o = fGetComponentContext.invoke(iview,null);
					    Class wdComponentContextClass = o.getClass();
					    fGetContextName = wdComponentContextClass.getMethod( "getContextName", null);
					    fullContextName = (String)fGetContextName.invoke(o,null);
					}
				} catch (ThreadDeath td) {throw td;
				} catch (Throwable t)
				{ 
					// After a failure, fullContextName keeps the default
					// "<UnknownIView>/<UnknownRole>", which the split below turns back into the
					// two defaults.
					fLogOutput.verbose("[ IViewNameFormatter ] Could not get IView name for \"" + name + "\" because of: " + t.toString() + " - " + t.getMessage());
				}
				
				fullContextName = StringUtils.replaceCharAndTrim(fullContextName, ':', '-');
				
				// For example, "roles/admin/myView" gives the role "roles/admin" and the iView
				// "myView".
				int slashPos = fullContextName.lastIndexOf('/');
				if(-1 != slashPos)
				{
					roleName = fullContextName.substring(0, slashPos);
					iviewName = fullContextName.substring(slashPos + 1);
				}else
				{
					// With no slash, the role stays "<UnknownRole>".
					iviewName = fullContextName;
				}
			 }else
			 {
				 fLogOutput.verbose("[ IViewNameFormatter ] Parameters not available. Use Trace...WithParameters:");
			 }
		  
		  // Replacement runs even when parameters are missing, so the placeholders then become the
		  // defaults.
		  String newName = StringUtils.replace(name, kIViewPlaceHolder, iviewName);
		  newName = StringUtils.replace(newName, kRolePlaceHolder, roleName);
		  return newName;
	  }
}
