package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSTransform;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEFont;
import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;
import com.tomsawyer.graphicaldrawing.awt.TSEImage;
import com.tomsawyer.graphicaldrawing.ui.simple.TSEImageNodeUI;
import com.tomsawyer.util.TSSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Area;

/**
 * This class implements a user interface for the TSENode to show the image and multi-text label.
 */
public class MultiTextImageNodeUI extends TSEImageNodeUI implements IMultiTextNodeUI
{
  private static final long serialVersionUID = 7855011533966749659L;

  // margin between inner bounds (i.e. shape's bounds) and the text
  private double fMarginWidth  = kDefaultMarginWidth;
  private double fMarginHeight = kDefaultMarginHeight;
  
  // Space between the text and the image
  private double fImgToTextGap = 4;

  // store the owner's width and height.
  private double fOwnerwidth;
  private double fOwnerheight;

  // Store font/color for secondary text
  private TSEFont  fSecondaryTextFont = IMultiTextNodeUI.kDefaultSecondaryTextFont;
  private TSEColor fSecondaryTextColor = IMultiTextNodeUI.kDefaultSecondaryTextColor;
  
  // Cached values describing the text.  Don't query these directly,
  //   use getters so they will be dynamically updated.
  private int fTextWidth;
  private int fTextHeight;
  private int fPrimaryTextWidth;
  private int fPrimaryTextHeight;
  private int fSecondaryTextWidth;
  private int fSecondaryTextHeight;
  private int fLineHeight;
  private int fNumberOfPrimaryTextLines;
  private int fNumberOfSecondaryTextLines;
  private String fLongestPrimaryTextLine;
  private String fLongestSecondaryTextLine;
  private int fTextLength;
  // note that owner's actual fText is cached to fPrimaryText in default behavior.
  private String fPrimaryText;
  private String fSecondaryText;

  /**
   * The user interface for the TSENode.
   * @param graphics The currently active low-level graphics object that the user interface should use to draw this object.
   */
  public void draw(TSEGraphics graphics)
  {
    TSTransform transform = graphics.getTSTransform();

    // The image and the text guides are both inset from the node's top-left corner by the margins.
    // Top minus the margin height moves inward, as in topTextGuide.
    int x = transform.xToDevice(getOwnerNode().getLocalLeft() + getMarginWidth());
    int y = transform.yToDevice(getOwnerNode().getLocalTop() - getMarginHeight());

    if (!isTransparent())
    {
      graphics.setColor(getFillColor().getColor());
      graphics.fillRect(getOwnerNode().getLocalBounds());
    }

    double doubleImageWidth = getImageWidth();
    double doubleImageHeight = getImageHeight();

    int imageWidth = transform.widthToDevice(doubleImageWidth);
    int imageHeight = transform.heightToDevice(doubleImageHeight);

    int nodeWidth = transform.widthToDevice(getOwnerNode().getWidth());
    int nodeHeight = transform.heightToDevice(getOwnerNode().getHeight());

    // when the image size is greatly shrinked down, just draw a border rectangle
    if(imageWidth < 3 && imageHeight < 3)
    {
      graphics.setColor(Color.black);
      graphics.drawRect(x, y, imageWidth, imageHeight);
      drawText(graphics);
    }
    else
    {
      Shape oldClip = graphics.getClip();
      // On older JVMs no clip is set, and the image is drawn with whatever clip the graphics
      // already has.
      if (TSSystem.isJVM15orAbove())
      {
        if (oldClip != null)
        {
          // Fast path: the clip becomes the intersection of the old rectangular clip and the
          // image's device rectangle. For example, an old clip (0,0,100,100) and an image at
          // (90,10) sized 20x20 give a clip (90,10,10,20).
          if (oldClip instanceof Rectangle)
          {
            Rectangle oldClipRect = (Rectangle)oldClip;
            int newClipRight = x + imageWidth;
            int newClipBottom = y + imageHeight;
            int newClipX = (int)StrictMath.max(oldClipRect.getMinX(), x);
            int newClipY = (int)StrictMath.max(oldClipRect.getMinY(), y);
            graphics.setClip(newClipX,
                             newClipY,
                             (int)StrictMath.min(oldClipRect.getMaxX(), newClipRight) - newClipX,
                             (int)StrictMath.min(oldClipRect.getMaxY(), newClipBottom) - newClipY);
          }
          else
          {
            // Non-rectangular clips are intersected as Areas, here using the node's device size
            // rather than the image size.
            Rectangle newClip = new Rectangle();
            newClip.setBounds(x, y, nodeWidth, nodeHeight);
            Area oldClipRect = new Area(oldClip);
            Area newClipRect = new Area(newClip);
            newClipRect.intersect(oldClipRect);
            graphics.setClip(newClipRect);
          }
        }
        else
        {
          graphics.setClip(x, y, nodeWidth, nodeHeight);
        }
      }
      Image toUseImage = null;
      if(getImage() != null && getImage().getImage() != null)
      {
        toUseImage = getImage().getImage();
      }
      else
      {
        // A missing image or a missing AWT image falls back to the default image from
        // TSEImageNodeUI's resources. getImageWidth and getImageHeight use the same fallback, so
        // sizes match what is drawn.
        toUseImage = (new TSEImage(TSEImageNodeUI.class, "images/default.gif")).getImage();
      }
      graphics.drawImage(toUseImage, x, y,
                         imageWidth, imageHeight, this);
      // The old clip is restored before drawText, which sets and restores its own clip.
      graphics.setClip(oldClip);
      drawText(graphics);
    }

    // draw the node border.
    if(isBorderDrawn())
    {
      drawBorder(graphics, getOwnerNode().getLocalBounds(), getBorderColor());
    }
    else if(Math.round(getOwnerNode().getLocalOriginalWidth()) !=
      Math.round(getOwnerNode().getLocalWidth()) ||
      Math.round(getOwnerNode().getLocalOriginalHeight()) !=
      Math.round(getOwnerNode().getLocalHeight()))
    {
      graphics.setColor(TSEColor.paleGray);
      graphics.drawRect(getOwnerNode().getLocalBounds());
    }

    drawHighlight(graphics);
  }

