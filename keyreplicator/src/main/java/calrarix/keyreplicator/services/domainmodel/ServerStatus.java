/*
 * Reports one server's state: when it started, a version string and a list of ChannelStatus
 * entries, each read and written through plain accessors.
 */
package calrarix.keyreplicator.services.domainmodel;

import java.io.Serializable;
import java.util.ArrayList;

public class ServerStatus implements Serializable
{
   /**
    * A primitive long that defaults to 0 until setStartedTimestamp runs; no unit is fixed in this
    * class.
    */
   private long startedTimestamp;
   private String versionString;
   /**
    * Starts empty, and getChannelStatus returns this same list, so entries can be added through
    * it.
    */
   private ArrayList<ChannelStatus> channelStatus = new ArrayList<ChannelStatus>();
   public ServerStatus()
   {
      super();
   }
   public long getStartedTimestamp()
   {
      return startedTimestamp;
   }
   public void setStartedTimestamp(long startedTimestamp)
   {
      this.startedTimestamp = startedTimestamp;
   }
   public ArrayList<ChannelStatus> getChannelStatus()
   {
      return channelStatus;
   }
   /**
    * Replaces the list reference rather than copying the passed list.
    */
   public void setChannelStatus(ArrayList<ChannelStatus> channelStatus)
   {
      this.channelStatus = channelStatus;
   }
   public String getVersionString()
   {
      return versionString;
   }
   public void setVersionString(String versionString)
   {
      this.versionString = versionString;
   }
}
