/*
 * Holds static state shared by the cross-process trace view: a localizer, three fonts, an icon
 * cache, a feedback channel and a web-service node name. Call initOutput, initLocalizer and
 * initFonts before the getters and lookups, because getImageIcon and makeString report failures
 * through the stored channel. The tool-tip helpers build HTML tables: makeTableToolTip builds the
 * table, makeToolTipLine builds one row's cells and insertLineIntoToolTip places that row first.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.awt.Font;
import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class CrossprocessUtils
{

  /**
   * Null until initLocalizer runs, and makeString returns null until then.
   */
  private static IStringLocalizer sLocalizer = null;
  
  protected static Font sBaseFont;
  protected static Font sBoldFont;
  protected static Font sItalicFont;
  
  /**
   * Holds only icons that loaded, so a missing path is looked up again on every call.
   */
  private static HashMap<String, ImageIcon> sImages = new HashMap<String, ImageIcon>();
  
  private static IModuleFeedbackChannel sOutput;
  
  private static String sWebServiceNodeName = null;
  
  /**
   * Resolves the path with Class.getResource, so paths that start with a slash, like those in
   * KCrossprocessConstants, are found from the classpath root. Returns null when the resource is
   * absent.
   */
  protected static ImageIcon getImageIcon(String path)
  {
    ImageIcon icon = sImages.get(path);
    
    if (icon == null)
    {
      URL url = CrossprocessUtils.class.getResource(path);
      
      if (url != null)
      {
        icon = new ImageIcon(url);
        sImages.put(path, icon);
      }
      else
      {
        sOutput.debug ("Default implementation of selectTrace method is not available");
      }
    }
    
    return icon;
  }
  
  protected static void initLocalizer (IStringLocalizer iStringLocalizer)
  {
    // Only the first call registers the bundle and keeps the localizer, and later calls are
    // ignored. The argument must be a MultipleResourceBundleStringLocalizer, or the cast throws
    // ClassCastException.
    if (sLocalizer == null)
    {
      ((MultipleResourceBundleStringLocalizer) iStringLocalizer).addResourceBundle("com.dorratra.introscope.console.thornhill.properties.CrossprocessProperties", 
                                                                                   com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.CrossprocessTransactionTraceViewer.class.getClassLoader());
      sLocalizer = iStringLocalizer;
    }
  }
  
  protected static IStringLocalizer getLocalizer ()
  {
    return sLocalizer;
  }

  protected static Font getBoldFont ()
  {
    return sBoldFont;
  }

  protected static Font getItalicFont ()
  {
    return sItalicFont;
  }

  protected static Font getBaseFont ()
  {
    return sBaseFont;
  }
  
  public static IModuleFeedbackChannel getOutput()
  {
    return sOutput;
  }
  
  protected static String getWebServiceNodeName ()
  {
    return sWebServiceNodeName;
  }
  
  protected static void setWebServiceNodeName ( String nodeName )
  {
    sWebServiceNodeName = nodeName;
  }
  
  /**
   * Returns false while no name is set, and also for a null candidate.
   */
  protected static boolean isWebServicesNode (String candidateNodeName)
  {
    boolean result = false;
    if (sWebServiceNodeName != null)
    {
      if ( sWebServiceNodeName.equals(candidateNodeName))
      {
        result = true;
      }
    }
    return result;
  }
  
  protected static String makeString (String key)
  {
    String result = null;
    
    if (sLocalizer != null)
    {
      result = sLocalizer.IStringLocalizer_getLocalizedString(key);
    }
    else
    {
      sOutput.error("Crossprocess trace view: Localizer not initialized");
    }
    
    
    return result;
  }
  
  /**
   * baseFont must not be null; deriveFont keeps its family and size and changes only the style.
   */
  protected static void initFonts (Font baseFont)
  {
    sBaseFont   = baseFont;
    sBoldFont   = sBaseFont.deriveFont(Font.BOLD);
    sItalicFont = sBaseFont.deriveFont(Font.ITALIC);
  }
  
  protected static void initOutput (IModuleFeedbackChannel output)
  {
    sOutput = output;
  }

  /**
   * Both patterns are regular expressions, and the column pattern is also appended as literal text
   * after the first cell. For example, "Name:Host;Time" with ";" and ":" gives rows
   * <td>Name:</td><td>Host</td> and <td>Time:</td>.
   */
  protected static String makeTableToolTip(String columnIDs, String rowSeparatorPattern, String columnSeparatorPattern)
  {
    String[] descriptions = columnIDs.split (rowSeparatorPattern);
    
    StringBuilder result = new StringBuilder ();
    
    result.append("<html><table cellpadding=0 cellspacing=2>");
    
    for (int i = 0; i < descriptions.length; ++i)
    {
      String[] columns = descriptions[i].split (columnSeparatorPattern, 2); // Only two columns
      
      result.append("<tr>");
      
      for (int j = 0; j < columns.length; ++j)
      {
        result.append("<td>");
        result.append(columns[j]);
        if (j == 0)
        {
          result.append(columnSeparatorPattern);
        }
        result.append("</td>");
      }
      
      result.append("</tr>");
    }
    
    result.append("</table></html>");
    
    return result.toString();
  }
  
  protected static String insertLineIntoToolTip (String toolTipResult, String toolTipLine)
  {
    // toolTipResult must contain <tr>; otherwise indexOf gives -1 and substring throws
    // StringIndexOutOfBoundsException.
    int indexOfFirstTable = toolTipResult.indexOf ("<tr>");
    String firstPart = toolTipResult.substring(0, indexOfFirstTable);
    String lastPart  = toolTipResult.substring(indexOfFirstTable);
    StringBuilder withLine = new StringBuilder();
    withLine.append(firstPart);
    withLine.append("<tr>");
    withLine.append(toolTipLine);
    withLine.append("</tr>");
    withLine.append(lastPart);
        
    return withLine.toString();
  }

  /**
   * Returns only the two cells, because insertLineIntoToolTip adds the surrounding <tr> tags.
   */
  protected static String makeToolTipLine(String columnName, String columnValue)
  {
    StringBuilder result = new StringBuilder();
            
    result.append("<td>");
    result.append(columnName);
    result.append("</td>");
    result.append("<td>");
    result.append(columnValue);
    result.append("</td>");
    
    return result.toString();
  }
}
