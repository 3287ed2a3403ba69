/*
 * A Swing panel that shows one traffic light for an application tier and colors it from the
 * highest state value returned by a metric data query. Each constructor runs init for the shared
 * layout, then builds a metric specifier and a hyperlink prefix for the light's kind: a single
 * backend, the backend summary, the VM or the user tier. startQuery sends a live or historical
 * query, and MetricDataAdapter reduces the results to fState and repaints. paint then maps fState
 * to a color and rebuilds the tooltip. Clicks and borders come through ILinkableComponent, with
 * navigation delegated to ApplicationGridTypeViewer.
 */
package com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid;

import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.heuristics.HeuristicsUtils;
import com.dorratra.introscope.spec.server.beans.metricdata.AMetricDataNotification;
import com.dorratra.introscope.spec.server.beans.metricdata.AsyncMetricDataResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataManager;
import com.dorratra.introscope.spec.server.beans.metricdata.ITimeslicedResultSet;
import com.dorratra.introscope.spec.server.beans.metricdata.MetricDataQuery;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchAllDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.ui.swing.WilyBorderFactory;
import com.dorratra.ui.widget.SingleLightWidget;
import com.dorratra.ui.widget.WidgetComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Draws a traffic light based on provided attribute data.
 * startQuery requests the metric data; the light shows the highest state value received.
 */
public class HeuristicLight extends JPanel implements ILinkableComponent {

  // light types
  public static final int kUserLight = 0;
  /**
   * Light kinds: kBackendLight is set only by the constructor taking a MetricPrefix, and the other
   * three only by the constructor taking an int.
   */
  public static final int kBackendSummaryLight = 1;
  public static final int kVMLight = 2;
  public static final int kBackendLight = 3;

  private static final long serialVersionUID = 5039829838376617404L;

  private JLabel fTitleLabel;

  private SingleLightWidget fTrafficLight;

  private WidgetComponent fTrafficLightComponent;

  /**
   * Last state computed by handleData and read by paint and getState; volatile makes the
   * callback's write visible to painting on another thread.
   */
  private volatile int fState;

  private MetricPrefix fApplicationPath;

  /**
   * Navigation target and the value getMetricPrefix returns; it stays null if building the path
   * failed.
   */
  private MetricPrefix fHyperlinkPrefix;

  /**
   * Query filter built by the init method for the light's kind; it remains null when the path is
   * malformed.
   */
  private IMetricSpecifier fAttrSpec;

  private String fMetricName;

  private String fLabel;

  private HistoricalQueryRange fRange;

  private TypeViewerHelper fTypeViewerHelper;

  /**
   * Set by the constructor: kBackendLight for per-backend lights, otherwise the type passed in.
   */
  private final int fLightType;

  /**
   * Used as both the preferred and the maximum size, so the panel is at most 60 by 60 pixels.
   */
  public static final int kTrafficLightDiameter = 60;

  /**
   * 
   * @param range Historical or Live data range for metricdata queries
   * @param applicationPath MetricPrefix that can be used to resolve the application name 
   * @param metricPrefix MetricPrefix to full attribute path
   */
  public HeuristicLight(HistoricalQueryRange range, MetricPrefix applicationPath, MetricPrefix metricPrefix,
      TypeViewerHelper typeViewerHelper) {
    this.fLightType = kBackendLight;
    init(range, applicationPath, typeViewerHelper);
    // The segment at index 4 of the backend prefix names the backend; underscores become pipes for
    // the label, e.g. "db_orders" is shown as "db|orders".
    this.fMetricName = metricPrefix.getAgentMetricPrefix().getSegment(4);
    this.fLabel = fMetricName.replace('_', '|');
    this.fTitleLabel = new JLabel(this.fLabel, SwingConstants.CENTER);
    // Exact metric path for this backend's heuristic value under the application's virtual
    // resource, with the metric name after the colon.
    String backendRegex = HeuristicsUtils.kVirtualMetricResource + "|Apps|"
        + HeuristicsUtils.getApplicationName(applicationPath) + "|" + HeuristicsUtils.kBackends + ":"
        + this.fMetricName;

    try {
      this.fAttrSpec = makeRegularMetricSpecifier(backendRegex);
      // The hyperlink points at the backend node below the agent's process URL rather than at the
      // heuristic metric.
      String hyperlinkPath = applicationPath.getAgentName().getProcessURL() + "|" + HeuristicsUtils.kBackends + "|"
          + this.fMetricName;
      MetricPrefix hyperlinkPrefix = MetricPrefix.getMetricPrefix(hyperlinkPath);
      addHyperlinkToLight(hyperlinkPrefix);
    } catch (BadlyFormedNameException e) {
      // A malformed name is logged and the constructor still completes, leaving the specifier or
      // the hyperlink unset.
      fTypeViewerHelper.getFeedback().error(e.toString());
      fTypeViewerHelper.getFeedback().verbose(e);
    }
  }

