package com.dorratra.introscope.flatfile;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.KPersistenceConstants;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads metric entries from tabular flat file data.
 */
public final class FlatFileReader {
  /**
   * Whether or not a value is required for the next getXXX operation.
   */
  private static final boolean kValueRequired = true;

  /**
   * An empty field reads as null (0 for numbers, the current time for dates) instead of failing.
   */
  private static final boolean kValueOptional = false;

  /**
   * Whether or not the next getXXX operation will return the last field on this
   * line.
   */
  private static final boolean kIsLastField = true;

  /**
   * The field must end at a ',' separator; a line end there is an error.
   */
  private static final boolean kIsNotLastField = false;

  private final StreamTokenizer fTokenizer;
  private final DateFormat fDateFormat;

  /**
   * Constructs a new FlatFileReader object.
   * 
   * @param reader
   *            A reader to read from; must not be null.
   * @throws IOException
   *             If the format is inappropriate.
   */
  public FlatFileReader(Reader reader) throws IOException {
    // Must run before the tokenizer is built: the returned reader has already moved past the
    // header lines and may hold buffered data, so reading the original reader afterwards would
    // lose text.
    reader = readHeader(reader);
    fTokenizer = createTokenizer(reader);
    fDateFormat = createDateFormat();
  }

  /**
   * Reads the header information from the format.
   */
  private Reader readHeader(Reader reader) throws IOException {
    LineNumberReader lnr = new LineNumberReader(reader);
    // int version number
    String line = lnr.readLine(); // advance past version
    // blank string possible if read on nix-based system in windows or vice
    // versa
    if (line == null || line.trim().equals("")) {
      // An empty or missing first line is taken as a leftover line break, so one more line is
      // skipped to get past the version. On an empty stream nothing fails here; the first
      // readEntry then throws EOFException.
      lnr.readLine();
    }
    lnr.readLine(); // advance past column header
    return lnr;
  }

  private StreamTokenizer createTokenizer(Reader reader) throws IOException {
    StreamTokenizer tokenizer = new StreamTokenizer(reader);
    // Every character becomes part of a word, so numbers are never parsed by the tokenizer, and
    // spaces stay inside fields. For example, " 15" fails Integer.parseInt.
    tokenizer.ordinaryChars(0, 255);
    tokenizer.wordChars(0, 255);
    // Quoted fields may contain commas. The token type is then the quote character itself.
    tokenizer.quoteChar('"');
    tokenizer.quoteChar('\'');
    // Set after the word range so that ',' is returned alone as the field separator.
    tokenizer.ordinaryChar(',');
    tokenizer.ordinaryChar('\r'); // so we can escape it without pushing back
    tokenizer.ordinaryChar('\n'); // so we can escape it without pushing back
    return tokenizer;
  }

  private DateFormat createDateFormat() {
    // Locale.US makes month and day names parse the same on every machine. Times are read in this
    // JVM's default zone.
    SimpleDateFormat formatter = new SimpleDateFormat(Messages.getString("FlatFileReader.DateFormatString"), Locale.US); //$NON-NLS-1$
    formatter.setTimeZone(TimeZone.getDefault());
    return formatter;
  }

  private StreamTokenizer getTokenizer() {
    return fTokenizer;
  }

  private DateFormat getDateFormat() {
    return fDateFormat;
  }

  /**
   * Reads the next FlatFileEntry from this FlatFileReader object.
   * 
   * @return A FlatFileEntry object filled out with the next entry stored in
   *         this FlatFileReader; never null.
   * @throws BadlyFormedNameException
   *             If the data cannot be coerced to a valid AgentMetric.
   * @throws IOException
   *             If there is a high-level error while reading the data.
   * @throws NumberFormatException
   *             If the data fails to contain proper numeric entries.
   */
  public FlatFileEntry readEntry() throws BadlyFormedNameException, IOException, NumberFormatException {
    // The calls follow the column order, and each one also consumes its separator, so reordering
    // them misreads the rest of the line.
    AgentName agent = getAgent();
    String resource = getString(kValueOptional);
    String metricName = getString(kValueRequired);
    String recordType = getString();
    Frequency period = getPeriod();

    long expectedEndTimestamp = getTimestamp();
    long startTimestamp = getTimestamp();
    long endTimestamp = getTimestamp();
    long endTimestampNs = getLong();
    // The value type follows the timestamps but decides which value columns below must be filled.
    int metricType = getValueType();

    AgentMetric metric = getMetric(resource, metricName, metricType);

    ATimeslicedValue value = getValue(metric, startTimestamp, endTimestamp, endTimestampNs, metricType);

    return new FlatFileEntry(agent, metric, recordType, period, expectedEndTimestamp, value);
  }

