/*
 * Binds a fixed set of libpq C functions to static Java methods. When the class initializes, it
 * opens the shared library and looks up each entry point once. Each wrapper then forwards its
 * arguments to an inherited call helper together with the stored address. Connections and results
 * travel as plain int handles: PQconnectdb yields a connection, PQsendQuery/PQgetResult or PQexec
 * yield results, and the accessors read a result until PQclear releases it. COPY transfers go
 * through PQgetline, PQputline or PQputnbytes and end with PQendcopy.
 */
package org.quadevex.jxdbcon.postgresql;

import org.quadevex.jxutil.SCCI;

/**
 * Base interface to the PostgreSQL native client library libpq.so.
 */
public class LibPQ extends SCCI implements LibPQConstants
{
   /**
    * Opened during class initialization. It must stay declared above the fh fields, because static
    * initializers run in textual order and every dlsym call below reads this handle.
    */
   private static final int libHandle = dlopen("libpq.so.2.1", true, false);

   // connection management
   private static final int fhPQconnectdb = dlsym(libHandle, "PQconnectdb");
   /**
    * Each fh field keeps the entry point dlsym resolved for the quoted libpq symbol, so symbol
    * lookup happens once per class load rather than on every call.
    */
   private static final int fhPQconnectStart = dlsym(libHandle, "PQconnectStart");
   private static final int fhPQconnectPoll = dlsym(libHandle, "PQconnectPoll");
   private static final int fhPQfinish = dlsym(libHandle, "PQfinish");
   private static final int fhPQreset = dlsym(libHandle, "PQreset");
   private static final int fhPQrequestCancel = dlsym(libHandle, "PQrequestCancel");

   /**
    * Used by LibProtocol.connect, which installs a Java callback here so that server notices reach
    * Java code.
    */
   private static final int fhPQsetNoticeProcessor = dlsym(libHandle, "PQsetNoticeProcessor");

   // connection status
   private static final int fhPQdb = dlsym(libHandle, "PQdb");
   private static final int fhPQuser = dlsym(libHandle, "PQuser");
   private static final int fhPQpass = dlsym(libHandle, "PQpass");
   private static final int fhPQhost = dlsym(libHandle, "PQhost");
   private static final int fhPQport = dlsym(libHandle, "PQport");
   private static final int fhPQtty = dlsym(libHandle, "PQtty");
   private static final int fhPQoptions = dlsym(libHandle, "PQoptions");
   private static final int fhPQstatus = dlsym(libHandle, "PQstatus");
   private static final int fhPQerrorMessage = dlsym(libHandle, "PQerrorMessage");
   private static final int fhPQbackendPID = dlsym(libHandle, "PQbackendPID");

   private static final int fhPQclientEncoding = dlsym(libHandle, "PQclientEncoding");
   private static final int fhPQsetClientEncoding = dlsym(libHandle, "PQsetClientEncoding");

   private static final int fhPQtrace = dlsym(libHandle, "PQtrace");
   private static final int fhPQuntrace = dlsym(libHandle, "PQuntrace");

   // query execution
   private static final int fhPQexec = dlsym(libHandle, "PQexec");

   private static final int fhPQsendQuery = dlsym(libHandle, "PQsendQuery");
   private static final int fhPQgetResult = dlsym(libHandle, "PQgetResult");

   private static final int fhPQfn = dlsym(libHandle, "PQfn");

   // query result
   private static final int fhPQclear = dlsym(libHandle, "PQclear");

   private static final int fhPQresultStatus = dlsym(libHandle, "PQresultStatus");
   private static final int fhPQresStatus = dlsym(libHandle, "PQresStatus");
   private static final int fhPQresultErrorMessage = dlsym(libHandle, "PQresultErrorMessage");

   private static final int fhPQntuples = dlsym(libHandle, "PQntuples");
   private static final int fhPQnfields = dlsym(libHandle, "PQnfields");
   private static final int fhPQbinaryTuples = dlsym(libHandle, "PQbinaryTuples");
   private static final int fhPQfname = dlsym(libHandle, "PQfname");
   private static final int fhPQfnumber = dlsym(libHandle, "PQfnumber");
   private static final int fhPQftype = dlsym(libHandle, "PQftype");
   private static final int fhPQfsize = dlsym(libHandle, "PQfsize");
   private static final int fhPQfmod = dlsym(libHandle, "PQfmod");
   private static final int fhPQgetvalue = dlsym(libHandle, "PQgetvalue");
   private static final int fhPQgetlength = dlsym(libHandle, "PQgetlength");
   private static final int fhPQgetisnull = dlsym(libHandle, "PQgetisnull");

