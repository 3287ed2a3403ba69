/*
 * Shows a modal dialog that edits a dashboard's size, its snap-to-grid size and an option to clear
 * previous lens settings, and exchanges these values as a DashboardState. The static
 * getSetDashboardPropertiesAction wraps a factory that builds a new dialog into a
 * ProducingModalDialogAction. setConsumable loads the incoming state into three inner panels, and
 * getProduction builds a new state from them. Pressing OK validates the size and snap-to-grid
 * panels together, and the snap-to-grid check reads the size panel's text fields to keep the grid
 * smaller than the dashboard. A grid of 1 by 1 stands for snapping turned off.
 */
package com.dorratra.introscope.console.thornhill.ui.dashboard.editor;

import com.dorratra.introscope.spec.server.DashboardState;
import com.dorratra.properties.KCoreCommonStringsKeys;
import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.KWilyUserInterfaceConstants;
import com.dorratra.ui.WilyIntegerTextField;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.ui.action.IExtendedAction;
import com.dorratra.ui.action.ProducingModalDialogAction;
import com.dorratra.ui.swing.AValidatableProducingModalDialog;
import com.dorratra.ui.swing.ExtendedJCheckBox;
import com.dorratra.ui.swing.ExtendedJPanel;
import com.dorratra.ui.swing.layout.SimpleVerticalLayout;
import com.dorratra.ui.swing.layout.TitleComponentPair;
import com.dorratra.ui.swing.layout.TitleComponentPairsPanelFactory;
import com.dorratra.util.IObjectFactory;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.util.validate.IValidatable;
import com.dorratra.util.validate.KValidationConstants;
import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationUIUtilities;
import com.dorratra.wilyassert.Assertion;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class DashboardPropertiesDialog extends AValidatableProducingModalDialog implements KCoreCommonStringsKeys,
      KWilyUserInterfaceConstants, KValidationConstants

   {
   /**
    * Used as the titled border of the size panel, so it must be set before initUI runs, which the
    * constructor ensures.
    */
   private String fPrompt;
   private ChooseDimensionPanel fChooseDimensionPanel;
   private SnapToGridPanel fGridDimensionPanel;
   private LensSettingsPanel fLensSettingsPanel;

   /**
    * These values are the choices in the grid-size combo box. Its selected item is cast to Integer
    * when read, so only Integer values belong in the list below.
    */
   private static final Integer kGridSnapSize1 = new Integer(5);
   private static final Integer kGridSnapSize2 = new Integer(10);
   private static final Integer kGridSnapSize3 = new Integer(20);
   private static final Integer kGridSnapSize4 = new Integer(50);
   private static final Integer kGridSnapSize5 = new Integer(100);
   /**
    * Selected at start and whenever an incoming grid width of 1 or less turns snapping off.
    */
   private static final Integer kDefaultGridSnapSize = kGridSnapSize2;
   private static Integer[] kGridSnapSizeIntegerList = {kGridSnapSize1, kGridSnapSize2, kGridSnapSize3, kGridSnapSize4,
         kGridSnapSize5};

   public DashboardPropertiesDialog(IGenericServices genericServices, Component parentComponent,
         String localizedTitle, String prompt)
      {
      super(genericServices, parentComponent, localizedTitle);
      fPrompt = prompt;
      initUI();
      }

   /**
    * Copies a state into the panels. Width and height go to the size panel. The grid point's x is
    * passed as the width the snap panel reads, and its y is not used there. A null grid leaves the
    * snap panel as initUI set it.
    */
   private void setDashboardProperties(DashboardState state)
      {
      fChooseDimensionPanel.setDimension(new Dimension(state.getWidth(), state.getHeight()));
      if (state.getGrid() != null)
         {
         fGridDimensionPanel.setDimension(new Dimension(state.getGrid().x, state.getGrid().y));
         }
      fLensSettingsPanel.setClearAgentSpecifier(state.isClearAgentSpecifier());
      }

   /**
    * Stacks the size, snap-to-grid and lens panels vertically, followed by a button row.
    */
   private void initUI()
      {
      setResizable(false);
      JPanel contentPane = new JPanel();
      setContentPane(contentPane);

      contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
      contentPane.setBorder(kStandardEmptyBorder);

      fChooseDimensionPanel = new ChooseDimensionPanel();
      fChooseDimensionPanel.setBorder(BorderFactory.createTitledBorder(fPrompt));
      contentPane.add(fChooseDimensionPanel);

      fGridDimensionPanel = new SnapToGridPanel();
      fGridDimensionPanel.setBorder(BorderFactory.createTitledBorder(getStringLocalizer().IStringLocalizer_getLocalizedString(
            "SnapToGridPanelLabel")));
      contentPane.add(fGridDimensionPanel);

      fLensSettingsPanel = new LensSettingsPanel();
      contentPane.add(fLensSettingsPanel);

      JButton cancelButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("Cancel"));
      WilyUIUtilities.setActionForButton(getCancelAction(), cancelButton);

      JButton acceptButton = new JButton(getStringLocalizer().IStringLocalizer_getLocalizedString("OK"));
      // OK runs the check from getValidatable before accepting; the dialog title and the
      // invalid-dimension message prefix are passed along for reporting a failed check.
      WilyUIUtilities.setActionForButton(getValidateAndAcceptAction(getTitle(), new SimpleLocalizableMessage(
            "InvalidDimensionValidationErrorPrefix")), acceptButton);
      // Makes Enter press OK, so keyboard acceptance goes through the same validation.
      getRootPane().setDefaultButton(acceptButton);

      JPanel buttonsBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
      buttonsBar.add(acceptButton);
      buttonsBar.add(cancelButton);

      // Placing the button bar in the EAST region pushes OK and Cancel to the right edge.
      JPanel buttonsPanel = new JPanel();
      buttonsPanel.setLayout(new BorderLayout());
      buttonsPanel.add(buttonsBar, BorderLayout.EAST);
      contentPane.add(buttonsPanel);

      }

   /**
    * Combines only the size and snap-to-grid panels; the lens panel holds a single checkbox and
    * has nothing to check.
    */
   protected IValidatable getValidatable()
      {
      return ValidationUIUtilities.getCompoundValidatable(new IValidatable[] {fChooseDimensionPanel, fGridDimensionPanel});
      }

   private Dimension getDimension()
      {
      return fChooseDimensionPanel.getDimension();
      }

   /**
    * With snapping on at 20 and a size of 800 by 600, this returns DashboardState(null, 800, 600,
    * Point(20, 20), flag); with snapping off, the grid point is (1, 1). The first constructor
    * argument is null here.
    */
   public Object getProduction()
      {
      int width = fGridDimensionPanel.getDimension().width;
      int height = fGridDimensionPanel.getDimension().height;
      return new DashboardState(null, getDimension().width, getDimension().height, new Point(width, height),
            fLensSettingsPanel.isClearAgentSpecifier());
      }

   /**
    * The assertion demands a DashboardState, so the action that runs before this dialog must
    * produce one.
    */
   public void setConsumable(Object consumable)
      {
      Assertion.wilyAssert(consumable instanceof DashboardState);
      setDashboardProperties((DashboardState)consumable);
      }

   /**
    * Each instantiate call builds a fresh dialog from the captured arguments, so no field values
    * carry over from an earlier run of the action.
    */
   public static IExtendedAction getSetDashboardPropertiesAction(final IGenericServices genericServices,
         final Component parentComponent, final String localizedTitle, final String prompt)
      {
      IObjectFactory objectFactory = new IObjectFactory()
         {
         public Object instantiate() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException,
               InstantiationException
            {
              return new DashboardPropertiesDialog(genericServices, parentComponent, localizedTitle, prompt);
            }
         };
      return new ProducingModalDialogAction(genericServices.IGenericServices_getStringLocalizer(), objectFactory, true);
      }

   /**
    * Panel for choosing the dashboard's width and height.
    * 
    */
   private class ChooseDimensionPanel extends ExtendedJPanel implements IValidatable

      {
      private static final long serialVersionUID = 4233967158120380998L;
      /**
       * The workspace dimension panel's width integer text field.
       */
      private WilyIntegerTextField fWidthIntegerTextField;

      /**
       * The workspace dimension panel's height integer text field.
       */
      private WilyIntegerTextField fHeightIntegerTextField;

      /**
       * The number of columns for the integer text fields.
       */
      private static final int kIntegerTextFieldColumnWidth = 4;

      /**
       * Creates a workspace dimension panel.
       */
      public ChooseDimensionPanel()
         {
         initUI();

         }

      /**
       * Initializes the user-interface for the workspace dimension panel.
       */
      private void initUI()
         {
         new SimpleVerticalLayout(1);

         TitleComponentPair[] pairs = new TitleComponentPair[2];

         // Both text fields are read directly by SnapToGridPanel's validation, which relies on
         // this panel being built first, as initUI does.
         fWidthIntegerTextField = new WilyIntegerTextField(DashboardPropertiesDialog.this.getGenericServices(),
               kIntegerTextFieldColumnWidth);
         String widthTitle = DashboardPropertiesDialog.this.getStringLocalizer().IStringLocalizer_getLocalizedString("WidthLabel");
         pairs[0] = new TitleComponentPair(widthTitle, fWidthIntegerTextField);

         String heightTitle = DashboardPropertiesDialog.this.getStringLocalizer().IStringLocalizer_getLocalizedString("HeightLabel");
         fHeightIntegerTextField = new WilyIntegerTextField(DashboardPropertiesDialog.this.getGenericServices(),
               kIntegerTextFieldColumnWidth);
         pairs[1] = new TitleComponentPair(heightTitle, fHeightIntegerTextField);

         // The shared factory lays out the two title and field pairs as one sub-panel.
         add(TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(pairs, 0,
               DashboardPropertiesDialog.this.getStringLocalizer()));

         }

      /**
       * Sets the dimension for this dimension panel, i.e. sets the width and height text fields.
       */
      public void setDimension(Dimension d)
         {
         fWidthIntegerTextField.setIntValue(d.width);
         fHeightIntegerTextField.setIntValue(d.height);
         }

      /**
       * Gets the dimension chosen by this dimension panel, i.e. reads the width and height text fields.
       */
      public Dimension getDimension()
         {
         // Returns whatever the two text fields currently hold; values are range-checked only
         // through IValidatable_validate.
         return new Dimension(fWidthIntegerTextField.getIntValue(), fHeightIntegerTextField.getIntValue());
         }

      public void IValidatable_validate() throws com.dorratra.util.validate.ValidationException
         {
         // Delegates with no constraints of its own beyond those added below.
         IValidatable_validate(0);
         }

      public void IValidatable_validate(int validationConstraints) throws com.dorratra.util.validate.ValidationException
         {
         // Validates the two text fields as child components, with flags 4 and 8 ORed onto
         // whatever constraints the caller passed.
         ValidationUIUtilities.validateChildComponents(this, validationConstraints | 4 | 8, true);
         }

      }

   private class SnapToGridPanel extends ExtendedJPanel implements IValidatable

      {
      private static final long serialVersionUID = -1346644884095606785L;
      private JComboBox fGridSizeComboBox;

      private ExtendedJCheckBox fEnableSnapCheckboxField;

      /**
       * The number of columns for the integer text fields.
       */
      private static final int kIntegerTextFieldColumnWidth = 4;

      /**
       * Creates a snap-to-grid panel.
       */
      public SnapToGridPanel()
         {
         initUI();

         }

      /**
       * Initializes the user-interface for the snap-to-grid panel.
       */
      private void initUI()
         {
         // One column with any number of rows: the enable checkbox above the grid-size row.
         setLayout(new GridLayout(0, 1));
         new SimpleVerticalLayout(1);

         TitleComponentPair[] pairs = new TitleComponentPair[1];

         // The box is not editable by default, so setSelectedItem only accepts listed values and
         // the selection stays one of the Integers above.
         fGridSizeComboBox = new JComboBox(kGridSnapSizeIntegerList);
         fGridSizeComboBox.setSelectedItem(kDefaultGridSnapSize);
         String gridSizeTitle = DashboardPropertiesDialog.this.getStringLocalizer().IStringLocalizer_getLocalizedString(
               "GridSizeTextBoxLabel");
         pairs[0] = new TitleComponentPair(gridSizeTitle, fGridSizeComboBox);

         // Add new Checkbox Field to enable/disable the snap to grid feature
         String snapToGridCheckboxTitle = DashboardPropertiesDialog.this.getStringLocalizer().IStringLocalizer_getLocalizedString(
               "EnableGridCheckBoxLabel");
         fEnableSnapCheckboxField = new ExtendedJCheckBox(snapToGridCheckboxTitle);
         // Keeps the combo box enabled only while the checkbox is ticked.
         fEnableSnapCheckboxField.addItemListener(new ItemListener()
            {
            public void itemStateChanged(ItemEvent e)
               {
               fGridSizeComboBox.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
               }
            });

         add(fEnableSnapCheckboxField);
         add(TitleComponentPairsPanelFactory.getDefaultTitleComponentPairsPanel(pairs, 0,
               DashboardPropertiesDialog.this.getStringLocalizer()));

         }

      /**
       * Sets the grid size from the dimension's width; a width of 1 or less disables snapping.
       */
      public void setDimension(Dimension d)
         {
         // Only the width is used. For a width of 20, the checkbox is ticked and 20 is selected.
         // For a width of 1, snapping is turned off and 10 is selected. A width not in the list,
         // such as 7, leaves the previous selection unchanged, because an uneditable combo box
         // ignores unknown items.
         int width = d.width;
         // The combo box is enabled here as well as by the listener, because setSelected fires no
         // item event when the checkbox state does not change.
         fGridSizeComboBox.setEnabled(width > 1);
         fEnableSnapCheckboxField.setSelected(width > 1);
         if (width <= 1)
            {
            width = kDefaultGridSnapSize;
            }
         fGridSizeComboBox.setSelectedItem(new Integer(width));
         }

      /**
       * Gets the grid size as a square dimension, or 1 by 1 when snapping is disabled.
       */
      public Dimension getDimension()
         {
         // When snapping is off, this yields 1 by 1 whatever the combo box shows.
         int gridSize = (fEnableSnapCheckboxField.isSelected() ? ((Integer)fGridSizeComboBox.getSelectedItem())
               .intValue() : 1);
         return new Dimension(gridSize, gridSize);
         }

      public void IValidatable_validate() throws com.dorratra.util.validate.ValidationException
         {
         IValidatable_validate(0);
         }

      public void IValidatable_validate(int validationConstraints) throws com.dorratra.util.validate.ValidationException
         {
         // The checks run only while snapping is on, in this order: child components, then grid
         // above 1, grid below height and grid below width, and the first failure is thrown. For
         // example, a grid of 50 on a dashboard 40 wide and 30 high fails the height check first.
         if(fEnableSnapCheckboxField.isSelected())
                  {
                  ValidationUIUtilities.validateChildComponents(this, validationConstraints | 4 | 8,
                        true);
                  int gridValue = ((Integer)fGridSizeComboBox.getSelectedItem()).intValue();
                  if (gridValue <= 1)
                     {
                     throw new ValidationException(new SimpleLocalizableMessage("SnapToGridSizeErrorMessage"));
                     }
                  // the grid must be smaller than the dashboard
                  int height = fChooseDimensionPanel.fHeightIntegerTextField.getIntValue();
                  if (gridValue >= height)
                     {
                     throw new ValidationException(new SimpleLocalizableMessage("SnapToGridSizeDBHeightErrorMessage"));
                     }

                  int width = fChooseDimensionPanel.fWidthIntegerTextField.getIntValue();
                  if (gridValue >= width)
                     {
                     throw new ValidationException(new SimpleLocalizableMessage("SnapToGridSizeDBWidthErrorMessage"));
                     }
                  }
         }
      }

   /**
    * Holds the one checkbox that becomes the DashboardState's clear-agent-specifier flag; it takes
    * part in no validation.
    */
   private class LensSettingsPanel extends ExtendedJPanel

      {

      private static final long serialVersionUID = 107988535596397338L;
      private JCheckBox fClearAgentApecifierCheckBox;

      public LensSettingsPanel()
         {
         buildUI();
         }

      private void buildUI()
         {
         this.setLayout(new FlowLayout(FlowLayout.LEFT));
         fClearAgentApecifierCheckBox = new JCheckBox(DashboardPropertiesDialog.this.getStringLocalizer()
               .IStringLocalizer_getLocalizedString("ClearPreviousLensSettingsLabel"));
         add(fClearAgentApecifierCheckBox);

         }

      /**
       * Read by getProduction when the dialog builds its resulting state.
       */
      public boolean isClearAgentSpecifier()
         {
         return fClearAgentApecifierCheckBox.isSelected();
         }

      /**
       * Set from the incoming state by setDashboardProperties.
       */
      public void setClearAgentSpecifier(boolean val)
         {
         fClearAgentApecifierCheckBox.setSelected(val);
         }

      }

   }
