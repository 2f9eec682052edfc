package com.rentera.stm;

/**
 * A background loop that calls JobList.refreshData when the user is logged in and has been idle
 * longer than period.
 */
public class Waiter extends Thread {

  private static final String TAG = "com.rentera.stm.Waiter";

  private long period;

  /**
   * Timestamp of the last user interaction. Volatile, as the loop, touch and time_reset hold no
   * common lock.
   */
  private static volatile long lastUsed;

  /**
   * Flag that ends the loop when set to true.
   */
  private boolean stop;

  public static boolean loggedIn;

  public Waiter(long period) {
    this.period = period;
    stop = false;
    // loggedIn is static, so a new Waiter resets it for all instances.
    loggedIn = false;
  }

  @Override
  public void run() {
    touch();
    //check every 30 minutes (1,800,000 milliseconds)
    while (true) {

      // Measured before sleeping, so touches made during the sleep only count next cycle. For
      // example, with period 20 min and the last touch 25 min before, the refresh comes 30 min
      // later.
      long elapsed = System.currentTimeMillis() - lastUsed;
      try {
        // An interrupt only ends this sleep early, so forceInterrupt brings the next check
        // forward.
        Thread.sleep(1800000);
      } catch (InterruptedException e) {
        // ignored, keep waiting
      }

      if (elapsed > period) {
          // Resetting lastUsed makes the next refresh wait another full period.
          lastUsed = System.currentTimeMillis();
          if (loggedIn){
            // refreshData changes the job list's views, so it runs on the main thread.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
              public void run() {
                JobList.refreshData();
              }
            });
          }
      }

      if (stop) {
        break;
      }

    }
  }

  public synchronized void touch() {
    lastUsed = System.currentTimeMillis();
  }

  public synchronized void forceInterrupt() {
    interrupt();
  }

  public synchronized void setPeriod(long period) {
    this.period = period;
  }

  /**
   * Static synchronized locks the class, not the instance that touch locks.
   */
  public synchronized static void setLoggedIn(boolean loggedIn){
    Waiter.loggedIn = loggedIn;
  }

  public synchronized static void time_reset() {
    lastUsed = System.currentTimeMillis();
}

}
