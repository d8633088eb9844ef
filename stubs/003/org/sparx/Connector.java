// Stand-in for the Windows-only Enterprise Architect automation API (org.sparx, COM bridge), which no
// Maven registry serves. Own code, holding only the types and members EAAnalyzer calls plus a few
// lower-case builder methods, so that an in-memory repository can be built in code and analysed.
package org.sparx;

public class Connector {
	private final ConnectorEnd clientEnd;
	private final int supplierId;
	private final Properties properties = new Properties();

	/** A connector from the element that holds it to the supplier element. */
	public Connector(String clientRole, Element supplier) {
		this.clientEnd = new ConnectorEnd(clientRole);
		this.supplierId = supplier.id;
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
