/*
 * Holds one message of a text protocol as a set of optional fields, and converts it to and from
 * text through a shared ArfParser and ArfWriter. Each field is a group of a value, a boolean
 * set-flag, a wire key constant and a static setter that takes Object. A static block registers
 * that setter with the parser under the key, and registers a writer callback under the same key.
 * parseMessage builds an empty instance and lets the parser call those setters for the keys it
 * finds, while writeMessage and toString hand the instance to the writer, where most callbacks
 * check a flag before appending. The flags let callers tell a field that was never set from one
 * set to null, zero or an empty value.
 */
package com.dorratra.introscope.agent.remote.arf;

public class ArfMessage
{
   /**
    * Every instance shares this parser, and the static blocks below fill it once during class
    * initialization. It must be declared before those blocks: static initializers run in textual
    * order, so otherwise the blocks would find it still null.
    */
   static ArfParser sParser = new ArfParser();
   /**
    * Declared ahead of the registration blocks for the same reason as sParser. Each callback
    * registered with it receives the message and the StringBuffer being built.
    */
   static ArfWriter sWriter = new ArfWriter();

   /**
    * Creates a blank message through the private constructor and lets the shared parser fill it,
    * so only fields whose keys appear in msg get a value and a raised flag. The exc and prms
    * setters can throw ArfException while parsing their nested text, and this method declares that
    * exception.
    */
   public static ArfMessage parseMessage(String msg) throws ArfException
   {
      ArfMessage m = new ArfMessage();
      sParser.parseFields(m, msg);
      return m;
   }

   /**
    * Hands this instance to the shared writer, which uses the callbacks registered in the static
    * blocks. The text reflects the fields at call time, so set every field before writing.
    */
   public String writeMessage()
   {
      return sWriter.write(this);
   }

   /**
    * Returns the wire text rather than an identity string, so logging a message shows the same
    * text writeMessage would produce.
    */
   public String toString()
   {
      return writeMessage();
   }

   /**
    * Only parseMessage calls this constructor. It leaves op null and every flag false, so the
    * parsed text alone decides which fields exist.
    */
   private ArfMessage()
   {
   };

   /**
    * Outgoing messages get their op here; op is the one field without a set-flag, and every other
    * field starts unset until its setter runs.
    */
   public ArfMessage(String op)
   {
      fOp = op;
   }

   /**
    * Wire key for op. The parser entry and the writer callback both use this one constant, so the
    * two directions use the same key.
    */
   private static final String fOpName = "op";
   /**
    * Has no set-flag, so the writer callback below calls writeStringParam for it on every write,
    * whatever its value.
    */
   private String fOp;

   /**
    * Takes Object because the anonymous parser setter receives its target as Object; anything
    * other than an ArfMessage throws ClassCastException at the cast.
    */
   public static void setOp(Object o, String op)
   {
      ((ArfMessage) o).fOp = op;
   }

   static
   {
      // Registers op as a string entry. Throughout this class the first TypedSetter argument is 0
      // with IStringSetter, 1 with IIntSetter, 2 with ILongSetter and 3 with IObjectSetter, and a
      // new field follows the pairing of its setter kind.
      sParser.addParserEntry(fOpName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
      {
         public void set(Object o, String s)
         {
            setOp(o, s);
         }
      }));

