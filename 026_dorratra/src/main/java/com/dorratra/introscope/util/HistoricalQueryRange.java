/*
 * Models a time window for metric queries as two ends, each with a cookie that says how to read
 * its stored millisecond value: now, relative to the other end, relative to the present, absolute,
 * live, or recent history. Each range also carries a name key for localized labels and a sampling
 * frequency. Real epoch times exist only once computeActualStartTime and computeActualEndTime are
 * given a present time, so one relative range yields different windows at different moments. A
 * static initializer builds the preset ranges and an ordered list of their frequencies, and the
 * lookup methods use these to map an arbitrary range or frequency back onto a preset. Conversion
 * helpers freeze a relative range into an absolute one. The DOM form carries only the four cookie
 * and time fields, while externalization also carries the frequency, the name key and the lock
 * flag.
 */
package com.dorratra.introscope.util;

import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.event.EventMarker;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.xml.BadlyFormedXMLException;
import com.dorratra.util.xml.NodeListElementIterator;
import com.dorratra.util.xml.XMLAssistant;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Only setFrequencyLocked and readExternal change an instance after construction; every other
 * field is fixed by the constructors.
 */
public class HistoricalQueryRange implements Externalizable {

	private static final long serialVersionUID = -9004470242219710359L;

	// ----Begin static stuff ---------------------------------------------------------------------------------------------------------------------------------

	/**
	 * The end point of the time range is right now
	 */
	public static final int kTimeNow = 31;
	/**
	 * The time is relative to the other end of the range
	 */
	public static final int kTimeRelative = 32;
	/**
	 * The time is an absolute point in time.
	 */
	public static final int kTimeAbsolute = 33;
	
	/**
	 * The end of the range lies in the future (the range is live)
	 */
	public static final int kIntoTheFuture = 34;
	/**
	 * The start of the range is a fixed span of recent history before now
	 */
	public static final int kTimeNowWithLatestHistory = 35;
	
	/**
	 * The time is relative to the present time.
	 */
	public static final int kTimeRelativeToNow = 37;

	/**
	 * Default number of data points (also used for frequency calculations)!
	 */
	public static final int kDefaultDataPointCount = 60;

	/**
	 * Preset ranges built once in the static block; each getter below hands out the same shared
	 * instance rather than a copy.
	 */
	private static final HistoricalQueryRange sLast8Minutes;
	private static final HistoricalQueryRange sLast20Minutes;
	private static final HistoricalQueryRange sLast1Hour;
	private static final HistoricalQueryRange sLast2Hours;
	private static final HistoricalQueryRange sLast6Hours;
	private static final HistoricalQueryRange sLast12Hours;
	private static final HistoricalQueryRange sLast24Hours;
	private static final HistoricalQueryRange sLast60Hours;
	private static final HistoricalQueryRange sLast2Days;
	private static final HistoricalQueryRange sLast7Days;
	private static final HistoricalQueryRange sLast30Days;
	private static final HistoricalQueryRange sCustom8Minutes;
	private static final HistoricalQueryRange sAllTime;

	/**
	 * Live presets, whose end cookie kIntoTheFuture resolves to Long.MAX_VALUE; none of them is
	 * added to the default list.
	 */
	private static final HistoricalQueryRange sIntoTheFutureWithLastHistory;
	private static final HistoricalQueryRange s20MinutesIntoTheFuture;
	private static final HistoricalQueryRange sNowIntoTheFuture;

	/**
	 * Insertion order here is the order seen by getDefaultRanges, by lookupDefaultRange's duration
	 * search and by lookupDefaultRangeByNameKey, each of which returns the first match.
	 */
	private static final List<HistoricalQueryRange> sDefaultHistoricalQueryRanges = new LinkedList<HistoricalQueryRange>();
	/**
	 * A LinkedHashSet drops a preset frequency equal to one already added and keeps
	 * first-insertion order.
	 */
	private static final Set<Frequency> sDefaultFrequenciesSet = new LinkedHashSet<Frequency>();
	/**
	 * Indexed copy of the set, filled at the end of the static block, so lookupDefaultFrequency
	 * can walk it by position.
	 */
	private static final List<Frequency> sDefaultFrequencies;