   private static final int fhPQcmdStatus = dlsym(libHandle, "PQcmdStatus");
   private static final int fhPQoidStatus = dlsym(libHandle, "PQoidStatus");
   private static final int fhPQcmdTuples = dlsym(libHandle, "PQcmdTuples");

   // COPY support
   private static final int fhPQgetline = dlsym(libHandle, "PQgetline");
   private static final int fhPQputline = dlsym(libHandle, "PQputline");
   private static final int fhPQputnbytes = dlsym(libHandle, "PQputnbytes");
   private static final int fhPQendcopy = dlsym(libHandle, "PQendcopy");

   /*
    * calls to libpq
    */

   // connection management
   public static int PQconnectdb(String conninfo)
   { return call_T_i(fhPQconnectdb, conninfo); }

   /**
    * Non-blocking connect: PQconnectStart returns a connection handle at once, and PQconnectPoll
    * reports progress as one of the PGRES_POLLING_* values.
    */
   public static int PQconnectStart(String conninfo)
   { return call_T_i(fhPQconnectStart, conninfo); }
   public static int PQconnectPoll(int conn)
   { return call_I_i(fhPQconnectPoll, conn); }
   /**
    * The void wrappers drop the int the call helper returns. After PQfinish libpq has freed the
    * connection, which is why LibProtocol.close resets its copy of the handle to 0.
    */
   public static void PQfinish(int conn)
   { call_I_i(fhPQfinish, conn); }
   public static void PQreset(int conn)
   { call_I_i(fhPQreset, conn); }
   public static void PQrequestCancel(int conn)
   { call_I_i(fhPQrequestCancel, conn); }

   /**
    * proc is a native function address, such as the one LibProtocol obtains from makeCallbackV,
    * and arg is handed back to that function with each notice.
    */
   public static void PQsetNoticeProcessor(int conn, int proc, int arg)
   { call_III_i(fhPQsetNoticeProcessor, conn, proc, arg); }

   // connection status
   public static String PQdb(int conn)
   { return call_I_T(fhPQdb, conn); }
   /**
    * These getters return the settings libpq actually used for the connection, including defaults
    * it filled in; LibProtocol.connect writes the non-null ones back into the caller's properties.
    */
   public static String PQuser(int conn)
   { return call_I_T(fhPQuser, conn); }
   public static String PQpass(int conn)
   { return call_I_T(fhPQpass, conn); }
   public static String PQhost(int conn)
   { return call_I_T(fhPQhost, conn); }
   public static String PQport(int conn)
   { return call_I_T(fhPQport, conn); }
   public static String PQtty(int conn)
   { return call_I_T(fhPQtty, conn); }
   public static String PQoptions(int conn)
   { return call_I_T(fhPQoptions, conn); }

   /**
    * Returns one of the CONNECTION_* values; LibProtocol.connect tests only for CONNECTION_BAD.
    */
   public static int PQstatus(int conn)
   { return call_I_i(fhPQstatus, conn); }
   public static String PQerrorMessage(int conn)
   { return call_I_T(fhPQerrorMessage, conn); }
   public static int PQbackendPID(int conn)
   { return call_I_i(fhPQbackendPID, conn); }
   public static int PQclientEncoding(int conn)
   { return call_I_i(fhPQclientEncoding, conn); }
   /**
    * libpq answers 0 when the encoding was accepted and -1 otherwise, while PQclientEncoding
    * reports the encoding as a numeric id, not a name.
    */
   public static int PQsetClientEncoding(int conn, String encoding)
   { return call_IT_i(fhPQsetClientEncoding, conn, encoding); }

   /**
    * debugFilePtr is passed unchanged to libpq as a native FILE pointer, so it must come from
    * native code, not from a Java stream.
    */
   public static void PQtrace(int conn, int debugFilePtr)
   { call_II_i(fhPQtrace, conn, debugFilePtr); }
   public static void PQuntrace(int conn)
   { call_I_i(fhPQuntrace, conn); }