      // Unlike the other callbacks, this one checks no flag before appending.
      sWriter.addWriterEntry(fOpName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            ArfWriter.writeStringParam(b, fOpName, ((ArfMessage) o).fOp);
         }
      });
   }

   public String getOp()
   {
      return fOp;
   }

   /**
    * Records whether setCmd ran at all. An explicitly set null cmd still reaches writeStringParam,
    * while a cmd that was never set is skipped.
    */
   private boolean bIsCmdSet;
   private static final String fCmdName = "cmd";
   private String fCmd;

   /**
    * The parser entry uses this static form. It stores the value and raises the flag together, and
    * it is the only code that writes fCmd, so getCmd and isCmdSet stay consistent.
    */
   public static void setCmd(Object o, String s)
   {
      ((ArfMessage) o).fCmd = s;
      ((ArfMessage) o).bIsCmdSet = true;
   }

   /**
    * Delegates to the static form, so the flag is raised on both the caller path and the parser
    * path.
    */
   public void setCmd(String s)
   {
      setCmd(this, s);
   }

   static
   {
      sParser.addParserEntry(fCmdName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
      {
         public void set(Object o, String s)
         {
            ArfMessage.setCmd(o, s);
         }
      }));

      sWriter.addWriterEntry(fCmdName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            // Leaves the cmd key out entirely when setCmd never ran, so an outgoing message
            // carries only the keys the caller chose.
            if (((ArfMessage) o).bIsCmdSet)
            {
               ArfWriter.writeStringParam(b, fCmdName, ((ArfMessage) o).fCmd);
            }
         }

      });
   }

   /**
    * Returns null when cmd was never set; isCmdSet tells that case apart from an explicit null.
    */
   public String getCmd()
   {
      return fCmd;
   }

   public boolean isCmdSet()
   {
      return bIsCmdSet;
   }

   // legal values for ArfMessage::getCmd()
   public static final String kCmdMap = "map";

   // legal values for ArfMessage::getCmd()
   public static final String kCmdFilter = "flt";

   // legal values for ArfMessage::getCmd()
   public static final String kCmdReset = "rst";

   /**
    * Same pattern as cmd, under the key fn: a string value plus a flag raised only by setFn.
    */
   private boolean bIsFnSet;
   private static final String fFnName = "fn";
   private String fFn;

   public static void setFn(Object o, String s)
   {
      ((ArfMessage) o).fFn = s;
      ((ArfMessage) o).bIsFnSet = true;
   }

   public void setFn(String s)
   {
      setFn(this, s);
   }

   static
   {
      // A parsed fn entry goes through the static setFn, so a parsed message reports isFnSet true
      // exactly as if a caller had set it.
      sParser.addParserEntry(fFnName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
      {
         public void set(Object o, String s)
         {
            ArfMessage.setFn(o, s);
         }
      }));

      sWriter.addWriterEntry(fFnName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsFnSet)
            {
               ArfWriter.writeStringParam(b, fFnName, ((ArfMessage) o).fFn);
            }
         }

      });
   }

   /**
    * Null until set; check isFnSet when null and unset must be told apart.
    */
   public String getFn()
   {
      return fFn;
   }

   public boolean isFnSet()
   {
      return bIsFnSet;
   }

   /**
    * Explicitly false like the default. The flag matters because fFnid is a primitive: after
    * setFnid(0), getFnid returns 0 and isFnidSet is true, so fnid is written with 0, while a fresh
    * message also returns 0 from getFnid but writes no fnid.
    */
   private boolean bIsFnidSet = false;
   private static final String fFnidName = "fnid";
   private int fFnid;

   public static void setFnid(Object o, int i)
   {
      ((ArfMessage) o).fFnid = i;
      ((ArfMessage) o).bIsFnidSet = true;
   }

   public void setFnid(int i)
   {
      setFnid(this, i);
   }

   static
   {
      // Registered with the int kind, so the parser calls the IIntSetter overload with an int
      // value, never the string.
      sParser.addParserEntry(fFnidName, new ArfParser.TypedSetter(1, new ArfParser.IIntSetter()
      {
         public void set(Object o, int i)
         {
            ArfMessage.setFnid(o, i);
         }
      }));

      sWriter.addWriterEntry(fFnidName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsFnidSet)
            {
               // writeIntParam matches this int field; the long fields below use writeLongParam
               // instead.
               ArfWriter.writeIntParam(b, fFnidName, ((ArfMessage) o).fFnid);
            }
         }
      });
   }

   /**
    * Returns 0 both when never set and when set to 0; isFnidSet separates the two.
    */
   public int getFnid()
   {
      return fFnid;
   }

   public boolean isFnidSet()
   {
      return bIsFnidSet;
   }

   /**
    * ts is a long field with its own flag, so a value such as 0 is still written once setTs has
    * run.
    */
   private boolean bIsTsSet = false;
   private static final String fTsName = "ts";
   private long fTs;

   public static void setTs(Object o, long i)
   {
      ((ArfMessage) o).fTs = i;
      ((ArfMessage) o).bIsTsSet = true;
   }

   public void setTs(long i)
   {
      setTs(this, i);
   }

   static
   {
      // Long entry: the parser calls the ILongSetter overload, and setTs stores the value and
      // raises bIsTsSet.
      sParser.addParserEntry(fTsName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
      {
         public void set(Object o, long i)
         {
            ArfMessage.setTs(o, i);
         }
      }));

      sWriter.addWriterEntry(fTsName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsTsSet)
            {
               // For example, after setTs(5) this appends the key ts with the long value 5 through
               // writeLongParam.
               ArfWriter.writeLongParam(b, fTsName, ((ArfMessage) o).fTs);
            }
         }
      });
   }

   public long getTs()
   {
      return fTs;
   }

   public boolean isTsSet()
   {
      return bIsTsSet;
   }

   /**
    * Same pattern as ts under the key te. The two flags are independent, so either field may be
    * set without the other, and each is written only when its own flag is raised.
    */
   private boolean bIsTeSet = false;
   private static final String fTeName = "te";
   private long fTe;

   public static void setTe(Object o, long i)
   {
      ((ArfMessage) o).fTe = i;
      ((ArfMessage) o).bIsTeSet = true;
   }

   public void setTe(long i)
   {
      setTe(this, i);
   }

   static
   {
      sParser.addParserEntry(fTeName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
      {
         public void set(Object o, long i)
         {
            ArfMessage.setTe(o, i);
         }
      }));

      sWriter.addWriterEntry(fTeName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsTeSet)
            {
               ArfWriter.writeLongParam(b, fTeName, ((ArfMessage) o).fTe);
            }
         }
      });
   }

   public long getTe()
   {
      return fTe;
   }

   public boolean isTeSet()
   {
      return bIsTeSet;
   }

   /**
    * String field under the key pid. As with every flagged string field, the flag rather than a
    * null check decides whether it is written.
    */
   private boolean bIsPidSet = false;
   private static final String fPidName = "pid";
   private String fPid;

   public static void setPid(Object o, String s)
   {
      ((ArfMessage) o).fPid = s;
      ((ArfMessage) o).bIsPidSet = true;
   }

   public void setPid(String s)
   {
      setPid(this, s);
   }

   static
   {
      sParser.addParserEntry(fPidName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
      {
         public void set(Object o, String s)
         {
            ArfMessage.setPid(o, s);
         }
      }));

      sWriter.addWriterEntry(fPidName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsPidSet)
            {
               ArfWriter.writeStringParam(b, fPidName, ((ArfMessage) o).fPid);
            }
         }
      });
   }

   public String getPid()
   {
      return fPid;
   }

   public boolean isPidSet()
   {
      return bIsPidSet;
   }

   /**
    * String field under the key tid, handled exactly like pid.
    */
   private boolean bIsTidSet = false;
   private static final String fTidName = "tid";
   private String fTid;

   public static void setTid(Object o, String s)
   {
      ((ArfMessage) o).fTid = s;
      ((ArfMessage) o).bIsTidSet = true;
   }

   public void setTid(String s)
   {
      setTid(this, s);
   }

   static
   {
      sParser.addParserEntry(fTidName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
      {
         public void set(Object o, String s)
         {
            ArfMessage.setTid(o, s);
         }
      }));

      sWriter.addWriterEntry(fTidName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsTidSet)
            {
               ArfWriter.writeStringParam(b, fTidName, ((ArfMessage) o).fTid);
            }
         }
      });
   }

   public String getTid()
   {
      return fTid;
   }

   public boolean isTidSet()
   {
      return bIsTidSet;
   }

   private boolean bIsInstIdSet = false;
   /**
    * The wire key instid is spelled differently from the field name. Both directions read this
    * constant, so renaming the Java field leaves the wire text unchanged.
    */
   private static final String fInstIdName = "instid";
   private String fInstId;

   public static void setInstId(Object o, String s)
   {
      ((ArfMessage) o).fInstId = s;
      ((ArfMessage) o).bIsInstIdSet = true;
   }

   public void setInstId(String s)
   {
      setInstId(this, s);
   }

   static
   {
      sParser.addParserEntry(fInstIdName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
      {
         public void set(Object o, String s)
         {
            ArfMessage.setInstId(o, s);
         }
      }));

      sWriter.addWriterEntry(fInstIdName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsInstIdSet)
            {
               ArfWriter.writeStringParam(b, fInstIdName, ((ArfMessage) o).fInstId);
            }
         }
      });
   }

   public String getInstId()
   {
      return fInstId;
   }

   public boolean isInstIdSet()
   {
      return bIsInstIdSet;
   }

   /**
    * seq and cseq are separate long fields with separate flags, so one message may carry either,
    * both or neither.
    */
   private boolean bIsSeqSet = false;
   private static final String fSeqName = "seq";
   private long fSeq;

   public static void setSeq(Object o, long i)
   {
      ((ArfMessage) o).fSeq = i;
      ((ArfMessage) o).bIsSeqSet = true;
   }

   public void setSeq(long i)
   {
      setSeq(this, i);
   }

   static
   {
      // A parsed seq entry arrives as a long and raises bIsSeqSet through setSeq.
      sParser.addParserEntry(fSeqName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
      {
         public void set(Object o, long i)
         {
            ArfMessage.setSeq(o, i);
         }
      }));

      sWriter.addWriterEntry(fSeqName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsSeqSet)
            {
               ArfWriter.writeLongParam(b, fSeqName, ((ArfMessage) o).fSeq);
            }
         }
      });
   }

   public long getSeq()
   {
      return fSeq;
   }

   public boolean isSeqSet()
   {
      return bIsSeqSet;
   }

   private boolean bIsCseqSet = false;
   private static final String fCseqName = "cseq";
   private long fCseq;

   public static void setCseq(Object o, long i)
   {
      ((ArfMessage) o).fCseq = i;
      ((ArfMessage) o).bIsCseqSet = true;
   }

   public void setCseq(long i)
   {
      setCseq(this, i);
   }

   static
   {
      // Registered with the long kind 2, like seq, ts and te.
      sParser.addParserEntry(fCseqName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
      {
         public void set(Object o, long i)
         {
            ArfMessage.setCseq(o, i);
         }
      }));

      sWriter.addWriterEntry(fCseqName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsCseqSet)
            {
               ArfWriter.writeLongParam(b, fCseqName, ((ArfMessage) o).fCseq);
            }
         }
      });
   }

   public long getCseq()
   {
      return fCseq;
   }

   public boolean isCseqSet()
   {
      return bIsCseqSet;
   }

   /**
    * Holds a nested object rather than a scalar; on the wire its value is the text produced by
    * ArfAppException.writeObject.
    */
   private boolean bIsExceptionSet;
   private ArfAppException fException;
   private static final String fExceptionName = "exc";

   /**
    * Accepts Object so that callers and the parser share one signature. Anything other than an
    * ArfAppException throws ClassCastException at the cast, while null passes the cast.
    */
   public static void setException(Object o, Object e)
   {
      ((ArfMessage) o).fException = (ArfAppException) e;
      ((ArfMessage) o).bIsExceptionSet = true;
   }

   /**
    * Once this has run, writeMessage calls writeObject on the stored value, so pass a non-null
    * ArfAppException.
    */
   public void setException(Object e)
   {
      setException(this, e);
   }

   static
   {
      sParser.addParserEntry(fExceptionName, new ArfParser.TypedSetter(3, new ArfParser.IObjectSetter()
      {
         // Object kind: the parser passes the nested value still as text. If
         // ArfAppException.parseObject throws ArfException, setException never runs and the field
         // stays unset.
         public void set(Object o, String s) throws ArfException
         {
            ArfAppException e = ArfAppException.parseObject(s);
            setException(o, e);
         }
      }));

      sWriter.addWriterEntry(fExceptionName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsExceptionSet)
            {
               // Serializes the nested exception first and passes its text to writeObjectParam,
               // mirroring how the parser entry reads it back.
               ArfWriter.writeObjectParam(b, fExceptionName, ((ArfMessage) o).fException.writeObject());
            }
         }
      });
   }

   /**
    * Returns the stored object itself, not a copy, so later changes to it show up in the next
    * writeMessage.
    */
   public ArfAppException getException()
   {
      return fException;
   }

   public boolean isExceptionSet()
   {
      return bIsExceptionSet;
   }

   /**
    * A nested ArfMap carried under the key prms, handled the same way as the exception field.
    */
   private boolean bIsParamsSet;
   private ArfMap fParams;
   private static final String fParamsName = "prms";

   /**
    * The cast to ArfMap throws ClassCastException for any other type. Null passes the cast, but
    * writing then calls writeObject on it, so a non-null map is required once the flag is raised.
    */
   public static void setParams(Object o, Object p)
   {
      ((ArfMessage) o).fParams = (ArfMap) p;
      ((ArfMessage) o).bIsParamsSet = true;
   }

   public void setParams(Object p)
   {
      setParams(this, p);
   }

   static
   {
      sParser.addParserEntry(fParamsName, new ArfParser.TypedSetter(3, new ArfParser.IObjectSetter()
      {
         public void set(Object o, String s) throws ArfException
         {
            // The nested text is parsed before setParams runs, so a malformed prms value raises
            // ArfException without raising bIsParamsSet.
            ArfMap p = ArfMap.parseObject(s);
            setParams(o, p);
         }
      }));

      sWriter.addWriterEntry(fParamsName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsParamsSet)
            {
               ArfWriter.writeObjectParam(b, fParamsName, ((ArfMessage) o).fParams.writeObject());
            }
         }
      });
   }

   /**
    * Returns the same map instance that was set or parsed, so the caller and the message share it.
    */
   public ArfMap getParams()
   {
      return fParams;
   }

   public boolean isParamsSet()
   {
      return bIsParamsSet;
   }

   /**
    * String field under the key msg, written only after setMsg has run.
    */
   private boolean bIsMsgSet;
   private static final String fMsgName = "msg";
   private String fMsg;

   public static void setMsg(Object o, String s)
   {
      ((ArfMessage) o).fMsg = s;
      ((ArfMessage) o).bIsMsgSet = true;
   }

   public void setMsg(String s)
   {
      setMsg(this, s);
   }

   static
   {
      sParser.addParserEntry(fMsgName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
      {
         public void set(Object o, String s)
         {
            ArfMessage.setMsg(o, s);
         }
      }));

      sWriter.addWriterEntry(fMsgName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsMsgSet)
            {
               ArfWriter.writeStringParam(b, fMsgName, ((ArfMessage) o).fMsg);
            }
         }
      });
   }

   public String getMsg()
   {
      return fMsg;
   }

   public boolean isMsgSet()
   {
      return bIsMsgSet;
   }

   /**
    * setProbe stores any string without checking it; the constants that follow list the values to
    * compare getProbe against.
    */
   private boolean bIsProbeSet;
   private static final String fProbeName = "probe";
   private String fProbe;

   public static void setProbe(Object o, String s)
   {
      ((ArfMessage) o).fProbe = s;
      ((ArfMessage) o).bIsProbeSet = true;
   }

   public void setProbe(String s)
   {
      setProbe(this, s);
   }

   static
   {
      sParser.addParserEntry(fProbeName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
      {
         public void set(Object o, String s)
         {
            ArfMessage.setProbe(o, s);
         }
      }));

      sWriter.addWriterEntry(fProbeName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsProbeSet)
            {
               ArfWriter.writeStringParam(b, fProbeName, ((ArfMessage) o).fProbe);
            }
         }
      });
   }

   public String getProbe()
   {
      return fProbe;
   }

   public boolean isProbeSet()
   {
      return bIsProbeSet;
   }

   // legal values for ArfMessage::getProbe()
   public static final String kJavaProbe = "java";

   // legal values for ArfMessage::getProbe()
   public static final String kPhpProbe = "php";

   // legal values for ArfMessage::getProbe()
   public static final String kRubyProbe = "ruby";

   // legal values for ArfMessage::getProbe()
   public static final String kDotNetProbe = "dotnet";

   // legal values for ArfMessage::getProbe()
   public static final String kNodejsProbe = "nodejs";

   /**
    * String field under the key ver, with the same flag rule as the other strings.
    */
   private boolean bIsVersionSet;
   private static final String fVersionName = "ver";
   private String fVersion;

   public static void setVersion(Object o, String s)
   {
      ((ArfMessage) o).fVersion = s;
      ((ArfMessage) o).bIsVersionSet = true;
   }

   public void setVersion(String s)
   {
      setVersion(this, s);
   }

   static
   {
      sParser.addParserEntry(fVersionName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
      {
         public void set(Object o, String s)
         {
            ArfMessage.setVersion(o, s);
         }
      }));

      sWriter.addWriterEntry(fVersionName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsVersionSet)
            {
               ArfWriter.writeStringParam(b, fVersionName, ((ArfMessage) o).fVersion);
            }
         }
      });
   }

   public String getVersion()
   {
      return fVersion;
   }

   public boolean isVersionSet()
   {
      return bIsVersionSet;
   }

   /**
    * String field under the key pgm.
    */
   private boolean bIsProgramSet;
   private static final String fProgramName = "pgm";
   private String fProgram;

   public static void setProgram(Object o, String s)
   {
      ((ArfMessage) o).fProgram = s;
      ((ArfMessage) o).bIsProgramSet = true;
   }

   public void setProgram(String s)
   {
      setProgram(this, s);
   }

   static
   {
      sParser.addParserEntry(fProgramName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
      {
         public void set(Object o, String s)
         {
            ArfMessage.setProgram(o, s);
         }
      }));

      sWriter.addWriterEntry(fProgramName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsProgramSet)
            {
               ArfWriter.writeStringParam(b, fProgramName, ((ArfMessage) o).fProgram);
            }
         }
      });
   }

   public String getProgram()
   {
      return fProgram;
   }

   public boolean isProgramSet()
   {
      return bIsProgramSet;
   }

   /**
    * Flags from here on use the is prefix instead of bIs; setMin raises this one and isMinSet
    * reads it.
    */
   private boolean isMinSet;
   private static final String minName = "mn";
   private long min;

   public static void setMin(Object o, long l)
   {
      ((ArfMessage) o).min = l;
      ((ArfMessage) o).isMinSet = true;
   }

   public void setMin(long l)
   {
      setMin(this, l);
   }

   static
   {
      // Parsed as a long under the key mn, with setMin storing the value and raising isMinSet.
      sParser.addParserEntry(minName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
      {
         public void set(Object o, long l)
         {
            ArfMessage.setMin(o, l);
         }
      }));

      sWriter.addWriterEntry(minName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).isMetricIdSet())
            {
               ArfWriter.writeLongParam(b, minName, ((ArfMessage) o).min);
            }
         }
      });
   }

   public long getMin()
   {
      return min;
   }

   public boolean isMinSet()
   {
      return isMinSet;
   }

   private boolean isMaxSet;
   private static final String maxName = "mx";
   private long max;

   public static void setMax(Object o, long l)
   {
      ((ArfMessage) o).max = l;
      ((ArfMessage) o).isMaxSet = true;
   }

   public void setMax(long l)
   {
      setMax(this, l);
   }

   static
   {
      // Parsed as a long under the key mx, with setMax raising isMaxSet.
      sParser.addParserEntry(maxName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
      {
         public void set(Object o, long l)
         {
            ArfMessage.setMax(o, l);
         }
      }));

      sWriter.addWriterEntry(maxName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).isMetricIdSet())
            {
               ArfWriter.writeLongParam(b, maxName, ((ArfMessage) o).max);
            }
         }
      });
   }

   public long getMax()
   {
      return max;
   }

   public boolean isMaxSet()
   {
      return isMaxSet;
   }

   private boolean isAverageSet;
   private static final String averageName = "av";
   private long average;

   public static void setAverage(Object o, long l)
   {
      ((ArfMessage) o).average = l;
      ((ArfMessage) o).isAverageSet = true;
   }

   public void setAverage(long l)
   {
      setAverage(this, l);
   }

   static
   {
      // Parsed as a long under the key av, with setAverage raising isAverageSet.
      sParser.addParserEntry(averageName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
      {
         public void set(Object o, long l)
         {
            ArfMessage.setAverage(o, l);
         }
      }));

      sWriter.addWriterEntry(averageName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).isMetricIdSet())
            {
               ArfWriter.writeLongParam(b, averageName, ((ArfMessage) o).average);
            }
         }
      });
   }

   public long getAverage()
   {
      return average;
   }

   public boolean isAverageSet()
   {
      return isAverageSet;
   }

   private boolean isCountSet;
   private static final String countName = "ct";
   private long count;

   public static void setCount(Object o, long l)
   {
      ((ArfMessage) o).count = l;
      ((ArfMessage) o).isCountSet = true;
   }

   public void setCount(long l)
   {
      setCount(this, l);
   }

   static
   {
      // Parsed as a long under the key ct, with setCount raising isCountSet.
      sParser.addParserEntry(countName, new ArfParser.TypedSetter(2, new ArfParser.ILongSetter()
      {
         public void set(Object o, long l)
         {
            ArfMessage.setCount(o, l);
         }
      }));

      sWriter.addWriterEntry(countName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).isMetricIdSet())
            {
               ArfWriter.writeLongParam(b, countName, ((ArfMessage) o).count);
            }
         }
      });
   }

   public long getCount()
   {
      return count;
   }

   public boolean isCountSet()
   {
      return isCountSet;
   }

   /**
    * Flag for the string field stored under the key mid; setMetricId raises it.
    */
   private boolean isMetricIdSet;
   private static final String metricIdName = "mid";
   private String metricId;

   public static void setMetricId(Object o, String s)
   {
      ((ArfMessage) o).metricId = s;
      ((ArfMessage) o).isMetricIdSet = true;
   }

   public void setMetricId(String s)
   {
      setMetricId(this, s);
   }

   static
   {
      sParser.addParserEntry(metricIdName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
      {
         public void set(Object o, String s)
         {
            ArfMessage.setMetricId(o, s);
         }
      }));

      sWriter.addWriterEntry(metricIdName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).isMetricIdSet())
            {
               // Written under the key mid with writeStringParam, like the other string fields.
               ArfWriter.writeStringParam(b, metricIdName, ((ArfMessage) o).metricId);
            }
         }
      });
   }

   public String getMetricId()
   {
      return metricId;
   }

   public boolean isMetricIdSet()
   {
      return isMetricIdSet;
   }

   /**
    * The key constant is named fModuleName while the field is fMod; both refer to the key mod.
    */
   private boolean bIsModSet;
   private static final String fModuleName = "mod";
   private String fMod;

   public static void setMod(Object o, String s)
   {
      ((ArfMessage) o).fMod = s;
      ((ArfMessage) o).bIsModSet = true;
   }

   public void setMod(String s)
   {
      setMod(this, s);
   }

   static
   {
      // A parsed mod entry arrives as a string and goes through setMod, which raises bIsModSet.
      sParser.addParserEntry(fModuleName, new ArfParser.TypedSetter(0, new ArfParser.IStringSetter()
      {
         public void set(Object o, String s)
         {
            ArfMessage.setMod(o, s);
         }
      }));

      sWriter.addWriterEntry(fModuleName, new ArfWriter.IWriter()
      {
         public void write(Object o, StringBuffer b)
         {
            if (((ArfMessage) o).bIsModSet)
            {
               ArfWriter.writeStringParam(b, fModuleName, ((ArfMessage) o).fMod);
            }
         }
      });
   }

   /**
    * Null until set; check isModSet to tell that apart from an explicit null.
    */
   public String getMod()
   {
      return fMod;
   }

   public boolean isModSet()
   {
      return bIsModSet;
   }

   // legal values for ArfMessage::getOp()
   public static final String kLogData = "log";

   // legal values for ArfMessage::getOp()
   public static final String kRequireModule = "require";   

   // legal values for ArfMessage::getOp()
   public static final String kFunctionCall = "fnC";

   // legal values for ArfMessage::getOp()
   public static final String kFunctionReturn = "fnR";

   // legal values for ArfMessage::getOp()
   public static final String kPauseCommand = "pause";

   // legal values for ArfMessage::getOp()
   public static final String kContinueCommand = "continue";

   // legal values for ArfMessage::getOp()
   public static final String kConfigCommand = "config";

   // legal values for ArfMessage::getOp()
   public static final String kSpeakCommand = "speak";

   // legal values for ArfMessage::getOp()
   public static final String kArfReply = "arf";
   
   // legal values for ArfMessage::getOp()
   public static final String kPassThruMetric = "m";

   // legal values for ArfMessage::getOp()
   public static final String kCommandConn = "commandConn";

   // legal values for ArfMessage::getOp()
   public static final String kDataConn = "dataConn";
}
