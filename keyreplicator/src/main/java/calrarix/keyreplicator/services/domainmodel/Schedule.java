package calrarix.keyreplicator.services.domainmodel;

import java.io.Serializable;

/**
 * When a job of a channel runs, as a cron4j pattern. A null or blank pattern means not scheduled.
 */
public class Schedule implements Serializable
{
   private String cronExpression;

   public String getCronExpression()
   {
      return cronExpression;
   }

   public void setCronExpression(String cronExpression)
   {
      this.cronExpression = cronExpression;
   }
}
