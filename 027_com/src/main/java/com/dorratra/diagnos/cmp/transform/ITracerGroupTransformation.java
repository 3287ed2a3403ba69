/*
 * Adds to ITransformation an accessor for the transformation's TracerGroup.
 */
package com.dorratra.diagnos.cmp.transform;

import com.dorratra.diagnos.cmp.directives.TracerGroup;

public interface ITracerGroupTransformation extends ITransformation
{
    public TracerGroup getTracerGroup();
}
