/*
 * Shows seven day-of-week checkboxes and converts between their state and the day-of-week string
 * of a weekly Schedule. getModel writes the checked days as comma-separated three-letter codes,
 * ordered Sunday to Saturday. setModel clears every box and then re-checks the days it parses from
 * the model's string. getSelectedDays is shared by getModel and by a hidden validator component
 * placed in the checkbox grid. That validator rejects the panel when no day is checked, but only
 * while it is on screen.
 */
package com.dorratra.introscope.console.thornhill.ui.schedule;

import com.dorratra.introscope.console.thornhill.ui.util.IEditorPanel;
import com.dorratra.introscope.spec.server.descriptor.schema.Schedule;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationInvalidContentFormatException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This panel allows a user to define a weekly schedule.
 */
public class WeeklyScheduleEditorPanel extends JPanel implements IEditorPanel<Schedule> {

   private static final long serialVersionUID = 1L;
   
   private static DateFormatSymbols sDateFormatSymbols = new DateFormatSymbols();
   /**
    * The labels come from the default locale at class-load time, and indexes 1 to 7 follow
    * Calendar's SUNDAY to SATURDAY order, which the checkbox setup below depends on.
    */
   private static String sDaysOfWeek[] = sDateFormatSymbols.getWeekdays(); //start at index 1
   
   private JCheckBox fSunCheckBox;
   private JCheckBox fMonCheckBox;
   private JCheckBox fTueCheckBox;
   private JCheckBox fWedCheckBox;
   private JCheckBox fThuCheckBox;
   private JCheckBox fFriCheckBox;
   private JCheckBox fSatCheckBox;
   
   /**
    * Constructs an instance.
    */
   public WeeklyScheduleEditorPanel() {
      initUI();
   }
      
