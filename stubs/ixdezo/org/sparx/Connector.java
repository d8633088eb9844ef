// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls; Repository.OpenFile
// fills them from a plain XML file of the stand-in's own (format at the top of Repository.java).
package org.sparx;

public class Connector {
	private final ConnectorEnd clientEnd;
	private final int supplierId;
	private final Properties properties = new Properties();

	/** A connector from the element that holds it to the supplier element of that id. */
	public Connector(String clientRole, int supplierId) {
		this.clientEnd = new ConnectorEnd(clientRole);
		this.supplierId = supplierId;
	}

	public ConnectorEnd GetClientEnd() {
		return clientEnd;
	}

	public int GetSupplierID() {
		return supplierId;
	}

	public Properties GetProperties() {
		return properties;
	}
}
