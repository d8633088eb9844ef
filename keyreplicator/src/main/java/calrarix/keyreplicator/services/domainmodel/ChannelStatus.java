/*
 * Carries a snapshot of what one channel is doing: its name, a current activity text and a
 * percentage done, read and written through plain accessors.
 */
package calrarix.keyreplicator.services.domainmodel;

import java.io.Serializable;

public class ChannelStatus implements Serializable
{
   String channelName;
   String currentActivity;
   /**
    * A primitive long that defaults to 0, so an unset status reads as 0 percent; nothing here
    * limits it to 0 through 100.
    */
   long percentageDone;
   long rowsProcessed;

   public String getChannelName()
   {
      return channelName;
   }

   public void setChannelName(String channelName)
   {
      this.channelName = channelName;
   }

   public String getCurrentActivity()
   {
      return currentActivity;
   }

   public void setCurrentActivity(String currentActivity)
   {
      this.currentActivity = currentActivity;
   }

   public long getPercentageDone()
   {
      return percentageDone;
   }

   public void setPercentageDone(long percentageDone)
   {
      this.percentageDone = percentageDone;
   }
}
