/*
 * Records PreparedStatement-style parameter calls so they can be replayed later onto a real
 * PreparedStatement. Each public setter pairs the value with a java.sql.Types code and hands it to
 * setParameter. Plain values keep a specific code, while calendar, string, stream, null and object
 * variants are wrapped in a Parameter subclass tagged Types.OTHER. setParameter converts the
 * 1-based JDBC index, pads any gap and marks the position in paramSet. replayParameters walks the
 * two lists in step and picks the matching PreparedStatement call from each type code. The three
 * synchronized methods lock the instance, so the lists and the bit set stay aligned.
 */
package org.quadevex.jxutil.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Iterator;

/**
 * A virtual {@link PreparedStatement} parameter holder.
 */
public class ParameterContainer {

	//~ Instance fields --------------------------------------------------------

	/**
	 * Parameter objects as they were passed to
	 * {@link #setParameter(int, int, Object)}.
	 */
	protected ArrayList paramObjects;

	/**
	 * Parameter types as set by {@link #setParameter(int, int, Object)}.
	 */
	protected ArrayList paramTypes;

	/**
	 * Parameters that were explicitely set.
	 */
	protected BitSet paramSet;

	//~ Constructors -----------------------------------------------------------

	/**
	 * Default constructor.
	 */
	public ParameterContainer() {

		// paramObjects and paramTypes are parallel: entry i of each describes JDBC parameter i +
		// 1, and bit i of paramSet tells whether that parameter was explicitly set or is only
		// padding.
		paramObjects = new ArrayList();
		paramTypes = new ArrayList();
		paramSet = new BitSet();
	}

	//~ Methods ----------------------------------------------------------------

	/**
	 * Clears the replay buffer.
	 */
	public synchronized void clearParameters() {
		// All three structures are cleared together so that a later setParameter starts from an
		// empty, aligned state and no old bit marks a fresh position as set.
		paramObjects.clear();
		paramTypes.clear();
		paramSet.clear();
	}

	public void setBoolean(int idx, boolean x) {
		// Booleans are stored under Types.BIT, and replayParameters unboxes them again for
		// setBoolean.
		setParameter(idx, Types.BIT, (x ? Boolean.TRUE : Boolean.FALSE));
	}

	public void setByte(int idx, byte x) {
		setParameter(idx, Types.TINYINT, new Byte(x));
	}

	public void setShort(int idx, short x) {
		setParameter(idx, Types.SMALLINT, new Short(x));
	}

	public void setInt(int idx, int x) {
		setParameter(idx, Types.INTEGER, new Integer(x));
	}

	public void setLong(int idx, long x) {
		setParameter(idx, Types.BIGINT, new Long(x));
	}

	public void setFloat(int idx, float x) {
		setParameter(idx, Types.REAL, new Float(x));
	}

	public void setDouble(int idx, double x) {
		setParameter(idx, Types.DOUBLE, new Double(x));
	}

	public void setBigDecimal(int idx, BigDecimal x) {
		setParameter(idx, Types.NUMERIC, x);
	}

	public void setDate(int idx, Date x) {
		setParameter(idx, Types.DATE, x);
	}

	public void setDate(int idx, Date x, Calendar cal) {
		// The calendar overloads need two values, which one type code cannot carry, so a wrapper
		// tagged OTHER stores both and makes the three-argument call itself.
		setParameter(idx, Types.OTHER, new DateCalParameter(x, cal));
	}

	public void setTime(int idx, Time x) {
		setParameter(idx, Types.TIME, x);
	}

	public void setTime(int idx, Time x, Calendar cal) {
		setParameter(idx, Types.OTHER, new TimeCalParameter(x, cal));
	}

	public void setTimestamp(int idx, Timestamp x) {
		setParameter(idx, Types.TIMESTAMP, x);
	}

	public void setTimestamp(int idx, Timestamp x, Calendar cal) {
		setParameter(idx, Types.OTHER, new TimestampCalParameter(x, cal));
	}

	public void setBytes(int idx, byte[] x) {
		setParameter(idx, Types.BINARY, x);
	}

	public void setString(int idx, String x) {
		// Strings use a StringParameter wrapper tagged OTHER rather than a type code of their own,
		// so at replay the wrapper calls setString.
		setParameter(idx, Types.OTHER, new StringParameter(x));
	}
	
	public void setAsciiStream(int idx, InputStream x, int length) {
		setParameter(idx, Types.OTHER, new AStreamParameter(x, length));
	}

	public void setBinaryStream(int idx, InputStream x, int length) {
		setParameter(idx, Types.OTHER, new BStreamParameter(x, length));
	}

