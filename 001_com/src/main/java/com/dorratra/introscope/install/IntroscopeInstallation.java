package com.dorratra.introscope.install;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * this class sorts out the paths for commonly used directories in the Introscope installation.
 * This class is also useful as a quick map of where things go in the directory tree.
 *  
 * the base directory for the Introscope installation is read from the system property
 * "com.dorratra.introscope.installPath" (values below do not have trailing slash) when no path is given.
 */
public class IntroscopeInstallation
{
   /** get the machines file separator (will be "/" or "\" typically) */
   private static final String sFileSeparator = System.getProperty("file.separator");
      
   /** this is the fully qualified (absolute path) to the install base directory (does not include and trailing slash) */
   private String fFullyQualifiedBaseDir = null;

   /**
    * Fails with FileNotFoundException unless the path exists and is a directory. The stored path
    * is absolute, so every derived path is absolute too.
    */
   public IntroscopeInstallation(String installBaseDirPath) throws IOException
   {
      // get a file handle for the install path
      File installBaseDir = new File(installBaseDirPath);
      
      if (!installBaseDir.exists() || !installBaseDir.isDirectory())
      {
         throw new FileNotFoundException("Introscope Install directory not found at: " + installBaseDirPath);
      }
      // success!
      fFullyQualifiedBaseDir = installBaseDir.getAbsolutePath();
   }
   
   public IntroscopeInstallation() throws IOException
   {
      // Without the system property, "." resolves to the process working directory.
      this(System.getProperty("com.dorratra.introscope.installPath", "."));
   }
   
   /**
    * get the top INTROSCOPE directory
    * 
    * @return the fully qualified path to the install location
    */
   public File getInstallationRootDirectory()
   {
      // Key 0 maps to the base directory itself.
      return getInstallationSubDirectory( 0 );
   }
   
   /**
    * get the string path for the top INTROSCOPE directory
    * 
    * @return the fully qualified path to the install location
    */
   public String getInstallationRootDirectoryPath()
   {
      return fFullyQualifiedBaseDir;
   }

   /**
    * get the installation subdirectory string path for the given directory key.
    * 
    * @return the install base path followed by the sub directory path for the key
    */
   public String getInstallationSubDirectoryPath(int whichDirectory)
   {
      // Keys 0-5, 14, 15, 19, 21, 22, 24 and 25 are resolved here. Every other key goes to the
      // config lookup below, which throws for keys it does not know. For example, with base
      // /opt/is and key 2, the result is /opt/is/lib on Unix.
      String path = getRootInstallPath();

      switch (whichDirectory)
      {
         // sub installation paths
         case 0:
            break; // the root path itself
         case 1:
            path += sFileSeparator + "bin";
            break;
         case 2:
            path += sFileSeparator + "lib";
            break;
         // language sensitive help items
         case 3:
         // Keys 3, 4 and 5 all resolve to the same help directory.
         case 4:
         case 5:
         {
            // note that this looks for the sub directory based on the current "language" of the system (as defined by default Locale)
            path += sFileSeparator + "help";
            // The language subdirectory is used only if it exists. For example, with a French
            // default locale and /opt/is/help/fr present, the result is /opt/is/help/fr; otherwise
            // it is /opt/is/help.
            String lang = Locale.getDefault().getLanguage();
            File helpFolder = new File(path + sFileSeparator + lang);
            if (helpFolder.isDirectory())
            {
               path += sFileSeparator + lang;
            }
            break;
         }
         case 14:
            path += sFileSeparator + "examples";
            break;
         case 15:
            path += sFileSeparator + "license";
            break;
         case 19:
            path += sFileSeparator + "snmp";
            break;
         case 21:
            path += sFileSeparator + "images";
            break;
         case 22:
            path += sFileSeparator + "ext";
            break;
         case 24:
            path += sFileSeparator + "reports";
            break; 
         case 25:
            path += sFileSeparator + "data" + sFileSeparator + "scripts";
            break;
            
         default:
            // at this point it's one of the configuration sub directories (relative to the config directory)
            // or it's something undefined
            path += sFileSeparator + "config";
            // For example, key 11 becomes /opt/is/config/internal/logs. A key in neither switch,
            // such as 7 or 23, ends in IllegalArgumentException.
            path = getConfigSubDirectoryPath(path, whichDirectory);
      }
      return path;
   }

