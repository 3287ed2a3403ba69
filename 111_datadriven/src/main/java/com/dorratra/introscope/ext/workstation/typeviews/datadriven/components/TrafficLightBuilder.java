/*
 * Builds the traffic-light data-value component from a document element and decides which metric
 * drives it. getMetricSpecifier uses the superclass specifier unless an alert attribute is set, in
 * which case it builds an exact domain and agent specifier over an Alerts metric path.
 * createDataValueComponent reads the caution and danger thresholds and picks a plain or titled
 * light. TrafficLight maps each value onto the widget's hole, green, yellow or red state, and the
 * titled panel reads that state back to refresh its accessible name and tooltip.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven.components;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.manager.agent.IAgentItem;
import com.dorratra.introscope.console.thornhill.manager.agent.ThornhillAgent;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.util.TypeViewerHelper;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.BadDocumentException;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricPrefix;
import com.dorratra.introscope.spec.server.AgentMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IDomainSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.application.AppMetricSpecifierFactory;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MatchExactDomainSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.MetricSpecifier;
import com.dorratra.introscope.util.HistoricalQueryRange;
import com.dorratra.ui.vpat.AccessibilityUtils;
import com.dorratra.ui.widget.SingleLightWidget;
import com.dorratra.util.xml.XMLAssistant;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;

/**
 * Builds a live traffic light driven by an alert or metric value
 */
public class TrafficLightBuilder extends AMetricValueComponentBuilder {
	
	public TrafficLightBuilder(final TypeViewerHelper helper, final HistoricalQueryRange range, 
			final MetricPrefix prefix, final IThornhillItem selectedItem) {
		super("TrafficLight", helper, range, prefix, selectedItem);	//$NON-NLS-1$
	}

	@Override
	public IMetricSpecifier getMetricSpecifier(final Element element) throws BadDocumentException {
		String alertPath = element.getAttribute("alert");	//$NON-NLS-1$
		
		// An absent or empty alert attribute means the light follows an ordinary metric, so the
		// superclass resolves it from the element.
		if (alertPath == null || alertPath.equals("")) {	//$NON-NLS-1$
			return super.getMetricSpecifier(element);
			
		} else {
			// The alert path is prefixed with '|' before regex conversion, so an alert X becomes
			// the converted form of |X and the metric path is Alerts followed by that; a
			// BadlyFormedNameException while building the specifiers becomes a
			// BadDocumentException.
			try {
				//	 alerts are always in regex
				alertPath = this.getHelper().convertClearTextToRegex('|' + alertPath);
				
				//	 generate metric specifier
				final String domainName = this.getPrefix().getAgentName().getDomain();
				
				final IDomainSpecifier domainSpec = new MatchExactDomainSpecifier(domainName);
				// The agent is the domain's virtual agent, looked up by domain name; its name is
				// matched exactly while the domain part is ignored, since domainSpec already fixes
				// it.
				final ThornhillAgent thornhillAgent = getHelper().getUserInterfaceServices().getAllManagersHandle().
					getAgentManager().getDomainVirtualAgentsMap().get(domainName);
				final com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain
				agentSpec = new MatchExactAgentNameSpecifierIgnoringDomain(thornhillAgent.getAgentName());
				
				IMetricSpecifier spec = new MetricSpecifier(domainSpec, agentSpec, 
						new AgentMetricSpecifier("Alerts" + alertPath)); //$NON-NLS-1$
				
				// Only a selected agent item whose owning agent reports business application
				// metrics gets the specifier rewrapped by AppMetricSpecifierFactory.
				if (fSelectedItem instanceof IAgentItem) {
					final IAgentItem selectedAgent = (IAgentItem)fSelectedItem;

					if (selectedAgent.getOwningThornhillAgent().isBusinessApplicationMetricAgent())
						spec = com.dorratra.introscope.spec.server.beans.application.
							AppMetricSpecifierFactory.forMetricSpecifier(spec);
				}
				
				return spec;
				
			} catch (final BadlyFormedNameException error) {
				throw new BadDocumentException(Messages.getString("TrafficLightBuilder.BadAlertError_Log"), //$NON-NLS-1$
						Messages.getString("TrafficLightBuilder.BadAlertError"), //$NON-NLS-1$
						element);
			}
		}
	}

	@Override
	protected IDataValueComponent createDataValueComponent(final Element element) throws BadDocumentException {
		// default
		int cautionThreshold = 2;
		int dangerThreshold = 3;
		
		// Defaults are caution 2 and danger 3; each is replaced only when getIntAttribute finds
		// its attribute.
		cautionThreshold = this.getIntAttribute(element, "caution-threshold", cautionThreshold); //$NON-NLS-1$
		dangerThreshold = this.getIntAttribute(element, "danger-threshold", dangerThreshold); //$NON-NLS-1$
		
		String title = XMLAssistant.getLocalizedString(element, "Title");
		// A non-empty localized Title selects the titled panel; otherwise the bare light is
		// returned.
		if (!title.isEmpty()) {
			return new TitledTrafficLight(title, cautionThreshold, dangerThreshold);
		}
		
		return new TrafficLight(cautionThreshold, dangerThreshold);
	}

	//-----------------------------------------------------------------------------------------------------------
	
	
	/**
	 * panel with a title and a traffic light component
	 *
	 */
	private class TitledTrafficLight  extends JPanel implements IDataValueComponent { 
		