	static {
		// Presets are built with sanitizeNames false because getProperNameKey compares against
		// these same static fields, which are still unassigned here. The offset -495000 ms puts
		// the start 8 minutes 15 seconds before the resolved end.
		sLast8Minutes = new HistoricalQueryRange(HistoricalQueryRange.kTimeRelative, -495000, HistoricalQueryRange.kTimeNow, 0,
				"HistoricalMetricController8MinutesMenuItemName", false);
		sDefaultHistoricalQueryRanges.add(sLast8Minutes);
		sDefaultFrequenciesSet.add(sLast8Minutes.getFrequency());
		sLast20Minutes = new HistoricalQueryRange(HistoricalQueryRange.kTimeRelative, -1200000, HistoricalQueryRange.kTimeNow, 0,
				"HistoricalMetricController20MinutesMenuItemName", false);
		sDefaultHistoricalQueryRanges.add(sLast20Minutes);
		sDefaultFrequenciesSet.add(sLast20Minutes.getFrequency());
		sLast1Hour = new HistoricalQueryRange(HistoricalQueryRange.kTimeRelative, -3600000, HistoricalQueryRange.kTimeNow, 0,
				"HistoricalMetricControllerHourMenuItemName", false);
		sDefaultHistoricalQueryRanges.add(sLast1Hour);
		sDefaultFrequenciesSet.add(sLast1Hour.getFrequency());
		sLast2Hours = new HistoricalQueryRange(HistoricalQueryRange.kTimeRelative, -7200000, HistoricalQueryRange.kTimeNow, 0,
				"HistoricalMetricController2HoursMenuItemName", false);
		sDefaultHistoricalQueryRanges.add(sLast2Hours);
		sDefaultFrequenciesSet.add(sLast2Hours.getFrequency());
		sLast6Hours = new HistoricalQueryRange(HistoricalQueryRange.kTimeRelative, -21600000, HistoricalQueryRange.kTimeNow, 0,
				"HistoricalMetricController6HoursMenuItemName", false);
		sDefaultHistoricalQueryRanges.add(sLast6Hours);
		sDefaultFrequenciesSet.add(sLast6Hours.getFrequency());
		sLast12Hours = new HistoricalQueryRange(HistoricalQueryRange.kTimeRelative, -43200000, HistoricalQueryRange.kTimeNow, 0,
				"HistoricalMetricController12HoursMenuItemName", false);
		sDefaultHistoricalQueryRanges.add(sLast12Hours);
		sDefaultFrequenciesSet.add(sLast12Hours.getFrequency());
		sLast24Hours = new HistoricalQueryRange(HistoricalQueryRange.kTimeRelative, -86400000, HistoricalQueryRange.kTimeNow, 0,
				"HistoricalMetricController24HoursMenuItemName", false);
		sDefaultHistoricalQueryRanges.add(sLast24Hours);
		sDefaultFrequenciesSet.add(sLast24Hours.getFrequency());
		// 2 Days is added before 60 Hours, so lists and first-match searches reach it earlier.
		sLast2Days = new HistoricalQueryRange(HistoricalQueryRange.kTimeRelative, -172800000, HistoricalQueryRange.kTimeNow, 0,
				"HistoricalMetricController2DaysDataMenuItemName", false);
		sDefaultHistoricalQueryRanges.add(sLast2Days);
		sDefaultFrequenciesSet.add(sLast2Days.getFrequency());
		sLast60Hours = new HistoricalQueryRange(HistoricalQueryRange.kTimeRelative, -216000000, HistoricalQueryRange.kTimeNow, 0,
				"HistoricalMetricController60HoursMenuItemName", false);
		sDefaultHistoricalQueryRanges.add(sLast60Hours);
		sDefaultFrequenciesSet.add(sLast60Hours.getFrequency());
		sLast7Days = new HistoricalQueryRange(HistoricalQueryRange.kTimeRelative, -604800000, HistoricalQueryRange.kTimeNow, 0,
				"HistoricalMetricController7DaysDataMenuItemName", false);
		sDefaultHistoricalQueryRanges.add(sLast7Days);
		sDefaultFrequenciesSet.add(sLast7Days.getFrequency());
		sLast30Days = new HistoricalQueryRange(HistoricalQueryRange.kTimeRelative, -2592000000L, HistoricalQueryRange.kTimeNow, 0,
				"HistoricalMetricControllerLast30DaysMenuItemName", false);
		sDefaultHistoricalQueryRanges.add(sLast30Days);
		sDefaultFrequenciesSet.add(sLast30Days.getFrequency());

		// A start of 0 with kTimeAbsolute is the epoch, and truncateToSeconds keeps 0 unchanged.
		// This path sanitizes the name key, but the cookies match no preset and are not both
		// absolute, so the default key stays.
		sAllTime = new HistoricalQueryRange(HistoricalQueryRange.kTimeAbsolute, 0,
				HistoricalQueryRange.kTimeNow, 0, Frequency.kDefaultSystemFrequency);

		// This preset is not in the default list; lookupDefaultRange returns it for custom ranges
		// and as its fallback. The -495000 offset is never used when resolving, because
		// kTimeNowWithLatestHistory ignores the stored start.
		sCustom8Minutes = new HistoricalQueryRange(HistoricalQueryRange.kTimeNowWithLatestHistory, -495000, HistoricalQueryRange.kTimeNow, 0,
				"HistoricalMetricControllerCustomRangeNoDotsMenuItemName",false);
		// Resolves to the truncated present minus 480000 ms, with no end.
		sIntoTheFutureWithLastHistory =  new HistoricalQueryRange(HistoricalQueryRange.kTimeNowWithLatestHistory, 0, HistoricalQueryRange.kIntoTheFuture, 0, Frequency.kDefaultSystemFrequency);
		sNowIntoTheFuture =  new HistoricalQueryRange(HistoricalQueryRange.kTimeNow, 0, HistoricalQueryRange.kIntoTheFuture, 0, Frequency.kDefaultSystemFrequency);

		// Starts 1200000 ms before the untruncated present and has no end.
		s20MinutesIntoTheFuture =  new HistoricalQueryRange(HistoricalQueryRange.kTimeRelativeToNow, -1200000, HistoricalQueryRange.kIntoTheFuture, 0, Frequency.kDefaultSystemFrequency);

		// Copied last, after every preset has added its frequency to the set.
		sDefaultFrequencies = new LinkedList<Frequency>(sDefaultFrequenciesSet);
	}

	public static HistoricalQueryRange getLast8Minutes() {
		return sLast8Minutes;
	}

	public static HistoricalQueryRange getLast20Minutes() {
		return sLast20Minutes;
	}

	public static HistoricalQueryRange getLast1Hour() {
		return sLast1Hour;
	}

	public static HistoricalQueryRange getLast2Hours() {
		return sLast2Hours;
	}

	public static HistoricalQueryRange getLast6Hours() {
		return sLast6Hours;
	}

	public static HistoricalQueryRange getLast12Hours() {
		return sLast12Hours;
	}

	public static HistoricalQueryRange getLast24Hours() {
		return sLast24Hours;
	}

	public static HistoricalQueryRange getLast60Hours() {
		return sLast60Hours;
	}

	public static HistoricalQueryRange getLast2Days() {
		return sLast2Days;
	}

	public static HistoricalQueryRange getLast7Days() {
		return sLast7Days;
	}

	public static HistoricalQueryRange getLast30Days() {
		return sLast30Days;
	}

	public static HistoricalQueryRange getAllTime() {
		return sAllTime;
	}

	public static HistoricalQueryRange getCustom8Minutes() {
		return sCustom8Minutes;
	}

