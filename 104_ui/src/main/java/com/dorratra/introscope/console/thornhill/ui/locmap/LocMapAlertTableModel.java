/*
 * Abstract base for location-map alert tables. It owns the shared row list, the feedback log and
 * the resource metric manager taken from the controller, and it defines AbstractRow keyed by
 * metric name or alert element id. Row-index accessors return a row's metric, prefix, alert source
 * or URL, or null when the row type does not apply. getTooltip asks the subclass for each column's
 * TooltipType and builds alert-level text, a possibly wrapped alert description, or a resource
 * metric URL.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.detail.GroupedAlertType;
import com.dorratra.introscope.console.thornhill.ui.locmap.detail.GroupedString;
import com.dorratra.introscope.console.thornhill.ui.locmap.resourcemetric.ResourceMetricManager;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class LocMapAlertTableModel extends AbstractTableModel {
    private static final long serialVersionUID = -9222174648071326502L;

    /**
     * A subclass assigns one of these to each column; NONE falls through to the default branch of
     * getTooltip and yields an empty string.
     */
    public enum TooltipType {
        NONE, ALERT_LEVEL, ALERT_MESSAGE, RESOURCE_METRIC
    }

    /**
     * The declaration order matters, because subclasses compare RowType values to place METRIC
     * rows before ALERT rows.
     */
    public enum RowType {
        METRIC, ALERT
    }

    /**
     * The key identifies a row in lookups. metricData is set only by the MetricData constructor,
     * and alert only by the Alert constructor or updateAlert.
     */
    protected abstract class AbstractRow {

        protected String key;
        protected MetricData metricData = null;
        protected Alert alert = null;

        /**
         * A name-only row has neither metric data nor an alert, so getMetric, getMetricPrefix and
         * getGraphPath return null for it.
         */
        protected AbstractRow(String keyValue) {
            key = keyValue;
        }

        protected AbstractRow(final MetricData metricData) {
            String name = metricData.getMetric().getName();
            this.key = name;
            this.metricData = metricData;
        }

        protected AbstractRow(final Alert alert) {
            this.key = alert.getMdrElementId();
            this.alert = alert;
        }

        protected abstract Object getData(int columnIndex);

        /**
         * Subclasses may override this to show something other than the key, such as an alert
         * summary.
         */
        protected String getName() {
            return key;
        }

        protected String getKey() {
            return key;
        }

        protected MetricData getMetricData() {
            return metricData;
        }

        protected abstract RowType getRowType();

        protected Alert getAlert() {
            return alert;
        }

        protected void updateAlert(Alert alert) {
            this.alert = alert;
        }
    }

    private final LocMapController fController;

    protected TypeViewerHelper fHelper;

    protected List<AbstractRow> fRowData = new ArrayList<AbstractRow>();

    protected IModuleFeedbackChannel fLog;

    private final ResourceMetricManager fResourceMetricManager;

    /**
     * The controller must be assigned before the resource metric manager is read from it, and the
     * helper before the log is read from it.
     */
    public LocMapAlertTableModel(LocMapController controller, TypeViewerHelper helper) {
        fController = controller;
        fResourceMetricManager = fController.getResourceMetricManager();
        fHelper = helper;
        fLog = fHelper.getFeedback();

        // The map is static but refilled by every constructor. The repeated puts overwrite the
        // same three keys, so it holds the same entries however many models exist.
        // getAlertLevelTooltip reads these message keys.
        sAlertLevelTooltip.put(AlertType.getAlertTypeForAlertValue(1),
            "Map.Tooltip.AlertLevel.OK");
        sAlertLevelTooltip.put(AlertType.getAlertTypeForAlertValue(2),
            "Map.Tooltip.AlertLevel.Caution");
        sAlertLevelTooltip.put(AlertType.getAlertTypeForAlertValue(3),
            "Map.Tooltip.AlertLevel.Danger");
    }

    /**
     * Only METRIC rows that carry MetricData have a prefix; all other rows return null.
     */
    public MetricPrefix getMetricPrefix(int rowIndex) {
        AbstractRow row = getRow(rowIndex);

        if (row.getRowType() == RowType.METRIC) {
            MetricData metricData = row.getMetricData();

            if (metricData != null) {
                return metricData.getMetric().getMetricPrefix();
            }
        }
        return null;
    }

    public Metric getMetric(int rowIndex) {
        AbstractRow row = getRow(rowIndex);

        if (row.getRowType() == RowType.METRIC) {
            MetricData metricData = row.getMetricData();

            if (metricData != null) {
                return metricData.getMetric();
            }
        }
        return null;
    }

    public RowType getRowType(int rowIndex) {
        AbstractRow row = getRow(rowIndex);

        return row.getRowType();
    }

    /**
     * The source and URL come from the row's Catalyst Alert; METRIC rows return null.
     */
    public String getAlertSource(int rowIndex) {
        AbstractRow row = getRow(rowIndex);

        if (row.getRowType() == RowType.ALERT) {
            Alert alert = row.getAlert();

            return alert.getAlertedMdrProdInstance();
        }
        return null;
    }

    public String getAlertUrl(int rowIndex) {
        AbstractRow row = getRow(rowIndex);
        if (row.getRowType() == RowType.ALERT) {
            Alert alert = row.getAlert();
            return alert.getUrlParams();
        }
        return null;
    }

    public String getKey(int rowIndex) {
        AbstractRow row = getRow(rowIndex);

        return row.getKey();
    }

    /**
     * Only the upper bound is checked against the subclass's getRowCount; a negative index is
     * rejected by ArrayList.get.
     */
    protected AbstractRow getRow(int rowIndex) {
        if (rowIndex < getRowCount()) {
            return fRowData.get(rowIndex);
        }
        throw new IllegalArgumentException("Row index out of bounds");
    }

    /**
     * Return the appropriate tool tip text depending on the row alert level,
     * whether its corresponding to a metric or catalyst alert and whether any
     * resource metric is available.
     *
     * @return the tool tip message
     */
    private String getAlertLevelTooltip(AbstractRow row) {
        // Default
        String stringVal = Messages.getString("Map.Tooltip.AlertLevel.NoData");
        // ALERT rows show the Catalyst severity text. METRIC rows look up the status value in
        // column 0, and rows with no status keep the NoData default.
        if (row.getRowType() == RowType.ALERT) {
            // Alert - severity, set by catalyst
            String s = row.getAlert().getSeverity();
            if (s != null) {
                stringVal = Messages.getString("Map.Catalyst.Tooltip.AlertSeverity", s);
            }
        } else {
            Object value = row.getData(0);
            if (value != null) {
                // A GroupedAlertType is unwrapped first, so grouped cells map to the same message
                // as a plain AlertType.
                if (value instanceof GroupedAlertType) {
                    GroupedAlertType gat = (GroupedAlertType) value;
                    value = gat.getValue();
                }
                // Alert for metric
                if (value instanceof AlertType) {
                    MetricData metricData = row.getMetricData();
                    String path = null;
                    // Source path of the resource metric mapped to this row,
                    // shown as a second tooltip line when present
                    if (metricData != null) {
                        path = getResourceMetricTooltip(row);
                    }
                    // When a resource metric source path exists, the tooltip becomes two HTML
                    // lines, level and then source; otherwise it is the level line alone.
                    if (path != null) {
                        stringVal = multiLineTooltip(
                            Messages.getString("Map.Tooltip.AlertWithoutSource",
                                Messages.getString(sAlertLevelTooltip.get(value))),
                            Messages.getString("Map.Tooltip.AlertSource", path));
                    } else {
                        stringVal = Messages.getString("Map.Tooltip.AlertWithoutSource",
                            Messages.getString(sAlertLevelTooltip.get(value)));
                    }
                }
            }
        }
        return stringVal;
    }

    /**
     * Character length above which an alert description is wrapped in a fixed-width HTML table.
     */
    private static final int kSingleLineTooltipLimit = 80;
    private static final HashMap<AlertType, String> sAlertLevelTooltip = new HashMap<AlertType, String>();

    /**
     * Joins the lines with <br> inside <html> so that Swing renders them as separate lines, then
     * trims the trailing break. For example, ("a", "b") gives "<html>a<br>b</html>", and no lines
     * gives "<html></html>".
     */
    protected String multiLineTooltip(String... lines) {
        final String kBreak = "<br>";
        StringBuffer sb = new StringBuffer("<html>");
        if (lines.length > 0) {
            for (String line : lines) {
                sb.append(line).append(kBreak);
            }
            sb.setLength(sb.length() - kBreak.length());
        }
        sb.append("</html>");

        return sb.toString();
    }

    public String getTooltip(int rowIndex, int columnIndex) {
        AbstractRow row = getRow(rowIndex);
        TooltipType ttType = getTooltipType(columnIndex);
        // Starts empty, so NONE columns, and alert-message columns on rows without an alert,
        // return "".
        String tooltip = "";

        switch (ttType) {
        case ALERT_LEVEL:
            tooltip = getAlertLevelTooltip(row);
            break;
        case ALERT_MESSAGE:
            Alert alert = row.getAlert();
            if ((alert != null)) {
                tooltip = alert.getDescription();

                // For example, a 120-character description is put inside a 450-pixel-wide table so
                // that the tooltip wraps instead of running as one long line.
                if (tooltip.length() > kSingleLineTooltipLimit) {
                    // Word wrap in table by adding HTML table
                    tooltip = String.format(
                        "<html><table cellpadding=0 cellspacing=0 width=450>%s</table></html>",
                        tooltip);
                }
            }
            break;
        case RESOURCE_METRIC:
            tooltip = getResourceMetricTooltip(row);
            break;
        default:
            // No tooltip
            break;
        }

        return tooltip;
    }

    /**
     * Reverse lookup: the column 1 value, unwrapped from GroupedString, is treated as an attribute
     * name, and the manager maps it back to an AgentMetric whose attribute URL is returned.
     * Returns null for ALERT rows, non-string values or unmapped names.
     */
    private String getResourceMetricTooltip(AbstractRow row) {
        if (row.getRowType() == RowType.METRIC) {
            Object attribute = row.getData(1);
            if (attribute != null) {
                if (attribute instanceof GroupedString) {
                    GroupedString gs = (GroupedString) attribute;
                    attribute = gs.getValue();
                }
                String attributeName = attribute instanceof String ? (String) attribute : null;
                if (attributeName != null) {
                    AgentMetric am = fResourceMetricManager.getReverseResourceMetric(attributeName);
                    if (am != null) {
                        return am.getAttributeURL();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Drops both metric and alert rows and fires one data-changed event.
     */
    public void clearData() {
        fRowData.clear();
        fireTableDataChanged();
    }

    /**
     * getTooltip calls this with the column index, so each subclass's columns decide which tooltip
     * is built.
     */
    public abstract TooltipType getTooltipType(int column);
}
