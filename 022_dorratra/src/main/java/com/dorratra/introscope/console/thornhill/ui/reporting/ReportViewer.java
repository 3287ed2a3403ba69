/*
 * Extends the JasperReports viewer with a remembered fit-page setting, an accessible name and
 * focus border on its report scroll pane, focus recovery for the page navigation buttons, and its
 * own save exporters and zoom levels. The fitPage field is set by the fit-page toggle or by
 * setFitPageSelected, and loadReport writes it back to the toggle, so the choice carries over from
 * one report to the next. reloadReport shows a new report, or clears the view when given null.
 */
package com.dorratra.introscope.console.thornhill.ui.reporting;

import com.dorratra.reporting.common.SaveContributor;
import com.dorratra.ui.vpat.AccessibilityUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JRViewer;

/**
 * ReportViewer - the component containing toolbar controls
 * and the Report viewing window that allows zooming in, going
 * to different pages, etc.
 **/
public class ReportViewer extends JRViewer {
   private static final long serialVersionUID = 1L;
   private boolean fitPage;

   public ReportViewer(JasperPrint jrPrint) {
      super(jrPrint, Locale.getDefault());
      getClass().getResourceAsStream("BlankPage.jrprint");

      btnFitPage.addChangeListener(new ChangeListener() {
         @Override
         public void stateChanged(ChangeEvent e) {
            // Mirror the toggle so a later loadReport can restore it.
            fitPage = btnFitPage.isSelected();
         }
      });
   
      // set up the accessibility
      JScrollPane aScrollPane = findScrollPane();
      if (aScrollPane != null) {
         AccessibilityUtils.setAccessibleName(aScrollPane, "Report.Panel.Title");
         AccessibilityUtils.setWilyOnFocusBorder(aScrollPane);
      }

      // insert the button focus handlers
      ButtonFocusHandler aFocusFixer = new ButtonFocusHandler();
      // Each handler goes just ahead of the button's current last listener; insertActionListener
      // explains why that order matters.
      insertActionListener(btnNext, aFocusFixer);
      insertActionListener(btnPrevious, aFocusFixer);
      insertActionListener(btnLast, aFocusFixer);
      insertActionListener(btnFirst, aFocusFixer);
   }

   protected void initSaveContributors() {
      List<SaveContributor> supportedSavers = SaveContributor.getSupportedExporters(false);
      for (SaveContributor saver : supportedSavers) {
         addSaveContributor(saver); 
      }
   }

   @Override
   protected void loadReport(JasperPrint report) {
      // A null report clears the toggle without touching fitPage, so the remembered value comes
      // back with the next real report.
      if (report == null) {
         btnFitPage.setSelected(false);
      } else {
         btnFitPage.setSelected(fitPage);
      }
      super.loadReport(report);
      btnReload.setVisible(false);
   }


   public void reloadReport(JasperPrint jrPrint) {
      boolean showingAReport = (jrPrint != null);
      if(!showingAReport)
         loadReport((JasperPrint)null);
      else
      {
         loadReport ( jrPrint );
      }
      refreshPage();
   }

   /**
    * Entries in zooms are percentages (the viewer's MIN_ZOOM and MAX_ZOOM bounds are its own,
    * final in JasperReports 5.6).
    */
   protected void setZooms()
   {
      // Ten ascending percentages, 25 to 250, where 100 is unscaled.
      zooms = new int[]{ 25, 35, 50, 75, 100, 125, 150, 175, 200, 250 };
   }

   public void setFitPageSelected(boolean selected) {
      // Only stores the value; the toggle changes at the next loadReport.
      fitPage = selected;
   }

   public void doSaveAction() {
      btnSave.doClick();
   }

   
   private class ButtonFocusHandler implements ActionListener
   {

      public void actionPerformed(ActionEvent evt)
      {
         // If the click left the clicked button disabled, Next or Last passes focus to Previous,
         // and First or Previous passes it to Next, so keyboard focus stays on a usable control.
         JButton srcButton = (JButton)evt.getSource();
         boolean focusOk = srcButton.isEnabled();
         if(!focusOk)
         {
            if(srcButton == btnNext || srcButton == btnLast)
                  btnPrevious.requestFocusInWindow();
            else
                  btnNext.requestFocusInWindow();
         }
      }

   };

   private JScrollPane findScrollPane() {
      // Searches one level down only: the first JScrollPane directly inside a child JPanel with a
      // BorderLayout is returned, and null means the caller skips the accessibility setup.
      Component[] components = this.getComponents();
      for (int i = 0; i < components.length; i++) {
         if (components[i] instanceof JPanel) {
            if (((JPanel)components[i]).getLayout() instanceof BorderLayout) {
               Component[] panelComponents = ((JPanel)components[i]).getComponents();
               for (int j = 0; j < panelComponents.length; j++) {
                  if (panelComponents[j] instanceof JScrollPane) {
                     return (JScrollPane)panelComponents[j];
                  }
               }
            }
         }
      }
      return null;
   }

   // add a new action listener just before the button's last
   // registered listener.
   private void insertActionListener(JButton btn, ActionListener listener) {
      // Swing notifies action listeners starting from the most recently added, so re-adding the
      // old last listener after the new one lets the original handler run first and the focus
      // handler see its result; with no listeners the new one is simply added.
      int count = btn.getActionListeners().length;
      ActionListener lastListener = null;
      if (count > 0) {
         // get the last action listener
         lastListener = btn.getActionListeners()[count-1];
         // remove it before adding the new one.
         btn.removeActionListener(lastListener);
      }
      // add the new one.
      btn.addActionListener(listener);
      if (lastListener != null) {
         // add the last one back in.
         btn.addActionListener(lastListener);
      }
   }
}
