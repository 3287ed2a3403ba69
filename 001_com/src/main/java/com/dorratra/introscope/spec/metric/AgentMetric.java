package com.dorratra.introscope.spec.metric;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.isengard.data.IIsengardCachedData;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.adt.CanonicalObjectPoolWithKey;
import com.dorratra.util.adt.IObjectAction;
import com.dorratra.util.adt.IObjectFilter;
import com.dorratra.util.adt.CanonicalObjectPoolWrapper;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.AssertionFailureException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * An AgentMetric is made up of the following:
 * 
 * An AgentMetricPrefix Path - An AgentMetric name - An attribute type
 * 
 * A String of the form &lt;path&gt;:&lt;name&gt; may be transformed into an AgentMetric and an AgentMetric may be
 * trivially transformed into a String
 */

public final class AgentMetric extends TrackedMetaData implements CharSequence, Externalizable, IIsengardReadResolve, IIsengardCachedData
{
	private static final long serialVersionUID = 8167903946367818228L;

	// Path segments
	private           AgentMetricPrefix fESEPath;
	// Name
	private           String    	  fAttributeName;

	// Type
	private           int       	  fAttributeType;

	// Length of the path prefix, used by the CharSequence implementation
	private           int 	  	  fPathLen;

	// Id the metadata service gave this metric (services client); not part of the metric's wire form
	private transient volatile String fNassMetricID;

	static public interface IAgentMetricPool
	{
		public AgentMetric lookupMetricWithTypeCheck(String fullPathname, int typeCookie, boolean notSpecifiedType, boolean allCreate, int id) throws BadlyFormedNameException, ConflictingTypesException;

		/**
		 * Looks up an existing AgentMetric with the given url.
		 *
		 * @param fullAttributeURL - identifies AgentMetric
		 * @param bThrow - true to throw if no such metric exists
		 *
		 * @return the existing AgentMetric
		 * @throws MetricNotFoundException 
		 * @throws BadlyFormedNameException 
		 */
		public AgentMetric lookupExistingMetric(String fullAttributeURL, boolean bThrow) throws MetricNotFoundException, BadlyFormedNameException;

		public AgentMetric[] getAllAgentMetrics();
		public AgentMetric[] getAgentMetrics(IObjectFilter filterAlgorithm);

		void executeOnAllAgentMetrics(IObjectAction action);

		public int getNumberAgentMetrics();

		public AgentMetric removeAgentMetric(String fullAttributeURL, int typeCookie) throws MetricNotFoundException, BadlyFormedNameException;
		public AgentMetric removeAgentMetric(AgentMetric metric);
		/**
		 * Turns off the per-thread caches, so every lookup uses the shared pool.
		 */
		public void setNotUseThreadLocal();
		
		/* Returns true if the metric pool was clamped and new metrics are being dropped. */
		public boolean isClamped();
	}

	private static class CanonicalAgentMetricPool implements IAgentMetricPool
	{

		// Note - this variable must be volatile for correct visibility (it's not accessed within a synchronized block)
		volatile private boolean fShouldUseThreadLocal = true;

		private CanonicalObjectPoolWithKey sCache = new CanonicalObjectPoolWithKey();

		private ThreadLocal sPoolThreadLocal =
			new ThreadLocal()
				{
					protected Object initialValue()
					{
						return new CanonicalObjectPoolWithKey();
					}
				};

		// Note - this method may return null
		private CanonicalObjectPoolWithKey getPool(final boolean doLocal)
		{
			CanonicalObjectPoolWithKey result = null;
			if (doLocal)
			{
				if (fShouldUseThreadLocal)
				{
					result = (CanonicalObjectPoolWithKey)sPoolThreadLocal.get();
				}
			}
			else
			{
				result = sCache;
			}
			return result;
		}

		/**
		 * 
		 * @param attributeURL The fully qualified Pathname
		 * @param typeCookie The type info
		 * @param notSpecifiedType True if the type is to be looked up without regard for type info
		 * @param allCreate True if new AgentMetrics should be created rather than return null for lookup failure
		 * @param id -1 if none was previously assigned, or an ID to assign to the metric
		 * @return the found or created AgentMetric, or null if not found and allCreate is false
		 * @throws BadlyFormedNameException
		 * @throws ConflictingTypesException
		 */