	public void setCharacterStream(int idx, Reader x, int length) {
		setParameter(idx, Types.OTHER, new ReaderParameter(x, length));
	}

	public void setNull(int idx, int sqlType) {
		// The caller's sqlType lives inside the wrapper and the stored tag stays OTHER, so it
		// never reaches the switch. For example, setNull(2, Types.INTEGER) stores
		// NullTypeParameter(INTEGER) and later replays as setNull(2, Types.INTEGER).
		setParameter(idx, Types.OTHER, new NullTypeParameter(sqlType));
	}

	public void setNull(int idx, int sqlType, String typeName) {
		setParameter(idx, Types.OTHER, new NullTypeNameParameter(sqlType, typeName));
	}

	public void setObject(int idx, Object x) {
		// Object parameters go through wrappers so that each setObject overload replays with
		// exactly the arguments it received.
		setParameter(idx, Types.OTHER, new ObjParameter(x));
	}

	public void setObject(int idx, Object x, int targetSqlType) {
		setParameter(idx, Types.OTHER, new ObjTargetParameter(x, targetSqlType));
	}

	public void setObject(int idx, Object x, int targetSqlType, int scale) {
		setParameter(idx,
					 Types.OTHER,
					 new ObjTargetScaleParameter(x, targetSqlType, scale));
	}

	public void setArray(int index, Array x) {
		setParameter(index, Types.ARRAY, x);
	}

	public void setBlob(int index, Blob x) {
		setParameter(index, Types.BLOB, x);
	}

	public void setClob(int index, Clob x) {
		setParameter(index, Types.CLOB, x);
	}

	public void setRef(int index, Ref x) {
		setParameter(index, Types.REF, x);
	}

	public void setURL(int index, URL x) {
		// URLs are stored under Types.DATALINK, and that code is mapped back to setURL during
		// replay.
		setParameter(index, Types.DATALINK, x);
	}

	/**
	 * Stores a parameter =&gt; type =&gt; value association.
	 *
	 * @param   idx The parameter index.
	 * @param   paramType   The parameter type.
	 * @param   param   The parameter value.
	 */
	private synchronized void setParameter(int idx, int paramType, Object param) {

		// Converts the 1-based JDBC index to a 0-based list position, so index 1 maps to 0. An
		// index of 0 or less becomes negative, skips the padding loop and is rejected by
		// ArrayList.set with an IndexOutOfBoundsException before anything is recorded.
		--idx;

		/* Pad skipped positions; they stay unset in paramSet */
		while(idx > paramObjects.size()) {
			// Fills the gap up to the target position. A first call setInt(3, v) gives idx 2 on
			// empty lists: two null/0 entries are added, then v is appended as the third. The
			// padding bits stay clear, so replay skips positions 1 and 2.
			paramObjects.add(null);
			paramTypes.add(new Integer(0));
		}

		// A position already in the list is overwritten, so the last value set for an index wins.
		// Otherwise idx equals the size after padding, and the value is appended.
		if(idx < paramObjects.size()) {
			paramObjects.set(idx, param);
			paramTypes.set(idx, new Integer(paramType));
		} else {
			paramObjects.add(param);
			paramTypes.add(new Integer(paramType));
		}

		// The bit is set even when param is null. For example, setBigDecimal(1, null) is still
		// replayed as setBigDecimal(1, null).
		paramSet.set(idx);
	}

