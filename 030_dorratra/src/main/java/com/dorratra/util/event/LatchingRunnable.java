/*
 * Blocks callers of acquire until run has been called once; later acquires then return
 * immediately.
 */
package com.dorratra.util.event;

import java.util.concurrent.CountDownLatch;

  public class LatchingRunnable implements Runnable {
  private final CountDownLatch fLatch = new CountDownLatch(1);

  public void run() {
    fLatch.countDown();
  }

  public void acquire() throws InterruptedException {
    fLatch.await();
  }
}
