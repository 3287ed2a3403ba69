/*
 * Mirrors as ints the enum values libpq returns from PQstatus, PQconnectPoll and PQresultStatus,
 * so raw results from the wrappers can be compared by name. LibPQ implements this interface, which
 * puts the names in scope for it and its subclasses.
 */
package org.quadevex.jxdbcon.postgresql;

/**
 * Defines constants used by PostgreSQL's libpq.so.
 */
public interface LibPQConstants
{
   // constants for PQstatus()
   public static final int CONNECTION_OK = 0;
   public static final int CONNECTION_BAD = 1;
   public static final int CONNECTION_STARTED = 2;
   public static final int CONNECTION_MADE = 3;
   public static final int CONNECTION_AWAITING_RESPONSE = 4;
   public static final int CONNECTION_AUTH_OK = 5;
   public static final int CONNECTION_SETENV = 6;

   // constants for PQconnectPoll()
   public static final int PGRES_POLLING_FAILED = 0;
   /**
    * Values repeat across the groups; PGRES_POLLING_FAILED and PGRES_EMPTY_QUERY are both 0, so a
    * value means something only together with the call that returned it.
    */
   public static final int PGRES_POLLING_READING = 1;
   public static final int PGRES_POLLING_WRITING = 2;
   public static final int PGRES_POLLING_OK = 3;
   public static final int PGRES_POLLING_ACTIVE = 4;

   // constants for PQresultStatus()
   public static final int PGRES_EMPTY_QUERY = 0;
   public static final int PGRES_COMMAND_OK = 1;
   public static final int PGRES_TUPLES_OK = 2;
   public static final int PGRES_COPY_OUT = 3;
   public static final int PGRES_COPY_IN = 4;
   public static final int PGRES_BAD_RESPONSE = 5;
   public static final int PGRES_NONFATAL_ERROR = 6;
   public static final int PGRES_FATAL_ERROR = 7;
}
