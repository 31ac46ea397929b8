package app.archive;

/**
 * Waits for a timeout period.
 */
public class TimeoutWaiter
{
  /**
   * Timeout in millis
   */
  private long timeoutMillis;
  /**
   * Lock.
   */
  private Object lock;
  
  private boolean signaled, cancelled;
  /** 
   * Last tick where the last thread ran.
   */
  private long lastTick = Long.MIN_VALUE;
  
  /**
   * Constructs a TimeoutWaiter.
   * 
   * @param timeoutMillis Timeout to use
   */
  public TimeoutWaiter(long timeoutMillis)
  {
    // The waiter locks on itself, so outside code synchronizing on this instance shares the lock.
    lock = this;
    this.timeoutMillis = timeoutMillis;
  }
  
  /**
   * Waits for the timeout period. 
   * 
   * @return True if the wait ended normally, false if it was cancelled
   */
  public boolean awaitTimeout()
  {
    synchronized(lock)
    {
      // Timing
      lastTick = Time.nanoMillis();
      // Remaining time shrinks each loop, so spurious or early wakeups do not extend the total
      // wait.
      long timeToGo = timeoutMillis;
      
      // Allow repeat loops
      boolean fContinue = true;
      while(fContinue)
      {
        // If notification received, wait for it to complete
        if(signaled && awaitNotify())
        {
          // Restart wait timer
          lastTick = Time.nanoMillis();
        }
          
        // Don't wait because commanded to stop
        if(cancelled)
        {
          // Cancellation is consumed so the next call to awaitTimeout waits normally.
          cancelled = false; // for next wait
          return false;
        }

        // Wait for lock or timeout
        try
        {              
          // wait(0) would block indefinitely; a timeout of 0 therefore never expires on its own.
          lock.wait(timeToGo);
        }
        catch(Throwable t)
        {
        }
        
        // Bail out because stop requested or commanded
        if(signaled)
        {
          if(awaitNotify())
          {
            lastTick = Time.nanoMillis();
          }
        }
        else if(lastTick == Long.MIN_VALUE)
        {
          // End loop because the wait was ended elsewhere
          fContinue = false;
          continue;
        }
        
        // If timeout expired, bail
        long elapsed = Time.elapsedSince(lastTick);
        if(elapsed >= timeoutMillis)
        {
          fContinue = false;
        }
        else
        {
          // Update timing and loop for another go
          timeToGo = timeoutMillis - elapsed;
        }
      }
      // Resetting to Long.MIN_VALUE marks the waiter idle again.
      lastTick = Long.MIN_VALUE;
      return true;
    }
  } 
  
  /**
   * Blocks while signaled is set; returns false if cancelled during the wait or never signaled,
   * true once signaled clears.
   */
  private boolean awaitNotify()
  {
    synchronized(lock)
    {
      if(!signaled) return false;
      
      // Wait until notified that behaviour has completed
      while(signaled)
      {
        try
        {
          lock.wait();
        }
        catch(Throwable t)
        {
        }
        // If cancelled, bail
        if(cancelled) return false;
      }
      // Complete
      return true;
    }
  }
}