  /*
   * Used by the user, backend summary and VM lights
   */
  public HeuristicLight(HistoricalQueryRange range, MetricPrefix applicationPath, int lightType,
      TypeViewerHelper helper) {
    // Only the three non-backend kinds are accepted here; kBackendLight or any other value throws
    // IllegalArgumentException.
    if ((lightType != kUserLight) && (lightType != kBackendSummaryLight) && (lightType != kVMLight))
      throw new IllegalArgumentException(Messages.getString("HeuristicLight.InvalidLightTypeException_Log"));

    this.fLightType = lightType;
    init(range, applicationPath, helper);
    // The backend summary sets its own metric name and label inside initBackendSummaryLight, while
    // the other two kinds set them here first because their init methods read fMetricName.
    if (this.fLightType == kBackendSummaryLight) {
      initBackendSummaryLight();
    } else if (this.fLightType == kVMLight) {
      this.fMetricName = HeuristicsUtils.kVmTitle;
      this.fLabel = HeuristicsUtils.kVmLabel;
      initVMLight();
    } else /* if (fLightType == kUserLight)*/{
      this.fMetricName = HeuristicsUtils.kUser;
      this.fLabel = HeuristicsUtils.kUserLabel;
      initAppLight();
    }
    // The title label is created after the branches because the backend summary only sets fLabel
    // inside initBackendSummaryLight.
    this.fTitleLabel = new JLabel(this.fLabel, SwingConstants.CENTER);
  }

  private void initVMLight() {
    try {
      String agentMetricPath = fApplicationPath.getAgentMetricPrefix().toString();
      // A separator is appended only to paths longer than one character, so an empty or
      // one-character agent path is joined to the resource name as it is.
      if (agentMetricPath.length() > 1) {
        agentMetricPath += "|";
      }

      String fullPath = agentMetricPath + HeuristicsUtils.kVirtualMetricResource + ":" + this.fMetricName;
      fAttrSpec = makeRegularMetricSpecifier(fullPath);

      // The hyperlink puts '|' before the metric name, whereas the metric path used ':' to
      // separate the attribute.
      String hyperLinkRegex = fApplicationPath.getFullPathURL() + "|" + HeuristicsUtils.kVirtualMetricResource + "|"
          + this.fMetricName;

      MetricPrefix hyperlinkPrefix = MetricPrefix.getMetricPrefix(hyperLinkRegex);
      addHyperlinkToLight(hyperlinkPrefix);
    } catch (BadlyFormedNameException e) {
      fTypeViewerHelper.getFeedback().error(e.toString());
      fTypeViewerHelper.getFeedback().verbose(e);
    }
  }

  /*
   * Used by the application light
   */
  private void initAppLight() {
    try {
      // form metric specifier
      String appName = fApplicationPath.getAgentMetricPrefix().getSegment(2);

      // The segment at index 2 of the application path is used as the application name, e.g.
      // "Shop" gives "Heuristics|Apps|Shop:" followed by the user metric name.
      String fullPath = "Heuristics|Apps|" + appName + ":" + this.fMetricName;
      fAttrSpec = makeRegularMetricSpecifier(fullPath);

      // set up hyperlink prefix
      String hyperLinkRegex = fApplicationPath.getFullPathURL() + "|URLs";
      MetricPrefix hyperlinkPrefix = MetricPrefix.getMetricPrefix(hyperLinkRegex);
      addHyperlinkToLight(hyperlinkPrefix);
    } catch (BadlyFormedNameException e) {
      fTypeViewerHelper.getFeedback().error(e.toString());
      fTypeViewerHelper.getFeedback().verbose(e);
    }
  }

