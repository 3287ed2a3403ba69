/*
 * Implements the scalar functions of JDBC escape syntax as nested EscapeFrags.Function subclasses,
 * each carrying its SQL name, a java.sql.Types return code and the declared types of its
 * arguments. NoFunction subclasses always render as the function name followed by the rendered
 * argument list. OneParamFunction subclasses and the hand-written two-argument classes (atan2,
 * round, truncate) fold constant arguments into an EscapeFrags.Constant in simplify, fold bound
 * positional parameters in toSQL, and otherwise fall back to the call text. funcMap maps each
 * escape function name to its class; the Class objects are resolved by name while funcMap is built
 * and cached in the static Class fields at the end. Date folding uses a default Calendar, so its
 * results follow the JVM's default time zone and locale.
 */
package org.quadevex.jxdbcon;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.quadevex.jxutil.sql.type.AbstractType;

public class EscapeFuncs {
	/**
	 * Base for functions that are never computed locally: it adds no simplify override, and its
	 * toSQL always hands the call through to the database as text.
	 */
	abstract static class NoFunction extends EscapeFrags.Function {
		protected NoFunction(String name, int retType, int[] paramTypes, EscapeFrags.ParamList param) {
			super(name, retType, paramTypes, param);
		}

		/**
		 * Builds the call as the bare name followed by whatever the parameter list renders, for
		 * example "mod" plus "(a, 3)" gives "mod(a, 3)"; the parentheses come from param.toSQL,
		 * not from here.
		 */
		protected String emitSQL(EscapeContext context) throws SQLException {
			final StringBuffer sb = new StringBuffer();
			sb
				.append(name)
				.append(param.toSQL(context));

			return sb.toString();
		}

		/**
		 * Delegates unconditionally to emitSQL, so arguments of a NoFunction are never evaluated
		 * even when they are constants or bound parameters.
		 */
		public String toSQL(EscapeContext context) throws SQLException {
			return emitSQL(context);
		}
	}

	/**
	 * Base for functions of exactly one argument that can be computed in Java; subclasses supply
	 * only evaluate, and this class decides when to call it based on whether param.param[0] is a
	 * constant, a positional parameter or something else.
	 */
	abstract static class OneParamFunction extends EscapeFrags.Function {
		protected OneParamFunction(String name, int retType, int[] paramTypes, EscapeFrags.ParamList param) {
			super(name, retType, paramTypes, param);
		}

		/**
		 * Computes the function result for one argument value, either a Constant during simplify
		 * or a bound PosParam during toSQL, and wraps it as a Constant typed by retType.
		 */
		protected abstract EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException;

		/**
		 * Used when the argument is neither a positional parameter nor foldable, so the database
		 * evaluates the call itself.
		 */
		protected String emitSQL(EscapeContext context) throws SQLException {
			final StringBuffer sb = new StringBuffer();
			sb	.append(name).append(param.toSQL(context));

			return sb.toString();
		}

		/**
		 * Returns a replacement fragment: a folded Constant when the argument is a Constant,
		 * otherwise this same function object.
		 */
		public EscapeFrags.Frag simplify(EscapeContext context) throws SQLException {
			// A positional parameter cannot be folded yet, but it is given the function's declared
			// argument type so later stages know how to treat the bound value.
			if (param.param[0] instanceof EscapeFrags.PosParam) {
				// An existing type is kept, so when a parameter is shared, the first function to
				// see it fixes its type.
				if (null == ((EscapeFrags.PosParam)param.param[0]).type)
					((EscapeFrags.PosParam)param.param[0]).type = context.getType(paramTypes[0]);
			} else if (param.param[0] instanceof EscapeFrags.Constant) {
				// For example ucase('abc') becomes the constant 'ABC' here and no call is sent to
				// the database.
				return evaluate((EscapeFrags.Constant)param.param[0], context);
			}
			return EscapeFuncs.OneParamFunction.this;
		}

		/**
		 * Unlike simplify, rendering can fold a positional parameter, because its bound value can
		 * be read from the context at this point.
		 */
		public String toSQL(EscapeContext context) throws SQLException {
			if (param.param[0] instanceof EscapeFrags.PosParam) {
				// Without a parameter context or buffer there is no value to read, so a visible
				// "!!unbound ...!!" marker containing the parameter's text is emitted instead of
				// SQL.
				if (null == context.paramContext || null == context.paramBuf)
					return new StringBuffer().append("!!unbound ").append(param.param[0]).append("!!").toString();
				// The bound value is evaluated and rendered as a literal, so the SQL text contains
				// the computed result rather than the placeholder.
				return evaluate((EscapeFrags.PosParam)param.param[0], context).toSQL(context);
			}

			// Reached for any argument that is not a PosParam, including a Constant left
			// unsimplified and any other fragment such as a nested expression.
			return emitSQL(context);
		}
	}

		// numeric functions
	public static class abs extends OneParamFunction {
		public abs(EscapeFrags.ParamList param) {
			super("abs", Types.NUMERIC, EscapeFuncs.oneNumeric, param);
		}

