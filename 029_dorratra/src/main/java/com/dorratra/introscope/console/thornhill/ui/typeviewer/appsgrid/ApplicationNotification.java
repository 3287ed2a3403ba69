/*
 * Keeps one HeuristicLightRow per application path for the grid viewer and follows metric path
 * notifications from the server. When paths appear, rows are found or created and the viewer
 * rebuilds its grid from a sorted snapshot. The new rows' lights are then switched on in an async
 * task. When paths vanish, rows are dropped and the grid is rebuilt again. Backend lights are
 * attached to or removed from rows through addBackends and removeBackends. The async work compares
 * the agent serial captured at construction with the viewer's current one, so turning on lights
 * stops once the viewer has moved to another agent.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.beans.heuristics.HeuristicsUtils;
import com.dorratra.introscope.spec.server.beans.metricpath.IMetricPathsNotification;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class ApplicationNotification implements IMetricPathsNotification {

  /**
   * Maps each application MetricPrefix to its row; the synchronized methods guard it with this
   * object's lock.
   */
  private HashMap fApps;

  private HistoricalQueryRange fHistoricalRange;

  private ApplicationGridTypeViewer fApplicationGridTypeViewer;

  /**
   * Copied from the viewer once and compared with the viewer's current serial to spot work that
   * belongs to an agent no longer shown.
   */
  private final long fAgentSerial;

  public ApplicationNotification(ApplicationGridTypeViewer gridTypeViewer, HistoricalQueryRange range) {
    fAgentSerial = gridTypeViewer.fCurrentAgentSerial;
    fHistoricalRange = range;
    fApplicationGridTypeViewer = gridTypeViewer;
    fApps = new HashMap();
  }

  public synchronized void pathsAvailable(MetricPrefix[] metricPathsAvailable) throws ConnectionException {
    List appList = new ArrayList();
    for (int i = 0; i < metricPathsAvailable.length; i++) {
      // addApplication returns the existing row for a path it already holds, so repeated
      // notifications reuse rows instead of creating a second one.
      HeuristicLightRow row = addApplication(metricPathsAvailable[i]);
      appList.add(row);
    }

    fApplicationGridTypeViewer.constructLightGridAsync(fAgentSerial, getSortedLightRowSet());
    final HeuristicLightRow[] rows = (HeuristicLightRow[]) appList.toArray(new HeuristicLightRow[appList.size()]);

    try {
      fApplicationGridTypeViewer.getHelper().executeAsync(new Runnable() {
        public void run() {
          for (int i = 0; i < rows.length; i++) {
            // Checked before each row, so an agent switch during the loop stops the remaining rows
            // from being turned on.
            if (fAgentSerial != fApplicationGridTypeViewer.fCurrentAgentSerial) {
              return;
            }
            rows[i].turnOnLights();
          }
        }
      });
    } catch (InterruptedException ie) {
    }
  }

  public synchronized void pathsUnavailable(MetricPrefix[] metricPathsUnavailable) throws ConnectionException {
    for (int i = 0; i < metricPathsUnavailable.length; i++) {
      removeApplication(metricPathsUnavailable[i]);
    }
    // Paths with no row are simply absent from the map, yet the grid is still rebuilt from the
    // remaining rows.
    fApplicationGridTypeViewer.constructLightGridAsync(fAgentSerial, getSortedLightRowSet());
  }

  public void initialMatchesFinished() throws ConnectionException {
  }

  public void noticeException(Exception e) throws ConnectionException {
    fApplicationGridTypeViewer.getHelper().getFeedback().error(e.toString());
    fApplicationGridTypeViewer.getHelper().getFeedback().verbose(e);
  }

  private synchronized HeuristicLightRow addApplication(MetricPrefix appFullPath) throws ConnectionException {
    try {
      HeuristicLightRow row = (HeuristicLightRow) fApps.get(appFullPath);
      if (row == null) {
        row = new HeuristicLightRow(fApplicationGridTypeViewer, appFullPath, fHistoricalRange);
        fApps.put(appFullPath, row);
      }
      return row;
    } catch (BadlyFormedNameException e) {
      // A malformed path is only logged, and the method returns null instead of a row.
      fApplicationGridTypeViewer.getHelper().getFeedback().verbose(e);
    }
    return null;
  }

  private synchronized HeuristicLightRow removeApplication(MetricPrefix appFullPath) {
    return (HeuristicLightRow) fApps.remove(appFullPath);
  }

  synchronized HeuristicLight[] addBackends(MetricPrefix[] backendPrefixes) {
    List newLights = new ArrayList();

    for (int i = 0; i < backendPrefixes.length; i++) {
      // The application key is built from the segment at index 2 of the backend's agent metric
      // path placed under "Frontends|Apps|", e.g. segment "Shop" gives "Frontends|Apps|Shop" with
      // the backend's agent name.
      try {
        // find appName from prefix which in fact is just a bogus path name 
        // that the metric prefix class needs to do HeuristicsUtils functions
        MetricPrefix appFullPath = MetricPrefix.getMetricPrefix(backendPrefixes[i].getAgentName(), AgentMetricPrefix
            .getAgentMetricPrefix("Frontends|Apps|" + backendPrefixes[i].getAgentMetricPrefix().getSegment(2)));
        if (appFullPath != null) {

          // find row that backend belongs to
          HeuristicLightRow lights = (HeuristicLightRow) fApps.get(appFullPath);
          if (lights == null) {
            try {
              lights = addApplication(appFullPath);
            } catch (ConnectionException e) {
              fApplicationGridTypeViewer.getHelper().getFeedback().debug(e);
              // A connection failure here returns an empty array for the whole call, even when
              // earlier iterations already attached lights to rows.
              return new HeuristicLight[0];
            }
          }

          // row exists, need to add backendPrefixes[i] to lights
          if (lights != null) {
            // create new HL and add it to row
            HeuristicLight light = lights.addBackend(backendPrefixes[i]);
            newLights.add(light);
          }

        }
      } catch (BadlyFormedNameException e) {
        fApplicationGridTypeViewer.getHelper().getFeedback().debug(e);
      }
    }
    // Only lights created in this call are returned; malformed prefixes are skipped after a debug
    // log.
    return (HeuristicLight[]) newLights.toArray(new HeuristicLight[newLights.size()]);
  }

  synchronized void removeBackends(MetricPrefix[] backendPrefixes) {
    for (int i = 0; i < backendPrefixes.length; i++) {
      try {
        MetricPrefix appFullPath = HeuristicsUtils.getAppFullPath(backendPrefixes[i]);
        if (appFullPath != null) {
          HeuristicLightRow lights = (HeuristicLightRow) fApps.get(appFullPath);
          if (lights != null) {
            // A backend is removed from its row by the last segment of its agent metric path.
            lights.removeBackend(backendPrefixes[i].getAgentMetricPrefix().getLastSegment());
          }
        }
      } catch (BadlyFormedNameException e) {
        fApplicationGridTypeViewer.getHelper().getFeedback().debug(e);
      }
    }
  }

  synchronized SortedSet getSortedLightRowSet() {
    // The new TreeSet copy orders rows by their natural ordering and lets callers iterate while
    // the map keeps changing.
    return new TreeSet(fApps.values());
  }

  public HeuristicLightRow getHeuristicLightRow(MetricPrefix metricPrefix) {
    // Returns null when no row exists for the prefix.
    return (HeuristicLightRow) fApps.get(metricPrefix);
  }
}
