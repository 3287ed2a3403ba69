package com.dorratra.introscope.flatfile;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.Metric;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.KPersistenceConstants;
import com.dorratra.introscope.spec.server.RecordTypeMapper;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes metric values in a flat file format. This format has one metric value
 * on each line of the file.
 * 
 * <P>
 * 
 * <DT><B>Usage Notes:</B>
 * 
 * <DD> The RecordTypeMapper parameter to the constructor must be an initialized
 * RecordTypeMapper.
 */
public final class FlatFileWriter {

   private final RecordTypeMapper   fMapper;

   private final DateFormat         fDateFormat;

   private final char               fDelimiter;

   private boolean                  fWriteMetricType;

   private final Locale             fLocale;

   private boolean                  fWroteBOM;

   /**
    * 
    * @param mapper
    *           initialized mapper
    * @param delimiter
    *           delimiter character
    */
   public FlatFileWriter(RecordTypeMapper mapper, char delimiter, Locale locale, TimeZone timezone) {
      fLocale = locale;
      fMapper = mapper;
      fDelimiter = delimiter;
      fDateFormat = createDateFormat(timezone);
      fWroteBOM = false;
   }

   /**
    * Create writer for locale.
    * 
    * @param mapper
    *           initialized mapper
    */
   public FlatFileWriter(RecordTypeMapper mapper, Locale locale, TimeZone timezone) {

      fLocale = locale;
      fMapper = mapper;
      
      DecimalFormat fmt = (DecimalFormat)DecimalFormat.getInstance(locale);
      
      // For a locale whose decimal separator is a comma, such as Locale.GERMANY, the delimiter
      // becomes ';'. Otherwise it is ','.
      if (fmt.getDecimalFormatSymbols().getDecimalSeparator() == ',') {
         // Some locales use the comma as the decimal separator.
         // In those cases, we can't use
         // the comma as the delimiter.
         fDelimiter = ';';
      } else {
         fDelimiter = ',';
      }
      
      fDateFormat = createDateFormat(timezone);
      fWroteBOM = false;
   }   

   /**
    * Create writer which localizes messages using the system default locale.
    * 
    * @param mapper
    *           initialized mapper
    * @param delimiter
    *           delimiter character
    */
   public FlatFileWriter(RecordTypeMapper mapper, char delimiter, TimeZone timezone) {
      this(mapper, delimiter, Locale.getDefault(), timezone);
   }

   /**
    * Create writer which localizes messages using the locale parameter, and
    * uses the system default timezone.
    * 
    * @param mapper
    *           initialized mapper
    */
   public FlatFileWriter(RecordTypeMapper mapper, Locale locale) {
      this(mapper, locale, TimeZone.getDefault());
   }
   
   /**
    * Create writer which localizes messages using the default locale, and
    * specifies what timezone should be used to format values which represent
    * dates/times.
    * 
    * @param mapper
    *           initialized mapper
    * @param timezone
    *           default timezone
    */
   public FlatFileWriter(RecordTypeMapper mapper, TimeZone timezone) {
      this(mapper, Locale.getDefault(), timezone);
   }      

   /**
    * Create writer using default locale and default timezone.
    * 
    * @param mapper
    *           initialized mapper
    * @param delimiter
    *           delimiter character
    */
   public FlatFileWriter(RecordTypeMapper mapper, char delimiter) {
      this(mapper, delimiter, Locale.getDefault(), TimeZone.getDefault());
   }

   /**
    * Create writer using default locale and default timezone.
    * 
    * @param mapper
    *           initialized mapper
    */
   public FlatFileWriter(RecordTypeMapper mapper) {
      this(mapper, Locale.getDefault(), TimeZone.getDefault());
   }
   

   /**
    * The pattern comes from this writer's locale bundle, but the formatting symbols always come
    * from Locale.US. One SimpleDateFormat instance formats every timestamp and is not thread-safe,
    * so one writer should be used by one thread at a time.
    */
   private DateFormat createDateFormat(TimeZone timezone) {
      SimpleDateFormat formatter = new SimpleDateFormat(
            Messages.getString(fLocale, "FlatFileWriter.DateTimeFormat"), Locale.US); //$NON-NLS-1$

      formatter.setTimeZone(timezone);
      return formatter;
   }

