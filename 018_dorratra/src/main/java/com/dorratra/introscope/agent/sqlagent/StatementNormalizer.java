/*
 * Turns raw SQL text into a normalized form used to group similar statements, either through a
 * plugin extension or through the built-in token scheme in normalizeSQLInternal. normalizeSQL is
 * the entry point. It calls the extension while one is registered and its exception count stays
 * under the threshold, and it falls back to the built-in scheme whenever that gives null. The
 * static initializer runs once at class load: it reads the thresholds and then registers hot
 * configuration properties whose set() callbacks swap the extension, rebuild the per-key regex
 * property sets and clear cached normalizations. The extension name, instance and counters are
 * static state shared by all threads, while each thread tokenizes with its own SQLTokenizer.
 */
package com.dorratra.introscope.agent.sqlagent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.trace.ISqlNormalizer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.install.KIntroscopeConfigConstants;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationPropertySet;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/* Normalizer for SQL text.  The goal is to replace constants and parameters with
 * wildcards, so that similar statements can be aggregated under a single metric.
 * If a sql normalizer plugin extension is configured through the
 * normalizer.extension property and works, its result is used; when it is missing,
 * throws an exception or returns an empty/null sql, the text is normalized with the
 * preconfigured scheme:
 *
 * 1) Constants and bind variables are replaced with '?'.
 * 2) When a run of at least 3 wildcards appears in a parenthesized list,
 *    e.g. "IN (?,?,?,?)", the list is replaced by a single '(?, ?, ...)'.
 * 3) Some separator tokens are replaced with '_'.
 * 4) Text longer than the maximum length is cut and "..." is appended.
 * 5) SAVEPOINT, ROLLBACK TO and RELEASE SAVEPOINT statements are reduced to
 *    their keyword followed by '?'.
 *
 * The tokenizing itself is done by the SQLTokenizer class.
 */

final class StatementNormalizer
{
	private StatementNormalizer()
	{
	}

	/**
	 * Constants of the built-in scheme. A list like "(1, 2, 3)" holds three wildcards, reaching
	 * kWildCardElidingThreshold, so it is elided to kElidedSetOfWildCards, while "(1, 2)" stays
	 * "(?, ?)".
	 */
	private static final char kWildCardChar = '?';
	private static final String kTruncatedSQLSuffix = "...";
	private static final char kSeparatorReplacementChar = '_';
	private static final String kElidedSetOfWildCards = "(?, ?, ...)";
	private static final int kWildCardElidingThreshold = 3;
	/**
	 * These prefixes are checked case-sensitively with startsWith against the finished normalized
	 * text; a match replaces the whole text by the keyword and one wildcard.
	 */
	private static final String kSavepoint = "SAVEPOINT";
	private static final String kNormalizedSavepoint = "SAVEPOINT ?";
	private static final String kRollbackTo = "ROLLBACK TO";
	private static final String kNormalizedRollbackTo = "ROLLBACK TO ?";
	private static final String kReleaseSavepoint = "RELEASE SAVEPOINT";
	private static final String kNormalizedReleaseSavepoint = "RELEASE SAVEPOINT ?";



	/**
	 * Set once by the static initializer; the property callbacks and all logging below go through
	 * it.
	 */
	private static IAgent fAgent;
	/**
	 * Trimmed name of the configured extension, or null when none is set; it is written only
	 * inside the extension property's set().
	 */
	private static volatile String sSqlNormalizerName;
	/**
	 * Registered extension instance, or null when no name is set or no matching plugin could be
	 * loaded; normalizeSQL consults it on every call.
	 */
	private static ISqlNormalizer fSqlNormalizer;

	public static final String kSqlNormalizerKey = "sqlnormalizer";
	public static final int kCurrentSqlNormalizerPluginVersion = 1;

	/**
	 * Both counters reset when a different extension name is configured. Only the exception count
	 * disables the extension, once it reaches kSqlNormalizerErrorThreshold; the null count only
	 * stops the logging.
	 */
	private static int fSqlNormalizerErrorCount = 0;
	private static int fSqlNormalizerNullCount = 0;
	/**
	 * Defaults to 5 and is replaced from SQLAgentConfiguration at class load.
	 */
	private static int kSqlNormalizerErrorThreshold = 5;
	/**
	 * When true the extension receives the output of the built-in scheme rather than the raw SQL.
	 */
	private static boolean fRunPredefinedScheme = true;
	/**
	 * True in the agent's old mode, in which clearing the cache skips the transaction structure
	 * step.
	 */
	private static boolean isUsingOldConfig = false;