		/**
		 * A null numeric argument yields a null constant rather than an exception, so SQL NULL
		 * passes through abs unchanged.
		 */
		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final BigDecimal num = value.getBigDecimal(context);
			return new EscapeFrags.Constant(null == num ? null : num.abs(), context.getType(retType), context.paramContext);
		}
	}

	public static class acos extends OneParamFunction {
		public acos(EscapeFrags.ParamList param) {
			super("acos", Types.DOUBLE, EscapeFuncs.oneNumeric, param);
		}

		/**
		 * Math.acos returns NaN for inputs outside -1..1, and that NaN becomes the folded
		 * constant.
		 */
		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final double d = value.getDouble(context);
			return new EscapeFrags.Constant(new Double(Math.acos(d)), context.getType(retType), context.paramContext);
		}
	}

	public static class asin extends OneParamFunction {
		public asin(EscapeFrags.ParamList param) {
			super("asin", Types.DOUBLE, EscapeFuncs.oneNumeric, param);
		}

		/**
		 * As with acos, inputs outside -1..1 fold to NaN via Math.asin.
		 */
		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final double d = value.getDouble(context);
			return new EscapeFrags.Constant(new Double(Math.asin(d)), context.getType(retType), context.paramContext);
		}
	}

	public static class atan extends OneParamFunction {
		public atan(EscapeFrags.ParamList param) {
			super("atan", Types.DOUBLE, EscapeFuncs.oneNumeric, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final double d = value.getDouble(context);
			return new EscapeFrags.Constant(new Double(Math.atan(d)), context.getType(retType), context.paramContext);
		}
	}

	/**
	 * Two-argument arctangent written out by hand because OneParamFunction handles only param[0];
	 * it folds only when both arguments have values.
	 */
	public static class atan2 extends EscapeFrags.Function {
		public atan2(EscapeFrags.ParamList param) {
			super("atan2", Types.NUMERIC, EscapeFuncs.twoNumeric, param);
		}

		/**
		 * Counts constant arguments in n; untyped positional parameters are typed from paramTypes,
		 * and any other fragment leaves n below 2.
		 */
		public EscapeFrags.Frag simplify(EscapeContext context) throws SQLException {
			int n = 0;
			final double d[] = new double[2];
			for (int i = 0; i < 2; ++i) {
				if (param.param[i] instanceof EscapeFrags.PosParam) {
					if (null == ((EscapeFrags.PosParam)param.param[i]).type)
						((EscapeFrags.PosParam)param.param[i]).type = context.getType(paramTypes[i]);
				} else if (param.param[i] instanceof EscapeFrags.Constant) {
					// Values are collected as doubles, so the first argument is the y and the
					// second the x passed to Math.atan2.
					d[i] = ((EscapeFrags.Constant)param.param[i]).getDouble(context);
					++n;
				}
			}
			// Both arguments must be constants, for example atan2(1, 1) folds to about 0.785; a
			// single parameter or column reference keeps the call.
			if (n == 2) {
				// The folded value is typed DOUBLE explicitly, not through retType.
				return new EscapeFrags.Constant(new Double(Math.atan2(d[0], d[1])), context.getType(Types.DOUBLE), context.paramContext);
			}
			return EscapeFuncs.atan2.this;
		}

		/**
		 * Same folding as simplify, except that bound positional parameters also count toward n,
		 * since their values can be read here.
		 */
		public String toSQL(EscapeContext context) throws SQLException {
			int n = 0;
			final double d[] = new double[2];
			for (int i = 0; i < 2; ++i) {
				if (param.param[i] instanceof EscapeFrags.PosParam) {
					// The first unbound positional parameter ends rendering with a marker, even if
					// the other argument would have been valid SQL.
					if (null == context.paramContext || null == context.paramBuf)
						return new StringBuffer().append("!!unbound ").append(param.param[i]).append("!!").toString();
					// Reads the bound value of the parameter through the context; only reached
					// when paramContext and paramBuf are both present.
					d[i] = ((EscapeFrags.PosParam)param.param[i]).getDouble(context);
					++n;
				} else if (param.param[i] instanceof EscapeFrags.Constant) {
					d[i] = ((EscapeFrags.Constant)param.param[i]).getDouble(context);
					++n;
				}
			}
			// With both values known, the call is replaced by the rendered literal of the result.
			if (n == 2) {
				return new EscapeFrags.Constant(new Double(Math.atan2(d[0], d[1])), context.getType(Types.DOUBLE), context.paramContext).toSQL(context);
			}

			// Otherwise the call is emitted as written, with its arguments rendered by the
			// parameter list.
			final StringBuffer sb = new StringBuffer();
			sb.append(name).append(param.toSQL(context));

			return sb.toString();
		}
	}

	public static class ceiling extends OneParamFunction {
		public ceiling(EscapeFrags.ParamList param) {
			super("ceiling", Types.NUMERIC, EscapeFuncs.oneNumeric, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			// Scale 0 with ROUND_CEILING rounds toward positive infinity: 2.1 gives 3 and -2.1
			// gives -2.
			final BigDecimal d = value.getBigDecimal(context).setScale(0, BigDecimal.ROUND_CEILING);
			return new EscapeFrags.Constant(d, context.getType(retType), context.paramContext);
		}
	}

	public static class cos extends OneParamFunction {
		public cos(EscapeFrags.ParamList param) {
			super("cos", Types.DOUBLE, EscapeFuncs.oneNumeric, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final double d = value.getDouble(context);
			return new EscapeFrags.Constant(new Double(Math.cos(d)), context.getType(retType), context.paramContext);
		}
	}

	public static class cot extends OneParamFunction {
		public cot(EscapeFrags.ParamList param) {
			super("cot", Types.DOUBLE, EscapeFuncs.oneNumeric, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final double d = value.getDouble(context);
			// Cotangent as cos/sin in double arithmetic; at 0 the division gives Infinity instead
			// of raising an error.
			return new EscapeFrags.Constant(new Double(Math.cos(d) / Math.sin(d)), context.getType(retType), context.paramContext);
		}
	}

	/**
	 * The following NoFunction classes only declare a name, return type and argument types; their
	 * calls always reach the database unchanged.
	 */
	public static class degrees extends NoFunction {
		public degrees(EscapeFrags.ParamList param) {
			super("degrees", Types.NUMERIC, EscapeFuncs.oneNumeric, param);
		}
	}

	public static class exp extends NoFunction {
		public exp(EscapeFrags.ParamList param) {
			super("exp", Types.NUMERIC, EscapeFuncs.oneNumeric, param);
		}
	}

	public static class floor extends OneParamFunction {
		public floor(EscapeFrags.ParamList param) {
			super("floor", Types.NUMERIC, EscapeFuncs.oneNumeric, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			// ROUND_FLOOR at scale 0 rounds toward negative infinity: 2.9 gives 2 and -2.1 gives
			// -3.
			final BigDecimal d = value.getBigDecimal(context).setScale(0, BigDecimal.ROUND_FLOOR);
			return new EscapeFrags.Constant(d, context.getType(retType), context.paramContext);
		}
	}

	public static class log extends OneParamFunction {
		public log(EscapeFrags.ParamList param) {
			super("log", Types.DOUBLE, EscapeFuncs.oneNumeric, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final double d = value.getDouble(context);
			// Natural logarithm; Math.log gives -Infinity for 0 and NaN for negative input, and
			// those values are folded as they are.
			return new EscapeFrags.Constant(new Double(Math.log(d)), context.getType(retType), context.paramContext);
		}
	}

	public static class log10 extends OneParamFunction {
		public log10(EscapeFrags.ParamList param) {
			super("log10", Types.DOUBLE, EscapeFuncs.oneNumeric, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final double d = value.getDouble(context);
			// Base-10 log computed as ln(d)/ln(10), so 1000 gives about 3 and may differ from the
			// exact result in the last bits.
			return new EscapeFrags.Constant(new Double(Math.log(d) / Math.log(10.0)), context.getType(retType), context.paramContext);
		}
	}

	public static class mod extends NoFunction {
		public mod(EscapeFrags.ParamList param) {
			super("mod", Types.NUMERIC, EscapeFuncs.twoNumeric, param);
		}
	}

	/**
	 * Takes no arguments and always folds to the constant Math.PI, in both simplify and toSQL.
	 */
	public static class pi extends EscapeFrags.Function {
		public pi(EscapeFrags.ParamList param) {
			super("pi", Types.DOUBLE, EscapeFuncs.noParam, param);
		}

		public EscapeFrags.Frag simplify(EscapeContext context) throws SQLException {
			// Returns a Constant even with a non-empty parameter list, since the arguments are
			// never inspected.
			return new EscapeFrags.Constant(new Double(Math.PI), context.getType(Types.DOUBLE), context.paramContext);
		}

		public String toSQL(EscapeContext context) throws SQLException {
			return new EscapeFrags.Constant(new Double(Math.PI), context.getType(retType), context.paramContext).toSQL(context);
		}
	}

	public static class power extends NoFunction {
		public power(EscapeFrags.ParamList param) {
			super("power", Types.NUMERIC, EscapeFuncs.twoNumeric, param);
		}
	}

	public static class radians extends NoFunction {
		public radians(EscapeFrags.ParamList param) {
			super("radians", Types.NUMERIC, EscapeFuncs.oneNumeric, param);
		}
	}

	/**
	 * Declared with one numeric argument; like the other NoFunction classes it is passed through
	 * and not computed in Java.
	 */
	public static class rand extends NoFunction {
		public rand(EscapeFrags.ParamList param) {
			super("rand", Types.NUMERIC, EscapeFuncs.oneNumeric, param);
		}
	}

	/**
	 * Two-argument rounding folded with BigDecimal; like atan2, it folds only when both arguments
	 * have values.
	 */
	public static class round extends EscapeFrags.Function {
		public round(EscapeFrags.ParamList param) {
			super("round", Types.NUMERIC, EscapeFuncs.twoNumeric, param);
		}

		/**
		 * Collects BigDecimal values for constant arguments and types any untyped positional
		 * parameter as NUMERIC from paramTypes.
		 */
		public EscapeFrags.Frag simplify(EscapeContext context) throws SQLException {
			int n = 0;
			final BigDecimal d[] = new BigDecimal[2];
			for (int i = 0; i < 2; ++i) {
				if (param.param[i] instanceof EscapeFrags.PosParam) {
					if (null == ((EscapeFrags.PosParam)param.param[i]).type)
						((EscapeFrags.PosParam)param.param[i]).type = context.getType(paramTypes[i]);
				} else if (param.param[i] instanceof EscapeFrags.Constant) {
					d[i] = ((EscapeFrags.Constant)param.param[i]).getBigDecimal(context);
					++n;
				}
			}
			if (n == 2) {
				// second arg identifys #places in result
				final BigDecimal a = d[0].setScale(d[1].intValue(), BigDecimal.ROUND_HALF_UP);
				return new EscapeFrags.Constant(a, context.getType(Types.NUMERIC), context.paramContext);
			}
			return EscapeFuncs.round.this;
		}

		/**
		 * Mirrors simplify but also folds bound positional parameters, emitting the unbound marker
		 * if any parameter lacks a context.
		 */
		public String toSQL(EscapeContext context) throws SQLException {
			int n = 0;
			final BigDecimal d[] = new BigDecimal[2];
			for (int i = 0; i < 2; ++i) {
				if (param.param[i] instanceof EscapeFrags.PosParam) {
					if (null == context.paramContext || null == context.paramBuf)
						return new StringBuffer().append("!!unbound ").append(param.param[i]).append("!!").toString();
					d[i] = ((EscapeFrags.PosParam)param.param[i]).getBigDecimal(context);
					++n;
				} else if (param.param[i] instanceof EscapeFrags.Constant) {
					d[i] = ((EscapeFrags.Constant)param.param[i]).getBigDecimal(context);
					++n;
				}
			}
			if (n == 2) {
				// second arg identifys #places in result
				final BigDecimal a = d[0].setScale(d[1].intValue(), BigDecimal.ROUND_HALF_UP);
				return new EscapeFrags.Constant(a, context.getType(Types.NUMERIC), context.paramContext).toSQL(context);
			}

			final StringBuffer sb = new StringBuffer();
			sb.append(name).append(param.toSQL(context));

			return sb.toString();
		}
	}

	public static class sign extends NoFunction {
		public sign(EscapeFrags.ParamList param) {
			super("sign", Types.NUMERIC, EscapeFuncs.oneNumeric, param);
		}
	}

	public static class sin extends OneParamFunction {
		public sin(EscapeFrags.ParamList param) {
			super("sin", Types.DOUBLE, EscapeFuncs.oneNumeric, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final double d = value.getDouble(context);
			return new EscapeFrags.Constant(new Double(Math.sin(d)), context.getType(retType), context.paramContext);
		}
	}

	public static class sqrt extends OneParamFunction {
		public sqrt(EscapeFrags.ParamList param) {
			super("sqrt", Types.DOUBLE, EscapeFuncs.oneNumeric, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final double d = value.getDouble(context);
			return new EscapeFrags.Constant(new Double(Math.sqrt(d)), context.getType(retType), context.paramContext);
		}
	}

	public static class tan extends OneParamFunction {
		public tan(EscapeFrags.ParamList param) {
			super("tan", Types.DOUBLE, EscapeFuncs.oneNumeric, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final double d = value.getDouble(context);
			return new EscapeFrags.Constant(new Double(Math.tan(d)), context.getType(retType), context.paramContext);
		}
	}

	/**
	 * Like round, but discards digits instead of rounding them, folding only when both arguments
	 * have values.
	 */
	public static class truncate extends EscapeFrags.Function {
		public truncate(EscapeFrags.ParamList param) {
			super("truncate", Types.NUMERIC, EscapeFuncs.twoNumeric, param);
		}

		public EscapeFrags.Frag simplify(EscapeContext context) throws SQLException {
			int n = 0;
			final BigDecimal d[] = new BigDecimal[2];
			for (int i = 0; i < 2; ++i) {
				if (param.param[i] instanceof EscapeFrags.PosParam) {
					if (null == ((EscapeFrags.PosParam)param.param[i]).type)
						((EscapeFrags.PosParam)param.param[i]).type = context.getType(paramTypes[i]);
				} else if (param.param[i] instanceof EscapeFrags.Constant) {
					d[i] = ((EscapeFrags.Constant)param.param[i]).getBigDecimal(context);
					++n;
				}
			}
			if (n == 2) {
				// second arg identifys #places in result
				final BigDecimal a = d[0].setScale(d[1].intValue(), BigDecimal.ROUND_DOWN);
				return new EscapeFrags.Constant(a, context.getType(Types.NUMERIC), context.paramContext);
			}
			return EscapeFuncs.truncate.this;
		}

		public String toSQL(EscapeContext context) throws SQLException {
			int n = 0;
			final BigDecimal d[] = new BigDecimal[2];
			for (int i = 0; i < 2; ++i) {
				if (param.param[i] instanceof EscapeFrags.PosParam) {
					if (null == context.paramContext || null == context.paramBuf)
						return new StringBuffer().append("!!unbound ").append(param.param[i]).append("!!").toString();
					d[i] = ((EscapeFrags.PosParam)param.param[i]).getBigDecimal(context);
					++n;
				} else if (param.param[i] instanceof EscapeFrags.Constant) {
					d[i] = ((EscapeFrags.Constant)param.param[i]).getBigDecimal(context);
					++n;
				}
			}
			if (n == 2) {
				// second arg identifys #places in result
				final BigDecimal a = d[0].setScale(d[1].intValue(), BigDecimal.ROUND_DOWN);
				return new EscapeFrags.Constant(a, context.getType(Types.NUMERIC), context.paramContext).toSQL(context);
			}

			final StringBuffer sb = new StringBuffer();
			sb.append(name).append(param.toSQL(context));

			return sb.toString();
		}
	}

		// string functions
	public static class ascii extends OneParamFunction {
		public ascii(EscapeFrags.ParamList param) {
			super("ascii", Types.SMALLINT, EscapeFuncs.oneString, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final String s = value.getString(context);
			// Takes the first UTF-16 char as a SMALLINT code, so 'A...' gives 65; the string must
			// have at least one character for charAt(0).
			return new EscapeFrags.Constant(new Short((short)s.charAt(0)), context.getType(retType), context.paramContext);
		}
	}

	public static class charcode extends OneParamFunction {
		public charcode(EscapeFrags.ParamList param) {
			// Registered in funcMap under the SQL name "char", which cannot be a Java class name,
			// hence the class name charcode.
			super("char", Types.LONGVARCHAR, EscapeFuncs.oneNumeric, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			// The int is narrowed to a 16-bit char, so 65 folds to the one-character string "A".
			final int ch = value.getInt(context);
			final char[] c = new char[] { (char)ch };
			return new EscapeFrags.Constant(new String(c), context.getType(retType), context.paramContext);
		}
	}

	public static class concat extends NoFunction {
		public concat(EscapeFrags.ParamList param) {
			this("concat", param);
		}

		/**
		 * Lets a subclass reuse concat's two-string signature under a different SQL name.
		 */
		protected concat(String name, EscapeFrags.ParamList param) {
			super(name, Types.LONGVARCHAR, EscapeFuncs.twoString, param);
		}
	}

	public static class difference extends NoFunction {
		public difference(EscapeFrags.ParamList param) {
			super("difference", Types.INTEGER, EscapeFuncs.twoString, param);
		}
	}

	public static class insert extends NoFunction {
		public insert(EscapeFrags.ParamList param) {
			// Argument types in call order: source string, start, length, replacement string.
			super("insert", Types.LONGVARCHAR, new int[] { Types.LONGVARCHAR, Types.INTEGER, Types.INTEGER, Types.LONGVARCHAR }, param);
		}
	}

	public static class lcase extends OneParamFunction {
		public lcase(EscapeFrags.ParamList param) {
			super("lcase", Types.LONGVARCHAR, EscapeFuncs.oneString, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final String s = value.getString(context);
			// toLowerCase without an explicit Locale uses the JVM default locale, so the folded
			// result can vary with that setting; ucase below behaves the same way.
			return new EscapeFrags.Constant(s.toLowerCase(), context.getType(retType), context.paramContext);
		}
	}

	public static class left extends NoFunction {
		public left(EscapeFrags.ParamList param) {
			super("left", Types.LONGVARCHAR, new int[] { Types.LONGVARCHAR, Types.INTEGER }, param);
		}
	}

	public static class length extends OneParamFunction {
		public length(EscapeFrags.ParamList param) {
			super("length", Types.INTEGER, EscapeFuncs.oneString, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final String s = value.getString(context);
			// Length in UTF-16 chars as reported by String.length, so a character outside the
			// basic plane counts as 2.
			return new EscapeFrags.Constant(new Integer(s.length()), context.getType(retType), context.paramContext);
		}
	}

	public static class locate extends NoFunction {
		public locate(EscapeFrags.ParamList param) {
			this("locate", param);
		}

		/**
		 * Like concat, a subclass can reuse locate's signature of search string, source string and
		 * start position under another name.
		 */
		protected locate(String name, EscapeFrags.ParamList param) {
			super(name, Types.INTEGER, new int[] { Types.LONGVARCHAR, Types.LONGVARCHAR, Types.INTEGER }, param);
		}
	}

	public static class ltrim extends NoFunction {
		public ltrim(EscapeFrags.ParamList param) {
			super("ltrim", Types.LONGVARCHAR, EscapeFuncs.oneString, param);
		}
	}

	public static class repeat extends NoFunction {
		public repeat(EscapeFrags.ParamList param) {
			super("repeat", Types.LONGVARCHAR, new int[] { Types.LONGVARCHAR, Types.INTEGER }, param);
		}
	}

	public static class replace extends NoFunction {
		public replace(EscapeFrags.ParamList param) {
			super("replace", Types.LONGVARCHAR, new int[] { Types.LONGVARCHAR, Types.LONGVARCHAR, Types.LONGVARCHAR }, param);
		}
	}

	public static class right extends NoFunction {
		public right(EscapeFrags.ParamList param) {
			super("right", Types.LONGVARCHAR, new int[] { Types.LONGVARCHAR, Types.INTEGER }, param);
		}
	}

	public static class rtrim extends NoFunction {
		public rtrim(EscapeFrags.ParamList param) {
			super("rtrim", Types.LONGVARCHAR, EscapeFuncs.oneString, param);
		}
	}

	public static class soundex extends NoFunction {
		public soundex(EscapeFrags.ParamList param) {
			super("soundex", Types.LONGVARCHAR, EscapeFuncs.oneString, param);
		}
	}

	public static class space extends OneParamFunction {
		public space(EscapeFrags.ParamList param) {
			super("space", Types.LONGVARCHAR, EscapeFuncs.oneNumeric, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			// The integer argument sets the number of spaces, so 3 folds to "   "; it must not be
			// negative, or the array allocation throws.
			final char[] c = new char[value.getInt(context)];
			Arrays.fill(c, ' ');
			return new EscapeFrags.Constant(new String(c), context.getType(retType), context.paramContext);
		}
	}

	/**
	 * Argument types in order: string, start position, length.
	 */
	public static class substring extends NoFunction {
		public substring(EscapeFrags.ParamList param) {
			super("substring", Types.LONGVARCHAR, new int[] { Types.LONGVARCHAR, Types.INTEGER, Types.INTEGER }, param);
		}
	}

	public static class ucase extends OneParamFunction {
		public ucase(EscapeFrags.ParamList param) {
			super("ucase", Types.LONGVARCHAR, EscapeFuncs.oneString, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final String s = value.getString(context);
			return new EscapeFrags.Constant(s.toUpperCase(), context.getType(retType), context.paramContext);
		}
	}

		// time/date functions
	public static class curdate extends NoFunction {
		public curdate(EscapeFrags.ParamList param) {
			super("curdate", Types.DATE, EscapeFuncs.noParam, param);
		}
	}

	public static class curtime extends NoFunction {
		public curtime(EscapeFrags.ParamList param) {
			super("curtime", Types.TIME, EscapeFuncs.noParam, param);
		}
	}

	public static class dayname extends OneParamFunction {
		public dayname(EscapeFrags.ParamList param) {
			super("dayname", Types.LONGVARCHAR, EscapeFuncs.oneDate, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final Date date = value.getDate(context);
			// Calendar.getInstance uses the default time zone and locale, which decides the
			// calendar day the Date falls on.
			final Calendar c = Calendar.getInstance();
			c.setTime(date);

			final String result;
			// Returns English three-letter abbreviations whatever the default locale; the default
			// branch gives a null constant.
			switch (c.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					result = "Sun";
					break;
				case Calendar.MONDAY:
					result = "Mon";
					break;
				case Calendar.TUESDAY:
					result = "Tue";
					break;
				case Calendar.WEDNESDAY:
					result = "Wed";
					break;
				case Calendar.THURSDAY:
					result = "Thu";
					break;
				case Calendar.FRIDAY:
					result = "Fri";
					break;
				case Calendar.SATURDAY:
					result = "Sat";
					break;
				default:
					result = null;
					break;
			}

			return new EscapeFrags.Constant(result, context.getType(retType), context.paramContext);
		}
	}

	public static class dayofmonth extends OneParamFunction {
		public dayofmonth(EscapeFrags.ParamList param) {
			super("dayofmonth", Types.INTEGER, EscapeFuncs.oneDate, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final Date date = value.getDate(context);
			final Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Calendar.DATE is the day of the month, 1 to 31.
			final int result = c.get(Calendar.DATE);
			return new EscapeFrags.Constant(new Integer(result), context.getType(retType), context.paramContext);
		}
	}

	public static class dayofweek extends OneParamFunction {
		public dayofweek(EscapeFrags.ParamList param) {
			super("dayofweek", Types.INTEGER, EscapeFuncs.oneDate, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final Date date = value.getDate(context);
			final Calendar c = Calendar.getInstance();
			c.setTime(date);

			final int result;
			// Maps Sunday through Saturday to 1 through 7; the default branch yields 0.
			switch (c.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY:
					result = 1;
					break;
				case Calendar.MONDAY:
					result = 2;
					break;
				case Calendar.TUESDAY:
					result = 3;
					break;
				case Calendar.WEDNESDAY:
					result = 4;
					break;
				case Calendar.THURSDAY:
					result = 5;
					break;
				case Calendar.FRIDAY:
					result = 6;
					break;
				case Calendar.SATURDAY:
					result = 7;
					break;
				default:
					result = 0;
					break;
			}

			return new EscapeFrags.Constant(new Integer(result), context.getType(retType), context.paramContext);
		}
	}

	public static class dayofyear extends OneParamFunction {
		public dayofyear(EscapeFrags.ParamList param) {
			super("dayofyear", Types.INTEGER, EscapeFuncs.oneDate, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final Date date = value.getDate(context);
			final Calendar c = Calendar.getInstance();
			c.setTime(date);
			// DAY_OF_YEAR starts at 1 on the first day of the year.
			final int result = c.get(Calendar.DAY_OF_YEAR);
			return new EscapeFrags.Constant(new Integer(result), context.getType(retType), context.paramContext);
		}
	}

	public static class hour extends NoFunction {
		public hour(EscapeFrags.ParamList param) {
			super("hour", Types.INTEGER, EscapeFuncs.oneTime, param);
		}
	}

	public static class minute extends NoFunction {
		public minute(EscapeFrags.ParamList param) {
			super("minute", Types.INTEGER, EscapeFuncs.oneTime, param);
		}
	}

	public static class month extends OneParamFunction {
		public month(EscapeFrags.ParamList param) {
			super("month", Types.INTEGER, EscapeFuncs.oneDate, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final Date date = value.getDate(context);
			final Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Calendar months start at 0 for JANUARY, so March gives 1 + 2 = 3.
			final int result = 1 + (c.get(Calendar.MONTH) - Calendar.JANUARY);
			return new EscapeFrags.Constant(new Integer(result), context.getType(retType), context.paramContext);
		}
	}

	public static class monthname extends OneParamFunction {
		public monthname(EscapeFrags.ParamList param) {
			super("monthname", Types.LONGVARCHAR, EscapeFuncs.oneDate, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final Date date = value.getDate(context);
			final Calendar c = Calendar.getInstance();
			c.setTime(date);

			final String result;
			// English three-letter month abbreviations; the default branch yields a null constant.
			switch (c.get(Calendar.MONTH)) {
				case Calendar.JANUARY:
					result = "Jan";
					break;
				case Calendar.FEBRUARY:
					result = "Feb";
					break;
				case Calendar.MARCH:
					result = "Mar";
					break;
				case Calendar.APRIL:
					result = "Apr";
					break;
				case Calendar.MAY:
					result = "May";
					break;
				case Calendar.JUNE:
					result = "Jun";
					break;
				case Calendar.JULY:
					result = "Jul";
					break;
				case Calendar.AUGUST:
					result = "Aug";
					break;
				case Calendar.SEPTEMBER:
					result = "Sep";
					break;
				case Calendar.OCTOBER:
					result = "Oct";
					break;
				case Calendar.NOVEMBER:
					result = "Nov";
					break;
				case Calendar.DECEMBER:
					result = "Dec";
					break;
				default:
					result = null;
					break;
			}

			return new EscapeFrags.Constant(result, context.getType(retType), context.paramContext);
		}
	}

	public static class now extends NoFunction {
		public now(EscapeFrags.ParamList param) {
			super("now", Types.TIMESTAMP, EscapeFuncs.noParam, param);
		}
	}

	public static class quarter extends OneParamFunction {
		public quarter(EscapeFrags.ParamList param) {
			super("quarter", Types.INTEGER, EscapeFuncs.oneDate, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final Date date = value.getDate(context);
			final Calendar c = Calendar.getInstance();
			c.setTime(date);
			// Integer division groups three months: August has MONTH 7, 7 / 3 = 2, so the quarter
			// is 3.
			final int result = 1 + (c.get(Calendar.MONTH) - Calendar.JANUARY) / 3;
			return new EscapeFrags.Constant(new Integer(result), context.getType(retType), context.paramContext);
		}
	}

	public static class second extends NoFunction {
		public second(EscapeFrags.ParamList param) {
			super("second", Types.INTEGER, EscapeFuncs.oneTime, param);
		}
	}

	public static class timestampadd extends NoFunction {
		public timestampadd(EscapeFrags.ParamList param) {
			// Argument types in order: interval name as text, count, timestamp.
			super("timestampadd", Types.TIMESTAMP, new int[] { Types.LONGVARCHAR, Types.NUMERIC, Types.TIMESTAMP }, param);
		}
	}

	public static class timestampdiff extends NoFunction {
		public timestampdiff(EscapeFrags.ParamList param) {
			// Argument types in order: interval code, start timestamp, end timestamp.
			super("timestampdiff", Types.NUMERIC, new int[] { Types.NUMERIC, Types.TIMESTAMP, Types.TIMESTAMP }, param);
		}
	}

	public static class week extends OneParamFunction {
		public week(EscapeFrags.ParamList param) {
			super("week", Types.INTEGER, EscapeFuncs.oneDate, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final Date date = value.getDate(context);
			final Calendar c = Calendar.getInstance();
			c.setTime(date);
			// WEEK_OF_YEAR depends on the default locale's first day of week and minimal days in
			// the first week, so the same date can fold to different week numbers on different
			// JVMs.
			final int result = c.get(Calendar.WEEK_OF_YEAR);
			return new EscapeFrags.Constant(new Integer(result), context.getType(retType), context.paramContext);
		}
	}

	public static class year extends OneParamFunction {
		public year(EscapeFrags.ParamList param) {
			super("year", Types.INTEGER, EscapeFuncs.oneDate, param);
		}

		protected EscapeFrags.Constant evaluate(EscapeFrags.Value value, EscapeContext context) throws SQLException {
			final Date date = value.getDate(context);
			final Calendar c = Calendar.getInstance();
			c.setTime(date);
			final int result = c.get(Calendar.YEAR);
			return new EscapeFrags.Constant(new Integer(result), context.getType(retType), context.paramContext);
		}
	}

		// Additional functions
	public static class database extends NoFunction {
		public database(EscapeFrags.ParamList param) {
			super("database", Types.LONGVARCHAR, EscapeFuncs.noParam, param);
		}
	}

	public static class ifnull extends NoFunction {
		public ifnull(EscapeFrags.ParamList param) {
			// Types.OTHER leaves the argument and return types open, since ifnull returns
			// whichever of its two arguments applies.
			super("ifnull", Types.OTHER, new int[] { Types.OTHER, Types.OTHER }, param);
		}
	}

	public static class user extends NoFunction {
		public user(EscapeFrags.ParamList param) {
			super("user", Types.LONGVARCHAR, EscapeFuncs.noParam, param);
		}
	}

		// conversion functions
	public static class convert extends NoFunction {
		public convert(EscapeFrags.ParamList param) {
			super("convert", Types.OTHER, new int[] { Types.OTHER, Types.LONGVARCHAR }, param);
		}
	}

	/**
	 * Conversion whose target type is named by a token in the second argument; instead of emitting
	 * a call, simplify can retype the first argument.
	 */
	public static class cast extends EscapeFrags.Function {
		public cast(EscapeFrags.ParamList param) {
			super("cast", Types.OTHER, new int[] { Types.OTHER, Types.LONGVARCHAR }, param);
		}

		/**
		 * The second argument must be an EscapeFrags.Token, or the cast to Token throws.
		 */
		public EscapeFrags.Frag simplify(EscapeContext context) {
			// lookup required return type using type name
			final AbstractType retType = context.getTypeForName(((EscapeFrags.Token)param.param[1]).token);
			// A Value argument such as a constant or positional parameter is retyped in place and
			// returned, so the cast wrapper disappears from the fragment tree.
			if (param.param[0] instanceof EscapeFrags.Value) {
				((EscapeFrags.Value)param.param[0]).type = retType;
				return param.param[0];
			}
			// Any other argument leaves the cast node itself as the result.
			return EscapeFuncs.cast.this;
		}
	}

		// resolves a nested function class by its binary name
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (final java.lang.ClassNotFoundException ex) {
			// Thrown while EscapeFuncs is being statically initialised, so a missing nested class
			// makes EscapeFuncs itself fail to load.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Shared argument-type arrays for the common signatures; every function using a name refers to
	 * the same array instance.
	 */
	static final int[]
	noParam				= new int[] { },
	oneNumeric		= new int[] { Types.NUMERIC },
	twoNumeric		= new int[] { Types.NUMERIC, Types.NUMERIC },
	oneString			= new int[] { Types.LONGVARCHAR },
	twoString			= new int[] { Types.LONGVARCHAR, Types.LONGVARCHAR },
	oneDate				= new int[] { Types.DATE },
	oneTime				= new int[] { Types.TIME };

	/**
	 * Raw map from lowercase escape function name to the nested class implementing it, filled by
	 * an instance initializer of an anonymous HashMap subclass.
	 */
	public static final Map funcMap = new HashMap() {{
		// Each entry loads the class only when the cache field is null, storing it there; because
		// the Class fields are declared without initializers further down, the values assigned
		// here are kept.
		put("abs",					abs == null			? abs =			loadClass("org.quadevex.jxdbcon.EscapeFuncs$abs") : abs);
		put("acos",					acos == null 		? acos =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$acos") : acos);
		put("asin",					asin == null		? asin =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$asin") : asin);
		put("atan",					atan == null		? atan =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$atan") : atan);
		put("atan2",				atan2 == null		? atan2 =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$atan2") : atan2);
		put("ceiling",			ceiling == null		? ceiling =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$ceiling") : ceiling);
		put("cos",					cos == null			? cos =			loadClass("org.quadevex.jxdbcon.EscapeFuncs$cos") : cos);
		put("cot",					cot == null			? cot =			loadClass("org.quadevex.jxdbcon.EscapeFuncs$cot") : cot);
		put("degrees",			degrees == null		? degrees =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$degrees") : degrees);
		put("exp",					exp == null			? exp =			loadClass("org.quadevex.jxdbcon.EscapeFuncs$exp") : exp);
		put("floor",				floor == null		? floor =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$floor") : floor);
		put("log",					log == null			? log =			loadClass("org.quadevex.jxdbcon.EscapeFuncs$log") : log);
		put("log10",				log10 == null		? log10 =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$log10") : log10);
		put("mod",					mod == null			? mod =			loadClass("org.quadevex.jxdbcon.EscapeFuncs$mod") : mod);
		put("pi",						pi == null			? pi =			loadClass("org.quadevex.jxdbcon.EscapeFuncs$pi") : pi);
		put("power",				power == null		? power =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$power") : power);
		put("radians",			radians == null		? radians =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$radians") : radians);
		put("rand",					rand == null		? rand =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$rand") : rand);
		put("round",				round == null		? round =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$round") : round);
		put("sign",					sign == null		? sign =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$sign") : sign);
		put("sin",					sin == null			? sin =			loadClass("org.quadevex.jxdbcon.EscapeFuncs$sin") : sin);
		put("sqrt",					sqrt == null		? sqrt =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$sqrt") : sqrt);
		put("tan",					tan == null			? tan =			loadClass("org.quadevex.jxdbcon.EscapeFuncs$tan") : tan);
		put("truncate",			truncate == null	? truncate =	loadClass("org.quadevex.jxdbcon.EscapeFuncs$truncate") : truncate);

		put("ascii",				ascii == null 		? ascii =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$ascii") : ascii);
		// The key is the SQL name "char" while the class and cache field are named charcode.
		put("char",					charcode == null 	? charcode =	loadClass("org.quadevex.jxdbcon.EscapeFuncs$charcode") : charcode);
		put("concat",				concat == null		? concat =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$concat") : concat);
		put("difference",		difference == null	? difference =	loadClass("org.quadevex.jxdbcon.EscapeFuncs$difference") : difference);
		put("insert",				insert == null		? insert =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$insert") : insert);
		put("lcase",				lcase == null		? lcase =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$lcase") : lcase);
		put("left",					left == null		? left =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$left") : left);
		put("length",				length == null		? length =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$length") : length);
		put("locate",				locate == null		? locate =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$locate") : locate);
		put("ltrim",				ltrim == null		? ltrim =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$ltrim") : ltrim);
		put("repeat",				repeat == null		? repeat =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$repeat") : repeat);
		put("replace",			replace == null		? replace =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$replace") : replace);
		put("right",				right == null		? right =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$right") : right);
		put("rtrim",				rtrim == null		? rtrim =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$rtrim") : rtrim);
		put("soundex",				soundex == null		? soundex =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$soundex") : soundex);
		put("space",				space == null		? space =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$space") : space);
		put("substring",		substring == null	? substring =	loadClass("org.quadevex.jxdbcon.EscapeFuncs$substring") : substring);
		put("ucase",				ucase == null		? ucase =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$ucase") : ucase);

		put("curdate",			curdate == null		? curdate =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$curdate") : curdate);
		put("curtime",			curtime == null		? curtime =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$curtime") : curtime);
		put("dayname",			dayname == null		? dayname =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$dayname") : dayname);
		put("dayofmonth",		dayofmonth == null	? dayofmonth =	loadClass("org.quadevex.jxdbcon.EscapeFuncs$dayofmonth") : dayofmonth);
		put("dayofweek",		dayofweek == null	? dayofweek =	loadClass("org.quadevex.jxdbcon.EscapeFuncs$dayofweek") : dayofweek);
		put("dayofyear",		dayofyear == null	? dayofyear =	loadClass("org.quadevex.jxdbcon.EscapeFuncs$dayofyear") : dayofyear);
		put("hour",					hour == null		? hour =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$hour") : hour);
		put("minute",				minute == null		? minute =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$minute") : minute);
		put("month",				month == null		? month =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$month") : month);
		put("monthname",		monthname == null	? monthname =	loadClass("org.quadevex.jxdbcon.EscapeFuncs$monthname") : monthname);
		put("now",					now == null			? now =			loadClass("org.quadevex.jxdbcon.EscapeFuncs$now") : now);
		put("quarter",			quarter == null		? quarter =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$quarter") : quarter);
		put("second",				second == null		? second =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$second") : second);
		put("timestampadd",	timestampadd == null	? timestampadd =	loadClass("org.quadevex.jxdbcon.EscapeFuncs$timestampadd") : timestampadd);
		put("timestampdiff",timestampdiff == null	? timestampdiff =	loadClass("org.quadevex.jxdbcon.EscapeFuncs$timestampdiff") : timestampdiff);
		put("week",					week == null		? week =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$week") : week);
		put("year",					year == null		? year =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$year") : year);

		put("database",			database == null	? database =	loadClass("org.quadevex.jxdbcon.EscapeFuncs$database") : database);
		put("ifnull",				ifnull == null		? ifnull =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$ifnull") : ifnull);
		put("user",					user == null		? user =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$user") : user);

		put("convert",			convert == null		? convert =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$convert") : convert);
		put("cast",					cast == null		? cast =		loadClass("org.quadevex.jxdbcon.EscapeFuncs$cast") : cast);
	}};

	/**
	 * Cache fields holding the loaded Class for each function; in these expressions a simple name
	 * such as abs resolves to this field, not to the nested class of the same name.
	 */
	static Class
	abs	, acos, asin, atan, atan2, ceiling, cos, cot,
	degrees	, exp, floor, log, log10, mod, pi, power,
	radians	, rand, round, sign, sin, sqrt, tan, truncate;
	static Class
	ascii	, charcode, concat, difference, insert, lcase, left,
	length	, locate, ltrim, repeat, replace, right, rtrim,
	soundex	, space, substring, ucase;
	static Class
	curdate	, curtime, dayname, dayofmonth, dayofweek, dayofyear,
	hour	, minute, month, monthname, now, quarter,
	second	, timestampadd, timestampdiff, week, year;
	static Class
	database	, ifnull, user;
	static Class
	convert, cast;
}
