/*
 * Abstract base for business-view tree items that are identified by a display name rather than by
 * their metric path. The name given to the constructor backs every name accessor, toString and the
 * tooltip, and it is the only input to equality and hashing. Two items with the same name
 * therefore act as one key in hash-based collections, whatever their metric prefix. Subclasses
 * supply the five status checks.
 */
package com.dorratra.introscope.console.thornhill.manager.business;

import com.dorratra.images.properties.KThornhillConsoleImagesKeys;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPath;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillMetricPathInternal;
import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.util.ToolTipFactory;

public abstract class AThornhillBusinessItem extends ThornhillMetricPath implements KThornhillConsoleImagesKeys
{
    private String fName;
    
    private static final int kStatusUnknown = 0;
    private static final int kStatusHealthy = 1;
    private static final int kStatusAtRisk = 2;
    private static final int kStatusHosed = 3;
    
    /**
     * The metric prefix goes to the superclass and the name is stored as given; from then on the
     * name alone decides identity.
     */
    public AThornhillBusinessItem(ThornhillMetricPathInternal agentMetricPrefix, String name)
    {
        super(agentMetricPrefix);

        fName = name;
    }

    public abstract boolean isShutoff();

    public abstract boolean isDataAvailable();

    public abstract boolean isReporting();

    public abstract boolean isConnected();

    public abstract boolean isValid();
    
    public String getName()
    {
        return fName;
    }

    @Override
    public String getSimpleName()
    {
        return fName;
    }
    
    @Override
    public String getFullName()
    {
        return fName;
    }

    @Override
    public String getToolTipText(String fontName)
    {
        // Builds the tooltip from the name alone; fontName is forwarded unchanged.
        return ToolTipFactory.getIndentedFormattedToolTipText(fontName, fName, "|:");
    }
    
    @Override
    public AESEGizmoID getESEGizmoID()
    {
        // Business items report no gizmo ID, so callers must handle a null result here.
        return null;
    }
    
    @Override
    public int getItemType()
    {
        return -1;
    }
    
    @Override
    public int hashCode()
    {
        // The hash is 17 * 37 = 629 plus a value from the name's hash. A null name adds 0, giving
        // 629. "ab" (hash 3105) gives 3734. A negative hash h is sign-extended, and the XOR with
        // the upper half makes the added part -h - 1.
        int retValue = 17;

        long tempId = 0;
        if (null != fName)
        {
            tempId = fName.hashCode();
        }
        retValue = retValue * 37 + (int) (tempId ^ (tempId >>> 32));

        return retValue;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Any AThornhillBusinessItem subclass with the same name is equal, even one of another
        // concrete class; objects of other types never are.
        boolean retValue = false;
        
        if(this == obj)
        {
            retValue = true;
        }
        else if(obj instanceof AThornhillBusinessItem)
        {
            retValue = fName.equals(((AThornhillBusinessItem)obj).fName);
        }
        
        return retValue;
    }
    
    @Override
    public String toString()
    {
        return fName;
    }
}