		public AgentMetric lookupMetricWithTypeCheck(String attributeURL, int typeCookie, final boolean notSpecifiedType, final boolean allCreate, int id)
			throws BadlyFormedNameException, ConflictingTypesException
	{
		boolean shouldTypeCheck = notSpecifiedType;
		// An untyped lookup uses the not-specified type for the key
		int baseType = notSpecifiedType ? 15 : typeCookie;

		AgentMetric result = null;
		AgentMetricKey key = new AgentMetricKey(attributeURL, baseType);


		CanonicalObjectPoolWrapper resultKeyValueWrapper = null;

		// This may be null once setNotUseThreadLocal has been called. The lookup then goes
		// straight to the shared pool.
		CanonicalObjectPoolWithKey pool = getPool(true);
		if (pool != null)
		{
			resultKeyValueWrapper = pool.getCanonicalObjectWrapper(key);
		}

		if (resultKeyValueWrapper == null)
		{
			CanonicalObjectPoolWithKey masterPool = getPool(false);
			// The shared pool is searched again under its lock, so two threads that miss at the
			// same time still end up with one canonical instance.
			synchronized (masterPool)
			{
				resultKeyValueWrapper = masterPool.getCanonicalObjectWrapper(key);
				if (resultKeyValueWrapper == null)
				{
					if (!allCreate)
					{
						return null;
					}
					else
					{
						// The stored key carries the requested type, not 15, so later typed
						// lookups for another type do not match it. A freshly created metric
						// already has the requested type, so it skips the type check.
						AgentMetricKey newKey = new AgentMetricKey(attributeURL, typeCookie);
						result = new AgentMetric(attributeURL, typeCookie, id);
						resultKeyValueWrapper = masterPool.getCanonicalObjectWrapper(newKey, result);
						shouldTypeCheck = false;
					}
				}
			}
			// The thread-local pool is filled outside the lock. Only the current thread reads it.
			if (pool != null)
			{
				// Cache the master pool's key and value in the thread-local pool
				pool.getCanonicalObjectWrapper(resultKeyValueWrapper.getKey(),
					resultKeyValueWrapper.getValue());
			}
		}
		result = (AgentMetric)resultKeyValueWrapper.getValue();
		// A persistent ID is assigned only once. A different id passed in later lookups is ignored
		// while the metric's ID is not -1.
		if (result.getPersistentID() == -1 && id != -1)
			// check for a set persistent ID
			result.setPersistentID(id);

		// A metric stored with type 15 takes on the first concrete type it is looked up with. Its
		// pool key is final and keeps type 15, so the key still matches lookups of any type.
		if (result.getAttributeType() == 15 &&
			baseType != 15)
		{
				result.fAttributeType = baseType;
		}

		if (shouldTypeCheck)
		{
			int foundTypeCookie = result.getAttributeType();
			if (!TypeInquisitor.isSameType(foundTypeCookie, typeCookie))
			{
				final ILocalizableMessage lTypeMismatchMsg = new FormattedLocalizableMessage("Metric_Type_Mismatch", attributeURL);
				throw new ConflictingTypesException("Mismatched metric types for " + attributeURL + ": Existing=" + foundTypeCookie + " Requested=" + typeCookie, lTypeMismatchMsg);
			}
		}

		return result;
	}

		public AgentMetric lookupExistingMetric(String attributeURL, boolean bThrow)
			throws MetricNotFoundException, BadlyFormedNameException
		{
			// Type 15 makes this find an existing metric whatever its type.
			AgentMetricKey key = new AgentMetricKey(attributeURL, 15);

			// Check the thread-local pool first
			AgentMetric result = null;

			CanonicalObjectPoolWithKey pool = getPool(true);
			if (pool != null)
			{
				result = (AgentMetric)pool.getCanonicalObject(key);
			}

			if (result == null)
			{
				CanonicalObjectPoolWithKey masterPool = getPool(false);
				synchronized (masterPool)
				{
					result = (AgentMetric)masterPool.getCanonicalObject(key);
					if (result == null && bThrow)
					{
						throw new MetricNotFoundException("Failed to find metric: " + attributeURL);
					}

					if (pool != null)
					{
						pool.getCanonicalObject(key, result);
					}
				}
			}

			return result;
		}

