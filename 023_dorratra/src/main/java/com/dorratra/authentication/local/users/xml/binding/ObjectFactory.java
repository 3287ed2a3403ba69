/*
 * Registers with JAXB the factory methods it calls to build the local user and principal objects
 * while unmarshalling. It also declares two GroupType children, "group" and "user", that share the
 * PrincipalType value class, so only the element name tells them apart. Both names use the empty
 * namespace.
 */
package com.dorratra.authentication.local.users.xml.binding;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory
{
    /**
     * Element name for a nested group entry. The empty namespace URI matches namespace = "" on the
     * declarations below.
     */
    private static final QName GROUP_TYPE_GROUP_QNAME = new QName("", "group");
    private static final QName GROUP_TYPE_USER_QNAME = new QName("", "user");

    public ObjectFactory()
    {
    }

    public Users createUsers()
    {
        return new Users();
    }

    public Users.User createUsersUser()
    {
        return new Users.User();
    }

    public Principals createPrincipals()
    {
        return new Principals();
    }

    public Groups createGroups()
    {
        return new Groups();
    }

    public GroupType createGroupType()
    {
        return new GroupType();
    }

    public PrincipalType createPrincipalType()
    {
        return new PrincipalType();
    }

    /**
     * Scope GroupType limits this declaration to children of a GroupType; the wrapper's name, not
     * its value class, marks the entry as a group.
     */
    @XmlElementDecl(namespace = "", name = "group", scope = GroupType.class)
    public JAXBElement<PrincipalType> createGroupTypeGroup(PrincipalType value)
    {
        return new JAXBElement<PrincipalType>(GROUP_TYPE_GROUP_QNAME, PrincipalType.class, GroupType.class, value);
    }

    @XmlElementDecl(namespace = "", name = "user", scope = GroupType.class)
    public JAXBElement<PrincipalType> createGroupTypeUser(PrincipalType value)
    {
        return new JAXBElement<PrincipalType>(GROUP_TYPE_USER_QNAME, PrincipalType.class, GroupType.class, value);
    }
}
