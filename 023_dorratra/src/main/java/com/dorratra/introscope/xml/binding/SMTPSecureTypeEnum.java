package com.dorratra.introscope.xml.binding;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SMTPSecureTypeEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="SMTPSecureTypeEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="NONE"/>
 *     &lt;enumeration value="SSL"/>
 *     &lt;enumeration value="TLS"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "SMTPSecureTypeEnum")
@XmlEnum
public enum SMTPSecureTypeEnum {

    NONE,
    SSL,
    TLS;

    /**
     * The XML value is the constant name itself.
     */
    public String value() {
        return name();
    }

    /**
     * Case-sensitive lookup by constant name: "ssl" throws IllegalArgumentException, and null
     * throws NullPointerException.
     */
    public static SMTPSecureTypeEnum fromValue(String v) {
        return valueOf(v);
    }

}
