/*
 * Holds the zoom state of the wedding cake diagram: a milliseconds-per-pixel scale, an integer
 * zoom level, and the entry time stamp that maps to x = kLeftMargin. Timestamps and durations
 * become pixel positions through timeStampToXValue and durationToWidth, which the container and
 * its lanes use for layout and tick lines. setFullWidthZoomLevel fits a duration to the viewer and
 * derives the scale range from it; setZoomLevel then picks a scale within that range and
 * revalidates and repaints every registered component. Both zoom setters assert that they run on
 * the Swing event thread.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace.visualizers.weddingcake;

import com.dorratra.util.validate.ValidationException;
import com.dorratra.util.validate.ValidationUIUtilities;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.SwingAssertion;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

// A simple class to capture transient zoom values of the WeddingCake diagram
class ZoomHelper
  {
  // Left margin in pixels before the time axis starts
  private static final int kLeftMargin = 15;
  
  // Initial number of milliseconds per pixel
  private static final int kDefaultMillisToPixels = 32;
  
  /**
   * Current scale; timeStampToXValue and durationToWidth divide by it, so it must stay above zero.
   */
  private float fMillisToPixels = kDefaultMillisToPixels;
  /**
   * Overwritten by computeMinMaxMillisToPixels in the constructor.
   */
  private float fMaxMillisToPixels = kDefaultMillisToPixels * 16;
  private float fMinMillisToPixels = 1.0f;
  
  // Each zoom level above the minimum halves the milliseconds per pixel
  private static final int kMaxZoomLevel = 9;
  private static final int kMinZoomLevel = 0;
  private static final int kDefaultZoomLevel = 0;
  
  // Defines the current input factor (level), always [0, kMaxZoomLevel]
  private int fZoomLevel = kDefaultZoomLevel;
  
  /**
   * Time that maps to x = kLeftMargin; it stays 0 until setEntryTimeStamp is called.
   */
  private long fEntryTimeStamp;
  private TransactionSnapshotPane fSnapshotPane;
  /**
   * Set semantics mean that registering a component twice keeps one entry; setZoomLevel
   * revalidates and repaints every member.
   */
  private Set fZoomAffectedComponents = new HashSet();
  
  //---------------------------------------------------------------------------
  public ZoomHelper(TransactionSnapshotPane snapshotPane)
    {
    fSnapshotPane = snapshotPane;
    
    fEntryTimeStamp = 0;
    
    this.computeMinMaxMillisToPixels();
    }
  //---------------------------------------------------------------------------
  public void setEntryTimeStamp(long ts)
    {
    fEntryTimeStamp = ts;
    }
  //--------------------------------------------------------------------------- 
  public void computeMinMaxMillisToPixels()
  {
    // kMinZoomLevel is 0, so the first loop leaves the value as is and the maximum equals the
    // current scale; the second loop halves it nine times, so the minimum is that scale divided by
    // 512. Example: 20 ms per pixel gives a max of 20 and a min of 0.0390625.
    float millisToPixels = this.fMillisToPixels;
    
    for (int i = 0; i < ZoomHelper.kMinZoomLevel; i++)
      millisToPixels *= 2;
   
    this.fMaxMillisToPixels = millisToPixels;
    
    millisToPixels = this.fMillisToPixels;
    
    for (int i = 0; i < ZoomHelper.kMaxZoomLevel; i++)
      millisToPixels /= 2;
    
    this.fMinMillisToPixels = millisToPixels;
  }
