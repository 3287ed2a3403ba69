package org.quadevex.jxdbcon;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.quadevex.jxutil.sql.type.AbstractType;
import org.quadevex.jxutil.sql.type.ConversionContext;

/**
 * The fragments that the escape parsers split a statement into: plain tokens and keywords,
 * constants, positional parameters (?), parenthesised parameter lists, comma-separated lists, JDBC
 * escapes ({fn ...}, {d ...}, {call ...}) and the functions those escapes name. Each fragment turns
 * itself into SQL; simplify folds what the driver can compute before the statement is sent.
 */
public class EscapeFrags {

   private EscapeFrags() {
   }

   /**
    * A piece of a statement.
    */
   public abstract static class Frag {

      /**
       * @return this fragment as SQL
       */
      public abstract String toSQL(EscapeContext context) throws SQLException;

      /**
       * @return the fragment that stands for this one once what can be computed is computed
       */
      public Frag simplify(EscapeContext context) throws SQLException {
         return this;
      }

      static String join(Frag[] frags, String separator, EscapeContext context) throws SQLException {
         StringBuffer sb = new StringBuffer();
         for (int i = 0; i < frags.length; i++) {
            if (i > 0) {
               sb.append(separator);
            }
            sb.append(frags[i].toSQL(context));
         }
         return sb.toString();
      }

      static String join(Frag[] frags, String separator) {
         StringBuffer sb = new StringBuffer();
         for (int i = 0; i < frags.length; i++) {
            if (i > 0) {
               sb.append(separator);
            }
            sb.append(frags[i]);
         }
         return sb.toString();
      }

      static void simplifyAll(Frag[] frags, EscapeContext context) throws SQLException {
         for (int i = 0; i < frags.length; i++) {
            frags[i] = frags[i].simplify(context);
         }
      }
   }

   /**
    * A whole statement: its fragments, separated by blanks.
    */
   public static class FragList extends Frag {
      public final Frag[] frags;

      public FragList(Frag[] frags) {
         this.frags = frags;
      }

      public String toSQL(EscapeContext context) throws SQLException {
         return join(frags, " ", context);
      }

      /**
       * Simplifies the fragments in place.
       */
      public Frag simplify(EscapeContext context) throws SQLException {
         simplifyAll(frags, context);
         return this;
      }

      public String toString() {
         return join(frags, " ");
      }
   }

   /**
    * Text passed on as it is, such as a name or an operator.
    */
   public static class Token extends Frag {
      public final String token;

      public Token(String token) {
         this.token = token;
      }

      public String toSQL(EscapeContext context) {
         return token;
      }

      public String toString() {
         return token;
      }
   }

   /**
    * An SQL keyword.
    */
   public static class Keyword extends Token {
      public Keyword(String token) {
         super(token);
      }
   }

   /**
    * A fragment that stands for a value: a constant or a parameter. Its type says how the value is
    * read and written as a literal; null while it is not known.
    */
   public abstract static class Value extends Frag {
      public AbstractType type;

      protected Value(AbstractType type) {
         this.type = type;
      }

      /** the array that holds the value */
      abstract Object container(EscapeContext context);

      /**
       * Makes the held value fit the type, after the type was changed (by a cast).
       */
      void prepare() throws SQLException {
      }

      /** the context positioned on the value in its container */
      abstract ConversionContext valueContext(EscapeContext context);

      private AbstractType valueType(EscapeContext context) {
         if (null != type) {
            return type;
         }
         ConversionContext ctx = valueContext(context);
         return typeOf(Array.get(container(context), ctx.getIndex()), context);
      }

      public BigDecimal getBigDecimal(EscapeContext context) throws SQLException {
         prepare();
         return valueType(context).getBigDecimal(container(context), valueContext(context));
      }

      public double getDouble(EscapeContext context) throws SQLException {
         prepare();
         return valueType(context).getDouble(container(context), valueContext(context));
      }

      public int getInt(EscapeContext context) throws SQLException {
         prepare();
         return valueType(context).getInt(container(context), valueContext(context));
      }

      public String getString(EscapeContext context) throws SQLException {
         prepare();
         return valueType(context).getString(container(context), valueContext(context));
      }

      public Date getDate(EscapeContext context) throws SQLException {
         prepare();
         return valueType(context).getDate(container(context), valueContext(context));
      }

      /**
       * @return the value as an SQL literal (NULL for none)
       */
      String toLiteral(EscapeContext context) throws SQLException {
         prepare();
         return valueType(context).getLiteral(container(context), valueContext(context));
      }

