/*
 * Holds the settings of one replication channel as a plain bean: its host server, an optional
 * target channel, its database, and the schedules for replicate, send, apply and baseline backup.
 * It also keeps logging and send/receive flags and runtime error state. Each getter returns the
 * stored reference and each setter overwrites it without checks, so the lists and linked objects
 * are shared with callers. The no-argument constructor starts workerStatus and transformers as
 * empty lists, and the setters may later replace them whole.
 */
package calrarix.keyreplicator.services.domainmodel;

import java.io.Serializable;
import java.util.ArrayList;

public class Channel extends DomainObject implements Serializable
{
   private String name;

   private String description;

   private Server host;

   /**
    * Boxed Boolean, so it stays null until set and isActive then returns null rather than false.
    */
   private Boolean active;

   /**
    * Another Channel held by reference exactly as given, so channels can link to one another
    * through target.
    */
   private Channel target;

   /**
    * Boxed like active; isSendWhenReplicating returns null until setSendWhenReplicating runs.
    */
   private Boolean sendWhenReplicating;

   private Schedule scheduleReplicate;
   private Schedule scheduleSend;
   private Schedule scheduleApply;
   private Schedule scheduleBackupBaselines;
   /**
    * Boxed and null until set; no range check is made on the number of generations here.
    */
   private Integer backupGenerations;

   private String logLevel;

   /**
    * Written by both setDatabase and setDb, so either setter replaces the same reference.
    */
   private Database db;

   private Boolean hasErrors;
   /**
    * The no-argument constructor starts this empty, and getWorkerStatus returns this same list, so
    * entries callers add there belong to this channel.
    */
   private ArrayList<WorkerStatus> workerStatus;

   /**
    * Kept as plain strings; nothing in this class checks or resolves them.
    */
   private ArrayList<String> transformers;

   /**
    * The four sendReceive flags are separate boxed values, each null until its own setter runs.
    */
   private Boolean sendReceiveInitiateReplication;
   private Boolean sendReceiveReplicate;
   private Boolean sendReceiveInitiateApply;
   private Boolean sendReceiveInitiateDownload;

   public Channel()
   {
      super();
      // Both lists are created up front so a freshly built channel can be appended to at once
      // through its getters.
      workerStatus = new ArrayList<WorkerStatus>();
      transformers = new ArrayList<String>();
   }

   public Channel(final String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   public void setName(final String name)
   {
      this.name = name;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public Boolean isActive()
   {
      return active;
   }

   public void setActive(Boolean active)
   {
      this.active = active;
   }

   public Server getHost()
   {
      return host;
   }

   public void setHost(Server host)
   {
      this.host = host;
   }

   public Channel getTarget()
   {
      return target;
   }

   public void setTarget(Channel target)
   {
      this.target = target;
   }

   public Schedule getScheduleReplicate()
   {
      return scheduleReplicate;
   }

   public void setScheduleReplicate(Schedule scheduleReplicate)
   {
      this.scheduleReplicate = scheduleReplicate;
   }

   public Schedule getScheduleSend()
   {
      return scheduleSend;
   }

   public void setScheduleSend(Schedule scheduleSend)
   {
      this.scheduleSend = scheduleSend;
   }

   public Schedule getScheduleApply()
   {
      return scheduleApply;
   }

   public void setScheduleApply(Schedule scheduleApply)
   {
      this.scheduleApply = scheduleApply;
   }

   public Schedule getScheduleBackupBaselines()
   {
      return scheduleBackupBaselines;
   }

   public void setScheduleBackupBaselines(Schedule scheduleBackupBaselines)
   {
      this.scheduleBackupBaselines = scheduleBackupBaselines;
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
    * Same effect as setDb: both write the db field.
    */
   public void setDatabase(Database db)
   {
      this.db = db;
   }

   public Database getDb()
   {
      return db;
   }

   public void setDb(Database db)
   {
      this.db = db;
   }

   public Boolean isSendWhenReplicating()
   {
      return sendWhenReplicating;
   }

   public void setSendWhenReplicating(Boolean sendWhenReplicating)
   {
      this.sendWhenReplicating = sendWhenReplicating;
   }

   public void setHasErrors(Boolean hasErrors)
   {
      this.hasErrors = hasErrors;
   }

   /**
    * Returns the boxed field, which is null until setHasErrors runs, so unboxing it in a condition
    * needs a value set first.
    */
   public Boolean hasErrors()
   {
      return hasErrors;
   }

   public ArrayList<WorkerStatus> getWorkerStatus()
   {
      return workerStatus;
   }

   /**
    * Replaces the list reference; a list fetched earlier through getWorkerStatus is no longer the
    * one this channel holds.
    */
   public void setWorkerStatus(ArrayList<WorkerStatus> workerStatus)
   {
      this.workerStatus = workerStatus;
   }

   public ArrayList<String> getTransformers()
   {
      return transformers;
   }

   /**
    * Swaps the reference rather than copying, so later changes to the passed list show through
    * getTransformers.
    */
   public void setTransformers(ArrayList<String> transformers)
   {
      this.transformers = transformers;
   }

   public Boolean isSendReceiveInitiateReplication()
   {
      return sendReceiveInitiateReplication;
   }

   public void setSendReceiveInitiateReplication(Boolean sendReceiveInitiateReplication)
   {
      this.sendReceiveInitiateReplication = sendReceiveInitiateReplication;
   }

   public Boolean isSendReceiveInitiateApply()
   {
      return sendReceiveInitiateApply;
   }

   public void setSendReceiveInitiateApply(Boolean sendReceiveInitiateApply)
   {
      this.sendReceiveInitiateApply = sendReceiveInitiateApply;
   }

   public Boolean isSendReceiveInitiateDownload()
   {
      return sendReceiveInitiateDownload;
   }

   public void setSendReceiveInitiateDownload(Boolean sendReceiveInitiateDownload)
   {
      this.sendReceiveInitiateDownload = sendReceiveInitiateDownload;
   }

   public Boolean isSendReceiveReplicate()
   {
      return sendReceiveReplicate;
   }

   public void setSendReceiveReplicate(Boolean sendReceiveReplicate)
   {
      this.sendReceiveReplicate = sendReceiveReplicate;
   }

   public Integer getBackupGenerations()
   {
      return backupGenerations;
   }

   public void setBackupGenerations(Integer backupGenerations)
   {
      this.backupGenerations = backupGenerations;
   }
}
