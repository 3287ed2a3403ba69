package org.quadevex.jxdbcon;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.quadevex.jxdbcon.EscapeFrags.Constant;
import org.quadevex.jxdbcon.EscapeFrags.Enumeration;
import org.quadevex.jxdbcon.EscapeFrags.Escape;
import org.quadevex.jxdbcon.EscapeFrags.Frag;
import org.quadevex.jxdbcon.EscapeFrags.Keyword;
import org.quadevex.jxdbcon.EscapeFrags.Param;
import org.quadevex.jxdbcon.EscapeFrags.ParamList;
import org.quadevex.jxdbcon.EscapeFrags.PosParam;
import org.quadevex.jxdbcon.EscapeFrags.Token;
import org.quadevex.jxutil.sql.type.DefaultLONGVARCHAR;

/**
 * Variant of SimpleEscapeParser that splits the whole text, not only escape bodies. Listed words
 * become Keyword frags. A comma-separated run outside parentheses, such as a select list, is
 * wrapped into an Enumeration.
 */
public class SQLParser extends SimpleEscapeParser {

   // SQL keywords, reserved and non reserved
   static final String[] reservedKeywords = {
      "ABORT", "ALL", "ANALYSE", "ANALYZE", "AND", "ANY", "AS", "ASC",
      "BETWEEN", "BINARY", "BIT", "BOTH", "CASE", "CAST", "CHAR", "CHARACTER",
      "CHECK", "CLUSTER", "COALESCE", "COLLATE", "COLUMN", "CONSTRAINT",
      "COPY", "CROSS", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP",
      "DEC", "DECIMAL", "DEFAULT", "DEFERRABLE", "DESC", "DISTINCT", "DO",
      "ELSE", "END", "EXCEPT", "EXISTS", "EXPLAIN", "EXTEND", "EXTRACT",
      "FALSE", "FLOAT", "FOR", "FOREIGN", "FROM", "FULL", "GLOBAL", "GROUP",
      "HAVING", "ILIKE", "IN", "INITIALLY", "INNER", "INOUT", "INTERSECT",
      "INTO", "IS", "ISNULL", "JOIN", "LEADING", "LEFT", "LIKE", "LIMIT",
      "LISTEN", "LOAD", "LOCAL", "LOCK", "MOVE", "NATURAL", "NEW", "NOT",
      "NOTNULL", "NULL", "NULLIF", "NUMERIC", "OFF", "OFFSET", "OLD", "ON",
      "ONLY", "OR", "ORDER", "OUT", "OUTER", "OVERLAPS", "POSITION",
      "PRECISION", "PRIMARY", "PUBLIC", "REFERENCES", "RESET", "RIGHT",
      "SELECT", "SESSION_USER", "SETOF", "SHOW", "SOME", "SUBSTRING",
      "TABLE", "THEN", "TO", "TRAILING", "TRANSACTION", "TRIM", "TRUE",
      "UNION", "UNIQUE", "USER", "USING", "VACUUM", "VARCHAR", "VERBOSE",
      "WHEN", "WHERE"
   };