      /**
       * @return the driver's type for a value of the object's class
       */
      static AbstractType typeOf(Object value, EscapeContext context) {
         int sqlType = Types.LONGVARCHAR;
         if (value instanceof BigDecimal) {
            sqlType = Types.NUMERIC;
         } else if (value instanceof Double || value instanceof Float) {
            sqlType = Types.DOUBLE;
         } else if (value instanceof Integer) {
            sqlType = Types.INTEGER;
         } else if (value instanceof Long) {
            sqlType = Types.BIGINT;
         } else if (value instanceof Short) {
            sqlType = Types.SMALLINT;
         } else if (value instanceof Byte) {
            sqlType = Types.TINYINT;
         } else if (value instanceof Boolean) {
            sqlType = Types.BOOLEAN;
         } else if (value instanceof Timestamp) {
            sqlType = Types.TIMESTAMP;
         } else if (value instanceof Date) {
            sqlType = Types.DATE;
         } else if (value instanceof Time) {
            sqlType = Types.TIME;
         }
         return context.getType(sqlType);
      }
   }

   /**
    * A value written in the statement, or computed by the driver.
    */
   public static class Constant extends Value {
      private final Object[] value;
      private final ConversionContext ctx;
      /** the type the value is held in (type, unless a cast changed it since) */
      private AbstractType storedType;

      /**
       * @param context the context of the values the constant stands beside (unused while the
       *        constant holds its own value)
       */
      public Constant(Object value, AbstractType type, ConversionContext context) throws SQLException {
         super(type);
         this.value = new Object[1];
         this.ctx = new ConversionContext(null);
         if (null == type) {
            this.value[0] = value;
         } else {
            // the type keeps the value in its own form (DATE as milliseconds, ...)
            type.setObject(this.value, value, valueContext(null));
         }
         this.storedType = type;
      }

      void prepare() throws SQLException {
         if (type != storedType) {
            Object raw = null == storedType ? value[0] : storedType.getObject(value, valueContext(null));
            value[0] = null;
            if (null == type) {
               value[0] = raw;
            } else {
               type.setObject(value, raw, valueContext(null));
            }
            storedType = type;
         }
      }

      Object container(EscapeContext context) {
         return value;
      }

      ConversionContext valueContext(EscapeContext context) {
         ctx.set(0);
         return ctx;
      }

      public String toSQL(EscapeContext context) throws SQLException {
         prepare();
         return null == value[0] ? "NULL" : null == type ? String.valueOf(value[0]) : toLiteral(context);
      }

      public String toString() {
         try {
            return toSQL(null);
         } catch (SQLException e) {
            return String.valueOf(value[0]);
         }
      }
   }

   /**
    * A positional parameter (?), numbered from 1; its value is read from the bound parameters.
    */
   public static class PosParam extends Value {
      public final int index;

      public PosParam(int index) {
         super(null);
         this.index = index;
      }

      Object container(EscapeContext context) {
         return context.paramBuf;
      }

      ConversionContext valueContext(EscapeContext context) {
         context.paramContext.set(index - 1);
         return context.paramContext;
      }

      /**
       * @return the bound value as a literal, or "?" while no values are bound
       */
      public String toSQL(EscapeContext context) throws SQLException {
         if (null == context.paramContext || null == context.paramBuf) {
            return "?";
         }
         return toLiteral(context);
      }

      public String toString() {
         return "?" + index;
      }
   }

   /**
    * Several fragments that make one argument or list item, separated by blanks.
    */
   public static class Param extends Frag {
      public final Frag[] frags;

      public Param(Frag[] frags) {
         this.frags = frags;
      }

      public String toSQL(EscapeContext context) throws SQLException {
         return join(frags, " ", context);
      }

      public Frag simplify(EscapeContext context) throws SQLException {
         simplifyAll(frags, context);
         return this;
      }

      public String toString() {
         return join(frags, " ");
      }
   }

   /**
    * The arguments in parentheses, separated by commas.
    */
   public static class ParamList extends Frag {
      public final Frag[] param;

      public ParamList(Frag[] param) {
         this.param = param;
      }

      public String toSQL(EscapeContext context) throws SQLException {
         return "(" + join(param, ",", context) + ")";
      }

      public Frag simplify(EscapeContext context) throws SQLException {
         simplifyAll(param, context);
         return this;
      }

      public String toString() {
         return "(" + join(param, ",") + ")";
      }
   }

   /**
    * A comma-separated list outside parentheses, such as a select list.
    */
   public static class Enumeration extends Frag {
      public final Param[] params;

      public Enumeration(Param[] params) {
         this.params = params;
      }

      public String toSQL(EscapeContext context) throws SQLException {
         return join(params, ", ", context);
      }

