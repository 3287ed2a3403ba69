package com.dorratra.introscope.epagent.cron;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * The Cron service provides an API for adding tasks on a POSIX-cron-like schedule so
 * that they may run on the heartbeat.
 *
 */
public class CronService
{
  private Vector<CronEntry> mCronJobEntries = new Vector<CronEntry>();
  
  /**
   * The queue of ICronJobs that need to be run on the next timer tick
   */
  private Vector<ICronJob> mJobsToRun = new Vector<ICronJob>();

  private IModuleFeedbackChannel mFeedback;
  private IStringLocalizer mLocalizer;
  private static Module kModule = new Module( "CronService" );

  private static final int kFirstMinute = 0;
  private static final int kFirstHour = 0;
  private static final int kFirstDayOfMonth = 1;
  private static final int kFirstMonth = 1;
  private static final int kFirstDayOfWeek = 1;

  private Module getModule()
  {
    return kModule;
  }
  
  /**
   * Sets up the CronService to use the specified {@link IStringLocalizer} for translating messages,
   * the specified {@link IModuleFeedbackChannel} for logging debug messages, and using
   * the specified Heartbeat to process scheduled tasks.
   * 
   * @param feedback the {@link IModuleFeedbackChannel} to be used in logging debug messages
   * @param localizer the {@link IStringLocalizer} to be used
   * @param heartbeat the {@link IntervalHeartbeat} to use to set off cron tasks
   */
  public CronService( IModuleFeedbackChannel feedback,
					  IStringLocalizer localizer,
					  IntervalHeartbeat heartbeat )
  {
    mFeedback = feedback;
    mLocalizer = localizer;

    final ITimestampedRunnable tick = new ITimestampedRunnable()
    {
      public void ITimestampedRunnable_execute( long currentTimeInMillis )
      {
        doTick( currentTimeInMillis );
      }
    };
    
    heartbeat.addBehavior( tick, "Cron Service", true, 60000L, false );    
  }

  /**
   * Validates a POSIX-style crontab schedule. 
   * 
   * @param value the String representing the schedule 
   * @throws CronEntryScheduleException in case of invalid schedule from various causes (malformed field, etc.)
   */
  public void validateSchedule( String value ) throws CronEntryScheduleException
  {
    // constructing the entry parses and validates the schedule
    new CronEntry( mFeedback, mLocalizer, value, null );
  }
  
  /**
   * Adds the specified ICronJob with the specified schedule
   * 
   * @param value a job to execute on the schedule specified below
   * @param scheduleString String representing the POSIX-style crontab schedule 
   * @throws CronEntryScheduleException in case of invalid input for the cron schedule 
   */
  public void addJob( ICronJob value, String scheduleString ) throws CronEntryScheduleException
  {
    CronEntry ce = new CronEntry( mFeedback, mLocalizer, scheduleString, value );
    mCronJobEntries.add( ce );
  }
  
  /**
   * Runs the specified {@link ICronJob} in whatever manner is necessary to do so
   * 
   * @param job the ICronJob to run
   */
  private void runJob( ICronJob job )
  {
    try {
      job.ICronJob_run();
    }
    catch( Throwable t ) {
      mFeedback.debug( getModule(), "Job \"" + job.ICronJob_getName() + "\" threw exception: ", t );
    }
  }
  
  /**
   * Runs all the {@link ICronJob}s that are on the {@link #mJobsToRun} queue
   */
  private void runJobQueue()
  {
    synchronized( mJobsToRun ) {
      for( Iterator iter = mJobsToRun.iterator(); iter.hasNext(); ) {
        final ICronJob job = (ICronJob) iter.next();
        mFeedback.debug( getModule(), "Running job \"" + job.ICronJob_getName() + "\"" );
        runJob( job );
      }
      mJobsToRun.clear();
    }
  }
  
  /**
   * Checks each of the {@link ICronJob}s in this service to determine if they should
   * run at the timestamp represented by the argument value and enqueues them for execution
   * if they should. 
   * 
   * @param currentTimeInMillis the time to check all the scheduled jobs against
   */
  private void doTick( final long currentTimeInMillis )
  {
    Calendar now = Calendar.getInstance();
    now.setTime( new Date( currentTimeInMillis ) );
    
    int minute = now.get( Calendar.MINUTE ) - kFirstMinute;
    int hour = now.get( Calendar.HOUR_OF_DAY ) - kFirstHour;
    int dayOfMonth = now.get( Calendar.DAY_OF_MONTH ) - kFirstDayOfMonth ;
    int month = now.get( Calendar.MONTH ) + 1 - kFirstMonth;
    int dayOfWeek = now.get( Calendar.DAY_OF_WEEK ) - kFirstDayOfWeek;
    
    for( Iterator iter = mCronJobEntries.iterator(); iter.hasNext(); ) {
      final CronEntry ce = (CronEntry) iter.next();
      if(    ce.getMinutes()[ minute ]
          && ce.getHours()[ hour ]
          && ce.getMonths()[ month ] ) {
        if( ce.runAllDaysOfWeek() || ce.runAllDaysOfMonth() ) {
          if( ce.getDaysOfWeek()[ dayOfWeek ] && ce.getDaysOfMonth()[ dayOfMonth ] ) {
            mJobsToRun.add( ce.getJob() );
          }
        }
        else {
          if( ce.getDaysOfWeek()[ dayOfWeek ] || ce.getDaysOfMonth()[ dayOfMonth ] ) {
            mJobsToRun.add( ce.getJob() );
          }
        }
      }
    }
    runJobQueue();
    
  }
}