		public AgentMetric[] getAllAgentMetrics()
		{
			// The array is a copy taken under the pool lock. Later pool changes do not affect it.
			AgentMetric[] result = kZeroLengthAgentMetricArray;
			synchronized (sCache)
			{
				result = (AgentMetric[])sCache.toArray(AgentMetric.kZeroLengthAgentMetricArray);
			}
			return result;
		}
		public AgentMetric[] getAgentMetrics(IObjectFilter filterAlgorithm)
		{
			AgentMetric[] result = null;
			synchronized (sCache)
			{
				result = (AgentMetric[])sCache.toArray(filterAlgorithm, AgentMetric.kZeroLengthAgentMetricArray);
			}

			return result;
		}

		/**
		 * The action runs on a snapshot taken under the lock, not while holding it. Metrics
		 * created during the loop are not visited.
		 */
		public void executeOnAllAgentMetrics(IObjectAction action)
		{
			AgentMetric[] poolMetrics = null;
			synchronized (sCache)
				{
				poolMetrics = (AgentMetric[])sCache.toArray(AgentMetric.kZeroLengthAgentMetricArray);
			}

			if (poolMetrics != null)
			{
				for (int j=0; j<poolMetrics.length; j++)
				{
					action.execute(poolMetrics[j]);
				}
			}
		}

		public int getNumberAgentMetrics()
		{
			int result = 0;
			synchronized (sCache)
			{
				result = sCache.size();
			}
			return result;
		}

		/**
		 * After this, getPool(true) returns null for every thread. Entries already cached in
		 * thread-local pools are no longer read.
		 */
		public void setNotUseThreadLocal()
		{
			fShouldUseThreadLocal = false;
		}

		public AgentMetric removeAgentMetric(String fullPathname, int typeCookie)
				throws BadlyFormedNameException, MetricNotFoundException
		{
			AgentMetric metric = lookupExistingMetric(fullPathname, true);

			return metric;
		}

		public AgentMetric removeAgentMetric(AgentMetric metric)
		{
			return metric;
		}

		public boolean isClamped()
		{
			return false;
		}

	}

	static private IAgentMetricPool sPool = new CanonicalAgentMetricPool();
	/**
	 * Replaces the pool used by every static lookup. Metrics already obtained from the previous
	 * pool are not moved.
	 */
	static public void setAgentMetricPool ( IAgentMetricPool pool )
	{
		sPool = pool;
	}

	static public IAgentMetricPool getAgentMetricPool(){
		return sPool;
	}

	static public class Factory
	{
		private static Factory obj = new Factory();
		private Factory() {}

		/**
		 * Unlike the constructor, this stores the type as given, without
		 * getNonTransientTypeCookie.
		 */
		public void setAttributeType(AgentMetric result, int type)
		{
			result.fAttributeType = type;
		}

		static public Factory getInstance()
		{
			return obj;
		}
	}

	/* Pool key made of the metric name and its type */
	static public class AgentMetricKey implements Serializable
	{
		private static final long serialVersionUID = 4626794802331083302L;
		private final String 	fMetricName;
		private final int    	fMetricType;
		public AgentMetricKey(String metricName, int metricType)
		{
			super();
			fMetricName = metricName;
			// The type is normalized the same way as in the AgentMetric constructor, so key types
			// and metric types compare consistently.
			fMetricType = TypeInquisitor.getNonTransientTypeCookie(metricType);
		}
		/**
		 * Type 15 on either side acts as a wildcard. For that reason this equality is not
		 * transitive: name(3) equals name(15) and name(15) equals name(4), yet name(3) does not
		 * equal name(4).
		 */
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;