   static final String[] nonReservedKeywords = {
      "ABSOLUTE", "ACCESS", "ACTION", "ADD", "AFTER", "AGGREGATE", "ALTER",
      "AT", "BACKWARD", "BEFORE", "BEGIN",
      "BY",
      "CACHE",
      "CASCADE", "CHAIN", "CHARACTERISTICS", "CHECKPOINT", "CLOSE", "COMMENT",
      "COMMIT", "COMMITTED",
      "CONSTRAINTS",
      "CREATE", "CREATEDB", "CREATEUSER", "CURSOR", "CYCLE",
      "DATABASE",
      "DAY", "DECLARE", "DEFERRED", "DELETE", "DELIMITERS", "DOUBLE", "DROP",
      "EACH", "ENCODING", "ESCAPE",
      "EXCLUSIVE", "EXECUTE", "FETCH",
      "FORCE", "FORWARD", "FUNCTION",
      "GRANT", "HANDLER", "HOUR",
      "IMMEDIATE", "INCREMENT", "INDEX", "INHERITS", "INSENSITIVE", "INSERT",
      "INSTEAD", "INTERVAL", "ISOLATION",
      "KEY",
      "LANCOMPILER", "LANGUAGE", "LEVEL", "LOCATION",
      "MATCH",
      "MAXVALUE", "MINUTE", "MINVALUE", "MODE", "MONTH", "NAMES", "NATIONAL",
      "NEXT", "NO", "NOCREATEDB", "NOCREATEUSER", "NONE", "NOTHING",
      "NOTIFY",
      "OF",
      "OIDS", "OPERATOR", "OPTION", "OWNER",
      "PARTIAL", "PASSWORD", "PATH", "PENDANT", "PRIOR", "PRIVILEGES",
      "PROCEDURAL", "PROCEDURE",
      "READ", "REINDEX", "RELATIVE", "RENAME", "RESTRICT", "RETURNS",
      "REVOKE", "ROLLBACK", "ROW", "RULE",
      "SCHEMA", "SCROLL", "SECOND", "SEQUENCE", "SERIAL", "SERIALIZABLE",
      "SESSION", "SET",
      "SHARE", "START", "STATEMENT", "STDIN", "STDOUT", "SYSID",
      "TEMP", "TEMPLATE", "TEMPORARY", "TIME", "TIMESTAMP", "TIMEZONE_HOUR",
      "TIMEZONE_MINUTE", "TOAST", "TRIGGER", "TRUNCATE", "TRUSTED", "TYPE",
      "UNLISTEN", "UNTIL", "UPDATE",
      "VALID", "VALUES", "VARYING", "VERSION", "VIEW",
      "WITH", "WITHOUT", "WORK",
      "YEAR", "ZONE"
   };

   /**
    * Union of both arrays. endChars upper-cases each token before the lookup, so entries must stay
    * upper case to match.
    */
   static final ArrayList keywords = new ArrayList();

   static {
      // ... initialize complete keyword list
      keywords.addAll(Arrays.asList(reservedKeywords));
      keywords.addAll(Arrays.asList(nonReservedKeywords));
   }

   /**
    * Sentinel marking where an open top-level enumeration begins in lst. It is a plain Object, so
    * LinkedList.lastIndexOf matches it only by identity.
    */
   static final Object markEnum = new Object();

   /**
    * Closes the enumeration opened by the first top-level comma, if there is one. The items after
    * the last comma marker become one Param, then everything after markEnum becomes the
    * Enumeration. Does nothing when no enumeration is open or a parenthesis opened after it is
    * still open, so repeated calls are harmless.
    */
   void endEnumeration() {

      int first;
      int last;
      List subList;

      if (lst.lastIndexOf(markBrace) < lst.lastIndexOf(markEnum)) {

         // add frag containing parameters between two commas
         first = 1 + lst.lastIndexOf(markComma);
         last = lst.size();

         // After the clear, the comma marker is the tail of lst, so removeLast drops exactly that
         // marker.
         subList = lst.subList(first, last);
         Frag[] ifrtmp = new Frag[subList.size()];
         subList.toArray(ifrtmp);
         subList.clear();

         // remove the last comma as it separates elements in a list
         lst.removeLast();

         // The last item is always wrapped in a Param here, even a single frag, as the comma case
         // does for enumeration items.
         lst.addLast(new Param(ifrtmp));

         // add param frag containing parameter list
         first = 1 + lst.lastIndexOf(markEnum);
         last = lst.size();

         // Every element left after markEnum must be a Param, or toArray into Param[] throws
         // ArrayStoreException.
         subList = lst.subList(first, last);
         Param[] parmtmp = new Param[subList.size()];
         subList.toArray(parmtmp);
         subList.clear();

         // remove the last enum as it separates elements in a list
         lst.removeLast();

         lst.addLast(new Enumeration(parmtmp));
      }

   }

