package com.ixdezo.generated.liquibase;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;group ref="{http://www.liquibase.org/xml/ns/dbchangelog}abstractDbChangeLogChildNoComment" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;attribute name="changeSetPath" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="changeSetAuthor" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="changeSetId" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "content"
})
@XmlRootElement(name = "rollback")
public class Rollback {

    // Each listed child element of the dbchangelog namespace is read into its own class and kept
    // in this one list in document order, so the order of changes inside the rollback survives a
    // read and write. comment and empty have no class of their own here and arrive as JAXBElement
    // wrappers, told apart by getName(). Rollback lists itself, so rollbacks can nest. Every entry
    // has required = false, so an empty rollback element is accepted and gives an empty list.
    // Because the field also carries @XmlMixed, text between child elements, whitespace included,
    // is stored as String entries. @XmlAnyElement(lax = true) keeps elements not listed here as
    // well: as the bound object when the JAXBContext knows the element, otherwise as a DOM
    // Element. Readers must therefore test each entry with instanceof rather than assume it is a
    // change class.
    @XmlElementRefs({
        @XmlElementRef(name = "executeCommand", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = ExecuteCommand.class, required = false),
        @XmlElementRef(name = "dropDefaultValue", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = DropDefaultValue.class, required = false),
        @XmlElementRef(name = "createView", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = CreateView.class, required = false),
        @XmlElementRef(name = "renameColumn", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = RenameColumn.class, required = false),
        @XmlElementRef(name = "createIndex", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = CreateIndex.class, required = false),
        @XmlElementRef(name = "loadUpdateData", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = LoadUpdateData.class, required = false),
        @XmlElementRef(name = "mergeColumns", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = MergeColumns.class, required = false),
        @XmlElementRef(name = "alterSequence", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = AlterSequence.class, required = false),
        @XmlElementRef(name = "dropSequence", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = DropSequence.class, required = false),
        @XmlElementRef(name = "addDefaultValue", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = AddDefaultValue.class, required = false),
        @XmlElementRef(name = "dropProcedure", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = DropProcedure.class, required = false),
        @XmlElementRef(name = "dropAllForeignKeyConstraints", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = DropAllForeignKeyConstraints.class, required = false),
        @XmlElementRef(name = "dropUniqueConstraint", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = DropUniqueConstraint.class, required = false),
        @XmlElementRef(name = "addNotNullConstraint", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = AddNotNullConstraint.class, required = false),
        @XmlElementRef(name = "modifyDataType", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = ModifyDataType.class, required = false),
        @XmlElementRef(name = "addUniqueConstraint", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = AddUniqueConstraint.class, required = false),
        @XmlElementRef(name = "addForeignKeyConstraint", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = AddForeignKeyConstraint.class, required = false),
        @XmlElementRef(name = "rollback", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = Rollback.class, required = false),
        @XmlElementRef(name = "insert", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = Insert.class, required = false),
        @XmlElementRef(name = "dropIndex", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = DropIndex.class, required = false),
        @XmlElementRef(name = "createSequence", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = CreateSequence.class, required = false),
        @XmlElementRef(name = "dropForeignKeyConstraint", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = DropForeignKeyConstraint.class, required = false),
        @XmlElementRef(name = "output", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = Output.class, required = false),
        @XmlElementRef(name = "stop", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = Stop.class, required = false),
        @XmlElementRef(name = "renameView", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = RenameView.class, required = false),
        @XmlElementRef(name = "dropColumn", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = DropColumn.class, required = false),
        @XmlElementRef(name = "dropPrimaryKey", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = DropPrimaryKey.class, required = false),
        @XmlElementRef(name = "sqlFile", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = SqlFile.class, required = false),
        @XmlElementRef(name = "createTable", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = CreateTable.class, required = false),
        @XmlElementRef(name = "customChange", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = CustomChange.class, required = false),
        @XmlElementRef(name = "loadData", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = LoadData.class, required = false),
        @XmlElementRef(name = "update", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = Update.class, required = false),
        @XmlElementRef(name = "renameTable", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = RenameTable.class, required = false),
        @XmlElementRef(name = "renameSequence", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = RenameSequence.class, required = false),
        @XmlElementRef(name = "addAutoIncrement", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = AddAutoIncrement.class, required = false),
        @XmlElementRef(name = "addLookupTable", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = AddLookupTable.class, required = false),
        @XmlElementRef(name = "sql", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = Sql.class, required = false),
        @XmlElementRef(name = "createProcedure", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = CreateProcedure.class, required = false),
        @XmlElementRef(name = "dropTable", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = DropTable.class, required = false),
        @XmlElementRef(name = "dropNotNullConstraint", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = DropNotNullConstraint.class, required = false),
        @XmlElementRef(name = "comment", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "empty", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "addPrimaryKey", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = AddPrimaryKey.class, required = false),
        @XmlElementRef(name = "dropView", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = DropView.class, required = false),
        @XmlElementRef(name = "addColumn", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = AddColumn.class, required = false),
        @XmlElementRef(name = "delete", namespace = "http://www.liquibase.org/xml/ns/dbchangelog", type = Delete.class, required = false)
    })
    @XmlMixed
    @XmlAnyElement(lax = true)
    protected List<Object> content;
    // The three attributes are optional. Each reads as null when the document leaves it out, and a
    // null value is omitted when marshalling.
    @XmlAttribute(name = "changeSetPath")
    protected String changeSetPath;
    @XmlAttribute(name = "changeSetAuthor")
    protected String changeSetAuthor;
    // Nothing in this class ties the three attributes together: any combination, including none,
    // may be set.
    @XmlAttribute(name = "changeSetId")
    protected String changeSetId;

