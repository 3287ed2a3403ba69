/*
 * Runnable that holds a thread id string and a liveness flag; run does nothing, and kill only
 * clears the flag.
 */
package com.dorratra.introscope.agent.remote;

public class RemoteThread implements Runnable {

  String fThreadId;
  boolean fIsAlive = true;

  public RemoteThread(String tid) {

    fThreadId = tid;
  }

  public void run() {
  }

  public String toString() {
    return "NA: " + fThreadId;
  }

  public boolean isAlive() {
    return fIsAlive;
  }

  public void kill() {
    fIsAlive = false;
  }
}
