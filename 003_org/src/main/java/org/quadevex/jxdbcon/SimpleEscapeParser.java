package org.quadevex.jxdbcon;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.quadevex.jxdbcon.EscapeFrags.Constant;
import org.quadevex.jxdbcon.EscapeFrags.Escape;
import org.quadevex.jxdbcon.EscapeFrags.Frag;
import org.quadevex.jxdbcon.EscapeFrags.FragList;
import org.quadevex.jxdbcon.EscapeFrags.Param;
import org.quadevex.jxdbcon.EscapeFrags.ParamList;
import org.quadevex.jxdbcon.EscapeFrags.PosParam;
import org.quadevex.jxdbcon.EscapeFrags.Token;
import org.quadevex.jxutil.sql.type.ConversionContext;
import org.quadevex.jxutil.sql.type.DefaultLONGVARCHAR;
import org.quadevex.jxutil.sql.type.DefaultNUMERIC;

/**
 * Parser converting JDBC escape sequences to equivalent SQL fragments
 */
public class SimpleEscapeParser {

   /**
    * Token holding braces defining function arguments (see jdbc spec)
    */
   static final Object markBrace = new Object();

   /**
    * Token holding parameters to a function
    */
   static final Object markComma = new Object();

   /**
    * Token holding curly braces defining escape sequences (see jdbc spec)
    */
   static final Object markCurly = new Object();

   //---- exporting fields ---------------------------------------------------

   /**
    * SQL statement, as given when instantiating this processor
    */
   String sql;

   /**
    * Context used holding data conversion information
    */
   ConversionContext ctx;

   /**
    * List of SQL fragments, usable to build a Fragment representing
    * the (DBMS specific) equivalent SQL statement
    */
   LinkedList lst;

   /**
    * List of PosParam, used as a shortcut to {@link #getPosParams}
    */
   LinkedList poslst;

   //---- parsing utility methods --------------------------------------------

   /**
    * Parse the fragment to add and add it to the processor list.
    * In the case of multiple consecutive characters between
    * special characters to be handled by <i>parse</i>, this method
    * is called once only for the sequence of character, and not for each
    * character individually.
    */
   void endChars(String chars)
      throws SQLException {

      // Any token BigDecimal accepts becomes a numeric constant, so "-42" and "1E3" are constants.
      // Anything else, such as "colx" or "month", falls back to a plain Token.
      try {
         BigDecimal value = new BigDecimal(chars);
         lst.addLast(new Constant(value, new DefaultNUMERIC(42, 20), ctx));
      } catch (NumberFormatException e) {
         // probably a table name, dunno how to handle this yet ...
         lst.addLast(new Token(chars));
      }
   }

   //--------------------------------------------------------------------------

   /**
    * @param sql escaped syntax
    * @throws IllegalArgumentException if the underlying parser fails
    * @throws SQLException if conversion of parameter values to 
    *         SQL constants fail
    */
   public SimpleEscapeParser(String sql)
      throws IllegalArgumentException, SQLException {

      // The fields are set before parse() because parse, and subclass overrides of it, write to
      // lst and poslst and build constants with ctx.
      this.sql = sql;
      this.lst = new LinkedList();
      this.poslst = new LinkedList();
      this.ctx = new ConversionContext(null);

      parse();
   }

