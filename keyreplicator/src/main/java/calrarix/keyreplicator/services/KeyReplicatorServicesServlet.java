package calrarix.keyreplicator.services;

import javax.servlet.ServletConfig;
import javax.xml.ws.Endpoint;

import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;

/**
 * Publishes {@link KeyReplicatorServicesImpl} as a JAX-WS service at /KeyReplicatorServices below
 * the servlet, so that clients reach it at http://host:port/services/KeyReplicatorServices.
 */
public class KeyReplicatorServicesServlet extends CXFNonSpringServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void loadBus(ServletConfig servletConfig)
	{
		super.loadBus(servletConfig);

		// Endpoint.publish with a relative address registers on the default bus, which must be the
		// bus of this servlet.
		BusFactory.setDefaultBus(getBus());
		Endpoint.publish("/KeyReplicatorServices", new KeyReplicatorServicesImpl());
	}
}