      public Frag simplify(EscapeContext context) throws SQLException {
         simplifyAll(params, context);
         return this;
      }

      public String toString() {
         return join(params, ", ");
      }
   }

   /**
    * A JDBC escape in braces: {fn name(args)}, {d 'date'}, {t 'time'}, {ts 'timestamp'},
    * {call proc(args)}, {?=call func(args)}, {oj join}, {escape 'c'}.
    */
   public static class Escape extends Frag {
      public final Frag[] frags;

      public Escape(Frag[] frags) {
         this.frags = frags;
      }

      private String keyword() {
         return frags.length > 0 && frags[0] instanceof Token ? ((Token) frags[0]).token.toLowerCase() : "";
      }

      /**
       * @return the function of a {fn ...} escape, or null if the driver has none of that name
       */
      private Function function(EscapeContext context) throws SQLException {
         if (frags.length < 2 || !(frags[1] instanceof Token)) {
            return null;
         }
         Class functionClass = context.getFunction(((Token) frags[1]).token);
         if (null == functionClass) {
            return null;
         }
         ParamList params = frags.length > 2 && frags[2] instanceof ParamList ? (ParamList) frags[2] : new ParamList(new Frag[0]);
         try {
            return (Function) functionClass.getConstructor(new Class[] { ParamList.class }).newInstance(new Object[] { params });
         } catch (InvocationTargetException e) {
            throw DefaultExceptions.wrap(e.getTargetException());
         } catch (Exception e) {
            throw DefaultExceptions.wrap(e);
         }
      }

      /**
       * @return the date, time or timestamp constant of a {d}, {t} or {ts} escape
       */
      private Constant dateTime(String keyword, EscapeContext context) throws SQLException {
         String text = frags[1] instanceof Constant ? ((Constant) frags[1]).getString(context) : frags[1].toString();
         try {
            if ("d".equals(keyword)) {
               return new Constant(Date.valueOf(text.trim()), context.getType(Types.DATE), context.paramContext);
            }
            if ("t".equals(keyword)) {
               return new Constant(Time.valueOf(text.trim()), context.getType(Types.TIME), context.paramContext);
            }
            return new Constant(Timestamp.valueOf(text.trim()), context.getType(Types.TIMESTAMP), context.paramContext);
         } catch (IllegalArgumentException e) {
            throw DefaultExceptions.illegalArgument("{" + keyword + " " + text + "}");
         }
      }

      public Frag simplify(EscapeContext context) throws SQLException {
         String keyword = keyword();
         if ("fn".equals(keyword)) {
            Function function = function(context);
            if (null != function) {
               function.param.simplify(context);
               return function.simplify(context);
            }
         } else if (frags.length == 2 && ("d".equals(keyword) || "t".equals(keyword) || "ts".equals(keyword))) {
            return dateTime(keyword, context);
         }
         simplifyAll(frags, context);
         return this;
      }

      public String toSQL(EscapeContext context) throws SQLException {
         String keyword = keyword();
         if ("fn".equals(keyword)) {
            Function function = function(context);
            if (null != function) {
               return function.toSQL(context);
            }
            return join(rest(1), "", context);
         }
         if (frags.length == 2 && ("d".equals(keyword) || "t".equals(keyword) || "ts".equals(keyword))) {
            return dateTime(keyword, context).toSQL(context);
         }
         if ("oj".equals(keyword)) {
            return join(rest(1), " ", context);
         }
         // {call ...}, {?=call ...}, {escape ...}: the escape's text without the braces
         return join(frags, " ", context);
      }

      private Frag[] rest(int from) {
         Frag[] rest = new Frag[frags.length - from];
         System.arraycopy(frags, from, rest, 0, rest.length);
         return rest;
      }

      public String toString() {
         return "{" + join(frags, " ") + "}";
      }
   }

   /**
    * A {call proc(args)} or {?=call func(args)} escape: the call of a stored procedure or function.
    */
   public static class Call extends Escape {
      public Call(Frag[] frags) {
         super(frags);
      }
   }

   /**
    * A scalar function of a {fn ...} escape: its name, result type, argument types and arguments.
    * By default it is sent to the database as it is written.
    */
   public abstract static class Function extends Frag {
      protected final String name;
      protected final int retType;
      protected final int[] paramTypes;
      protected final ParamList param;

      protected Function(String name, int retType, int[] paramTypes, ParamList param) {
         this.name = name;
         this.retType = retType;
         this.paramTypes = paramTypes;
         this.param = param;
      }

      public String toSQL(EscapeContext context) throws SQLException {
         return name + param.toSQL(context);
      }

      public String toString() {
         return name + param;
      }
   }
}
