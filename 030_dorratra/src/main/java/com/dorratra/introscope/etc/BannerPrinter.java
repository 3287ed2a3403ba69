package com.dorratra.introscope.etc;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.version.IVersion;

/** This class provides the ability to print the various banners or other data provided by a version. */
public final class BannerPrinter
{
  private final IModuleFeedbackChannel fFeedback;
  private final IStringLocalizer       fLocalizer;

  /** Creates a new banner printer. */
  public BannerPrinter( final IModuleFeedbackChannel feedback, final IStringLocalizer localizer )
  {
    fFeedback = feedback;
    fLocalizer = localizer;
  }

  /** Gets the feedback channel to which this object prints banners. */
  private IModuleFeedbackChannel getFeedback()
  {
    return fFeedback;
  }

  /** Gets the string localizer used by this object. */
  private IStringLocalizer getLocalizer()
  {
    return fLocalizer;
  }

  /**
   * Prints the product version information using the provided feedback channel.
   * The version writes its banner for the given product name to
   * the feedback channel.
   * @param version the version information to print
   * @param productName the product name to print
   */
  public void printVersionBanner( final IVersion version, String productName )
  {
    // The version object writes its own banner; this class only supplies its localizer and
    // feedback channel.
    version.IVersion_writeProductVersionBanner( getLocalizer(), getFeedback(), productName);
  }
  /**
   * Prints the legalese banner using the provided feedback channel.
   */
  public void printLegaleseBanner()
  {
    getFeedback().info(getLocalizer().IStringLocalizer_getLocalizedString( "Introscope_Full_Product_Name" ));
    getFeedback().info(getLocalizer().IStringLocalizer_getLocalizedString( "Long_Copyright_Ascii" ));
    getFeedback().info(getLocalizer().IStringLocalizer_getLocalizedString( "Introscope_Is_A_Registered_Trademark" ));
  }
  
}
