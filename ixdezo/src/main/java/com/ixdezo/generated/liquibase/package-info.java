/**
 * Sets this package's default XML namespace and makes its local elements namespace-qualified when
 * reading and writing XML.
 */
@XmlSchema(namespace = "http://www.liquibase.org/xml/ns/dbchangelog", elementFormDefault = XmlNsForm.QUALIFIED)
package com.ixdezo.generated.liquibase;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
