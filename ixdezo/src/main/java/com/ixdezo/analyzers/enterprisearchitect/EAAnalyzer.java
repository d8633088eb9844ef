/*
 * Opens a model file through the org.sparx Repository API, finds one package by GUID, and turns
 * its elements stereotyped table, view or stored procedures into schema metadata. Attributes
 * become columns, and stereotyped methods become foreign keys, procedures, indexes and triggers.
 * Connectors supply each foreign key's target table and column pairs, and view tagged values
 * supply the owner and definition. Results build up in objInfos and objMap, which are never
 * cleared, and the returned Model is built from objMap after sorting. A finally block closes the
 * file and exits the repository.
 */
package com.ixdezo.analyzers.enterprisearchitect;

import com.ixdezo.analyzers.AnalyzeUtil;
import com.ixdezo.analyzers.IAnalyzerProgress;
import com.ixdezo.analyzers.MetadataQuery;
import com.ixdezo.analyzers.SchemaAnalyzer;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.SourceEA;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.StoredProcedureInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.sparx.Attribute;
import org.sparx.Collection;
import org.sparx.Connector;
import org.sparx.Element;
import org.sparx.Method;
import org.sparx.MethodTag;
import org.sparx.Parameter;
import org.sparx.Properties;
import org.sparx.Property;
import org.sparx.Repository;
import org.sparx.TaggedValue;

public class EAAnalyzer extends SchemaAnalyzer {

	private String eaFile;
	private String guidPackage;

	/**
	 * Holds objects in the order they were found and is the list that gets sorted; objMap indexes
	 * the same objects by name, so a table first created as a foreign-key target is reused when
	 * its own element comes up.
	 */
	private ArrayList<ObjectInfo> objInfos = new ArrayList<>();
	private LinkedHashMap<String, ObjectInfo> objMap = new LinkedHashMap<>();

	/**
	 * Sample run with a hard-coded model file and package GUID that dumps what was collected.
	 */
	public static void main(String[] args) throws Exception {
		EAAnalyzer eaAnalyzer = new EAAnalyzer("SampleModel.eap", "{D1E03DC8-D27A-4d30-87D8-6DE30E26275D}", null);
		eaAnalyzer.analyze(new MetadataQuery());
		AnalyzeUtil.dump(eaAnalyzer.objInfos);
	}

	public EAAnalyzer(String eaFile, String guidPackage, IAnalyzerProgress progressCallback) {
		super(progressCallback);
		this.eaFile = eaFile;
		this.guidPackage = guidPackage;
	}

	/**
	 * Takes the file path and package GUID from a SourceEA configuration.
	 */
	public EAAnalyzer(SourceEA ea, IAnalyzerProgress progressCallback) {
		super(progressCallback);
		this.eaFile = ea.getModelFilePath();
		this.guidPackage = ea.getPackageGUID();
	}

