/*
 * Carries out PGProtocol on top of the libpq wrappers. connect turns connection properties into a
 * libpq connection string, opens the connection and installs a notice callback. exec sends a query
 * and copies every result into a linked chain of PGExecResult objects, attaching notices that the
 * callback buffered meanwhile. All calls share one native handle, pgconn, which is 0 before
 * connect and after close.
 */
package org.quadevex.jxdbcon.postgresql;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements the PGProtocol to exchange messages with a PostgreSQL
 * backend via the libpq native library.
 *
 */
public final class LibProtocol extends LibPQ implements PGProtocol,PGInfoKeys
{
   /**
    * Native connection handle; 0 means not connected, which close relies on to skip PQfinish.
    */
   private int pgconn = 0;
   private String messageEncoding = "ASCII";
   /**
    * Filled by the native notice callback and emptied by exec each time a result arrives.
    */
   private java.util.ArrayList noticeList = new java.util.ArrayList();
   private java.io.InputStream copyInStream = null;
   private java.io.OutputStream copyOutStream = null;

   public void connect(java.util.Properties info) throws java.sql.SQLException {
      // Builds space-separated key='value' pairs. Absent properties are left out, so libpq falls
      // back to its own defaults for them.
      StringBuffer conninfo = new StringBuffer();
      String prop;
      if (null != (prop = info.getProperty("HOST")))
         conninfo.append(" host='"+quoteConnValue(prop)+"'");
      if (null != (prop = info.getProperty("PORT")))
         conninfo.append(" port='"+quoteConnValue(prop)+"'");
      if (null != (prop = info.getProperty("CATALOG")))
         conninfo.append(" dbname='"+quoteConnValue(prop)+"'");
      if (null != (prop = info.getProperty("user")))
         conninfo.append(" user='"+quoteConnValue(prop)+"'");
      if (null != (prop = info.getProperty("password")))
         conninfo.append(" password='"+quoteConnValue(prop)+"'");
      if (null != (prop = info.getProperty("Options")))
         conninfo.append(" options='"+quoteConnValue(prop)+"'");
      if (null != (prop = info.getProperty("TTY")))
         conninfo.append(" tty='"+quoteConnValue(prop)+"'");

      pgconn = PQconnectdb(conninfo.toString());
      // On failure the libpq error message is passed to PGErrors.throwError.
      if (PQstatus(pgconn) == CONNECTION_BAD) {
         PGErrors.throwError(PQerrorMessage(pgconn));
      }

      // Wraps the anonymous object's noticeProcessor method, signature (I)V, as a native callback
      // for PQsetNoticeProcessor; it receives a pointer to the message text.
      int cb = makeCallbackV(new Object() {
         void noticeProcessor(int messagePtr) {
            String msg = toUTF8String(messagePtr);
            noticeList.add(msg);
         }
      }, "noticeProcessor", "(I)V");
      PQsetNoticeProcessor(pgconn, cb, 0);

      // re-put login config options
      prop = PQhost(pgconn);
      // Writes back the values libpq settled on, so info also holds defaults, such as the port
      // libpq chose when none was given.
      if (null != prop) info.put("HOST", prop);
      prop = PQport(pgconn);
      if (null != prop) info.put("PORT", prop);
      prop = PQdb(pgconn);
      if (null != prop) info.put("CATALOG", prop);
      prop = PQuser(pgconn);
      if (null != prop) info.put("user", prop);
      prop = PQpass(pgconn);
      if (null != prop) info.put("password", prop);
      prop = PQoptions(pgconn);
      if (null != prop) info.put("Options", prop);
      prop = PQtty(pgconn);
      if (null != prop) info.put("TTY", prop);
   }

