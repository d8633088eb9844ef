/*
 * Reads a UML model from an XMI file with XOM and builds an XmiModel of packages, classes,
 * interfaces, attributes, operations, associations and diagrams. load parses the file, then
 * createXmiModel runs four passes in fixed order: data types, the two named root packages and
 * everything nested in them, associations taken from connector elements, and diagram placements.
 * The passes share typeMap, which lets later passes and forward references find types; a
 * placeholder made for an id not yet seen is filled in when its declaration is reached.
 * Stereotypes, tagged values, parameter types and geometry come from non-UML elements elsewhere in
 * the document, matched to the UML elements by xmi:idref. The dump methods print the finished
 * model and resolve non-primitive placeholder types by name as they go.
 */
package com.ixdezo.analyzers.xmi;

import com.google.common.base.Splitter;
import com.ixdezo.domain.xmi.XmiAssociation;
import com.ixdezo.domain.xmi.XmiAssociationAttr;
import com.ixdezo.domain.xmi.XmiAttribute;
import com.ixdezo.domain.xmi.XmiClass;
import com.ixdezo.domain.xmi.XmiDataType;
import com.ixdezo.domain.xmi.XmiDiagram;
import com.ixdezo.domain.xmi.XmiDiagramElement;
import com.ixdezo.domain.xmi.XmiDirection;
import com.ixdezo.domain.xmi.XmiElement;
import com.ixdezo.domain.xmi.XmiGeneralizableElement;
import com.ixdezo.domain.xmi.XmiModel;
import com.ixdezo.domain.xmi.XmiMultiplicity;
import com.ixdezo.domain.xmi.XmiOperation;
import com.ixdezo.domain.xmi.XmiPackage;
import com.ixdezo.domain.xmi.XmiParameter;
import com.ixdezo.domain.xmi.XmiTaggedValue;
import com.ixdezo.gui.util.ClientUtil;

import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Nodes;
import nu.xom.ParentNode;
import nu.xom.XPathContext;

public class XmiParser {

	/**
	 * These URIs are bound to the xmi and uml prefixes in createXmiModel, so namespaced attribute
	 * reads and xpath tests on xmi:type only match files that use exactly these URIs.
	 */
	private static final String nsUml="http://www.omg.org/spec/UML/20110701";
	private static final String nsXmi="http://www.omg.org/spec/XMI/20110701";
	/**
	 * Overwritten by load; the model below is built with the initial empty value and gets its base
	 * namespace reset in load.
	 */
	String rootJavaPackage="" ;
	String rootXmiPackageDomainmodel = "domainmodel";
	String rootXmiPackageServices = "services";
	XmiModel model = new XmiModel(rootJavaPackage);
	Document doc = null;
	XPathContext xc = null;
	
	/**
	 * Keys are of mixed kinds: xmi ids for classes, interfaces and placeholders, and type names
	 * such as "integer" for data types. Nothing here clears the map, so a second load on the same
	 * parser adds to the types of the first.
	 */
	HashMap <String,XmiGeneralizableElement> typeMap = new HashMap<String,XmiGeneralizableElement>();
	HashMap <String,XmiGeneralizableElement> typeStringMap = new HashMap<String,XmiGeneralizableElement>();
	HashMap <String,XmiAssociationAttr> assocMap = new HashMap<String, XmiAssociationAttr>();
	/**
	 * Maps a package's xmi id to its XmiPackage; parseDiagrams reads it to attach each diagram to
	 * its owning package.
	 */
	HashMap <String,XmiPackage> packageMap = new HashMap<String, XmiPackage>();
	
	/**
	 * Loads a sample file with fixed root package names and prints the resulting model to standard
	 * output.
	 */
	public static void main(	String... args) throws Exception {
		XmiParser parser = new XmiParser();
		parser.load("coloreg-xmi241.xmi","com.test","domainmodel","services");
		parser.dumpModel();
	}

	/**
	 * Call order matters: the root names must be set before createXmiModel runs, because
	 * parsePackages builds its xpath queries from them.
	 */
	public XmiModel load(String path, String rootJavaPackage, String rootXmiDomainPackage, String rootXmiServicePackage) throws Exception {
		this.rootJavaPackage = rootJavaPackage;
		this.rootXmiPackageDomainmodel = rootXmiDomainPackage;
		this.rootXmiPackageServices = rootXmiServicePackage;
		model.setBaseNamespace(rootJavaPackage);
		Builder parser = new Builder(createXmlReader());
		doc = parser.build(new File(path));
		createXmiModel();	
		return model;
	}
	
