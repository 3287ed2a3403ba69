package com.dorratra.introscope.ui.tomsawyer.drawing;

import com.tomsawyer.drawing.geometry.TSConstRect;
import com.tomsawyer.graphicaldrawing.TSENode;
import com.tomsawyer.graphicaldrawing.TSTransform;
import com.tomsawyer.graphicaldrawing.awt.TSEColor;
import com.tomsawyer.graphicaldrawing.awt.TSEFont;
import com.tomsawyer.graphicaldrawing.awt.TSEGraphics;
import com.tomsawyer.graphicaldrawing.awt.TSEImage;
import com.tomsawyer.graphicaldrawing.awt.TSESVGImage;
import com.tomsawyer.graphicaldrawing.ui.simple.TSEImageNodeUI;
import com.tomsawyer.graphicaldrawing.ui.simple.TSESVGImageNodeUI;
import com.tomsawyer.util.TSSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Area;

/**
 * Node UI that draws an SVG image on the left and a block of text to its right. The node text is
 * split at the first "|#" into a primary and a secondary part. Each part has its own font and
 * color, and primary lines are drawn above secondary lines.
 */
public class MultiTextSVGImageNodeUI extends TSESVGImageNodeUI implements IMultiTextNodeUI {

	private static final long serialVersionUID = 2090799427436770876L;

	/**
	 * World-coordinate gap between the image's right edge and the text. It is used both in
	 * getTightWidth and for the text position in drawText.
	 */
	private double fImgToTextGap = 4.0;
	private double fOwnerwidth;
	private double fOwnerheight;

