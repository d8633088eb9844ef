/*
 * Holds one server's settings as a bean of getters and setters, with the new flag inherited from
 * DomainObject. Nothing is checked on set. port defaults to 0, and the reference fields default to
 * null. channels starts as an empty list.
 */
package calrarix.keyreplicator.services.domainmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of one replicator server: address, listening port, global options and its
 * channels (by name in the server configuration file).
 */
public class Server extends DomainObject implements Serializable
{
   private String hostAddress;

   private int port;

   private String serviceUrl;

   private String logLevel;

   /**
    * A Boolean, so it can be null when unset, unlike port.
    */
   private Boolean truncateDate;

   /**
    * Starts empty, not null; setChannels replaces the list as a whole.
    */
   private List<Channel> channels = new ArrayList<Channel>();

   public String getHostAddress()
   {
      return hostAddress;
   }

   public void setHostAddress(String hostAddress)
   {
      this.hostAddress = hostAddress;
   }

   public int getPort()
   {
      return port;
   }

   public void setPort(int port)
   {
      this.port = port;
   }

   public String getServiceUrl()
   {
      return serviceUrl;
   }

   public void setServiceUrl(String serviceUrl)
   {
      this.serviceUrl = serviceUrl;
   }

   public String getLogLevel()
   {
      return logLevel;
   }

   public void setLogLevel(String logLevel)
   {
      this.logLevel = logLevel;
   }

   /**
    * Returns the Boolean itself, so callers must handle null.
    */
   public Boolean isTruncateDate()
   {
      return truncateDate;
   }

   public void setTruncateDate(Boolean truncateDate)
   {
      this.truncateDate = truncateDate;
   }

   /**
    * The live list.
    */
   public List<Channel> getChannels()
   {
      // Changes made to this list change the server.
      return channels;
   }

   public void setChannels(List<Channel> channels)
   {
      this.channels = channels;
   }
}
