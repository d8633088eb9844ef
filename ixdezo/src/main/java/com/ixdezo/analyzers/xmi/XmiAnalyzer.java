/*
 * Turns an XMI file into a Model by parsing it into an XmiModel and then walking its packages
 * recursively. Interfaces become InterfaceInfo entries with their methods, and other classes
 * become TableInfo entries with columns and logical foreign keys. Every entry goes into objMap,
 * which the returned Model wraps. The dialect is fixed to JPA and is set up in analyze before the
 * walk, because each analyze step asks it for annotation containers. Each association is turned
 * into a foreign key once, and classes named by an association before their own turn are
 * pre-created and filled in later.
 */
package com.ixdezo.analyzers.xmi;

import com.ixdezo.analyzers.AnalyzeUtil;
import com.ixdezo.analyzers.IAnalyzerProgress;
import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.analyzers.SchemaAnalyzer;
import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.SourceXMI;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ArgumentInfo;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.InterfaceInfo;
import com.ixdezo.domain.metamodel.MethodInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.RelationRole;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.xmi.XmiAssociation;
import com.ixdezo.domain.xmi.XmiAssociationAttr;
import com.ixdezo.domain.xmi.XmiAttribute;
import com.ixdezo.domain.xmi.XmiClass;
import com.ixdezo.domain.xmi.XmiDataType;
import com.ixdezo.domain.xmi.XmiDirection;
import com.ixdezo.domain.xmi.XmiModel;
import com.ixdezo.domain.xmi.XmiOperation;
import com.ixdezo.domain.xmi.XmiPackage;
import com.ixdezo.domain.xmi.XmiTaggedValue;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Analyzes metadata descriptions in XMI format (XML Metadata Interchange).
 */
public class XmiAnalyzer extends SchemaAnalyzer {

	// Configuration
	private String xmiFile;

	// State
	private ArrayList<ObjectInfo> dbObjects = new ArrayList<>();
	/**
	 * Keyed by lowercased simple name, so "Order" and "ORDER" share one slot. The Model built in
	 * analyze wraps this map, so entries added after it is built still appear in the result.
	 */
	private LinkedHashMap<String, ObjectInfo> objMap = new LinkedHashMap<>();
	private String rootJavaPackage = ""; // Base Java package, e.g. "com.test"
	private String rootXmiPackageDomainmodel = "domainmodel";
	private String rootXmiPackageServices = "services";
	private Model model;
	private DialectConfig dialectConfig;
	private Dialect dialect;
	private HashMap<String, XmiAssociation> assocMap;
	/**
	 * Shared by all foreign keys of one analyzer, giving the names FK_1, FK_2 and so on in the
	 * order associations are first met.
	 */
	private int fkeyCounter = 1;
	private XmiModel xmiModel; // Parsed model
	
