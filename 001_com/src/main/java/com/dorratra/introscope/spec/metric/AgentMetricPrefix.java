package com.dorratra.introscope.spec.metric;

import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.util.adt.CanonicalObjectPoolWithKey;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

/**
 * Encapsulation of a metric path or name.  This is basically a reasonably
 * convenient wrapper around a string, providing 'safer' access to the
 * component segments of the path.  In particular, this class is immutable.
 * Once you create a path, that's it.  No tricky segment seperator characters
 * inside the segments to worry about.  No munged together segments to try
 * to pull apart later.
 * 
 * This little utility class is useful all over the place. 
 */

public
final
class		AgentMetricPrefix
implements	Externalizable, 
			IIsengardReadResolve,
			CharSequence
	{
	public static final
	AgentMetricPrefix[]	kEmptyAgentMetricPrefixArray = new AgentMetricPrefix[0];

	private static final long serialVersionUID = 6039670718848422688L;

	/**
	 * Creates new AgentMetricPrefix instances.
	 */
	public static class Factory
		{
		private Factory() {}


		/**
		 * If you have a string you want turned into a esePath.
		 * @param pathURL The path you want to get.
		 * @return A new esePath for the given path.
		 * @throws BadlyFormedNameException Had an empty segment in it or some such thing.
		 */
		public AgentMetricPrefix create(String pathURL) throws BadlyFormedNameException
			{
			return new AgentMetricPrefix(pathURL);
			}
		
		/**
		 * Creates a esePath backed by the given parser.
		 * @param pathParser The parser used to set up the string path for this object
		 * @return A new esePath using the given parser.
		 * @throws BadlyFormedNameException
		 */
		public AgentMetricPrefix create(AgentMetricPrefixParser pathParser) throws BadlyFormedNameException
			{
			return new AgentMetricPrefix(pathParser);
			}
		}
	public interface PoolCache {
		/**
		 * Gets the object from the cache, or adds it to the cache if absent.
		 * checks equality by using equals using the object's innards - not its identity.
		 * CONSIDER: Maybe a WeakHashMap would be better for this?
		 */
		public AgentMetricPrefix getOrAddToCache(String pathURL) throws BadlyFormedNameException;
		/**
		 * Gets the object from the cache, or adds it to the cache if absent.
		 * checks equality by using equals using the object's innards - not its identity.
		 * CONSIDER: Maybe a WeakHashMap would be better for this?
		 */
		public AgentMetricPrefix getOrAddToCache(AgentMetricPrefixParser pathParser) throws BadlyFormedNameException;
		
		public AgentMetricPrefix getOrAddToCache(AgentMetricPrefix agentMetricPrefix) throws BadlyFormedNameException;
		/**
		 * Hands the factory to this pool cache.
		 * @param factory The factory for creating esePaths.
		 */
		public void setFactory(Factory factory);
	}

	public static class DefaultPoolCache implements PoolCache{
		/**
		 * Pool of canonical prefixes keyed by the entire path string; every access goes through a
		 * block synchronized on this pool object.
		 */
		private CanonicalObjectPoolWithKey sPathCache = new CanonicalObjectPoolWithKey();
		
		public CanonicalObjectPoolWithKey getPathCache() {
			return sPathCache;
		}
		
		private AgentMetricPrefix lookupFromCacheNonSync(String pathURL)
		{
			return (AgentMetricPrefix) sPathCache.getCanonicalObject(pathURL);
		}

	    /**
	     * Returns the cached path for this AgentMetricPrefixParser, or null
	     * if none is cached.
	     * This method *does not synchronize*, so assumes that all use of
	     * sPathCache is synchronized on (and external) to it.
	     *
	     * @param pathParser
	     */
	    private AgentMetricPrefix lookupFromCacheNonSync(AgentMetricPrefixParser pathParser) {		
			return lookupFromCacheNonSync(pathParser.getEntireString());
		}
		
		private AgentMetricPrefix addToCacheNonSync(String pathURL, AgentMetricPrefix path) throws BadlyFormedNameException
		{
			return (AgentMetricPrefix) sPathCache.getCanonicalObject(pathURL, path);
		}

		/**
	     * Returns the AgentMetricPrefix for this AgentMetricPrefixParser, which will be either an
	     * existing, cached path or a new one if no suitable one is cached.
	     * This method *does not synchronize*, so assumes that all use of
	     * sPathCache is synchronized on (and external) to it.
	     *
	     * @param pathParser
	     */
	    private AgentMetricPrefix addToCacheNonSync(AgentMetricPrefixParser pathParser) throws BadlyFormedNameException {
			return (AgentMetricPrefix) sPathCache.getCanonicalObject(pathParser.getEntireString(), new AgentMetricPrefix(pathParser));
		}
		

		/*
		 * (non-Javadoc)
		 * @see com.dorratra.introscope.spec.metric.AgentMetricPrefix.PoolCache#getOrAddToCache(java.lang.String)
		 */
		public AgentMetricPrefix getOrAddToCache(String pathURL) throws BadlyFormedNameException{
			AgentMetricPrefix	result;
			
			// First lookup under the lock, so a path that is already pooled is returned without
			// being parsed again.
			synchronized (sPathCache)
			{
				result = lookupFromCacheNonSync(pathURL);
				if (result != null)
					return result;
			}
			
			// Parsing the path is expensive, so do it outside of the synchronized block.

			AgentMetricPrefix	newPath = new AgentMetricPrefix(pathURL);
			// Another thread may have pooled the same path while this one was parsing, so look it
			// up again and discard newPath if an entry now exists. The this == cache test sends
			// the request to the replacement pool if setPoolCache swapped caches in the meantime,
			// so no entry goes into a retired pool.
			synchronized (sPathCache)
				{
					// While doing this computation, somebody may have changed the pool cache
					// So to prevent evil dupes in the cache, lets check and see if it's still ours.
					
					if (this == cache) {
						result = lookupFromCacheNonSync(pathURL);
						if (result == null)
							{
							result = addToCacheNonSync(pathURL, newPath);
							}
						return result;
				}
			}
			
			//If we get here the pool cache has been replaced, so we
			//delegate to the current one.
			
			return cache.getOrAddToCache(pathURL);
		}

		/*
		 * (non-Javadoc)
		 * @see com.dorratra.introscope.spec.metric.AgentMetricPrefix.PoolCache#getOrAddToCache(com.dorratra.introscope.spec.metric.AgentMetricPrefixParser)
		 */
		public AgentMetricPrefix getOrAddToCache(AgentMetricPrefixParser pathParser) throws BadlyFormedNameException
			{
				AgentMetricPrefix	result;
				// The parser is already built here, so lookup and insertion happen in a single
				// locked step; wrapping a parser in a new prefix only assigns a field.
				synchronized (sPathCache)
					{
					//make sure nobody has messed with our cache since we were created 
					if (this == cache) {
						result = lookupFromCacheNonSync(pathParser);
						if (result == null)
							{
								result = addToCacheNonSync(pathParser);
							}
						return result;
					}
				}
				return cache.getOrAddToCache(pathParser);
			}
		
		/*
		 * (non-Javadoc)
		 * @see com.dorratra.introscope.spec.metric.AgentMetricPrefix.PoolCache#getOrAddToCache(com.dorratra.introscope.spec.metric.AgentMetricPrefix)
		 */
		public AgentMetricPrefix getOrAddToCache(AgentMetricPrefix agentMetricPrefix) throws BadlyFormedNameException
			{
				synchronized (sPathCache)
				{
					//make sure nobody has messed with our cache since we were created 
					if (this == cache){
						// The key is the full path string, so the given instance itself becomes
						// the canonical one when no entry exists for its path.
						String pathUrl = agentMetricPrefix.getPathParser().getEntireString();	// TODO: don't like using getEntireString so directly
						AgentMetricPrefix result = lookupFromCacheNonSync(pathUrl);
						if (result == null)
							{
								result = addToCacheNonSync(pathUrl, agentMetricPrefix);
							}
						return result;
					}
				}
				return cache.getOrAddToCache(agentMetricPrefix);
			}

		/*
		 * (non-Javadoc)
		 * @see com.dorratra.introscope.spec.metric.AgentMetricPrefix.PoolCache#setFactory(com.dorratra.introscope.spec.metric.AgentMetricPrefix.Factory)
		 */
		public void setFactory(Factory factory) {
			//currently no-op for this cache
		}
		
	}
	
	
	/**
	 * Volatile so that a cache installed by setPoolCache is seen by every thread, including the
	 * this == cache checks inside DefaultPoolCache.
	 */
	private static volatile	PoolCache cache = new DefaultPoolCache();

	private static	Factory		factory = new Factory();

	/**
	 * Sets up the cache the way you want it and to use the factory
	 * the way you want it to be used.  This have to be done before
	 * any of the critical paths are ready.  
	 * @param newCache - The Pool Cache to use as the run time cache.
	 */
	public static void setPoolCache(PoolCache newCache)
		{
			// The factory is handed over before the new cache is published, so no thread can reach
			// the cache before it has one.
			newCache.setFactory(factory);
			cache  = newCache;
		}
	
	public static PoolCache getPoolCache() {
		return cache;
	}
	
	private AgentMetricPrefixParser	fPathParser;
	
	
	/**
	 * Public no-arg constructor needed by Externalizable; fPathParser is null until readExternal
	 * sets it.
	 */
	public AgentMetricPrefix()
		{
		super();
		}


	private AgentMetricPrefix(String pathString) throws BadlyFormedNameException
		{
		this();
		
		fPathParser = new AgentMetricPrefixParser(pathString);
		}
	
	private AgentMetricPrefix(AgentMetricPrefixParser parser) throws BadlyFormedNameException
	{
		this();
		fPathParser = parser;
	}
	

	/**
	 * @return True if is the empty path, "".
	 */
	public boolean isEmpty()
		{
		return fPathParser.isEmpty();
		}
	
	
	/**
	 * Gets the path in the form of a single string.
	 */
	public String getPathURL()
		{
		return fPathParser.getEntireString();
		}
	
	/**
	 * Gets the Nth segment of the path.  This is simply the word between 
	 * the N and N+1 separators, as if they separated words in a sentence.
	 * If you called getSegment(0) on "Foo|Bar|Baz", you'd get "Foo".
	 * 
	 * @param n The segment you want to get.
	 * @return The segment in question.
	 */
	public String getSegment(int n)
		{
		return fPathParser.getSegment(n);
		}

	/**
	 * Simply calls getSegment with a reasonable parameter.
	 * @return The last segment of this path.
	 */
	public String getLastSegment()
		{
		// For the empty path the segment count is 0, so this passes -1 to getSegment.
		return getSegment(getSegmentCount() - 1);
		}
	
	
	/**
	 * Figures out how many segments have separated this path into pieces.
	 * If you ask foo|bar|baz, you'll get 3.
	 * @return How many segments are in its path.
	 */
	public int getSegmentCount()
		{
		return fPathParser.getSegmentCount();
		}
	
	
	/**
	 * Get a String including segments 0 through n (inclusive).
	 * This is useful if you want to subpath a path.  So if you had
	 * foo|bar, you'd do getPrefixStringIncludingSegmentN(0) to get foo.
	 * @param n The last segment to include.
	 * @return String	The string with duct tape holding it together... though it's not
	 * 					exactly the same sort of String you'd get with 
	 * 					getPathURL(), since that will include all the 
	 * 					segments and this will include just a part.
	 */
	public String getPrefixStringIncludingSegmentN(int n)
		{
		return fPathParser.getPrefixIncludingSegmentN(n);
		}

	/**
	 * Get the subSegment starting at segment n.  So for example, If you
	 * had foo|bar|baz and asked for the subSegment starting at segment
	 * 1, you'd get bar|baz.
	 * @param n
	 * @return The subsegment in question.
	 */
	public String getPrefixStringStartingWithSegmentN(int n)
		{
		return fPathParser.getSubSegment(n);
		}
		
	
	public AgentMetricPrefix getPrefixPathIncludingSegmentN(int n)
		{
		try
			{
			// Every segment of this path has already passed validation and the prefix is shorter
			// than the whole path, so a failure here is treated as internal and rethrown
			// unchecked.
			return getAgentMetricPrefix(getPrefixStringIncludingSegmentN(n));
			}
		catch (BadlyFormedNameException bfne)
			{
			throw new InternalException(bfne);
			}
		}

	public AgentMetricPrefix getParentPrefix()
	{
		AgentMetricPrefix parentPrefix = null;
		int segmentCount = getSegmentCount();
		// A path with one segment or none has the root "" as its parent, so the root's parent is
		// the root itself.
		if(segmentCount <= 1)
		{
			try {
				parentPrefix = getAgentMetricPrefix("");
			} catch (BadlyFormedNameException e) {
				throw new InternalException(e);
			}			
		}
		else
		{
			// For "A|B|C" the count is 3, so this keeps segments 0 through 1, giving "A|B".
			parentPrefix = getPrefixPathIncludingSegmentN(segmentCount - 2);			
		}
		return parentPrefix;
	}
	
	
	public boolean containsSegmentWithPrefix(String prefix)
		{
		return fPathParser.containsSegmentWithPrefix(prefix);
		}

	protected AgentMetricPrefixParser getPathParser() 
		{
		return fPathParser;
		}
	
	public String toString()
		{
		return getPathURL();
		}
	

	/**
	 * Determines if this AgentMetricPrefix starts with the AgentMetricPrefix passed in
	 *  
	 * @param agentMetricPrefix AgentMetricPrefix to match against
	 * @return True if the AgentMetricPrefix starts with the agentMetricPrefix
	 */	
	public boolean startsWith(AgentMetricPrefix agentMetricPrefix)
		{
		boolean matches = false;
		// A longer prefix can never match. The comparison works on whole segments: "A|B|C" starts
		// with "A|B", but "A|Bx" does not start with "A|B".
		if(getSegmentCount() >= agentMetricPrefix.getSegmentCount())
			{
			matches = 
			getPrefixStringIncludingSegmentN(agentMetricPrefix.getSegmentCount() - 1).
				equals(agentMetricPrefix.getPathURL());
			}
		return matches;
		}
	
	/**
	 *  Determines if <code>this</code> AgentMetricPrefix
	 *  is the immediate parent of <code>child</code>,
	 *  i.e. <code>child</code> has exactly one more segment and
	 *  all other segments are equal.
	 *  
	 *  Returns <code>true</code> if:
	 *  
	 *  <li><code>this</code> is A, child is A|B</li>
	 *  <li><code>this</code> is A|B, child is A|B|C<li>
	 *  
	 *  returns <code>false</code> if:
	 *  
	 *  <li><code>this</code> is A, child is B</li>
	 *  <li><code>this</code> is A, child is A|B|C<li>
	 * @param child
	 * @return True if this is the direct parent of child.
	 */
	public boolean isDirectParentOf(AgentMetricPrefix child)
	{
		// check the lenghth first
		if(child.getSegmentCount() != getSegmentCount() + 1)
			return false;
		// check the segments
		for(int i=0;i<getSegmentCount();i++)
			{
			// Segments are compared in order from index 0, so the child must match this path in
			// every position, not merely contain the same words.
			if(!child.getSegment(i).equals(getSegment(i)))
				return false;
			}
		return true;
	}
	
	
	

	/**
	 * This gets called if the esePath was read from the outside world.
	 * Replaces it with the cached esePath for the same path.
	 * @return The new or looked up esePath.
	 * @see com.dorratra.isengard.data.IIsengardReadResolve#readResolve()
	 */
	public Object readResolve() throws ObjectStreamException
		{		
		// The deserialized instance is replaced by the pooled one from the current cache; a
		// BadlyFormedNameException is reported as InvalidObjectException.
		return getFromWireData(fPathParser);
		}

	/////////////////////////////////////////////////////////////////
	//Streaming

	public void writeExternal(ObjectOutput out) throws IOException
		{
		// Only the parser is written; readResolve rebuilds the canonical prefix from it after
		// reading.
		fPathParser.smartWriteExternal(out);
		}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
		fPathParser = AgentMetricPrefixParser.smartReadExternalESEPathParser(in);
		}


    /**
     * Common routine - we use it here and in AgentMetricPrefixParser.
     * @param prefixPath
     * @param suffixPath
     * @return The two paths joined with the separator.
     */
    static	String computeAggregatePathString(AgentMetricPrefix prefixPath, AgentMetricPrefix suffixPath) {
		// When either side is empty the other is returned unchanged, because joining would leave a
		// leading or trailing "|", an empty segment that validation rejects. For example "" plus
		// "A|B" gives "A|B", and "A" plus "B|C" gives "A|B|C".
		if (prefixPath.isEmpty())
			return suffixPath.getPathURL();
		
		if (suffixPath.isEmpty())
			return prefixPath.getPathURL();
		
		return prefixPath.getPathURL() + "|" + suffixPath.getPathURL();
	}

	static	String computeAggregatePathString(AgentMetricPrefix prefixPath, String suffixString) {
		if (prefixPath.isEmpty())
			return suffixString;
		
		// A null suffix string and an empty one are both treated as no suffix.
		if (suffixString == null || suffixString.length() == 0)
			return prefixPath.getPathURL();
		
		return prefixPath.getPathURL() + "|" + suffixString;
	}

	static	String computeAggregatePathString(String prefixString, AgentMetricPrefix suffixPath) {
		// A null prefix string and an empty one are both treated as no prefix.
		if (prefixString == null || prefixString.length() == 0)
			return suffixPath.getPathURL();
		
		if (suffixPath.isEmpty())
			return prefixString;

		return prefixString + "|" + suffixPath.getPathURL();
	}





    private static AgentMetricPrefix getFromWireData(AgentMetricPrefixParser pathParser) throws InvalidObjectException 
		{
		try
			{
			return getAgentMetricPrefix(pathParser);
			}
		catch (BadlyFormedNameException bfne)
			{
			throw new InvalidObjectException("Bad ESEPath name");
			}
		}
	
	private static AgentMetricPrefix getFromCache(String pathURL) throws BadlyFormedNameException
		{
			return cache.getOrAddToCache(pathURL);
		}
	
    /**
     * Returns the ESEPath for this AgentMetricPrefixParser, which will be either an
     * existing, cached path or a new one if no suitable one is cached.
     *
     * @param pathParser
     * @return AgentMetricPrefix 
     */
    protected static AgentMetricPrefix getFromCache(AgentMetricPrefixParser pathParser) throws BadlyFormedNameException 
		{			
			return cache.getOrAddToCache(pathParser);
		}
	

	/**
	 * Everybody wants this guy, so we cache him.
	 * @return The root esePath.
	 */
	public static AgentMetricPrefix getRootAgentMetricPrefix()
		{
		try
			{
			// The root is the empty path, so it is pooled under the key "".
			return getFromCache("");
			}
		catch (BadlyFormedNameException bfne)
			{
			//Should never happen, so we'll be real crabby
			throw new UnexpectedExceptionError("Unable to get the root agent metric prefix");
			}
		}

	public static AgentMetricPrefix getAgentMetricPrefix(String pathURL) throws BadlyFormedNameException
	{
		return getFromCache(pathURL);
	}	


	public static AgentMetricPrefix getAgentMetricPrefix(String[] segArray) throws BadlyFormedNameException
	{
		return getAgentMetricPrefix(segArray, 0, segArray.length);
	}
	
	public static AgentMetricPrefix getAgentMetricPrefix(String[] segArray, int startIndex, int length)
		throws BadlyFormedNameException
		{
		
		// The parser joins the selected range of segArray and validates it, so an empty or null
		// element fails with BadlyFormedNameException before the cache is touched.
		AgentMetricPrefixParser	pathParser = new AgentMetricPrefixParser(segArray, startIndex, length);
		return getFromCache(pathParser);
		}
		
	/**
	 * Returns the given esePath unchanged.
	 * @param path
	 * @return The same path.
	 */
	public static AgentMetricPrefix getAgentMetricPrefix(AgentMetricPrefix path)
		{
		// No cache lookup is made; the argument is returned as it is.
		return path;
		}

	/**
	 * Just makes sure that we could use the resource in a esePath.
	 * @param resource The resource to validate.
	 * @throws BadlyFormedNameException If it aint.
	 */	
	public static void verifyValidResource(String resource) throws BadlyFormedNameException
		{
			// The parser is built only for its validation and then dropped; this throws under the
			// same rules as building a prefix from the string.
			new AgentMetricPrefixParser(resource);
		}
	

	/**
	 * Joins two esePaths into one.
	 * @param prefixPath  The first half.
	 * @param suffixPath  The second half.
	 * @return The esePath made of both halves.
	 * @throws BadlyFormedNameException - If something's wrong with your ingredients.
	 */
	public static AgentMetricPrefix getAgentMetricPrefix(
							AgentMetricPrefix prefixPath,
							AgentMetricPrefix suffixPath) throws BadlyFormedNameException
		{
		AgentMetricPrefixParser	pathParser = new AgentMetricPrefixParser(prefixPath, suffixPath);
		return getFromCache(pathParser);
		}
	

	/**
	 * Similar to the routine above.  
	 * @param prefixPath The first half.
	 * @param suffixString The second half.
	 * @return The esePath made of both halves.
	 * @throws BadlyFormedNameException If something's bad.
	 */
	public static AgentMetricPrefix getAgentMetricPrefix(
							AgentMetricPrefix prefixPath,
							String suffixString) throws BadlyFormedNameException
		{
		AgentMetricPrefixParser	pathParser = new AgentMetricPrefixParser(prefixPath, suffixString);
		return getFromCache(pathParser);
		}
	

	/**
     * Returns the AgentMetricPrefix for this AgentMetricPrefixParser, which will be either an
     * existing, cached path or a new one if no suitable one is cached.
     *
     * @param pathParser
     */
	private static AgentMetricPrefix getAgentMetricPrefix(AgentMetricPrefixParser pathParser) throws BadlyFormedNameException {
		return getFromCache(pathParser);
	}
	
	
	
	//////////////////////////////////////////////////////////////////
	//  Wrappers to implement CharSequence
	//////////////////////////////////////////////////////////////////
	public char charAt(int index)
		{
		// Character access runs over the entire path string, separators included.
		return fPathParser.charAt(index);
		}
	
	public int length()
		{
		return fPathParser.length();
		}
	public CharSequence subSequence(int start, int end)
		{
		return fPathParser.subSequence(start, end);
	    }
	
	
	}