	/**
	 * Both ends are absolute and truncated to whole seconds. Because both cookies are absolute,
	 * getProperNameKey swaps the default key for the custom-range key.
	 */
	public static HistoricalQueryRange getCustomHistoricalRange(Date startDate, Date endDate) {
		long startTime = startDate.getTime();
		long endTime = endDate.getTime();
		return new HistoricalQueryRange(HistoricalQueryRange.kTimeAbsolute, startTime, HistoricalQueryRange.kTimeAbsolute, endTime);
	}

	public static HistoricalQueryRange getIntoTheFutureWithLastHistory() {
		return sIntoTheFutureWithLastHistory;
	}
	
	public static HistoricalQueryRange getNowIntoTheFuture() {
		return sNowIntoTheFuture;
	}
	
	public static HistoricalQueryRange get20MinutesIntoTheFuture() {
		return s20MinutesIntoTheFuture;
	}

	/**
	 * Returns the static list itself, so a caller that changes it changes every later lookup.
	 */
	public static List<HistoricalQueryRange> getDefaultRanges() {
		return sDefaultHistoricalQueryRanges;
	}

	/**
	 * Returns the static list itself, as getDefaultRanges does.
	 */
	public static Collection<Frequency> getDefaultFrequencies() {
		return sDefaultFrequencies;
	}

	/**
	 * Maps any range onto a preset, trying the tests in a fixed order. A custom name key gives
	 * sCustom8Minutes, and a range equal to a preset is returned itself. A live range gives the
	 * live preset. Otherwise the first preset whose resolved span equals the range's span is
	 * returned, and sCustom8Minutes when none does.
	 */
	public static HistoricalQueryRange lookupDefaultRange(HistoricalQueryRange range) {
		if (range.isCustomRange()) {
			return sCustom8Minutes;
		}
		// contains uses equals, so frequency, lock flag and name key must also match for this
		// shortcut to apply.
		if (sDefaultHistoricalQueryRanges.contains(range)) {
			return range;
		}
		// This test comes before the duration step, where a live end of Long.MAX_VALUE would give
		// a span that no preset has.
		if(range.isLive()){
			return getIntoTheFutureWithLastHistory();
		}
		// One present time is shared so both spans are measured at the same instant. For example,
		// an absolute range from 1000000 to 4600000 spans 3600000 ms and matches sLast1Hour.
		final long present = MasterClock.currentTimeMillis();
		long durationMillis = range.computeActualEndTime(present) - range.computeActualStartTime(present);
		Iterator it = sDefaultHistoricalQueryRanges.iterator();
		while (it.hasNext()) {
			HistoricalQueryRange defaultRange = (HistoricalQueryRange) it.next();
			long defaultDurationMillis = defaultRange.computeActualEndTime(present) - defaultRange.computeActualStartTime(present);
			if (defaultDurationMillis == durationMillis) {
				return defaultRange;
			}
		}
		// Reached when no preset span matches; for example, an 8-minute absolute span of 480000 ms
		// misses sLast8Minutes, whose span is 495000 ms.
		return sCustom8Minutes;
	}
	/**
	 * 
	 * @param historicalRangeNameKey the name (as returned by {@link #getDurationMinutes()}) of the default range
	 * @return the corresponding default range if it exists, or <code>null</code> else.
	 */
	public static HistoricalQueryRange lookupDefaultRangeByNameKey(String historicalRangeNameKey) {
		// Matches on whole minutes of the stored span, not on name text. sLast8Minutes gives (0 -
		// (-495000)) / 60000 = 8, so the key "8" finds it. A key naming no preset leaves result
		// null.
		final List<HistoricalQueryRange> defaultRanges = HistoricalQueryRange.getDefaultRanges();
		HistoricalQueryRange result = null;
		for (Iterator<HistoricalQueryRange> iterator = defaultRanges.listIterator(); iterator.hasNext();) {
			HistoricalQueryRange range = iterator.next();
			if(String.valueOf(range.getDurationMinutes()).equals(historicalRangeNameKey)) {
				result = range;
				break;
			}
		}
		return result;
	}

	/**
	 * An exact match among the defaults is returned as passed; otherwise a default with the same
	 * period in whole seconds is returned, and null when none has it.
	 */
	public static Frequency lookupDefaultFrequency(Frequency frequency) {
		if (sDefaultFrequencies.contains(frequency)) {
			return frequency;
		}
		// The cast drops any fractional second, so the comparison is by whole seconds only.
		int frequencyPeriod = (int) frequency.getPeriodInSeconds();
		// walk backwards
		for (int i = sDefaultFrequencies.size(); i > 0; i--) {
			// The walk runs from the last entry down, so if several defaults share a period in
			// seconds, the one added latest wins.
			Frequency checkFrequency = (Frequency) sDefaultFrequencies.get(i - 1);
			int defaultFrequencyPeriod = (int) checkFrequency.getPeriodInSeconds();
			if (frequencyPeriod == defaultFrequencyPeriod) {
				return checkFrequency;
			}
		}
		return null;
	}

