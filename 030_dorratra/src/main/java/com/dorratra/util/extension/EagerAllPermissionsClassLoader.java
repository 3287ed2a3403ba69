package com.dorratra.util.extension;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

/**
 * Classloader with all permission that supports pre-loading classes on startup.
 */
public final class EagerAllPermissionsClassLoader
  extends JarExtension.AllPermissionsClassLoader
{
  /**
   * String representation for the file extension that this loader works with.
   */
  private static final String kExtensionFileSuffix          = ".jar";
  private static final String kClassListFileSuffix          = ".cls";

  /**
   * The property that selects the loader mode. "disabled" turns the loader off,
   * "build" and "regenerate" cause a new class list to be written, and "cached"
   * keeps the pre-loaded classes for later lookups.
   */
  private static final String kForceRewriteClassListProperty = "introscope.agent.extensions.eagerloader";
  private static final String kForceRewriteClassListPropertyEnabled = "enabled";
  private static final String kForceRewriteClassListPropertyDisabled = "disabled";
  private static final String kForceRewriteClassListPropertyBuild = "build";
  private static final String kForceRewriteClassListPropertyRegenerate = "regenerate";
  private static final String kForceRewriteClassListPropertyCached = "cached";

  /**
   * Whether the Eager Classloader is enabled or not.
   */
  public static volatile boolean sIsEagerClassLoaderEnabled;

  /* Allow the *.cls to be regenerated */
  private static volatile boolean sIsRegenerateBuildClassList = false;
  private static volatile boolean sIsRegenerateNewClassList = false;
  private static volatile boolean sIsCached = false;

  /**
   * A set system property wins outright and the properties argument is then ignored; "build" and
   * "regenerate" are honoured only from the system property.
   */
  public static void setProperties(IndexedProperties properties) {
      String sysPropVal = System.getProperty( kForceRewriteClassListProperty );
      sIsEagerClassLoaderEnabled = !kForceRewriteClassListPropertyDisabled.equalsIgnoreCase(sysPropVal);
      sIsRegenerateBuildClassList = kForceRewriteClassListPropertyBuild.equalsIgnoreCase(sysPropVal);
      sIsRegenerateNewClassList = kForceRewriteClassListPropertyRegenerate.equalsIgnoreCase(sysPropVal);
      sIsCached = kForceRewriteClassListPropertyCached.equalsIgnoreCase(sysPropVal);
      if (sysPropVal == null && properties != null)
      {
          // When the property is missing from the file, it counts as "enabled"; with no system
          // property and no properties, the loader also stays enabled.
          String propVal = properties.getProperty(kForceRewriteClassListProperty, kForceRewriteClassListPropertyEnabled);
          sIsEagerClassLoaderEnabled = !kForceRewriteClassListPropertyDisabled.equalsIgnoreCase(propVal);
          sIsCached = kForceRewriteClassListPropertyCached.equalsIgnoreCase(propVal);
      }
  }

  /**
   * Number of loads of classes that were already recorded in the class list.
   */
  private volatile int fRepeatedClassCount = 0;

  /**
   * Main constructor of this classloader.  It is passed all of the needed
   * parameters to sucessfully load classes for this classloader.
   */
  public EagerAllPermissionsClassLoader( URL[] classpath, ClassLoader parent, ExtendedFile extensionFile, IModuleFeedbackChannel feedback )
  {
    super(classpath, parent);

    fOutStream = null;
    fClassListLoaded = false;
    fExtensionFile = extensionFile;
    fAlreadyLoadedClasses = null;
    fLock = new Object();
    fFeedback = feedback;
  }

  /**
   * Reads the class list once, pre-loading the listed classes, or switches
   * to discovery mode when no list is available.
   */
  public void preLoadClasses() {
      // Guarded so the class list is read at most once per loader, even with concurrent callers.
      synchronized(fLock) {
          if (!fClassListLoaded) {
              // The name map exists in cached, build or regenerate mode; in the default mode it
              // is created only when the loader runs in discovery mode.
              if (sIsCached || sIsRegenerateBuildClassList || sIsRegenerateNewClassList)
                  fAlreadyLoadedClasses = new HashMap(100);
              // Set before the list is read, so lookups made while pre-loading already see the
              // list as loaded.
              fClassListLoaded = true;
              fSaveLoadedClasses = loadListOfForcedClassNames();
              if (fSaveLoadedClasses && fAlreadyLoadedClasses == null)
                  fAlreadyLoadedClasses = new HashMap(100);
          }
      }
  }

  private volatile boolean fClassListLoaded = false;
  private volatile boolean fSaveLoadedClasses = false;

  /**
   * Serves pre-loaded classes when caching is enabled and, in discovery mode,
   * records the names of newly loaded classes in the class list.
   */
  protected Class loadClass( String name, boolean resolve ) throws ClassNotFoundException {
    // Pre-loaded classes are served only in cached mode, and only after the list was read rather
    // than being discovered.
    Class definedClass = null;
    if (sIsCached)
    {
        synchronized(fLock) {
            if (!fSaveLoadedClasses && fClassListLoaded) {
                definedClass = (Class)fAlreadyLoadedClasses.get(name);
            }
        }
    }

    if (definedClass == null)
      definedClass = super.loadClass(name,resolve);

    // In discovery mode each name is written to the list once; later loads of that name only raise
    // the repeat count.
    if (fSaveLoadedClasses && definedClass!=null) {
        synchronized(fLock)
        {
            if (!fAlreadyLoadedClasses.containsKey(name))
            {
                fAlreadyLoadedClasses.put(name,null);
                saveForcedClassName(name);
            }
            else {
                ++fRepeatedClassCount;
            }
        }
    }
    return definedClass;
  }

  // PRIVATE

  /**
   * Attempt to load the forced class list that exists on the file system.
   * If it does not exist, or regeneration is requested, create a new one that
   * lists classes loaded through the super.loadClass(String,boolean) call.
   *
   * @return indicating whether classes should be added to the pre-load list.  Returns
   *         true if the loader runs in discovery mode.
   */
  private boolean loadListOfForcedClassNames()
  {
      String extensionFilePath = fExtensionFile.getAbsolutePath();
      String extensionFileName = fExtensionFile.getName();
      // Example: "/ext/foo.jar" gives "/ext/foo.cls", while "/ext/foo.zip" gives
      // "/ext/foo.zip.cls".
      int suffixIndex = extensionFilePath.length();
      if (extensionFilePath.endsWith(kExtensionFileSuffix))
      {
          suffixIndex -= kExtensionFileSuffix.length();
      }
      String classListFilePath = extensionFilePath.substring(0,suffixIndex).concat(kClassListFileSuffix);
      File forcedClassNames = new File( classListFilePath );
      BufferedReader stream = null;
      boolean internal = false;
      boolean regenerate = false;
      // Build mode writes the placeholder header and regenerate writes the fixed one; both skip
      // reading any existing list.
      if (sIsRegenerateBuildClassList)
      {
          internal = true;
          regenerate = true;
      }
      else if (sIsRegenerateNewClassList)
      {
          regenerate = true;
      }
      
      if (!regenerate)
      {
          try {
              // A readable file beside the jar takes precedence; otherwise a resource with the
              // same file name is looked up through this loader.
              if (!forcedClassNames.canRead())
              {
                  String classListFileName = forcedClassNames.getName();
                  InputStream resStream = getResourceAsStream(classListFileName);
                  if (resStream!=null)
                  {
                      stream = new BufferedReader(new InputStreamReader(resStream));
                  }
              }
              else
              {
                  stream = new BufferedReader(new FileReader(forcedClassNames));
              }
          }
          catch ( FileNotFoundException istreamException ) {
              fFeedback.error(istreamException);
          }
      } // if (!regenerate)
      if (stream!=null)
      {
          try {
              String line = stream.readLine();
              int loaded = 0;
              int total = 0;
              while (line!=null)
              {
                  // Lines starting with "#" are header comments; a blank line is still attempted
                  // and counted as a failure.
                  if (line.startsWith("#"))
                  {
                      line = stream.readLine();
                      continue;
                  }
                  try{
                      ++total;
                      // Loaded without initializing, so static initializers of listed classes do
                      // not run here.
                      Class clazz = Class.forName(line,false,this);
                      // Missing classes are skipped silently, and linkage errors are logged only
                      // at debug level; both count as failures.
                      if (sIsCached && fAlreadyLoadedClasses != null)
                      {
                          fAlreadyLoadedClasses.put(line,clazz);
                      }
                      ++loaded;
                  }
                  catch( ClassNotFoundException e ) {
                      // ignore missing class and move on...
                  }
                  catch( NoClassDefFoundError e ) {
                      fFeedback.debug("EagerClassLoader("+extensionFileName+"): NoClassDefFoundError loading " + line);
                  }
                  catch( ClassCircularityError e ) {
                      fFeedback.debug("EagerClassLoader("+extensionFileName+"): ClassCircularityError loading " + line);
                  }
                  catch ( UnsatisfiedLinkError e ) {
                      fFeedback.debug("EagerClassLoader("+extensionFileName+"): UnsatisfiedLinkError loading " + line);
                  }
                  line = stream.readLine();
              }
              fFeedback.info("EagerClassLoader("+extensionFileName+"): Pre-loaded " + loaded + " classes.");
              fFeedback.debug("EagerClassLoader("+extensionFileName+"): Failed to pre-load " + (total-loaded) + " classes.");
              stream.close();
          }
          catch ( IOException e ) {
              fFeedback.error(e);
          }
      }
      else /* if instream == null */
      {
          try {
              // Opening the list this way truncates an existing file, which is what regenerate
              // relies on.
              FileOutputStream outStream = new FileOutputStream(forcedClassNames);
              fOutStream = new PrintStream(outStream);
              writeClassFileHeader(extensionFileName,internal);
              fFeedback.info("EagerClassLoader("+extensionFileName+"): Running in discovery mode.");
              fFeedback.info("EagerClassLoader("+extensionFileName+"): Saving class list to " + forcedClassNames);
          } catch (FileNotFoundException e) {
              fFeedback.error(e);
          }
          // Discovery mode is reported even if the file could not be opened; fOutStream then stays
          // null and names are not written.
          return true;
      }

      return false;
  }

  private void saveForcedClassName(String name)
  {
    if (fOutStream!=null)
    {
      fOutStream.println(name);
      // Flushed per name so the list already on disk is complete if the process ends without
      // closeInternal().
      fOutStream.flush();
    }
  }

  private void writeClassFileHeader(String extensionName, boolean internal)
  {
    fOutStream.println("########################################################################");
    fOutStream.println("# Introscope Agent Extension Class Loader Pre-load Class List File");
    fOutStream.println("#");
      if (internal)
      {
          fOutStream.println("# @@@INTROSCOPE_FULL_RELEASE_NAME_PLACE_HOLDER@@@");
          fOutStream.println("# @@@INTROSCOPE_COPYRIGHT_STRING_PLACE_HOLDER@@@");
          fOutStream.println("# @@@INTROSCOPE_REGISTERED_TRADEMARK_STRING_PLACE_HOLDER@@@");
      }
      else
      {
          fOutStream.println("# CA Wily Introscope(R) ");
          fOutStream.println("# Copyright (c) 2012 CA. All Rights Reserved.");
          fOutStream.println("# Introscope(R) is a registered trademark of CA.");
      }
    fOutStream.println("#");
    fOutStream.println("# Generated for " + extensionName + " on " + (new Date().toString()));
    fOutStream.println("########################################################################");

  }
  /**
   * The extension file being managed by this cache.
   */
  private ExtendedFile fExtensionFile;

  /**
   * The stream attached to the class list file.
   */
  private PrintStream fOutStream;

  /**
   * List of classes that have already been loaded.
   */
  private HashMap fAlreadyLoadedClasses;

  private Object fLock;

  /**
   * Feedback output channel.
   */
  private IModuleFeedbackChannel fFeedback;

  /**
   * Overriding so we can close our class list file.
   * @throws IOException
   */
  public void closeInternal() throws IOException
  {
    super.closeInternal();
    // Close class list if open, setting it to null
    if (fOutStream != null)
    {
      fOutStream.close();
      // Cleared so any later saveForcedClassName() call is a no-op.
      fOutStream = null;
    }

  }
}
