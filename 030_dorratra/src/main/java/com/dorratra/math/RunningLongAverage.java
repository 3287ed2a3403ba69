/*
 * Keeps an exact running sum of long values, with count, minimum and maximum, without overflowing
 * a long. The sum is held in sign-magnitude form as fIsPositive plus two non-negative longs,
 * magnitude = fValueHigh * Long.MAX_VALUE + fValueLow. Single values are added with carry and
 * borrow logic in internalCombineValue, using incrementHigh and decrementHigh. Whole pre-averaged
 * groups go through a fast long path or a BigInteger round trip via getValue and setValue. The
 * average uses plain long division while the high part is zero and BigDecimal otherwise.
 */
package com.dorratra.math;

import com.dorratra.wilyassert.Assertion;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Random;

public final class RunningLongAverage
{
  private static final boolean fSafetyChecksOn = false;  // use this for testing purposes
  
  private long fCount;
  private long fValueHigh;
  private long fValueLow;
  private long fMinimum;
  private long fMaximum;
  private boolean      fIsPositive = true; 
  private BigInteger   fSafetyCheck;
  private static final BigInteger kBigIntZero = new BigInteger( "0" );
  private static final BigInteger kBigIntMaxVal = new BigInteger( "9223372036854775807" );
  
  public RunningLongAverage()
  {
    super();
  }

  public void reset()
  {
    fCount = 0L;
    fValueHigh = 0L;
    fValueLow = 0L;
    fMinimum = 0L;
    fMaximum = 0L;
    fIsPositive = true;
  }
  
  /**
   * Bounds are exclusive at ±1073741823, so the product of two such values stays below 2^60 and
   * fits in a long.
   */
  private static boolean is30BitsOrLess(final long val)
  {
      if((val < (2147483647L/2)) && (val > (-2147483648L/2)) )
	      return true;
      else
	      return false;
  }
  
  public void combineValue( long avg, long count, long minimum, long maximum)
  {
    // Empty groups are ignored, so their avg, minimum and maximum never affect the state.
    if( count < 1 )
    {
      return;
    }
    
    // With no prior values, the group's bounds replace the zeros left by reset or construction.
    if( fCount == 0 )
    {
      fMinimum = minimum;
      fMaximum = maximum;
    }
    else
    {
      if ( maximum > fMaximum )
      {
        fMaximum = maximum;
      }
      if ( minimum < fMinimum )
      {
        fMinimum = minimum;
      }
    }
    
    if (is30BitsOrLess(avg) && is30BitsOrLess(count))
    {
        internalCombineValue(avg * count);
        // internalCombineValue counts the product as one value. Net effect: count grows by exactly
        // count.
        fCount--; // subtract one since internalCombineValue increases count by 1
        fCount += count;
        normalize();
    }
    else
    {
        // Large inputs could overflow avg * count, so the sum is rebuilt exactly in BigInteger and
        // split back into high and low.
        BigInteger me = getValue();
        BigInteger him = new BigInteger( String.valueOf(avg ) );
        him = him.multiply( new BigInteger( String.valueOf( count ) ) );
        BigInteger newTotal = me.add( him );
        
        fCount += count;
        setValue( newTotal );
    }
  }
  
  private void normalize()
  {
    // Prevents a negative zero, so a zero sum always reads as positive.
    if( fValueHigh == 0 && fValueLow == 0 && fIsPositive==false )
    {
      fIsPositive = true;
    }
  }
  
  public void combineValue( long newVal )
  {
    if( fCount == 0 )
    {
      fMaximum = newVal;
      fMinimum = newVal;
    }
    else
    {
      if( newVal > fMaximum )
      {
        fMaximum = newVal;
      }
      
      if( newVal < fMinimum )
      {
        fMinimum = newVal;
      }
    }


    internalCombineValue( newVal );
  }