  /**
   * Advances the tokenizer to the next token.
   * 
   * @param returnNullIfLastField
   *            Whether this is the last field on the line. If true, a line
   *            end finishes the field and a separator ',' is an error;
   *            otherwise a separator finishes the field and a line end is an
   *            error.
   * @return A String token; may be null if a separator or line end was read.
   * @throws IOException
   *             If end of stream is encountered.
   */
  private String getNextToken(boolean returnNullIfLastField) throws IOException {
    String result = null;
    StreamTokenizer tokenizer = getTokenizer();
    int token = tokenizer.nextToken();
    switch (token) {
    case StreamTokenizer.TT_EOF:
      throw new EOFException();
    case StreamTokenizer.TT_EOL:
    // TT_EOL is '\n', so both line-break characters arrive here. A directly following '\r' or '\n'
    // is swallowed, so "\r\n" counts as one line end. Any other token is pushed back so that the
    // next line starts with it.
    case '\r': {
        if (!returnNullIfLastField) {
          throw new IOException(Messages.getString("FlatFileReader.MissingFieldError_Log")); //$NON-NLS-1$
        }
        int nextToken = tokenizer.nextToken();
        if (nextToken != '\r' && nextToken != '\n') {
          tokenizer.pushBack();
        }
        break;
    }
    case ',':
      if (returnNullIfLastField) {
        throw new IOException(Messages.getString("FlatFileReader.ExtraSeparatorError_Log")); //$NON-NLS-1$
      }
      // A separator read first means the field was empty.
      result = null;
      break;
    case '\'':
    case '"':
    case StreamTokenizer.TT_WORD:
      result = tokenizer.sval;
      break;
    case StreamTokenizer.TT_NUMBER:
      result = String.valueOf(tokenizer.nval);
      break;
    default:
      result = String.valueOf((char)token);
      break;
    }
    return result;
  }

  /**
   * Advances the tokenizer to the next token and returns it.
   * 
   * @return A String token; never null.
   * @throws IOException
   *             If end of stream is encountered, or if there is no more data on
   *             this line, or if the value is missing.
   */
  private String getString() throws IOException {
    return getString(kValueRequired);

  }

  /**
   * Advances the tokenizer to the next token and returns it.
   * 
   * @param valueRequired
   *            Whether or not a value is required.
   * @return A String token; may be null if no value is required.
   * @throws IOException
   *             If end of stream is encountered, or if there is no more data on
   *             this line, or it a value is required but actually missing.
   */
  private String getString(boolean valueRequired) throws IOException {
    return getString(valueRequired, kIsNotLastField);
  }

  /**
   * Advances the tokenizer to the next token and returns it.
   * 
   * @param valueRequired
   *            Whether or not a value is required.
   * @param isLastField
   *            Whether or not this is the last field getting read.
   * @return A String token; may be null if no value is required.
   * @throws IOException
   *             If end of stream is encountered, or if there is no more data on
   *             this line, or if a value is required but actually missing, or
   *             if not enough separators are present.
   */
  private String getString(boolean valueRequired, boolean isLastField) throws IOException {
    // A field is a value token followed by its end. For "abc,", this call returns "abc" and the
    // next one reads the ',' and returns null. For an empty field, the separator is already
    // consumed by this call, so no second read is made.
    String result = getNextToken(isLastField);
    if (valueRequired && result == null) {
      throw new IOException(Messages.getString("FlatFileReader.MissingFieldError_Log")); //$NON-NLS-1$
    }
    if (result != null) {
      String token = getNextToken(isLastField);
      // Two value tokens in one field, such as abc"d", means a separator is missing.
      if (token != null) {
        throw new IOException(Messages.getString("FlatFileReader.MissingSeparatorError_Log")); //$NON-NLS-1$
      }
    }
    return result;
  }

  private AgentName getAgent() throws BadlyFormedNameException, IOException {
    String domain = getString(kValueRequired);
    String host = getString(kValueRequired);
    String process = getString(kValueRequired);
    String agentName = getString(kValueRequired);
    return AgentName.getAgentName(domain, host, process, agentName);
  }

  /**
   * Maps the persisted value type to the metric attribute type; unknown
   * value types are treated as integers.
   */
  private AgentMetric getMetric(String resource, String name, int metricType) throws BadlyFormedNameException, IOException {
    // Only persisted types 1, 2, 5 and 6 have their own attribute type. Anything else, including 3
    // and 4, gets the same one as type 1.
    int type;
    switch (metricType) {
    case 1:
      type = 257;
      break;
    case 2:
      type = 258;
      break;
    case 5:
      type = 4101;
      break;
    case 6:
      type = 2050;
      break;
    default:
      type = 257;
      break;
    }
    return AgentMetric.getAgentMetric(resource, name, type);
  }

  private Frequency getPeriod() throws IOException, NumberFormatException {
    int period = Integer.parseInt(getString(kValueRequired));

    return Frequency.getFrequencyInSeconds(period);
  }