   /**
    * Outside an escape only '{', quotes and '?' split the text. Everything else, spaces included,
    * stays in one pending run, so plain SQL passes through as large Token chunks.
    */
   protected void parse()
      throws IllegalArgumentException, SQLException {

      int tmp;
      int pos;
      List subList;
      char[] chars;
      int curly = 0;
      PosParam posParam;
      int param = 1;
      int start = 0;

      try {

         chars = sql.toCharArray();

         for (pos = 0; pos < chars.length; pos++) {

            // curly counts open escapes. Only inside one are spaces, '=', commas and parentheses
            // split. The inner and outer switches share no characters, so each character is
            // handled at most once.
            if (0 < curly) {

               switch (chars[pos]) {

                  case '}': {

                     if (start < pos) {
                        endChars(new String(chars, start, pos - start));
                     }
                     start = pos + 1;

                     // Pairs with the innermost open '{', so {fn abs({fn month(...)})} collapses
                     // the inner escape first. Markers are plain Objects, not Frags. If the range
                     // still holds one, such as a '(' left open inside the escape, toArray throws
                     // ArrayStoreException.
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

                     curly -= 1;
                     break;
                  }

                  case '=':

                     if (start < pos) {
                        endChars(new String(chars, start, pos - start));
                     }

                     start = pos + 1;
                     this.lst.addLast(new Token("="));
                     break;

                  case ',': {

                     if (start < pos) {
                        endChars(new String(chars, start, pos - start));
                     }
                     start = pos + 1;

                     // Expects the comma marker pushed by an enclosing '('. Items since it become
                     // one argument, with single frags left unwrapped.
                     tmp = this.lst.lastIndexOf(markComma);

                     // add token containing last parameter between <,> or <,> and </>
                     subList = this.lst.subList(1 + tmp, this.lst.size());
                     Frag[] ifrtmp = new Frag[subList.size()];
                     subList.toArray(ifrtmp);
                     subList.clear();

                     // remove the last comma as the parameter should not contain it
                     this.lst.removeLast();

                     this.lst.addLast(
                       (ifrtmp.length == 1) ? ifrtmp[0] : new Param(ifrtmp));

                     // insert marker comma
                     this.lst.addLast(markComma);
                     break;
                  }

                  case ' ':

                     // end the current token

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
                     // delimited like later ones.
                     this.lst.addLast(markBrace);
                     this.lst.addLast(markComma);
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

                        // "()" contributes no argument, leaving an empty ParamList. A single
                        // argument is added without a Param wrapper.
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

                     // Everything after the matching brace marker, meaning the arguments just
                     // built, becomes one ParamList.
                     subList = this.lst.subList(tmp + 1, this.lst.size());
                     Frag[] iftmp = new Frag[subList.size()];
                     subList.toArray(iftmp);
                     subList.clear();

                     // remove the start identifier of the brace
                     this.lst.removeLast();

                     this.lst.addLast(new ParamList(iftmp));
                     break;
                  }

               }
            }

            switch (chars[pos]) {

               case '{':

                  // regular case
                  if (start < pos) {
                     endChars(new String(chars, start, pos - start));
                  }
                  start = pos + 1;

                  lst.addLast(markCurly);
                  curly += 1;
                  break;

               case '\'':

                  if (start < pos) {
                     endChars(new String(chars, start, pos - start));
                  }

                  // The literal is decoded here rather than split, so '{' or '?' inside it is
                  // never taken as an escape or parameter. For example, SELECT '{ fakeescape'
                  // yields a constant.
                  StringBuffer res = new StringBuffer();
                  pos++;
                  // read up to the closing quote; doubled quotes and
                  // backslashes escape the next character
                  quoted:
                  while (true) {
                     switch (chars[pos]) {
                        // A backslash copies the following character literally, even a quote.
                        case '\\':
                           pos++;
                           res.append(chars[pos]);
                           break;
                        case '\'':
                           // The bounds check lets a closing quote at the very end of the text end
                           // the literal. A doubled quote yields one quote, so 'it''s' gives it's.
                           if (pos + 1 >= chars.length || chars[pos + 1] != '\'') {
                              lst.addLast(new Constant(res.toString(),
                                          DefaultLONGVARCHAR.instance, ctx));
                              break quoted;
                           }
                           pos++;
                           res.append(chars[pos]);
                           break;
                        default:
                           res.append(chars[pos]);
                           break;
                     }
                     pos ++;
                  }
                  // On break quoted, pos stays on the closing quote, and the for loop's increment
                  // steps past it.
                  start = pos + 1;
                  break;

               case '?':

                  // add current token parameter
                  if (start < pos) {
                     endChars(new String(chars, start, pos - start));
                  }

                  // Numbered from 1 in order of appearance. The same object goes into both lists,
                  // so values set through getPosParams reach lst.
                  posParam = new PosParam(param++);
                  this.lst.addLast(posParam);
                  this.poslst.addLast(posParam);

                  start = pos + 1;
                  break;
            }
         }

         if (start < pos) {
            endChars(new String(chars, start, pos - start));
         }

      } catch (ArrayStoreException e) {
         // Raised when a marker object remains in a range copied into Frag[]. It is reported
         // together with the current list.
         throw DefaultExceptions.badQuery(e,lst);
      }
   }

   //---- exporting API ------------------------------------------------------

   /**
    * SQL fragments resulting from escape code conversion
    * @return fragment list
    */
   public FragList getFrags() {
      // Returns null when lst still holds a marker, such as after an unclosed '{' or '(', because
      // markers are not Frags.
      try {
         Frag[] frags = new Frag[lst.size()];
         lst.toArray(frags);
         return new FragList(frags);
      } catch (ArrayStoreException ase) {
         // this should not happen ...
         return null;
      }
   }

   /**
    * List of parameters that need to be set to validate the original SQL
    * statement's substitution parameters
    * @return array of positional parameters
    */
   public PosParam[] getPosParams() {
      // A new array on each call, in the order the '?' marks appear.
      PosParam[] res = new PosParam[poslst.size()];
      poslst.toArray(res);
      return res;
   }

   public String toString() {
      return lst.toString();
   }

   //---- testing ------------------------------------------------------------

   public static void main(String[] args) {
      // Sample statements covering calls, nested fn escapes, parameters, a quoted brace and plain
      // SQL. Each is printed as SQL, simplified, and printed again.
      String[] test = {
         "{?=call version()}",
         "{call version()}",
         "{call myproc(?,'test')}",
         "{?=call myfunc('test')}",
         "INSERT INTO test VALUES ({fn abs({fn month({d '2001-03-22'})})})",
         "INSERT INTO test VALUES ({fn abs(-42)})",
         "INSERT INTO test VALUES ({fn abs(?)})",
         "SELECT {fn abs(colx)},coly FROM test",
         "INSERT INTO test VALUES ('test',?,42)",
         "INSERT INTO test (a,b) VALUES (?,?,{fn MONTH({d '2001-01-01'})})",
         "INSERT INTO test SELECT * FROM toto WHERE x=?",
         "INSERT INTO test (c,d) SELECT x,y FROM toto WHERE y='test' AND z=?",
         "SELECT '{ fakeescape'",
         "SELECT x AS y, 'test', c.z FROM a,b c "};
      FragList frags;
      EscapeContext ctxCall =
         new EscapeContext(EscapeFuncs.funcMap,null,new ConversionContext(null),null);
      for (int i = 0; i < test.length; i++) {
         try {
            frags = new SimpleEscapeParser(test[i]).getFrags();
            System.out.println(test[i] + "===>");
            System.out.println(frags.toSQL(ctxCall) + "<===>");
            System.out.println(frags + "===>");
            frags.simplify(ctxCall);
            System.out.println(frags + "<===>");
            System.out.println(frags.toSQL(ctxCall));
            System.out.println();
         } catch (SQLException e) {
            e.printStackTrace();
         }
      }
   }
}