   private RecordTypeMapper getRecordTypeMapper() {
      return fMapper;
   }

   private DateFormat getDateFormat() {
      return fDateFormat;
   }

   /**
    * Controls whether both the header and every row get a trailing metric type column.
    */
   public void setWriteMetricType(boolean writeMetricType) {
      fWriteMetricType = writeMetricType;
   }

   /**
    * Writes the byte order mark at most once per FlatFileWriter, not once per Writer. The first
    * writeHeader or writeEntry call writes it, and later calls skip it even when they are given a
    * different Writer.
    */
   private void writeBOM(Writer writer) throws IOException {

      if (fWroteBOM)
         return;

      // the following byte data represents the byte order markers for the UTF-8 encoding
      byte[] bytes = new byte[3];
      bytes[0] = (byte) 0xEF;
      bytes[1] = (byte) 0xBB;
      bytes[2] = (byte) 0xBF;
      // The three bytes decode to the single character U+FEFF. The Writer then encodes that
      // character with its own charset, so the output starts with EF BB BF only when the Writer
      // encodes as UTF-8.
      String utf8BOM = new String(bytes, "UTF-8");
      writer.write(utf8BOM);      
      fWroteBOM = true;
   }

   /**
    * Write the prefix line followed by the flat file header to writer.
    * 
    * @throws IOException
    */
   public void writeHeader(Writer writer, String prefix) throws IOException {
      
      writeBOM(writer);
      
      // The header has 21 columns, or 22 with the metric type. Header columns are separated by the
      // delimiter plus a space, while data rows use the delimiter alone.
      StringBuilder header = new StringBuilder();

      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderDomain"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderHost"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderProcess"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderAgent"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderResource"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderMetric"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderRecordType"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderPeriod"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderIntendedEnd"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderActualStart"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderActualEnd"));
      header.append(fDelimiter);
      header.append(' ');

      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderValueCount"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderValueType"));
      header.append(fDelimiter);
      header.append(' ');

      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderIntValue"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderIntMin"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderIntMax"));
      header.append(fDelimiter);
      header.append(' ');

      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderFloatValue"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderFloatMin"));
      header.append(fDelimiter);
      header.append(' ');
      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderFloatMax"));
      header.append(fDelimiter);
      header.append(' ');

      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderStringValue"));
      header.append(fDelimiter);
      header.append(' ');

      header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderDateValue"));

      // fWriteMetricType must be set before the header is written and left unchanged afterwards.
      // Otherwise rows will have a column count that differs from the header's.
      if (fWriteMetricType) {
         header.append(fDelimiter);
         header.append(' ');
         header.append(Messages.getString(fLocale, "FlatFileWriter.HeaderMetricType"));
      }

      // The prefix is written as its own line above the header, and it is not escaped.
      writer.write(prefix);
      writer.write(KPersistenceConstants.kLineSeparator);

      writer.write(header.toString());
      writer.write(KPersistenceConstants.kLineSeparator);
   }

   /**
    * Write multiple entries.
    * 
    * @throws IOException
    */
   public void writeEntries(Writer writer, FlatFileEntry[] entries) throws IOException {

      // Entries written here are not flushed, so the caller must flush the Writer. An empty array
      // writes nothing, not even the byte order mark.
      for (FlatFileEntry entry : entries) {
         writeEntry(writer, entry);
      }
   }

   /**
    * Write a single entry.
    * 
    * @throws IOException
    */
   public void writeEntry(Writer writer, FlatFileEntry entry) throws IOException {
      // Passes flush=false so that batch writes do not flush on every line. The six-argument
      // overload below flushes after each line.
      writeEntry(writer, entry.getExpectedEndTimestampInMillis(), entry.getFrequency(), entry.getAgent(), entry
            .getMetric(), entry.getValue(), false);
   }

   public void writeEntry(Writer writer, long expectedEndTimestampInMillis, Frequency frequency, AgentName process,
         AgentMetric metric, IMetricDataValue value) throws IOException {
      writeEntry(writer, expectedEndTimestampInMillis, frequency, process, metric, value, true);
   }

   /**
    * Write single metric value as line to writer.
    * 
    * @throws IOException
    */
   public void writeEntry(Writer writer, long expectedEndTimestampInMillis, Frequency frequency, AgentName process,
         AgentMetric metric, IMetricDataValue value, boolean flush) throws IOException {

      writeBOM(writer);

      // The record type lookup uses the full metric, meaning the agent name together with the
      // agent metric.
      Metric fullmetric = Metric.getMetric(process, metric);
      String recordType = getRecordTypeMapper().getRecordType(fullmetric);

      // Assemble the metadata about this metric value into the line.
      final StringBuilder buffer = new StringBuilder(512);

      buffer.append(mapString(process.getDomain()));
      buffer.append(fDelimiter);

      buffer.append(mapString(process.getHost()));
      buffer.append(fDelimiter);

      buffer.append(mapString(process.getProcess()));
      buffer.append(fDelimiter);

      buffer.append(mapString(process.getAgentName()));
      buffer.append(fDelimiter);

      // resource path
      buffer.append(mapString(metric.getAgentMetricPrefix().getPathURL()));
      buffer.append(fDelimiter);

      // metric name
      buffer.append(mapString(metric.getAttributeName()));
      buffer.append(fDelimiter);

      buffer.append(mapString(recordType));
      buffer.append(fDelimiter);
      // period in seconds
      buffer.append(Integer.toString(frequency.getPeriodInSeconds()));
      buffer.append(fDelimiter);

      // destination (expected end) timestamp
      buffer.append(getDateFormat().format(new Date(expectedEndTimestampInMillis)));
      buffer.append(fDelimiter);

      // actual start timestamp
      buffer.append(getDateFormat().format(new Date(value.getStartTimestampInMillis())));
      buffer.append(fDelimiter);

      // actual end timestamp
      buffer.append(getDateFormat().format(new Date(value.getStopTimestampInMillis())));

      // The type is taken from the metric's declared type, not from the runtime class of value. A
      // mismatch is expected to surface as IncompatibleTypesException from checkedCast.
      TypeInquisitor typeInfo = new TypeInquisitor(metric.getAttributeType());

      // number of reports
      buffer.append(fDelimiter);
      // This is the twelfth column. The value columns follow it, in the order given by the header.
      buffer.append(Long.toString(value.getDataPointCount()));      
      
      try {

         // Default to -1 for "not a valid scalar data type"
         int valueType = -1;

         long longValue = 0;
         long longMin = 0;
         long longMax = 0;

         // we don't have timesliced value types for double or float
         double doubleValue = 0.0;
         double doubleMin = 0.0;
         double doubleMax = 0.0;

         String stringValue = null;
         String dateValue = null;

         // Convert the data value into the correct scalar value string
         // Type codes: 1 int, 2 long, 3 float, 4 double, 5 string, 6 timestamp
         if (typeInfo.isString()) {
            valueType = 5;
            StringTimeslicedValue stringTimesliceValue = StringTimeslicedValue.checkedCast(value);
            stringValue = stringTimesliceValue.getString();
         } else if (typeInfo.isTimestamp()) {
            valueType = 6;
            // date fields are stored in the record as long integers
            LongTimeslicedValue longTimeslicedValue = LongTimeslicedValue.checkedCast(value);
            // The timestamp is written as formatted date text, not as the raw long, and only in
            // the date column.
            dateValue = getDateFormat().format(new Date(longTimeslicedValue.getValue()));
         } else if (typeInfo.isInteger()) {
            valueType = 1;
            IntegerTimeslicedValue integerTimeslicedValue = IntegerTimeslicedValue.checkedCast(value);
            longValue = integerTimeslicedValue.getValue();
            longMin = integerTimeslicedValue.getMinimum();
            longMax = integerTimeslicedValue.getMaximum();
         } else if (typeInfo.isLong()) {
            valueType = 2;
            LongTimeslicedValue longTimeslicedValue = LongTimeslicedValue.checkedCast(value);
            longValue = longTimeslicedValue.getValue();
            longMin = longTimeslicedValue.getMinimum();
            longMax = longTimeslicedValue.getMaximum();
         } else if (typeInfo.isFloat()) {
            Assertion.unimplemented("No float timesliced value defined"); //$NON-NLS-1$
         } else if (typeInfo.isDouble()) {
            Assertion.unimplemented("No double timesliced value defined"); //$NON-NLS-1$
         } else if (typeInfo.isBoolean()) {
            Assertion.unimplemented("No boolean timesliced value defined"); //$NON-NLS-1$
         } else {
            throw new IncompatibleTypesException("unknown timesliced value type"); //$NON-NLS-1$
         }

         // write data value type and data value to flat file
         buffer.append(fDelimiter);
         // The type name is looked up from the numeric code and may need escaping like any other
         // text field.
         buffer.append(mapString(KPersistenceConstants.getValueStringForType(valueType)));

         // int or long values
         if (valueType == 1 || valueType == 2) {
            buffer.append(fDelimiter);
            buffer.append(Long.toString(longValue));
            buffer.append(fDelimiter);
            buffer.append(Long.toString(longMin));
            buffer.append(fDelimiter);
            buffer.append(Long.toString(longMax));
         } else {
            // skip the long fields
            buffer.append(fDelimiter);
            buffer.append(fDelimiter);
            buffer.append(fDelimiter);
         }

         // float or double values
         if (valueType == 3 || valueType == 4) {
            buffer.append(fDelimiter);
            buffer.append(Double.toString(doubleValue));
            buffer.append(fDelimiter);
            buffer.append(Double.toString(doubleMin));
            buffer.append(fDelimiter);
            buffer.append(Double.toString(doubleMax));
         } else {
            buffer.append(fDelimiter);
            buffer.append(fDelimiter);
            buffer.append(fDelimiter);
         }

         // string values
         if (valueType == 5) {
            buffer.append(fDelimiter);
            buffer.append(mapString(stringValue));
         } else {
            buffer.append(fDelimiter);
         }

         // date values
         if (valueType == 6) {
            buffer.append(fDelimiter);
            buffer.append(dateValue);
         } else {
            buffer.append(fDelimiter);
         }

      }

      catch (IncompatibleTypesException e) {
         // leave all value fields empty
         buffer.append(fDelimiter);
         buffer.append(fDelimiter);
         buffer.append(fDelimiter);
         buffer.append(fDelimiter);
         buffer.append(fDelimiter);
         buffer.append(fDelimiter);
         buffer.append(fDelimiter);
         buffer.append(fDelimiter);
         buffer.append(fDelimiter);
      }

      // The metric type column is appended after the try/catch, so it is present even when the
      // value columns are empty.
      if (fWriteMetricType) {
         buffer.append(fDelimiter);
         buffer.append(Integer.toString(metric.getAttributeType()));
      }

      buffer.append(KPersistenceConstants.kLineSeparator);

      writer.write(buffer.toString());

      // Each line is written as a single write call, so a partly built line is never sent to the
      // Writer.
      if (flush) {
         writer.flush();
      }
   }

   /**
    * Mapping is required to escape values which are delimited by double quotes
    * and include double quote characters.
    */
   String mapString(String source) {
      // A null value becomes an empty field, not the text "null".
      if (source == null) {
         return "";
      }

      int indexOfQuote = source.indexOf('"');

      if (indexOfQuote != -1) {
         // According to the RFC 4180, any double quotes in the string must be
         // escaped by adding an extra
         // double quote.
         source = source.replace("\"", "\"\"");
      }

      // indexOfQuote was taken before the quotes were doubled, so it still tells whether the input
      // had a quote. Commas force quoting even when the delimiter is ';'. Example: a"b becomes
      // "a""b".
      if (indexOfQuote != -1 || source.indexOf(0x0D) != -1 || source.indexOf(0x0A) != -1 || source.indexOf(',') != -1
            || source.indexOf(fDelimiter) != -1) {
         source = '"' + source + '"';
      }

      return source;
   }

   /**
    * Close this writer, clearing the record type mapper's cache.
    */
   public void close() {
      // Does not close the Writer, which stays owned by the caller. The mapper passed to the
      // constructor has its cache cleared, which also affects any other user of that mapper.
      fMapper.clearCache();
   }
}
