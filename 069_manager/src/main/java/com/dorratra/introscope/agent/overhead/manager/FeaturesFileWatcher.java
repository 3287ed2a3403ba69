package com.dorratra.introscope.agent.overhead.manager;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Watches the features.json files, the agent's own and those of the registered extension
 * directories. When one is written, created or deleted, the overhead manager reloads the features
 * and applies their new states. Events that come within a second of each other are taken together,
 * so a file being written is read once it is complete.
 */
public class FeaturesFileWatcher implements Runnable {
  private final OverheadManager        fManager;
  private final IModuleFeedbackChannel fFeedback;
  private final Module                 kModule;
  private WatchService                 fWatcher;
  private final Map<String, WatchKey>  fKeys = new HashMap<String, WatchKey>();

  public FeaturesFileWatcher(OverheadManager manager) {
    fManager = manager;
    fFeedback = manager.getFeedback();
    kModule = manager.getModule();
    try {
      fWatcher = FileSystems.getDefault().newWatchService();
    } catch (IOException e) {
      fFeedback.error(kModule, "Failed to create filesystem watcher service: " + e.getMessage());
    }
  }

  /**
   * Watches the agent's features file and starts the watcher thread.
   */
  public void start() {
    if (fWatcher == null) {
      return;
    }
    register(OverheadManager.fFeaturesfile.getParentFile().getAbsolutePath());

    Thread t = new Thread(this, "Features File Watcher");
    t.setDaemon(true);
    t.start();
  }

  /**
   * Watches the features file in the directory.
   */
  public synchronized void register(String directory) {
    if (fWatcher == null || directory == null || fKeys.containsKey(directory)) {
      return;
    }
    try {
      Path dir = FileSystems.getDefault().getPath(directory);
      fKeys.put(directory, dir.register(fWatcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
                                         StandardWatchEventKinds.ENTRY_DELETE));
    } catch (IOException e) {
      fFeedback.warn(kModule, "Cannot watch " + directory + " for changes of " + OverheadManager.featuresJSONfileName + ": " + e.getMessage());
    }
  }

  public synchronized void deregister(String directory) {
    WatchKey key = directory == null ? null : fKeys.remove(directory);
    if (key != null) {
      key.cancel();
    }
  }

  public void run() {
    while (true) {
      try {
        WatchKey key = fWatcher.take();
        boolean changed = false;
        while (key != null) {
          for (WatchEvent<?> event : key.pollEvents()) {
            Object context = event.context();
            if (context instanceof Path && OverheadManager.featuresJSONfileName.equals(((Path) context).getFileName().toString())) {
              changed = true;
            }
          }
          key.reset();
          key = fWatcher.poll(1, TimeUnit.SECONDS);
        }
        if (changed) {
          fFeedback.info(kModule, "Features file changed, reloading the features.");
          fManager.reloadFeatureControlStructures(false);
          fManager.applyFeatureControlStructures();
        }
      } catch (InterruptedException e) {
        // the watcher runs as long as the agent does
      } catch (RuntimeException e) {
        fFeedback.error(kModule, "Failed to reload the features: " + e.getMessage());
        fFeedback.debug(kModule, "Features reload failed", e);
      }
    }
  }
}
