package com.dorratra.introscope.ui;

import com.dorratra.ui.IGenericServices;
import com.dorratra.ui.logo.WilyLogoPanel;
import com.dorratra.ui.swing.ExtendedJLabel;
import com.dorratra.util.text.IStringLocalizer;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * <strong>Purpose:</strong> Implementation for graphical Wily/Introscope logo and title panel.<br>
 */
public class WilyLogoAndIntroscopeTitlePanel extends JPanel {

   private static final long serialVersionUID = 1861082410728433236L;

   /**
    * Master Wily logo panel
    */
   private final WilyLogoPanel fLogoPanel;

   /**
    * Container for logo.
    */
   private final JPanel fLogoContainer;

   /**
    * Container for the product name and copyright text.
    */
   private final JPanel fCopyrightContainer;

   /**
    * Preferred size for the logo panel.
    */
   public static final Dimension kLogoDimensions = new Dimension(220, 300);

   /**
    * Panel to hold the logo and titles.
    */
   public WilyLogoAndIntroscopeTitlePanel(IGenericServices genericServices) {

      // Layout
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      // Preferred size
      setPreferredSize(kLogoDimensions);

      // Main logo panel
      fLogoPanel = new WilyLogoPanel(genericServices);

      // The logo container uses the Box Layout.
      fLogoContainer = new JPanel();
      // A BoxLayout is bound to the container it lays out. Using it on another container throws an
      // AWTError.
      BoxLayout logoLayout = new BoxLayout(fLogoContainer, BoxLayout.Y_AXIS);
      fLogoContainer.setLayout(logoLayout);

      // Panel containing the product name and copyright info
      fCopyrightContainer = new JPanel();

      // Add the logo.
      fLogoContainer.add(fLogoPanel);
      // Store the bevel borders.
      fLogoContainer.setBorder(new CompoundBorder(new EmptyBorder(22, 14, 24, 17), BorderFactory
            .createLoweredBevelBorder()));

      // Set the layout for the copy right container.
      fCopyrightContainer.setLayout(new BoxLayout(fCopyrightContainer, BoxLayout.Y_AXIS));

      // Localizer used to look up the text.
      IStringLocalizer localizer = genericServices.IGenericServices_getStringLocalizer();

      // Add the product name.
      fCopyrightContainer.add(newLabel(localizer
            .IStringLocalizer_getLocalizedString("Introscope_Full_Product_Name_Graphical"), 9));
      // Add the copyright (parts one and two)
      fCopyrightContainer.add(newLabel(localizer.IStringLocalizer_getLocalizedString("Short_Copyright_PartsOneAndTwo"), 9));
      // Add the copyright (part three)
      fCopyrightContainer.add(newLabel(localizer.IStringLocalizer_getLocalizedString("Short_Copyright_PartThree"), 9));

      // Logo container resides within the primary panel.
      this.add(fLogoContainer);

      // Add in the copyright information into a different panel
      this.add(fCopyrightContainer);
   }

   /**
    * @see javax.swing.JComponent#getPreferredSize()
    */
   public Dimension getPreferredSize() {
      // Preferred and minimum size are both pinned to kLogoDimensions (220 by 300), whatever the
      // content or setPreferredSize says.
      return this.getMinimumSize();
   }

   /**
    * @see javax.swing.JComponent#getMinimumSize()
    */
   public Dimension getMinimumSize() {
      // Returns the shared static instance, so callers must not modify it.
      return kLogoDimensions;
   }

   /**
    * Adds a line of text to the copyright panel.
    * 
    * @param newText
    */
   public void addTextToCopyrightPanel(String newText) {
      // Added lines use the same 9 point font as the constructor's three lines and stack below
      // them.
      fCopyrightContainer.add(newLabel(newText, 9));
   }

   /**
    * Convenience method to create a new label with it's font already set as we want.
    * 
    * @return A new label just for text.
    */
   private ExtendedJLabel newLabel(String title, int size) {
      ExtendedJLabel label = new ExtendedJLabel(title, SwingConstants.CENTER);
      // Set the font.
      label.setFont(new Font("SansSerif", Font.PLAIN, size));

      // All of these more centrally aligned.
      label.setAlignmentX(0.5f);

      return label;
   }

}