   /**
    * Backslash-escapes backslashes and single quotes so that a value cannot end its quoted section
    * early; the 3-character value a'b becomes the 4 characters a\'b.
    */
   private static String quoteConnValue(String value) {
      StringBuffer sb = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); ++i) {
         char c = value.charAt(i);
         if ('\\' == c || '\'' == c) sb.append('\\');
         sb.append(c);
      }
      return sb.toString();
   }

   public void setMessageEncoding(String encoding) {
      messageEncoding = encoding;
   }

   public void requestCancel() throws java.sql.SQLException {
      PQrequestCancel(pgconn);
   }

   /**
    * pgconn is zeroed after PQfinish, so a second close does nothing.
    */
   public void close() throws java.sql.SQLException {
      if (0 != pgconn) {
         PQfinish(pgconn);
         pgconn = 0;
      }
   }

   /**
    * WARNING: COPY IN operations are not supported at the moment.
    */
   public PGExecResult exec(String query) {
      // res is the head returned to the caller, last is the node being filled, and prev is the
      // most recent node that actually received a result.
      PGExecResult res=new PGExecResult(), prev=null, last=res;

      LibPQ.PQsendQuery(pgconn, query);
      int pgres;
      while (0 != (pgres=LibPQ.PQgetResult(pgconn))) {
         // Notices buffered since the previous result are attached to this result before it is
         // inspected.
         Iterator iter = noticeList.iterator();
         while (iter.hasNext())
            last.addNotice((String)iter.next());
         noticeList.clear();
         last.errorMessage=LibPQ.PQresultErrorMessage(pgres);
         last.status=LibPQ.PQcmdStatus(pgres);
         int pgStatus = LibPQ.PQresultStatus(pgres);
         switch (pgStatus)
         {
         case LibPQ.PGRES_TUPLES_OK:
            last.isBinary = 0 != LibPQ.PQbinaryTuples(pgres);
            int ntup = LibPQ.PQntuples(pgres);
            int nfld = LibPQ.PQnfields(pgres);
            last.fieldNames = new String[nfld];
            last.fieldOids = new long[nfld];
            last.fieldSizes = new short[nfld];
            last.fieldMods = new int[nfld];
            for (int fi = 0; fi < last.fieldNames.length; ++fi) {
               last.fieldNames[fi]=LibPQ.PQfname(pgres, fi);
               last.fieldOids[fi]=LibPQ.PQftype(pgres, fi);
               last.fieldSizes[fi]=(short)LibPQ.PQfsize(pgres, fi);
               last.fieldMods[fi]=LibPQ.PQfmod(pgres, fi);
            }
            last.rowData = new ArrayList(ntup);
            for (int ti = 0; ti < ntup; ++ti) {
               byte[][] row=new byte[nfld][];
               for (int fi = 0; fi < nfld; ++fi) {
                  // Cells skipped here stay null in row, so a Java null in rowData stands for SQL
                  // NULL.
                  if (0==LibPQ.PQgetisnull(pgres, ti, fi)) {
                     row[fi]=LibPQ.PQgetvalue(pgres, ti, fi,
                                              LibPQ.PQgetlength(pgres,ti,fi));
                  }
               }
               last.rowData.add(row);
            }
            break;
         case LibPQ.PGRES_COPY_IN:
            throw new InternalError("Not implemented!!");
         case LibPQ.PGRES_COPY_OUT:
            // Without an output stream the COPY data is still read to the end, because the
            // connection cannot go on until the transfer has been drained and ended.
            if (null != copyOutStream) doCopyOut();
            else discardCopyOut();
            break;
         case LibPQ.PGRES_BAD_RESPONSE:
            System.err.println("Unhandled state: "+pgStatus);
            break;
         default:
            break;
         }
         // Everything needed from pgres has been read above; after PQclear the handle must not be
         // touched again.
         LibPQ.PQclear(pgres);
         prev=last;
         // A spare empty node is appended after each result and cut off after the loop. For
         // example, two results give res -> second -> spare, and prev.next=null drops spare. With
         // no result at all prev stays null, and the head carries the connection's error message
         // instead.
         last.next=new PGExecResult();
         last=last.next;
      }
      // make sure list is terminated
      if (null != prev) prev.next=null;
      else res.errorMessage=PQerrorMessage(pgconn);

      return res;
   }

   /**
    * Reads COPY OUT rows in 256-byte chunks. PQgetline stores at most 255 bytes plus a NUL and
    * returns 0 for a complete line, 1 when the line continues, and -1 at end of data.
    */
   private void doCopyOut() {
      try {
         byte[] temp = new byte[256];
         int pgres; do {
            pgres = LibPQ.PQgetline(pgconn, temp);
            // "\." marks the end of the copy data
            if ('\\'==temp[0] && '.'==temp[1] && 0==temp[2]) break;
            // Finds the NUL that ends the chunk; tl ends up as the chunk's byte count.
            int tl = 0; while (tl < temp.length) {
               if (0==temp[tl]) break; else ++tl;
            }
            copyOutStream.write(temp, 0, tl);
            // Adds a newline only after the last chunk of a line. A 300-byte line comes back as
            // 255 bytes with return 1, then 45 bytes with return 0, so it gets one newline.
            if (1 != pgres) copyOutStream.write('\n');
         } while (-1 != pgres);
      } catch (java.io.IOException ife) {
      }
      // PQendcopy runs even after an IOException from the stream, so the connection leaves COPY
      // state either way.
      PQendcopy(pgconn);
   }

   /**
    * The same read loop as doCopyOut, with the data dropped; it stops at the \. line or at end of
    * data.
    */
   private void discardCopyOut() {
      byte[] temp = new byte[256];
      int pgres; do {
         pgres = LibPQ.PQgetline(pgconn, temp);
         // "\." marks the end of the copy data
         if ('\\'==temp[0] && '.'==temp[1] && 0==temp[2]) break;
      } while (-1 != pgres);
      PQendcopy(pgconn);
   }

   public PGFuncResult exec(long fnOid, byte[][] arg) {
      PGFuncResult res = new PGFuncResult();
      LibPQ.PQfn(pgconn, (int)fnOid, 0, 0);

      return res;
   }

   public void setCopyInStream(java.io.InputStream inStream) {
      copyInStream = inStream;
   }

   public void setCopyOutStream(java.io.OutputStream outStream) {
      copyOutStream = outStream;
   }
}
