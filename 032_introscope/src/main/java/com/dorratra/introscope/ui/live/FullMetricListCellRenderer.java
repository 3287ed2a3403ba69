/*
 * Renders each metric in a list as its converted agent domain name, a pipe, and the rest of its
 * metric URL. DefaultListCellRenderer first sets colours and selection state, then only the text
 * is replaced.
 */
package com.dorratra.introscope.ui.live;

import com.dorratra.introscope.domain.DomainNameConverter;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public final class FullMetricListCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = -3795448747576030054L;

	private final DomainNameConverter fConverter;

	public FullMetricListCellRenderer(IStringLocalizer localizer) {
		fConverter = new DomainNameConverter(localizer);
	}

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		Component result = super.getListCellRendererComponent(list, value,
				index, isSelected, cellHasFocus);
		assert result == this;
		// The text is replaced only when the superclass returned this renderer. A converted domain
		// "Alpha" with suffix "Cpu|Load" shows as "Alpha|Cpu|Load".
		if (result == this) {
			assert value instanceof Metric;
			Metric metric = (Metric) value;
			String domain = DomainNameConverter.convertName(metric
					.getAgentName().getDomain());
			String suffix = metric.getMetricUrlWithoutDomain();
			this.setText(domain + "|" + suffix);
		}
		return result;
	}
}