		/**
		 *  generated serial version id
		 */
		private static final long serialVersionUID = -3455420911749422151L;
		
		private TrafficLight fTrafficLight;
		
		private String ftitle;

		/**
		 * @param title - title shown above the light
		 * @param cautionThreshold - value at or above which the light turns yellow
		 * @param dangerThreshold - value at or above which the light turns red
		 */
		public TitledTrafficLight(String title, int cautionThreshold, int dangerThreshold) {
			fTrafficLight = new TrafficLight(cautionThreshold, dangerThreshold);
			ftitle = title;
			setLayout(new BorderLayout());
			setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            JLabel label = new JLabel(title, SwingConstants.CENTER);
            add(label, BorderLayout.NORTH);
            add(fTrafficLight, BorderLayout.CENTER);
            // The accessible name and tooltip start from the widget's initial state, before any
            // value arrives.
            setFocusable(true);
            AccessibilityUtils.setWilyOnFocusBorder(this);
            this.getAccessibleContext().setAccessibleName(ftitle + " " + getStateText());
            setToolTipText(getStateText());
		}
		
		public JComponent getComponent() {
			return this;
		}

		/**
		 * The value is passed on first and the state read afterwards, so the name and tooltip
		 * describe the colour just set.
		 */
		public void setValue(final IMetricDataValue metricDataValue) {
			fTrafficLight.setValue(metricDataValue);
			this.getAccessibleContext().setAccessibleName(ftitle + " " + getStateText());
			setToolTipText(getStateText());
		}
		
		public String getStateText() {
			String tooltipText ;
			// Three state codes select the danger, caution and normal texts; any other code falls
			// to the not-reporting text.
			int stateText = this.fTrafficLight.getfWidget().getState();
			switch (stateText)
			{
				case 457:
					tooltipText = com.dorratra.introscope.ui.alert.Messages.getString("AlertState" + ".DangerTooltipText");
					break;
				case 458:
					tooltipText = com.dorratra.introscope.ui.alert.Messages.getString("AlertState" + ".CautionTooltipText");
					break;
				case 459:
					tooltipText = com.dorratra.introscope.ui.alert.Messages.getString("AlertState" + ".NormalTooltipText");
					break;
				default:
					tooltipText = com.dorratra.introscope.ui.alert.Messages.getString("AlertState" + ".NotReportingTooltipText");
					break;
			}
			
						
			return tooltipText;
		}
	}
	
	
	/**
	 * Component that displays a traffic light and changes it color based on the value of its metric
	 */
	private class TrafficLight extends JComponent implements IDataValueComponent {

		/**
		 *  generated serial version id
		 */
		private static final long serialVersionUID = -5337820397108968873L;
		
		private SingleLightWidget fWidget = new SingleLightWidget();

		private int fDangerThreshold;
		
		private int fCautionThreshold;
		
		/**
		 * Each size hint is used for both width and height, so the requested box is square.
		 */
		private static final int kMinSize = 30;
		private static final int kPreferredSize = 70;
		private static final int kMaxSize = 150;

		/**
		 * Starting at -1 makes any first value other than -1 count as a change and repaint.
		 */
		private int fLastValue = -1;
		
		/**
		 * @param cautionThreshold - value at or above which the light turns yellow
		 * @param dangerThreshold - value at or above which the light turns red
		 */
		public TrafficLight(int cautionThreshold, int dangerThreshold) {
			fCautionThreshold = cautionThreshold;
			fDangerThreshold = dangerThreshold;
			setMinimumSize(new Dimension(kMinSize, kMinSize));
			setPreferredSize(new Dimension(kPreferredSize, kPreferredSize));
			setMaximumSize(new Dimension(kMaxSize, kMaxSize));
		}
		
		public JComponent getComponent() {
			return this;
		}

		public void setValue(final IMetricDataValue metricDataValue) {
			// The int cast truncates, so 2.9 becomes 2 and, with default thresholds, shows yellow
			// rather than red.
			int value = (int)metricDataValue.getValueAsDouble(0.0d);
			// The state is captured before the update so the repaint check can tell whether the
			// colour changed.
			final int lastState = fWidget.getState();
			
			// Absent data is tested first, so it shows the hole even if the fallback value reaches
			// a threshold; danger is tested before caution, so with defaults 1 is green, 2 yellow
			// and 5 red.
			if (metricDataValue.dataIsAbsent()) {
				fWidget.setHole();
			} else if (value >= fDangerThreshold) {
				fWidget.setRed();
			} else if (value >= fCautionThreshold) {
				fWidget.setYellow();
			} else {
				fWidget.setGreen();
			}
			
			// Repaints only when the truncated value or the widget state differs from the last one seen.
			if (value != fLastValue || fWidget.getState() != lastState) {
				fLastValue  = value;
				repaint();
			}
		}

		@Override
		protected void paintComponent(Graphics g) {
			Dimension drawSize = this.getSize();
			Dimension translate = new Dimension();

			// The origin shifts by half the excess of the longer side: a 100 by 60 component moves
			// right by 20; the widget still gets the full size.
			if (drawSize.width > drawSize.height) {
				translate.width = (drawSize.width - drawSize.height) / 2;
			} else {
				translate.height = (drawSize.height - drawSize.width) / 2;
			}

			g.translate(translate.width, translate.height);

			fWidget.draw(g, drawSize);
		}
		public SingleLightWidget getfWidget() {
			return fWidget;
		}
	}

	
}