   /** 
    * get the config path and a sub directory 
    * @param configPath  the path to the config directory for the Agent/EM (DOES NOT have trailing slash)
    * @param whichDirectory the directory key (whose directory this code provides the resolution for
    * @return the full path to the sub-config directory (given the configuration path)
    */
   public String getConfigSubDirectoryPath(String configPath, int whichDirectory)
   {
      // The path is built by string concatenation only, with no existence check. A configPath
      // ending in a separator would produce a doubled separator.
      String path = configPath; // just making it easier to use keyed off case statement
      switch (whichDirectory)
      {
         // things directly under config
         case 6:
            break;
         case 8:
            path += sFileSeparator + "modules";
            break;
         case 9:
            path += sFileSeparator + "modules-backup";
            break;
         case 10:
            path += sFileSeparator + "internal";
            break;
            
            // the following are the "derived" paths (under internal)
         case 11:
            // Keys 11, 12 and 20 sit under internal; keys 18, 26 and 27 sit further down, under
            // internal/server.
            path += sFileSeparator + "internal" + sFileSeparator + "logs";
            break;
         case 12:
            path += sFileSeparator + "internal" + sFileSeparator + "console";
            break;
         case 20:
            path += sFileSeparator + "internal" + sFileSeparator + "server";
            break;
            
         case 13:
            path += sFileSeparator + "shutoff";
            break;
         case 16:
            path += sFileSeparator + "systempbd";
            break;
         case 17:
            path += sFileSeparator + "custompbd";
            break;
         case 18:
            path += sFileSeparator + "internal" + sFileSeparator + "server" + sFileSeparator + "snmp";
            break;
         case 26:
            path += sFileSeparator + "internal" + sFileSeparator + "server" + sFileSeparator + "scripts";
            break;
         case 27:
            path += sFileSeparator + "internal" + sFileSeparator + "server" + sFileSeparator + "users";
            break;
         case 28:
            path += sFileSeparator + "backup";
            break;
         default:
            // Also reached for installation keys that match no case in either switch.
            throw new IllegalArgumentException("Unexpected key " + whichDirectory);
      }
      return path;
   }
   
   /** 
    * get the config sub directory (as a File object)
    * @param configPath the root config directory (DOES NOT HAVE trailing slash)
    * @param whichDirectory an index for the sub directory
    * @return gets the File object for the config sub-directory
    */
   public File getConfigSubDirectory(String configPath, int whichDirectory)
   {
      // The File is returned whether or not the directory exists.
      return new File(getConfigSubDirectoryPath(configPath, whichDirectory));
   }
   
   /**
    * get an installation sub directory
    * @param whichDirectory an index for the sub directory
    * @return the File object for the installation sub directory
    */
   public File getInstallationSubDirectory(int whichDirectory)
   {
      return new File(getInstallationSubDirectoryPath(whichDirectory));
   }

   /**
    * get the location of the directory containing the system wizard Config directives
    */
   public File getWizardSystemDirectivesDirectory()
   {
      // Key 16 is not an installation case, so it resolves through config, to config/systempbd.
      return new File(getInstallationSubDirectoryPath(16));
   }

   /**
    * return the location of the directory containing the custom wizard directives
    */
   public File getWizardCustomDirectivesDirectory()
   {
      // Key 17 likewise resolves to config/custompbd.
      return new File(getInstallationSubDirectoryPath(17));
   }
   
   /**
    * get the installation path
    */
   private String getRootInstallPath()
   {
      return fFullyQualifiedBaseDir;
   }

   /**
    * display the installation directory on initialization
    * @param localizer string localizer
    * @param feedback feedback to write messages to
    * @param productName name of the product (not written)
    * @param version version of the product (not written)
    */
   public void writeInstallationBanner (IStringLocalizer localizer, IModuleFeedbackChannel feedback, String productName, IVersion version)
   {
      feedback.info(localizer.IStringLocalizer_getFormattedLocalizedString("FormattedIntroscopeInstallationRootDirectoryString", getInstallationRootDirectoryPath()));
   }

}
