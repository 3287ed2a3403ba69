/*
 * Command-line entry point for the merge utility: it reads key=value arguments, checks that the
 * required ones are present, then hands the work to MergeAdministrator. With no arguments, or a
 * first argument of usage, it only prints help text. Otherwise merge reads each argument in turn.
 * On any bad or missing parameter it prints usage and exits the JVM with status 0. If all
 * parameters are valid, it runs either the config-and-extensions merge (mode=extconfig, which also
 * needs from and to) or the plain directory merge. The dp argument works by setting a static flag
 * in KMergeConstants before the merge starts, so it affects the whole run.
 */
package com.dorratra.introscope.agent.upgrade.merge.standalone;

import com.dorratra.introscope.agent.upgrade.merge.MergeAdministrator;
import com.dorratra.introscope.agent.upgrade.merge.exceptions.MergeException;
import com.dorratra.introscope.agent.upgrade.merge.util.KMergeConstants;

public class MergeMain
{
  public static final String kLine = System.getProperty("line.separator");
  public static final String kTab = "    ";

  /**
   * Argument keys accepted by merge; each is matched exactly against the text before '=' after
   * that text is trimmed.
   */
  public static final String kCustomerDirParam = "customerDir";
  public static final String kUpgradeDirParam = "upgradeDir";
  public static final String kMergeRulePath = "rule";

  /**
   * Key whose value must be extconfig, in any case, to select the combined config-and-extension
   * merge; any other value leaves the plain merge selected.
   */
  public static final String kExtensionEnable = "mode";
  public static final String kReleaseFrom = "from";
  public static final String kReleaseTo = "to";
  public static final String kbaseDir = "baseDir";
  public static final String kConsiderCommentedProperties = "dp";

  /**
   * Builds the whole help text in one buffer and prints it to standard output without changing any
   * state; each validation failure in merge calls it before exiting.
   */
  private static void usage()
  {
    StringBuffer usageBuffer = new StringBuffer();
    usageBuffer.append(kLine + kLine + "Usage: java -jar MergeUtility.jar " + kCustomerDirParam + "=<customerDir> " + kUpgradeDirParam + "=<upgradeDir> " + kMergeRulePath + "=<rule file path>(OPTIONAL) " + kExtensionEnable + "=extconfig(OPTIONAL) " + kReleaseFrom + "=<releaseName>(OPTIONAL) " + kReleaseTo + "=<releaseName>(OPTIONAL) " + kConsiderCommentedProperties + "=true(default is false)");
    usageBuffer.append(kLine + kLine + "Where:")
      .append(kLine + kTab + kTab + "<customerDir>    is the location of a directory containing")
      .append(kLine + kTab + kTab + "                 customer's config files like profile,pbl and pbd")
      .append(kLine + kTab + kTab + "<upgradeDir>     is the location of a directory containing")
      .append(kLine + kTab + kTab + "                 upgrade configuration files")
      .append(kLine + kTab + kTab + "<rule>           is the absolute path of the merge rule file (OPTIONAL)")
      .append(kLine + kTab + kTab + "<mode>           flag to merge extensions and configurations both, default false. Possible value is 'extconfig' (OPTIONAL)")
      .append(kLine + kTab + kTab + "<from>           old release version. Only required for mode=extconfig (OPTIONAL)")
      .append(kLine + kTab + kTab + "<to>             new release version Only required for mode=extconfig (OPTIONAL)")
      .append(kLine + kTab + kTab + "<dp>             consider disabled(commented) properties for merge. Default is false. Only used when mode=extconfig (OPTIONAL)");

    usageBuffer.append(kLine + kLine + "Example (with merge rule supplied):")
      .append(kLine + "java -jar MergeUtility.jar " + kCustomerDirParam + "=\"C:/wily/core/config\" " + kUpgradeDirParam + "=\"C:/upgrade/core/config\" " + kMergeRulePath + "=\"C:/patch/upgrade/merge_rules.xml\"");

    usageBuffer.append(kLine + kLine + "Example (without merge rules):")
      .append(kLine + "java -jar MergeUtility.jar " + kCustomerDirParam + "=\"C:/wily/core/config\" " + kUpgradeDirParam + "=\"C:/upgrade/core/config\"");

    usageBuffer.append(kLine + kLine + "Example of mode=extconfig (without merge rules)")
      .append(kLine + "java -jar MergeUtility.jar " + kCustomerDirParam + "=\"C:/wily-old/\" " + kUpgradeDirParam + "=\"C:/wily-upgrade\" " + kExtensionEnable + "=extconfig " + kReleaseFrom + "=22.1" + " " + kReleaseTo + "=24.5.3")
      .append(kLine + "java -jar MergeUtility.jar " + kCustomerDirParam + "=\"C:/apmia-old/\" " + kUpgradeDirParam + "=\"C:/apmia-upgrade\" " + kExtensionEnable + "=extconfig " + kReleaseFrom + "=22.1" + " " + kReleaseTo + "=24.5.3")
      .append(kLine + kLine + "Only root directory path is expected for " + kExtensionEnable + "=extconfig")
      .append(kLine + "The utility appends /core/config and /extensions to root directory path of old and new installation in this mode.")
      .append(kLine + "<from> and <to> release versions are required to generate merge diff report.")
      .append(kLine + "The diff report is created in " + "mergedoutput" + " folder under C:/<upgradeDir>/" + ".acc/");

    usageBuffer.append(kLine + kLine + "For a detailed explanation of this utility's full functionality, see the")
      .append(kLine + "Java Agent Guide.");

    System.out.println(usageBuffer);
  }