  private long getTimestamp() throws IOException {
    return getDate(kValueRequired, kIsNotLastField).getTime();
  }

  private Date getTrailingDate(boolean isValueRequired) throws IOException {
    return getDate(isValueRequired, kIsLastField);
  }

  private Date getDate(boolean isValueRequired, boolean isLastField) throws IOException {
    String value = getString(isValueRequired, isLastField);
    // An absent optional date becomes the current time rather than null. parse returns null on
    // failure instead of throwing, and any text after a parsed date is ignored.
    Date result = (value == null) ? new Date() : getDateFormat().parse(value, new ParsePosition(0));
    if (result == null) {
      throw new IOException(Messages.getString("FlatFileReader.DateParseError_Log", value)); //$NON-NLS-1$
    }
    return result;
  }

  private long getLong() throws IOException, NumberFormatException {
    return getLong(kValueRequired);
  }

  private long getLong(boolean isValueRequired) throws IOException, NumberFormatException {
    String value = getString(isValueRequired);
    return (value == null) ? 0 : Long.parseLong(value);
  }

  private int getValueType() throws IOException {
    String value = getString(kValueRequired);
    int valueType = KPersistenceConstants.getValueTypeForString(value);

    // -1 marks a type name that getValueTypeForString does not recognise.
    if (valueType == -1) {
      throw new IOException(Messages.getString("FlatFileReader.ValueTypeError_Log", value)); //$NON-NLS-1$
    }
    return valueType;
  }

  private ATimeslicedValue getValue(AgentMetric metric, long startTimestamp, long endTimestamp, long endTimestampNs, int metricType)
      throws IOException {
    // value types: 1 integer, 2 long, 3 and 4 floating point, 5 string, 6 date
    boolean requireLongValues = metricType == 1
        || metricType == 2;
    boolean requireDoubleValues = metricType == 3
        || metricType == 4;
    boolean requireStringValue = metricType == 5;
    boolean requireDateValue = metricType == 6;

    long longValue = getLong(requireLongValues);
    long longMin = getLong(requireLongValues);
    long longMax = getLong(requireLongValues);
    double doubleValue = getDouble(requireDoubleValues);
    double doubleMin = getDouble(requireDoubleValues);
    double doubleMax = getDouble(requireDoubleValues);
    String stringValue = getString(requireStringValue);
    // The date is the last column, so it must end at a line break rather than a ','.
    Date dateValue = getTrailingDate(requireDateValue);

    ATimeslicedValue result = getTimeslicedValue(metric, startTimestamp, endTimestamp, endTimestampNs, metricType, longValue, longMin, longMax,
        doubleValue, doubleMin, doubleMax, stringValue, dateValue);

    return result;
  }

  private ATimeslicedValue getTimeslicedValue(AgentMetric metric, long startTimestamp, long endTimestamp, long endTimestampNs, int metricType,
      long longValue, long longMin, long longMax, double doubleValue, double doubleMin, double doubleMax, String stringValue, Date dateValue)
      throws IOException {
    ATimeslicedValue result = null;
    switch (metricType) {
    case 1:
      // Values outside the int range wrap when cast. For example, 2147483648 becomes -2147483648.
      result = new IntegerTimeslicedValue(metric.getAttributeType(), startTimestamp, endTimestamp, BlameStackSnapshot.kEmptyBlameStackSnapshot,
            endTimestampNs, false, (int)longValue, (int)longMin, (int)longMax);
      break;
    case 2:
      result = new LongTimeslicedValue(metric.getAttributeType(), startTimestamp, endTimestamp, BlameStackSnapshot.kEmptyBlameStackSnapshot,
            endTimestampNs, false, longValue, longMin, longMax);
      break;
    case 5:
      result = new StringTimeslicedValue(metric.getAttributeType(), startTimestamp, endTimestamp, BlameStackSnapshot.kEmptyBlameStackSnapshot,
            stringValue);
      break;
    case 6:
      // The date is stored as its millisecond value and used for value, min and max alike.
      result = new LongTimeslicedValue(metric.getAttributeType(), startTimestamp, endTimestamp, BlameStackSnapshot.kEmptyBlameStackSnapshot, endTimestampNs,
            false, dateValue.getTime(), dateValue.getTime(), dateValue.getTime());
      break;
    default:
      // Types 3 and 4 reach this point after their columns were read, so the whole line is
      // consumed before the error is thrown.
      throw new IOException(com.dorratra.introscope.em.client.properties.Messages.getString("FlatFileReader.UnsupportedValueTypeError_Log")); //$NON-NLS-1$
    }
    return result;
  }

  private double getDouble(boolean isValueRequired) throws IOException, NumberFormatException {
    String value = getString(isValueRequired);
    return (value == null) ? 0.0d : Double.parseDouble(value);
  }
}
