// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls. OpenFile reads
// a repository from a plain XML file of the stand-in's own (any file name, e.g. SampleModel.eap):
//
//   <repository>
//     <package guid="{...}">                          packages, found by GetPackageByGuid
//       <element id="1" name="customer" stereotype="table">       ids are unique in the file
//         <attribute name="id" type="int" length="" precision="" scale="" default=""
//                    allowDuplicates="true" isStatic="true"/>
//         <method name="IX_name" stereotype="index">
//           <parameter name="name"/>
//           <tag name="property" value="unique=1;sort=asc"/>
//           <code>...</code>
//         </method>
//         <connector clientRole="FK_name" supplier="2">          supplier: an element id
//           <property name="Name" value="(customer_id = id)"/>
//         </connector>
//         <taggedValue name="owner" value="dbo">notes</taggedValue>
//       </element>
//     </package>
//   </repository>
//
// Element ids and connector suppliers are required numbers; any other attribute or child may be left
// out, and then reads as "" (false, no items).
package org.sparx;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class Repository {
	private final Map<String, Package> packages = new HashMap<>();
	private final Map<Integer, Element> elements = new HashMap<>();

	/** Reads the repository file; false when there is none. */
	public boolean OpenFile(String file) {
		if (!new File(file).isFile()) {
			return false;
		}
		org.w3c.dom.Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
		} catch (Exception ex) {
			throw new IllegalArgumentException("Not a repository file: " + file, ex);
		}
		for (org.w3c.dom.Element xmlPackage : children(root, "package")) {
			Package pck = new Package();
			packages.put(xmlPackage.getAttribute("guid"), pck);
			for (org.w3c.dom.Element xml : children(xmlPackage, "element")) {
				Element element = pck.GetElements().add(new Element(Integer.parseInt(xml.getAttribute("id")), xml.getAttribute("name"),
						xml.getAttribute("stereotype")));
				elements.put(element.id, element);
				for (org.w3c.dom.Element x : children(xml, "attribute")) {
					element.GetAttributesEx().add(new Attribute(x.getAttribute("name"), x.getAttribute("type"), x.getAttribute("length"),
							x.getAttribute("precision"), x.getAttribute("scale"), x.getAttribute("default"),
							Boolean.parseBoolean(x.getAttribute("allowDuplicates")), Boolean.parseBoolean(x.getAttribute("isStatic"))));
				}
				for (org.w3c.dom.Element x : children(xml, "method")) {
					List<org.w3c.dom.Element> code = children(x, "code");
					Method method = element.GetMethodsEx().add(new Method(x.getAttribute("name"), x.getAttribute("stereotype"),
							code.isEmpty() ? "" : code.get(0).getTextContent()));
					for (org.w3c.dom.Element p : children(x, "parameter")) {
						method.GetParameters().add(new Parameter(p.getAttribute("name")));
					}
					for (org.w3c.dom.Element t : children(x, "tag")) {
						method.GetTaggedValues().add(new MethodTag(t.getAttribute("name"), t.getAttribute("value")));
					}
				}
				for (org.w3c.dom.Element x : children(xml, "connector")) {
					Connector con = element.GetConnectors().add(new Connector(x.getAttribute("clientRole"), Integer.parseInt(x.getAttribute("supplier"))));
					for (org.w3c.dom.Element p : children(x, "property")) {
						con.GetProperties().add(p.getAttribute("name"), p.getAttribute("value"));
					}
				}
				for (org.w3c.dom.Element x : children(xml, "taggedValue")) {
					element.GetTaggedValues().add(new TaggedValue(x.getAttribute("name"), x.getAttribute("value"), x.getTextContent()));
				}
			}
		}
		return true;
	}

	/** Forgets the file read by OpenFile. */
	public void CloseFile() {
		packages.clear();
		elements.clear();
	}

	/** Ends the session; the stand-in runs no automation process, so there is nothing more to end. */
	public void Exit() {
	}

	/** Null for an unknown GUID. */
	public Package GetPackageByGuid(String guid) {
		return packages.get(guid);
	}

	/** Null for an unknown id. */
	public Element GetElementByID(int id) {
		return elements.get(id);
	}

	/** The parent's elements of that tag name, at any depth (each tag name is used at one level only). */
	private static List<org.w3c.dom.Element> children(org.w3c.dom.Element parent, String tag) {
		List<org.w3c.dom.Element> res = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			res.add((org.w3c.dom.Element) nodes.item(i));
		}
		return res;
	}
}
