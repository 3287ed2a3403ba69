package com.dorratra.authentication.local.users.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A principal (user or group) named by its name attribute; a group's members refer to principals
 * this way.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "principalType")
@XmlSeeAlso(
{
    Users.User.class,
    GroupType.class
})
public class PrincipalType
{
    @XmlAttribute(name = "name", required = true)
    protected String name;

    public PrincipalType()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }
}