  /*
   * Defines the backend summary light
   */
  private void initBackendSummaryLight() {
    try {
      this.fMetricName = HeuristicsUtils.kBackendSummary;
      this.fLabel = HeuristicsUtils.kBackendSummaryLabel;

      // form metric specifier
      String regex = HeuristicsUtils.kVirtualMetricResource + "\\|Apps\\|"
          + HeuristicsUtils.getApplicationName(fApplicationPath) + "\\|" + HeuristicsUtils.kBackends + ":.*";

      // The regex escapes each '|' and ends in ":.*", so it matches every backend attribute of
      // this application rather than one metric.
      AgentMetricSpecifier agentMetricSpec = AgentMetricSpecifier.getAgentMetricSpecifier(regex);
      // Any domain is accepted but only this application's agent, combined with the backend regex
      // above.
      fAttrSpec = new MetricSpecifier(new MatchAllDomainSpecifier(), new MatchExactAgentNameSpecifier(fApplicationPath
          .getAgentName()), agentMetricSpec);

      // set up hyperlink prefix
      String hyperlinkPath = fApplicationPath.getAgentName().getProcessURL() + "|" + HeuristicsUtils.kBackends;
      MetricPrefix hyperlinkPrefix = MetricPrefix.getMetricPrefix(hyperlinkPath);
      addHyperlinkToLight(hyperlinkPrefix);
    } catch (BadlyFormedNameException e) {
      fTypeViewerHelper.getFeedback().error(e.toString());
      fTypeViewerHelper.getFeedback().verbose(e);
    }
  }

  /**
   * Shared setup for both constructors; it must run first because the kind-specific init methods
   * and the hyperlink wiring use fApplicationPath and fTypeViewerHelper.
   */
  private void init(HistoricalQueryRange range, MetricPrefix applicationPath, TypeViewerHelper helper) {
    this.setBackground(Color.white);
    this.fApplicationPath = applicationPath;
    this.fRange = range;
    // 461 matches none of the states paint maps to a color, so a new light shows a hole until data
    // arrives.
    this.fState = 461;
    this.fTypeViewerHelper = helper;
    this.fTrafficLight = new SingleLightWidget();
    this.fTrafficLight.setDrawCentered(true);
    this.fTrafficLightComponent = new WidgetComponent(fTrafficLight);
    this.setPreferredSize(new Dimension(kTrafficLightDiameter, kTrafficLightDiameter));
    this.setMaximumSize(new Dimension(kTrafficLightDiameter, kTrafficLightDiameter));
    this.setLayout(new BorderLayout());
    this.add(fTrafficLightComponent, BorderLayout.CENTER);
    this.createDefaultBorder();
  }

  private IMetricSpecifier makeRegularMetricSpecifier(String fullPath) throws BadlyFormedNameException {
    // Builds an exact match on the given attribute path under the application's agent name; a
    // malformed path throws BadlyFormedNameException to the caller.
    AgentMetric agentMetric = AgentMetric.getAgentMetric(fullPath, 16417);
    Metric exactMetric = Metric.getMetric(fApplicationPath.getAgentName(), agentMetric);
    return new MatchExactMetricSpecifier(exactMetric);
  }

  private void addHyperlinkToLight(MetricPrefix path) {
    this.fHyperlinkPrefix = path;
    // Registers this panel with the viewer's click handling; the stored prefix is what
    // jumpToHyperlink later opens.
    ApplicationGridTypeViewer.makeClickable(this, fTypeViewerHelper);
  }

  void startQuery() {
    try {
      MetricDataQuery query;

      // Live ranges query forward from the last history point so that updates keep arriving, while
      // historical ranges ask the server to aggregate all results over the given range.
      if (fRange.isLive()) {
        query = new MetricDataQuery(fAttrSpec, HistoricalQueryRange.getIntoTheFutureWithLastHistory());
      } else {
        query = new MetricDataQuery(fAttrSpec, fRange);
        query.setTimeAggregateAllResults(true);
      }

      AsyncMetricDataResultSet resultSet = new AsyncMetricDataResultSet(fTypeViewerHelper.getMainPostOffice(),
          new MetricDataAdapter());
      // The query runs only when the helper accepts the result set; otherwise nothing is sent.
      if (fTypeViewerHelper.addAsyncMetricDataResultSet(resultSet)) {
        getMetricDataManager().executeAsyncQuery(fTypeViewerHelper.getSessionToken(), query, resultSet);
      }
    } catch (Exception e) {
      fTypeViewerHelper.getFeedback().error(e.toString());
      fTypeViewerHelper.getFeedback().verbose(e);
    }
  }