   private TSEFont fSecondaryTextFont = kDefaultSecondaryTextFont;
   private TSEColor fSecondaryTextColor = kDefaultSecondaryTextColor;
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
   private String fPrimaryText;
   private String fSecondaryText;
   private double fMarginWidth = kDefaultMarginWidth;
   private double fMarginHeight = kDefaultMarginHeight;
   
	
	/** 
     * Draws the node. 
     *  
     * @param g graphics context to draw the node to.
     */
    public void draw(TSEGraphics g)
    {
        TSTransform transform = g.getTSTransform();
        // The drawing origin is the node's top-left corner inset by the margins. drawText insets
        // the text by the same margins.
        int originX = transform.xToDevice(getOwnerNode().getLocalLeft() + this.getMarginWidth());
        int originY = transform.yToDevice(getOwnerNode().getLocalTop() - this.getMarginHeight());
        // A transparent node gets no background fill, so whatever is under it shows through.
        if (!isTransparent()) {
        	g.setColor(getFillColor().getColor());
            g.fillRect(getOwnerNode().getLocalBounds());
        }
       
        // Draw the image.
        //
        double wdt = getImageWidth();
        double hgt = getImageHeight();
        int deviceWidth = transform.widthToDevice(wdt);
        int deviceHeight = transform.heightToDevice(hgt);
        
        int nodeDeviceWidth = transform.widthToDevice(getOwnerNode().getWidth());
        int nodeDeviceHeight = transform.heightToDevice(getOwnerNode().getHeight());
        
        // When the image would be under 3 device pixels in both directions, the SVG is not
        // rendered. A black outline of the image area stands in for it, and the text is still
        // drawn.
        if (deviceWidth < 3 && deviceHeight < 3)
        {
            g.setColor(Color.black);
            g.drawRect(originX, originY, deviceWidth, deviceHeight);
            
            drawText(g);
        }else{
        	//set the clip image (it helps when image is drawn out the the border)
        	Shape oldClip = g.getClip();
           // On older JVMs no clip is set, and the image is drawn unclipped.
           if(TSSystem.isJVM15orAbove()) {           
        	if(oldClip == null) {
        		//the whole drawing clip can be the Node bounds clip
        		g.setClip(originX, originY, nodeDeviceWidth, nodeDeviceHeight );
        	}else {
        		// compute the intersection of both clips, if oldClip is not null       	
      				
        		//the oldClip is a rectangle and we can get the bounds from it
               	if(oldClip instanceof Rectangle){
               		
        			Rectangle oldClipRect = (Rectangle) oldClip;                			
        			
        			// This branch narrows the old clip to the image's device rectangle. The
        			// non-rectangular branch below uses the node's device bounds instead.
        			int oldClipBottomY = originY + deviceHeight;
        			int oldClipRightLocalX = originX + deviceWidth;
        			
        			int newLeft   = (int)StrictMath.max(oldClipRect.getMinX(), originX);
        			int newTop    = (int)StrictMath.max(oldClipRect.getMinY(), originY);
        			int newRight  = (int)StrictMath.min(oldClipRect.getMaxX(), oldClipRightLocalX);
        			int newBottom = (int)StrictMath.min(oldClipRect.getMaxY(), oldClipBottomY);
        			
					// Adjust the clip with this intersection. 
					g.setClip(newLeft, newTop, newRight-newLeft, newBottom-newTop);
        			
        		}
        		// the oldClip is not a Rectangle, so we have to create a rectangle and compute
        		// the intersection of both shapes
        		else{
        			//create a rectangle with the node device bounds
        			Rectangle newRect = new Rectangle();
					// Initialize with node device coordinates.
        			newRect.setBounds(originX, originY, nodeDeviceWidth,nodeDeviceHeight);
        			// Area accepts any clip shape, so the intersection keeps drawing inside both
        			// the old clip and the node bounds.
        			Area oldClipArea = new Area(oldClip);
        			Area newClipArea = new Area(newRect);                			
        			newClipArea.intersect(oldClipArea);
        			g.setClip(newClipArea);
        		}        			        			
        	}
           }
        	
			// Without an image, the default.gif resource located relative to TSEImageNodeUI is
			// drawn, scaled to the computed image size.
			if (this.getImage() == null) {
				g.drawImage(new TSEImage(TSEImageNodeUI.class, "images/default.gif").getImage(), originX, originY, deviceWidth, deviceHeight, null);
			} else {
				
				TSESVGImage im = this.getImage();

				// The anti-aliasing hint is overridden only when the image already carries one.
				// The old value is put back after drawing so the setting does not stay on the
				// image.
				Object defaultAntialiasing = im
						.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
				
				if (defaultAntialiasing != null) {
					im
							.setRenderingHint(
									RenderingHints.KEY_ANTIALIASING,
									this.isImageAntiAliasingEnabled() ? RenderingHints.VALUE_ANTIALIAS_ON
											: RenderingHints.VALUE_ANTIALIAS_OFF);
				}
							
				// Any exception while rendering the SVG falls back to the default image in the
				// same rectangle, so one bad image does not abort drawing the node.
				try {
					// If drawing the image fails, display the default
					// image instead.
					im.draw(g, originX, originY, deviceWidth, deviceHeight,
							transform.getDeviceBounds());
				} catch (Exception ex) {
					// The draw failed for some reason, just display default
					g.drawImage(new TSEImage(TSEImageNodeUI.class,
												"images/default.gif").getImage(),
								originX, originY, deviceWidth, deviceHeight, null);
					
				}

				if (defaultAntialiasing != null) {
					im.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							defaultAntialiasing);
				}
			}
	         //reset the clip to old clip
	         g.setClip(oldClip);
	         
	         //and now draw the text
	         drawText(g);
        }
        
        // An explicit border takes precedence, and the pale resize outline is drawn only when no
        // border is set. Sizes are rounded before comparing, so differences under half a unit do
        // not count as a resize.
        if(isBorderDrawn())
        {
        	drawBorder(g, getOwnerNode().getLocalBounds(), getBorderColor());
        }
        else if(Math.round(getOwnerNode().getLocalOriginalWidth()) != Math.round(getOwnerNode().getLocalWidth()) ||
        		Math.round(getOwnerNode().getLocalOriginalHeight()) != Math.round(getOwnerNode().getLocalHeight())) 
        {
        	//If no border draw is set but the original width / height is 
        	//different to the current width / height, the node was
        	//resized, so draw a pale border to show its bounds
        	g.setColor(TSEColor.paleGray);
        	g.drawRect(getOwnerNode().getLocalBounds());        	
        }        	
        
