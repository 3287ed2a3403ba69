/*
 * Debug panel that shows, as a grid of small symbols, the chart styles one of four style factories
 * hands out before repeating its first one, together with their count. The factory combo rebuilds
 * the grid through displayStylesForNamedFactory; the custom choice first asks for hue, brightness
 * and saturation values in a modal dialog. A second combo recolors the grid background to preview
 * the symbols against different chart backgrounds. Each grid cell is a JCChartStylePanel that
 * paints one style's symbol at a fixed size.
 */
package com.dorratra.introscope.console.thornhill.ui.debug;

import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartStyle;
import com.klg.jclass.chart.JCSymbolStyle;
import com.dorratra.introscope.ui.jcchart.DynamicGloballyUniqueJCChartStyleFactory;
import com.dorratra.introscope.ui.jcchart.IJCChartStyleFactory;
import com.dorratra.introscope.ui.jcchart.LocallyUniqueJCChartStyleFactory;
import com.dorratra.introscope.ui.jcchart.StaticGloballyUniqueJCChartStyleFactory;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.AGenericModalDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * This class provides a visualization of the various JCChartStyle factories provided in
 * com.dorratra.introscope.ui.jcchart
 */
public class ChartStylesPreviewPanel extends JPanel {

   private static final long serialVersionUID = 8872965794772481519L;
   /**
    * Passed to the parameters dialog as its services.
    */
   private IGenericServices fGenericServices;

   private JComboBox fJCChartStyleFactoryChooser;
   private JComboBox fBGColorChooser;
   private JPanel fChartStyleDisplayPanel;
   /**
    * Label at the bottom showing how many styles the current factory produced.
    */
   private JLabel fStyleCountPanel;
   private static final String kStaticGloballyUniqueJCChartStyleFactory = Messages.getString("ChartStylesPreviewPanel.GloballyStaticFactory"); //$NON-NLS-1$
   private static final String kDynamicGloballyUniqueJCChartStyleFactory = Messages.getString("ChartStylesPreviewPanel.GloballyDynamicFactory"); //$NON-NLS-1$
   private static final String kLocallyUniqueJCChartStyleFactory = Messages.getString("ChartStylesPreviewPanel.LocallyUniqueFactory"); //$NON-NLS-1$
   private static final String kCustomDynamicGloballyUniqueJCChartStyleFactory = Messages.getString("ChartStylesPreviewPanel.GloballyCustomFactory"); //$NON-NLS-1$
   private static final String kLookAndFeelBackgroundColor = Messages.getString("ChartStylesPreviewPanel.LFStandardBackground"); //$NON-NLS-1$
   private static final String kLiveChartBackgroundColor = Messages.getString("ChartStylesPreviewPanel.LiveChartBackground"); //$NON-NLS-1$
   private static final String kHistoricalChartBackgroundColor = Messages.getString("ChartStylesPreviewPanel.HistoricalChartBackground"); //$NON-NLS-1$
   private static final String kOtherBackgroundColor = Messages.getString("ChartStylesPreviewPanel.OtherBackground"); //$NON-NLS-1$
   /**
    * Size used both for each drawn symbol and for each cell's preferred, minimum and maximum
    * dimensions.
    */
   private static int kSymbolSize = 9;

