package com.dorratra.introscope.xml.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Image data returned within a data group
 * 
 * <p>Java class for ImageDataGroup complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ImageDataGroup">
 *   &lt;complexContent>
 *     &lt;extension base="{}DataGroupType">
 *       &lt;sequence>
 *         &lt;element name="Image" type="{}ImageType" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImageDataGroup", propOrder = {
    "image"
})
public class ImageDataGroup
    extends DataGroupType
{

    // Image entries follow the DataGroupType content. The schema allows zero entries, so an empty
    // or null list is valid here.
    @XmlElement(name = "Image")
    protected List<ImageType> image;

    /**
     * Gets the value of the image property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the image property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getImage().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ImageType }
     * 
     * 
     * @return
     *     The value of the image property.
     */
    public List<ImageType> getImage() {
        // Creating the list here means callers never receive null.
        if (image == null) {
            image = new ArrayList<ImageType>();
        }
        return this.image;
    }

    /**
     * Returns true if image is set.
     * 
     */
    public boolean isSetImage() {
        // An empty list reports false, the same as a null one.
        return ((this.image!= null)&&(!this.image.isEmpty()));
    }

    /**
     * Unsets the image property.
     * 
     */
    public void unsetImage() {
        // The next getter call creates a new empty list.
        this.image = null;
    }

}