	@Override
	public Model analyze(MetadataQuery query) throws Exception {
		// Loads the SSJavaCOM native library before the Repository is created.
		System.loadLibrary("SSJavaCOM");
		Repository repos = new Repository();
		try {
		repos.OpenFile(eaFile);
		org.sparx.Package pck = repos.GetPackageByGuid(guidPackage);
		Collection<Element> elements = pck.GetElements();
		for (Element element : elements) {
			String type = element.GetStereotype();
			// Stereotypes are compared ignoring case, and elements with any other stereotype are
			// skipped.
			if (!type.equalsIgnoreCase("table") && !type.equalsIgnoreCase("view") && !type.equalsIgnoreCase("stored procedures")) {
				continue;
			}
			// Every "stored procedures" element uses the key "", so their procedures merge into
			// one StoredProcedureInfo with an empty name, while tables and views are keyed by
			// element name.
			ObjectInfo objInfo = objMap.get(type.equalsIgnoreCase("stored procedures") ? "" : element.GetName());
			if (objInfo == null) {
				if (type.equalsIgnoreCase("table") || type.equalsIgnoreCase("view")) {
					objInfo = new TableInfo(null);
					objInfo.setKind(type.toUpperCase());
				} else if (type.equalsIgnoreCase("stored procedures")) {
					objInfo = new StoredProcedureInfo(null);
				} else {
					throw new Exception("Invalid object type: " + type);
				}
				objInfo.setName(element.GetName());
				if (type.equalsIgnoreCase("stored procedures")) {
					objInfo.setName("");
				}
				objInfos.add(objInfo);
				objMap.put(objInfo.getName(), objInfo);
			}

			Collection<Attribute> attrs = element.GetAttributesEx();
			for (Attribute attr : attrs) {
				ColumnInfo ci = new ColumnInfo(objInfo);
				ci.setName(attr.GetName());
				// An attribute with AllowDuplicates set becomes a column with nullable "NO".
				ci.setNullable(attr.GetAllowDuplicates() ? "NO" : "YES");
				ci.setDataTypename(attr.GetType());
				if (attr.GetLength() != null && attr.GetLength().length() > 0) {
					// A non-numeric length throws NumberFormatException, which ends analyze once
					// the finally block has closed the repository.
					ci.setColumnSize(Integer.parseInt(attr.GetLength()));
				}
				if (ci.getDataTypename().equalsIgnoreCase("text")) {
					// The size rules apply in order: the length first, then Integer.MAX_VALUE for
					// text, then for numeric the precision replaces the size and the scale sets
					// decimal digits.
					ci.setColumnSize(Integer.MAX_VALUE);
				}
				if (ci.getDataTypename().equalsIgnoreCase("numeric")) {
					if (attr.GetScale() != null && attr.GetScale().length() > 0) {
						ci.setDecimalDigits(new Integer(attr.GetScale()));
					}
					if (attr.GetPrecision() != null && attr.GetPrecision().length() > 0) {
						ci.setColumnSize(new Integer(attr.GetPrecision()));
					}
				}
				ci.setDefaultValue(attr.GetDefault());
				// The attribute's IsStatic flag marks primary-key columns.
				ci.setPrimaryKeyColumn(attr.GetIsStatic());
				objInfo.getColumns().add(ci);
			}

			Collection<Method> methods = element.GetMethodsEx();
			for (Method method : methods) {
				// Method stereotypes are matched ignoring case, and methods with any other
				// stereotype are ignored.
				String kind = method.GetStereotype();
				if (kind.equalsIgnoreCase("FK")) {
					// Only the name and source are set here; the connectors below add the columns
					// and target, matching the foreign key by name.
					ForeignKeyInfo fkInfo = new ForeignKeyInfo(objInfo);
					fkInfo.setName(method.GetName());
					fkInfo.setSource(objInfo);
					Collection<Parameter> params = method.GetParameters();
					for (Parameter parameter : params) {
					}
					Collection<MethodTag> tags = method.GetTaggedValues();
					for (MethodTag tag : tags) {
					}
					((TableInfo) objInfo).getFkeys().add(fkInfo);
				} else if (kind.equalsIgnoreCase("proc")) {
					StoredProcedureInfo proc = new StoredProcedureInfo(objInfo);
					proc.setName(method.GetName());
					// Procedure and trigger bodies are the method's code, trimmed.
					proc.setDefinition(method.GetCode().trim());
					objInfo.getChildren().add(proc);
				} else if (kind.equalsIgnoreCase("index")) {
					IndexInfo idxInfo = new IndexInfo(objInfo);
					idxInfo.setName(method.GetName());
					String defaultSort = "ASC";
					Collection<MethodTag> tags = method.GetTaggedValues();
					HashMap<String, String> order = new HashMap<>();
					for (MethodTag tag : tags) {
						// Only the first tag named "property" is read, because of the break; if
						// there is none, every column sorts ascending.
						if (tag.GetName().equalsIgnoreCase("property")) {
							String[] props = tag.GetValue().split(";");
							for (String prop : props) {
								if (prop.toLowerCase().startsWith("order")) {
									// Example: "unique=1;order=id ASC,name DESC" gives order
									// {id=ASC, name=DESC} and sets unique; an order entry with no
									// space before its direction makes parts[1] throw.
									prop = prop.split("=")[1];
									String[] cols = prop.split(",");
									for (String col : cols) {
										String[] parts = col.split(" ");
										String sortOrder = parts[1].trim().toUpperCase();
										order.put(parts[0].trim().toLowerCase(), sortOrder);
									}
								}
							}
							idxInfo.setUnique(tag.GetValue().toLowerCase().indexOf("unique=1") != -1);
							idxInfo.setClustered(tag.GetValue().toLowerCase().indexOf("clustered=1") != -1);
							// Columns missing from the order list sort ascending only if
							// "sort=asc" appears in the value, and descending otherwise.
							defaultSort = tag.GetValue().toLowerCase().indexOf("sort=asc") != -1 ? "ASC" : "DESC";
							break;
						}
					}
					Collection<Parameter> params = method.GetParameters();
					for (Parameter param : params) {
						ColumnInfo col = new ColumnInfo(objInfo);
						col.setName(param.GetName());
						// Parameter names are lowercased to match the keys of the order map.
						String indexOrder = order.get(param.GetName().toLowerCase());
						if (indexOrder == null) {
							indexOrder = defaultSort;
						}
						col.setAscending(indexOrder.equalsIgnoreCase("ASC"));
						idxInfo.getColumns().add(col);
					}
					((TableInfo) objInfo).getIndices().add(idxInfo);
				} else if (kind.equalsIgnoreCase("trigger")) {
					TriggerInfo trigger = new TriggerInfo(objInfo);
					trigger.setName(method.GetName());
					trigger.setDefinition(method.GetCode().trim());
					((TableInfo) objInfo).getTriggers().add(trigger);
				}
			}

			Collection<Connector> cons = element.GetConnectors();
			for (Connector con : cons) {
				// The client end's role names the foreign key, and connectors whose role matches
				// none of this table's foreign keys are ignored.
				String fkName = con.GetClientEnd().GetRole();
				ForeignKeyInfo fkInfo = objInfo instanceof TableInfo ? ((TableInfo) objInfo).getFkeyByName(fkName) : null;
				if (fkInfo != null) {
					String otherTable = repos.GetElementByID(con.GetSupplierID()).GetName();
					TableInfo tiOther = (TableInfo) objMap.get(otherTable);
					if (tiOther == null) {
						// A supplier not met yet becomes a placeholder TableInfo whose kind is its
						// stereotype in upper case; the supplier's own element later fills it
						// through objMap.
						tiOther = new TableInfo(null);
						tiOther.setKind(repos.GetElementByID(con.GetSupplierID()).GetStereotype().toUpperCase());
						tiOther.setName(otherTable);
						objInfos.add(tiOther);
						objMap.put(tiOther.getName(), tiOther);
					}

					Properties props = con.GetProperties();
					Iterator<Property> propItr = props.iterator();
					while (propItr.hasNext()) {
						Property prop = propItr.next();
						if (prop.GetName().equals("Name")) {
							// Example: "(a = x) (b = y)" becomes "a=x b=y", giving source columns
							// a, b and target columns x, y; pieces without exactly one "=" are
							// skipped.
							String fkColumns = (String) prop.GetValue();
							fkColumns = fkColumns.replaceAll(" = ", "=");
							fkColumns = fkColumns.replaceAll("\\(", "");
							fkColumns = fkColumns.replaceAll("\\)", "");
							String[] equalities = fkColumns.split(" ");
							for (String equality : equalities) {
								String[] cols = equality.split("=");
								if (cols.length == 2) {
									fkInfo.getSourceColumns().add(cols[0]);
									fkInfo.getTargetColumns().add(cols[1]);
								}
							}
						}
					}

					fkInfo.setTarget(tiOther);
				}
			}

			// For views, grab view type attributes and definition
			if (objInfo.isView()) {
				Collection<TaggedValue> tvals = element.GetTaggedValues();
				for (TaggedValue tag : tvals) {
					if (tag.GetName().equals("owner")) {
						objInfo.setOwner(tag.GetValue());
					} else if (tag.GetName().equals("viewdef")) {
						objInfo.setDefinition(tag.GetNotes());
						// Removes the text "<memo>#NOTES#" from the notes, then trims.
						objInfo.setDefinition(objInfo.getDefinition().replaceAll("<memo>#NOTES#", "").trim());
					}
				}
			}
		}

		// Sort children, foreign keys, triggers, indices and index columns
		for (ObjectInfo obj : objInfos) {
			AnalyzeUtil.sort(obj.getChildren());
			// Only TABLE-kind objects get their foreign keys, triggers, indexes and index columns
			// sorted; every object gets its children sorted.
			if (obj.getKind().equalsIgnoreCase("TABLE")) {
				AnalyzeUtil.sort(((TableInfo) obj).getFkeys());
				AnalyzeUtil.sort(((TableInfo) obj).getTriggers());
				AnalyzeUtil.sort(((TableInfo) obj).getIndices());
				ArrayList<IndexInfo> indices = ((TableInfo) obj).getIndices();
				for (IndexInfo index : indices) {
					AnalyzeUtil.sort(index.getColumns());
				}
			}
		}
		// Sorting objInfos leaves objMap in insertion order, and objMap is what builds the Model.
		AnalyzeUtil.sort(objInfos);

		System.gc();

		return new Model(objMap);
		} finally {
			// Runs on every path out of the try, including parse failures.
			repos.CloseFile();
			repos.Exit();
		}
	}
}