	/**
	 * Turns a preset into an absolute window of the same nominal length ending at the marker's
	 * timestamp, with its own name key and unsanitized. The 8-minute case spans 480000 ms, not the
	 * preset's 495000 ms. A range that equals no preset is returned unchanged.
	 */
	public static HistoricalQueryRange getHistoricalQueryRangeForEventMarker(HistoricalQueryRange currentHistoricalRange, EventMarker eventMarker) {

		// equals also compares frequency, lock flag and name key, so a preset copy that differs in
		// any of these falls through to the final return.
		if (sLast8Minutes.equals(currentHistoricalRange)) {
			return new HistoricalQueryRange(kTimeAbsolute, eventMarker.getEventTimestamp() - (1000l * 60l * 8l), kTimeAbsolute,
					eventMarker.getEventTimestamp(), "HistoricalMetricControllerLast8MinutesMenuItemName",false);
		} else if (sLast20Minutes.equals(currentHistoricalRange)) {
			return new HistoricalQueryRange(kTimeAbsolute, eventMarker.getEventTimestamp() - (1000l * 60l * 20l), kTimeAbsolute,
					eventMarker.getEventTimestamp(), "HistoricalMetricControllerLast20MinutesMenuItemName",false);
		} else if (sLast1Hour.equals(currentHistoricalRange)) {
			return new HistoricalQueryRange(kTimeAbsolute, eventMarker.getEventTimestamp() - (1000l * 60l * 60l), kTimeAbsolute,
					eventMarker.getEventTimestamp(), "HistoricalMetricControllerLastHourMenuItemName",false);
		} else if (sLast2Hours.equals(currentHistoricalRange)) {
			return new HistoricalQueryRange(kTimeAbsolute, eventMarker.getEventTimestamp() - (1000l * 60l * 60l * 2l), kTimeAbsolute,
					eventMarker.getEventTimestamp(), "HistoricalMetricControllerLast2HoursMenuItemName",false);
		} else if (sLast6Hours.equals(currentHistoricalRange)) {
			return new HistoricalQueryRange(kTimeAbsolute, eventMarker.getEventTimestamp() - (1000l * 60l * 60l * 6l), kTimeAbsolute,
					eventMarker.getEventTimestamp(), "HistoricalMetricControllerLast6HoursMenuItemName",false);
		} else if (sLast12Hours.equals(currentHistoricalRange)) {
			return new HistoricalQueryRange(kTimeAbsolute, eventMarker.getEventTimestamp() - (1000l * 60l * 60l * 12l), kTimeAbsolute,
					eventMarker.getEventTimestamp(), "HistoricalMetricControllerLast12HoursMenuItemName",false);
		} else if (sLast24Hours.equals(currentHistoricalRange)) {
			return new HistoricalQueryRange(kTimeAbsolute, eventMarker.getEventTimestamp() - (1000l * 60l * 60l * 24l), kTimeAbsolute,
					eventMarker.getEventTimestamp(), "HistoricalMetricControllerLast24HoursMenuItemName",false);
		} else if (sLast2Days.equals(currentHistoricalRange)) {
			return new HistoricalQueryRange(kTimeAbsolute, eventMarker.getEventTimestamp() - (1000l * 60l * 60l * 24l * 2l), kTimeAbsolute,
					eventMarker.getEventTimestamp(), "HistoricalMetricControllerLast2DaysMenuItemName",false);
		} else if (sLast60Hours.equals(currentHistoricalRange)) {
			return new HistoricalQueryRange(kTimeAbsolute, eventMarker.getEventTimestamp() - (1000l * 60l * 60l * 60l), kTimeAbsolute,
					eventMarker.getEventTimestamp(), "HistoricalMetricControllerLast60HoursMenuItemName",false);
		} else if (sLast7Days.equals(currentHistoricalRange)) {
			return new HistoricalQueryRange(kTimeAbsolute, eventMarker.getEventTimestamp() - (1000l * 60l * 60l * 24l * 7l), kTimeAbsolute,
					eventMarker.getEventTimestamp(), "HistoricalMetricControllerLast7DaysDataMenuItemName",false);
		} else if (sLast30Days.equals(currentHistoricalRange)) {
			return new HistoricalQueryRange(kTimeAbsolute, eventMarker.getEventTimestamp() - (1000l * 60l * 60l * 24l * 30l), kTimeAbsolute,
					eventMarker.getEventTimestamp(), "HistoricalMetricControllerLast30DaysMenuItemName",false);
		}
		return currentHistoricalRange;
	}

	// ----End static stuff ---------------------------------------------------------------------------------------------------------------------------------

	private int fStartTimeCookie;
	/**
	 * Holds an epoch time, an offset or an ignored value, according to fStartTimeCookie; stored
	 * truncated to whole seconds by the constructors.
	 */
	private long fStartTime;
	private int fEndTimeCookie;
	/**
	 * Read according to fEndTimeCookie; under kTimeNow it is ignored by computeActualEndTime.
	 */
	private long fEndTime;

	/**
	 * Localization key, and also the marker isCustomRange tests for.
	 */
	private String				fNameKey;
	
	private Frequency					fFrequency;
	/**
	 * Starts false in every constructor, the copy constructors included; only setFrequencyLocked
	 * and readExternal set it.
	 */
	private boolean						fFrequencyLocked;

	/**
	 *
	 * Main constructor!
	 *
	 * @param frequency the frequency to use, or null to compute one from the time range
	 */
	public HistoricalQueryRange(int startTimeCookie, long startTime, int endTimeCookie, long endTime, String nameKey, boolean sanitizeNames, Frequency frequency) {
		super();

		fStartTimeCookie = startTimeCookie;
		fStartTime = truncateToSeconds(startTime);
		fEndTimeCookie = endTimeCookie;
		fEndTime = truncateToSeconds(endTime);

		// getProperNameKey runs here, before fFrequency is assigned, and compares this object with
		// the presets through equals, so the field order in this constructor affects which key is
		// chosen.
		fNameKey = sanitizeNames ? getProperNameKey(nameKey) : nameKey;
		
		// A null frequency is computed from startTime and endTime as passed, with
		// kDefaultDataPointCount points. For relative cookies these are offsets rather than epoch
		// times, such as -1200000 and 0 for the 20-minute preset.
		if (frequency == null) {
			frequency = Frequency.computeFrequencyForTimeRange(startTime, endTime, kDefaultDataPointCount);
		}
		fFrequency = frequency;
	}
	
	/**
	 *
	 * Constructor computing the frequency from the time range
	 */
	public HistoricalQueryRange(int startTimeCookie, long startTime, int endTimeCookie, long endTime, String nameKey, boolean sanitizeNames) {
		this(startTimeCookie, startTime, endTimeCookie, endTime, nameKey, sanitizeNames,null);
	}
	
	/**
	 *
	 * Private constructor taking an explicit frequency; the name key is sanitized.
	 *
	 * @param frequency 
	 */
	private HistoricalQueryRange(int startTimeCookie, long startTime, int endTimeCookie, long endTime, Frequency frequency, String nameKey) {	
		// Reorders the parameters so the frequency comes before the name key, and always sanitizes
		// the name.
		this(startTimeCookie, startTime, endTimeCookie, endTime, nameKey, true, frequency);
	}
	/**
	 * The ends are truncated here and again in the main constructor; truncating twice gives the
	 * same value.
	 */
	public HistoricalQueryRange(int startTimeCookie, long startTime, int endTimeCookie, long endTime, String nameKey) {
		this(startTimeCookie, truncateToSeconds(startTime), endTimeCookie, truncateToSeconds(endTime), nameKey, true);
	}