   // overwrite method called at the end of a token
   // to deal with the keywords we would ignore otherwise
   void endChars(String chars)
      throws SQLException {

      // Any keyword, AS included, first closes an open enumeration. So in "SELECT a, b FROM t" the
      // list ends at FROM.
      if (keywords.contains(chars.toUpperCase())) {

         this.endEnumeration();

         // add a keyword, so the call method can handle it correctly ...
         lst.addLast(new Keyword(chars));
      }
      else {
         super.endChars(chars);
      }
   }

   /**
    * @param sql escaped syntax
    * @throws IllegalArgumentException if the underlying parser fails
    * @throws SQLException if conversion of parameter values to 
    *         SQL constants fail
    */
   public SQLParser(String sql)
      throws IllegalArgumentException, SQLException {
      // The superclass constructor calls parse(), which dispatches to the override below. Instance
      // fields added to this class would still be unset while it runs.
      super(sql);
   }

   protected void parse()
      throws IllegalArgumentException, SQLException {

      int tmp;
      int pos;
      List subList;

      try {

         // Probe for lastIndexOf, which calls the probe's equals on each element. It matches any
         // Keyword except one whose token is exactly "AS". So in "SELECT x AS y, z" the
         // enumeration opens after SELECT rather than after AS.
         final Frag keywa = new Keyword(null) {
            public boolean equals(Object obj) {
               return ((obj instanceof Keyword) &&
                       (!"AS".equals(((Keyword) obj).token)));
            }
         };

         // There is no escape-depth counter here, so spaces, parentheses and commas split tokens
         // everywhere. Characters outside the switch collect in the pending range start..pos,
         // which each delimiter first flushes through endChars.
         char[] chars = sql.toCharArray();
         PosParam posParam;
         int param = 1;
         int start = 0;
         for (pos = 0; pos < chars.length; pos++) {

            switch (chars[pos]) {

               case ' ':

                  if (start < pos) {
                     endChars(new String(chars, start, pos - start));
                  }
                  start = pos + 1;
                  break;

               case '(':

                  if (start < pos) {
                     endChars(new String(chars, start, pos - start));
                  }
                  start = pos + 1;

                  // The comma marker goes in with the brace marker so the first argument is
                  // delimited exactly like later ones.
                  lst.addLast(markBrace);
                  lst.addLast(markComma);
                  break;

               case ')': {

                  if (start < pos) {
                     endChars(new String(chars, start, pos - start));
                  }
                  start = pos + 1;

                  // add token containing last parameter between <,> and  </>
                  tmp = this.lst.lastIndexOf(markComma);

                  subList = this.lst.subList(tmp + 1, this.lst.size());
                  Frag[] ifrtmp = new Frag[subList.size()];
                  subList.toArray(ifrtmp);
                  subList.clear();

                  // remove the last comma as the parameter should not contain it
                  this.lst.removeLast();

                  // brace close ; either a function or a simple order to the
                  // server to group the involved tokens transform the last 
                  // ComaFrag to the class corresponding to the possible number
                  // of token params
                  switch (ifrtmp.length) {

                     // "()" contributes no argument, leaving an empty ParamList. A single argument
                     // is added without a Param wrapper.
                     case 0:
                        break;

                     case 1:

                        // do nothing to avoid braces 
                        // add process for optimization

                        this.lst.addLast(ifrtmp[0]);
                        break;

                     default:

                        // regular case
                        this.lst.addLast(new Param(ifrtmp));
                  }

                  // "collapse" the tokens
                  tmp = this.lst.lastIndexOf(markBrace);

                  subList = this.lst.subList(tmp + 1, this.lst.size());
                  Frag[] iftmp = new Frag[subList.size()];
                  subList.toArray(iftmp);
                  subList.clear();

                  // remove the start identifier of the brace
                  this.lst.removeLast();

                  // lst is back to its state before the '(' plus one ParamList.
                  this.lst.addLast(new ParamList(iftmp));
                  break;
               }

               case ',': {

                  if (start < pos) {
                     endChars(new String(chars, start, pos - start));
                  }
                  start = pos + 1;

                  tmp = this.lst.lastIndexOf(markComma);

                  // No comma marker anywhere means this comma is outside parentheses and no
                  // enumeration is open yet, so one is opened here.
                  if (-1 == tmp) {

                     tmp = lst.lastIndexOf(keywa);

                     // the enumeration will reach its end
                     // as soon as the first token dropped off
                     // all tokens separated by comma between
                     // the "token dropping the enumeration"
                     // and the enumeration itself
                     this.lst.add(tmp + 1, markEnum);

                     // and the comma marker
                     this.lst.add(tmp + 2, markComma);

                     // tmp now points at the new comma marker. If no keyword precedes, lastIndexOf
                     // gave -1 and the markers sit at indices 0 and 1, so everything so far
                     // becomes the first item.
                     tmp += 2;
                  }

                  // add token containing last parameter between <,> or <,> and </>
                  subList = this.lst.subList(1 + tmp, this.lst.size());
                  Frag[] iftmp = new Frag[subList.size()];
                  subList.toArray(iftmp);
                  subList.clear();

                  // remove the last comma as the parameter should not contain it
                  this.lst.removeLast();

                  // A single frag inside parentheses is kept unwrapped. Enumeration items and
                  // longer runs such as x AS y become one Param.
                  this.lst.addLast(
                    (iftmp.length == 1
                     && lst.lastIndexOf(markEnum) < lst.lastIndexOf(markBrace))
                    ? iftmp[0] : new Param(iftmp));

                  // insert marker comma
                  this.lst.addLast(markComma);
                  break;
               }

               case '?':

                  // add current token parameter
                  if (start < pos) {
                     endChars(new String(chars, start, pos - start));
                  }

                  // PosParams are numbered from 1 in order of appearance. The same object goes
                  // into lst and poslst, so values bound through getPosParams reach the fragment
                  // list.
                  posParam = new PosParam(param++);
                  this.lst.addLast(posParam);
                  this.poslst.addLast(posParam);

                  start = pos + 1;
                  break;

               case '=':

                  if (start < pos) {
                     endChars(new String(chars, start, pos - start));
                  }

                  start = pos + 1;
                  this.lst.addLast(new Token("="));
                  break;

               // No escapes are recognised here; the constant ends at the very next quote. For
               // 'abc' at position 0: start is 1, the closing quote is at 4, and the text has
               // length 3.
               case '\'':
                  if (start < pos) {
                     endChars(new String(chars, start, pos - start));
                  }

                  start = pos +1;
                  do {
                    pos += 1;
                  } while (chars[pos] != '\'');
                  this.lst.addLast(new Constant(new
                     String(chars, start, pos - start),
                     DefaultLONGVARCHAR.instance, ctx));
                  start = pos + 1;
                  break;

               case '{':

                  // regular case
                  if (start < pos) {
                     endChars(new String(chars, start, pos - start));
                  }
                  start = pos + 1;

                  lst.addLast(markCurly);
                  break;

               case '}': {

                  if (start < pos) {
                     endChars(new String(chars, start, pos - start));
                  }
                  start = pos + 1;

                  // Pairs with the innermost open '{', so nested escapes collapse from the inside
                  // out.
                  tmp = this.lst.lastIndexOf(markCurly);

                  // escape sequence in the parameter list do not need
                  // to be collapsed into brace
                  subList = this.lst.subList(tmp + 1, this.lst.size());
                  Frag[] iftmp = new Frag[subList.size()];
                  subList.toArray(iftmp);
                  subList.clear();

                  // remove the start identifier of the escape sequence
                  this.lst.removeLast();

                  this.lst.addLast(new Escape(iftmp));
                  break;
               }
            }
         }

         // After the loop pos equals chars.length, so this flushes a token running to the end of
         // the text. An enumeration still open, as in "SELECT a, b", is then closed.
         if (start < pos) {
            endChars(new String(chars, start, pos - start));
         }

         // ensure no operation in progress when quiting parse session ...
         this.endEnumeration();

      } catch (ArrayStoreException e) {
         e.printStackTrace();
         System.out.println("List is "+lst);
         throw new IllegalArgumentException(e.toString());
      }
   }
}
