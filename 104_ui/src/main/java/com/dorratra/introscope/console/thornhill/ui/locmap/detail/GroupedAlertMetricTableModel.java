/*
 * Alert and metric table model whose rows wrap both columns in group-tagged values: metric rows go
 * in group 1 and alert rows in group 2. The base model's makeRow factories are overridden to build
 * GroupedRow, so each row they create carries these wrappers. A GroupedComparator on them keeps
 * the two groups apart before it compares the values.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.detail;

import com.dorratra.apm.catalyst.common.Alert;
import com.dorratra.introscope.console.thornhill.ui.locmap.AlertType;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapAlertMetricTableModel;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapAlertTableModel;
import com.dorratra.introscope.console.thornhill.ui.locmap.LocMapController;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.spec.metric.MetricData;

public class GroupedAlertMetricTableModel extends LocMapAlertMetricTableModel
{
	private static final long serialVersionUID = 6323712366068522004L;
	/**
	 * The metric group is lower than the alert group, so an ascending grouped sort puts metric
	 * rows above alert rows.
	 */
	private static final int kMetricGroup = 1;
	private static final int kAlertGroup = 2;

	private static final Class<?>[] kColumnClasses = new Class<?>[] { GroupedAlertType.class, GroupedString.class };

	public GroupedAlertMetricTableModel(LocMapController controller, TypeViewerHelper helper)
	{
		super(controller, helper);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		// Indices at or above getColumnCount are rejected with IllegalArgumentException.
		if (columnIndex >= getColumnCount())
		{
			throw new IllegalArgumentException("Index out of bounds");
		}

		return kColumnClasses[columnIndex];	}

	@Override
	protected Row makeRow(Alert a)
	{
		return new GroupedRow(a);
	}

	@Override
	protected Row makeRow(MetricData md)
	{
		return new GroupedRow(md);
	}

	@Override
	protected Row makeRow(String metricName)
	{
		return new GroupedRow(metricName);
	}

	class GroupedRow extends Row
	{
		private GroupedAlertType groupedAlertType = null;
		private GroupedString groupedMetricName;

		protected GroupedRow(Alert a)
		{
			super(a);

			// Wrappers are built only when the base constructor classified the row as the matching
			// type. Otherwise both fields stay null, and getData returns null for both columns.
			if (getRowType() == LocMapAlertTableModel.RowType.ALERT)
			{
				groupedAlertType = new GroupedAlertType(kAlertGroup, (AlertType) super.getData(0));
				groupedMetricName = new GroupedString(kAlertGroup, (String) super.getData(1));
			}
		}

		protected GroupedRow(MetricData md)
		{
			super(md);

			if (getRowType() == LocMapAlertTableModel.RowType.METRIC)
			{
				// Metric rows have no alert type, so column 0 holds a null value. The grouped
				// comparator treats a null as equal, so metric rows tie on that column.
				groupedAlertType = new GroupedAlertType(kMetricGroup, null);
				groupedMetricName = new GroupedString(kMetricGroup, (String) super.getData(1));
			}
		}

		protected GroupedRow(String metricName)
		{
			super(metricName);

			if (getRowType() == LocMapAlertTableModel.RowType.METRIC)
			{
				groupedAlertType = new GroupedAlertType(kMetricGroup, null);
				groupedMetricName = new GroupedString(kMetricGroup, metricName);
			}
		}

		@Override
		protected Object getData(int columnIndex)
		{
			switch (columnIndex)
			{
				case 0:
				{
					return groupedAlertType;
				}

				case 1:
				{
					return groupedMetricName;
				}

				default:
				{
					return null;
				}
			}
		}

		@Override
		protected void updateAlert(Integer value)
		{
			super.updateAlert(value);

			// Assumes the row got a wrapper in its constructor. The wrapper is refreshed from the
			// base row's raw column 0 after the base update, so display and sorting see the new
			// alert type.
			groupedAlertType.setValue((AlertType) super.getData(0));
		}

		@Override
		protected void updateAlert(Alert a)
		{
			super.updateAlert(a);

			groupedAlertType.setValue((AlertType) super.getData(0));
		}
	}
}