			// The other object is assumed to be an AgentMetricKey
			AgentMetricKey compareTo = (AgentMetricKey)obj;

			// Types must match or at least one is not specified
			if ((fMetricType != compareTo.fMetricType) &&
				(compareTo.fMetricType != 15) &&
				(fMetricType != 15))
				return false;

			// Just compare AgentMetric names

			if (!(fMetricName.equals(compareTo.fMetricName)))
				return false;
			return true;
		}
		/**
		 * Only the name is hashed, because keys with different types can be equal under the
		 * wildcard rule. Those keys must hash the same.
		 */
		public int hashCode()
		{
			return fMetricName.hashCode();
		}

		public String toString()
		{
			return fMetricName + "(" + fMetricType + ")";
		}

		public String getAttributeURL()
		{
			return fMetricName;
		}

		public int getAttributeType()
		{
			return fMetricType;
		}
	}

	/**
	 * Externalizable needs a public no-arg constructor to create the instance that readExternal
	 * fills. kNullAgentMetric is also made with it and has null path and name.
	 */
	public AgentMetric()
	{
		super(-1);
	}

	// ----------------------------------------
	/**
	 * Create type aware AgentMetric <br>
	 * Format of AttributeName: &lt;ese path&gt;:&lt;ese name&gt;<br>
	 * <br>
	 * Samples: <br>
	 * -- AGENT|SUBAGENT|EJB:Score<br>
	 */
	public AgentMetric(String fullPathname, int typeCookie) throws BadlyFormedNameException
	{
		this(fullPathname, typeCookie, -1);
	}

	public AgentMetric(String fullPathname, int typeCookie, int id) throws BadlyFormedNameException
	{
		super(id);
		String pathname = null;
		String attributeName = null;

		// The URL is split at the last colon. For example, "AGENT|SUBAGENT|EJB:Score" gives the
		// path "AGENT|SUBAGENT|EJB" and the name "Score". Without a colon the path is empty and
		// the whole string is the name.
		int cursePose = fullPathname.lastIndexOf(':');
		if ( cursePose == -1 )
		{
			pathname = "";
			attributeName = fullPathname;
		}
		else
		{
			pathname = fullPathname.substring(0,cursePose);
			attributeName = fullPathname.substring(cursePose+1,fullPathname.length());
		}

		this.fESEPath = AgentMetricPrefix.getAgentMetricPrefix(pathname);
		// The path length is cached for charAt and length. readExternal must set it again, because
		// it is not written to the stream.
		this.fPathLen = this.fESEPath.length();
		this.fAttributeName = CanonicalObjectPool.getCanonicalString(attributeName);

		verifyValidName(fAttributeName);

		this.fAttributeType = TypeInquisitor.getNonTransientTypeCookie(typeCookie);
	}

	private String buildAttributeURL()
	{
		if (fESEPath.isEmpty())
			return fAttributeName;

		String pathstr = fESEPath.toString();
		StringBuilder sb = new StringBuilder(1 + pathstr.length() + fAttributeName.length());
		sb.append(pathstr);
		sb.append(':');
		sb.append(fAttributeName);
		return sb.toString();
	}
	/**
	 * Returns the AgentMetricPrefix path of this metric, e.g. AGENT|SUBAGENT|EJB for AGENT|SUBAGENT|EJB:Score
	 * @return path
	 */
	public AgentMetricPrefix getAgentMetricPrefix()
	{
		return fESEPath;
	}

	/**
	 * Returns the name of this metric, e.g. Score for AGENT|SUBAGENT|EJB:Score
	 * @return name
	 */
	public String getAttributeName()
	{
		return fAttributeName;
	}

	/**
	 * Return the type
	 */
	public int getAttributeType()
	{
		return fAttributeType;
	}

	/**
	 * Returns the id the metadata service registered this metric under, or null before registration
	 */
	public String getfNassMetricID()
	{
		return fNassMetricID;
	}

	public void setfNassMetricID(String nassMetricID)
	{
		fNassMetricID = nassMetricID;
	}

	/**
	 * Return the url
	 * @return path
	 */
	public String getAttributeURL()
	{
		return buildAttributeURL();
	}

	/**
	 * Returns the url preceded by the delimiter used to append it to another path
	 * @return ':' + url if the path is empty, otherwise '|' + url
	 */
	public String getSuffixingAttributeURL()
	{
		if (fESEPath.isEmpty())
		{
			return new StringBuilder(String.valueOf(':')).append(getAttributeURL()).toString();
		}
		else
		{
			return new StringBuilder(String.valueOf('|')).append(getAttributeURL()).toString();
		}
	}

	/**
	 * The null metric has no path or name, so it is reported by a fixed text.
	 */
	public String toString()
	{
                if (this == kNullAgentMetric)
                {
                        return "{NullMetric}";
                }

		return getAttributeURL();
	}

	/**
	 * Gets a path segment by index.
	 *
	 * @param index segment index
	 * @return path segment for that index
	 */
	public String getSegment(int index)
	{
		return fESEPath.getSegment(index);
	}


	/**
	 * The deserialized instance is replaced by the pooled one, so identity comparisons against
	 * pooled metrics hold. The persistent ID is not in the stream. The result carries whatever ID
	 * the pool's instance has.
	 */
	public Object readResolve() throws ObjectStreamException
	{
		try
		{
			return AgentMetric.getAgentMetric(this.fESEPath, this.fAttributeName, this.fAttributeType);
		} catch (BadlyFormedNameException e)
		{
			throw new InvalidObjectException("Bad AgentMetric metric name");
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		// kNullAgentMetric is matched by identity.
		if (this != kNullAgentMetric)
		{
			out.writeObject(fESEPath);
			out.writeObject(fAttributeName);
			out.writeInt(fAttributeType);
		}
		else
		{
			// The null metric must not be serialized
			throw new AssertionFailureException();
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fESEPath = (AgentMetricPrefix)in.readObject();
		fPathLen = fESEPath.length();
		fAttributeName = (String)in.readObject();

		fAttributeType = in.readInt();
	}


	/**
	 * Underlying lookup mechanism - creates a new AgentMetric
	 * if none exists.
	 *<br>
	 * <b>WARNING:</b> Internal use Only.
	 *
	 * @param attributeURL - URL identifying the AgentMetric
	 * @return found Metric (null for a type conflict)
	 */
	static private AgentMetric lookupMetric(String attributeURL, int typeCookie, int id) throws BadlyFormedNameException
	{
		// A typed lookup that allows creation. A ConflictingTypesException from the pool leaves
		// the result null, so callers get null rather than an exception.
		AgentMetric result = null;
		try
		{
			result = sPool.lookupMetricWithTypeCheck(attributeURL, typeCookie, false, true, id); // typed lookup, allow all creates
		}
		catch (ConflictingTypesException e)
		{
		}

		return result;
	}


	static private AgentMetric getUniqueNameAgentMetricFromCache(String attributeURL, int typeCookie) throws BadlyFormedNameException, ConflictingTypesException
	{

		AgentMetric existing = sPool.lookupMetricWithTypeCheck(attributeURL, typeCookie, true, true, -1); //allow unspecified matches, allow all creates

		return existing;
	}


	static private AgentMetric getAgentMetricFromCache(String attributeURL, int typeCookie, int id) throws BadlyFormedNameException
	{
		return lookupMetric(attributeURL, typeCookie, id);
	}

	/**
	 * Null and empty names are rejected first, so the later checks can call methods on name.
	 */
	static private void verifyValidName(String name) throws BadlyFormedNameException
	{
		if (name == null || name.length() == 0)
		{
			ILocalizableMessage lInvalidMetricNameError = new SimpleLocalizableMessage("Metric_Name_Must_Be_Non_Empty_Error");
			throw new BadlyFormedNameException("Null or empty metric name.", lInvalidMetricNameError);
		}

		if ((name.indexOf(':') != -1) || (name.indexOf('|') != -1))
		{
			ILocalizableMessage lInvalidMetricNameError = new FormattedLocalizableMessage("Metric_Name_Is_Badly_Formed", name, false );
			throw new BadlyFormedNameException("Invalid metric name: \"" + name + "\"", lInvalidMetricNameError);
		}

		if (StringUtils.containsTrailingSpaces(name))
		{
			ILocalizableMessage lInvalidMetricNameError = new FormattedLocalizableMessage("Metric_Name_Has_Trailing_Spaces", name, false);
			throw new BadlyFormedNameException("Invalid metric name containing trailing spaces: \"" + name + "\"", lInvalidMetricNameError);
		}

		// Names of 0x5555 (21845) characters or more are rejected. Such a name is far longer than
		// 100 characters, so the substring for the message cannot fail.
		if (name.length() >= 0x5555)
		{
			String truncatedName = name.substring(0, 100) + "<TRUNCATED>";
			ILocalizableMessage lMsg = new FormattedLocalizableMessage("Metric_Name_Is_Too_Long", truncatedName, "" + name.length(), "" + 0x5555);
			throw new BadlyFormedNameException("Metric name too long: \"" + truncatedName + "...\"", lMsg);
		}

	}

	/**
	 * Gets the AgentMetric with the given url, creating it if
	 * it doesn't exist. An existing metric must have a matching type.
	 *
	 * @param name - URL of AgentMetric
	 * @param typeCookie - type info for this AgentMetric
	 * @return the AgentMetric
	 */
	static public AgentMetric getUniqueNameAgentMetric(String name, int typeCookie) throws BadlyFormedNameException, ConflictingTypesException
	{
		return getUniqueNameAgentMetricFromCache(name, typeCookie);
	}


	/**
	 *
	 * @param name
	 * @return the existing metric
	 * @throws MetricNotFoundException
	 * @throws BadlyFormedNameException
	 */
	static public AgentMetric lookupUniqueNameAgentMetric(String name) throws BadlyFormedNameException, MetricNotFoundException
	{
		return sPool.lookupExistingMetric(name, true);
	}

	/**
	 *
	 * @param name
	 * @param throwExceptions
	 * @return null if throwExceptions false and metric not found
	 * @throws MetricNotFoundException
	 * @throws BadlyFormedNameException
	 */
	static public AgentMetric lookupUniqueNameAgentMetric(String name, boolean throwExceptions) throws BadlyFormedNameException, MetricNotFoundException
	{
		return sPool.lookupExistingMetric(name, throwExceptions);
	}

	/**
	 * Removes a metric from the metric pool.
	 *
	 * @param attributeURL - url of the metric to remove
	 * @return the metric
	 */
	public static AgentMetric removeAgentMetric(String attributeURL) throws BadlyFormedNameException, MetricNotFoundException
	{
		return sPool.removeAgentMetric(attributeURL, 15);
	}

	/**
	 * Removes this metric from the metric pool.
	 *
	 * @return the metric
	 */
	public AgentMetric remove()
	{
		return sPool.removeAgentMetric(this);
	}

	/**
	 * Creates a long delimited metric string given an agent path and a metric name.
	 *
	 * @param parent agent path
	 * @param name metric name
	 * @return the metric string
	 */
	public static String composeMetricString( AgentMetricPrefix parent, AgentMetric name )
	{
		return composeMetricString(parent.getPathURL(), name.getAttributeName());
	}

	/**
	 * Creates a long delimited metric string given an agent path and a metric name.
	 *
	 * @param parent agent path
	 * @param name metric name
	 * @return the metric string
	 */
	public static String composeMetricString( AgentMetricPrefix parent, String name )
	{
		return composeMetricString(parent.getPathURL(), name);
	}

	/**
	 * Creates a long delimited metric string given an agent path and a metric name.
	 *
	 * @param parent agent path as string
	 * @param name metric name
	 * @return the metric string
	 */
	public static String composeMetricString( String parent, String name )
	{
		// A null name becomes "", and a null or empty parent yields the name alone. For example,
		// ("A|B", "Score") gives "A|B:Score" and (null, "Score") gives "Score".
		name = (name == null) ? "" : name;
		String fullMetricName = name;
		if( parent != null && parent.length() != 0 ) // Only if len(parent) != 0
		{
			StringBuilder sb = new StringBuilder(parent.length() + 1 + name.length());
			sb.append(parent);
			sb.append(':');
			sb.append(name);
			fullMetricName = sb.toString();
		}
        return fullMetricName;
	}

	public static void verifyValidMetricName(String metricName) throws BadlyFormedNameException
	{
		// A null name skips the split and is rejected by verifyValidName. Otherwise the part
		// before the last colon is checked as a resource and the rest as a name.
		int separatorIndex = (metricName == null) ? -1 : metricName.lastIndexOf(':');
		if (separatorIndex != -1)
		{
			String resourceName = metricName.substring(0, separatorIndex);
			metricName = metricName.substring(separatorIndex + 1);
			AgentMetricPrefix.verifyValidResource(resourceName);
		}
		verifyValidName(metricName);
	}

	/**
	 * Gets the AgentMetric with the given path, name and type, creating it if needed.
	 */
	static public AgentMetric getAgentMetric(AgentMetricPrefix path, String name, int typeCookie )
			throws BadlyFormedNameException {
		return getAgentMetric(path.getPathURL(), name, typeCookie);
	}

	/**
 	 * Gets the AgentMetric with the given path, name and type, creating it if needed.
 	 */
	public static AgentMetric getAgentMetric(String parentName, String nodeName, int typeCookie)
			throws BadlyFormedNameException
	{
		String fullMetricName = composeMetricString(parentName, nodeName);
		return getAgentMetricFromCache(fullMetricName, typeCookie, -1);
	}

	static public AgentMetric getAgentMetric(String urlName, int typeCookie, int id )
			throws BadlyFormedNameException
	{
		return getAgentMetricFromCache(urlName, typeCookie, id);
	}


	static public AgentMetric getAgentMetric(String urlName, int typeCookie )
			throws BadlyFormedNameException
	{
		return getAgentMetricFromCache(urlName, typeCookie, -1);
	}

	static public AgentMetric getUniqueNameAgentMetric(String parentName, String nodeName, int typeCookie)
			throws BadlyFormedNameException, ConflictingTypesException
	{
		// Builds the name the same way as composeMetricString, then performs an untyped lookup
		// that type-checks any match.
		nodeName = (nodeName==null) ? "" : nodeName;
		String fullName = ((parentName==null) || (parentName.length()==0)) ? nodeName : parentName + ":" + nodeName;
		return getUniqueNameAgentMetricFromCache(fullName, typeCookie);
	}


	static public AgentMetric getAgentMetric(AgentMetricPrefix path, String name )
	{
		AgentMetric result = null;
		try
		{
			// Type 15 is used, and a bad name becomes an unchecked IllegalArgumentException.
			result = getAgentMetric(path, name, 15);
		}
		catch (BadlyFormedNameException e)
		{
			throw new IllegalArgumentException(path.getPathURL() + ":" + name);
		}
		return result;

	}

	static public AgentMetric getAgentMetric(String urlName)
	{
		AgentMetric result;
		try
		{
			result = getAgentMetric(urlName, 15);
		}
		catch (BadlyFormedNameException e)
		{
			throw new IllegalArgumentException(urlName);
		}
		return result;

	}

	/**
	 * Gets the AgentMetric with the given prefix prepended to the other metric's path
	 *
	 * @param prefixPath
	 * @param otherAttribute
	 * @return the AgentMetric
	 */
	static public AgentMetric getAgentMetric(AgentMetricPrefix prefixPath, AgentMetric otherAttribute)
	{
		// An empty prefix returns the same instance, not a new lookup.
		if (prefixPath.isEmpty())
			return otherAttribute;
		AgentMetric result = null;
		try
		{
			String attributePath = prefixPath.getPathURL() + otherAttribute.getSuffixingAttributeURL();
			result = getAgentMetricFromCache(attributePath, otherAttribute.getAttributeType(), -1);
		}
		catch (BadlyFormedNameException bfne)
		{
			throw new InternalException(bfne);
		}
		return result;
	}

	/**
	 * Metrics are canonical, so the instance itself serves as the copy.
	 */
	static public AgentMetric getAgentMetric( AgentMetric attributeToClone )
	{
		return attributeToClone;
	}

	/**
	 * Clones a AgentMetric to change the type
	 */

	static public AgentMetric getAgentMetric( AgentMetric attributeToClone, int newTypeCookie )
	{
		AgentMetric result = null;
		try
		{
			result = getAgentMetric(attributeToClone.getAttributeURL(), newTypeCookie);
		}
		catch (BadlyFormedNameException bfne)
		{
			throw new InternalException(bfne);
		}
		return result;
	}
	/**
	 *
	 * @return Copy of array.
	 */
	static public AgentMetric[] getAllAgentMetrics()
	{
		return sPool.getAllAgentMetrics();
	}

	static public AgentMetric[] getPersistentAgentMetrics()
	{
		return sPool.getAgentMetrics(new IObjectFilter()
										{
										public boolean matches(Object o)
										{
											return ((AgentMetric)o).isPersistent();
										}
										}
			);
	}

	/**
	 * Matches persistent metrics whose last-seen interval overlaps the requested one, bounds
	 * inclusive. For example, last seen 100..200 matches a request of 200..300 but not 201..300.
	 */
	public static AgentMetric[] getPersistentAgentMetricsInRange(final int startTimeSec, final int endTimeSec)
	{
		return sPool.getAgentMetrics(new IObjectFilter()
									 {
										 public boolean matches(Object object) {
											 AgentMetric agentMetric = (AgentMetric) object;
											 if (agentMetric.isPersistent()) {
												 // This local holds the last-seen end time, not an
												 // ID.
												 int id = agentMetric.getLastSeenEndTimeSec();
												 if (id >= startTimeSec && agentMetric.getLastSeenStartTimeSec() <= endTimeSec)
												 return true;
											 }
											 return false;
										 }
									 }
		);
	}

	/**
	 * With IDs reset to -1, the next lookup that passes an id assigns it again.
	 */
	public static void DEBUG_clearAllCachedIDs()
	{
		 sPool.executeOnAllAgentMetrics(new IObjectAction()
								   {
								  	 public void execute(Object o)
								  	 {
								   		 AgentMetric m = (AgentMetric)o;
								   		 m.setPersistentID(-1);
							   		 }
								   });
	}

	/**
	 * Gets number of cached attributes
	 */
	static public int getNumberAgentMetrics()
	{
		return sPool.getNumberAgentMetrics();
	}

	public CharSequence getCharSequence()
	{
		return this;
	}

        public static void setNotUseThreadLocal()
        {
                sPool.setNotUseThreadLocal();
        }

	// ------------------------ CharSequence IMPLEMENTATION ----------------------------

	private char getCharAt(int index)
	{
		// This mirrors buildAttributeURL: the path, then ':', then the name, with no ':' when the
		// path is empty. For "A|B:Score", fPathLen is 3 and the length is 3+1+5=9. charAt(3) is
		// ':' and charAt(4) reads name index 0, 'S'.
		if (fPathLen == 0)
		{
			return fAttributeName.charAt(index);
		}
		else if (index < fPathLen)
		{
			return fESEPath.charAt(index);
		}
		else if (index == fPathLen)
		{
			return ':';
		}
		else
		{
			return fAttributeName.charAt(index - (fPathLen+1));
		}
	}
	private int getLength()
	{
		if (fPathLen == 0)
		{
			return fAttributeName.length();
		}
		else
		{
			return fPathLen + 1 + fAttributeName.length();
		}
	}


	public char charAt(int index)
	{
		return getCharAt(index);
	}

	public int length()
	{
		return getLength();
	}

	public CharSequence subSequence(int start, int end)
	{
                Assertion.unimplemented("If this is really called then perhaps we should optimize");
		return null;
	}

        public static final AgentMetric[] kZeroLengthAgentMetricArray = new AgentMetric[0];

        public static final AgentMetric kNullAgentMetric = new AgentMetric();

}