	private static final Module kModule = new Module("StatementNormalizer");

  /**
   * Raised by the extension property's set() when cached normalizations must go, and lowered right
   * after the clear.
   */
  private static volatile boolean clearSqlCache = false;

	/**
	 * Maps each configured regex group key to the property set registered for it, so later updates
	 * add only new keys and remove dropped ones.
	 */
	private static final ConcurrentHashMap sRegexGroupKeys = new ConcurrentHashMap();

	/**
	 * Reads the error threshold and the predefined-scheme flag first, then registers the hot
	 * properties whose set() callbacks manage the extension and the regex groups.
	 */
	static
	{
		try
		{
			fAgent = AgentShim.getAgent();
			isUsingOldConfig = fAgent.IAgent_getComponentTracer().isAgentOldMode();
			kSqlNormalizerErrorThreshold = SQLAgentConfiguration.getInstance(fAgent).getNormalizerExtensionErrorCount();
			fRunPredefinedScheme = SQLAgentConfiguration.getInstance(fAgent).getNormalizerExtensionRunPredefinedScheme();
			initializeNormalizerExtension(fAgent);
			fAgent.IAgent_getConfigurationManager().add( new RegexGroupKeysConfigurationProperty(fAgent));
			fAgent.IAgent_getConfigurationManager().add( new RegexMatchFallThroughConfigurationProperty(fAgent));

		}
		catch(AgentNotAvailableException e)
		{

		}
		catch (Exception e)
		{
			fAgent.IAgent_getModuleFeedback().error("Statement Normalizer: caught exception " + e.getMessage() + " while trying to load normalizer extension, falling back " +
			"to the preconfigured normalization scheme  ");
			fAgent.IAgent_getModuleFeedback().debug(e);
		}
		catch(UnsupportedClassVersionError err)
		{
			fAgent.IAgent_getModuleFeedback().error("Statement Normalizer: caught java.lang.UnsupportedClassVersionError for class " + err.getMessage() + " while trying to load normalizer extension, falling back " +
			"to the preconfigured normalization scheme  ");
			fAgent.IAgent_getModuleFeedback().debug(err);
		}
	}

