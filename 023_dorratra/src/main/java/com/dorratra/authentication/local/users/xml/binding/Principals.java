/*
 * Binds the root "principals" element, which joins the users list to an optional groups section.
 * It also carries a required version string and an optional plainTextPasswords flag. JAXB reads
 * and writes the fields directly, with users written before groups.
 */
package com.dorratra.authentication.local.users.xml.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "",
    propOrder =
{
    "users",
    "groups"
})
@XmlRootElement(name = "principals")
public class Principals
{

    // Required element. The groups field below has no annotation, so it maps to an optional
    // element named after the field.
    @XmlElement(required = true)
    protected Users users;
    protected Groups groups;
    @XmlAttribute(name = "version", required = true)
    protected String version;
    @XmlAttribute(name = "plainTextPasswords")
    protected Boolean plainTextPasswords;

    public Principals()
    {
    }

    public Users getUsers()
    {
        return users;
    }

    public void setUsers(Users value)
    {
        users = value;
    }

    public Groups getGroups()
    {
        return groups;
    }

    public void setGroups(Groups value)
    {
        groups = value;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String value)
    {
        version = value;
    }

    // A missing plainTextPasswords attribute leaves the field null, which reads as false. Only an
    // explicit true returns true.
    public boolean isPlainTextPasswords()
    {
        if(plainTextPasswords == null)
            return false;
        else
            return plainTextPasswords.booleanValue();
    }

    public void setPlainTextPasswords(Boolean value)
    {
        plainTextPasswords = value;
    }
}
