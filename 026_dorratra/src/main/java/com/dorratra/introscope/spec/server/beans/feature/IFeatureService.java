/*
 * Declares the feature service as an IConstructStateService typed on ESEFeatureID,
 * ESEFeatureDescriptor and an IConstruct of those two; it adds no methods of its own.
 */
package com.dorratra.introscope.spec.server.beans.feature;

import com.dorratra.introscope.spec.server.beans.IConstruct;
import com.dorratra.introscope.spec.server.beans.IConstructStateService;
import com.dorratra.introscope.spec.server.descriptor.ESEFeatureDescriptor;
import com.dorratra.introscope.spec.server.id.ESEFeatureID;

public interface IFeatureService extends IConstructStateService<ESEFeatureID,ESEFeatureDescriptor,IConstruct<ESEFeatureID,ESEFeatureDescriptor>>
{
	

}