  private void internalCombineValue(long newVal )
  {
    if( newVal == 0 )
    {
      // Zero changes no part of the sum, only the count.
      fCount++;
      normalize();
      return;
    }

    
    if( fIsPositive )
    {
      // me = +lowValue
      
      if( newVal >= 0 )
      {
        fValueLow += newVal;
        if( fValueLow < 0 )
        {
          incrementHigh();
          // The wrapped low equals true sum minus 2^64. Subtracting MIN_VALUE and adding 1 leaves
          // true sum minus MAX_VALUE, the carry into high. For example, low MAX_VALUE plus 1
          // becomes high+1 and low 1.
          fValueLow = fValueLow - Long.MIN_VALUE + 1;   // + abs(diff below zero)
        }
      }
      else  // newVal < 0
      {
        long oldLow = fValueLow;
        fValueLow += newVal;
        if( fValueLow < 0L )
        {
          // Borrow one MAX_VALUE from high when there is one to borrow.
          if( decrementHigh() )
          {
            fValueLow += Long.MAX_VALUE;
          }
          else
          {
            // underflow, go back to sign bit
            fValueLow = -newVal - oldLow;
            // if still negative, go back one, bail from sign bit
            if( fValueLow < 0L )
            {
              decrementHigh();
              fValueLow = 1L; //   (abs(1 + diff below zero))
            }
          }
        }
      }
    }
    else
    // (me < 0)
    {
      // me < 0
      if( newVal >= 0 )
      {
        // Here low is the magnitude of a negative sum, so adding a positive value shrinks it.
        long oldLow = fValueLow;
        fValueLow -= newVal;
        if( fValueLow < 0L )
        {
          if( incrementHigh() )
          {
            fValueLow += Long.MAX_VALUE;
          }
          else
          {
            // underflow, go back to sign bit
            fValueLow = newVal - oldLow;
          }
        }
      }
      else
      {
        // newVal < 0
        fValueLow -= newVal;
        // The magnitude wrapped past MAX_VALUE. The same fix-up as the positive carry is applied,
        // and decrementHigh grows high for a negative sum.
        if( fValueLow < 0L )
        {
          decrementHigh();
          fValueLow = fValueLow - Long.MIN_VALUE + 1;
        }
      }
    }
    fCount++;
    normalize();
  }
  
  
  public long getCount()
  {
    return fCount;
  }
  
  
  private BigInteger getValue()
  {
    // Rebuilds the signed sum as ±(low + high * MAX_VALUE).
    BigInteger high = new BigInteger( String.valueOf( fValueHigh ) );
    BigInteger low = new BigInteger( String.valueOf( fValueLow ) );
    BigInteger answer = kBigIntZero;
    
    if( fIsPositive )
    {
      answer = answer.add( low );
      BigInteger highSum = kBigIntMaxVal.multiply( high );
      answer = answer.add( highSum );
    }
    else
    {
      answer = answer.subtract( low );
      BigInteger highSum = kBigIntMaxVal.multiply( high );
      answer = answer.subtract( highSum );
    }
    return answer;
  }
  
  
  private void setValue( BigInteger val )
  {
    int sign = val.signum();
    BigInteger temp = val;
    
    if( sign == 0 )
    {
      fIsPositive = true;
      fValueLow = 0L;
      fValueHigh = 0L;
      return;
    }
    else if( sign > 0 )
    {
      fIsPositive = true;
    }
    else
    {
      fIsPositive = false;
      temp = val.negate();
    }
    // Splits the magnitude, e.g. 2 * MAX_VALUE + 5 gives high 2 and low 5.
    BigInteger high = temp.divide( kBigIntMaxVal );
    BigInteger difference = temp.subtract( high.multiply( kBigIntMaxVal ));

    fValueHigh = high.longValue();
    fValueLow = difference.longValue();
    normalize();
  }
  
  // rounds half up: the quotient is bumped when twice the remainder reaches the divisor
  private long divideWithRoundUp(long a, long b)
  {
    return (a + (a%b)) / b;
  }

