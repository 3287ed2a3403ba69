/*
 * Swing table model with two columns, alert status and name, holding metric rows and Catalyst
 * alert rows for one selected location-map element. Rows live in the inherited fRowData list.
 * Metric rows come from MetricData and are kept sorted by row type, then by collated name. Alert
 * rows come from Alert arrays, are appended unsorted, and are found again by their element id.
 * Metric status is refreshed either in bulk by alertStatusChanged, which asks the controller about
 * a frontend, backend, agent or host, or per row by updateAlert, which first hops to the event
 * dispatch thread.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap;

import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.introscope.console.thornhill.ui.appmap.util.Messages;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Agent;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Backend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Frontend;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.Host;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.MetricSpecifierHelper;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;
import java.util.Set;

import javax.swing.SwingUtilities;

public class LocMapAlertMetricTableModel extends LocMapAlertTableModel {
    private static final long serialVersionUID = -7254105706754551154L;

    /**
     * Orders rows by RowType declaration order, so METRIC rows come before ALERT rows, and then by
     * name using the default-locale Collator. For example, metrics "b" and "A" sort as "A", "b",
     * and both sort ahead of any alert.
     */
    private static class MetricComparator implements Comparator<AbstractRow> {
        private static Collator col = Collator.getInstance();

        public int compare(AbstractRow o1, AbstractRow o2) {
            int res = o1.getRowType().compareTo(o2.getRowType());

            if (res == 0) {
                res = col.compare(o1.getName(), o2.getName());
            }

            return res;
        }
    }

    /**
     * One comparator instance is shared by every sort in insertHealthMetrics and
     * insertMetricIfAbsent.
     */
    private static final MetricComparator sMetricComparator = new MetricComparator();

    /**
     * Header text is indexed by column number; fColumnNamesMixed replaces these only while
     * fMixedMode is set.
     */
    private static final String[] fColumnNames = {
            Messages.getString("LocMapAlertMetricTableModel.StatusLabel"),
            Messages.getString("LocMapAlertMetricTableModel.MetricNameLabel") };
    private static final String[] fColumnNamesMixed = {
            Messages.getString("LocMapAlertMetricTableModel.StatusLabel"),
            Messages.getString("LocMapAlertMetricTableModel.MetricAlertLabel") };
    /**
     * Column 0 reports AlertType and column 1 reports String, matching what Row.getData returns
     * for each index.
     */
    private static final Class<?>[] kColumnClasses = { AlertType.class,
            String.class };
    /**
     * The per-column tooltip kind that the base class getTooltip switches on: the status column
     * gets alert-level text and the name column gets the resource metric URL.
     */
    private static final TooltipType[] kColumnTooltips = {
            TooltipType.ALERT_LEVEL, TooltipType.RESOURCE_METRIC };

    /**
     * Changed only through setMode, and it affects only the header text that getColumnName
     * returns.
     */
    private boolean fMixedMode = false;

    public LocMapAlertMetricTableModel(LocMapController controller, TypeViewerHelper helper) {
        super(controller, helper);
    }

    public int getRowCount() {
        return fRowData.size();
    }

    public int getColumnCount() {
        // Both header arrays, the class array and the tooltip array all have length 2, so this
        // count is valid for every per-column lookup.
        return fColumnNames.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // Only the upper bounds are checked; a negative row index reaches ArrayList.get, which
        // throws IndexOutOfBoundsException instead.
        if (rowIndex >= getRowCount() || columnIndex >= getColumnCount()) {
            throw new IllegalArgumentException("Index out of bounds");
        }

        AbstractRow row = fRowData.get(rowIndex);

        return row.getData(columnIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex >= getColumnCount()) {
            throw new IllegalArgumentException("Index out of bounds");
        }

        return kColumnClasses[columnIndex];
    }

    @Override
    public String getColumnName(int column) {
        if (column >= getColumnCount()) {
            throw new IllegalArgumentException("Index out of bounds");
        }
        if (!fMixedMode) {
            return fColumnNames[column];
        } else {
            return fColumnNamesMixed[column];
        }
    }

    /**
     * Builds a specifier from the row's agent name and agent metric. Rows made from an Alert or
     * from a bare name have no MetricData, so they return null.
     */
    public IMetricSpecifier getGraphPath(int rowIndex) {
        AbstractRow row = getRow(rowIndex);
        MetricData metricData = row.getMetricData();

        if (metricData != null) {
            return MetricSpecifierHelper.getMetricSpecifier(
                metricData.getAgentName(), metricData.getAgentMetric());
        }

        return null;
    }

    @Override
    public RowType getRowType(int rowIndex) {
        AbstractRow row = getRow(rowIndex);

        return row.getRowType();
    }

    public TooltipType getTooltipType(int column) {
        if (column >= getColumnCount()) {
            throw new IllegalArgumentException("Index out of bounds");
        }

        return kColumnTooltips[column];
    }

    /**
     * Concrete row. The superclass stores the lookup key, metricName is the column 1 text, and
     * alertType is the column 0 status. Rows built from a String or from MetricData are METRIC
     * rows with no status until one is pushed in. Rows built from an Alert are ALERT rows that
     * start with a status derived from the alert's severity.
     */
    protected class Row extends AbstractRow {

        private final RowType rowType;

        private AlertType alertType = null;

        private final String metricName;

        protected Row(String metricName) {
            super(metricName);
            this.metricName = metricName;
            rowType = RowType.METRIC;
        }

        /**
         * The key and the displayed name are both the metric name, so lookups by attribute name in
         * updateAlertInternal and insertMetricIfAbsent find this row.
         */
        protected Row(final MetricData metricData) {
            super(metricData);
            String name = metricData.getMetric().getName();
            this.metricName = name;
            rowType = RowType.METRIC;
        }

        /**
         * The key is the element id, set by the superclass, while the visible name is the alert
         * summary. Catalyst updates and removals therefore match on the id, not on the text shown.
         */
        protected Row(final Alert alert) {
            super(alert);
            this.metricName = alert.getSummary();
            this.rowType = RowType.ALERT;
            alertType = AlertType.getAlertTypeForInfrastructureAlert(alert
                .getSeverity());
        }

        /**
         * Any column index other than 0 or 1 yields null rather than an exception.
         */
        protected Object getData(int columnIndex) {
            switch (columnIndex) {
            case 0:
                return alertType;
            case 1:
                return metricName;
            default:
                return null;
            }
        }

        /**
         * Numeric status path, used by alertStatusChanged and updateAlertInternal. A null value
         * clears the status cell, so unparseable input ends up showing no status.
         */
        protected void updateAlert(Integer value) {
            if (value == null) {
                alertType = null;
            } else {
                alertType = AlertType.getAlertTypeForAlertValue(value);
            }
        }

        /**
         * Keeps the stored Alert and the displayed severity in step; passing null clears both.
         */
        @Override
        protected void updateAlert(Alert alert) {
            super.updateAlert(alert);
            if (alert == null) {
                alertType = null;
            } else {
                alertType = AlertType.getAlertTypeForInfrastructureAlert(alert
                    .getSeverity());
            }
        }

        @Override
        protected RowType getRowType() {
            return rowType;
        }

        @Override
        protected String getName() {
            return metricName;
        }
    }

    /**
     * Every insert path builds its rows through these factories, so a subclass can override them
     * to supply its own row type.
     */
    protected Row makeRow(Alert alert) {
        return new Row(alert);
    }

    protected Row makeRow(MetricData metricData) {
        return new Row(metricData);
    }

    protected Row makeRow(String metricName) {
        return new Row(metricName);
    }

    /**
     * Appends at the end without sorting and fires one insert event covering the new range. For
     * example, 3 existing rows plus 2 alerts fires rows 3 to 4; an empty array fires the range (n,
     * n-1).
     */
    public void insertCatalystAlerts(Alert[] alerts) {
        int previousNrRows = fRowData.size();
        for (Alert alert : alerts) {
            Row row = makeRow(alert);
            fRowData.add(row);
        }
        fireTableRowsInserted(previousNrRows, fRowData.size() - 1);
    }

    /**
     * Only alerts that already have a row are refreshed. Ids with no matching row are skipped, and
     * no rows are added.
     */
    public void updateCatalystAlerts(Alert[] data) {

        for (Alert alert : data) {
            // This is the same id the Alert row constructor stores as the key.
            String alertId = alert.getMdrElementId();

            /* Find row for alert */
            int rowNr = findRowIndexByKey(alertId);
            if (rowNr >= 0) {
                /* Found - update the row's alert data */
                AbstractRow row = fRowData.get(rowNr);
                row.updateAlert(alert);
                fireTableRowsUpdated(rowNr, rowNr);
            }
        }

    }

    /**
     * Each removal fires its event before the next lookup, so every reported index refers to the
     * list as it stands at that moment. Unknown ids are ignored.
     */
    public void removeCatalystAlerts(String[] alertIds) {

        for (String id : alertIds) {
            /* Find the row for the alert id */
            int rowNr = findRowIndexByKey(id);

            if (rowNr >= 0) {
                fRowData.remove(rowNr);
                fireTableRowsDeleted(rowNr, rowNr);
            }
        }
    }

    public void removeAllAlerts() {
        int rowsRemoved = 0;
        // Removing through the iterator allows alert rows to be dropped while the list is being
        // walked, without a ConcurrentModificationException.
        for (ListIterator<AbstractRow> it = fRowData.listIterator(); it
                .hasNext();) {
            AbstractRow row = it.next();
            if (row.getRowType() == RowType.ALERT) {
                it.remove();
                rowsRemoved++;
            }
        }

        /*
         * Fire a table data changed event, as each row would need to be
         * checked if it is an alert, so this is more convenient.
         */
        fireTableDataChanged();
    }

    /**
     * Adds the health metrics to this table model for display in the detail
     * view, sorts the rows and refreshes their alert status.
     */
    public void insertHealthMetrics(Set<MetricData> metrics, LocMapController controller, Object displayObject) {
        // Adds rows without checking for duplicates, unlike insertMetricIfAbsent, so passing an
        // already-present metric adds a second row. The list is sorted before the data-changed
        // event, so the view reads the final order.
        for (MetricData metricData : metrics) {
            Row row = makeRow(metricData);
            fRowData.add(row);
        }
        Collections.sort(fRowData, sMetricComparator);
        fireTableDataChanged();
        // Status is filled in after the event, and alertStatusChanged itself fires no table event.
        alertStatusChanged(controller, displayObject);
    }

    public void insertMetricIfAbsent(MetricData metricData) {
        String metricName = metricData.getMetric().getName();
        // Looks up by metric name, the key that the MetricData row constructor stores. When a row
        // is added, the whole list is re-sorted and a full data-changed event is fired, because
        // the new row's position is not tracked.
        int rowNr = findRowIndexByKey(metricName);
        if (rowNr < 0) {
            Row row = makeRow(metricData);
            fRowData.add(row);
            Collections.sort(fRowData, sMetricComparator);
            fireTableDataChanged();
        }
    }

    /**
     * Linear scan that returns the first row whose key equals the argument, or -1. A null key
     * throws NullPointerException on the equals call.
     */
    private int findRowIndexByKey(String key) {
        for (int i = 0; i < fRowData.size(); i++) {
            if (key.equals(fRowData.get(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    public void updateAlert(final String attributeName, final String value) {
        // Deferred with invokeLater so that the row list is read and changed, and cell events are
        // fired, on the Swing event dispatch thread, whatever thread the caller is on.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateAlertInternal(attributeName, value);
            }
        });
    }

    /**
     * Both null and non-numeric text return null; only the non-numeric case is logged, at debug
     * level.
     */
    private Integer convertAlertValueToInteger(String value) {
        if (value == null)
            return null;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            fLog.debug(String.format("Non-numeric alert value '%s' ignored", value));
        }
        return null;
    }

    /**
     * The attribute name is matched against row keys, meaning metric names. The cast assumes rows
     * made by the Row factories, and only cell (row, 0) is announced because only the status
     * changes.
     */
    private void updateAlertInternal(String attributeName, String value) {
        int rowNr = findRowIndexByKey(attributeName);
        if (rowNr >= 0) {
            Row row = (Row) fRowData.get(rowNr);
            Integer alertValue = convertAlertValueToInteger(value);
            row.updateAlert(alertValue);
            fireTableCellUpdated(rowNr, 0);
        } else {
            fLog.debug(String.format("No alert for: %s", attributeName));
        }
    }

    public void setMode(boolean mixed) {
        // The structure-changed event is fired only on an actual toggle; it makes a JTable rebuild
        // its columns and read the new headers.
        if (fMixedMode != mixed) {
            fMixedMode = mixed;
            fireTableStructureChanged();
        }
    }

    public boolean isMixedMode() {
        return fMixedMode;
    }

    /**
     * Update the Alert Status for all the alert metrics.
     * @param controller
     *            Source of the location and resource alert status.
     * @param displayObject
     *            The frontend, backend, agent or host whose rows are updated.
     *            Frontend and backend status is obtained from the location
     *            alert manager; agent and host status from the resource alert
     *            status of the {@link LocMapController}.
     */
    public void alertStatusChanged(LocMapController controller,
                                   Object displayObject) {
        // A null display object, or one that is none of the four handled types, leaves every row
        // unchanged.
        if (displayObject != null) {
            if (displayObject instanceof Frontend) {
                Frontend frontend = (Frontend) displayObject;
                for (AbstractRow row : fRowData) {
                    // Column 1 holds the display name for both row types, so alert rows are also
                    // queried, using their summary text.
                    Object data = row.getData(1);
                    if (data instanceof String) {
                        String metricName = (String) data;
                        int alertStatus = (controller.getLocationAlertManager()
                            .getAlertStatus(frontend, metricName));
                        // The int status is autoboxed, which selects updateAlert(Integer) rather
                        // than the Alert overload.
                        if (row instanceof Row) {
                            ((Row) row).updateAlert(alertStatus);
                        }
                    }
                }
            } else if (displayObject instanceof Backend) {
                Backend backend = (Backend) displayObject;
                for (AbstractRow row : fRowData) {
                    Object data = row.getData(1);
                    if (data instanceof String) {
                        String metricName = (String) data;
                        int alertStatus = (controller.getLocationAlertManager()
                            .getAlertStatus(backend, metricName));
                        if (row instanceof Row) {
                            ((Row) row).updateAlert(alertStatus);
                        }
                    }
                }
            } else if (displayObject instanceof Agent) {
                Agent agent = (Agent) displayObject;
                for (AbstractRow row : fRowData) {
                    // Builds the path from the fixed virtual-agent alert branch, the agent's host,
                    // process and agent name, then ":APM Resources_" and the row key up to its
                    // first colon. For example, key "Heap:Used" gives "...|agentName:APM
                    // Resources_Heap"; a key without a colon is used whole. Every row is queried,
                    // including alert rows.
                    String metricPrefix = new StringBuilder(
                        "SuperDomain|Custom Metric Host (Virtual)")
                        .append("|Custom Metric Process (Virtual)")
                        .append("|Custom Metric Agent (Virtual)")
                        .append("|Alerts")
                        .append("|Triage Map Configurations").append("|By Agent")
                        .append("|").append(agent.getAgentName().getHost())
                        .append("|").append(agent.getAgentName().getProcess())
                        .append("|").append(agent.getAgentName().getAgentName())
                        .append(":").append("APM Resources_").append(row.getKey().split(":")[0]).toString();
                    int alertStatus = controller
                        .getResourceAlertStatus(metricPrefix);

                    if (row instanceof Row) {
                        ((Row) row).updateAlert(alertStatus);
                    }
                }
            } else if (displayObject instanceof Host) {
                // Only METRIC rows are updated. The path uses each row's own MetricData agent name
                // with the attribute fixed to "% CPU Utilization (Host)", so every metric row
                // shows that agent's CPU status.
                for (AbstractRow row : fRowData) {
                    if (row.getRowType() == RowType.METRIC) {
                        MetricData metricData = row.getMetricData();
                        String metricPrefix = new StringBuilder(
                            "SuperDomain|Custom Metric Host (Virtual)")
                            .append("|Custom Metric Process (Virtual)")
                            .append("|Custom Metric Agent (Virtual)")
                            .append("|Alerts")
                            .append("|Triage Map Configurations")
                            .append("|By Agent").append("|")
                            .append(metricData.getAgentName().getHost())
                            .append("|")
                            .append(metricData.getAgentName().getProcess())
                            .append("|")
                            .append(metricData.getAgentName().getAgentName())
                            .append(":APM Resources_% CPU Utilization (Host)")
                            .toString();
                        int alertStatus = controller
                            .getResourceAlertStatus(metricPrefix);
                        if (row instanceof Row) {
                            ((Row) row).updateAlert(alertStatus);
                        }
                    }
                }
            }
        }
    }
}
