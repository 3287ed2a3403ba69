package com.dorratra.introscope.console.thornhill.manager.application;

import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.server.beans.clusters.IClusterService;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class TriageMapUtils 
{
	
	/**
	 * Returns true if introscope.apm.feature.enabled is not set to false and
	 * the connected Enterprise Manager is not a collector.
	 * 
	 * @param mainPO
	 * @param feedback
	 * @return
	 */
	public static boolean isTriageMapAvailable( PostOffice mainPO, IModuleFeedbackChannel feedback)
	{
		boolean available = false;
		// Any error while reading the property leaves the feature enabled.
		boolean featureEnabled = true;
		
		//introscope.apm.feature.enabled
		try {
			IPropertyService propService = MessageServiceFactory2.getServiceSafe(mainPO, IPropertyService.class);
			
			final String propKey = "introscope.apm.feature.enabled"; //$NON-NLS-1$
			// An unset property counts as "true". Any value other than a case-insensitive "true"
			// disables the feature.
			String propString = propService.getProperty(propKey, Boolean.toString(true));
			Boolean boolResult = Boolean.valueOf(propString);		
			featureEnabled = boolResult.booleanValue();		
		}
		catch (Exception e) {
			feedback.verbose(e);
		}
		
		// only if introscope.apm.feature.enabled has not been set to "false"...
		if (featureEnabled)
		{			
			try {
				// A missing cluster service, or an error while asking it, makes the result false.
				IClusterService clusterService = MessageServiceFactory2.getServiceSafe(mainPO, IClusterService.class);
				if (clusterService != null)
				{
					boolean isCollector = clusterService.isCollector();
					if (isCollector == false)
					{
						available = true;
					}
				}
			}
			catch (Exception e)
			{
				feedback.verbose(e);
			}
		}
		
		return available;
	}

}
