/*
 * Rewrites a metric name only when it contains the "{wd_nf_wily}" marker. It calls
 * getApplicationDeployableObjecPart by reflection on the first invocation parameter, then puts the
 * result's short name, long name or deployable object name in place of the matching placeholder.
 * The placeholders are checked in the order short, long, objname, and only the first one found is
 * replaced. Any failure is logged at debug level and the original name is returned unchanged. No
 * Method is cached, so each call repeats the lookups.
 */
package com.dorratra.introscope.agent.trace.sap;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

public class WebDynproApplicationNameFormatter implements INameFormatter
{
	
	/**
	 * The variant placeholders end in a suffix before "}", so they do not contain "{wd_nf_wily}";
	 * a name needs the marker as well as a variant.
	 */
	private static final String WD_NF_WILY = "{wd_nf_wily}";
	private static final String WD_NF_WILY_SHORT = "{wd_nf_wily_short}";
	private static final String WD_NF_WILY_LONG = "{wd_nf_wily_long}";
	private static final String WD_NF_WILY_OBJNAME = "{wd_nf_wily_objname}";
	
	
	/**
	 * Methods are looked up by these exact strings, so each must match the target method's
	 * spelling.
	 */
	private static final String M_getApplicationDeployableObjecPart = "getApplicationDeployableObjecPart";
	private static final String M_getShortName = "getShortName";
	private static final String M_getLongName = "getLongName";
	private static final String M_getDeployableObjectName = "getDeployableObjectName";
	private final IModuleFeedbackChannel fLogOutput;
    
	public WebDynproApplicationNameFormatter(IAgent agent)
    {    	
    	fLogOutput = agent.IAgent_getModuleFeedback();
    }
	
	
	public String INameFormatter_format(String stOriginal, InvocationData invocationData) 
	{
		if(fLogOutput.isDebugEnabled())
		{
			fLogOutput.debug("[WebDynproNameFormatter] INameFormatter_format invoked with metric name: " + stOriginal);
		}
		
		String stFormattedName = null;
		// Without the marker, the name is returned untouched and no reflection happens.
		if (stOriginal.indexOf(WD_NF_WILY) < 0){
			//Nothing to do with the metric name. It doesn't have the token {wd_nf_wily}
			return stOriginal;
		}

	   try{
		   if(invocationData.getInvocationParameterCount() == 0)
		   {
			   if (fLogOutput.isDebugEnabled()) {
			      fLogOutput.debug("[WebDynproNameFormatter] InvocationData has no params");
			   }
		       return stOriginal;
		   }
		   
		   Object wdObjectPart = invocationData.getInvocationParameterAsObject(0);
		   
		   // getMethod finds only public methods, and a null parameter-type array means a
		   // no-argument method; a null first parameter throws here and is caught below.
		   Method m = wdObjectPart.getClass().getMethod(M_getApplicationDeployableObjecPart, null);
		   // the application part of the first parameter supplies the name
		   wdObjectPart = m.invoke(wdObjectPart, null);
		   
		   String wdObjectName;
		   
		   // For example, "App|{wd_nf_wily}{wd_nf_wily_short}" takes the short branch, and only
		   // the "{wd_nf_wily_short}" token is replaced.
		   if (stOriginal.indexOf(WD_NF_WILY_SHORT) > -1){
			   m = wdObjectPart.getClass().getMethod(M_getShortName, null);
			   wdObjectName = (String) m.invoke(wdObjectPart, null);
			   stFormattedName  = StringUtils.replace(stOriginal, WD_NF_WILY_SHORT, wdObjectName);
		   } else if (stOriginal.indexOf(WD_NF_WILY_LONG) > -1){
			   m = wdObjectPart.getClass().getMethod(M_getLongName, null);
			   wdObjectName = (String) m.invoke(wdObjectPart, null);
			   stFormattedName = StringUtils.replace(stOriginal, WD_NF_WILY_LONG, wdObjectName);
		   } else if (stOriginal.indexOf(WD_NF_WILY_OBJNAME) > -1){
			   m = wdObjectPart.getClass().getMethod(M_getDeployableObjectName, null);
			   wdObjectName = (String) m.invoke(wdObjectPart, null);
			   stFormattedName = StringUtils.replace(stOriginal, WD_NF_WILY_OBJNAME, wdObjectName);
		   } else{
			   // {wd_nf_wily} is used without a parameter, so there is nothing to do here.  
			   return stOriginal;
		   }
	   }
	   catch(Throwable t)
	   {
		   // Any reflection or cast failure ends here, and the caller gets the original name.
		   fLogOutput.debug("[WebDynproNameFormatter] Error formatting Web Dynpro Application Name: " + t.toString());
		   return stOriginal;
	   }
	   
	   if (fLogOutput.isDebugEnabled()) {
		 fLogOutput.debug("[WebDynproNameFormatter] Modified metric name: " + stOriginal + ", new metric name is: " + stFormattedName);
	   }
		 
	   // This is reached only after one of the three branches has set stFormattedName.
	   return stFormattedName;
   }

}