  /**
   * Returns null after logging when the service lookup fails.
   */
  private IMetricDataManager getMetricDataManager() {
    try {
      return MessageServiceFactory2.getService(fTypeViewerHelper.getMainPostOffice(),
          IMetricDataManager.class);
    } catch (ConnectionException e) {
      fTypeViewerHelper.getFeedback().error(e.toString());
      fTypeViewerHelper.getFeedback().verbose(e);
    } catch (ServiceException e) {
      fTypeViewerHelper.getFeedback().error(e.toString());
      fTypeViewerHelper.getFeedback().verbose(e);
    }
    return null;
  }

  private class MetricDataAdapter extends AMetricDataNotification {

    public void handleData(ITimeslicedResultSet metricData) {
      Iterator it = metricData.iterator();
      // Starting at -1 means an empty result set leaves the light showing a hole.
      int state = -1;
      int counter = 0;

      while (it.hasNext()) {
        MetricData curData = (MetricData) it.next();
        // Each value is truncated to int and the maximum is kept, e.g. values 1.0, 3.0 and 2.0
        // give state 3, which paints red.
        int curState = (int) curData.getDataValue().getValueAsDouble(0.0);
        state = Math.max(state, curState);
        counter++;
      }
      fState = state;
      // Repainting makes paint pick up the new state and update the color and the tooltip.
      repaint();
    }

    public void reportException(Exception e) {
      fTypeViewerHelper.getFeedback().error(Messages.getString("HeuristicLight.MetricQueriesError_Log", e.toString()));
      fTypeViewerHelper.getFeedback().verbose(e);
    }

  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid.ILinkableComponent#getName()
   */
  public String getName() {
    // The tooltip's tier line uses this label text.
    return fTitleLabel.getText();
  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid.ILinkableComponent#createDefaultBorder()
   */
  public void createDefaultBorder() {
    this.setBorder(BorderFactory.createEtchedBorder());
  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid.ILinkableComponent#createSelectedBorder()
   */
  public void createSelectedBorder() {
    this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), WilyBorderFactory
        .getDefaultDarkSelectionBorder()));
  }

  /* (non-Javadoc)
   * @see com.dorratra.introscope.console.thornhill.ui.typeviewer.appsgrid.ILinkableComponent#jumpToHyperlink()
   */
  public void jumpToHyperlink() {
    // Navigation is delegated to the viewer with the prefix chosen by the kind-specific init
    // method.
    ApplicationGridTypeViewer.jumpToHyperlink(fHyperlinkPrefix, fTypeViewerHelper);
  }

  public MetricPrefix getMetricPrefix() {
    return this.fHyperlinkPrefix;
  }

  /*
   * Updates the tooltip and the light color from the current state before painting.
   */
  public void paint(Graphics g) {
    // The volatile state is read once so the tooltip's color text and the light color agree, even
    // if handleData writes in between.
    int state = fState;
    String lightColorState = HeuristicsUtils.getColorString(state);
    String appName;
    try {
      appName = HeuristicsUtils.getApplicationName(fApplicationPath);
      appName = Messages.getString("HeuristicLight.HTML_BR") + Messages.getString("HeuristicLight.APP") + appName;
    } catch (ArrayIndexOutOfBoundsException e) {
      appName = "";
    }

    String toolTipText = Messages.getString("HeuristicLight.HTML") + Messages.getString("HeuristicLight.COLOR") + lightColorState
        + appName + Messages.getString("HeuristicLight.HTML_BR") + Messages.getString("HeuristicLight.TIER")
        + getName() + Messages.getString("HeuristicLight.HTML_CLOSE");
    this.setToolTipText(toolTipText);

    // 3 is red, 2 yellow, 1 green and 0 gray; -1 from an empty result, the initial 461 and any
    // other value show a hole.
    if (state == 3) {
      fTrafficLight.setRed();
    } else if (state == 2) {
      fTrafficLight.setYellow();
    } else if (state == 0) {
      fTrafficLight.setGray();
    } else if (state == 1) {
      fTrafficLight.setGreen();
    } else {
      if (state == -1) {
        fTrafficLight.setHole();
      } else
        fTrafficLight.setHole();
    }

    // The color is set before the superclass paints the children, so the widget draws the state
    // just chosen.
    super.paint(g);
  }

  /** Get the HeuristicLight state.
   * @return Heuristic light state
   */
  public int getState() {
    return this.fState;
  }
}
