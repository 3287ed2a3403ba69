package com.dorratra.introscope.spec.server.beans.jdbc.internal.metricdata;

import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.beans.jdbc.AJDBCResultSet;
import com.dorratra.introscope.spec.server.beans.jdbc.ColumnMetadata;
import com.dorratra.introscope.spec.server.beans.jdbc.QueryException;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.isengard.postoffice.PostOffice;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.Semaphore;

/**
 * fMetricData is filled through the receiver from getReceiver. Callers block in waitForCompletion
 * until a permit is released.
 */
public class MetricDataResultSetBucket
	extends
		MetricDataResultSet
{
	/**
	 * Starts with no permits, so acquire blocks until reportException or queryComplete releases
	 * one.
	 */
	final transient Semaphore fReleaseWhenDone = new Semaphore(0);
	final transient QueryException[] exceptionHolder = new QueryException[1];
	private boolean QueryResult = false;

	public AsyncMetricDataResultSet getReceiver(PostOffice po)
	{
		return new AsyncMetricDataResultSet(po, new AMetricDataNotification() {
			public void handleData(ITimeslicedResultSet[] incomingData)
			{
				int elementCount = 0;
				// get the number of elements in order to make enough room in the array.
				for (int i = 0; i < incomingData.length; i++)
				{
					elementCount += incomingData[i].getCount();
				}

				// make room in array for the incoming elements and
				// then copy the elements in using a rolling index
				fMetricData = new MetricData[elementCount];
				int offset = 0;
				for (int i = 0; i < incomingData.length; i++)
				{
					int count = incomingData[i].getCount();
					// Copies only count elements from each part, matching the total sized above.
					// For example, counts 3 and 2 fill offsets 0–2 and then 3–4.
					System.arraycopy(incomingData[i].toArray(), 0, fMetricData, offset, count);
					offset += count;
				}
				QueryResult = true;
			}

			public void reportException(Exception e)
			{
				// Stored before the release, so the waiting thread finds it right after acquire.
				exceptionHolder[0] = new QueryException(e);
				fReleaseWhenDone.release();
			}

			public void queryComplete()
			{
				// Releases after handleData has run at least once, or when no exception was
				// reported, so a completion with no data still wakes the waiting thread.
				if (QueryResult || exceptionHolder[0] == null)
				{
					if (fMetricData == null)
					{
						fMetricData = MetricData.kEmptyArray;
					}
					fReleaseWhenDone.release();
				}
			}
		});
	}

	public final static class ParamResultSet
		extends
			AJDBCResultSet
	{
		public boolean fDoSort;
		public boolean fIsTop;
		/**
		 * -1 leaves the result untrimmed; only positive values trim.
		 */
		public int fNumPeriods = -1;

		public ParamResultSet()
		{}

		public ParamResultSet(boolean doSort, boolean isTop)
		{
			fDoSort = doSort;
			fIsTop = isTop;
		}

		public ParamResultSet(boolean doSort, boolean isTop, int numPeriods)
		{
			fDoSort = doSort;
			fIsTop = isTop;
			fNumPeriods = numPeriods;
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeBoolean(fDoSort);
			out.writeBoolean(fIsTop);
			out.writeInt(fNumPeriods);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			fDoSort = in.readBoolean();
			fIsTop = in.readBoolean();

			//the stream may end before fNumPeriods
			try {
				fNumPeriods = in.readInt();
			} catch(EOFException e) {
				//EOF means no more data in stream; keep the default and carry on.
			}
		}

		public ColumnMetadata[] getMetadata()
		{
			return null;
		}

		public int size()
		{
			return 0;
		}

		public Object getValue(int row, int column)
		{
			return null;
		}
	}

	public void waitForCompletion(ParamResultSet rs) throws QueryException, InterruptedException
	{
		fReleaseWhenDone.acquire(); // block until data collection is done
		if (exceptionHolder[0] != null) // did an exception occur?
		{
			throw exceptionHolder[0];
		}

		if (rs.fDoSort)
		{
			// top queries sort descending, all others ascending
			sort( !rs.fIsTop);
		}

		// if it is a top or bottom query restricting the number of periods
		if (rs.fNumPeriods > 0)
		{
			// Runs after the sort, so the highest or lowest values are the ones kept.
			filterTopN(rs.fNumPeriods);
		}

	}
}
