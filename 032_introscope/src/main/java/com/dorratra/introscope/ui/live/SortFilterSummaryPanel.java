package com.dorratra.introscope.ui.live;

import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A line above a live viewer that says how its metrics are sorted and filtered: the top or bottom
 * N, and how many metrics are always included or excluded. Empty while the filter is off.
 */
public class SortFilterSummaryPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final IStringLocalizer fStringLocalizer;

	private final Locale fLocale;

	private final JLabel fSummaryLabel = new JLabel();

	public SortFilterSummaryPanel(IStringLocalizer stringLocalizer, TopNFilter filter, Locale locale)
	{
		super(new BorderLayout());
		fStringLocalizer = stringLocalizer;
		fLocale = locale;
		setFocusable(true);
		fSummaryLabel.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
		add(fSummaryLabel, BorderLayout.CENTER);
		setFilter(filter);
	}

	public void setFilter(TopNFilter filter)
	{
		String summary = "";
		if (filter != null && filter.isActive())
		{
			summary = fStringLocalizer.IStringLocalizer_getFormattedLocalizedString(fLocale,
				filter.isTop() ? "Sort_Filter_Summary_Top" : "Sort_Filter_Summary_Bottom", Integer.valueOf(filter.getFilterSize()));
			if (filter.hasIncludeList())
			{
				summary += "; " + fStringLocalizer.IStringLocalizer_getFormattedLocalizedString(fLocale, "Sort_Filter_Summary_Included", Integer.valueOf(filter.getIncludeList().length));
			}
			if (filter.hasExcludeList())
			{
				summary += "; " + fStringLocalizer.IStringLocalizer_getFormattedLocalizedString(fLocale, "Sort_Filter_Summary_Excluded", Integer.valueOf(filter.getExcludeList().length));
			}
		}
		fSummaryLabel.setText(summary);
		getAccessibleContext().setAccessibleName(summary);
	}
}
