package com.dorratra.introscope.webapps.common.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}TreeNode" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="EventTimestamp" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="MetricTypeId" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="Root" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "treeNode"
})
@XmlRootElement(name = "Tree")
public class Tree {

    // The schema gives TreeNode no minOccurs, so a Tree needs at least one node. The getter
    // happily returns an empty list, and nothing here enforces that minimum before writing.
    @XmlElement(name = "TreeNode", required = true)
    protected List<TreeNode> treeNode;
    // EventTimestamp, MetricTypeId and Root are required primitives. When missing they read as 0,
    // 0 and false, with no error.
    @XmlAttribute(name = "EventTimestamp", required = true)
    protected long eventTimestamp;
    @XmlAttribute(name = "MetricTypeId", required = true)
    protected int metricTypeId;
    @XmlAttribute(name = "Root", required = true)
    protected boolean root;

    /**
     * Gets the value of the treeNode property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the treeNode property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTreeNode().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TreeNode }
     * 
     * 
     */
    public List<TreeNode> getTreeNode() {
        // The list is created lazily. The same list is returned on every later call.
        if (treeNode == null) {
            treeNode = new ArrayList<TreeNode>();
        }
        return this.treeNode;
    }

    /**
     * Gets the value of the eventTimestamp property.
     * 
     */
    public long getEventTimestamp() {
        return eventTimestamp;
    }

    /**
     * Sets the value of the eventTimestamp property.
     * 
     */
    public void setEventTimestamp(long value) {
        this.eventTimestamp = value;
    }

    /**
     * Gets the value of the metricTypeId property.
     * 
     */
    public int getMetricTypeId() {
        return metricTypeId;
    }

    /**
     * Sets the value of the metricTypeId property.
     * 
     */
    public void setMetricTypeId(int value) {
        this.metricTypeId = value;
    }

    /**
     * Gets the value of the root property.
     * 
     */
    public boolean isRoot() {
        // root is a plain boolean, so an absent Root attribute reads as false.
        return root;
    }

    /**
     * Sets the value of the root property.
     * 
     */
    public void setRoot(boolean value) {
        this.root = value;
    }

}