	/** Main method for testing. Prints the analysis result. */
	public static void main(String[] args) throws Exception {
		try {
			XmiAnalyzer xmiAnalyzer = new XmiAnalyzer("coloreg-xmi241.xmi", "com.test", "domainmodel", "services");
			xmiAnalyzer.analyze(new MetadataQuery());
			System.out.println("Analysis result:");
			AnalyzeUtil.dump(xmiAnalyzer.dbObjects);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	public XmiAnalyzer(String xmiFile, String rootJavaPackage, String rootXmiDomainPackage, String rootXmiServicePackage) throws Exception {
		super(null);
		this.rootJavaPackage = rootJavaPackage;
		this.rootXmiPackageDomainmodel = rootXmiDomainPackage;
		this.rootXmiPackageServices = rootXmiServicePackage;
		this.xmiFile = xmiFile;
		assocMap = new HashMap<>();
	}

	/**
	 * Leaves the field defaults: an empty Java root package, and "domainmodel" and "services" as
	 * the XMI package roots.
	 */
	public XmiAnalyzer(SourceXMI source, IAnalyzerProgress progressCallback) {
		super(progressCallback);
		xmiFile = source.getModelFilePath();
		assocMap = new HashMap<>();
	}

	/**
	 * Analyzes model described in XMI file.
	 *
	 * @param query The metadata query.
	 * @return The model containing the analyzed objects
	 */
	@Override
	public Model analyze(MetadataQuery query) throws Exception {
		// The model is created around the still-empty objMap; the package walk below fills it.
		model = new Model(objMap);
		model.setDialectName("JPA");
	    dialectConfig = Application.getInstance().getServices().getDialectConfig(model.getDialectName(), null);
	    dialect = Dialect.getDialect(dialectConfig);
		XmiParser parser = new XmiParser();
		xmiModel = parser.load(xmiFile, rootJavaPackage, rootXmiPackageDomainmodel, rootXmiPackageServices);
		// Within each package, its classes are handled before its child packages, so a class's
		// foreign keys may point to tables that are only pre-created at that time.
		xmiModel.getChildPackages().forEach(pck -> analyzePackage(pck));
		return model;
	}

	public XmiModel getXmiModel() {
		return xmiModel;
	}

	private void analyzePackage(XmiPackage pck) {
		System.out.println(pck.getNamespace());
		pck.getClasses().forEach(cls -> {
			if (cls.isInterface()) {
				analyzeInterface(cls);
			} else {
				analyzeClass(cls);
			}
		});
		pck.getChildPackages().forEach(childPck -> analyzePackage(childPck));
	}

	private void analyzeInterface(XmiClass cls) {
		InterfaceInfo sinfo = new InterfaceInfo(null);
		sinfo.setName(cls.getName());
		sinfo.setFullyQualifiedTypeName(cls.getFullyQualifiedName());
		sinfo.setAnnotations(this.dialect.createAnnotationContainer());
		// The entry is registered before the operations are read and stored again afterwards under
		// the same key.
		objMap.put(sinfo.getName().toLowerCase(), sinfo);
		if (cls.getPackage() != null) {
			sinfo.setPackageName(cls.getPackage().getNamespace());
			sinfo.getAnnotations().setPackageName(cls.getPackage().getNamespace());
		}
		sinfo.getAnnotations().setStereotype(cls.getStereotype());
		for (XmiTaggedValue tv : cls.getTaggedValues()) {
			sinfo.getAnnotations().getTags().put(tv.getName(), tv.getValue());
		}
		cls.getOperations().forEach(op -> analyzeOperation(sinfo, op));
		// Replace in case we already created one
		objMap.put(sinfo.getName().toLowerCase(), sinfo);
		dbObjects.add(sinfo);
	}

	private void analyzeOperation(InterfaceInfo sinfo, XmiOperation op) {
		MethodInfo method = new MethodInfo(sinfo);
		method.setName(op.getName());
		if (op.getType() != null) {
			// For example, a type named Order with an array return gives "Order[]". An operation
			// without a type gets "void".
			String arr = op.isReturnTypeArray() ? "[]" : "";
			method.setReturnType(op.getType().getName() + arr);
		} else {
			method.setReturnType("void");
		}
		op.getParameters().forEach(p -> {
			ArgumentInfo arg = new ArgumentInfo(method);
			arg.setName(p.getName());
			arg.setTypeExpression(p.getType().getName());
			method.getArguments().add(arg);
		});
		sinfo.getMethods().add(method);
	}

	private void analyzeClass(XmiClass cls) {
		System.out.println(cls.getFullyQualifiedName() + " -> " + cls.getID());
		// Picks up a TableInfo that analyzeAssocEnd may have pre-created. Reusing that object
		// keeps earlier foreign keys that target it pointing at the filled-in table.
		TableInfo objInfo = (TableInfo) objMap.get(cls.getName().toLowerCase());
		if (objInfo != null) {
			System.out.println("Table already created: " + cls.getName());
		} else {
			System.out.println("Creating " + cls.getName());
		}
		TableInfo ti = objInfo != null ? objInfo : new TableInfo(null);
		ti.setName(cls.getName());
		ti.setFullyQualifiedTypeName(cls.getFullyQualifiedName());
		// A new annotation container is set even on a reused entry.
		ti.setAnnotations(this.dialect.createAnnotationContainer());
		objMap.put(ti.getName().toLowerCase(), ti);
		if (cls.getPackage() != null) {
			ti.getAnnotations().setPackageName(cls.getPackage().getNamespace());
		}
		cls.getAttributes().forEach(attr -> analyzeAttribute(ti, attr));
		// Associations are handled after attributes, so a class's columns are added before its
		// foreign keys.
		cls.getAssociations().forEach(attr -> analyzeAssocEnd(ti, attr));
		ti.getAnnotations().setStereotype(ClientUtil.stringOrNull(cls.getStereotype()));
		for (XmiTaggedValue tv : cls.getTaggedValues()) {
			if (ClientUtil.stringOrNull(tv.getName()) != null) {
				ti.getAnnotations().getTags().put(tv.getName(), tv.getValue());
			}
		}

		// Mark as entity unless persistence is disabled by tag
		String persistence = cls.findTaggedValue("persistence");
		// A persistence tag of "none", in any letter case, keeps @Entity off this class.
		if (!ClientUtil.safeEqualsIgnoreCase(persistence, "none")) {
			ti.getAnnotations().appendSource("@Entity");
		}
		String stereotype = cls.getStereotype();
		ClientUtil.isValidString(stereotype);

		// Replace in case we already created one
		objMap.put(ti.getName().toLowerCase(), ti);
		dbObjects.add(ti);
	}

	/**
	 * Creates a ColumnInfo from an XMI attribute.
	 */
	public void analyzeAttribute(TableInfo ti, XmiAttribute attr) {
		ColumnInfo col = new ColumnInfo(ti);
		col.setName(attr.getName());
		// An attribute is a primary key column only when its stereotype is "key", ignoring case.
		col.setPrimaryKeyColumn(ClientUtil.safeEqualsIgnoreCase(attr.getStereotype(), "key"));
		col.setAnnotations(this.dialect.createAnnotationContainer());
		// Attributes typed by a class keep that class's fully qualified name; attributes typed by
		// an XmiDataType store only the plain type name.
		if (!(attr.getType() instanceof XmiDataType)) {
			col.setFullyQualifiedTypeName(attr.getType().getFullyQualifiedName());
		} else {
			col.setDataTypename(attr.getType().getName());
		}
		// A lower multiplicity bound of 0 makes the column nullable. For example, 0..1 gives "YES"
		// and 1..* gives "NO".
		if (attr.getMultiplicity().getLower() == 0) {
			col.setNullable("YES");
		} else {
			col.setNullable("NO");
		}
		if (col.isPrimaryKeyColumn()) {
			System.out.println("Primary key: " + col.getName());
		}

		// Keep track of all the annotations
		String stereotype = attr.getStereotype();
		if (ClientUtil.isValidString(stereotype)) {
			col.getAnnotations().appendSource("//stereotype:" + stereotype);
		}
		// The maxlength lookup is repeated for every tagged value, but it always sets the same
		// size. A tag maxlength=40 sets column size 40 and appends "//tag:maxlength=40". A
		// non-numeric value makes Integer.parseInt throw NumberFormatException.
		for (XmiTaggedValue tv : attr.getTaggedValues()) {
			String maxLen = attr.findTaggedValue("maxlength");
			if (ClientUtil.isValidString(maxLen)) {
				col.setColumnSize(Integer.parseInt(maxLen));
			}
			col.getAnnotations().appendSource("//tag:" + tv.getName() + "=" + tv.getValue());
		}

		ti.getColumns().add(col);
	}

	/**
	 * Creates a ForeignKeyInfo from an association end. Each association is processed only once.
	 */
	private void analyzeAssocEnd(TableInfo ti, XmiAssociationAttr attr) {
		XmiAssociation assoc = attr.getAssociation();
		// assocMap is keyed by association ID, so when the class at the other end is reached
		// later, its end is skipped. The single foreign key therefore belongs to whichever class
		// was analyzed first.
		if (assocMap.get(assoc.getID()) == null) {
			assocMap.put(assoc.getID(), assoc);
			ForeignKeyInfo fkey = new ForeignKeyInfo(ti);
			// The post-increment uses the current value first, so the first association is named
			// FK_1.
			fkey.setName("FK_" + (fkeyCounter++));
			fkey.setIsBidirectional(assoc.getDirection() == XmiDirection.BiDirectional);
			fkey.setIsLogical(true);
			// The target role takes the visited end's name and multiplicity; an end of 0..* gives
			// a cardinality low of 0 and a high equal to the parsed upper bound.
			RelationRole targetRole = new RelationRole(fkey);
			targetRole.setName(attr.getName());
			targetRole.setCardinalityLow(attr.getMultiplicity().getLower());
			targetRole.setCardinalityHigh(attr.getMultiplicity().getUpper());
			fkey.setTargetRole(targetRole);
			fkey.setSource(ti);
			if (fkey.isBidirectional()) {
				XmiAssociationAttr other = attr.getOther();
				// A bidirectional association needs the opposite end to fill the source role;
				// without it the analysis stops with a message-less RuntimeException.
				if (other == null) {
					throw new RuntimeException();
				}
				RelationRole sourceRole = new RelationRole(fkey);
				sourceRole.setName(other.getName());
				sourceRole.setCardinalityLow(other.getMultiplicity().getLower());
				sourceRole.setCardinalityHigh(other.getMultiplicity().getUpper());
				fkey.setSourceRole(sourceRole);
			}
			// the visited end is the far one, so its type is the class at the other end
			XmiClass other = (XmiClass) attr.getType();
			// The cast above requires the end's type to be an XmiClass.
			if (other == null) {
				throw new RuntimeException();
			}
			ObjectInfo tiOther = objMap.get(other.getName().toLowerCase());
			// The target class has not been analyzed yet, so a bare TableInfo with only its name
			// is registered. analyzeClass later finds it under the same lowercased key and
			// completes it.
			if (tiOther == null) {
				tiOther = new TableInfo(null);
				tiOther.setName(other.getName());
				objMap.put(tiOther.getName().toLowerCase(), tiOther);
				System.out.println("Precreated: " + tiOther.getName().toLowerCase());
			}
			fkey.setTarget(tiOther);
			
			ti.getFkeys().add(fkey);
		} else {
			System.out.println("Already processed assoc " + assoc.getID());									
		}
	}
}
