/*
 * Repeats class redefinition through the JVM Instrumentation API whenever the compiler settings or
 * the configured class filter change. When the enabled property is true, the constructor reads the
 * polling interval, filter list, avoided class loaders and size limit. It also snapshots the
 * compiler settings, listens for configuration changes and registers a heartbeat behavior. On each
 * tick DirectivesSyncBehavior checks a filter-changed flag set by the listener and whether the
 * settings object was replaced. If either holds, redefineAllClasses reloads the class-file bytes
 * of every eligible loaded class from its loader and passes them to redefineClasses. After such a
 * pass the transformer is notified.
 */
package com.dorratra.introscope.autoprobe.dynamic;

import com.dorratra.diagnos.cmp.directives.DGCompilerSettings;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.autoprobe.IAutoProbeConfig;
import com.dorratra.introscope.autoprobe.ICompilerLogger;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class InstrumentationDelegate
{
  private static final char kDotSeparator = '.';
  private static final char kJarSeparator = '/';
  private static final String kClassExtension = ".class";
  private static final String kDynamicInstrumentBehaviorName = "Introscope Dynamic Instrumentation Behavior";
  public static final String kDynamicInstrumentationPollingInterval = "introscope.autoprobe.dynamicinstrument.pollIntervalMinutes";
  public static final String kDynamicInstrumentationEnabled = "introscope.autoprobe.dynamicinstrument.enabled";
  public static final String kAvoidClassLoaderList = "introscope.autoprobe.dynamicinstrument.avoidClassLoaders";
  public static final String kInstrumentClassesList = "introscope.autoprobe.dynamicinstrument.instrumentList";
  public static final String kClassFileSizeLimit = "introscope.autoprobe.dynamicinstrument.classFileSizeLimitInMegs";
  public static final String kInstrumentAll = "all";
  public static final String kSystemLoaderStr = "System";

  /**
   * Milliseconds between heartbeat ticks. It defaults to one minute and is replaced by minutes
   * times 60000 when a positive poll interval is configured.
   */
  private long kBehaviorInterval = 60000L;

  private final IAgent fAgent;
  private final IDynamicInstrumentationTransformer fTransformer;
  private final IAutoProbeConfig fAutoProbe;
  private final Instrumentation fInstrumentation;
  private final IModuleFeedbackChannel fFeedback;
  private final IStringLocalizer fLocalizer;
  private final IntervalHeartbeat fHeartbeat;

  private Set fAvoidClassLoaderSet;
  private Set fInstrumentSet;
  /**
   * True only when the filter string is exactly "all". In that case passesFilter accepts every
   * class.
   */
  private boolean fRedefineAll;
  /**
   * True when the filter string is null or empty. A pass then redefines nothing.
   */
  private boolean fRedefineNone;
  /**
   * Set by the configuration listener and consumed by monitorFilterValue on the heartbeat.
   */
  private boolean fFilterValueChanged;
  /**
   * Lets a tick return at once while an earlier pass has not finished.
   */
  private volatile boolean fRedefinitionInProgress;
  private String fFilterValue;
  private boolean fAvoidSystemClassLoader;
  /**
   * Maximum count of 2048-byte reads per class file. The default of one megabyte gives 512.
   */
  private int fClassFileSizeLimit;
  /**
   * Snapshot of the settings used by the last pass. syncDirectives compares it by reference.
   */
  private DGCompilerSettings fCompilerSettings;

  public InstrumentationDelegate(IAgent agent, IDynamicInstrumentationTransformer transformer, ICompilerLogger logger, IAutoProbeConfig configRepository, Instrumentation instrumentation)
  {
	System.out.println("Constructing Instrumentation delegate");
    this.fAgent = agent;
    this.fTransformer = transformer;
    
    this.fAutoProbe = configRepository;
    this.fInstrumentation = instrumentation;

    this.fFeedback = this.fAgent.IAgent_getModuleFeedback();
    this.fLocalizer = this.fAgent.IAgent_getStringLocalizer();
    this.fHeartbeat = this.fAgent.IAgent_getConfigHeartbeat();
    this.fAvoidClassLoaderSet = new HashSet();

    this.fInstrumentSet = new HashSet();
    // Polling, filters and limits are set up only when enabling is configured. Otherwise the sets
    // stay empty and no heartbeat is registered.
    if (this.fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.autoprobe.dynamicinstrument.enabled", false))
    {
    	System.out.println("Instrumentation delegate is active");
        // Read without a default. A value of zero or less keeps the one-minute interval, while 5,
        // for example, gives 60 * 5 * 1000 = 300000 ms.
        long pollingInterval = this.fAgent.IAgent_getIndexedProperties().getLongProperty("introscope.autoprobe.dynamicinstrument.pollIntervalMinutes");
        if (pollingInterval > 0L)
        {
          kBehaviorInterval = 60L * pollingInterval * 1000L;
        }

        this.fFeedback.debug(new StringBuilder().append("Dynamic Instrument Polling interval set to :").append(kBehaviorInterval / 60000L).append("minutes").toString());
        this.fCompilerSettings = this.fAutoProbe.getCompilerSettings();

        // A missing property yields "", which setFilterOptions turns into redefine-none.
        this.fFilterValue = this.fAgent.IAgent_getIndexedProperties().getProperty("introscope.autoprobe.dynamicinstrument.instrumentList", "");
        setFilterOptions();

        // Only a real change of the filter string re-parses it and raises the flag. The next
        // heartbeat tick then starts a pass. The avoid-loader list is not re-read here.
        agent.addConfigurationListener(new IConfigurationListener() {
          public void onChange(IndexedProperties newProps) {
            if (!newProps.getProperty("introscope.autoprobe.dynamicinstrument.instrumentList", "").equals(InstrumentationDelegate.this.fFilterValue))
            {
              InstrumentationDelegate.this.fFilterValue = newProps.getProperty("introscope.autoprobe.dynamicinstrument.instrumentList", "");

              InstrumentationDelegate.this.setFilterOptions();
              InstrumentationDelegate.this.fFilterValueChanged = true;
            }
          }
        });
        readClassLoaderList(this.fAgent.IAgent_getIndexedProperties());

        // limit is counted in 2 KB read chunks, 512 per megabyte
        this.fClassFileSizeLimit = 512 * this.fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.autoprobe.dynamicinstrument.classFileSizeLimitInMegs", 1);

        // Registered after every setting is read, so the first tick sees initialized filters,
        // limits and snapshot.
        registerHeartBeat();
    }
    else
    {
      this.fFeedback.debug("Dynamic Instrumentation is turned off");
      System.out.println("Instrumentation delegate is not active");
    }
    new Exception().printStackTrace();
  }

  private void registerHeartBeat()
  {
    // Without redefinition support only a warning is logged and no behavior is registered, so
    // nothing ever polls.
    if (!this.fInstrumentation.isRedefineClassesSupported())
    {
      this.fFeedback.warn(this.fLocalizer.IStringLocalizer_getFormattedLocalizedString("Dynamic_Instrumentation_Disabled", ""));
    }
    else
    {
      this.fFeedback.info(this.fLocalizer.IStringLocalizer_getFormattedLocalizedString("Dynamic_Instrumentation_Enabled", ""));

      DirectivesSyncBehavior directivesBehavior = new DirectivesSyncBehavior();
      this.fHeartbeat.addBehavior(directivesBehavior, "Introscope Dynamic Instrumentation Behavior", true, kBehaviorInterval, false);
    }
  }

  /**
   * Comma-separated and not trimmed. "System", in any case, avoids the system class loader. Other
   * tokens must equal a loader's class name exactly, as checked in redefine.
   */
  private void readClassLoaderList(IndexedProperties properties)
  {
    String classLoaderList = properties.getProperty("introscope.autoprobe.dynamicinstrument.avoidClassLoaders", "");
    if (classLoaderList.equals("")) return;
    StringTokenizer st = new StringTokenizer(classLoaderList, ",");
    while (st.hasMoreTokens())
    {
      String classLoader = st.nextToken();
      if (kSystemLoaderStr.equalsIgnoreCase(classLoader))
      {
        this.fAvoidSystemClassLoader = true;
      }
      else
      {
        this.fFeedback.debug(new StringBuilder().append("adding class loader to the avoid list ").append(classLoader).toString());
        this.fAvoidClassLoaderSet.add(classLoader);
      }
    }
  }

  /**
   * Example: "all" sets only fRedefineAll and leaves the instrument set untouched. "" sets
   * fRedefineNone. "com.a,com.b" rebuilds the prefix set. "all,com.a" is not exactly "all", so its
   * "all" token is dropped with a message.
   */
  private void setFilterOptions()
  {
    this.fRedefineAll = false;
    this.fRedefineNone = false;

    if (kInstrumentAll.equals(this.fFilterValue)) {
      this.fRedefineAll = true;
    }

    if ((this.fFilterValue == null) || ("".equals(this.fFilterValue)))
    {
      this.fRedefineNone = true;
    }
    else if (!this.fRedefineAll) readInstrumentList();

    return;
  }

  private void readInstrumentList() {
    // Locked because the listener thread rebuilds the set while the heartbeat's passesFilter may
    // be iterating it.
    synchronized (this.fInstrumentSet)
    {
      this.fInstrumentSet.clear();
      if (!this.fFilterValue.equals(""))
      {
        StringTokenizer st = new StringTokenizer(this.fFilterValue, ",");
        while (st.hasMoreTokens())
        {
          String str = st.nextToken();
          this.fFeedback.debug(new StringBuilder().append("adding to the instrument list ").append(str).toString());
          if (kInstrumentAll.equals(str))
          {
            this.fFeedback.info(this.fLocalizer.IStringLocalizer_getFormattedLocalizedString("Cannot_Use_All_With_Other_Filters", ""));
          }
          else
            this.fInstrumentSet.add(str);
        }
      }
    }
  }

  /**
   * Reading clears the flag, so one filter change triggers one pass.
   */
  private boolean monitorFilterValue() {
    if (this.fFilterValueChanged)
    {
      this.fFilterValueChanged = false;
      this.fFeedback.info(this.fLocalizer.IStringLocalizer_getFormattedLocalizedString("Detected_Changed_Filter", ""));
      return true;
    }
    return false;
  }

  private boolean syncDirectives() {
    this.fFeedback.debug("Syncing up directives");
    // Reference comparison, so any new settings object counts as a change, even one with equal
    // contents.
    if ((this.fAutoProbe.getCompilerSettings() != this.fCompilerSettings))
    {
      this.fFeedback.info(this.fLocalizer.IStringLocalizer_getFormattedLocalizedString("Detected_Changed_Directives", ""));
      this.fFeedback.debug("Compiler Settings changed");
      return true;
    }

    this.fFeedback.debug("Compiler Settings did not change");
    return false;
  }

  private void redefineAllClasses()
  {
    this.fFeedback.debug("redefining classes");
    this.fRedefinitionInProgress = true;
    // The snapshot is still refreshed so the same change does not fire again next tick. The
    // transformer is not notified on this path.
    if (this.fRedefineNone)
    {
      this.fCompilerSettings = this.fAutoProbe.getCompilerSettings();
      this.fFeedback.info(this.fLocalizer.IStringLocalizer_getFormattedLocalizedString("Nothing_Redefined", ""));
      this.fRedefinitionInProgress = false;
      return;
    }

    Class[] classes = this.fInstrumentation.getAllLoadedClasses();

    int i = 0;
    try
    {
      for (; i < classes.length; i++)
      {
        Class cls = classes[i];
        // passesFilter is consulted only for classes that redefine accepts.
        boolean redefine = (redefine(cls, this.fAutoProbe.getCompilerSettings())) && (passesFilter(cls));
        if (redefine)
          redefineClass(cls);
      }
    }
    catch (Exception e)
    {
      // An exception here stops the loop at class i. The finally block still refreshes the
      // snapshot, clears the in-progress flag and notifies the transformer.
      this.fFeedback.debug(e);
    }
    finally
    {
      this.fCompilerSettings = this.fAutoProbe.getCompilerSettings();
      this.fRedefinitionInProgress = false;
      this.fTransformer.redefinitionComplete();
    }
  }

  /**
   * Prefix match on the class name. "com.acme" accepts "com.acme.Foo" and also "com.acmex.Bar",
   * and an empty set accepts nothing.
   */
  private boolean passesFilter(Class cls) {
    if (this.fRedefineAll) return true;

    synchronized (this.fInstrumentSet)
    {
      Iterator itr = this.fInstrumentSet.iterator();
      String packageFormat;
      // Returns false once the prefixes are exhausted. The loop ends at the first prefix that
      // matches, which leads to true.
      do { if (!itr.hasNext()) return false;

        packageFormat = (String)itr.next();
      }

      while (!cls.getName().startsWith(packageFormat));
    }
    return true;
  }

  private boolean redefine(Class cls, DGCompilerSettings newSettings)
  {
    // Bootstrap classes have a null loader. Rejecting them first also keeps the loader lookup
    // below from dereferencing null.
    if (cls.getClassLoader() == null) return false;
    if (cls.isArray()) return false;
    if (cls.isInterface()) return false;
    if ((cls.getName().startsWith("java.")) || (cls.getName().startsWith("com.sun")) || (cls.getName().startsWith("sun.reflect"))) return false;
    if (cls.getName().startsWith("$")) return false;
    if ((this.fAvoidSystemClassLoader) && (cls.getClassLoader() == ClassLoader.getSystemClassLoader())) return false;
    // A class is skipped only when both the previous and the new filter skip it. A class
    // instrumented under either setting is therefore redefined.
    if ((this.fCompilerSettings.getFilter().shouldSkip(cls.getName())) && (newSettings.getFilter().shouldSkip(cls.getName()))) return false;
    if (this.fAvoidClassLoaderSet.contains(cls.getClassLoader().getClass().getName())) return false;
    return true;
  }

  /**
   * Each class is redefined on its own and every failure is logged and swallowed, so one bad class
   * does not stop the pass.
   */
  private void redefineClass(Class cls) {
    byte[] classBytes = null;
    try
    {
      classBytes = getBytesForClass(cls);
      // Null means the class file exceeded the size limit, and the class is left as loaded.
      if (classBytes != null)
      {
        ClassDefinition classDef = new ClassDefinition(cls, classBytes);
        if (this.fFeedback.isDebugEnabled())
        {
          this.fFeedback.debug(new StringBuilder().append("Redefining class -").append(cls.getName()).toString());
        }

        // The JVM passes the supplied bytes through registered class-file transformers as part of
        // redefinition.
        this.fInstrumentation.redefineClasses(new ClassDefinition[] { classDef });
      }
    }
    catch (ClassNotFoundException e)
    {
      this.fFeedback.warn(this.fLocalizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed", ""), e);
    } catch (UnmodifiableClassException e) {
      this.fFeedback.warn(this.fLocalizer.IStringLocalizer_getFormattedLocalizedString("Class_Redefine_Failed", ""), e);
    } catch (IOException e) {
      this.fFeedback.debug(new StringBuilder().append("Could not obtain class bytes for the class -").append(cls.getName()).toString(), e);
    } catch (Throwable e) {
      this.fFeedback.debug(new StringBuilder().append("Re-define failed for class-").append(cls.getName()).toString(), e);
    }
  }

  private byte[] getBytesForClass(Class cls)
    throws IOException
  {
    this.fFeedback.debug(new StringBuilder().append("getting bytes for class -").append(cls.getName()).toString());
    InputStream is = null;
    ClassLoader classLoader = cls.getClassLoader();
    // For example, com.a.B$C becomes com/a/B$C.class, resolved through the class's own loader.
    String path = new StringBuilder().append(cls.getName().replace('.', '/')).append(".class").toString();
    this.fFeedback.debug(new StringBuilder().append("searching for path -").append(path).toString());
    try
    {
      is = classLoader.getResourceAsStream(path);
      if (is == null)
      {
        throw new IOException("input stream null");
      }
      byte[] classBytes = getBytesForClass(is);
      return classBytes;
    }
    finally
    {
      try
      {
        is.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * The limit is checked before each write. With a limit of 512, reads at counter 0 through 512
   * are kept (513 reads, up to 1050624 bytes), and the next nonempty read returns null.
   */
  private byte[] getBytesForClass(InputStream is) throws IOException {
    ByteArrayOutputStream baos = null;
    try
    {
      baos = new ByteArrayOutputStream();
      byte[] byteArray = new byte[2048];
      int bytesRead = is.read(byteArray);

      int counter = 0;
      // Stops when read returns 0 or -1.
      while (bytesRead > 0)
      {
        if (counter > this.fClassFileSizeLimit)
        {
          this.fFeedback.debug(new StringBuilder().append("Cannot read Class File bigger than configured size - ").append(this.fClassFileSizeLimit / 512).append("MB").toString());
          return null;
        }
        baos.write(byteArray, 0, bytesRead);
        bytesRead = is.read(byteArray);
        counter++;
      }
    }
    finally
    {
      try {
        is.close();
      }
      catch (Exception e) {
      }
    }
    byte[] retArray = baos.toByteArray();
    this.fFeedback.trace(new StringBuilder().append("returning byte array of length ->").append(retArray.length).toString());
    return retArray;
  }

  private final class DirectivesSyncBehavior
    implements ITimestampedRunnable
  {
    private DirectivesSyncBehavior()
    {
    }

    public void ITimestampedRunnable_execute(long nowInMillis)
    {
      boolean needRedefine = false;
      // While a pass runs the filter flag is left unconsumed, so the change is picked up on a
      // later tick.
      if (InstrumentationDelegate.this.fRedefinitionInProgress) return;
      boolean needRedefineFromFilter = InstrumentationDelegate.this.monitorFilterValue();

      // Both checks run on every tick, so the filter flag is cleared and the settings change is
      // logged even when only one applies.
      boolean needRedefineFromSettings = InstrumentationDelegate.this.syncDirectives();
      if ((needRedefineFromFilter) || (needRedefineFromSettings))
      {
        needRedefine = true;
      }

      if (needRedefine)
        InstrumentationDelegate.this.redefineAllClasses();
    }
  }
}
