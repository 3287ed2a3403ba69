package com.dorratra.introscope.appmap.common.entity;

import java.io.Externalizable;

/**
 * An identifier intended for identifying entities in the application map. They
 * can be of two different types, for the moment:
 * <ul>
 * <li>A mind map entity id.
 * <li>The name of a mind map entity.
 * </ul>
 * 
 */
public abstract class AEntityIdentifier implements Externalizable {

    /** The serialization version ID */
    private static final long serialVersionUID =  -1l;

}