    /**
     * Gets the value of the content property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the content property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContent().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JAXBElement }{@code <}{@link Object }{@code >}
     * {@link JAXBElement }{@code <}{@link Object }{@code >}
     * {@link String }
     * {@link JAXBElement }{@code <}{@link Object }{@code >}
     * {@link JAXBElement }{@code <}{@link Object }{@code >}
     * {@link RenameColumn }
     * {@link LoadUpdateData }
     * {@link Delete }
     * {@link AddForeignKeyConstraint }
     * {@link SqlFile }
     * {@link Sql }
     * {@link AddUniqueConstraint }
     * {@link DropIndex }
     * {@link DropUniqueConstraint }
     * {@link ModifyDataType }
     * {@link RenameTable }
     * {@link DropForeignKeyConstraint }
     * {@link Stop }
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     * {@link Insert }
     * {@link AddNotNullConstraint }
     * {@link AddLookupTable }
     * {@link Update }
     * {@link AddDefaultValue }
     * {@link AddAutoIncrement }
     * {@link DropSequence }
     * {@link CreateProcedure }
     * {@link CreateTable }
     * {@link ExecuteCommand }
     * {@link RenameSequence }
     * {@link MergeColumns }
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     * {@link Object }
     * {@link DropTable }
     * {@link CreateIndex }
     * {@link RenameView }
     * {@link DropAllForeignKeyConstraints }
     * {@link DropPrimaryKey }
     * {@link DropNotNullConstraint }
     * {@link CreateSequence }
     * {@link Output }
     * {@link DropDefaultValue }
     * {@link Rollback }
     * {@link AddColumn }
     * {@link DropProcedure }
     * {@link DropColumn }
     * {@link JAXBElement }{@code <}{@link Serializable }{@code >}
     * {@link LoadData }
     * {@link AddPrimaryKey }
     * {@link CustomChange }
     * {@link CreateView }
     * {@link AlterSequence }
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     * {@link DropView }
     * {@link Serializable }
     * 
     * 
     */
    public List<Object> getContent() {
        // The list is created lazily, so the field stays null until the first call. This getter
        // never returns null, but code reading the protected field directly must handle null. An
        // instance whose content is never touched marshals with no child content.
        if (content == null) {
            content = new ArrayList<Object>();
        }
        // The same list object is returned on every call, so entries added through one reference
        // are seen through every other.
        return this.content;
    }

    /**
     * Gets the value of the changeSetPath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getChangeSetPath() {
        return changeSetPath;
    }

    /**
     * Sets the value of the changeSetPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setChangeSetPath(String value) {
        this.changeSetPath = value;
    }

    /**
     * Gets the value of the changeSetAuthor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getChangeSetAuthor() {
        return changeSetAuthor;
    }

    /**
     * Sets the value of the changeSetAuthor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setChangeSetAuthor(String value) {
        this.changeSetAuthor = value;
    }

    /**
     * Gets the value of the changeSetId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getChangeSetId() {
        return changeSetId;
    }

    /**
     * Sets the value of the changeSetId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setChangeSetId(String value) {
        this.changeSetId = value;
    }

}