	/**
	 * Replays all stored parameters to a {@link PreparedStatement}.
	 */
	protected synchronized void replayParameters(PreparedStatement ppStmt)
	throws SQLException {

		// Both lists always grow and shrink together in setParameter and clearParameters, so the
		// two iterators run out at the same time.
		Iterator	paramObjItr = paramObjects.iterator();
		Iterator	paramTypeItr = paramTypes.iterator();
		Object	paramObj;
		int	paramType;
		// Starting at -1 lets the increment at the top of the loop give 0 on the first pass. The
		// increment also happens before the skip below, so skipped entries still advance the
		// position.
		int	setIdx = -1;

		while(paramObjItr.hasNext()) {

			setIdx++;
			paramObj = paramObjItr.next();
			paramType = ((Integer)paramTypeItr.next()).intValue();

			// Padding entries are skipped, so parameters the caller never set are left untouched
			// on ppStmt rather than being overwritten.
			if(!paramSet.get(setIdx))
				continue;

			// A type code with no case, such as the 0 used for padding, matches nothing and makes
			// no call; only padding entries carry 0, and those were already skipped.
			switch(paramType) {

				case Types.BIT:
					// setIdx + 1 turns the 0-based list position back into the 1-based JDBC index,
					// undoing the decrement in setParameter.
					ppStmt.setBoolean(setIdx + 1, ((Boolean)paramObj).booleanValue());
					break;
				case Types.TINYINT:
					ppStmt.setByte(setIdx + 1, ((Byte)paramObj).byteValue());
					break;
				case Types.SMALLINT:
					ppStmt.setShort(setIdx + 1, ((Short)paramObj).shortValue());
					break;
				case Types.INTEGER:
					ppStmt.setInt(setIdx + 1, ((Integer)paramObj).intValue());
					break;
				case Types.BIGINT:
					ppStmt.setLong(setIdx + 1, ((Long)paramObj).longValue());
					break;
				case Types.REAL:
					ppStmt.setFloat(setIdx + 1, ((Float)paramObj).floatValue());
					break;
				case Types.DOUBLE:
					ppStmt.setDouble(setIdx + 1, ((Double)paramObj).doubleValue());
					break;
				case Types.NUMERIC:
					ppStmt.setBigDecimal(setIdx + 1, (BigDecimal)paramObj);
					break;
				case Types.DATE:
					ppStmt.setDate(setIdx + 1, (Date)paramObj);
					break;
				case Types.TIME:
					ppStmt.setTime(setIdx + 1, (Time)paramObj);
					break;
				case Types.TIMESTAMP:
					ppStmt.setTimestamp(setIdx + 1, (Timestamp)paramObj);
					break;
				case Types.BINARY:
					ppStmt.setBytes(setIdx + 1, (byte[])paramObj);
					break;
				case Types.OTHER:
					((Parameter)paramObj).set(ppStmt, setIdx + 1);
					break;
				case Types.ARRAY:
					ppStmt.setArray(setIdx + 1, (Array)paramObj);
					break;
				case Types.BLOB:
					ppStmt.setBlob(setIdx + 1, (Blob)paramObj);
					break;
				case Types.CLOB:
					ppStmt.setClob(setIdx + 1, (Clob)paramObj);
					break;
				case Types.DATALINK:
					ppStmt.setURL(setIdx + 1, (URL)paramObj);
					break;
				case Types.REF:
					ppStmt.setRef(setIdx + 1, (Ref)paramObj);
					break;
			}
		}
	}

	//~ Inner Classes ----------------------------------------------------------

	abstract static class Parameter {

		/**
		 * Applies the held value to ppStmt at paramIdx, which is already 1-based because
		 * replayParameters adds 1 before calling.
		 */
		public abstract void set(PreparedStatement ppStmt, int paramIdx)
			throws SQLException;
	}

	static final class DateCalParameter extends Parameter {

		//~ Instance fields ----------------------------------------------------

		public final Date x;

		public final Calendar cal;

		//~ Constructors -------------------------------------------------------

		public DateCalParameter(Date x, Calendar cal) {
			this.x = x;
			this.cal = cal;
		}

		//~ Methods ------------------------------------------------------------

		public void set(PreparedStatement ppStmt, int paramIdx)
		throws SQLException {
			// The calendar is passed through unchanged, and the driver uses it when converting the
			// date.
			ppStmt.setDate(paramIdx, x, cal);
		}
	}

	static class NullTypeParameter extends Parameter {

		//~ Instance fields ----------------------------------------------------

		public final int type;

		//~ Constructors -------------------------------------------------------

		public NullTypeParameter(int type) {
			this.type = type;
		}

		//~ Methods ------------------------------------------------------------

		public void set(PreparedStatement ppStmt, int paramIdx)
		throws SQLException {
			ppStmt.setNull(paramIdx, type);
		}
	}

	/**
	 * Reuses the inherited type field and overrides set so that the SQL type name also reaches
	 * setNull.
	 */
	static final class NullTypeNameParameter extends NullTypeParameter {

		//~ Instance fields ----------------------------------------------------

		public final String typeName;

		//~ Constructors -------------------------------------------------------

		public NullTypeNameParameter(int type, String typeName) {
			super(type);
			this.typeName = typeName;
		}

		//~ Methods ------------------------------------------------------------

		public void set(PreparedStatement ppStmt, int paramIdx)
		throws SQLException {
			ppStmt.setNull(paramIdx, type, typeName);
		}
	}

	static class ObjParameter extends Parameter {

		//~ Instance fields ----------------------------------------------------

		public final Object x;

		//~ Constructors -------------------------------------------------------

		public ObjParameter(Object x) {
			this.x = x;
		}

		//~ Methods ------------------------------------------------------------

		public void set(PreparedStatement ppStmt, int paramIdx)
		throws SQLException {
			ppStmt.setObject(paramIdx, x);
		}
	}

