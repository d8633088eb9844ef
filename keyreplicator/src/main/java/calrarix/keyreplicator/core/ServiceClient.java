/*
 * Builds an Apache CXF JAX-WS proxy for the KeyReplicatorServices web service at a given host and
 * port, then tunes its HTTP conduit. The constructor creates the proxy and installs one
 * HTTPClientPolicy. The timeout setters later change that same policy object, so a new value
 * applies to calls made after the setter returns. getServices hands out the proxy for real calls,
 * and main is a small demonstration against a local port.
 */
package calrarix.keyreplicator.core;

import calrarix.keyreplicator.services.KeyReplicatorServices;
import calrarix.keyreplicator.services.domainmodel.Server;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.ConnectionType;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

public class ServiceClient
{
	private KeyReplicatorServices client;
	/**
	 * Milliseconds. Field initializers run before the constructor body, so both the connect and
	 * receive timeouts of the policy start at 45000.
	 */
	private int timeoutConnect = 45000;
	private int timeoutReceive = 45000;

	public ServiceClient(String host, int port)
	{
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(KeyReplicatorServices.class);
		factory.setAddress("http://" + host + ":" + port + "/services/KeyReplicatorServices");
		client = (KeyReplicatorServices) factory.create();

		Client cl = ClientProxy.getClient(client);
		HTTPConduit httpConduit = (HTTPConduit) cl.getConduit();
		HTTPClientPolicy httpClientPolicy = new HTTPClientPolicy();
		// Chunking is off and each connection is closed after its exchange (Connection: close), so
		// no socket is kept open between calls.
		httpClientPolicy.setAllowChunking(false);
		httpClientPolicy.setConnectionTimeout(timeoutConnect);
		httpClientPolicy.setReceiveTimeout(timeoutReceive);
		httpClientPolicy.setConnection(ConnectionType.CLOSE);
		httpConduit.setClient(httpClientPolicy);
	}

	public KeyReplicatorServices getServices()
	{
		return client;
	}

	public int getTimeoutConnect()
	{
		return timeoutConnect;
	}

	public void setTimeoutConnect(int timeoutConnect)
	{
		this.timeoutConnect = timeoutConnect;
		((HTTPConduit) ClientProxy.getClient(client).getConduit()).getClient().setConnectionTimeout(timeoutConnect);
	}

	public int getTimeoutReceive()
	{
		return timeoutReceive;
	}

	public void setTimeoutReceive(int timeoutReceive)
	{
		this.timeoutReceive = timeoutReceive;
		((HTTPConduit) ClientProxy.getClient(client).getConduit()).getClient().setReceiveTimeout(timeoutReceive);
	}

	public static void main(String[] args) throws Exception
	{
		ServiceClient client = new ServiceClient("localhost", 10000);
		Server server = client.getServices().getServerConfiguration();
		System.out.println("Listening port: " + server.getPort());
	}
}