  /**
   * Draw the text of the node.
   * @param graphics The graphics object to draw with.
   */
  public void drawText(TSEGraphics graphics)
  {
	TSTransform transform = graphics.getTSTransform();
	
	// Text metrics are recomputed only when the owner's size differs from the size seen on the
	// last draw. The cached size starts at 0, so the first draw of a sized node always recomputes.
	if (getOwner().getWidth()!=fOwnerwidth || getOwner().getHeight()!=fOwnerheight)
	{
		fOwnerwidth = getOwner().getWidth();
		fOwnerheight = getOwner().getHeight();
		updateTextWidthAndHeight();
	}
	
    // formattedText is used only as a null check here. Drawing uses fPrimaryText and
    // fSecondaryText.
    String text = formattedText;

    if (!isInPlaceEditing() && text != null)
    {
      TSConstRect rect = getOwner().getLocalBounds();
      if(getOwner() instanceof TSENode)
      {
        // For a TSENode, the text area shrinks to the shape's inner rectangle, so text stays
        // inside the drawn shape.
        rect = ((TSENode)getOwner()).getShape().
          getCurrentInnerRect(rect.getCenterX(), rect.getCenterY(),
                              rect.getWidth(), rect.getHeight());
      }
      
      // The text column starts after the image, the image-to-text gap and the margin.
      double leftTextGuide = rect.getLeft() + getTextOffsetX() + getImageWidth() + fImgToTextGap + getMarginWidth();
      double topTextGuide =  rect.getTop() - getTextOffsetY() - getMarginHeight();
      int x, y; //reference is top text bounds minus white space between primary and secondary text.
      // x, y are the current drawing anchor; lines are right-aligned to reference_x.
      int reference_x, reference_y;

      // Get appropriately scaled fonts/line heights
      Font primaryFont = getScaledFont(transform);
      graphics.setFont(primaryFont);
      FontMetrics primaryFontMetrics = graphics.getFontMetrics();
      int largestWidth1 = primaryFontMetrics.stringWidth(getLongestPrimaryTextLine());
      
      Font secondaryFont = getScaledSecondaryTextFont(transform);
      graphics.setFont(secondaryFont);
      FontMetrics secondFontMetrics = graphics.getFontMetrics();
      int largestWidth2 = secondFontMetrics.stringWidth(getLongestSecondaryTextLine());
      
      int largestWidth = Math.max(largestWidth1, largestWidth2);
      // The metrics of the font drawing the wider longest line decide the baseline offset for both
      // texts.
      FontMetrics currentMetrics = largestWidth1 >= largestWidth2 ? primaryFontMetrics: secondFontMetrics;
      
      int largestHeight = currentMetrics.getAscent() - currentMetrics.getLeading();
      // Every line is drawn at reference_x minus its own width, so all lines of both texts are
      // right-aligned to the right edge of the widest line. For example, with a guide at device x
      // 40 and a widest line of 60 px, a 25 px line starts at x 75.
      reference_x = transform.xToDevice(leftTextGuide) + largestWidth;
      // drawString positions text by its baseline, so the first baseline sits ascent minus leading
      // below the top guide. The ascent comes from whichever font draws the wider longest line.
      reference_y = transform.yToDevice(topTextGuide) + largestHeight;
      x = reference_x;
      y = reference_y;
      Shape oldClip = graphics.getClip();

      Rectangle textBoundsRect = transform.boundsToDevice(rect);
      // clipRect intersects with the existing clip, so text outside the inner rectangle is cut
      // off, not wrapped.
      graphics.clipRect(textBoundsRect.x, textBoundsRect.y, textBoundsRect.width, textBoundsRect.height);
      // turn off the anti-aliasing if necessary.
      Object hint = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      // Anti-aliasing is only overridden when the graphics already reports a hint. That same hint
      // is put back after drawing.
      if (hint != null)
      {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
           isTextAntiAliasingEnabled()?
           RenderingHints.VALUE_ANTIALIAS_ON:
           RenderingHints.VALUE_ANTIALIAS_OFF);
      }
      
      FontMetrics fontMetric = null;
	  String currentText = null;
	  
      // pass 0 draws the primary text, pass 1 the secondary text
      for(int i = 0; i < 2; i++)
      {
    	  if (i == 0)
    	  {
    		  // draw primary text
    		  currentText = this.fPrimaryText;
    		  graphics.setColor(getTextColor().getColor());
    		  graphics.setFont(primaryFont);
    		  fontMetric = graphics.getFontMetrics();
    	  } 
    	  else
    	  {
    		  // draw secondary text
    		  currentText = fSecondaryText;
    	      graphics.setColor(fSecondaryTextColor);
    	      graphics.setFont(secondaryFont);
    		  fontMetric = graphics.getFontMetrics();
    	  }
    	  
    	  int lineStart = 0, lineEnd = 0;
          //draw text: single/multiple lines
          if (currentText != null)
          {
	          int textLength = currentText.length();
	          // A trailing '\n' ends the loop without drawing an extra blank line. For example,
	          // "a\nb\n" draws "a" and "b".
	          while (lineStart < textLength)
	          {
	            lineEnd = currentText.indexOf('\n', lineStart);
	            if (lineEnd == -1)
	            {
	              lineEnd = textLength;
	            }
	            String line = currentText.substring(lineStart, lineEnd);
	            if ((line.length()) > 0)
	            {
	              graphics.drawString(line, x - fontMetric.stringWidth(line), y);
	            }
	            // y advances even for empty lines, so blank lines keep their space. y is not reset
	            // between the two passes, so the secondary text starts directly below the last
	            // primary line.
	            y += fontMetric.getHeight();
	            lineStart = lineEnd + 1;
	          }
          }
      }
      if(hint != null)
      {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
      }
      // Restore the clipping region
      graphics.setClip(oldClip);
    }
  }

  /**
   * Retrieves the secondary text font in device coordinates, scaled.
   * <br>
   * The font is scaled according to the transform scale, the length of the
   * longest secondary-text line, and the width of the node's text.
   * Note, however, that the height of the font has nothing to do with the height
   * of the node's text. The font can therefore be scaled to a size larger
   * than the text would show at, with parts of it truncated accordingly.
   * @param transform The transform to use to scale the text.
   * @return the scaled font to use to draw the node's secondary text.
   * @see #getSecondaryTextFont()
   */
  public Font getScaledSecondaryTextFont(TSTransform transform)
  {
    if (fSecondaryTextFont == null)
    {
      return null;
    }
    // The result depends on the cached text width, so it is only current after
    // updateTextWidthAndHeight has run.
    return 
      fSecondaryTextFont.getScaledFont
        (transform.getScaleX(), getLongestSecondaryTextLine(), 
         transform.widthToDevice(getTextWidth()));
  }
  
  /**
   * Retrieves the primary text font in device coordinates, scaled.
   * <br>
   * The font is scaled according to the transform scale, the length of the
   * longest primary-text line, and the width of the node's text.
   * Note, however, that the height of the font has nothing to do with the height
   * of the node's text. The font can therefore be scaled to a size larger
   * than the text would show at, with parts of it truncated accordingly.
   * @param transform The transform to use to scale the text.
   * @return the scaled font to use to draw the node's text.
   * @see #getFont()
   */
  public Font getScaledFont(TSTransform transform)
  {
	TSEFont font = getFont();
	if (font == null)
	{
	return null;
	}
	return 
	   font.getScaledFont
	      (transform.getScaleX(), getLongestPrimaryTextLine(), 
	       transform.widthToDevice(getTextWidth()));
  }
  
  /**
   * Attempts to count the number of lines in the primary text.
   * @param strPrimaryText The text to count lines in.
   * @return the number of lines in the text.
   */
  private int numberOfLinesInText(String strPrimaryText)
  {
    int lineEnd, lineStart = 0, numberOfLines = 0;
    if (strPrimaryText != null)
    {
      numberOfLines = 1;
      for (int i = 0; i < strPrimaryText.length(); i++)
      {
        lineEnd = strPrimaryText.indexOf('\n', lineStart);
        if (lineEnd == -1)
        {
          lineEnd = strPrimaryText.length();
        }
        else
        {
          numberOfLines++;
        }
        lineStart = lineEnd + 1;
        i = lineEnd;
      }
    }
    return numberOfLines;
  }
  
  /**
   * Updates the supplementary data about the text, such as the height and
   * width, number of lines, longest lines, etc.  Should always be called
   * immediately prior to when this data is desired if the data is
   * expected to have been modified since the last updateTextWidthAndHeight() call.
   * @param text The text to update information about.
   * @see #getTextWidth()
   * @see #getTextHeight()
   * @see #getLineHeight()
   * @see #getNumberOfLines()
   * @see #getLongestLine()
   */
  protected void updateTextWidthAndHeight(String text)
  {
    if (getOwner() != null)
    {
      // These fields are zeroed first, so the early return for a missing primary font leaves
      // width, height and line counts at 0.
      fTextWidth = 0;
      fTextHeight = 0;
      fLineHeight = 0;
      fNumberOfPrimaryTextLines = 0;
      fNumberOfSecondaryTextLines = 0;
      fPrimaryTextWidth = 0;
      fPrimaryTextHeight = 0;
      fSecondaryTextWidth = 0;
      fSecondaryTextHeight = 0;
      fLongestPrimaryTextLine = null;
      fLongestSecondaryTextLine = null;
      
      if ((getFont() == null) || (getFont().getFont() == null))
      {
        return;
      }
      FontMetrics primaryMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getFont().getFont());
      // When a primary font is present, the secondary font must be non-null, because its getFont()
      // is called here.
      FontMetrics secondaryMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getSecondaryTextFont().getFont());
      
      //Use the text line height with the larger bounds
      fLineHeight = Math.max(primaryMetrics.getHeight(), secondaryMetrics.getHeight());

      if (getOwner() == null)
      {
        return;
      }

      // The argument is checked only for null, and only its length is stored. The measured lines
      // come from fPrimaryText and fSecondaryText as split in onTextChanged.
      if (text != null)
      {
        //store the length of text
        fTextLength = text.length();

        updatePrimaryTextLineInfo(fPrimaryText, primaryMetrics);
        updateSecondaryTextLineInfo(fSecondaryText, secondaryMetrics);
        
        // The two texts are stacked, so width is the wider of the two and height is their sum.
        fTextWidth = Math.max(fPrimaryTextWidth,fSecondaryTextWidth);
        fTextHeight = fPrimaryTextHeight + fSecondaryTextHeight;
      }
    }   
  }

  /**
   * Updates just the height and width associated with the
   * node's primary text.
   * @param text The current text being used.
   * @param metrics metrics object to use to measure the text.
   */
  private void updatePrimaryTextLineInfo(String text, FontMetrics metrics)
  {
    if (text != null)
    {
      int lineEnd;
      int lineStart = 0;

      int textLength = text.length();
      fNumberOfPrimaryTextLines = 1;
      lineEnd = 0;
      
      // Unlike drawing, a trailing '\n' counts as one more line here. "a\n" gives 2 lines, and ""
      // gives 1 line with height 0.
      while (lineEnd < textLength)
      {
        lineEnd = text.indexOf('\n', lineStart);
        if (lineEnd == -1)
        {
          lineEnd = textLength;
        }
        else
        {
          fNumberOfPrimaryTextLines++;
        }
        String line = text.substring(lineStart, lineEnd);

        //  store the line only when it is longer then the prev. line.
        int stringWidth = metrics.stringWidth(line);
        // The width is compared against the field's current value, not against a local maximum.
        if (stringWidth > fPrimaryTextWidth)
        {
            fPrimaryTextWidth = stringWidth;
            fLongestPrimaryTextLine = line;
        }

        lineStart = lineEnd + 1;
      }
      if (text.equals(""))
      {
        fPrimaryTextHeight = 0;
      }
      else
      {
        // The leading below the last line is not counted. For example, 3 lines with height 15 and
        // leading 2 give 43.
        fPrimaryTextHeight = (metrics.getHeight() * fNumberOfPrimaryTextLines) -
                          metrics.getLeading();
      }
    }    
  }
  
  /**
   * Updates just the height and width associated with the
   * node's secondary text.
   * @param text The current text being used.
   * @param metrics metrics object to use to measure the text.
   */
  private void updateSecondaryTextLineInfo(String text, FontMetrics metrics)
  {
    // Null or empty secondary text leaves the secondary count, width and longest line as they
    // were. updateTextWidthAndHeight has just zeroed them.
    if (text != null && text.length()>0)
    {
      int lineEnd;
      int lineStart = 0;

      int textLength = text.length();
      fNumberOfSecondaryTextLines = 1;
      lineEnd = 0;
      
      while (lineEnd < textLength)
      {
        lineEnd = text.indexOf('\n', lineStart);
        if (lineEnd == -1)
        {
          lineEnd = textLength;
        }
        else
        {
          fNumberOfSecondaryTextLines++;
        }
        String line = text.substring(lineStart, lineEnd);

        //  store the line only when it is longer then the prev. line.
        int stringWidth = metrics.stringWidth(line);
        if (stringWidth > fSecondaryTextWidth)
        {
            fSecondaryTextWidth = stringWidth;
            fLongestSecondaryTextLine = line;
        }

        lineStart = lineEnd + 1;
      }
      if (text.equals(""))
      {
        fSecondaryTextHeight = 0;
      }
      else
      {
        fSecondaryTextHeight = (metrics.getHeight() * fNumberOfSecondaryTextLines) -
                          metrics.getLeading();
      }
    } 
  }
  
  /**
   * Retrieves the longest primary text line.
   * <br>
   * Note that this must match the string passed in to the last
   * updateTextWidth call. The string can easily be determined
   * by using the methods above to manually find it.
   * @return the longest line in the text.
   * @see #updateTextWidthAndHeight(String)
   * @see #updatePrimaryTextLineInfo(String,FontMetrics)
   * @see #getNumberOfPrimaryTextLines()
   * @see #getLongestSecondaryTextLine()
   */
  public String getLongestPrimaryTextLine()
  {
    // An empty string is returned instead of null, so callers such as drawText can measure it
    // directly.
    if (fLongestPrimaryTextLine == null)
    {
      return "";
    }
    return fLongestPrimaryTextLine;
  }

  /**
   * Retrieves the longest secondary text line.
   * <br>
   * Note that this must match the string passed in to the last
   * updateTextWidth call. The string can easily be determined
   * by using the methods above to manually find it.
   * @return the longest line in the text.
   * @see #updateTextWidthAndHeight(String)
   * @see #updateSecondaryTextLineInfo(String,FontMetrics)
   * @see #getNumberOfSecondaryTextLines()
   * @see #getLongestPrimaryTextLine()
   */
  public String getLongestSecondaryTextLine()
  {
    if (fLongestSecondaryTextLine == null)
    {
      return "";
    }
    return fLongestSecondaryTextLine;
  }
  
  // Returns the owner's text.
  protected String getOwnerText()
  {
  String sOwnerText = getOwner().getText();

  return sOwnerText;
  }
  
  /**
   * Returns the minimum width required to show the image and the entire text
   * with no overlap between the text and the edges of the node's shape.
   * @see #getTightHeight()
   */
  public double getTightWidth()
  {
    // update the text.
    updateTextWidthAndHeight(getOwnerText());
    // For example, an image 16 wide, text 50, gap 4 and margin 2 give 16 + 50 + 4 + 4 = 74.
    return getImageWidth() + getTextWidth() + fImgToTextGap + 2 * getMarginWidth();
  
  }

  /**
   * Returns the minimum height required to show the image and the entire text
   * with no overlap between the text and the edges of the node's shape.
   * @see #getTightWidth()
   */
  public double getTightHeight()
  {
    // update the text.
    updateTextWidthAndHeight(getOwnerText());
    
    // The margin pads only the text. The image height is compared as is, for example max(30 + 4,
    // 32) = 34.
    return Math.max(getTextHeight() + 2 * getMarginHeight(), getImageHeight());
  }

  /**
   * Set the text-image gap for the gap between the text and the image
   * @param imgTextGap
   */
  public void setImageTextGap(double imgTextGap)
  {
    fImgToTextGap = imgTextGap;
  }

  /**
   * Returns the width of the image.
   */
  public int getImageWidth()
  {
    if (getImage() != null && getImage().getImage() != null)
    {
      // Per java.awt.Image, this returns -1 while the width is not yet known. This UI is passed as
      // the observer to be notified when it is.
      return getImage().getImage().getWidth(this);
    }
    else
    {
      return (new TSEImage(TSEImageNodeUI.class, "images/default.gif")).getImage().getWidth(null);
    }   
    
  }
  
  /**
   * Returns the height of the image.
   */
  public int getImageHeight()
  {
    if (getImage() != null && getImage().getImage() != null)
    {
      return getImage().getImage().getHeight(this);
    }
    else
    {
      return (new TSEImage(TSEImageNodeUI.class, "images/default.gif")).getImage().getHeight(null);
    }      
  }

  /**
   * Called when the owner's text has been changed.
   * Splits the text at "|#" into primary and secondary text.
   * @param newText The new text value of the node's text.
   */
  @Override
  public void onTextChanged(String newText)
  {
    // Only the first "|#" splits the text, and the marker itself is dropped. For example,
    // "cpu|#80%" gives primary "cpu" and secondary "80%". newText must not be null.
    int inx = newText.indexOf("|#");
    if (inx != -1)
    {
      this.fPrimaryText = newText.substring(0, inx);
      fSecondaryText = newText.substring(inx + "|#".length());
    }else{
      this.fPrimaryText = newText;
      fSecondaryText = null;
    }
    super.onTextChanged(newText);
  }
  
  public double getTextOffsetY()
  {
    return 0;
  }

  /**
   * Returns the width of the primary+secondary text.
   * @return Pixel width.
   */
  public int getTextWidth()
  {
    return fTextWidth;
  }

  /**
   * Returns the height of the primary+secondary text.
   * @return Pixel height.
   */
  public int getTextHeight()
  {
    return fTextHeight;
  }

  /**
   * Returns the height of one line of the primary+secondary text.
   * @return Pixel height.
   */
  public int getLineHeight()
  {
    return fLineHeight;
  }

  /**
   * Returns number of lines of primary+secondary text.
   * @return number of lines.
   * @see #updateTextWidthAndHeight(String)
   */
  public int getNumberOfLines()
  {
    // This sums the primary and secondary line counts from the last update, so a trailing '\n' in
    // either text adds one.
    return fNumberOfPrimaryTextLines+fNumberOfSecondaryTextLines;
  }

  /**
   * Returns the longest line of the primary+secondary text.
   * @return String.
   * @see #updateTextWidthAndHeight(String)
   */
  public String getLongestLine()
  {
    if (fLongestPrimaryTextLine != null)
    {
      if (fLongestSecondaryTextLine != null)
      {
        // Lines are compared by character count, not pixel width. The result is null when there is
        // no primary line, even if a secondary line exists.
        if (fLongestPrimaryTextLine.length() >= fLongestSecondaryTextLine.length())
          return fLongestPrimaryTextLine;
        
        return fLongestSecondaryTextLine;
      }
      
      return fLongestPrimaryTextLine;
    }
    
    return null;
  }

  /**
   * Returns the current horizontal margin width of the node's inner rectangle to the text.
   * @return a positive double representing the horizontal margin width.
   * @see #setMarginWidth(double)
   */
  public double getMarginWidth()
  {
    return fMarginWidth;
  }

  /**
   * Returns the current vertical margin height of the node's inner rectangle to the text.
   * @return a positive double representing the vertical margin height.
   * @see #setMarginHeight(double)
   */
  public double getMarginHeight()
  {
    return fMarginHeight;
  }

  /**
   * Sets the margin width of the node's inner rectangle to the text.
   * @param to a positive double representing the new horizontal margin width.
   * @see #getMarginWidth()
   */
  public void setMarginWidth(double to)
  {
    fMarginWidth = to;
  }

  /**
   * Sets the margin height of the node's inner rectangle to the text.
   * @param to a positive double representing the new vertical margin height.
   * @see #getMarginHeight()
   */
  public void setMarginHeight(double to)
  {
    fMarginHeight = to;
  }

  /**
   * Sets the margin width and height of the node's inner rectangle to the text.
   * @param to a positive double representing the new margin width and height.
   */
   public void setMargin(double to)
   {
     fMarginWidth = to;
     fMarginHeight = to;
   }

  public int getNumberOfPrimaryTextLines()
  {
    return fNumberOfPrimaryTextLines;
  }
  
  public int getNumberOfSecondaryTextLines()
  {
    return fNumberOfSecondaryTextLines;
  }

  /**
   * Retrieves the space between the text and the image.
   * @return the space between text and image.
   * @see #setImageTextGap(double)
   */
  public double getImageTextGap()
  {
    return fImgToTextGap;
  }

  /**
   * Returns the Font this UI uses for the secondary text to be drawn in.
   * @return The Secondary Text Font
   */
  public TSEFont getSecondaryTextFont()
  {
    return fSecondaryTextFont;
  }
  
  /**
   * Assigns the Font this UI will use for the secondary text to be drawn in.
   * @param font Secondary Text Font.
   */
  public void setSecondaryTextFont(TSEFont font)
  {
    fSecondaryTextFont = font;
  }
  
  /**
   * Returns the Color this UI uses for the secondary text to be drawn in.
   * @return Secondary Text Color
   */
  public TSEColor getSecondaryTextColor()
  {
    return fSecondaryTextColor;
  }
  
  /**
   * Assigns the Color this UI will use for the secondary text to be drawn in.
   * @param color Secondary Text Color.
   */
  public void setSecondaryTextColor(TSEColor color)
  {
    fSecondaryTextColor = color;
  }
  
  /**
   * Draws the node filled with the selected color.
   */
  @Override
  public void drawSelected(TSEGraphics graphics)
  {
    // fill using the selected color, then draw the node normally
    TSEColor oldFillColor = getFillColor();
    boolean oldTransparent = isTransparent();
    // A selected node is always filled, even if it is normally transparent. The previous fill
    // color and transparency are put back after drawing.
    setTransparent(false);
    setFillColor(getSelectedColor());
    draw(graphics);
    setFillColor(oldFillColor);
    setTransparent(oldTransparent);
  }
}
