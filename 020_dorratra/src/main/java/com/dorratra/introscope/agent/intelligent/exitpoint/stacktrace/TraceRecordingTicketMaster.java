/*
 * Shares a fixed number of recording tickets across all threads through one lazily created
 * singleton. Each request takes one ticket, and `reset` refills the counter to the configured
 * total.
 */
package com.dorratra.introscope.agent.intelligent.exitpoint.stacktrace;

import java.util.concurrent.atomic.AtomicInteger;

public class TraceRecordingTicketMaster {

  private volatile int totalTickets = 2;
  private final AtomicInteger ticketsAvailable = new AtomicInteger(totalTickets);

  private TraceRecordingTicketMaster() {
  }

  public boolean requestTicket() {
    // The counter is decremented even when no tickets are left. With 2 tickets, the first two
    // requests see 2 and 1 and get true; the third sees 0, gets false, and leaves -1.
    return ticketsAvailable.getAndDecrement() > 0;
  }

  public void reset() {
    ticketsAvailable.set(totalTickets);
  }

  public int getAvailableTickets() {
    int n = ticketsAvailable.get();
    // Values that went negative after requests ran out are reported as 0.
    return n > 0 ? n : 0;
  }

  public int getTotalTickets() {
    return totalTickets;
  }

  public void setTotalTickets(int totalTickets) {
    // A new total does not change the tickets currently available; it applies at the next `reset`.
    this.totalTickets = totalTickets;
  }

  public static TraceRecordingTicketMaster getInstance() {
    return SingletonHolder.INSTANCE;
  }

  private static class SingletonHolder {
    private static final TraceRecordingTicketMaster INSTANCE =
        new TraceRecordingTicketMaster();
  }
}
