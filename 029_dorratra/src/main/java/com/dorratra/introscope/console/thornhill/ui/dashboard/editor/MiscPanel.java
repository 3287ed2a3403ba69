/*
 * Builds a property tab with up to three editors: a time-resolution chooser and two check boxes.
 * Each editor is created only when the figure being edited already has the matching attribute, and
 * it is filled from that attribute's value when it is built. getProperties reads the editors back
 * into key/value pairs under the same keys and skips any editor that was never built. The
 * frequency is written as an Integer count of seconds, and each check box as the string "true" or
 * "false".
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import CH.ifa.draw.framework.Figure;

import com.dorratra.introscope.console.thornhill.ui.util.HistoricalRangeTimeResolutionChooser;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.KESEUIConstants;
import com.dorratra.ui.IGenericServices;
import com.dorratra.util.KeyValuePair;
import com.dorratra.util.validate.ValidationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MiscPanel extends ADataViewingWidgetPropertyPanel implements KESEUIConstants
{

    private static final long serialVersionUID = -5229818295936531244L;
    /**
     * Stays null when the figure has no Frequency attribute, as the two check boxes do when their
     * attributes are absent; getProperties checks each of the three for null before reading it.
     */
    private HistoricalRangeTimeResolutionChooser fHistoricalRangeTimeResolutionChooser;
    private JCheckBox fLabelsVisible;
    private JCheckBox fShowMinMax;

    public MiscPanel(IGenericServices genericServices, Component parentComponent, Figure originalFigure)
    {
        super(genericServices, parentComponent, originalFigure);
        buildGUI();
    }

    private void buildGUI()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // Each block runs only if its attribute is present, so a figure with none of the three
        // gives an empty vertical box.
        if (getOriginalFigure().getAttribute("Frequency") != null)
        {
            JPanel freqWithLabel = new JPanel();
            freqWithLabel.setLayout(new BorderLayout());
            freqWithLabel.add(new JLabel(getStringLocalizer().IStringLocalizer_getLocalizedString(
                    "HistoricalMetricControllerTimeResolutionLabel")
                    + ":"), BorderLayout.WEST);
            fHistoricalRangeTimeResolutionChooser = new HistoricalRangeTimeResolutionChooser(getGenericServices());
            freqWithLabel.add(fHistoricalRangeTimeResolutionChooser, BorderLayout.CENTER);
            // The attribute must be an Integer here, or the cast throws ClassCastException; it is
            // read as a number of seconds.
            setFrequency((Integer) getOriginalFigure().getAttribute("Frequency"));
            panel.add(freqWithLabel);
        }
        if (getOriginalFigure().getAttribute("LabelsVisible") != null)
        {
            fLabelsVisible = new JCheckBox(getStringLocalizer().IStringLocalizer_getLocalizedString(
                    "DataOptionsDialogLabelsOrLegendVisible"));
            // The attribute must be a String here; setLabelsVisible parses it.
            setLabelsVisible((String) getOriginalFigure().getAttribute("LabelsVisible"));
            JPanel container = new JPanel();
            container.setLayout(new BorderLayout());
            // At NORTH the check box keeps its preferred height and sits at the top of its
            // container.
            container.add(fLabelsVisible, BorderLayout.NORTH);
            panel.add(container);
        }
        if (getOriginalFigure().getAttribute("ShowMinMax") != null)
        {
            fShowMinMax = new JCheckBox(getStringLocalizer().IStringLocalizer_getLocalizedString(
                    "DataOptionsDialogShowMinMax"));
            setShowMinMax((String) getOriginalFigure().getAttribute("ShowMinMax"));
            JPanel container = new JPanel();
            container.setLayout(new BorderLayout());
            container.add(fShowMinMax, BorderLayout.NORTH);
            panel.add(container);
        }
        // A left-aligned FlowLayout shows the vertical box at its preferred size in the top left
        // corner instead of stretching it across the tab.
        setLayout(new FlowLayout(FlowLayout.LEFT));
        add(panel);
    }

    private void setFrequency(Integer freqInSeconds)
    {
        // Turns the stored seconds into a Frequency for the chooser; getFrequency does the
        // reverse.
        fHistoricalRangeTimeResolutionChooser.setFrequency(Frequency.getFrequencyInSeconds(freqInSeconds.intValue()));

    }

    private void setLabelsVisible(String boolAsString)
    {
        // The match ignores case, so "TRUE" or "True" selects the box and any other text leaves it
        // clear.
        fLabelsVisible.setSelected(boolAsString.equalsIgnoreCase("true"));
    }

    private void setShowMinMax(String boolAsString)
    {
        fShowMinMax.setSelected(boolAsString.equalsIgnoreCase("true"));
    }

    private Integer getFrequency()
    {
        Frequency freq = fHistoricalRangeTimeResolutionChooser.getSelectedFrequency();
        // Turns the chosen Frequency back into its period in seconds and boxes it as an Integer,
        // the same form buildGUI reads from the figure.
        return new Integer(freq.getPeriodInSeconds());

    }

    private String getLabelsVisible()
    {
        // Written as text so it round-trips through setLabelsVisible.
        return fLabelsVisible.isSelected() ? "true" : "false";
    }

    private String getShowMinMax()
    {
        return fShowMinMax.isSelected() ? "true" : "false";
    }

    public String getLocalizedTitle()
    {
        return getGenericServices().IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(
                "DataOptionsDialogOtherTabName");
    }

    public KeyValuePair[] getProperties()
    {
        Vector pairs = new Vector();
        // The chooser must exist and have a selected item; otherwise no Frequency pair is
        // returned.
        if (fHistoricalRangeTimeResolutionChooser != null
                && fHistoricalRangeTimeResolutionChooser.getSelectedItem() != null)
        {
            pairs.add(new KeyValuePair("Frequency", getFrequency()));
        }
        if (fLabelsVisible != null)
        {
            pairs.add(new KeyValuePair("LabelsVisible", getLabelsVisible()));
        }
        if (fShowMinMax != null)
        {
            pairs.add(new KeyValuePair("ShowMinMax", getShowMinMax()));
        }
        // The typed array argument makes toArray return KeyValuePair[]; the result is empty when
        // no editor was built.
        return (KeyValuePair[]) pairs.toArray(new KeyValuePair[0]);
    }

    public boolean canEditProperty(String property)
    {
        // Returns true for these three names even when the figure lacked the attribute and no
        // editor was built; property must not be null.
        if (property.equals("Frequency") || property.equals("LabelsVisible") || property.equals("ShowMinMax"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void IValidatable_validate(int validationConstraintFlags) throws ValidationException
    {
    }

}
