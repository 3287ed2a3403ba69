package com.dorratra.authentication.local.users.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

/**
 * A group: its name and description, and its members, each a user or a group element that names
 * a principal (see ObjectFactory.createGroupTypeUser and createGroupTypeGroup).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "groupType",
    propOrder = {"userOrGroup"})
public class GroupType
    extends PrincipalType
{
    @XmlElementRefs(
    {
        @XmlElementRef(name = "user", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "group", type = JAXBElement.class, required = false)
    })
    protected List<JAXBElement<PrincipalType>> userOrGroup;
    @XmlAttribute(name = "description")
    protected String description;

    public GroupType()
    {
    }

    /**
     * The members, in document order: a live list of user and group elements.
     */
    public List<JAXBElement<PrincipalType>> getUserOrGroup()
    {
        if(userOrGroup == null)
            userOrGroup = new ArrayList<JAXBElement<PrincipalType>>();
        return userOrGroup;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String value)
    {
        description = value;
    }
}
