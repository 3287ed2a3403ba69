/*
 * Modal dialog listing the per-component details of one clamp on one collector, with a Go To
 * Metric action for the selected row. The constructor builds two cards. The content card holds a
 * title, a grid sorted on the time column and the buttons. The message card is shown when an
 * update leaves no rows. activeClampsUpdated replaces the grid data, switches cards and restores a
 * selection while the selection listener is detached. Otherwise that listener keeps Go To Metric
 * enabled only while a row is selected. Both buttons close the dialog through accept, and
 * getProduction yields null.
 */
package com.dorratra.introscope.console.thornhill.ui.activefeedback;

import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.MetricPathNotFoundException;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.WilyJDialog;
import com.dorratra.ui.swing.grid.Grid;
import com.dorratra.ui.swing.grid.GridColumnFormatter;
import com.dorratra.ui.swing.grid.GridColumnSpecification;
import com.dorratra.ui.swing.table.TableSorter_v2;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ViewClampDetailsDialog extends AValidatableProducingModalDialog<ClampData>implements IClampsUpdateListener
{
   private FeedbackUserInterface fUserInterface;
   private Component             fParentComponent;
   private List<ClampData>       fClampData;
   private JPanel                fContentPanel;
   private JPanel                fSouthPanel;
   private JPanel                fNorthPanel;
   private JPanel                fCenterPanel;
   private JPanel                fMainPanel;
   private JPanel                fMessagePanel;
   private JPanel                fMessageNorthPanel;
   private JPanel                fMessageSouthPanel;
   private CardLayout            fMainLayout;
   private Grid<ClampData>       fClampsGrid;
   private JButton               fGoToButton;
   private ListSelectionListener fListSelectionListener;
   /**
    * Fixed at construction from the first entry of the initial list; later updates do not change
    * it.
    */
   private String                fBaseComponentName;
   private String                fClampName;

   /**
    * clampData must hold at least one entry. The first entry is read here and in both panel
    * builders, so an empty list throws IndexOutOfBoundsException. The grid starts filled with the
    * list exactly as given.
    */
   public ViewClampDetailsDialog(FeedbackUserInterface uiServices,
         Component parentComponent, List<ClampData> clampData)
   {
      super(uiServices.getGenericServices(), parentComponent, Messages
            .getString("ViewClampDetailsDialog.title"),
            Dialog.ModalityType.DOCUMENT_MODAL);

      fUserInterface = uiServices;
      fParentComponent = parentComponent;
      fClampData = clampData;
      fClampName = fClampData.get(0).getClampName();
      fBaseComponentName = fClampData.get(0).getComponentName();

      initUI();
      fClampsGrid.setData(fClampData);
   }

   /**
    * Initialize the UI
    */
   private void initUI()
   {
      // Setting Contents in the main dialog
      // Panels with different Layouts
      fSouthPanel = createSouthPanel();
      // Built after the south panel and before the selection listener is attached, because it
      // creates fClampsGrid, which the listener and the constructor's setData need.
      fCenterPanel = createCenterPanel();

      // The CardLayout holds both views in one panel, so activeClampsUpdated can switch between
      // them without rebuilding any components.
      fMainPanel = new JPanel(new CardLayout());
      fMessagePanel = new JPanel(new GridBagLayout());
      fMessageNorthPanel = createMessageNorthPanel();
      fMessageSouthPanel = createMessageSouthPanel();

      fMessagePanel.add(fMessageNorthPanel, new GridBagConstraints(0, 0, 1, 1,
            1.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
      // A 210-pixel top inset separates the no-results text from the buttons below it.
      fMessagePanel.add(fMessageSouthPanel, new GridBagConstraints(0, 1, 1, 1,
            1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(210, 1, 0, 0), 0, 0));

      fContentPanel = new JPanel(new GridBagLayout());
      fContentPanel.add(fCenterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

      fContentPanel.add(fSouthPanel, new GridBagConstraints(0, 1, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(1, 1, 1, 1), 0, 0));

      fMainPanel.add("messagePanel", fMessagePanel);
      fMainPanel.add("contentPanel", fContentPanel);

      setContentPane(fMainPanel);
      fMainLayout = ((CardLayout) fMainPanel.getLayout());

      fMainLayout.show(fMainPanel, "contentPanel");

      // pack sizes the dialog to the larger of the two cards. Then 50 pixels are added to each
      // dimension, so a 420 by 300 preferred size becomes 470 by 350.
      pack();

      Dimension prefSize = getPreferredSize();
      setSize(new Dimension(prefSize.width + 50, prefSize.height + 50));

      fListSelectionListener = new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            resetGoToMetricEnabledState();
         }
      };

      // Every selection change, including those caused by setData, re-evaluates whether Go To
      // Metric is enabled.
      fClampsGrid.addListSelectionListener(fListSelectionListener);
   }

   /**
    * Creates the message north panel for when there are no more results to
    * display.
    */
   private JPanel createMessageNorthPanel()
   {

      // Builds "<clamp name> <On text> <component name> <NotActive text>" from the first entry and
      // two message keys.
      String messageText = new StringBuilder().append(
            fClampData.get(0).getClampName()).append(" ").append(
            Messages.getString("ViewClampDetails.On")).append(" ").append(
            fClampData.get(0).getComponentName()).append(" ").append(
            Messages.getString("ViewClampDetails.NotActive")).toString();
      fMessageNorthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 5));
      JLabel textLabel = new JLabel(messageText, SwingConstants.LEFT);
      Font labelFont = new Font("SansSerif", Font.BOLD, 12);
      textLabel.setFont(labelFont);
      if (!AccessibilityUtils.isVpatStyle())
      {

         textLabel.setFont(labelFont);
      }
      fMessageNorthPanel.add(textLabel);
      return fMessageNorthPanel;

   }

   /**
    * Creates the southern panel with the GoToMetric and Close buttons.
    */
   private JPanel createSouthPanel()
   {
      // Creating Buttons and panel and assinging listeners
      JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 5));
      fGoToButton = new JButton(Messages
            .getString("ViewClampDetails.GoToMetric"));
      fGoToButton.setEnabled(false); // disabled by default since no rows are
      // selected
      JButton close = new JButton(Messages.getString("ViewClampDetails.Close"));
      southPanel.add(fGoToButton);
      southPanel.add(close);

      fGoToButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            try
            {
               // The dialog is accepted before the jump, so the metric view opens after the dialog
               // is gone. If the jump throws, the message is logged at debug level and an error
               // box opens over the parent component.
               closeDialog();
               jumpToHyperlink();
            }
            catch (Exception exc)
            {
               fUserInterface
                     .getGenericServices()
                     .IGenericServices_getModuleFeedback()
                     .debug(
                           new StringBuilder()
                                 .append(
                                       Messages
                                             .getString("ViewClampDetails.MetricPathErrorLog"))
                                 .append(exc.getMessage()).toString());
               showErrorMessage(Messages
                     .getString("ViewClampDetails.MetricPathError"));
                     
            }

         }
      });

      close.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            closeDialog();
         }
      });
      return southPanel;
   }

   /**
    * Creates the southern panel of the message view, shown when there are no
    * more results to display.
    */
   private JPanel createMessageSouthPanel()
   {
      fMessageSouthPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 5));
      // In the message view, Go To Metric stays disabled and has no action because there is no row
      // to jump to, so only Close does anything there.
      JButton go = new JButton(Messages.getString("ViewClampDetails.GoToMetric"));
      go.setEnabled(false);
      JButton close = new JButton(Messages.getString("ViewClampDetails.Close"));
      fMessageSouthPanel.add(go);
      fMessageSouthPanel.add(close);

      close.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            closeDialog();
         }
      });
      return fMessageSouthPanel;
   }

   /**
    * Closes the dialog from ViewClampDetails
    */
   private void closeDialog()
   {
      // Both Close buttons and Go To Metric end the dialog through accept.
      accept();

   }

   private void showErrorMessage(String message)
   {
      String title = Messages
            .getString("ViewClampDetails.DialogName");
      String[] options =
      { Messages.getString("ViewClampDetails.OK") };
      // The error box offers a single OK option, which is also the default.
      WilyJDialog.showOptionDialog(fUserInterface.getGenericServices(),
            fParentComponent, message, title, JOptionPane.DEFAULT_OPTION,
            JOptionPane.ERROR_MESSAGE, WilyUIUtilities
                  .getStandardErrorIcon(), options, Messages.getString("ViewClampDetails.OK"),
            JOptionPane.INFORMATION_MESSAGE);
   }
   
   private JPanel createCenterPanel()
   {
      new JPanel(new BorderLayout());

      // //////Building up Columns and Grid Specification
      GridColumnFormatter timeFormatter = new GridColumnFormatter()
      {
         // Hours have no leading zero and are followed by month, day and a two-digit year. A null
         // time shows as an empty cell.
         DateFormat formatter = new SimpleDateFormat("H:mm:ss MM/dd/yy");

         public Object format(Object value)
         {
            if (value == null) return "";
            return formatter.format((Date) value);
         }
      };

      // Each column reads its cell value through the ClampData getter named in its specification.
      // The fourth column is the time column, shown through timeFormatter.
      GridColumnSpecification[] colSpecs =
      {
            new GridColumnSpecification(Messages
                  .getString("ViewClampDetails.AffectedComponentName"),
                  "getSourceComponent", false, null,
                  GridColumnSpecification.HorizontalAlignment.CENTER, 70),

            new GridColumnSpecification(Messages
                  .getString("ViewClampDetails.Threshold"), "getThreshold",
                  false, null, GridColumnSpecification.HorizontalAlignment.RIGHT,
                  30),

            new GridColumnSpecification(Messages
                  .getString("ViewClampDetails.CurrentValue"),
                  "getCurrentValue", false, null,
                  GridColumnSpecification.HorizontalAlignment.RIGHT, 30),

            new GridColumnSpecification(Messages
                  .getString("ViewClampDetails.Time"),
                  "getLatestClampedTime", false, timeFormatter,
                  GridColumnSpecification.HorizontalAlignment.LEFT, 100) };

      fClampsGrid = new Grid<ClampData>("", colSpecs, true);

      fClampsGrid.setPreferredSize(new Dimension(400, 200));

      JPanel gridPanel = new JPanel();
      gridPanel.setLayout(new GridBagLayout());

      String clampName = new StringBuilder().append(
            fClampData.get(0).getClampName()).append(" ").append(
            Messages.getString("ViewClampDetails.On")).append(" ").append(
            fClampData.get(0).getComponentName()).toString();
      JLabel clampNameLabel = new JLabel(clampName, SwingConstants.LEFT);
      Font labelFont = new Font("SansSerif", Font.BOLD, 12);
      if (!AccessibilityUtils.isVpatStyle()) clampNameLabel.setFont(labelFont);

      gridPanel.add(clampNameLabel, new GridBagConstraints(0, 0, 1, 1, 1.0,
            0.0, GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
            new Insets(1, 6, 1, 6), 0, 0));

      gridPanel.add(fClampsGrid, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(1, 6, 1, 6), 0, 0));

      // The grid's table model is a TableSorter_v2. Sorting on column index 3, the time column,
      // with false as the direction flag sets the initial row order. View rows and model rows can
      // therefore differ, and activeClampsUpdated maps between them.
      TableSorter_v2 sorter = (TableSorter_v2) fClampsGrid.getTable().getModel();
      sorter.sortByColumn(3, false);

      return gridPanel;
   }

   /**
    * Jump to the metric chart.
    */
   private void jumpToHyperlink() throws ConstructNotFoundException,
         MetricPathNotFoundException, BadlyFormedNameException,
         MetricNotFoundException
   {
      // Uses the selected row. The button that calls this is enabled only while the grid has a
      // selection.
      ClampData clampData = fClampsGrid.getSelectedItem();

      IUserInterfaceServices uiServices = fUserInterface
            .getThornhillUserInterface();

      ClampDataUtil util = new ClampDataUtil();
      util.jumpToMetric(clampData, uiServices);
   }

   /**
    * This dialog produces no value, so callers reading its production get null.
    */
   public ClampData getProduction()
   {
      return null;
   }

   private void resetGoToMetricEnabledState()
   {
      if (fClampsGrid.hasSelectedItems())
      {
         fGoToButton.setEnabled(true);
      }
      else
      {
         fGoToButton.setEnabled(false);
      }
   }

   public void activeClampsUpdated(ClampData[] clampData)
   {
      // detach the selection listener while the data is replaced; the
      // current selection is restored afterwards
      fClampsGrid.removeListSelectionListener(fListSelectionListener);
      // Captured before the data is replaced, so the same clamp can be looked up in the new list.
      ClampData selectedData = fClampsGrid.getSelectedItem();

      int selectedIndex = 0;
      int viewIndex = -1;

      // A null array is treated as empty, which switches the dialog to the message card.
      if (clampData == null)
      {
         clampData = new ClampData[0];
      }

      List<ClampData> clampDataList = new ArrayList<ClampData>();
      clampDataList.addAll(Arrays.asList(clampData));

      if (clampDataList.size() == 0)
      {
         fMainLayout.show(fMainPanel, "messagePanel");
      }
      else
      {
         fMainLayout.show(fMainPanel, "contentPanel");
      }

      fClampsGrid.setData(clampDataList);

      if (selectedData != null)
      {
         // indexOf relies on ClampData.equals, so a new object that compares equal to the old
         // selection is selected again.
         selectedIndex = clampDataList.indexOf(selectedData);
         // If the old selection is gone but rows remain, the first view row is chosen directly
         // with no mapping. If the list is empty, selectedIndex stays -1 and nothing is selected.
         if (selectedIndex == -1 && clampDataList.size() > 0)
         {
            selectedIndex = 0;
            viewIndex = 0;
         }
      }

      // With no previous selection, selectedIndex stays 0 and viewIndex stays -1. Model row 0 is
      // then mapped through the sorter, for example to view row 3 if the time sort placed it
      // fourth, and that row is selected.
      if (selectedIndex != -1)
      {
         try
         {
            if (viewIndex == 0)
            {
               // selectedIndex was set to 0. viewIndex already == 0 and
               // we do not need to do a mapping
            }
            else
            {
               // Converts the model index into the sorted view's row index, because setSelectedRow
               // is given view rows.
               viewIndex = ((TableSorter_v2) fClampsGrid.getTable()
                     .getModel()).viewIndex(selectedIndex);
            }
         }
         catch (Exception ex)
         {
            // fall back to the first row
            viewIndex = 0;
         }

         fClampsGrid.getTable().setSelectedRow(viewIndex);
      }
      // Reattached only after the new selection is set. The Go To Metric button state is then
      // recomputed once for the new selection.
      fClampsGrid.addListSelectionListener(fListSelectionListener);
      resetGoToMetricEnabledState();
   }

   public String getClampName()
   {
      return fClampName;
   }

   public String getBaseComponentName()
   {
      return fBaseComponentName;
   }
}