  public long getAverage()
  {
    if( fCount == 0 )
    {
      return 0;
    }
    else
    if( fValueHigh == 0 )
    {    
      if( fIsPositive )
      {        
        // For example, a sum of 7 over 4 values gives (7 + 3) / 4 = 2. Negating the magnitude's
        // result rounds halves away from zero.
        return divideWithRoundUp(fValueLow , fCount);
      }
      else
      {
        return -divideWithRoundUp(fValueLow , fCount);
      }
    }
    else
    {
      // Used whenever the magnitude exceeds one MAX_VALUE unit, where long division cannot hold
      // the sum.
      return getSafeAverage();
    }
  }
  
  public long getSafeAverage()
  {
    BigDecimal meVal = new BigDecimal( getValue() );
    BigDecimal countVal = new BigDecimal(fCount);
    // HALF_UP also rounds away from zero. The scale of the integer sum keeps the quotient whole.
    BigDecimal answer = meVal.divide(countVal, RoundingMode.HALF_UP );
    
    return answer.longValue();
  }
  
  
  public long getMinimum()
  {
    return fMinimum;
  }


  public long getMaximum()
  {
    return fMaximum;
  }
  
  
  public String toString()
  {
    return getAverage()+"";
  }

  public String toDebugString()
  {
    return "pos="+fIsPositive+"  high="+fValueHigh +"  low="+fValueLow;
  }
  
  private boolean incrementHigh()
  {
    // Steps the magnitude of high toward the positive direction. Returns false only when a
    // negative sum's high drops below zero; the sign then flips and the caller must recompute low.
    if( fIsPositive )
    {
      fValueHigh++;
      return true;
    }
    else
    {
      fValueHigh--;
      if( fValueHigh == -1 )
      {
        fIsPositive = true;
        fValueHigh = 0;
        return false;
      }
      else
      {
        return true;
      }
    }
  }
  
  private boolean decrementHigh()
  {
    // Mirror of incrementHigh. Returns false when a positive high would go below zero, making the
    // sum negative with high 0.
    if( fIsPositive )
    {
      fValueHigh--;
      if( fValueHigh == -1 )
      {
        fIsPositive = false;
        fValueHigh = 0;
        return false;
      }
      return true;
    }
    else
    {
      fValueHigh++;
      return true;
    }
  }
  
  
  
  public static void main( String[] args )
  {
    int startrange = 0;
    try
    {
      // Optional first argument limits random values to (-range, range) by remainder; 0 or a
      // missing argument uses the full long range.
      startrange = (new Long( args[0] )).intValue();
    }
    catch( Exception e )
    {
      startrange = 0;
    }
    final int range = startrange;

    System.out.println( "Safety checks disabled" );
    

    RunningLongAverage special = new RunningLongAverage();
    // Extreme values exercise the carry and borrow paths, and 3, -5 and 8 exercise sign crossings.
    special.combineValue( Long.MIN_VALUE );
    special.combineValue( Long.MIN_VALUE );
    special.combineValue( Long.MAX_VALUE );
    special.combineValue( Long.MAX_VALUE );
    special.combineValue( 3L);
    special.combineValue( -5L );
    special.combineValue( 8L );

    RunningLongAverage special2 = new RunningLongAverage();
    // A group of 4 values averaging 2 should count as 4 with average 2.
    special2.combineValue( 2L, 4L, 2L, 2L );

    Assertion.wilyAssert( special2.getCount() == 4 );
    Assertion.wilyAssert( special2.getAverage() == 2 );
    System.out.println( "Special checks passed, starting regular testing...." );

    
    System.out.println( "Testing (range="+(range==0?"full":(range+"") )+")"  );
    Random ran = new Random();
    RunningLongAverage rla = new RunningLongAverage();
    // Runs batches of 100000 values forever, printing each average and the time each batch took.
    while( true )
    {
      rla.reset();
      long start = System.currentTimeMillis();
          
      for( int i=0; i< 100000; i++)
      {
        long nextVal = ran.nextLong();
        if( range != 0)
        {
          nextVal = nextVal % range;
        }
        rla.combineValue( nextVal );
      }
      System.out.println( "  avg = "+rla.getAverage() );

      long end = System.currentTimeMillis();
      System.out.println( "This batch of 100000 took "+(end-start)+" ms" );
    }
  }
}