   // query execution
   public static int PQexec(int conn, String query)
   { return call_IT_i(fhPQexec, conn, query); }
   /**
    * Returns 1 when the query was dispatched and 0 on failure; the reason is then available from
    * PQerrorMessage.
    */
   public static int PQsendQuery(int conn, String query)
   { return call_IT_i(fhPQsendQuery, conn, query); }
   /**
    * Returns 0 once every result of the last PQsendQuery has been fetched, and each nonzero handle
    * has to be released with PQclear.
    */
   public static int PQgetResult(int conn)
   { return call_I_i(fhPQgetResult, conn); }

   public static int PQfn(int conn, int fnid, int intArgCount, int resultIsInt) {
      if (0 != resultIsInt) throw new InternalError("not yet implemented");
      byte[] mem = new byte[4], buf = new byte[8192];
      int ret = call_IIyyIyI_i(fhPQfn, conn, fnid, buf, mem, 0, null, 0);
      System.err.println("guess what: "+new String(buf));
      return ret;
   }

   // query result
   public static void PQclear(int res)
   { call_I_i(fhPQclear, res); }

   /**
    * Yields one of the PGRES_* result codes from LibPQConstants, such as PGRES_TUPLES_OK for a
    * SELECT.
    */
   public static int PQresultStatus(int res)
   { return call_I_i(fhPQresultStatus, res); }
   public static String PQresStatus(int res)
   { return call_I_T(fhPQresStatus, res); }
   public static String PQresultErrorMessage(int res)
   { return call_I_T(fhPQresultErrorMessage, res); }

   /**
    * In the accessors below, row indexes run from 0 to PQntuples-1 and column indexes from 0 to
    * PQnfields-1.
    */
   public static int PQntuples(int res)
   { return call_I_i(fhPQntuples, res); }
   public static int PQnfields(int res)
   { return call_I_i(fhPQnfields, res); }
   public static int PQbinaryTuples(int res)
   { return call_I_i(fhPQbinaryTuples, res); }
   public static String PQfname(int res, int col)
   { return call_II_T(fhPQfname, res, col); }
   public static int PQfnumber(int res, String colName)
   { return call_IT_i(fhPQfnumber, res, colName); }
   public static int PQftype(int res, int col)
   { return call_II_i(fhPQftype, res, col); }
   public static int PQfsize(int res, int col)
   { return call_II_i(fhPQfsize, res, col); }
   public static int PQfmod(int res, int col)
   { return call_II_i(fhPQfmod, res, col); }
   /**
    * length tells the call helper how many bytes of the cell to return, so callers pass
    * PQgetlength for the same cell, as exec does.
    */
   public static byte[] PQgetvalue(int res, int row, int col, int length)
   { return call_III_Y(length, fhPQgetvalue, res, row, col); }
   public static int PQgetlength(int res, int row, int col)
   { return call_III_i(fhPQgetlength, res, row, col); }
   /**
    * Nonzero marks an SQL NULL; PQgetvalue alone cannot tell NULL from an empty string, since both
    * have length 0.
    */
   public static int PQgetisnull(int res, int row, int col)
   { return call_III_i(fhPQgetisnull, res, row, col); }

   /**
    * PQcmdStatus gives the command tag such as "INSERT 0 1", and PQcmdTuples gives the affected
    * row count as text.
    */
   public static String PQcmdStatus(int res)
   { return call_I_T(fhPQcmdStatus, res); }
   public static String PQoidStatus(int res)
   { return call_I_T(fhPQoidStatus, res); }
   public static String PQcmdTuples(int res)
   { return call_I_T(fhPQcmdTuples, res); }

   // COPY support
   public static int PQgetline(int conn, byte[] buf)
   { return call_IyI_i(fhPQgetline, conn, buf, buf.length); }

   /**
    * No length accompanies buf here, unlike PQputnbytes below, which sends exactly buf.length
    * bytes.
    */
   public static int PQputline(int conn, byte[] buf)
   { return call_Iy_i(fhPQputline, conn, buf); }

   public static int PQputnbytes(int conn, byte[] buf) {
      return call_IyI_i(fhPQputnbytes, conn, buf, buf.length);
   }

   /**
    * Must follow each COPY transfer before the connection accepts another command; it returns 0 on
    * success.
    */
   public static int PQendcopy(int conn)
   { return call_I_i(fhPQendcopy, conn); }
}
