/*
 * Maps server keys to their ServerStatus in insertion order, filled through the map that
 * getServers returns.
 */
package calrarix.keyreplicator.services.domainmodel;

import java.util.LinkedHashMap;

public class Status
{
   private LinkedHashMap<String, ServerStatus> servers;

   public Status()
   {
      this.servers = new LinkedHashMap<String, ServerStatus>();
   }

   public LinkedHashMap<String, ServerStatus> getServers()
   {
      return servers;
   }

}
