package com.dorratra.introscope.spec.server.beans.appmap;

import com.dorratra.introscope.appmap.common.properties.Messages;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.TimeUnit;

/**
 * Describes a map query: a component specifier plus a time window that is either live or
 * historical.
 */
public class AppMapDataQuery implements IConstructorExternalizable {
	static final private long serialVersionUID = 1045250320158921230L;
	
    private final IEnterpriseComponentSpecifier fSpecifier;
	private final TimeRange fTimeRange;
	/**
	 * 24 × 60 × 60 × 1000 = 86400000 ms.
	 */
	private static final long kMillisInADay = 86400000;
	private boolean fLiveQuery = true; 
	
	/**
	 * Deserializing constructor; reads in writeExternal's order. fLiveQuery is not written, so a
	 * query read back here derives it from the time range's end cookie.
	 */
	public AppMapDataQuery(ObjectInput in) throws ClassNotFoundException, IOException {
		fSpecifier = (IEnterpriseComponentSpecifier) in.readObject();
		fTimeRange = (TimeRange) in.readObject();
		if(fTimeRange.fEndTimeCookie != TimeRange.kIntoTheFuture ) {
			fLiveQuery  = false;
		}
	}
	
	/**Instantiate a query.  Use AppMapDataQuery.createXXXQuery.
	 * 
	 * @param specifier
	 * @param timeRange
	 */
	private AppMapDataQuery(IEnterpriseComponentSpecifier specifier, TimeRange timeRange) {
        if (specifier == null && timeRange != null) {
            throw new IllegalArgumentException(Messages.getString("AppMapDataQuery.NullTimeRangeError_Log") +this);
        }
	    fSpecifier = specifier;
		fTimeRange = timeRange;
		// A query is live only when its end is kIntoTheFuture; both factories decide this.
		if(fTimeRange.fEndTimeCookie != TimeRange.kIntoTheFuture ) {
			fLiveQuery  = false;
		}
	}

	/**
     * Used for "Real-time" dynamic queries"
     * 
     * @param timeWindow Time duration in the past (from now) which we should get the data for.
     * @param timeUnit Measurement unit through which timeWindow is expressed. 
     * @param specifier Enterprise component specifier
     * @return Query definition describing the query to be performed
     */
	public static AppMapDataQuery createLiveQuery(long timeWindow, TimeUnit timeUnit,
			IEnterpriseComponentSpecifier specifier) {
		// The start is an offset back from the resolved end. For 15 minutes: offset -900000, end =
		// now, start = now - 900000.
		TimeRange timeRange = new TimeRange(TimeRange.kTimeRelative,
			-timeUnit.toMillis(timeWindow), 
			TimeRange.kIntoTheFuture, 0); 
		return new AppMapDataQuery(specifier, timeRange);
	}

	/**
	 * Used for historical queries
	 * 
	 * @param startTime UNIX timestamp for start of query time frame. 
	 * @param endTime UNIX timestamp for end of query time frame.
	 * @param specifier Enterprise component specifier
	 * @return  Query definition describing the query to be performed
	 */
	public static AppMapDataQuery createHistoricalQuery(long startTime, long endTime,
			IEnterpriseComponentSpecifier specifier) {
		// Both ends are absolute. The end cookie is not kIntoTheFuture, so isLiveQuery() is false.
		TimeRange timeRange = new TimeRange(TimeRange.kTimeAbsolute, startTime,
				TimeRange.kTimeAbsolute, endTime);
		return new AppMapDataQuery(specifier, timeRange);
	}

	/**
	 * Tests to see if query will incur future slices based on the query time range.
	 * @see AppMapDataQuery#createLiveQuery(long, TimeUnit, IEnterpriseComponentSpecifier)
	 * @see AppMapDataQuery#createHistoricalQuery(long, long, IEnterpriseComponentSpecifier) 
	 * @return true if the query's end time is open into the future (live mode).
	 */
	public boolean isLiveQuery() {
		return fLiveQuery;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(fSpecifier);
		out.writeObject(fTimeRange);
	}
	
	/**
	 * Computes the start time based on creator of the query.
	 */
	public long getStartTime() {
	    // Resolved against the clock on every call, so a live query's window moves and two calls
	    // can differ.
	    return fTimeRange.computeActualStartTime(System.currentTimeMillis());
	}

	public long getEndTime() {
        return fTimeRange.computeActualEndTime(System.currentTimeMillis());
    }

	public IEnterpriseComponentSpecifier getSpecifier() {
	    return fSpecifier;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	/**Internal TimeRange representation to allow flexible queries*/
	static private class TimeRange implements Externalizable {
	    private static final long serialVersionUID = 0L;

        /**The start or end time is computed as time of query plus time offset*/
        public static final int kTimeNow = 31;
        
        /**The start or end time is computed as end time plus time offset*/
        public static final int kTimeRelative = 32;

        /**Represents a non-computable time offset.  Only permutable if the corresponding
         * fStartTime or fEndTime contains a UNIX timecode formatted in milliseconds.   
         */
        public static final int kTimeAbsolute = 33;
        
        /**Query range is interpreted as everything in the future.*/
        public static final int kIntoTheFuture = 34;
        
	    private int fStartTimeCookie;
	    private long fStartTime;
	    private int fEndTimeCookie;
	    private long fEndTime;
	    

		@Deprecated
	    public TimeRange() {
        }

        TimeRange(int startCookie, long startTime, int endCookie, long endTime) {
            fStartTimeCookie = startCookie;
            fStartTime = startTime;
            fEndTimeCookie = endCookie;
            fEndTime = endTime;
        }

        /**Allows the query to be coded with time frame relative to now.
         * 
         * @param now
         */
        public long computeActualStartTime(long now) {
            // A start cookie that is not kTimeNow, kTimeRelative or kTimeAbsolute resolves to 0.
            switch(fStartTimeCookie) {
            case kTimeNow:
                // A zero offset here means "now".
                return fStartTime != 0? fStartTime:now;
            case kTimeRelative:
                // Relative start = resolved end + offset, so the offset is normally negative.
                long t = computeActualEndTime(now);
                return t + fStartTime;
            case kTimeAbsolute:
                return fStartTime;
            default:
                return 0;
            }
        }
        

        /**Allows the query to be coded with time frame relative to now.
         * 
         * @param now
         */
        public long computeActualEndTime(long now) {
            // kIntoTheFuture resolves to now. kTimeRelative is not handled for the end and falls
            // to 0.
            switch(fEndTimeCookie) {
            case kTimeNow:
                return now;
            case kTimeAbsolute:
                return fEndTime;
            case kIntoTheFuture:
                return now;
            default:
                return 0;
            }
        }

        /**
         * Fixed wire order: int, long, int, long. readExternal must match it.
         */
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(fStartTimeCookie);
            out.writeLong(fStartTime);
            out.writeInt(fEndTimeCookie);
            out.writeLong(fEndTime);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            fStartTimeCookie = in.readInt();
            fStartTime = in.readLong();
            fEndTimeCookie = in.readInt();
            fEndTime = in.readLong();
        }
	}

}