	/**
	 * Uses the default-range name key, which getProperNameKey may replace, and computes the
	 * frequency from the range.
	 */
	public HistoricalQueryRange(int startTimeCookie, long startTime, int endTimeCookie, long endTime) {
		this(startTimeCookie, truncateToSeconds(startTime), endTimeCookie, truncateToSeconds(endTime),"HistoricalMetricControllerDefaultRangeString");
	}

	public HistoricalQueryRange(int startTimeCookie, long startTime, int endTimeCookie, long endTime, Frequency frequency) {
		this(startTimeCookie, truncateToSeconds(startTime), endTimeCookie, truncateToSeconds(endTime), frequency,"HistoricalMetricControllerDefaultRangeString");
	}
	/**
	 * needed for externalization
	 */
	public HistoricalQueryRange() {
		// readExternal replaces the name key set here and the lock flag with those read.
		this(kTimeRelative, -1200000, kTimeNow, 0);
	}

	/**
	 * Copy constructor
	 * @param toClone
	 */
	public HistoricalQueryRange(HistoricalQueryRange toClone) {
		// Copies frequency and name key without sanitizing; the lock flag is not copied, so a copy
		// of a locked range is not equal to it.
		this(toClone.getStartCookie(), toClone.getStartTime(), toClone.getEndCookie(), toClone.getEndTime(), toClone.getNameKey(),false, toClone.getFrequency());
	}
	/**
	 * Copy constructor allowing to specify a differente frequency.
	 * @param toClone
	 */
	public HistoricalQueryRange(HistoricalQueryRange toClone, Frequency frequency) {
		this(toClone.getStartCookie(), toClone.getStartTime(), toClone.getEndCookie(), toClone.getEndTime(), toClone.getNameKey(),false, frequency);
	}

	/**
	 * Reads four child elements positionally, in the order doCreateDOMElement writes them. The
	 * frequency is recomputed and the name key comes from the default key after sanitizing, since
	 * neither is stored in the element.
	 */
	public static HistoricalQueryRange getHistoricalQueryRangeFromXMLElement(Element element) throws BadlyFormedXMLException {
		NodeListElementIterator it = new NodeListElementIterator(element);

		int startTimeCookie = XMLAssistant.parseDOMElementAsInteger(it.nextXMLElement(), "StartCookie");
		long startTime = XMLAssistant.parseDOMElementAsLong(it.nextXMLElement(), "StartTime");
		int endTimeCookie = XMLAssistant.parseDOMElementAsInteger(it.nextXMLElement(), "EndCookie");
		long endTime = XMLAssistant.parseDOMElementAsLong(it.nextXMLElement(), "EndTime");

		return new HistoricalQueryRange(startTimeCookie, startTime, endTimeCookie, endTime);
	}


	public String getLocalizedName(IStringLocalizer stringLocalizer) {
		return getLocalizedName(Locale.getDefault(), stringLocalizer);
	}


	/**
	 * The key is re-derived through getProperNameKey at call time, so a range with two absolute
	 * ends shows the custom-range label whatever fNameKey holds.
	 */
	public String getLocalizedName(Locale locale, IStringLocalizer stringLocalizer) {
		return stringLocalizer.IStringLocalizer_getLocalizedString(locale, getProperNameKey(fNameKey));
	}
	
	/**
	 * Unlike getLocalizedName, this uses fNameKey as stored and the localizer's locale-free
	 * lookup. The date is formatted with the default locale, medium date and long time.
	 */
	public String getLongLocalizedNameWithStartTime(IStringLocalizer stringLocalizer, long presentTimeMillis) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(stringLocalizer.IStringLocalizer_getLocalizedString("HistoricalMetricControllerTimeRangeLabel"));
		buffer.append(" ");
		buffer.append(stringLocalizer.IStringLocalizer_getLocalizedString(fNameKey));
		buffer.append("    ");
		buffer.append(stringLocalizer.IStringLocalizer_getLocalizedString("HistoricalMetricControllerStartingLabel"));
		buffer.append(" ");
		Date time = new Date(computeActualStartTime(presentTimeMillis));
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
		
