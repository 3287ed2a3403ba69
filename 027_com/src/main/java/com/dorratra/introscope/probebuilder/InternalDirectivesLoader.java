/*
 * Loads the required directives file bundled as a classpath resource once and caches the parsed
 * result in a static field. Callers go through loadRequiredDirectives, which tests the cache
 * without locking and, on a miss, enters a synchronized method that tests again before parsing. If
 * the resource is absent the cache stays null, so every later call tries again. The first
 * successful load fixes the result for all later callers, whatever personality they pass.
 */
package com.dorratra.introscope.probebuilder;

import com.dorratra.diagnos.cmp.directives.DirectivesFile;
import com.dorratra.diagnos.cmp.directives.parser.DGParserException;
import com.dorratra.diagnos.personality.ICompilerPersonality;

import java.io.IOException;
import java.io.InputStream;

public class InternalDirectivesLoader {
  private static final String kRequiredDirectivesResource = "/com/dorratra/introscope/probebuilder/pbd/required.pbd";

  private static InternalDirectivesLoader fSingleInstance = new InternalDirectivesLoader();
  private static DirectivesFile fLoadedDirectives = null;
  
  private InternalDirectivesLoader() {
  }
  
  /**
   * Returns the cached file, or null when the resource cannot be found; parse and I/O errors from
   * the first load reach the caller.
   */
  public static DirectivesFile loadRequiredDirectives(ICompilerPersonality personality) throws DGParserException, IOException {
    if (fLoadedDirectives == null) {
      loadRequiredDirectivesSynch(personality);
    }
    return fLoadedDirectives;
  }

  private static synchronized void loadRequiredDirectivesSynch(ICompilerPersonality personality) throws DGParserException, IOException {
    if (fLoadedDirectives == null) fLoadedDirectives = fSingleInstance.loadDirectives(personality);
  }

  /**
   * Closes the stream in finally, even if DirectivesFile construction throws; returns null without
   * error when the resource is missing.
   */
  private DirectivesFile loadDirectives(ICompilerPersonality personality) throws DGParserException, IOException {
    InputStream in = getClass().getResourceAsStream(kRequiredDirectivesResource);

    DirectivesFile file = null;
    if (in != null) {
      try {
        file = new DirectivesFile(personality, kRequiredDirectivesResource, true, in);
      } finally {
        in.close();
      }
    }

    return file;
  }
}
