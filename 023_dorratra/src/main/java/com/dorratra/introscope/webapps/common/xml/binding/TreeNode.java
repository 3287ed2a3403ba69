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
 *         &lt;element ref="{}TreeNode" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Displayable" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="ExplorerPreviewUrl" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ExplorerTreeXmlUrl" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ImageUrl" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ItemType" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="Leaf" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="SortOrder" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="Text" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="UID" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Expanded" type="{http://www.w3.org/2001/XMLSchema}boolean" />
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
@XmlRootElement(name = "TreeNode")
public class TreeNode {

    // Children nest recursively as TreeNode elements, to any depth. The structure must stay a
    // tree, because a node reachable from itself cannot be written as nested XML.
    @XmlElement(name = "TreeNode")
    protected List<TreeNode> treeNode;
    // displayable is a primitive boolean, so an absent Displayable attribute reads as false.
    @XmlAttribute(name = "Displayable", required = true)
    protected boolean displayable;
    // Both explorer URLs are optional. A null value omits the attribute.
    @XmlAttribute(name = "ExplorerPreviewUrl")
    protected String explorerPreviewUrl;
    @XmlAttribute(name = "ExplorerTreeXmlUrl")
    protected String explorerTreeXmlUrl;
    // ImageUrl, Text and UID are required by the schema, but the setters accept null. A null value
    // then drops the attribute on write.
    @XmlAttribute(name = "ImageUrl", required = true)
    protected String imageUrl;
    // ItemType is a primitive int, so an absent attribute reads as 0.
    @XmlAttribute(name = "ItemType", required = true)
    protected int itemType;
    // leaf is stored on its own. Nothing here keeps it consistent with whether treeNode is empty.
    @XmlAttribute(name = "Leaf", required = true)
    protected boolean leaf;
    // SortOrder is only stored. Children are written in list order, not sorted by this value.
    @XmlAttribute(name = "SortOrder", required = true)
    protected int sortOrder;
    @XmlAttribute(name = "Text", required = true)
    protected String text;
    @XmlAttribute(name = "UID", required = true)
    protected String uid;
    // Expanded is an optional Boolean with three states. A null value leaves the attribute out of
    // the written XML.
    @XmlAttribute(name = "Expanded")
    protected Boolean expanded;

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
        // The list is created on first access. Calling this on a leaf therefore leaves an empty
        // list behind, which still writes no child elements.
        if (treeNode == null) {
            treeNode = new ArrayList<TreeNode>();
        }
        return this.treeNode;
    }

    /**
     * Gets the value of the displayable property.
     * 
     */
    public boolean isDisplayable() {
        return displayable;
    }

    /**
     * Sets the value of the displayable property.
     * 
     */
    public void setDisplayable(boolean value) {
        this.displayable = value;
    }

    /**
     * Gets the value of the explorerPreviewUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExplorerPreviewUrl() {
        return explorerPreviewUrl;
    }

    /**
     * Sets the value of the explorerPreviewUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExplorerPreviewUrl(String value) {
        this.explorerPreviewUrl = value;
    }

    /**
     * Gets the value of the explorerTreeXmlUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExplorerTreeXmlUrl() {
        return explorerTreeXmlUrl;
    }

    /**
     * Sets the value of the explorerTreeXmlUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExplorerTreeXmlUrl(String value) {
        this.explorerTreeXmlUrl = value;
    }

    /**
     * Gets the value of the imageUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Sets the value of the imageUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImageUrl(String value) {
        this.imageUrl = value;
    }

    /**
     * Gets the value of the itemType property.
     * 
     */
    public int getItemType() {
        return itemType;
    }

    /**
     * Sets the value of the itemType property.
     * 
     */
    public void setItemType(int value) {
        this.itemType = value;
    }

    /**
     * Gets the value of the leaf property.
     * 
     */
    public boolean isLeaf() {
        return leaf;
    }

    /**
     * Sets the value of the leaf property.
     * 
     */
    public void setLeaf(boolean value) {
        this.leaf = value;
    }

    /**
     * Gets the value of the sortOrder property.
     * 
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Sets the value of the sortOrder property.
     * 
     */
    public void setSortOrder(int value) {
        this.sortOrder = value;
    }

    /**
     * Gets the value of the text property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getText() {
        return text;
    }

    /**
     * Sets the value of the text property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setText(String value) {
        this.text = value;
    }

    /**
     * Gets the value of the uid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUID() {
        return uid;
    }

    /**
     * Sets the value of the uid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUID(String value) {
        this.uid = value;
    }

    /**
     * Gets the value of the expanded property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isExpanded() {
        // This can return null when the attribute was absent. Using the result directly as an if
        // condition unboxes it and throws NullPointerException.
        return expanded;
    }

    /**
     * Sets the value of the expanded property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setExpanded(Boolean value) {
        // Passing null removes the Expanded attribute from the written XML, which is different
        // from passing false.
        this.expanded = value;
    }

}