		buffer.append(dateFormat.format(time));
		return buffer.toString();
	}
	
	/**
	 * Same layout as getLongLocalizedNameWithStartTime, but it shows the resolved end, which for a
	 * live range is the date of Long.MAX_VALUE.
	 */
	public String getLongLocalizedNameWithEndTime(IStringLocalizer stringLocalizer, long presentTimeMillis) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(stringLocalizer.IStringLocalizer_getLocalizedString("HistoricalMetricControllerTimeRangeLabel"));
		buffer.append(" ");
		buffer.append(stringLocalizer.IStringLocalizer_getLocalizedString(fNameKey));
		buffer.append("    ");
		buffer.append(stringLocalizer.IStringLocalizer_getLocalizedString("HistoricalMetricControllerEndingLabel"));
		buffer.append(" ");
		Date time = new Date(computeActualEndTime(presentTimeMillis));
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
		
		buffer.append(dateFormat.format(time));
		return buffer.toString();
	}
	
	public int getStartCookie() {
	    return fStartTimeCookie;
	}
	
	public long getStartTime() {
	    return fStartTime;
	}
	
	public int getEndCookie() {
	    return fEndTimeCookie;
	}
	
	public long getEndTime() {
	    return fEndTime;
	}

	public Frequency getFrequency() {
	    return fFrequency;
	}

	/**
	 * Resolves the start against a given present time. For sLast1Hour at present 10000500, the end
	 * truncates to 10000000 and the start is 10000000 - 3600000 = 6400000.
	 */
	public long computeActualStartTime(long presentTimeMillis) {
	    long result;
	    switch(fStartTimeCookie) {
	        case kTimeNow:
	        	// A non-zero stored start is used as given; only 0 means the truncated present.
	        	result = fStartTime != 0 ? fStartTime : truncateToSeconds(presentTimeMillis);
	            break;
	        case kTimeRelative:
	            // Resolves through the end, so the end cookie must not also be kTimeRelative, or
	            // each side would keep asking the other.
	            result = computeActualEndTime(presentTimeMillis) + fStartTime;
	            break;
	        case kTimeRelativeToNow:
	            // Unlike kTimeNow, the present is not truncated here, so the start may carry
	            // milliseconds.
	            result = presentTimeMillis + fStartTime;
	            break;
	        case kTimeAbsolute:
	            result = fStartTime;
	            break;
	        // The stored start value plays no part in this case.
	        case kTimeNowWithLatestHistory:
	        	// eight minutes of recent history
	        	result = truncateToSeconds(presentTimeMillis) - 8L * 60 * 1000;
	        	break;
	        default:
	            // Any other cookie, kIntoTheFuture included, resolves the start to 0.
	            result = 0;
	            break;
	    }
	    return result;
	}
	
	/**
	 * Resolves the end against the given present time; the cases mirror computeActualStartTime.
	 */
	public long computeActualEndTime(long presentTimeMillis) {
	    long result;
	    switch(fEndTimeCookie) {
	        case kTimeNow:
            	// The stored end is ignored here, so a value set through
            	// getLastNMinutesWithFrequencyAndEndTime does not move the resolved end.
            	result = truncateToSeconds(presentTimeMillis);
	            break;
	        case kTimeRelative:
	            // Start plus offset; the start cookie must not also be kTimeRelative, for the
	            // reason given in computeActualStartTime.
	            result = computeActualStartTime(presentTimeMillis) + fEndTime;
	            break;
	        case kTimeRelativeToNow:
	        	result = presentTimeMillis + fEndTime;
	        	break;
	        case kTimeAbsolute:
	            result = fEndTime;
	            break;
	        case kIntoTheFuture:
	            // Live ranges have no end, so any span taken against it is near Long.MAX_VALUE.
	            result = Long.MAX_VALUE;
	            break;
	        case kTimeNowWithLatestHistory:
	        	Assertion.unimplemented();
	        	result = 0;
	            break;
	        default:
	            result = 0;
	            break;
	    }
	    return result;
	}

	/**
	 * Uses stored values, not resolved ones: sLast1Hour gives 0 - (-3600000) = 3600000, and an
	 * absolute range gives its true span.
	 */
	public long getDuration() {
		return getEndTime() - getStartTime();
	}
	
	/**
	 * Integer division truncates, so 495000 ms gives 8 minutes.
	 */
	public long getDurationMinutes() {
		return (getEndTime() - getStartTime()) / (60 * 1000);
	}
	
	/**
	 * Freezes a range at the given time. If both resolved ends equal the stored ones, the range is
	 * already absolute and the same instance is returned. Otherwise a new absolute range is built
	 * with the name key unsanitized and the frequency recomputed from the resolved times. For
	 * example, sLast1Hour at 7200000 becomes 3600000 to 7200000.
	 */
	public static HistoricalQueryRange convertRelativeQueryRangeToAbsolute(HistoricalQueryRange range, long actualPastTimeMillis ) {
		long actualStartTimeMillis = range.computeActualStartTime(actualPastTimeMillis);
		long actualEndTimeMillis = range.computeActualEndTime(actualPastTimeMillis);
		long timeInterval = actualEndTimeMillis - actualStartTimeMillis;

		HistoricalQueryRange absoluteRange =  range;
		if (actualStartTimeMillis != range.getStartTime() || actualEndTimeMillis != range.getEndTime()) {
			absoluteRange = new HistoricalQueryRange(HistoricalQueryRange.kTimeAbsolute, actualEndTimeMillis - timeInterval, HistoricalQueryRange.kTimeAbsolute, actualEndTimeMillis, range.getNameKey(),false);
		}
		return absoluteRange;
	}

	/**
	 * Same as the overload above, but a newly built range takes the given frequency instead of
	 * computing one; an unchanged range keeps its own frequency.
	 */
	public static HistoricalQueryRange convertRelativeQueryRangeToAbsolute(HistoricalQueryRange range, long actualPastTimeMillis, Frequency frequency ) {
		long actualStartTimeMillis = range.computeActualStartTime(actualPastTimeMillis);
		long actualEndTimeMillis = range.computeActualEndTime(actualPastTimeMillis);
		long timeInterval = actualEndTimeMillis - actualStartTimeMillis;

		HistoricalQueryRange absoluteRange =  range;
		if (actualStartTimeMillis != range.getStartTime() || actualEndTimeMillis != range.getEndTime()) {
			absoluteRange = new HistoricalQueryRange(HistoricalQueryRange.kTimeAbsolute, actualEndTimeMillis - timeInterval, HistoricalQueryRange.kTimeAbsolute, actualEndTimeMillis, range.getNameKey(),false, frequency);
		}
		return absoluteRange;
	}


	
	/**
	 * Takes the span from the relative range and places it so it ends where the current absolute
	 * range ends. When there is no current range, or the current range is live, it ends at the
	 * relative range's resolved end instead. For example, a 20-minute span with a current end of
	 * 5000000 gives 3800000 to 5000000.
	 */
	public static HistoricalQueryRange computeNewAbsoluteRange(String name, HistoricalQueryRange relativeQueryRangeTimed, HistoricalQueryRange currentAbsoluteRange, long presentTimeMillis) {
		long actualStartTimeMillis = relativeQueryRangeTimed.computeActualStartTime(presentTimeMillis);
		long actualEndTimeMillis = relativeQueryRangeTimed.computeActualEndTime(presentTimeMillis);
		long timeInterval = actualEndTimeMillis - actualStartTimeMillis;

		// keep the end of the current range unless there is none or it is live
		if (currentAbsoluteRange != null && !currentAbsoluteRange.isLive()) {
			actualEndTimeMillis = currentAbsoluteRange.computeActualEndTime(presentTimeMillis);
		}

		return new HistoricalQueryRange(HistoricalQueryRange.kTimeAbsolute, actualEndTimeMillis - timeInterval, HistoricalQueryRange.kTimeAbsolute,actualEndTimeMillis, name, false);
	}
	
	/**
	 * Same as the overload above, with the given frequency set on the result.
	 */
	public static HistoricalQueryRange computeNewAbsoluteRange(String name, HistoricalQueryRange relativeQueryRangeTimed, HistoricalQueryRange currentAbsoluteRange, long presentTimeMillis, Frequency frequency) {
		long actualStartTimeMillis = relativeQueryRangeTimed.computeActualStartTime(presentTimeMillis);
		long actualEndTimeMillis = relativeQueryRangeTimed.computeActualEndTime(presentTimeMillis);
		long timeInterval = actualEndTimeMillis - actualStartTimeMillis;

		// keep the end of the current range unless there is none or it is live
		if (currentAbsoluteRange != null && !currentAbsoluteRange.isLive()) {
			actualEndTimeMillis = currentAbsoluteRange.computeActualEndTime(presentTimeMillis);
		}

		return new HistoricalQueryRange(HistoricalQueryRange.kTimeAbsolute, actualEndTimeMillis - timeInterval, HistoricalQueryRange.kTimeAbsolute,actualEndTimeMillis, name, false, frequency);
	}

	/**
	 * return true if the time range end is into the future
	 */
	public boolean isLive() {
		// Only the end cookie decides; a start cookie of any kind does not make a range live.
		if(getEndCookie() == HistoricalQueryRange.kIntoTheFuture) {
			return true;
		}
		return false;
	}

	/**
	 *
	 * @return true if the time range is absolute (relative to the epoch)
	 */
	public boolean isAbsolute() {
		// Any end cookie other than kTimeNow counts as absolute here, including kIntoTheFuture and
		// kTimeRelative.
		if(getEndCookie() != HistoricalQueryRange.kTimeNow) {
			return true;
		}
		return false;
	}
	public boolean isCustomRange(){
		// Compared without regard to case; lookupDefaultRange uses this test before anything else.
		return "HistoricalMetricControllerCustomRangeNoDotsMenuItemName".equalsIgnoreCase(getNameKey());
	}

	/**
	 * Goes through the copy constructor, so the clone's lock flag is always false.
	 */
	public Object clone() {
		return new HistoricalQueryRange(this);
	}

	/**
	 * Compares every field, with frequency and lock flag included, so two ranges covering the same
	 * times differ if either of these differs.
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (!(other instanceof HistoricalQueryRange)) {
			return false;
		}

		HistoricalQueryRange otherHistoricalQueryRange = (HistoricalQueryRange) other;
		if (otherHistoricalQueryRange.fStartTimeCookie != fStartTimeCookie) {
			return false;
		}
		if (otherHistoricalQueryRange.fStartTime != fStartTime) {
			return false;
		}
		if (otherHistoricalQueryRange.fEndTimeCookie != fEndTimeCookie) {
			return false;
		}
		if (otherHistoricalQueryRange.fEndTime != fEndTime) {
			return false;
		}
		// The other range's frequency is dereferenced, so both frequencies are expected to be set.
		if (!otherHistoricalQueryRange.fFrequency.equals(fFrequency)) {
			return false;
		}
		// The negation binds to the other flag first, so this is true exactly when the two lock
		// flags differ.
		if (!otherHistoricalQueryRange.fFrequencyLocked==fFrequencyLocked) {
			return false;
		}
		// Covers the same reference and the case where both keys are null.
		if (otherHistoricalQueryRange.fNameKey == fNameKey) {
			return true;
		}
		if (otherHistoricalQueryRange.fNameKey == null || !otherHistoricalQueryRange.fNameKey.equals(fNameKey)) {
			return false;
		}
		return true;
	}

	/**
	 * Folds in the same seven fields equals compares, so equal ranges hash alike; the two must
	 * change together.
	 */
	public int hashCode() {
		int result = 17;
		result = HashCodeUtils.accumulateHashCode(result, fStartTimeCookie);
		result = HashCodeUtils.accumulateHashCode(result, fStartTime);
		result = HashCodeUtils.accumulateHashCode(result, fEndTimeCookie);
		result = HashCodeUtils.accumulateHashCode(result, fEndTime);
		result = HashCodeUtils.accumulateHashCode(result, fFrequency);
		result = HashCodeUtils.accumulateHashCode(result, fFrequencyLocked);
		result = HashCodeUtils.accumulateHashCode(result, fNameKey);
		return result;
	}

	/**
	 * Writes only the cookies and stored times, so frequency, name key and lock flag are lost in
	 * this form. The child order is the order getHistoricalQueryRangeFromXMLElement reads back.
	 */
	public void doCreateDOMElement(Document doc, Element store_parent) throws TypeException, ConstructNotFoundException {
		Element HistoricalQueryRange_element = doc.createElement("HistoricalQueryRange");

		Element startCookie_element = XMLAssistant.createDOMElementForInteger(doc, "StartCookie", fStartTimeCookie);
		Element startTime_element = XMLAssistant.createDOMElementForLong(doc, "StartTime", fStartTime);
		Element endCookie_element = XMLAssistant.createDOMElementForInteger(doc, "EndCookie", fEndTimeCookie);
		Element endTime_element = XMLAssistant.createDOMElementForLong(doc, "EndTime", fEndTime);

		HistoricalQueryRange_element.appendChild(startCookie_element);
		HistoricalQueryRange_element.appendChild(startTime_element);
		HistoricalQueryRange_element.appendChild(endCookie_element);
		HistoricalQueryRange_element.appendChild(endTime_element);

		store_parent.appendChild(HistoricalQueryRange_element);
	}

	/**
	 * Omits the name key and lock flag, and dereferences the frequency.
	 */
	public String toString() {
		final String result = new StringBuilder().append(getClass().getName()).append(", start cookie: ").append(fStartTimeCookie).append(", start time: ").append(fStartTime).append(", end cookie: ").append(fEndTimeCookie)
				.append(", end time: ").append(fEndTime).append(", frequency: ").append(fFrequency.getPeriodInMilliseconds()).append("ms").toString();
		return result;
	}

	/**
	 * Drops the milliseconds by integer division: 1234567 becomes 1234000, and -1500 becomes -1000
	 * because division truncates toward zero. 0 is returned as is.
	 */
	public static long truncateToSeconds(long inputDate) {
		if(inputDate!=0){
			inputDate = (inputDate/1000)*1000;
		}
		return inputDate;
	}


	/**
	 * The write order must match readExternal field for field.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(fStartTimeCookie);
		out.writeLong(fStartTime);
		out.writeInt(fEndTimeCookie);
		out.writeLong(fEndTime);
		out.writeObject(fFrequency);
		out.writeObject(fNameKey);
		out.writeBoolean(fFrequencyLocked);
	}

	/**
	 * Overwrites all seven fields as written, without truncating or sanitizing, so the values set
	 * by the no-argument constructor are replaced.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		fStartTimeCookie = in.readInt();
		fStartTime = in.readLong();
		fEndTimeCookie = in.readInt();
		fEndTime = in.readLong();
		fFrequency = (Frequency) in.readObject();
		fNameKey = (String) in.readObject();
		fFrequencyLocked = in.readBoolean();
	}
	
	
	
	
	public String getNameKey() {
		return fNameKey;
	}
	
	/**
	 * Returns a preset's key when this range equals that preset in every compared field. Otherwise
	 * two absolute ends give the custom-range key, and anything else keeps the passed key. During
	 * construction this runs before the frequency is set.
	 */
	private String getProperNameKey(String defaultNameKey) {
		if(equals(sLast8Minutes)) {
			return sLast8Minutes.getNameKey();
		} else if(equals(sLast20Minutes)) {
			return sLast20Minutes.getNameKey();
		} else if(equals(sLast1Hour)) {
			return sLast1Hour.getNameKey();
		} else if(equals(sLast2Hours)) {
			return sLast2Hours.getNameKey();
		} else if(equals(sLast6Hours)) {
			return sLast6Hours.getNameKey();
		} else if(equals(sLast12Hours)) {
			return sLast12Hours.getNameKey();
		} else if(equals(sLast24Hours)) {
			return sLast24Hours.getNameKey();
		} else if(equals(sLast60Hours)) {
			return sLast60Hours.getNameKey();
		} else if(equals(sLast2Days)) {
			return sLast2Days.getNameKey();
		} else if(equals(sLast7Days)) {
			return sLast7Days.getNameKey();
		} else if(equals(sLast30Days)) {
			return sLast30Days.getNameKey();
		} else if(equals(sCustom8Minutes)) {
			return sCustom8Minutes.getNameKey();
		} else {
			// We known if start Time and end Time are set to kTimeAbsolute
			// we have a custom range (we get the range actual only with
			// computeActualStartTime method).
			if(fStartTimeCookie == kTimeAbsolute && fEndTimeCookie == kTimeAbsolute) {
				return "HistoricalMetricControllerCustomRangeNoDotsMenuItemName";
			}
			else {
				return defaultNameKey;
			}
		}
	}
	
	/**
	 * Same as getCustomHistoricalRange but from raw milliseconds; the name key becomes the
	 * custom-range key.
	 */
	public static HistoricalQueryRange createAbsoluteTimeRange(long startTimeMillis, long endTimeMillis) {
		return new HistoricalQueryRange(HistoricalQueryRange.kTimeAbsolute, startTimeMillis, HistoricalQueryRange.kTimeAbsolute, endTimeMillis);
	}
	
	public String debug_getNameKey() {
		return fNameKey;
	}

	/**
	 * The cast to long comes before the multiply so large counts do not overflow int; 40000
	 * minutes needs 2400000000 ms, more than int holds.
	 */
	public static HistoricalQueryRange getLastNMinutesWithDefaultFrequency(int minutes) {
		return new HistoricalQueryRange(kTimeRelative, (long)-minutes * 60 * 1000, kTimeNow, 0,  Frequency.kDefaultSystemFrequency);
	}
	public static HistoricalQueryRange getLastNMinutesWithFrequency(long minutes, Frequency frequency) {
		return new HistoricalQueryRange(kTimeRelative, -minutes * 60 * 1000, kTimeNow, 0,    frequency);
	}
	public static HistoricalQueryRange getLastNMinutesWithFrequencyAndEndTime(long minutes, Frequency frequency, long endTime) {
		// The end cookie is kTimeNow, so endTime affects only getDuration, equals, hashCode and
		// the stored form, not the resolved end.
		return new HistoricalQueryRange(kTimeRelative, -minutes * 60 * 1000, kTimeNow, endTime,    frequency);
	}
	public static HistoricalQueryRange getLastNMinutesWithFrequency(long minutes, Frequency frequency,String menuKey) {
		// Goes through the private constructor, so menuKey is sanitized and may be replaced by a
		// preset's key.
		return new HistoricalQueryRange(kTimeRelative, -minutes * 60 * 1000, kTimeNow, 0,    frequency,menuKey);
	}
	
	public static HistoricalQueryRange getLastNMinutesWithDefaultFrequency(long minutes,String keyName) {
		// The key is kept as given, without sanitizing, and the frequency is computed from the
		// offsets.
		return new HistoricalQueryRange(kTimeRelative, -minutes * 60 * 1000, kTimeNow, 0,   keyName, false);
	}
	
	public boolean isFrequencyLocked() {
		return fFrequencyLocked;
	}
	/**
	 * Changes equals and hashCode, so a range must not be mutated while it serves as a key in a
	 * hashed collection.
	 */
	public void setFrequencyLocked(boolean frequencyLocked) {
		this.fFrequencyLocked = frequencyLocked;
	}
}
