/*
 * Tracks one unit of work for a channel through NOT_STARTED, RUNNING and then
 * COMPLETED_SUCCESSFULLY or COMPLETED_WITH_ERRORS, along with start and stop times, an exception
 * text, event strings and a row count. The state setters stamp times as they change status:
 * setRunning resets startTime and clears stopTime, the two completion setters stamp stopTime, and
 * setException goes through setFailed. getDurationMS reads both times and treats a stopTime of 0
 * as work still in progress.
 */
package calrarix.keyreplicator.services.domainmodel;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkerStatus implements Serializable
{
   public final static String NOT_STARTED = "Not started";
   public final static String RUNNING = "Running";
   public final static String COMPLETED_SUCCESSFULLY = "Completed successfully";
   /**
    * Its text is "Failed", which is what setFailed writes and hasFailed compares against.
    */
   public final static String COMPLETED_WITH_ERRORS = "Failed";

   private String workDescription;
   private String channel;
   private String currentStatus;
   private long startTime;
   /**
    * 0 marks work that has not stopped; getDurationMS relies on this value.
    */
   private long stopTime;
   private String exception;
   /**
    * Created by both constructors and returned live by getEvents, so events are appended through
    * that list.
    */
   private ArrayList<String> events;

   private long rowsProcessed;

   /**
    * Leaves currentStatus null, so the is and has checks, which call equals on it, need a status
    * set first.
    */
   public WorkerStatus()
   {
      super();
      events = new ArrayList<String>();
   }

   public WorkerStatus(String channel, String workDescription)
   {
      super();
      this.channel = channel;
      this.workDescription = workDescription;
      this.currentStatus = NOT_STARTED;
      // Stamped at creation; setRunning stamps it again when the work actually starts.
      this.startTime = System.currentTimeMillis();
      this.stopTime = 0L;
      this.events = new ArrayList<String>();
   }

   public void setWorkDescription(String workDescription)
   {
      this.workDescription = workDescription;
   }

   public void setChannel(String channel)
   {
      this.channel = channel;
   }

   public void setStartTime(long startTime)
   {
      this.startTime = startTime;
   }

   public void setStopTime(long stopTime)
   {
      this.stopTime = stopTime;
   }

   public String getCurrentStatus()
   {
      return currentStatus;
   }

   public void setRunning()
   {
      // Restarting clears any earlier stop, so a reused status measures only the new run.
      this.startTime = System.currentTimeMillis();
      this.stopTime = 0L;
      setCurrentStatus(RUNNING);
   }

   public boolean isNotStarted()
   {
      return getCurrentStatus().equals(NOT_STARTED);
   }

   public boolean isRunning()
   {
      return getCurrentStatus().equals(RUNNING);
   }
   
   public boolean isCompletedSuccessfully()
   {
      return getCurrentStatus().equals(COMPLETED_SUCCESSFULLY);
   }
   public boolean hasFailed()
   {
      return getCurrentStatus().equals(COMPLETED_WITH_ERRORS);
   }

   public void setCompletedSuccessfully()
   {
      // Only stopTime is stamped; startTime keeps the value from construction or setRunning.
      stopTime = System.currentTimeMillis();
      setCurrentStatus(COMPLETED_SUCCESSFULLY);
   }

   public void setFailed()
   {
      stopTime = System.currentTimeMillis();
      setCurrentStatus(COMPLETED_WITH_ERRORS);
   }

   public void setCurrentStatus(String currentStatus)
   {
      this.currentStatus = currentStatus;
   }

   public long getDurationMS()
   {
      // Example: with startTime 1000, stopTime 0 and the clock at 4500, this returns 3500 and
      // keeps growing; once stopTime is 6000 it stays at 5000.
      long stop = stopTime == 0 ? System.currentTimeMillis() : stopTime;
      return stop - startTime;
   }

   public String getException()
   {
      return exception;
   }

   public void setException(String exception)
   {
      // setFailed runs first, so recording an exception always marks the work failed and stamps
      // stopTime before the text is stored.
      setFailed();
      this.exception = exception;
   }

   public String getWorkDescription()
   {
      return workDescription;
   }

   public String getChannel()
   {
      return channel;
   }

   public long getStartTime()
   {
      return startTime;
   }

   public long getStopTime()
   {
      return stopTime;
   }

   public ArrayList<String> getEvents()
   {
      return events;
   }

   public long getRowsProcessed()
   {
      return rowsProcessed;
   }

   public void setRowsProcessed(long rowsProcessed)
   {
      this.rowsProcessed = rowsProcessed;
   }
}