	/**
	 * Namespace awareness is required so XOM keeps the xmi: and uml: prefixes bound and the
	 * namespaced attribute reads work. The load-external-dtd feature is parser-specific; a SAX
	 * parser that doesn't recognize it makes setFeature throw, and load fails.
	 */
	private XMLReader createXmlReader() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		// Any external entity or DTD reference is resolved to an empty input, so parsing never
		// reads outside the given file.
		reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		return reader;
	}

	/**
	 * The pass order is required: data types must be in typeMap before attributes resolve their
	 * types, classes must be registered before connectors look up their end types, and diagrams
	 * need both typeMap and packageMap.
	 */
	void createXmiModel() throws Exception {
		xc = new XPathContext();
		xc.addNamespace("xmi", nsXmi);
		xc.addNamespace("uml", nsUml);		
		parseDataTypes(doc);
		parsePackages();
		updateAssocations();
		parseDiagrams();
	}

	/**
	 * Printing is not read-only: dumpAttributes and dumpAssocEnd call fixupType, which replaces
	 * placeholder types on the model's elements.
	 */
	private void dumpModel() {
        model.getChildPackages().forEach(p -> dumpPackage(p));
        model.getDiagrams().forEach(d->dumpDiagram(d));
	}

	private void dumpDiagram(XmiDiagram d) {
		System.out.println("Diagram: "+d.getName());
		d.getElements().forEach(elem->dumpDiagramElement(elem));
	}

	private void dumpDiagramElement(XmiDiagramElement elem) {
		System.out.println("  diagram elem: "+elem.getElement().getFullyQualifiedName()+" "+elem.getTop()+","+elem.getLeft());
	}

	private void dumpPackage(XmiPackage pck) {
		System.out.println(pck.getNamespace());
		pck.getClasses().forEach(c->dumpClass(c));
		pck.getChildPackages().forEach(childPck->dumpPackage(childPck));
	}
	private void dumpClass(XmiClass clazz) {
		System.out.println(clazz.getFullyQualifiedName()+" -> "+clazz.getID());
		clazz.getAttributes().forEach(attr->dumpAttributes(attr));
		clazz.getAssociations().forEach(attr->dumpAssocEnd(attr));
		clazz.getOperations().forEach(op->dumpOperation(op));
	}
	
	private void dumpOperation(XmiOperation op) {
		System.out.println("  op: "+op.getName());
		op.getParameters().forEach(param->dumpParameter(param));
		String ret = op.getType()==null ? "void!": op.getType().getFullyQualifiedName();
		if (op.isReturnTypeArray()) {
			ret += "[]";
		}
		System.out.println("    ret:"+ret);
	}

	private void dumpParameter(XmiParameter param) { 
		String array = ((param.isParameterArray())?("[]"):(""));
		String typeName = param.getType()==null ? "(no type)" : param.getType().getFullyQualifiedName();
		System.out.println("    "+param.getName()+":"+typeName+array);
	}

	/**
	 * A non-primitive XmiDataType is a name-only placeholder made by parseDataTypes; this swaps it
	 * for the class or type that findTypeByName returns. Primitive and class types are left as
	 * they are, and a name that can't be resolved only prints a message.
	 */
	void fixupType(XmiElement elem) {
		if (elem==null || elem.getType()==null) return;
		if ((elem.getType() instanceof XmiDataType) && ((XmiDataType)elem.getType()).isNonPrimitive()) {
			XmiGeneralizableElement type = findTypeByName(elem.getType().getName());
			if (type!=null) {
				elem.setType(type);
			}
			else {
				System.out.println("Unable to fixup type: "+ elem.getType().toString());
			}
		}
	}
	
	private void dumpAttributes(XmiAttribute attr) {
		fixupType(attr);
		System.out.println("  attr : "+attr.getName()+": "+attr.getType().getFullyQualifiedName()+" "+attr.getMultiplicity());
	}
	
	private void dumpAssocEnd(XmiAssociationAttr assocAttr) {
		fixupType(assocAttr);
		System.out.println("  assoc: " + assocAttr.getName() + " " + assocAttr.getMultiplicity());

		if(assocAttr.getType() != null)
			System.out.println("     type: "+assocAttr.getType().getName());
		else
			System.out.println("     no type");
		
		if(assocAttr.getOther() != null)		{
			String otherType = (assocAttr.getOther().getType() != null) ? assocAttr.getOther().getType().getName() : "(no type)" ;
			System.out.println("     other: " + assocAttr.getOther().getName() + " " + otherType);
		}
	}

	/**
	 * id, idref and type are read in the XMI namespace, while href and name below are read as
	 * unprefixed attributes.
	 */
	private String getXmiID (Element elem) {
		return elem.getAttributeValue("id", nsXmi);
	}

	private String getXmiIdRef (Element elem) {
		return elem.getAttributeValue("idref", nsXmi);
	}
	
	private String getXmiTypeRef (Element elem) {
		return elem.getAttributeValue("type", nsXmi);
	}

	private String getXmiHRef (Element elem) {
		return elem.getAttributeValue("href");
	}

	private String getXmiName (Element elem) {
		return elem.getAttributeValue("name");
	}
	
	/**
	 * Only the two named root packages are loaded; any other top-level package is ignored. Each
	 * must exist, since get(0) on an empty result throws IndexOutOfBoundsException.
	 */
	private void parsePackages() throws Exception {
		
		// Domain Model.
	
		Nodes domainPackages = doc.query("*//packagedElement[@name='"+rootXmiPackageDomainmodel+"' and @xmi:type='uml:Package']", xc);
		XmiPackage pckDomain = new XmiPackage();
		pckDomain.setName(rootXmiPackageDomainmodel);
		model.addChildPackage(pckDomain);
		Element elemDomain = (Element) domainPackages.get(0);
		cachePackage(elemDomain,pckDomain);
		
		// Services
		
		Nodes servicesPackages = doc.query("*//packagedElement[@name='"+rootXmiPackageServices+"' and @xmi:type='uml:Package']", xc);
		XmiPackage pckServices = new XmiPackage();
		pckServices.setName(rootXmiPackageServices);
		model.addChildPackage(pckServices);
		Element elemServices = (Element) servicesPackages.get(0);
		cachePackage(elemServices,pckServices);
	}
	
	/**
	 * Registers the package by id, loads its direct classes and interfaces, then recurses into
	 * nested packages.
	 */
	private void cachePackage(Element pck, XmiPackage xmiParent) throws Exception {
		xmiParent.setID(getXmiID(pck));
		packageMap.put(xmiParent.getID(), xmiParent);
		
		cacheClasses(pck,xmiParent);
		cacheInterfaces(pck,xmiParent);
		
		// cache nested packages.		
		Nodes children = pck.query("packagedElement[@xmi:type='uml:Package']", xc);			
		// Each child is processed twice, once here and again in the recursive cachePackage call.
		// The guards in cacheClasses and cacheInterfaces skip ids that are already registered
		// under a name, so no class is added twice.
		for (int i=0; i< children.size(); i++) {
			Element child = (Element) children.get(i);
			XmiPackage xmiPck = new XmiPackage();
			xmiPck.setName(child.getAttributeValue("name"));
			xmiParent.addChildPackage(xmiPck);
    		// Re-scans the type references under this nested package; entries already in typeMap
    		// are kept, so repeats add nothing.
    		parseDataTypes(child);
			cacheClasses(child,xmiPck);
			cacheInterfaces(child,xmiPck);
			cachePackage(child,xmiPck);
		}
	}
	/**
	 * Unnamed packagedElements are skipped. A class's id may already be in typeMap as an empty
	 * placeholder made by an earlier attribute reference; that same object is then filled in, so
	 * the references made earlier now point to the named class.
	 */
	private void cacheClasses(Element pck, XmiPackage xmiPackage) throws Exception {
		Nodes classes = pck.query("packagedElement[@xmi:type='uml:Class']", xc);
	
		for (int i=0; i<classes.size(); i++) {
			Element clazz = (Element) (classes.get(i));
			
			Attribute attrName = clazz.getAttribute("name");
			if (attrName==null) continue;
			XmiClass xmiClass = null;
			
			xmiClass = (XmiClass) typeMap.get(getXmiID(clazz));
			if (xmiClass==null) {
				xmiClass = new XmiClass();
				xmiClass.setID(getXmiID(clazz));
			}
			
			// Classes whose id ClientUtil.isValidString rejects are skipped.
			if (!ClientUtil.isValidString(xmiClass.getID())) continue;
				
			// A name means the class was already filled in, as happens on the second visit from
			// cachePackage.
			if (typeMap.containsKey(xmiClass.getID()) && xmiClass.getName()!=null) continue;
		
			xmiClass.setPackage(xmiPackage);
			xmiClass.setName(getXmiName(clazz));
			typeMap.put(xmiClass.getID(), xmiClass);
			xmiPackage.getClasses().add(xmiClass);
				
			// Stereotype and tags come from a separate element whose xmi:idref equals the class
			// id; they are read only when exactly one such element exists.
			Nodes classElements = doc.query("*//element[@xmi:idref='" +xmiClass.getID()+"']",xc);
			
			if (classElements.size()==1) {
				Element classElem = (Element) classElements.get(0);
				
				Elements props = classElem.getChildElements("properties");
				if (props.size()==1) {
					xmiClass.setStereoType(props.get(0).getAttributeValue("stereotype"));
				}
				
				// With exactly one tags wrapper its children are the tagged values; with none the
				// loop runs zero times.
				Elements tags = classElem.getChildElements("tags");
				if (tags.size()==1) tags = tags.get(0).getChildElements();
				
				for (int tagIdx=0; tagIdx<tags.size(); tagIdx++) {
					Element tag = tags.get(tagIdx);
					
					XmiTaggedValue xmiTag = new XmiTaggedValue();
					
					xmiTag.setID(getXmiID(tag));
					xmiTag.setName(tag.getAttributeValue("name"));
					xmiTag.setValue(tag.getAttributeValue("value"));
					
					xmiClass.getTaggedValues().add(xmiTag);
				}
			}
				
				
			// Each ownedAttribute must have a type child, or get(0) throws
			// IndexOutOfBoundsException.
			Elements ownedAttrs = clazz.getChildElements("ownedAttribute");
				
			for (int attrIdx=0; attrIdx<ownedAttrs.size(); attrIdx++) {
					
				Element ownedAttr = ownedAttrs.get(attrIdx);
					
				Element type = ownedAttr.getChildElements("type").get(0);
		
				String idref = getXmiIdRef(type);
				
				String typeref = getXmiTypeRef(type);
					
				XmiGeneralizableElement xmiType = null;
				
				// A primitive type is found through the name derived from its href, which
				// parseDataTypes has already stored under that name.
				if (typeref!=null && typeref.equalsIgnoreCase("uml:PrimitiveType")) {
					String toFind = getPrimitiveMapping(type.getAttributeValue("href"));
					xmiType = typeMap.get(toFind);
				} 
				else if (idref!=null) {
					// Lookup order for an idref: a primitive name, then a non-primitive name, then
					// the raw idref as a class id.
					String toFind = getPrimitiveMapping(idref);			
					if (toFind==null) {
						toFind = getNonPrimitiveMapping(idref);
						if (toFind==null) {
							toFind=idref;
						}
					}
					
					xmiType = typeMap.get(toFind);
					
					// An unseen id gets an empty XmiClass under that id; cacheClasses or
					// cacheInterfaces completes it when the declaration is reached.
					if (xmiType==null) {
						XmiClass xmiTarget = new XmiClass();
						xmiTarget.setID(idref);
						typeMap.put(idref, xmiTarget);
						xmiType = xmiTarget;
					}
				}
	
				String assocId = ownedAttr.getAttributeValue("association");				
				// Attributes that carry an association id are association ends; those are built
				// from connector elements in updateAssocations, not here.
				if (assocId == null) {
					XmiAttribute xmiAttr = new XmiAttribute();
					xmiAttr.setID(getXmiID(ownedAttr));
					xmiAttr.setName(ownedAttr.getAttributeValue("name"));
					// Reached when the type child has neither a primitive typeref nor an idref, so
					// nothing could be resolved.
					if (xmiType==null) {
						throw new Exception("Invalid type for attribute "+xmiAttr.getName());
					}
					
					xmiAttr.setType(xmiType);
					xmiAttr.setMultiplicity(getMultiplicity(ownedAttr));
					// As for classes, stereotype and tags come from the single non-UML attribute
					// element whose xmi:idref matches this attribute's id.
					Nodes attrElements = doc.query("*//attribute[@xmi:idref='" + xmiAttr.getID()+"']",xc);
					
					if (attrElements.size()==1) {
						Elements props = ((Element)(attrElements.get(0))).getChildElements("stereotype");
						if (props.size()==1) {
							xmiAttr.setStereoType(props.get(0).getAttributeValue("stereotype"));
						}
						
						Elements tags = ((Element)(attrElements.get(0))).getChildElements("tags");
						if (tags.size()==1) tags = tags.get(0).getChildElements();
						
						for (int tagIdx=0; tagIdx<tags.size(); tagIdx++) {
							Element tag = tags.get(tagIdx);
														
							XmiTaggedValue xmiTag = new XmiTaggedValue();
							
							xmiTag.setID(getXmiID(tag));
							xmiTag.setName(tag.getAttributeValue("name"));
							xmiTag.setValue(tag.getAttributeValue("value"));
							
							xmiAttr.getTaggedValues().add(xmiTag);
						}
					}
					
					xmiClass.getAttributes().add(xmiAttr);
				}
			}
		}
	}
	
	/**
	 * Case-insensitive prefix match: "Source -> Destination" gives SrcDst, "Bi-Directional" gives
	 * BiDirectional, and null or any other text gives Invalid.
	 */
	private XmiDirection getDirection(String dir) {
		
		XmiDirection direction = XmiDirection.Invalid;
		if (dir!=null) {
			if (dir.toLowerCase().startsWith("source")) direction = XmiDirection.SrcDst;
			else if (dir.toLowerCase().startsWith("destination")) direction = XmiDirection.DstSrc;
			else if (dir.toLowerCase().startsWith("bi")) direction = XmiDirection.BiDirectional;
		}
		return direction;
	}
	
	/**
	 * Returns null unless the parent has exactly one child with that name.
	 */
	String getChildAttrValue (Element parent, String childNodeName, String attributeName) {
		String res = null;
		Elements elems = parent.getChildElements(childNodeName);
		if (elems.size()==1) {
			Element child = elems.get(0);
			res = child.getAttributeValue(attributeName);
		}
		
		return res;
	}
	
	/**
	 * Recognizes only four exact forms; anything else, including null, empty or "2..5", falls back
	 * to lower 0 and upper -1, where -1 stands for unbounded.
	 */
	private XmiMultiplicity parseMultiplicity(String multiplicity) {
		XmiMultiplicity res = new XmiMultiplicity();
		res.setLower(0);res.setUpper(-1);
		
		if (ClientUtil.isValidString((multiplicity))) {
			if (multiplicity.equals("0..*")) {res.setLower(0);res.setUpper(-1);}
			else if (multiplicity.equals("1..*")) {res.setLower(1);res.setUpper(-1);}
			else if (multiplicity.equals("0..1")) {res.setLower(0);res.setUpper(1);}
			else if (multiplicity.equals("1")) {res.setLower(1);res.setUpper(1);}
		}
				
		return res;
	}
	
	/**
	 * Each connector element whose referenced UML element is an association, or is not found at
	 * all, becomes an XmiAssociation. The ends are attached to the owning classes according to the
	 * connector direction.
	 */
	public void updateAssocations() {
		Nodes connectors = doc.query("*//connector",xc);
		
		for (int i=0; i<connectors.size(); i++) {
			Element connector = (Element) connectors.get(i);
			
			String assocId = getXmiIdRef(connector);
			Nodes umlElems = doc.query("*//*[@xmi:id='"+assocId+"']",xc);
			String umlType = umlElems.size()>0 ? getXmiTypeRef((Element) umlElems.get(0)) : null;
			// umlType is null when no element has that id, so such connectors are still processed.
			if (umlType!=null && !umlType.startsWith("uml:Association")) continue;
			XmiAssociation assoc = new XmiAssociation();
			assoc.setID(assocId);
			
			// The properties, source and target children must all exist; get(0) throws
			// IndexOutOfBoundsException otherwise.
			Element connectorProps = connector.getChildElements("properties").get(0);		
			XmiDirection dir = getDirection(connectorProps.getAttributeValue("direction"));
			assoc.setDirection(dir);
			
			Element src = connector.getChildElements("source").get(0);
			Element dst = connector.getChildElements("target").get(0);

			String roleSrc = getChildAttrValue(src, "role","name");
			String roleDst = getChildAttrValue(dst, "role","name");
			
			XmiAssociationAttr attrSrc = null;
			XmiAssociationAttr attrDst = null;
			// The end types come from typeMap by the source and target idrefs; either may be null
			// if the class was never loaded.
			XmiClass srcType = (XmiClass) typeMap.get(getXmiIdRef(src));
			XmiClass dstType = (XmiClass) typeMap.get(getXmiIdRef(dst));
			
			if (roleSrc!=null) {
				attrSrc = new XmiAssociationAttr();
				attrSrc.setAssociation(assoc);
				attrSrc.setName(roleSrc);
				attrSrc.setMultiplicity(parseMultiplicity(getChildAttrValue(src, "type", "multiplicity")));
			}
			
			if (roleDst!=null) {
				attrDst = new XmiAssociationAttr();
				attrDst.setAssociation(assoc);
				attrDst.setName(roleDst);
				attrDst.setMultiplicity(parseMultiplicity(getChildAttrValue(dst, "type", "multiplicity")));
			}
			
			// One-way from source: only the source class gets an association end, which is the
			// target role typed with the target class. The source role may be null and is then
			// stored as the other end.
			if (dir==XmiDirection.SrcDst && srcType!=null) {
				if (attrDst==null) throw new IllegalArgumentException();
				
				srcType.getAssociations().add(attrDst);
				attrDst.setOther(attrSrc);
				attrDst.setType(dstType);
				
				assoc.setSource(attrSrc);
				assoc.setTarget(attrDst);
				assoc.setSourceType(srcType);
				assoc.setTargetType(dstType);
			}
			else if (dir==XmiDirection.DstSrc && dstType!=null) {
				if (attrSrc==null) throw new IllegalArgumentException();
				
				dstType.getAssociations().add(attrSrc);	
				attrSrc.setOther(attrDst);
				attrSrc.setType(srcType);
				assoc.setSource(attrDst);
				assoc.setTarget(attrSrc);
				assoc.setSourceType(dstType);
				assoc.setTargetType(srcType);
			} else if (srcType!=null && dstType!=null) {
				
				// Reached for bidirectional or unknown directions, and also when the class that
				// owns a one-way end is missing. It needs both classes and both role names; with a
				// class missing the connector is dropped without error.
				if (attrSrc==null || attrDst==null) throw new IllegalArgumentException();
				
				srcType.getAssociations().add(attrDst);				
				dstType.getAssociations().add(attrSrc);
				
				attrSrc.setType(srcType);
				attrDst.setType(dstType);
				attrSrc.setOther(attrDst);
				attrDst.setOther(attrSrc);
				assoc.setSource(attrSrc);
				assoc.setTarget(attrDst);			
				assoc.setSourceType(srcType);
				assoc.setTargetType(dstType);
			}
		}		
	}

	/**
	 * Links association ends through the two memberEnd ids of each uml:Association, via assocMap.
	 * The element must have at least two memberEnd children, or get(1) throws.
	 */
	public void updateAssocations_old() {		
		
		Nodes assocs = doc.query("*//packagedElement[@xmi:type='uml:Association']",xc);
		for (int i=0; i<assocs.size(); i++) {
			Element assoc = (Element) assocs.get(i);
			String assocId = getXmiID(assoc);
			Elements memberEnds = assoc.getChildElements("memberEnd");
		
			String id1 = getXmiIdRef(memberEnds.get(0));
			String id2 = getXmiIdRef(memberEnds.get(1));
			XmiAssociation xmiAssoc = new XmiAssociation();
			xmiAssoc.setID(assocId);
			
			XmiAssociationAttr end1 = assocMap.get(id1);
			XmiAssociationAttr end2 = assocMap.get(id2);
			
			if (end1!=null) end1.setOther(end2);
			if (end2!=null) end2.setOther(end1);
			
			if (end1==null && end2==null) {
				System.out.println("Invalid association end id's:" + id1 + " / " + id2);
 			}
			
			if (end1!=null) end1.setAssociation(xmiAssoc);
			if (end2!=null) end2.setAssociation(xmiAssoc);
			
		}
	}
		
	/**
	 * Reads lowerValue and upperValue children, where "*" means -1. A missing child makes both
	 * stay at the 0..* default; a non-numeric upper after a valid lower leaves the parsed lower
	 * with upper -1.
	 */
	XmiMultiplicity getMultiplicity(Element parent) {
		XmiMultiplicity mul = new XmiMultiplicity();
		mul.setLower(0); mul.setUpper(-1); // 0..*
		
		try {
			String lower = parent.getChildElements("lowerValue").get(0).getAttributeValue("value");
			String upper = parent.getChildElements("upperValue").get(0).getAttributeValue("value");
			
			mul.setLower(Integer.parseInt(lower.equals("*")?"-1":lower));
			mul.setUpper(Integer.parseInt(upper.equals("*")?"-1":upper));
		}
		catch (Exception ex) {}
		
		return mul;
	}
	

	
	/**
	 * Scans typeMap case-insensitively and skips non-primitive placeholders so that a real class
	 * is preferred. Since HashMap order is undefined, which match wins among names that differ
	 * only by case is not fixed. It then tries the primitive and non-primitive name mappings as
	 * keys.
	 */
	private XmiGeneralizableElement findTypeByName(String name) {
		for (XmiGeneralizableElement elem : typeMap.values()) {
			if (elem.getName()!=null && elem.getName().equalsIgnoreCase(name)) {				
				if ((elem instanceof XmiDataType) && ((XmiDataType)elem).isNonPrimitive()) {
					continue;
				}
				return elem;
			}
		}
		
		// try some primitive mappings
		XmiGeneralizableElement type = typeMap.get(getPrimitiveMapping(name));
		if (type==null) {
			type = typeMap.get(getNonPrimitiveMapping(name));
		}
		
		return type;
	}

	/**
	 * Interfaces become XmiClass objects with stereotype "interface". Their operations and
	 * parameters come from ownedOperation children, and parameter types and return types come from
	 * the matching non-UML operation element.
	 */
	private void cacheInterfaces(Element pck, XmiPackage xmiPackage) throws Exception{
		Nodes classes = pck.query("packagedElement[@xmi:type='uml:Interface']", xc);	
		for (int i=0; i<classes.size(); i++) {
			Element clazz = (Element) (classes.get(i));
			
			XmiGeneralizableElement existing = typeMap.get(getXmiID(clazz));
			// An empty placeholder under this id is reused so earlier references resolve to the
			// interface; a named entry leads to a new object, which the next line then skips.
			XmiClass cls = (existing instanceof XmiClass && existing.getName()==null) ? (XmiClass) existing : new XmiClass();
			cls.setStereoType("interface");		
			cls.setID(getXmiID(clazz));
			if (!ClientUtil.isValidString(cls.getID()) || (typeMap.containsKey(cls.getID()) && cls!=existing)) continue;
			cls.setName(getXmiName(clazz));		
			cls.setPackage(xmiPackage);
			xmiPackage.getClasses().add(cls);
		
			Elements ownedOperation = clazz.getChildElements("ownedOperation");
		
			for (int opIdx=0; opIdx<ownedOperation.size(); opIdx++) {
					
				Element op = ownedOperation.get(opIdx);
				
				XmiOperation xmiOp = new XmiOperation();
				xmiOp.setID(getXmiID(op));
				xmiOp.setName(op.getAttributeValue("name"));
				
				// Only ownedParameter children become parameters; other children, such as
				// comments, are ignored.
				Elements params = op.getChildElements();
				for (int pidx=0; pidx<params.size(); pidx++) {
					Element param = params.get(pidx);
					
					if (param.getLocalName().equalsIgnoreCase("ownedParameter")) {
						XmiParameter xmiParam = new XmiParameter();
						xmiParam.setID(getXmiID(param));
						xmiParam.setName(param.getAttributeValue("name"));
						xmiOp.getParameters().add(xmiParam);
					}
				}
				
				// Parameter types are known only from this element, so without exactly one match
				// every parameter keeps a null type and the operation keeps a null return type.
				Nodes operation = doc.query("*//operation[@xmi:idref='" + xmiOp.getID()+"']",xc);
				if (operation.size()==1) {
					Elements props = ((Element)(operation.get(0))).getChildElements("stereotype");
					if (props.size()==1) {
						xmiOp.setStereoType(props.get(0).getAttributeValue("stereotype"));
					}
					
					Elements tags = ((Element)(operation.get(0))).getChildElements("tags");
					if (tags.size()==1) tags = tags.get(0).getChildElements();
					
					for (int tagIdx=0; tagIdx<tags.size(); tagIdx++) {
						Element tag = tags.get(tagIdx);

						XmiTaggedValue xmiTag = new XmiTaggedValue();
						
						xmiTag.setID(getXmiID(tag));
						xmiTag.setName(tag.getAttributeValue("name"));
						xmiTag.setValue(tag.getAttributeValue("value"));
						
						xmiOp.getTaggedValues().add(xmiTag);
					}
					
					Elements parameters = ((Element)(operation.get(0))).getChildElements("parameters");
					if (parameters.size()==1) parameters = parameters.get(0).getChildElements();
					
					for (int pidx=0; pidx<parameters.size(); pidx++) {
						Element param = parameters.get(pidx);
																
						Elements paramProps = param.getChildElements("properties");
						// A parameter with no matching idref is taken as the return value, found
						// by the name "return"; its array flag comes from the "array" property.
						XmiParameter xmiParam = xmiOp.getParamById(getXmiIdRef(param));
						if (xmiParam==null) {
							xmiParam = xmiOp.getParamByName("return");
							if (xmiParam==null) continue;
							if (paramProps.size()==1) {
								String arrayRet = paramProps.get(0).getAttributeValue("array");							
								xmiOp.setIsReturnTypeArray(ClientUtil.safeEquals(arrayRet,"true"));
							}
						}	
						
						XmiGeneralizableElement paramType=null;
						
						String typename = null;
						if (paramProps.size()==1) {
							typename = paramProps.get(0).getAttributeValue("type");
							
							// A trailing "[]" marks an array: "Order[]" gives type name "Order"
							// with the array flag set.
							if (typename.endsWith("[]")) {
								typename = typename.substring(0,typename.length()-2);
								xmiParam.setParameterArray(true);
							}
							
							// When no type is found by name but the name maps to a primitive, that
							// data type is created on demand and registered under its mapped name.
							paramType = findTypeByName(typename);
							if (paramType==null) {
								String primitiveMapping = getPrimitiveMapping(typename);
								if (primitiveMapping!=null) {
									paramType = typeMap.get(primitiveMapping);
									if (paramType==null) {
										XmiDataType dt = new XmiDataType();
										dt.setID(primitiveMapping);
										dt.setName(primitiveMapping);
										model.addDataType(dt);
										typeMap.put(dt.getName(), dt);
										paramType = dt;
									}
								}
							}
						}							
						
						// The return entry is moved to the operation's type and removed from the
						// parameter list, so only real parameters remain.
						if (xmiParam.getName().equals("return")) {
							xmiOp.setType(paramType);
							xmiOp.getParameters().remove(xmiParam);
						}
						else {
							// An unresolved parameter type becomes a new name-only XmiClass stored
							// under that name, so later parameters with the same name reuse it
							// through findTypeByName.
							if (paramType==null) {
								paramType = new XmiClass();
								paramType.setName(typename);
								typeMap.put(typename!=null ? paramType.getName() : "", paramType);
							}
							xmiParam.setType(paramType);
						}							
					}
				}
				
				cls.getOperations().add(xmiOp);
			}
			// Registered only after its operations are built; the id guard above relies on this
			// entry on later visits.
			typeMap.put(cls.getID(),cls);	
		}
	}
	
	
	/**
	 * Collects data types from every type element below the node's children. Ids come from href
	 * for primitive typerefs and from idref otherwise. A primitive name such as "integer" becomes
	 * a model data type, and a readable non-primitive name becomes a placeholder for fixupType and
	 * findTypeByName.
	 */
	public void parseDataTypes(ParentNode node) {
    	Nodes primitives = node.query("*//type",xc);
    	for (int i=0; i<primitives.size(); i++) {
    		Element type = (Element)primitives.get(i);
    		XmiDataType dt = new XmiDataType();
    		
    		String typeref = getXmiTypeRef(type);
    		String idref = getXmiIdRef(type);
    		
    		String id = null;
    		
    		if (typeref!=null) {
    			// Any typeref other than uml:PrimitiveType aborts the whole load.
    			if (!typeref.equalsIgnoreCase("uml:PrimitiveType")) {
    				throw new RuntimeException("Invalid xmi:type");
    			}
    			id = type.getAttributeValue("href");
    		}
    		else if (idref!=null) {
    			id = idref;
    		}
    		
    		dt.setID(id);
    		String primitiveTypeName = getPrimitiveMapping(id);
    		if (primitiveTypeName!=null) {
    			dt.setName(primitiveTypeName);
    			try {dt.setHref(getXmiHRef(type));}
    			catch (IndexOutOfBoundsException e) {}// ignore
    			
    			// The first type seen for a name wins; later ones with other ids are dropped and
    			// share that entry.
    			if (!typeMap.containsKey(dt.getName())) {
    				System.out.println("TYPE: "+dt.getName());
    				model.addDataType(dt);
    				typeMap.put(dt.getName(), dt);
    			}
    		}
    		else {
    			// Ids with no mapping, such as generated hex ids, are ignored here; attributes
    			// that use them resolve to placeholders in cacheClasses.
    			String nonPrimitiveTypename = getNonPrimitiveMapping(id);
    			if (nonPrimitiveTypename!=null) {
    				if (!typeMap.containsKey(nonPrimitiveTypename)) {
    					dt.setName(nonPrimitiveTypename);
    					dt.setNonPrimitive(true);
    					typeMap.put(dt.getName(), dt);
    				}
    			}
    		}
    	}
    }
	
	/**
	 * Strips trailing underscores, then keeps the text after the last remaining underscore unless
	 * it parses as hexadecimal. For "x_Money_" this gives "Money", while "x_12ab" gives null; a
	 * name with no underscore also gives null.
	 */
	private String getNonPrimitiveMapping(String name) {
		String res = null;
		if (name!=null) {
			while(name.endsWith("_")) {
				name = name.substring(0,name.length()-1);
			}
			
			if (name.contains("_")) {
				name = name.substring(name.lastIndexOf("_")+1); // take last part after _
				boolean isHex = false;
				// A word made only of hex letters, such as "Face", is also taken as hex and gives
				// null.
				try {new BigInteger(name, 16);isHex=true;}catch(Exception e) {} // test if name is no hex.
				if (!isHex) {
					if (name.length()>0) {
						res = name;
					}
				}			
			}
		}
		return res;
	}
    
	/**
	 * Takes the text after the first '#' or, failing that, after the last '_', then lowercases and
	 * trims it and maps it to a canonical primitive name. For example "pkg_Int" gives "integer",
	 * "x#DateTime" gives "date", and an unknown word gives null.
	 */
	private String getPrimitiveMapping(String name) {
		String res = null;
		if (name!=null) {
			if (name.contains("#")) {
				name = name.substring(name.indexOf('#')+1);
			}
			else if (name.contains("_")) {
				name = name.substring(name.lastIndexOf("_")+1);
			}
			
			String match = name.toLowerCase().trim();

			switch(match) {
				// Names with an underscore, like "yes_no", can only match when the input contains
				// '#', because otherwise only the text after the last underscore is kept.
				case "yes_no":
				case "boolean":
				case "true_false": res="boolean";break;
				case "bool":
				case "image": 
				case "double": 
				case "long": 
				case "float": 
				case "big_integer": 
				case "big_decimal": 
				case "decimal": 
				case "binary": 
				case "byte": 
				case "blob": 
				case "time":
				case "timestamp":
				case "clob": 
				case "short": 
				case "object": 
				case "string":
				case "char": res=match;break;
				case "integer":
				case "int": res="integer";break;				
				case "text":
				case "longtext": res="text";break;
				case "datetime":
				case "date": res="date";break;
			}		
		}
		return res;
	}
	
    /**
     * Every diagram element is added to the model even if its name or owning package can't be
     * read. Its placements keep only subjects found in typeMap, so links and notes are dropped.
     */
    private void parseDiagrams() {
    	Nodes diagrams = doc.query("*//diagram",xc);
    	
    	XmiGeneralizableElement type = null;
    	
    	for (int i=0; i<diagrams.size(); i++) {
    		
    		Element diagram = (Element) diagrams.get(i);
    		
    		XmiDiagram xmiDiagram = new XmiDiagram();
    		xmiDiagram.setID(getXmiID(diagram));
    		model.getDiagrams().add(xmiDiagram);
    		
    		// Both values are read in one try, so a missing model child also leaves the name
    		// unset.
    		try {
    			Element modelElem = diagram.getChildElements("model").get(0);
    			String packageId = modelElem.getAttributeValue("package");
    			xmiDiagram.setOwningPackage(packageMap.get(packageId));
    			
    			
    			
    			Element props = diagram.getChildElements("properties").get(0); 
    			xmiDiagram.setName(props.getAttributeValue("name"));
    			
   			}
    		catch (Exception e) {}
    		
    		Elements diagramElements = diagram.getChildElements("elements");
    		if (diagramElements.size()==1) {
    			diagramElements = diagramElements.get(0).getChildElements("element");    			    		
    			for (int j=0; j<diagramElements.size(); j++) {
    				Element el = diagramElements.get(j);    				
    				// Subjects are looked up by xmi id in typeMap, which also holds data types
    				// keyed by name; an id that matches no class is skipped.
    				type = typeMap.get(el.getAttributeValue("subject"));
    				
    				if (type==null) continue;// diagram subject is no class.

    				String geom = el.getAttributeValue("geometry");
    				// Used when geometry is absent or can't be parsed: a 200 by 200 box at the
    				// origin.
    				int left=0, top=0, right=200, bottom=200;
    				if (geom!=null && geom.length()>0) {
    					try {
							if (geom.endsWith(";")) {
								geom = geom.substring(0,geom.length()-1);
							}

	    					// "Left=10;Top=20;Right=110;Bottom=80;" gives left 10, top 20, right
	    					// 110 and bottom 80. A missing key makes parseInt fail, but the values
	    					// assigned before it stay set, and an entry without '=' makes Splitter
	    					// throw before any are set.
	    					Map<String,String> params = Splitter.on(";").withKeyValueSeparator("=").split(geom.toLowerCase());
    						left=Integer.parseInt(params.get("left"));top=Integer.parseInt(params.get("top"));
    						right=Integer.parseInt(params.get("right"));bottom=Integer.parseInt(params.get("bottom"));
    					}
    					catch(Exception ignored){System.out.println("Warning: unable to parse geometry");}
    				}
    				
    				XmiDiagramElement xmiEl = new XmiDiagramElement(type,left,top,right,bottom);    				
    				xmiDiagram.getElements().add(xmiEl);
    			}
    		}
    	}
    }
}