	/**
	 * Each step in the ObjParameter chain adds one setObject argument and overrides set to call
	 * the overload that takes it.
	 */
	static class ObjTargetParameter extends ObjParameter {

		//~ Instance fields ----------------------------------------------------

		public final int target;

		//~ Constructors -------------------------------------------------------

		public ObjTargetParameter(Object x, int target) {
			super(x);
			this.target = target;
		}

		//~ Methods ------------------------------------------------------------

		public void set(PreparedStatement ppStmt, int paramIdx)
		throws SQLException {
			ppStmt.setObject(paramIdx, x, target);
		}
	}

	static final class ObjTargetScaleParameter extends ObjTargetParameter {

		//~ Instance fields ----------------------------------------------------

		public final int scale;

		//~ Constructors -------------------------------------------------------

		public ObjTargetScaleParameter(Object x, int target, int scale) {
			super(x, target);
			this.scale = scale;
		}

		//~ Methods ------------------------------------------------------------

		public void set(PreparedStatement ppStmt, int paramIdx)
		throws SQLException {
			ppStmt.setObject(paramIdx, x, target, scale);
		}
	}

	static final class ReaderParameter extends Parameter {

		//~ Instance fields ----------------------------------------------------

		public final Reader x;

		public final int length;

		//~ Constructors -------------------------------------------------------

		public ReaderParameter(Reader x, int length) {
			this.x = x;
			this.length = length;
		}

		//~ Methods ------------------------------------------------------------

		public void set(PreparedStatement ppStmt, int paramIdx)
		throws SQLException {
			ppStmt.setCharacterStream(paramIdx, x, length);
		}
	}

	static final class StringParameter extends Parameter {

		//~ Instance fields ----------------------------------------------------

		public final String x;

		//~ Constructors -------------------------------------------------------

		public StringParameter(String x) {
			this.x = x;
		}

		//~ Methods ------------------------------------------------------------

		public void set(PreparedStatement ppStmt, int paramIdx)
		throws SQLException {
			ppStmt.setString(paramIdx, x);
		}
	}

	/**
	 * Holds the stream and length shared by the ASCII and binary variants; each subclass picks
	 * which PreparedStatement method receives them.
	 */
	static abstract class StreamParameter extends Parameter {

		//~ Instance fields ----------------------------------------------------

		public final InputStream x;

		public final int length;

		//~ Constructors -------------------------------------------------------

		public StreamParameter(InputStream x, int length) {
			this.x = x;
			this.length = length;
		}
	}

	static final class AStreamParameter extends StreamParameter {

		//~ Constructors -------------------------------------------------------

		public AStreamParameter(InputStream x, int length) {
			super(x, length);
		}

		//~ Methods ------------------------------------------------------------

		public void set(PreparedStatement ppStmt, int paramIdx)
		throws SQLException {
			// Only the stream reference is stored, so replaying the same container twice hands the
			// same InputStream object to the driver again.
			ppStmt.setAsciiStream(paramIdx, x, length);
		}
	}

	static final class BStreamParameter extends StreamParameter {

		//~ Constructors -------------------------------------------------------

		public BStreamParameter(InputStream x, int length) {
			super(x, length);
		}

		//~ Methods ------------------------------------------------------------

		public void set(PreparedStatement ppStmt, int paramIdx)
		throws SQLException {
			ppStmt.setBinaryStream(paramIdx, x, length);
		}
	}

	static final class TimeCalParameter extends Parameter {

		//~ Instance fields ----------------------------------------------------

		public final Time x;

		public final Calendar cal;

		//~ Constructors -------------------------------------------------------

		public TimeCalParameter(Time x, Calendar cal) {
			this.x = x;
			this.cal = cal;
		}

		//~ Methods ------------------------------------------------------------

		public void set(PreparedStatement ppStmt, int paramIdx)
		throws SQLException {
			// The calendar is forwarded with the time so the driver's conversion matches the
			// original setTime call.
			ppStmt.setTime(paramIdx, x, cal);
		}
	}

	static final class TimestampCalParameter extends Parameter {

		//~ Instance fields ----------------------------------------------------

		public final Timestamp x;

		public final Calendar cal;

		//~ Constructors -------------------------------------------------------

		public TimestampCalParameter(Timestamp x, Calendar cal) {
			this.x = x;
			this.cal = cal;
		}

		//~ Methods ------------------------------------------------------------

		public void set(PreparedStatement ppStmt, int paramIdx)
		throws SQLException {
			ppStmt.setTimestamp(paramIdx, x, cal);
		}
	}
}
