package com.dorratra.introscope.agent.extension.deployer;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.resource.IResourceWriter;
import com.dorratra.util.resource.InvalidResourceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Writes agent extension names into the agent profile.
 * 
 * The profile is modified only when necessary. Then lines with bundle load
 * lists are located, extension names added or removed and the file is
 * rewritten. Other lines are written as is.
 * 
 */
public class ProfileWriter {

  private final DeploymentManager fManager;
  private final Module kModule;
  private final IModuleFeedbackChannel fFeedback;
  private IResource fExtensionProfileResource;

  /**
   * Creates a new profile writer
   * 
   * @param manager
   *          the manager providing the profile resource
   */
  public ProfileWriter(DeploymentManager manager) {
    fManager = manager;
    kModule = fManager.getModule();
    fFeedback = fManager.getFeedback();
    fExtensionProfileResource = manager.getExtensionProfileResource();
  }

  /**
   * Creates Introscope agent configuration properties line with a list of
   * coma-separated, unique entries
   * 
   * @param key
   *          the keyword of the property
   * @param values
   *          the values
   * @return the resulting text
   */
  private String createListLine(String key, Set<String> values) {
    // The order follows the set's iteration order. For a HashSet this may differ from the order in
    // the file. An empty set gives "key=".
    StringBuilder line = new StringBuilder(key);
    line.append("=");
    boolean firstExtension = true;
    for (Iterator<String> it = values.iterator(); it.hasNext();) {
      if (!firstExtension) {
        line.append(",");
      }
      firstExtension = false;
      line.append(it.next());
    }
    return line.toString();
  }

  /**
   * Reads coma-delimited list in the profile
   * 
   * @param line
   *          the property line
   * @return the non-empty, trimmed entries after the '=' sign
   */
  private Set<String> readList(String line) {
    // A line without '=' gives an empty set. "a, ,b,a" gives {a, b}: blanks are dropped and
    // duplicates collapse.
    Set<String> result = new HashSet<String>();
    int index = line.indexOf("=");
    if (index >= 0) {
      line = line.substring(index + 1);
      String[] items = line.split(",");
      for (int i = 0; i < items.length; i++) {
        String item = items[i].trim();
        if (item.length() > 0) {
          result.add(item);
        }
      }
      return result;
    }

    return result;
  }

  /**
   * Writes properties into the profile file. We try to replace the existing list with extended or reduced values. If the
   * list does not exist, it is added.
   * 
   * @param hotExtensions
   *          extensions to be hot-loaded
   * @param coldExtensions
   *          extensions to be boot-loaded
   * @param addTo
   *          true to add the extensions to the existing lists, false to remove
   *          them
   */
  public void writeProfile(Set<String> hotExtensions,
      Set<String> coldExtensions, boolean addTo) {
    try {
      InputStream in = fExtensionProfileResource.IResource_getContents();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      String line = null;
      List<String> lines = new ArrayList<String>(20);
      boolean includesLineFound = false;
      boolean bootLoadLineFound = false;
      boolean fileChanged = false;
      while ((line = reader.readLine()) != null) {
        // This prefix does not match the boot.load key, so each line is handled by only one
        // branch. Commented-out lines do not match and are kept as they are.
        if (line.startsWith("introscope.agent.extensions.bundles.load")) {
          Set<String> list = readList(line);
          if (addTo) {
            list.addAll(hotExtensions);
          } else {
            list.removeAll(hotExtensions);
          }
      
          String newline = createListLine("introscope.agent.extensions.bundles.load",
              list);
          if (!line.equals(newline)) {
            line = newline;
            fileChanged = true;
    
          }
          includesLineFound = true;
    
        }
        if (line.startsWith("introscope.agent.extensions.bundles.boot.load")) {
          Set<String> list = readList(line);
          if (addTo) {
            list.addAll(coldExtensions);
          } else {
            list.removeAll(coldExtensions);
          }
    
          String newline = createListLine(
              "introscope.agent.extensions.bundles.boot.load", list);
          
          if (!line.equals(newline)) {
            line = newline;
            fileChanged = true;
          }
          bootLoadLineFound = true;
    
        }
        // Every line is kept in its original order, whether rewritten or not.
        lines.add(line);
      }
      // A missing property line is appended at the end of the file.
      if (!includesLineFound) {
        lines.add(createListLine("introscope.agent.extensions.bundles.load",
            hotExtensions));
        fileChanged = true;
    
      }
      if (!bootLoadLineFound) {
        lines.add(createListLine("introscope.agent.extensions.bundles.boot.load",
            coldExtensions));
        fileChanged = true;
      }
    
      // The whole profile is held in memory before a writer opens the same location.
      reader.close();
      in.close();
    
      // The profile is written only when a line changed. A write modifies the profile, which the
      // profile watcher reports when the profile lies in the watched extensions directory.
      if (fileChanged) {
        IResourceWriter resource = fExtensionProfileResource
            .IResource_getResourceWriter();
        OutputStream out = resource
            .IResourceWriter_getResource(fExtensionProfileResource
                .IResource_getLocation());
        // Reading and writing both use the platform default charset.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        for (Iterator<String> it = lines.iterator(); it.hasNext();) {
          String text = it.next();
          writer.write(text);
          writer.newLine();
        }
        writer.close();
        out.close();
    
        fFeedback.info(
            kModule,
            "Successfully updated the profile file in "
                + fExtensionProfileResource.IResource_getLocation());
      }

    } catch (InvalidResourceException e) {
      // Failures are only logged. The caller gets no indication that the profile was not updated.
      fFeedback.error(
          kModule,
          "Cannot write the profile file in "
              + fExtensionProfileResource.IResource_getLocation() + " : "
              + e.getMessage());
      if (fFeedback.isDebugEnabled(kModule))
        fFeedback.debug(kModule, "Cannot write the profile file in", e);
    } catch (IOException e) {
      fFeedback.error(
          kModule,
          "Cannot write the profile file in "
              + fExtensionProfileResource.IResource_getLocation() + " : "
              + e.getMessage());
      if (fFeedback.isDebugEnabled(kModule))
        fFeedback.debug(kModule, "Cannot write the profile file in", e);
    }
  }

}