        // The highlight is drawn last so it sits on top of the fill, image, text and border.
        drawHighlight(g);
    }
    
   /**
     * Draws the text.
     * 
     * @param graphics		graphics context to draw the node to.
     */
	public void drawText(TSEGraphics graphics) {

		Font nodeFont, scaledSecondaryFont;
		TSTransform transform = graphics.getTSTransform();

		FontMetrics anMetric, secondaryMetric;
      
		// Text measurements are cached and recomputed only when the owner's size differs from the
		// size seen on the previous call.
		if (getOwner().getWidth() != fOwnerwidth || getOwner().getHeight() != fOwnerheight) {
			fOwnerwidth = getOwner().getWidth();
			fOwnerheight = getOwner().getHeight();
			updateTextWidthAndHeight();
		}

		String formattedText = this.formattedText;
		// Nothing is drawn while the text is being edited in place, or when there is no formatted
		// text.
		if (!isInPlaceEditing()) {
			if (formattedText != null) {
				TSConstRect myRect = getOwner().getLocalBounds();

				// For a TSENode the text area is the shape's inner rectangle, so text stays inside
				// non-rectangular shapes.
				if(getOwner() instanceof TSENode)
					myRect = ((TSENode)getOwner()).getShape().getCurrentInnerRect(myRect.getCenterX(), myRect.getCenterY(),
							myRect.getWidth(), myRect.getHeight());
				
				// The text starts right of the image. Example: left 0, text offset 0, image width
				// 16, gap 4 and margin 2 give a text left edge of 22 world units.
				double ownerLeft = myRect.getLeft() 
								+ this.getTextOffsetX() 
								+ this.getImageWidth() + this.fImgToTextGap + this.getMarginWidth();
				double ownerTranslatedTop = myRect.getTop() - this.getTextOffsetY() - this.getMarginHeight();

				nodeFont = getScaledFont(transform);
				graphics.setFont(nodeFont);
				anMetric = graphics.getFontMetrics();
				int anLength = anMetric.stringWidth(getLongestPrimaryTextLine());

				scaledSecondaryFont = getScaledSecondaryTextFont(transform);
				graphics.setFont(scaledSecondaryFont);
				secondaryMetric = graphics.getFontMetrics();
				int secondaryLength = secondaryMetric
						.stringWidth(getLongestSecondaryTextLine());

				// From here on ownerLeft is the right edge of the text block, and each line ends
				// there. Example: block left at device x 100 and a longest line of 120 px means an
				// 80 px line spans x 140 to 220.
				int longestLine = StrictMath.max(anLength, secondaryLength);

				FontMetrics longerLineMetric;
				// The first baseline comes from the font whose longest line is wider. Ascent minus
				// leading places it just below the text top.
				if (anLength < secondaryLength) {
					longerLineMetric = secondaryMetric;
				} else {
					longerLineMetric = anMetric;
				}
				int yOffset = longerLineMetric.getAscent()
						- longerLineMetric.getLeading();

				// Lines are right-aligned to the longest line.
				ownerLeft = transform.xToDevice(ownerLeft) + longestLine;
				ownerTranslatedTop = transform.yToDevice(ownerTranslatedTop)
						+ yOffset;

				final Shape oldClip = graphics.getClip();
				Rectangle rect = transform.boundsToDevice(myRect);
				// clipRect intersects with the current clip. That clip is saved first and restored
				// after both passes.
				graphics.clipRect(rect.x, rect.y, rect.width, rect.height);

				Object oldAA = graphics
						.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
				// Anti-aliasing is handled as for the image: overridden only when the graphics
				// already holds a value, and restored afterwards.
				if (oldAA != null) {
					graphics
							.setRenderingHint(
									RenderingHints.KEY_ANTIALIASING,
									this.isTextAntiAliasingEnabled() ? RenderingHints.VALUE_ANTIALIAS_ON
											: RenderingHints.VALUE_ANTIALIAS_OFF);
				}

				FontMetrics metric = null;
				String text = null;

				// Pass 0 draws the primary text and pass 1 the secondary text. The y position is
				// not reset between passes, so secondary lines continue directly below the primary
				// ones.
				for (int i = 0; i < 2; i++) {
					int currentIndex = 0;
					int lineLength = 0;
					if (i == 0) {
						text = this.fPrimaryText;
						graphics.setColor(getTextColor().getColor());
						graphics.setFont(nodeFont);
						metric = graphics.getFontMetrics();
					} else {
						text = this.fSecondaryText;
						graphics.setColor(this.fSecondaryTextColor);
						graphics.setFont(scaledSecondaryFont);
						metric = graphics.getFontMetrics();
					}

					if (text != null) {
						int textLength = text.length();
						while (currentIndex < textLength) {
							lineLength = text.indexOf('\n', currentIndex);
							if (lineLength == -1) {
								lineLength = textLength;
							}
							String drawnString = text.substring(currentIndex,
									lineLength);
							// Empty lines are not drawn but still advance y, so blank lines keep
							// their vertical space.
							if (drawnString.length() > 0) {
								graphics.drawString(drawnString, (int)ownerLeft
										- metric.stringWidth(drawnString), (int)ownerTranslatedTop);
							}
							ownerTranslatedTop += metric.getHeight();
							// Stepping past the '\n' means a trailing newline ends the loop
							// without drawing another line.
							currentIndex = lineLength + 1;
						}
					}

				}

				if (oldAA != null) {
					graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							oldAA);
				}

				graphics.setClip(oldClip);

			}
		}
		
	}

    /**
     * Gets the font of the secondary text of the node with the given transform.
     * 
     * @param transform the current transform of the consumer.
     * @return a font based on the given transform.
     */
    public Font getScaledSecondaryTextFont(TSTransform transform)
    {
        // A null secondary font yields null, just as getScaledFont does for a null primary font.
        if (fSecondaryTextFont == null)
        {
            return null;
        }
        
        return fSecondaryTextFont.getScaledFont(transform.getScaleX(),
        											getLongestSecondaryTextLine(),
        											transform.widthToDevice(getTextWidth()));
    }
        
    /**
     * Gets the font of the label of the node with the given transform.
     * 
     * @param transform the current transform of the consumer.
     * @return a font based on the given transform.
     */
    public Font getScaledFont(TSTransform transform)
    {
        TSEFont font = getFont();
        if (font == null)
        {
            return null;
        }
        
        return font.getScaledFont(transform.getScaleX(),
        							   getLongestPrimaryTextLine(),
        							   transform.widthToDevice(getTextWidth()));
    }
	
    /**
     * Counts lines as newlines plus one: null gives 0, "" gives 1, and both "a\nb" and "a\n" give
     * 2. indexOf overwrites k on each pass, so k++ only matters for the exit test.
     */
    private int numberOfLinesInText(String text)
    {
    	int numberOfLinesIntext = 0;
    	
    	if(text == null)
    		return numberOfLinesIntext;
    		
    	numberOfLinesIntext = 1; 
    	int startLineIndex = 0;
        for (int k = 0; k < text.length(); k++)
        {
            k = text.indexOf('\n', startLineIndex);
            if (k == -1)
            {
                k = text.length();
            } else {
            	numberOfLinesIntext++;
            }
            
            startLineIndex = k + 1;
        }
                
    	
    	return numberOfLinesIntext;
    	
    }
    
	/**
     * Updates information concerning the text in the node. 
     * 
     * @param aText the text of the node.
     */
    protected void updateTextWidthAndHeight(String aText)
    {
    	// Totals and line counts are reset first, so a missing font or null text leaves them at
    	// zero.
    	if (getOwner() != null){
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
    		
    		if (getFont() == null || getFont().getFont() == null){
    			return;
    		}

    		//usually the getFontMetrics method requires that we use a graphics
    		//context, accessing it from the graphics phase, however, here we use
    		//the static method from the toolkit.
    		FontMetrics metric = Toolkit.getDefaultToolkit().getFontMetrics(getFont().getFont());
    		FontMetrics secondaryMetric = Toolkit.getDefaultToolkit().getFontMetrics(getSecondaryTextFont().getFont());
    		// The line height is the taller of the primary and secondary fonts' line heights.
    		fLineHeight =StrictMath.max(metric.getHeight(), secondaryMetric.getHeight());
    		if (getOwner() == null) {
    			return;
    		}
    		
    		// Make sure we have valid text.
    		if (aText == null)
    			return;
    		
    		// Get the text length
    		fTextLength = aText.length();
            
    		// Get each lines information for each component
            updatePrimaryTextLineInfo(fPrimaryText, metric);
            // The lines measured come from fPrimaryText and fSecondaryText as split by
            // onTextChanged. aText is only checked for null and its length stored.
            updateSecondaryTextLineInfo(fSecondaryText, secondaryMetric);
            
            // Width is that of the wider part. Heights add because secondary lines sit below
            // primary lines.
            fTextWidth = Math.max(fPrimaryTextWidth, fSecondaryTextWidth);
            fTextHeight = fPrimaryTextHeight + fSecondaryTextHeight;
    	}
	}
    
    /**
     * Updates information concerning the text in the node. 
     * 
     * @param text the text to parse for primary text.
     * @param metric the FontMetrics to use for the text.
     */
	private void updatePrimaryTextLineInfo(String text, FontMetrics metric){
		if (text == null)
			return;
		
		int length = text.length();
		
		// The line count is the newline count plus one, so a trailing newline counts as an extra
		// empty line.
		fNumberOfPrimaryTextLines = 1;
		int curIndex=0;
		int prevIndex=0;
		
		while (curIndex < length)
		{
			curIndex = text.indexOf('\n', prevIndex);
			if (curIndex == -1)
			{
				curIndex = length;
			} else {
				fNumberOfPrimaryTextLines++;
			}
			String drawnString = text.substring(prevIndex, curIndex);
			int w = metric.stringWidth(drawnString);
			
			if (w > fPrimaryTextWidth)
			{
				fPrimaryTextWidth = w;
				fLongestPrimaryTextLine = drawnString;
			}
			prevIndex = curIndex + 1;
		}
		// An empty primary text still counts as one line but has zero height.
		if (text.equals("")){
			fPrimaryTextHeight = 0;
		} else {
			// The height leaves out the leading below the last line. Example: 3 lines of height 15
			// with leading 2 give 43.
			fPrimaryTextHeight = fNumberOfPrimaryTextLines*metric.getHeight() - metric.getLeading();
		}
	}
	
    /**
     * Updates information concerning the text in the node. 
     * 
     * @param text the text to parse for secondary text.
     * @param metric the FontMetrics to use for the text.
     */
	private void updateSecondaryTextLineInfo(String text, FontMetrics metric){
		// Null or empty secondary text returns early, leaving its line count at zero.
		if (text == null || text.length() <= 0)
			return;
		
		int length = text.length();
		
		fNumberOfSecondaryTextLines = 1;
		int curIndex=0;
		int prevIndex=0;
		
		while (curIndex < length)
		{
			curIndex = text.indexOf('\n', prevIndex);
			if (curIndex == -1)
			{
				curIndex = length;
			} else {
				fNumberOfSecondaryTextLines++;
			}
			String drawnString = text.substring(prevIndex, curIndex);
			int w = metric.stringWidth(drawnString);
			
			if (w > fSecondaryTextWidth)
			{
				fSecondaryTextWidth = w;
				fLongestSecondaryTextLine = drawnString;
			}
			prevIndex = curIndex + 1;
		}
		if (text.equals("")){
			fSecondaryTextHeight = 0;
		} else {
			fSecondaryTextHeight = fNumberOfSecondaryTextLines*metric.getHeight() - metric.getLeading();
		}
	}
	
	/**
	 * Returns the Longest Line in the primary text part of the label.
	 * 
	 * @return primary text's longest line a String.
	 */
	public String getLongestPrimaryTextLine() {
		// Returning "" instead of null lets font scaling and stringWidth run before any text has
		// been measured.
		if (fLongestPrimaryTextLine == null){
			return "";
		}
		return fLongestPrimaryTextLine;
	}
	
	/**
	 * Returns the Longest Line in the secondary text part of the label.
	 * 
	 * @return secondary text's longest line as a String.
	 */
	public String getLongestSecondaryTextLine() {
		if (fLongestSecondaryTextLine == null){
			return "";
		}
		return fLongestSecondaryTextLine;
	}
	
    /**
     * Gets the text of the owner this child belongs to.
     * 
     * @return the text of the owner.
     */
    protected String getOwnerText()
    {  
    	return getOwner().getText(); 
    }

    /**
     * Returns the tight width of the node. This is computed as the image width
     * plus the text width, the image to text gap and twice the margin width.
     *
     * @return the tight width.
     */
    public double getTightWidth()
    {
        // Measurements are refreshed from the owner's current text before summing. Example: image
        // 16, text 100, gap 4 and margin 2 give 16 + 100 + 4 + 4 = 124.
        updateTextWidthAndHeight(getOwnerText());
        return getImageWidth() + getTextWidth() + fImgToTextGap + 2*this.getMarginWidth();
    }
    
    
    /**
     * Returns the tight height of the node. This is computed as the maximum of
     * the text height plus twice the margin height and the {@link #getImageHeight()}.
     *
     * @return the tight height.
     */
    public double getTightHeight()
    {
        updateTextWidthAndHeight(getOwnerText());
        // The image height is compared without margins. Example: text 43, margin 2 and image 32
        // give max(47, 32) = 47.
        return Math.max(getTextHeight() + 2*this.getMarginHeight(), getImageHeight());
    }
    
    /**
     * Sets the distance between text and image.
     * 
     * @param distance the distance (in world coordinates) between the image and
     *            the text.
     */
    public void setImageTextGap(double distance)
    {
        fImgToTextGap = distance;
    }
	
    /**
     * Gets the width of the bitmap used as the cookie.
     * 
     * @return the width of the image.
     */
    public double getImageWidth()
    {
      if( getImage() == null)
      {
    	  // Without an image, a new TSEImage for default.gif is created on every call and its
    	  // pixel size is used.
    	  return  new TSEImage(TSEImageNodeUI.class,
											  "images/default.gif").getImage().getWidth(null);
      }
      else
      {
    	  return getImage().getWidth();
      }
    }
	
    /**
     * Gets the height of the bitmap used as the cookie.
     * 
     * @return the height of the image.
     */
    public double getImageHeight()
    {
      if( getImage() == null)
      {
    	  return  new TSEImage(TSEImageNodeUI.class,
											  "images/default.gif").getImage().getHeight(null);
      }
      else
      {
    	  return getImage().getHeight();
      }
    	
    }
    
    /**
     * Splits the text into primary and secondary text at the |# marker.
     * 
     * @param text the text of the node.
     */
    @Override
    public void onTextChanged(String text)
    {
		// If the node's text contains |# formatting characters then we have multi-text.
		int bIndex = text.indexOf("|#");
		// Only the first "|#" splits the text, and both marker characters are dropped:
		// "Name|#Detail" gives "Name" and "Detail". Any later "|#" stays in the secondary text.
		if (bIndex != -1){
			fPrimaryText = text.substring(0, bIndex);
			fSecondaryText = text.substring(bIndex + "|#".length());
		}
		else{
			// Without a marker the whole text becomes primary, and there is no secondary text.
			fPrimaryText = text;
			fSecondaryText = null;
		}
		super.onTextChanged(text);
    }

    /** 
     * Gets the vertical offset of the text.
     * 
     * @return the vertical offset of the text.
     */
    public double getTextOffsetY()
    {
    	// This always returns 0, so the text top is inset by the margin height alone.
    	return 0;
    }
    
    /**
     * Gets the width of the text.
     * 
     * @return the width of the text.
     */
    public int getTextWidth()
    {
       return this.fTextWidth;
    }
    
    /**
     * Returns the height of the text in the node.
     * 
     * @return the height of the text in the node.
     */
    public int getTextHeight() 
    {
    	return this.fTextHeight;
    }
    
    /**
     * Returns the line height of the text in the node.
     * 
     * @return the line height of the text in the node.
     */
    public int getLineHeight() 
    {
    	return this.fLineHeight;
    }
    
    /**
     * Returns the number of text lines in the node.
     * 
     * @return the number of primary and secondary text lines.
     */
    public int getNumberOfLines() 
    {
    	return this.fNumberOfPrimaryTextLines + this.fNumberOfSecondaryTextLines;
    }
	
    /**
     * Returns the Longest Line in the label.
     * 
     * @return longest line a String.
     */
	public String getLongestLine() {
		
		// Lines are compared by character count, not pixel width. The result is null when there is
		// no primary line, even if a secondary line exists.
		if ((fLongestPrimaryTextLine != null) &&
			(fLongestSecondaryTextLine != null)) {
			return (fLongestPrimaryTextLine.length() >= fLongestSecondaryTextLine.length())?fLongestPrimaryTextLine:fLongestSecondaryTextLine;
		}
		if(fLongestPrimaryTextLine != null) { //Secondary is null
            return fLongestPrimaryTextLine;
        }
		else {
			return null; // Primary is null
		}
	}
	
	/**
     * Returns the Horizontal Margin for the label.
     * 
     * @return horizontal margin.
     */
	public double getMarginWidth() {
		return fMarginWidth;
	}
	
	/**
     * Returns the Vertical Margin for the label.
     * 
     * @return vertical margin.
     */
	public double getMarginHeight() {
		return fMarginHeight;
	}
	
	/**
     * Sets the Horizontal Margin for the node UI.
     * 
     * @param marginWidth value.
     */
	public void setMarginWidth(double marginWidth) {
		this.fMarginWidth = marginWidth;
	}
	
	/**
     * Sets the Vertical Margin for the node UI.
     * 
     * @param marginHeight value.
     */
	public void setMarginHeight(double marginHeight) {
		this.fMarginHeight = marginHeight;
	}
	
	/**
     * Sets the Margin for the node UI.
     * 
     * @param margin value.
     */
	public void setMargin(double margin) {
		this.fMarginWidth = margin;
		this.fMarginHeight = margin;
	}

	/**
     * Returns the number of primary text lines in the node.
     * 
     * @return the number of primary text lines.
     */
    public int getNumberOfPrimaryTextLines() 
    {
    	return this.fNumberOfPrimaryTextLines;
    }                
    
    /**
     * Returns the number of secondary text lines in the node.
     * 
     * @return the number of secondary text lines.
     */
    public int getNumberOfSecondaryTextLines() 
    {
    	return this.fNumberOfSecondaryTextLines;
    }

    /**
     * Returns the distance from the bitmap used as the cookie to the text label.
     *
     * @return the distance in world coordinates.
     */
    public double getImageTextGap()
    {
        return fImgToTextGap;
    }

	/**
	 * Gets the custom <code>TSEFont</code> for the secondary text.
	 * 
	 * @return The secondary text font.
	 */
	public TSEFont getSecondaryTextFont() {
		return fSecondaryTextFont;
	}
	
	/**
	 * Sets the <code>TSEFont</code> for the secondary text.
	 * 
	 * @param font The <code>TSEFont</code>.
	 */
	public void setSecondaryTextFont(TSEFont font) {
		fSecondaryTextFont = font;
	}
	
	/**
	 * Gets the custom <code>TSEColor</code> for the secondary text.
	 * 
	 * @return The secondary text color.
	 */
	public TSEColor getSecondaryTextColor() {
		return fSecondaryTextColor;
	}
	
	/**
	 * Sets the <code>TSEColor</code> for the secondary text.
	 * 
	 * @param color The <code>TSEColor</code>.
	 */
	public void setSecondaryTextColor(TSEColor color) {
		fSecondaryTextColor = color;
	}
	
    /** 
     * Overridden to set the fill color to the selected color, then set it back.
     * 
     * @param graphics Graphics context to draw the selected state of the node to.
     */
    public void drawSelected(TSEGraphics graphics)
    {
        // The node is drawn once as opaque with the selected color, then the previous fill color
        // is put back.
        TSEColor fill = getFillColor();
        boolean transparent = isTransparent();
        setTransparent(false);
        setFillColor(getSelectedColor());
        draw(graphics);
        setFillColor(fill);
        setTransparent(transparent);
    }
}
