package com.ixdezo.generated.liquibase;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;simpleContent&gt;
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema&gt;string"&gt;
 *       &lt;attribute name="expectedResult" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/simpleContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "sqlCheck")
public class SqlCheck {

    // This is the element's text body. Binding it with @XmlValue means the element carries only
    // this text and the attribute, with no child elements.
    @XmlValue
    protected String content;
    // required = true marks the attribute as mandatory in the schema JAXB derives. Unmarshalling
    // without schema validation does not enforce it, so this can still be null.
    @XmlAttribute(name = "expectedResult", required = true)
    protected String expectedResult;

    /**
     * Gets the value of the content property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContent(String value) {
        this.content = value;
    }

    /**
     * Gets the value of the expectedResult property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getExpectedResult() {
        return expectedResult;
    }

    /**
     * Sets the value of the expectedResult property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setExpectedResult(String value) {
        this.expectedResult = value;
    }

}
