/*
 * Root "groups" element of the users XML, holding its group entries in document order. getGroup
 * creates the list on first use, so it never returns null and callers add to it directly.
 */
package com.dorratra.authentication.local.users.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "",
    propOrder = {"group"})
@XmlRootElement(name = "groups")
public class Groups
{
    protected List<GroupType> group;

    public Groups()
    {
    }

    public List<GroupType> getGroup()
    {
        if(group == null)
            group = new ArrayList<GroupType>();
        return group;
    }
}