	/**
	 * Loads the extension named by sSqlNormalizerName into fSqlNormalizer and logs the outcome;
	 * callers set the name and reset the counters first. With a null name it only logs and leaves
	 * fSqlNormalizer unchanged.
	 */
	private static void safeRegisterSqlNormalizerExtension()
	{
		if (sSqlNormalizerName != null)
		{
			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: Trying to load sql normalizer extension with name " + sSqlNormalizerName);
			fSqlNormalizer = registerSqlNormalizerExtension(fAgent);
			if (fSqlNormalizer != null)
			{
				fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: registered the sql normalizer extension " + sSqlNormalizerName);
			}
			else
			{
				fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: No sql normalizer extensions were found with the name " +
					sSqlNormalizerName + " , falling" + " back to the preconfigured normalization scheme ");
			}
		}
		else
		{
			fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: No sql normalizer extension was configured in the properties, falling back to the preconfigured normalization scheme ");
		}
	}

	/**
	 * Drops the raw-to-normalized SQL cache so that later statements are normalized again under
	 * the new settings. Outside old mode it also ages the transaction structure's feature data at
	 * once.
	 */
	static void clearSqlNormalizerCache()
	{
		StatementToSQLMappingTracer.clearRawToNormalizeCache();
		if (!isUsingOldConfig)
		{
			WilyTransactionStructure.getInstance().ageFeatureDataImmediately(1);
		}
	}

	/**
	 * Hot property holding the set of regex group keys. For each new key it registers a property
	 * set of four members under "introscope.agent.sqlagent.normalizer.regex.<key>.": pattern,
	 * replaceFormat, replaceAll and caseSensitive. Keys dropped from the value have their sets
	 * removed again.
	 */
	static final class RegexGroupKeysConfigurationProperty extends StringSetConfigurationProperty
	{
		/**
		 * Distinct from the outer class's field of the same name; the anonymous properties inside
		 * this class raise and clear this one.
		 */
		static volatile boolean clearSqlCache = false;
		/**
		 * True until the first non-null key set has been processed, so registering the per-key
		 * sets the first time does not clear the cache.
		 */
		static volatile boolean init = true;

		public RegexGroupKeysConfigurationProperty(IAgent agent)
		{
			super("introscope.agent.sqlagent.normalizer.regex.keys",new HashSet(),"Hot_Property_Configuration_Property",null,true,true, agent.IAgent_getModuleFeedback(), kModule,agent.IAgent_getStringLocalizer());
		}

		public final void set(Object aValue)
		{
			// Marks the cache dirty even for a null value; the actual clearing happens in a
			// per-key set's set().
			clearSqlCache = true;
			if (aValue != null)
			{
				Set regexKeys = (Set)aValue;
				String[] values = (String[])regexKeys.toArray(new String[0]);
				String prefix = "introscope.agent.sqlagent.normalizer.regex.";
				for (int i=0; i<values.length;i++)
				{
					// Keys that are already registered keep their existing property set; only new
					// keys get one.
					if(!sRegexGroupKeys.containsKey(values[i]))
					{
					  ConfigurationPropertySet regexGroupKeyConfigPropertySet = new ConfigurationPropertySet()
						{
							public void set()
							{
								// Clears the cache once after any member changed, but not during
								// the initial load while init is true.
								if (clearSqlCache && !init)
								{
									clearSqlNormalizerCache();
									clearSqlCache = false;
								}
							}
						};
						// Property names use the trimmed key, while the map stores the key as
						// given; for example, key " a" yields
						// introscope.agent.sqlagent.normalizer.regex.a.pattern but is stored under
						// " a".
						String prefixWithKey = prefix + values[i].trim() + ".";
						String keyWithPattern = prefixWithKey + "pattern";
						regexGroupKeyConfigPropertySet.add(new ConfigurationProperty(keyWithPattern, null, "Hot_Property_Configuration_Property",null,true,true, fAgent.IAgent_getModuleFeedback(), kModule, fAgent.IAgent_getStringLocalizer())
						{
							// Any change to this property marks the normalized SQL cache for
							// clearing; the set-level set() above clears it.
							public final void set(Object value)
							{
								clearSqlCache = true;
							}
						});
						String keyWithReplaceFormat = prefixWithKey + "replaceFormat";
						regexGroupKeyConfigPropertySet.add(new ConfigurationProperty(keyWithReplaceFormat, null, "Hot_Property_Configuration_Property",null,true,true, fAgent.IAgent_getModuleFeedback(), kModule, fAgent.IAgent_getStringLocalizer())
						{
							// Any change to this property marks the normalized SQL cache for
							// clearing; the set-level set() above clears it.
							public final void set(Object value)
							{
								clearSqlCache = true;
							}
						});
						String keyWithReplaceAll = prefixWithKey + "replaceAll";
						regexGroupKeyConfigPropertySet.add(new BooleanConfigurationProperty(keyWithReplaceAll, KIntroscopeConfigConstants.kSQLAgentDefaultRegexReplaceAll, fAgent.IAgent_getModuleFeedback(), kModule, fAgent.IAgent_getStringLocalizer())
						{
							// Anything other than "true" or "false" (case-insensitive) is false.
							public Boolean convert(String value)
							{
								if (value != null && (value.compareToIgnoreCase("true") == 0 || value.compareToIgnoreCase("false") == 0))
								{
									return Boolean.valueOf(value);
								}
								return Boolean.FALSE;
							}

							public final void set(Object value)
							{
								clearSqlCache = true;
							}
						});
						String keyWithCaseSensitive = prefixWithKey + "caseSensitive";
						regexGroupKeyConfigPropertySet.add(new BooleanConfigurationProperty(keyWithCaseSensitive, KIntroscopeConfigConstants.kSQLAgentDefaultRegexCaseSensitive, fAgent.IAgent_getModuleFeedback(), kModule, fAgent.IAgent_getStringLocalizer())
						{
							// Anything other than "true" or "false" (case-insensitive) is false.
							public Boolean convert(String value)
							{
								if (value != null && (value.compareToIgnoreCase("true") == 0 || value.compareToIgnoreCase("false") == 0))
								{
									return Boolean.valueOf(value);
								}
								return Boolean.FALSE;
							}

							public final void set(Object value)
							{
								clearSqlCache = true;
							}
						});
						sRegexGroupKeys.put(values[i], regexGroupKeyConfigPropertySet);
						// Adding the set to the agent's configuration manager makes its members
						// hot properties too.
						fAgent.IAgent_getConfigurationManager().add(regexGroupKeyConfigPropertySet, true);
					}
				}
				// Both branches set init to false, so after the first processed value every later
				// change clears the cache.
				if (sRegexGroupKeys.size() == values.length)
				{
					init = false;
				}
				// The map can only outgrow the value when stored keys were dropped from it. Each
				// such set is removed from the configuration manager and from the map; for
				// example, keys {a, b} followed by {a} gives size 2 against 1, so the set for b
				// goes.
				if (sRegexGroupKeys.size() != values.length)
				{
					init = false;
					for (Iterator iter = sRegexGroupKeys.entrySet().iterator(); iter.hasNext();)
					{
						Map.Entry entry = (Map.Entry)iter.next();
						if (!regexKeys.contains(entry.getKey()))
						{
							fAgent.IAgent_getConfigurationManager().remove((ConfigurationPropertySet)entry.getValue(), true);
							iter.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Hot boolean for matchFallThrough; its set() only decides whether the cache is cleared.
	 */
	private static final class RegexMatchFallThroughConfigurationProperty extends BooleanConfigurationProperty
	{
			/**
			 * Last applied value. It starts false, so a first value of true clears the cache and a
			 * first value of false does not.
			 */
			private volatile boolean bOldValue;
			private RegexMatchFallThroughConfigurationProperty(IAgent agent)
			{
				 super("introscope.agent.sqlagent.normalizer.regex.matchFallThrough",KIntroscopeConfigConstants.kSQLAgentDefaultRegexMatchFallThrough, agent.IAgent_getModuleFeedback(), kModule,agent.IAgent_getStringLocalizer());
				 bOldValue = false;
			}

			public Boolean convert(String sValue)
			{
				// Null, and anything other than "true" or "false" ignoring case, counts as false.
				if ((sValue == null) || (sValue.compareToIgnoreCase("true") != 0 && sValue.compareToIgnoreCase("false") != 0 ) )
				{
					return Boolean.FALSE;
				}
				return Boolean.valueOf(sValue);
			}

			  public void set(Object value)
			  {
					boolean bNewValue =  ((Boolean) value).booleanValue();
					if (bOldValue  != bNewValue)
					{
						// only a change of the value clears the cache
						clearSqlNormalizerCache();
					}
					 bOldValue = bNewValue;
			  }
	}


	/**
	 * Registers the hot normalizer.extension property; its set() is where the extension is picked,
	 * replaced or dropped.
	 */
	private static void initializeNormalizerExtension(IAgent agent)
	{
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();
		cm.add(new ConfigurationProperty("introscope.agent.sqlagent.normalizer.extension",null,"Hot_Property_Configuration_Property",null,true,true, feedback, kModule,localizer)
		{
			public final void set(Object value)
			{
				String sNormalizerExtensionName = (String)value;
				// A null or blank value disables the extension; the cache is cleared only if an
				// extension had been configured.
				if ((sNormalizerExtensionName == null) || (sNormalizerExtensionName.trim().length()<=0) )
				{
					if (sSqlNormalizerName != null)
					{
						fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: extension is now disabled falling back to the preconfigured normalization scheme ");
						clearSqlCache = true;
					}
					fSqlNormalizer = null;
					sSqlNormalizerName = null;
				}
				else
				{
					sNormalizerExtensionName = sNormalizerExtensionName.trim();
					// A first name, or a name that differs from the current one ignoring case,
					// resets both counters, loads the plugin and clears the cache; the same name
					// in another case changes nothing.
					if (sSqlNormalizerName == null)
					{
						fSqlNormalizerErrorCount = 0;
						fSqlNormalizerNullCount = 0;
						sSqlNormalizerName = sNormalizerExtensionName;
						safeRegisterSqlNormalizerExtension();
						clearSqlCache = true;
					}
					else if (!sNormalizerExtensionName.equalsIgnoreCase(sSqlNormalizerName))
					{
						fSqlNormalizerErrorCount = 0;
						fSqlNormalizerNullCount = 0;
						sSqlNormalizerName = sNormalizerExtensionName;
						safeRegisterSqlNormalizerExtension();
						clearSqlCache = true;
					}
				}
				 // This reads the outer class's flag, not the one in
				 // RegexGroupKeysConfigurationProperty.
				 if (clearSqlCache)
				 {
					clearSqlNormalizerCache();
					clearSqlCache = false;
				}
			}
		});
	}

	/**
	 * Searches plugins of type "sqlnormalizer" for the first whose name matches sSqlNormalizerName
	 * ignoring case. It loads that plugin's entry point class, checked against version 1 and
	 * ISqlNormalizer, and creates it with its no-argument constructor. Returns null when no plugin
	 * matches, the class does not load, or instantiation fails, which leaves the built-in scheme
	 * in use.
	 */
	private static ISqlNormalizer registerSqlNormalizerExtension(IAgent agent)
	{
		try
		{
			ExtensionAdministrator extensionAdministrator = agent.IAgent_getExtensionAdministrator();
			Assertion.wilyAssert(extensionAdministrator != null);
			IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kSqlNormalizerKey);
			for (int i = 0; i < plugins.length; i++)
			{
			   if (plugins[i].IPlugin_getName().equalsIgnoreCase(sSqlNormalizerName))
			   {

	  			Class nameFormatterClass = ExtensionUtilities.loadEntryPointClass(agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer(), plugins[i], kCurrentSqlNormalizerPluginVersion, ISqlNormalizer.class);
	  			if (nameFormatterClass == null) {
	  				return null;
	  			}
	  			return (ISqlNormalizer) nameFormatterClass.newInstance();
			   }
			}
	  		return null;
		}
		catch (InstantiationException e)
		{
			 agent.IAgent_getModuleFeedback().error("Statement Normalizer: unable to instantiate normalizer plugin extension " + e.getMessage());
			 agent.IAgent_getModuleFeedback().debug(e);
		}
		catch(IllegalAccessException e)
		{
			agent.IAgent_getModuleFeedback().error("Statement Normalizer: unable to instantiate normalizer plugin extension " + e.getMessage());
			agent.IAgent_getModuleFeedback().debug(e);
		}
		return null;
	}


	// Try to normalize the sql statement with the normalizer extension, if a condition fails, we
	// use the standard introscope scheme for normalizing the query
	// If there was an error executing normalizeSql, based on the clamp for the number of failures
	// either might try again the next time or give up and fall back to Introscope default.
	private static String normalizeSQLWithExtension(String rawSql,	int maxLength)
	{
		try
		{
			String normalizedSql = null;
			// With the predefined scheme on, the extension sees already normalized text, such as
			// "IN (?, ?, ...)" rather than the literal values.
			if (fRunPredefinedScheme)
			{
				normalizedSql =  normalizeSQLInternal(rawSql, maxLength);
				normalizedSql =  fSqlNormalizer.normalize(normalizedSql, maxLength);
			}
			else
			{
				normalizedSql =  fSqlNormalizer.normalize(rawSql, maxLength);
			}
			// An empty or null result makes this method return null so that normalizeSQL falls
			// back. This never disables the extension, and once the threshold is reached it is no
			// longer logged.
			if ((normalizedSql != null) && (normalizedSql.length() > 0) )
			{
				 return normalizedSql;
			}
			else if (fSqlNormalizerNullCount < kSqlNormalizerErrorThreshold)
			{
				fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: extension could not normalize the sql, using the preconfigured normalization scheme");
				fAgent.IAgent_getModuleFeedback().debug("Statement Normalizer: extension returned an empty/null sql for sql " + rawSql);
				fSqlNormalizerNullCount++;
				if (fSqlNormalizerNullCount >= kSqlNormalizerErrorThreshold)
				{
					fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: number of times the extension returned null has hit clamp limit. Further failures will not be logged");
				}
			}
		}
		catch (Exception e)
		{
			 WilyStringBuilder errorMessage = new WilyStringBuilder("Statement Normalizer: extension ");
			 errorMessage.append(sSqlNormalizerName).append(" threw an exception ").append(e.getMessage());
			 fAgent.IAgent_getModuleFeedback().error(errorMessage.toString());
			 fAgent.IAgent_getModuleFeedback().debug(e);
			 fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: will use the preconfigured normalization scheme");
			 // Once the count reaches the threshold, normalizeSQL stops calling the extension;
			 // with a threshold of 5, the fifth exception disables it until a different name is
			 // configured.
			 fSqlNormalizerErrorCount++;
			 if (fSqlNormalizerErrorCount >= kSqlNormalizerErrorThreshold)
			 {
				fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: number of times the extension  threw exceptions has hit the clamp. Extension " + sSqlNormalizerName + " is now disabled" ) ;
			 }
		}
		catch(NoClassDefFoundError e)
		{
			 fAgent.IAgent_getModuleFeedback().error("Statement Normalizer: extension " + sSqlNormalizerName + " threw an NoClassDefFoundError for " + e.getMessage());
			 fAgent.IAgent_getModuleFeedback().debug(e);
			 fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: will use the preconfigured normalization scheme");
			 fSqlNormalizerErrorCount++;
			 if (fSqlNormalizerErrorCount == kSqlNormalizerErrorThreshold)
			 {
				fAgent.IAgent_getModuleFeedback().info("Statement Normalizer: number of times the extension  threw exceptions has hit the clamp. Extension " + sSqlNormalizerName + " is now disabled");
			 }
		}
		return null;
	}

	/**
	 * Builds the normalized text in one pass over the tokens. allWildCards and runOfWildCards
	 * track whether the outermost parenthesized group holds only wildcards, startParenPos
	 * remembers where that group began so it can be cut back, and insideParens counts the nesting
	 * depth.
	 */
	public static String normalizeSQLInternal(String rawSql, int maxLength)
	{
		// Each thread has its own tokenizer, reset here by initialize, so concurrent calls share
		// no tokenizer state.
		SQLTokenizer tokenizer = (SQLTokenizer) TokenizerThreadLocal.get();
		tokenizer.initialize(rawSql);

		WilyStringBuilder buffer = new WilyStringBuilder(maxLength);

		// -1 means no token has been seen yet, so the first token gets no leading space.
		int lastTokenType = -1;

		boolean allWildCards = false;

		int insideParens = 0;
		int startParenPos = -1;
		int runOfWildCards = 0;

		int tokenType = -1;

		// token type 4 marks the end of the input
		while ((tokenType = tokenizer.getNextTokenType()) != 4)
		{
			switch (tokenType)
			{

				// Text tokens are copied unchanged and end any all-wildcard group.
				case 1:
					allWildCards = false;
					addSpaceIfNeeded(buffer, lastTokenType);
					tokenizer.appendCurrentTextToBuffer(buffer);
					break;

				// Constants leave allWildCards untouched, so a group stays elidable while it holds
				// only wildcards and commas.
				case 2:
				case 3:
					// replace the constants with wildcards
					runOfWildCards++;
					addSpaceIfNeeded(buffer, lastTokenType);
					buffer.append(kWildCardChar);
					break;

				case 12:
					// bind variables become wildcards as well
					runOfWildCards++;
					addSpaceIfNeeded(buffer, lastTokenType);
					buffer.append(kWildCardChar);
					break;

				// Separator tokens end any all-wildcard group.
				case 14:
				case 15:
					allWildCards = false;
					addSpaceIfNeeded(buffer, lastTokenType);
					buffer.append(kSeparatorReplacementChar);
					break;

				// Only the outermost opening parenthesis starts tracking. Nested ones just deepen
				// the count, and runOfWildCards keeps counting across them.
				case 10:
					addSpaceIfNeeded(buffer, lastTokenType);
					if (++insideParens == 1)
					{
						allWildCards = true;
						runOfWildCards = 0;
						startParenPos = buffer.length();
					}
					buffer.append('(');
					break;

				// No space is added before a comma; the next token adds one, which gives "?, ?".
				case 13:
					buffer.append(',');
					break;


				// Trace for "IN (1,2,3,4)": "IN " has length 3, so startParenPos is 3, and the
				// four wildcards make runOfWildCards 4. At the closing parenthesis the buffer is
				// cut back to "IN " and becomes "IN (?, ?, ...)". For "(1,2)" the run is only 2,
				// so "(?, ?)" is kept.
				case 11:
					buffer.append(')');
					if (--insideParens == 0)
					{
						if (allWildCards && (runOfWildCards >= kWildCardElidingThreshold))
						{
							buffer.setLength(startParenPos);
							buffer.append(kElidedSetOfWildCards);
						}
						allWildCards = false;
						runOfWildCards = 0;
					}
					else if (insideParens < 0)
					{
						insideParens = Integer.MIN_VALUE;
					}

					break;
				default:
					// anything else: append the current character
					allWildCards = false;
					addSpaceIfNeeded(buffer, lastTokenType);
					buffer.append(tokenizer.getCurrentCharacter());
					break;
			}
			// A maxLength below 1 turns truncation off. Once the buffer reaches maxLength, an open
			// all-wildcard group of three or more is elided instead of cut; otherwise the text is
			// cut to maxLength and "..." is appended, so maxLength 10 gives 13 characters. Either
			// way tokenizing stops here.
			if (maxLength >= 1 && buffer.length() >= maxLength)
			{
				if (insideParens > 0 && allWildCards && (runOfWildCards >= kWildCardElidingThreshold))
				{
					buffer.setLength(startParenPos);
					buffer.append(kElidedSetOfWildCards);
				}
				else
				{
					buffer.setLength(maxLength);
					buffer.append(kTruncatedSQLSuffix);
				}
				break;
			}
			// Kept so the next token can decide whether it needs a leading space.
			lastTokenType = tokenType;
		}
		String result = buffer.toString();

		// Checked after truncation, so even a long savepoint statement becomes just its keyword
		// and a wildcard; "ROLLBACK TO SAVEPOINT x" matches kRollbackTo.
		if (result.startsWith(kSavepoint))
		{
			result = kNormalizedSavepoint;
		}
		else if (result.startsWith(kRollbackTo))
		{
			result = kNormalizedRollbackTo;
		}
		else if (result.startsWith(kReleaseSavepoint))
		{
			result = kNormalizedReleaseSavepoint;
		}

		return result;
	}

	/**
	 * Commas never call this, so a comma sits directly after the preceding token while the token
	 * after it gets a space.
	 */
	private static void addSpaceIfNeeded(WilyStringBuilder buffer, int lastTokenType)
	{
		// no space at the start, after an opening parenthesis (10) or after token type 16
		if (lastTokenType != -1
				&&
				lastTokenType != 10
				&&
				lastTokenType != 16)
		{
			buffer.append(' ');
		}
	}

	/**
	 * Null input yields the text "null" rather than a null result.
	 */
	public static String normalizeSQL(String rawSql, int maxLength)
	{
		if (rawSql == null)
		{
			return "null";
		}
		String result = null;
		// if the normalizer extension is either non-existent, or it has had errors over the threshold, use the default normalization scheme
		if (fSqlNormalizer != null && fSqlNormalizerErrorCount < kSqlNormalizerErrorThreshold)
		{
			result =  normalizeSQLWithExtension(rawSql, maxLength);
		}
		// the extension gave no result, so fall back to the preconfigured scheme
		if (result == null)
		{
			result = normalizeSQLInternal(rawSql, maxLength);
		}
		if (result != null)
		{
			result = CanonicalObjectPool.getCanonicalString(result);
		}
		return result;
	}

	// Normalizes SQL for display to the user. While a working normalizer extension
	// is configured, the raw SQL is normalized with the preconfigured scheme;
	// otherwise the given metric-name normalization is reused when present.
	public static String normalizeSQLForUserView(String rawSql, String normalizedSql, int maxLength)
	{
		String result = null;
		if (fSqlNormalizer != null && fSqlNormalizerErrorCount < kSqlNormalizerErrorThreshold)
		{
			// normalizedSql is ignored here; while the extension is active, the view always gets
			// the built-in form of the raw SQL.
			result = normalizeSQLInternal(rawSql,  maxLength);
		}
		else if (normalizedSql != null)
		{
			result = normalizedSql;
		}
		else
		{
			result = normalizeSQLInternal(rawSql, maxLength);
		}

		if (result != null)
		{
			result = CanonicalObjectPool.getCanonicalString(result);
		}
		return result;
	}

	// Reads SQL lines from stdin and prints their normalized form.
	public static void main(String[] args) throws Exception
	{
		System.out.println("Normalizing text from stdin, one line at a time:");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line = in.readLine();
		while (line != null)
		{
			// Goes through normalizeSQL, so a registered extension is used here too; output
			// reaching 1000 characters is cut and gets "...".
			System.out.println(normalizeSQL(line, 1000));
			line = in.readLine();
		}
	}


	/**
	 * Created lazily on a thread's first get(); normalizeSQLInternal casts the value back to
	 * SQLTokenizer.
	 */
	private static ThreadLocal TokenizerThreadLocal = new ThreadLocal()
	{
		// create an instance for each thread so we don't have to re-synchronize
		protected Object initialValue()
		{
			return new SQLTokenizer();
		}
	};

}