//---------------------------------------------------------------------------
  public void setFullWidthZoomLevel(long duration, int viewerWidth)
  {
    SwingAssertion.assertSwingSafe();
    
    // Remove the margins on both sides
    int viewerAvailableWidth = viewerWidth - ZoomHelper.kLeftMargin - 15;
    
    // A zero duration becomes 2 so the scale stays above zero.
    duration = (duration == 0 ? 2 : duration);
    
    // viewerWidth must exceed the 30 pixels of margin.
    Assertion.wilyAssert(viewerAvailableWidth > 0);
    
    // Example: duration 10000 and viewerWidth 530 give 500 available pixels and 20 ms per pixel.
    float newMillisToPixels = (float)duration / viewerAvailableWidth;
 
    this.fMillisToPixels = newMillisToPixels;
    this.computeMinMaxMillisToPixels();
            
    Assertion.wilyAssert(this.fMillisToPixels > 0.0f && this.fMillisToPixels <= this.fMaxMillisToPixels);
    
    // Level 0 restores fMillisToPixels to the new maximum, which is the fitted scale, and triggers
    // the revalidation.
    this.setZoomLevel(kDefaultZoomLevel);
  }
  //---------------------------------------------------------------------------
  public void setZoomLevel(int newZoomLevel)
    {
    SwingAssertion.assertSwingSafe();
    
    Assertion.wilyAssert(newZoomLevel >= ZoomHelper.kMinZoomLevel && newZoomLevel <= ZoomHelper.kMaxZoomLevel);

    fMillisToPixels = this.fMaxMillisToPixels; // start at maximum level, and reduce based on parameter
    // Example: a max of 20 and level 3 give 2.5 ms per pixel.
    for (int i = 0; i < newZoomLevel; ++i)
      fMillisToPixels /= 2;
    
    fZoomLevel = newZoomLevel;
    
    Assertion.wilyAssert((this.fMillisToPixels >= this.fMinMillisToPixels) && (this.fMillisToPixels <= this.fMaxMillisToPixels));
    
    try {
    // Failures are only printed; the zoom change still goes ahead.
    ValidationUIUtilities.validateChildComponents(fSnapshotPane, 0, true);
    } catch (ValidationException e) {e.printStackTrace();}
    
    Iterator components = fZoomAffectedComponents.iterator();
    
    while (components.hasNext())
      {
      JComponent c = (JComponent)components.next();
      
      // revalidate lets each lane re-run its Layout against the new scale.
      c.revalidate();
      c.repaint();
      }

    // Scroll the selected component into view later on the event thread
    SwingUtilities.invokeLater(new Runnable()
      {
      public void run()
        {
        fSnapshotPane.ensureSelectedComponentIsVisible();
        }
        
      });
    }
  //---------------------------------------------------------------------------
  public int getZoomLevel()
    {
    return fZoomLevel;
    }
  //---------------------------------------------------------------------------
  public int timeStampToXValue(long ts)
    {
    long relative = ts - fEntryTimeStamp;
    
    // Example: entry 1000, ts 1640 and scale 32 give 640 / 32 = 20, plus 15 for 35. Times before
    // the entry give x below the margin, possibly negative.
    return durationToWidth(relative) + kLeftMargin;
    }
  //---------------------------------------------------------------------------
  public int durationToWidth(long duration)
    {
    // The int cast truncates toward zero, so 2000 ms at 32 ms per pixel is 62 pixels.
    return (int)(duration / fMillisToPixels);
    }
  //---------------------------------------------------------------------------
  public int getTickInterval()
    {
  	int interval = 100;
  
  	// Picks the grid spacing in milliseconds from the scale: the coarser the scale, the wider the
  	// spacing. Example: a scale of 32 passes the test against 31 and gives 2000 ms, about 62
  	// pixels; a scale of 20 gives 1000 ms, 50 pixels.
  	if (fMillisToPixels > 262144)
  		interval = 16384 * 1000;
  	else if (fMillisToPixels > 131072)
  		interval = 8192 * 2000;
  	else if (fMillisToPixels > 65536)
  		interval = 4096 * 2000;
  	else if (fMillisToPixels > 32768)
  		interval = 2048 * 2000;
  	else if (fMillisToPixels > 16384)
  		interval = 1024 * 2000;
  	else if (fMillisToPixels > 8192)
  		interval = 512 * 2000;
  	else if (fMillisToPixels > 4096)
  		interval = 256 * 2000;
  	else if (fMillisToPixels > 2048)
  		interval = 128 * 1000;
  	else if (fMillisToPixels > 1024)
  		interval = 64 * 1000;
  	else if (fMillisToPixels > 512)
  		interval = 32 * 1000;
  	else if (fMillisToPixels > 255)
		interval = 16 * 1000;
  	else if (fMillisToPixels > 127)
		interval = 8 * 1000;
  	else if (fMillisToPixels > 63)
		interval = 4 * 1000;
  	else if (fMillisToPixels > 31)
		interval = 2 * 1000;
  	else if (fMillisToPixels > 13)
  		interval = 1000;
  	else if (fMillisToPixels > 7)
  		interval = 500;
  	else if (fMillisToPixels > 3)
  		interval = 250;
  	else if (fMillisToPixels > 1)
  		interval = 100;
  	else if (fMillisToPixels > 0.50)
  		interval = 50;
  	else if (fMillisToPixels > 0.25)
  		interval = 25;
  	else if (fMillisToPixels > 0.12)
		interval = 10;
  	else if (fMillisToPixels > 0.06)
		interval = 5;
  	else if (fMillisToPixels > 0.03)
		interval = 2;
  	else
		interval = 1;
  
  	return interval;
    }
  //---------------------------------------------------------------------------
  public long getEntryTimeStamp()
    {
    return fEntryTimeStamp;
    }
  //---------------------------------------------------------------------------
//---------------------------------------------------------------------------
  public int getMinZoomLevel()
  {
    return ZoomHelper.kMinZoomLevel;
  }
//---------------------------------------------------------------------------
  public int getMaxZoomLevel()
  {
    return ZoomHelper.kMaxZoomLevel;
  }
  //---------------------------------------------------------------------------
  public int getDefaultZoomLevel()
    {
    return kDefaultZoomLevel;
    }
  //---------------------------------------------------------------------------
  public int getPreferredWidth()
    {
    // Add the margins on both sides
    return this.durationToWidth(fSnapshotPane.getElapsedTime()) + 
      ZoomHelper.kLeftMargin + 15;
    }
  //---------------------------------------------------------------------------
  public void addZoomAffectedComponent(JComponent c)
    {
    // Components stay registered until they are removed or the set is cleared.
    fZoomAffectedComponents.add(c);
    }
  //---------------------------------------------------------------------------
  public void removeZoomAffectedComponent(JComponent c)
    {
    fZoomAffectedComponents.remove(c);
    }
  //---------------------------------------------------------------------------
  public void clearZoomAffectedComponentSet()
    {
    fZoomAffectedComponents.clear();
    }
  //---------------------------------------------------------------------------
  public TransactionSnapshotPane getSnapshotPane()
	{
	return fSnapshotPane;
	}
  //---------------------------------------------------------------------------
  }