   private void initUI() {
      
      setLayout(new GridBagLayout());
      
      JPanel daysOfWeekPanel = configureDaysOfWeekPanel();
      
      add(new JLabel(Messages.getString("WeeklyScheduleEditorPanel.Recur")), 
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
      add(daysOfWeekPanel, 
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 3, 3), 0, 0));
      
   }
      
   private JPanel configureDaysOfWeekPanel() {
      // Two rows of four give eight cells: the seven checkboxes plus the validator component in
      // the last cell.
      JPanel panel = new JPanel(new GridLayout(2, 4));
      
      fSunCheckBox = new JCheckBox(sDaysOfWeek[1]);
      panel.add(fSunCheckBox);
      
      fMonCheckBox = new JCheckBox(sDaysOfWeek[2]);
      panel.add(fMonCheckBox);
      
      fTueCheckBox = new JCheckBox(sDaysOfWeek[3]);
      panel.add(fTueCheckBox);
      
      fWedCheckBox = new JCheckBox(sDaysOfWeek[4]);
      panel.add(fWedCheckBox);
      
      fThuCheckBox = new JCheckBox(sDaysOfWeek[5]);
      panel.add(fThuCheckBox);
      
      fFriCheckBox = new JCheckBox(sDaysOfWeek[6]);
      panel.add(fFriCheckBox);
      
      fSatCheckBox = new JCheckBox(sDaysOfWeek[7]);
      panel.add(fSatCheckBox);
      
      // It must sit in the displayed component tree, because its check runs only while isShowing()
      // is true. It reads the checkboxes through the enclosing panel.
      panel.add(new CheckBoxValidator()); //this shouldn't be used in any kind of layout...
      
      return panel;
   }

   // (non-Javadoc)
   // @see com.dorratra.introscope.console.thornhill.ui.util.IEditorPanel#getModel()
   public Schedule getModel() {
      Schedule model = new Schedule(Schedule.ScheduleType.WEEKLY);
      
      // The day-of-month field gets the fixed value "?" and the day-of-week field carries the
      // selection.
      model.setDayOfMonth("?");
      
      StringBuffer buffer = new StringBuffer();
      String[] days = getSelectedDays(); 
      for(int i = 0; i < days.length; i++) {
         buffer.append(days[i]).append(",");
      }
      String dayOfWeek = buffer.toString();
      // Strips the trailing comma from the join. For example, Monday and Friday give "MON,FRI,"
      // and then "MON,FRI". With nothing checked the string stays empty and is stored as is.
      if (dayOfWeek.length() > 0 && dayOfWeek.charAt(dayOfWeek.length() - 1) == ',') {
         dayOfWeek = dayOfWeek.substring(0, dayOfWeek.length() - 1);
      }
      model.setDayOfWeek(dayOfWeek);
      
      return model;
   }

   // (non-Javadoc)
   // @see com.dorratra.introscope.console.thornhill.ui.util.IEditorPanel#setModel(java.lang.Object)
   public void setModel(Schedule model) {
      
      //start from scratch
      fSunCheckBox.setSelected(false);
      fMonCheckBox.setSelected(false);
      fTueCheckBox.setSelected(false);
      fWedCheckBox.setSelected(false);
      fThuCheckBox.setSelected(false);
      fFriCheckBox.setSelected(false);
      fSatCheckBox.setSelected(false);
      
      // Because the boxes were cleared first, a null or non-weekly model leaves every day
      // unchecked.
      if(model == null || model.getType() != Schedule.ScheduleType.WEEKLY) {
         return;
      }
      
      String dayOfWeek = model.getDayOfWeek();
      if(dayOfWeek == null || dayOfWeek.trim().length() <= 0) {
         return;
      }
      
      // Upper-casing lets "mon" match. Tokens are not trimmed one by one, so "MON, FRI" yields "
      // FRI", which matches no day. Unknown tokens are skipped and repeats just re-check a box;
      // for example "sun,3" checks Sunday and Tuesday.
      String expr = dayOfWeek.trim().toUpperCase();
      StringTokenizer tokenizer = new StringTokenizer(expr, ",");
      while(tokenizer.hasMoreTokens()) {
         String token = tokenizer.nextToken();
         if(token.equals("SUN") || token.equals("1")) {
            fSunCheckBox.setSelected(true);
         } else if(token.equals("MON") || token.equals("2")) {
            fMonCheckBox.setSelected(true);
         } else if(token.equals("TUE") || token.equals("3")) {
            fTueCheckBox.setSelected(true);
         } else if(token.equals("WED") || token.equals("4")) {
            fWedCheckBox.setSelected(true);
         } else if(token.equals("THU") || token.equals("5")) {
            fThuCheckBox.setSelected(true);
         } else if(token.equals("FRI") || token.equals("6")) {
            fFriCheckBox.setSelected(true);
         } else if(token.equals("SAT") || token.equals("7")) {
            fSatCheckBox.setSelected(true);
         }
      }      
   }
   
   /**
    * Order is fixed from Sunday to Saturday, whatever order the boxes were clicked in. An empty
    * array means no day is checked.
    */
   private String[] getSelectedDays() {
      //each day of the week is represented as a string in the form of "SUN" or "MON"
      
      ArrayList<String> daysList = new ArrayList<String>();
      String[] days;
      int count = 0;
      
      if(fSunCheckBox.isSelected()) {
         daysList.add("SUN");
         count++;
      }
      if(fMonCheckBox.isSelected()) {
         daysList.add("MON");
         count++;
      }
      if(fTueCheckBox.isSelected()) {
         daysList.add("TUE");
         count++;
      }
      if(fWedCheckBox.isSelected()) {
         daysList.add("WED");
         count++;
      }
      if(fThuCheckBox.isSelected()) {
         daysList.add("THU");
         count++;
      }
      if(fFriCheckBox.isSelected()) {
         daysList.add("FRI");
         count++;
      }
      if(fSatCheckBox.isSelected()) {
         daysList.add("SAT");
         count++;
      }
            
      days = new String[daysList.size()];
      days = daysList.toArray(days);
      
      return days;
   }

   /**
    * Satisfies IValidatable so that the day selection can be checked as an invisible child of the
    * checkbox grid.
    */
   private class CheckBoxValidator extends JComponent implements IValidatable {
      private static final long serialVersionUID = 1L;

      public void IValidatable_validate() throws ValidationException {
         IValidatable_validate(0);
      }

      public void IValidatable_validate(int validationConstraintFlags) throws ValidationException {
         // While the panel is not on screen the check passes whatever is selected.
         if(isShowing()) {
            if(getSelectedDays().length < 1) {
               throw new ValidationInvalidContentFormatException(Messages.getString("WeeklyScheduleEditorPanel.CheckBoxValidationMessage"));
            }
         }
      }
   }
}
