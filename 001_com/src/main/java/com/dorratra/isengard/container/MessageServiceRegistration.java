/*
 * Value object describing one message service to register: the handler that serves calls, the
 * interface class, an optional relative name, security groups and two flags. The handler,
 * interface class, groups and grouped flag are fixed at construction, while the relative name and
 * the hub-name-prefix flag can be changed later through setters. equals and hashCode compare every
 * field, the groups by content, so two registrations built from equal parts are interchangeable as
 * map or set keys.
 */
package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.Arrays;

public class MessageServiceRegistration<T>
{
    private final IMessageService fHandler;
    private final Class<T> fInterfaceClass;
    private final String[] fSecurityGroups;
    private final boolean fIsGrouped;
    private String fRelativeServiceName;
    private boolean fPrependHubNameToRelativeServiceName;
    /**
     * @param handler
     * @param interfaceClass
     * @param relativeServiceName
     * @param securityGroups
     * @param isGrouped
     */
    public MessageServiceRegistration(IMessageService handler, Class<T> interfaceClass, String relativeServiceName, String[] securityGroups, boolean isGrouped)
    {
        fHandler = handler;
        fInterfaceClass = interfaceClass;
        // The array is kept as given, and getSecurityGroups returns that same array, so changing
        // its elements afterwards changes this registration's equality and hash.
        fSecurityGroups = securityGroups;
        fIsGrouped = isGrouped;
        fRelativeServiceName = relativeServiceName;
        // The hub-name prefix flag starts false in every constructor, and only its setter turns it
        // on.
        fPrependHubNameToRelativeServiceName = false;
    }

    /**
     * @param handler
     * @param interfaceClass
     * @param securityGroups
     * @param isGrouped
     */
    public MessageServiceRegistration(IMessageService handler, Class<T> interfaceClass, String[] securityGroups, boolean isGrouped)
    {
        this(handler, interfaceClass, null, securityGroups, isGrouped);
    }

    /**
     * @param handler
     * @param interfaceClass
     * @param relativeServiceName
     * @param securityGroups
     */
    public MessageServiceRegistration(IMessageService handler, Class<T> interfaceClass, String relativeServiceName, String[] securityGroups)
    {
        this(handler, interfaceClass, relativeServiceName, securityGroups, false);
    }

    public IMessageService getHandler()
    {
        return fHandler;
    }

    /**
     * @param relativeServiceName the relativeServiceName to set
     */
    public void setRelativeServiceName(String relativeServiceName)
    {
        this.fRelativeServiceName = relativeServiceName;
    }

    /**
     * @return the relativeServiceName
     */
    public String getRelativeServiceName()
    {
        return fRelativeServiceName;
    }

    /**
     * @return the interfaceClass
     */
    public Class<T> getInterfaceClass()
    {
        return fInterfaceClass;
    }

    /**
     * @return the isGrouped
     */
    public boolean isGrouped()
    {
        return fIsGrouped;
    }

    /**
     * @return the securityGroups
     */
    public String[] getSecurityGroups()
    {
        return fSecurityGroups;
    }

    /**
     * @return the prependHubNameToRelativeServiceName
     */
    public boolean isPrependHubNameToRelativeServiceName()
    {
        return fPrependHubNameToRelativeServiceName;
    }

    /**
     * @param prependHubNameToRelativeServiceName the prependHubNameToRelativeServiceName to set
     */
    public void setPrependHubNameToRelativeServiceName(boolean prependHubNameToRelativeServiceName)
    {
        this.fPrependHubNameToRelativeServiceName = prependHubNameToRelativeServiceName;
    }

    /**
     * Folds each field into a running value with multiplier 31, and the booleans contribute 1231
     * or 1237, the values Boolean.hashCode uses. The relative name and the prefix flag are
     * mutable, so changing them while the object sits in a hash-based collection changes its hash.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fHandler == null) ? 0 : fHandler.hashCode());
        result = prime * result + ((fInterfaceClass == null) ? 0 : fInterfaceClass.hashCode());
        result = prime * result + (fIsGrouped ? 1231 : 1237);
        result = prime * result + (fPrependHubNameToRelativeServiceName ? 1231 : 1237);
        result = prime * result + ((fRelativeServiceName == null) ? 0 : fRelativeServiceName.hashCode());
        result = prime * result + hashCode(fSecurityGroups);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing runtime classes means an instance of a subclass is never equal to a base
        // instance.
        if (getClass() != obj.getClass())
            return false;
        // The cast is unchecked only in its type parameter, which is erased; the class check above
        // already guarantees the raw type.
        @SuppressWarnings("unchecked")
        MessageServiceRegistration<T> other = (MessageServiceRegistration<T>) obj;
        if (fHandler == null)
        {
            if (other.fHandler != null)
                return false;
        }
        else if (!fHandler.equals(other.fHandler))
            return false;
        if (fInterfaceClass == null)
        {
            if (other.fInterfaceClass != null)
                return false;
        }
        else if (!fInterfaceClass.equals(other.fInterfaceClass))
            return false;
        if (fIsGrouped != other.fIsGrouped)
            return false;
        if (fPrependHubNameToRelativeServiceName != other.fPrependHubNameToRelativeServiceName)
            return false;
        if (fRelativeServiceName == null)
        {
            if (other.fRelativeServiceName != null)
                return false;
        }
        else if (!fRelativeServiceName.equals(other.fRelativeServiceName))
            return false;
        // Arrays.equals compares elements in order and treats two null arrays as equal, which
        // matches the content-based hash below.
        if (!Arrays.equals(fSecurityGroups, other.fSecurityGroups))
            return false;
        return true;
    }

    /**
     * Gives the same result as Arrays.hashCode: null gives 0, an empty array gives 1, and the
     * single-element array {"a"} gives 31 * 1 + 97 = 128.
     */
    private static int hashCode(Object[] array)
    {
        if (array == null)
            return 0;
        final int prime = 31;
        int result = 1;
        for (Object element : array)
            result = prime * result + ((element == null) ? 0 : element.hashCode());
        return result;
    }

}