  /**
   * Key for a flag that the usage text does not list; only a value of true, in any case, turns on
   * PBD merging, and the flag is only passed on in extconfig mode.
   */
  public static final String kmergePBD = "mergePBD";



  private static void merge(String[] args) {

    String customerDir = null;
    String upgradeDir = null;
    String mergeRulePath = null;
    boolean extConfig = false;
    String fromRelease = null;
    String toRelease = null;
    boolean mergePBD = false;



    for (String arg : args) {
      // Splitting on every '=' means a value that itself contains '=' yields more than two tokens
      // and is rejected. An empty value such as customerDir= yields one token, because split drops
      // trailing empty strings, so it is rejected too.
      String[] tokens = arg.split("=");
      if (tokens.length != 2) {
        System.out.println("Invalid parameter: " + arg);
        usage();
        // Exits with status 0 even though the input was rejected.
        System.exit(0);
      }
      // Only the key is trimmed here; directory, rule and release values keep any surrounding
      // spaces.
      switch (tokens[0].trim()) {
        case kCustomerDirParam:
          customerDir = tokens[1];
          break;
        case kUpgradeDirParam:
          upgradeDir = tokens[1];
          break;
        case kMergeRulePath:
          mergeRulePath = tokens[1];
          break;
        case kExtensionEnable:
          if (tokens[1] != null && "extconfig".equalsIgnoreCase(tokens[1].trim())) {
            extConfig = true;
          }
          break;
        case kReleaseFrom:
          fromRelease = tokens[1];
          break;
        case kReleaseTo:
          toRelease = tokens[1];
          break;
        case kmergePBD:
          if (tokens[1] != null && "true".equalsIgnoreCase(tokens[1].trim())) {
            mergePBD = true;
          }
          break;
        case kConsiderCommentedProperties:
          String disabledProp = tokens[1];
          if ("true".equalsIgnoreCase(disabledProp.trim())) {
             // Sets a process-wide static flag rather than a local, so it has to happen before the
             // merge reads it; nothing here sets it back to false.
             KMergeConstants.kMergeDisabledProperties = true;
          }
          break;
        default:
          System.out.println("Invalid parameter: " + arg);
          usage();
          System.exit(0);
          break;
      }
    }

    // Both directories are required in every mode, and a value of only whitespace counts as
    // missing.
    if (customerDir == null || customerDir.trim().isEmpty()) {
      System.out.println("Missing parameter: " + kCustomerDirParam);
      usage();
      System.exit(0);
    }
    if (upgradeDir == null || upgradeDir.trim().isEmpty()) {
      System.out.println("Missing parameter: " + kUpgradeDirParam);
      usage();
      System.exit(0);
    }

    // Release names are checked only in extconfig mode; the plain merge reads them but never uses
    // them.
    if (extConfig) {
      if (fromRelease == null || fromRelease.trim().isEmpty()) {
        System.out.println("Missing parameter: " + kReleaseFrom);
        usage();
        System.exit(0);
      }
      if (toRelease == null || toRelease.trim().isEmpty()) {
        System.out.println("Missing parameter: " + kReleaseTo);
        usage();
        System.exit(0);
      }
    }

    try {
      if (extConfig) {
      // The rule path may still be null here, since rule is optional; the returned text is printed
      // as the result.
      String response = MergeAdministrator.mergeConfigAndExtensions(customerDir, upgradeDir, mergeRulePath, fromRelease, toRelease, mergePBD);
      System.out.println(response);
      } else {
      // The plain merge takes the upgrade directory first and the customer directory second.
      MergeAdministrator.doMergeMain(upgradeDir, customerDir, mergeRulePath);
      }
      System.out.println("***** Merge Tool has finished operation.");
    } catch (MergeException e) {
      System.out.println(e.getMessage());
    } catch (Throwable ex) {
      System.out.println(ex.getMessage());
    }
  }

  public static void main(String[] args) {
    // No arguments, or a first argument of exactly usage, prints the help text and does nothing
    // else.
    if (args.length == 0 || (args[0] != null && args[0].equals("usage"))) {
      usage();
    } else {
      merge(args);
    }
  }

}
