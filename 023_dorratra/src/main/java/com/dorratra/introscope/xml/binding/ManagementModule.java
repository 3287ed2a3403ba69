/*
 * Binds the ManagementModule root element, which has an optional ProcessSpecifierList child, a
 * required DataGroups wrapper holding the DataGroup list, and a set of attributes. The nested
 * DataGroups class exists because DataGroup elements sit inside a DataGroups element, so callers
 * reach the groups through getDataGroups().getDataGroup(). On output, elements follow propOrder,
 * with ProcessSpecifierList written before DataGroups. For object-typed fields, null means absent,
 * while the primitive Editable and Version fields always hold a value.
 */
package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "processSpecifierList",
    "dataGroups"
})
@XmlRootElement(name = "ManagementModule")
public class ManagementModule
    extends ElementType
{

    @XmlElement(name = "ProcessSpecifierList")
    protected ProcessSpecifierListType processSpecifierList;
    @XmlElement(name = "DataGroups", required = true)
    protected ManagementModule.DataGroups dataGroups;
    // Primitive fields default to false and 0.0, so a document without Editable reads as not
    // editable instead of failing, and a missing Version reads as 0.0.
    @XmlAttribute(name = "Editable", required = true)
    protected boolean editable;
    @XmlAttribute(name = "Version", required = true)
    protected double version;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;
    // These four attributes are qualified with the namespace used by the locInfoRule element, so
    // they are distinct from unqualified attributes with the same local names.
    @XmlAttribute(name = "locInfoRef", namespace = "http://www.w3.org/2005/11/its")
    @XmlSchemaType(name = "anyURI")
    protected String locInfoRef;
    @XmlAttribute(name = "locInfoType", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String locInfoType;
    @XmlAttribute(name = "locInfo", namespace = "http://www.w3.org/2005/11/its")
    protected String locInfo;
    @XmlAttribute(name = "translate", namespace = "http://www.w3.org/2005/11/its")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String translate;

  
    public ProcessSpecifierListType getProcessSpecifierList() {
        return processSpecifierList;
    }

   

    public void setProcessSpecifierList(ProcessSpecifierListType value) {
        this.processSpecifierList = value;
    }

  
    public boolean isSetProcessSpecifierList() {
        return (this.processSpecifierList!= null);
    }

  
    public ManagementModule.DataGroups getDataGroups() {
        return dataGroups;
    }

   

    public void setDataGroups(ManagementModule.DataGroups value) {
        this.dataGroups = value;
    }

  
    public boolean isSetDataGroups() {
        return (this.dataGroups!= null);
    }

  
    public boolean isEditable() {
        return editable;
    }

   

    public void setEditable(boolean value) {
        this.editable = value;
    }

  
    // Always true, because a primitive boolean has no unset state, so an absent Editable looks the
    // same as Editable="false".
    public boolean isSetEditable() {
        return true;
    }

  
    public double getVersion() {
        return version;
    }

   

    public void setVersion(double value) {
        this.version = value;
    }

  
    // Also always true, so a missing Version cannot be told apart from Version="0.0".
    public boolean isSetVersion() {
        return true;
    }

  
    public String getLang() {
        return lang;
    }

   

    public void setLang(String value) {
        this.lang = value;
    }

  
    public boolean isSetLang() {
        return (this.lang!= null);
    }

  
    public String getLocInfoRef() {
        return locInfoRef;
    }

   

    public void setLocInfoRef(String value) {
        this.locInfoRef = value;
    }

  
    public boolean isSetLocInfoRef() {
        return (this.locInfoRef!= null);
    }

  
    public String getLocInfoType() {
        return locInfoType;
    }

   

    public void setLocInfoType(String value) {
        this.locInfoType = value;
    }

  
    public boolean isSetLocInfoType() {
        return (this.locInfoType!= null);
    }

  
    public String getLocInfo() {
        return locInfo;
    }

   

    public void setLocInfo(String value) {
        this.locInfo = value;
    }

  
    public boolean isSetLocInfo() {
        return (this.locInfo!= null);
    }

  
    public String getTranslate() {
        return translate;
    }

   

    public void setTranslate(String value) {
        this.translate = value;
    }

  
    public boolean isSetTranslate() {
        return (this.translate!= null);
    }


    // Wrapper for the repeated DataGroup elements. Its anonymous type means it only appears nested
    // inside ManagementModule.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "dataGroup"
    })
    public static class DataGroups {

        @XmlElement(name = "DataGroup")
        protected List<DataGroupType> dataGroup;

     
        // Creates the list on the first call and returns the live list rather than a copy, so
        // callers add groups with getDataGroup().add(g). There is no setter.
        public List<DataGroupType> getDataGroup() {
            if (dataGroup == null) {
                dataGroup = new ArrayList<DataGroupType>();
            }
            return this.dataGroup;
        }

     
        // False both when the list was never created and when it is empty, so calling getDataGroup
        // alone leaves this false.
        public boolean isSetDataGroup() {
            return ((this.dataGroup!= null)&&(!this.dataGroup.isEmpty()));
        }

       
        // Dropping the reference makes the next getDataGroup start a fresh empty list; later
        // changes to the old list no longer reach this object.
        public void unsetDataGroup() {
            this.dataGroup = null;
        }

    }

}
