/*
 * Binds the "users" element: a list of user entries, each a PrincipalType with an extra required
 * password attribute.
 */
package com.dorratra.authentication.local.users.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "",
    propOrder = {"user"})
@XmlRootElement(name = "users")
public class Users
{
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class User
        extends PrincipalType
    {
        @XmlAttribute(name = "password", required = true)
        protected String password;

        public String getPassword()
        {
            return password;
        }

        public void setPassword(String value)
        {
            password = value;
        }

        public User()
        {
        }
    }


    public Users()
    {
    }

    // Creates the list on the first call and returns the live list, so callers add or remove users
    // through it. There is no setter, and JAXB fills this same list when reading.
    public List<User> getUser()
    {
        if(user == null)
            user = new ArrayList<User>();
        return user;
    }

    protected List<User> user;
}