   /**
    * Package-private constructor that puts the two combo boxes above the scrollable style grid and
    * the count label below it.
    */
   ChartStylesPreviewPanel(IGenericServices genericServices) {
      // needed for query methods of ui
      fGenericServices = genericServices;

      // top panel w/ control widgets
      JPanel controlsPanel = new JPanel();

      // chart style factory chooser
      fJCChartStyleFactoryChooser = new JComboBox(new Object[] { kStaticGloballyUniqueJCChartStyleFactory, kDynamicGloballyUniqueJCChartStyleFactory, kLocallyUniqueJCChartStyleFactory, kCustomDynamicGloballyUniqueJCChartStyleFactory });

      // Only SELECTED events are handled, so a change of factory rebuilds the grid once rather
      // than also for the DESELECTED item.
      fJCChartStyleFactoryChooser.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               displayStylesForNamedFactory((String) e.getItem());
            }
         }
      });
      controlsPanel.add(fJCChartStyleFactoryChooser);

      // background color chooser
      fBGColorChooser = new JComboBox(new Object[] {
         kLookAndFeelBackgroundColor, kLiveChartBackgroundColor, kHistoricalChartBackgroundColor, kOtherBackgroundColor });
      // Reselecting the entry that is already selected fires no event, so the color chooser for
      // the Other entry opens only when that entry newly becomes selected.
      fBGColorChooser.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
               setBackgroundColor((String) e.getItem());
            }
         }
      });
      controlsPanel.add(fBGColorChooser);

      // main panel that holds miniature color icons in a JCChartStyle
      fChartStyleDisplayPanel = new JPanel(new GridLayout(0, 40, 5, 5));
      JScrollPane mainScrollPane = new JScrollPane(fChartStyleDisplayPanel);

      // panel to display count of styles
      fStyleCountPanel = new JLabel();
      
      setLayout(new BorderLayout());
      add(controlsPanel, BorderLayout.NORTH);
      add(mainScrollPane, BorderLayout.CENTER);
      add(fStyleCountPanel, BorderLayout.SOUTH);
      
      // The combo boxes select their first entry before the listeners are attached, so no event
      // fires for that initial selection; the static factory's styles are drawn explicitly to
      // match it.
      displayStylesForNamedFactory(kStaticGloballyUniqueJCChartStyleFactory);
   }

   private IGenericServices getGenericServices()
   {
      return fGenericServices;
   }

   /**
    * Maps a background entry name to a color and applies it to the grid and to the cells currently
    * in it.
    */
   private void setBackgroundColor(String backgroundColor) {
      Color bgColor = null;
      if (backgroundColor.equals(kLookAndFeelBackgroundColor)) {
         bgColor = UIManager.getColor("background"); //$NON-NLS-1$
      } else if (backgroundColor.equals(kLiveChartBackgroundColor)) {
         bgColor = Color.white;
      } else if (backgroundColor.equals(kHistoricalChartBackgroundColor)) {
         // Light gray with each RGB component at 230.
         bgColor = new Color(230, 230, 230);
      } else {
         // use color chooser
         bgColor = JColorChooser.showDialog(this, Messages.getString("ChartStylesPreviewPanel.BackgroundColorChooser"), fChartStyleDisplayPanel.getBackground()); //$NON-NLS-1$
      }
      // set background of ChartStyleDisplayPanel and all its children to given color
      fChartStyleDisplayPanel.setBackground(bgColor);
      // Only cells present now are recolored; cells added by a later factory change keep their own
      // default background. If the color chooser is cancelled, showDialog returns null and that
      // null is what gets applied.
      Component[] children = fChartStyleDisplayPanel.getComponents();
      for (int i = 0; i < children.length; i++) {
         children[i].setBackground(bgColor);
      }
   }

   /**
    * Builds the factory matching the given entry name; any name other than the first three falls
    * through to the custom factory and its dialog.
    */
   private void displayStylesForNamedFactory(String factoryName) {
      IJCChartStyleFactory factory;

      if (factoryName.equals(kStaticGloballyUniqueJCChartStyleFactory)) {
         factory = new StaticGloballyUniqueJCChartStyleFactory();
      } else if (factoryName.equals(kLocallyUniqueJCChartStyleFactory)) {
         // The locally unique factory is given a newly created JCChart.
         factory = new LocallyUniqueJCChartStyleFactory(new JCChart());
      } else if (factoryName.equals(kDynamicGloballyUniqueJCChartStyleFactory)) {
         factory = new DynamicGloballyUniqueJCChartStyleFactory();
      } else {
         // prompt user for parameters and use custom dynamic factory
         factory = createCustomDynamicGloballyUniqueJCChartStyleFactory();
      }

      // rebuild display with styles from new factory
      fChartStyleDisplayPanel.removeAll();
      // The first style is kept as the marker that the factory has gone through its whole cycle.
      JCChartStyle firstStyle = factory.IJCChartStyleFactory_getNewUniqueStyle();
      int styleCount = 1;
      fChartStyleDisplayPanel.add(new JCChartStylePanel(firstStyle));
      // Keeps requesting styles until one matches the first by symbol color and shape, so the loop
      // ends only if the factory eventually repeats that style; for a factory yielding A, B, C, A
      // the grid shows A, B, C and the count is 3.
      for (JCChartStyle nextStyle = factory.IJCChartStyleFactory_getNewUniqueStyle(); !stylesEqual(nextStyle, firstStyle); nextStyle = factory.IJCChartStyleFactory_getNewUniqueStyle()) {
         styleCount++;
         fChartStyleDisplayPanel.add(new JCChartStylePanel(nextStyle));
      }
      // styleCount includes the first style.
      fStyleCountPanel.setText(Messages.getString("ChartStylesPreviewPanel.StyleCount", Integer.valueOf(styleCount))); //$NON-NLS-1$
   }

   /**
    * Shows the parameters dialog, then builds a DynamicGloballyUniqueJCChartStyleFactory from the
    * hue count and the brightness and saturation lists read back from its fields.
    */
   private IJCChartStyleFactory createCustomDynamicGloballyUniqueJCChartStyleFactory() {
      DynamicGloballyUniqueParametersDialog dialog = new DynamicGloballyUniqueParametersDialog();      
      dialog.packAndShow();
      return new DynamicGloballyUniqueJCChartStyleFactory(dialog.getNumHues(), dialog.getBrightnesses(), dialog.getSaturations());
   }

   /**
    * Three labelled text fields and an OK button; the field contents are parsed only when the
    * getters are called, not when OK is pressed.
    */
   private class DynamicGloballyUniqueParametersDialog extends AGenericModalDialog {
      private JTextField fNumHuesTextField;
      private JTextField fBrightnessesTextField;
      private JTextField fSaturationsTextField;

      public DynamicGloballyUniqueParametersDialog() {
         super(ChartStylesPreviewPanel.this.getGenericServices(), ChartStylesPreviewPanel.this);
         JPanel contentPane = new JPanel(new GridLayout(3, 2));
         fNumHuesTextField = new JTextField(10);
         fBrightnessesTextField = new JTextField(20);
         fSaturationsTextField = new JTextField(20);
         contentPane.add(new JLabel(Messages.getString("ChartStylesPreviewPanel.NumHuesLabel"))); //$NON-NLS-1$
         contentPane.add(fNumHuesTextField);
         contentPane.add(new JLabel(Messages.getString("ChartStylesPreviewPanel.BrightnessLabel"))); //$NON-NLS-1$
         contentPane.add(fBrightnessesTextField);
         contentPane.add(new JLabel(Messages.getString("ChartStylesPreviewPanel.SaturationsLabel"))); //$NON-NLS-1$
         contentPane.add(fSaturationsTextField);
         JButton okButton = new JButton(Messages.getString("ChartStylesPreviewPanel.OKButton")); //$NON-NLS-1$
         WilyUIUtilities.setActionForButton(getAcceptAction(), okButton);
         contentPane.add(okButton);
         setContentPane(contentPane);
      }

      public int getNumHues() {
         // Parses the field as a decimal integer; empty or non-numeric text throws
         // NumberFormatException.
         return new Integer(fNumHuesTextField.getText()).intValue();
      }

      public float[] getBrightnesses() {
         return getFloatsFromTextField(fBrightnessesTextField);
      }

      public float[] getSaturations() {
         return getFloatsFromTextField(fSaturationsTextField);
      }

      /**
       * Splits the text on whitespace and parses each token as a float, so 0.5 0.75 1 gives {0.5f,
       * 0.75f, 1.0f}; empty text yields an empty array and a non-numeric token throws
       * NumberFormatException.
       */
      private float[] getFloatsFromTextField(JTextField textField) {
         StringTokenizer brightnessesTokenizer = new StringTokenizer(textField.getText());
         float[] floats = new float[brightnessesTokenizer.countTokens()];
         for (int i = 0; i < floats.length; i++) {
            floats[i] = new Float(brightnessesTokenizer.nextToken()).floatValue();
         }
         return floats;
      }
   }

   /** Panel for displaying symbol style information for a single JCChartStyle */
   private class JCChartStylePanel extends JPanel {

      private static final long serialVersionUID = -8214791008563094144L;
      private JCSymbolStyle fSymbolStyle;

      public JCChartStylePanel(JCChartStyle chartStyle) {
         // Keeps only the symbol style; nothing else from the chart style is used for drawing.
         fSymbolStyle = chartStyle.getSymbolStyle();
      }

      protected void paintComponent(Graphics g) {
         // paints symbol centered in panel
         fSymbolStyle.draw(g, getSize().height / 2, getSize().width / 2, kSymbolSize, false);
      }

      // these all set min/preferred/max size to kSymbolSize, so that size of symbol doesn't
      // change when overall size of layout manager is modified
      public Dimension getMinimumSize() {
         return getPreferredSize();
      }

      public Dimension getPreferredSize() {
         return new Dimension(kSymbolSize, kSymbolSize);

      }

      public Dimension getMaximumSize() {
         return getPreferredSize();
      }
   }

   /**
    * Two styles count as equal when their symbol colors match by equals and their shapes match by
    * ==; all other style attributes are ignored.
    */
   private static boolean stylesEqual(JCChartStyle chartStyle1, JCChartStyle chartStyle2) {
      JCSymbolStyle symbolStyle1 = chartStyle1.getSymbolStyle();
      JCSymbolStyle symbolStyle2 = chartStyle2.getSymbolStyle();
      if (symbolStyle1.getColor().equals(symbolStyle2.getColor()) &&
               symbolStyle1.getShape() == symbolStyle2.getShape()) {
         return true;
      } else {
         return false;
      }
   }
}
