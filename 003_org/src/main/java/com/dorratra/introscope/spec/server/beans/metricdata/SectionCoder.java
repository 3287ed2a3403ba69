package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.util.bit.BitStackCollection;
import com.dorratra.util.bit.SeverableBitStacks;
import com.dorratra.wilyassert.Assertion;

/**
 * The Section Coder class is the point of intersection between the MetricData coders and the DataStore.
 * It provides a common API to take a stack from the datastore that holds Section Data with values and store the values
 */
public abstract class SectionCoder extends EliasDeltaCoder {

    protected int  m_sectionCount; // number of timeslices left in this section
    protected int  m_curSection;  // The section we are currently decoding
    protected long m_curValue;  // The last value read; used to decode the next value

    // The section coder uses a kind of state machine to store values.
    // The type of the current state is stored in m_curSection. There are three possible states
    // 
    // Variant Section: the data can vary from timeslice to timeslice. m_curValue holds the last value popped
    //
    // fixedSection: Every val stored in section is the same. Stores the value that repeats in m_curValue and the repeat value in m_sectionCount
    //
    // invalid: Every value stored is the same, and it is invalid data. No state is stored.
    // When skipped or iterated over, no valid data values are returned from invalid data.

    
    public static final int STATE_FIXED = 0;
    public static final int STATE_VARIANT = 1;
    public static final int STATE_INVALID = 2;
    public static final int NUM_STATES = 3;
    
    // The STATE_INITIAL state is only used internally when retrieving state. Its value is outside
    // the bounds of STATE_FIXED, STATE_VARIANT, STATE_INVALID
    
    public static final int STATE_INITIAL = 3;
    
    /**
     * Creates a coder positioned on the given stack.
     * @param dataStore must not be null
     * @param stackID The opaque id for the stack to modify
     */
    public SectionCoder(BitStackCollection dataStore, int stackID) {
        super(dataStore);
        reinitialize(stackID);
    }
    
    /**
     * This constructor will only work when reinitialize is called before getValue is called.
     * @param dataStore must not be null
     */
    public SectionCoder(BitStackCollection dataStore) {
        super(dataStore);
        // No cursor is set; reinitialize must be called first.
        m_curSection = STATE_INITIAL;
    }
    
    /**
     * @param stackID reinitialize the coder's state based on the new ID. 
     */
    public final void reinitialize(int stackID)  {
        m_dataStore.setCursorToStack(stackID, m_cursor);
        m_curSection = STATE_INITIAL;
        m_sectionCount = 0;
        // 0 is the base that the first relative value is decoded against.
        m_curValue = 0;
    }
    
    /**
     * Skips the requested number of timeslices and returns the number of valid values skipped;
     * timeslices in invalid sections are skipped but not counted.
     * @param numTimeslicesToSkip The number of timeslices we skip over
     *
     */
    public final int skipTimeslices(int numTimeslicesToSkip) {
        // Variant values are still decoded while skipping, because each is relative to the one
        // before.
        int timeslicesSkipped = 0;
        int sectionTimeslicesToSkip;
        for (; numTimeslicesToSkip > 0; numTimeslicesToSkip -= sectionTimeslicesToSkip) {
            if (m_sectionCount == 0) {
                popNextSection();
                // A fixed section holds one relative value, applied once when the section is
                // entered.
                if (m_curSection == STATE_FIXED)
                    m_curValue = decodeRelative(m_curValue, unpackLong());
            }
            sectionTimeslicesToSkip = Math.min(m_sectionCount, numTimeslicesToSkip);
            m_sectionCount -= sectionTimeslicesToSkip;
            switch (m_curSection) {
                case STATE_VARIANT:
                    for (int valsToRead = 0; valsToRead < sectionTimeslicesToSkip;valsToRead++)
                        m_curValue = decodeRelative(m_curValue, unpackLong());
                    break;
                case STATE_INVALID:
                    // Invalid timeslices reset the decoding base to 0 and are left out of the
                    // returned count.
                    m_curValue = 0;
                    continue;
            }
            timeslicesSkipped += sectionTimeslicesToSkip;
        } 
        return timeslicesSkipped;
    }
    
    /**
     * Pops a value off of the stack and returns it
     * @return popped value
     */
    public final long getValue() {
        if (m_sectionCount == 0) { //if section is empty
            popNextSection();
            // Callers must skip invalid timeslices with skipTimeslices before calling getValue.
            Assertion.wilyAssert(m_curSection != STATE_INVALID);
            if (m_curSection == STATE_FIXED)
                m_curValue = decodeRelative(m_curValue, unpackLong());
        }
        // A fixed section returns the same m_curValue on each call without reading.
        if (m_curSection == STATE_VARIANT) //variant might have been set by call to popNextSection
            m_curValue = decodeRelative(m_curValue, unpackLong());
        m_sectionCount--;
        return m_curValue;
    }    
    
    /**
     * Pulls the next section info into m_curSection and m_sectionCount.
     * Since the coder uses a relative base, values have to be popped off in order.
     */
    protected abstract void popNextSection();    
    
    /**
     * Pushes a new section onto the stack.
     * @param newSectionToPush
     */
    protected abstract void pushNewSection(int newSectionToPush);
       
    /**
     * Truncates the stack by skipping a number of elements and then throwing out the stack past the skipped elements
     * @param numTimeslicesToSkip The number of values to skip over
     * @return returns the number of valid values skipped.
     */
    public final int truncateStack(int numTimeslicesToSkip) {
        // Everything past the cursor position after skipping is discarded.
        int numValidSkipped = skipTimeslices(numTimeslicesToSkip);
        ((SeverableBitStacks)m_dataStore).truncate(m_cursor);
        return numValidSkipped;
    }
    
    
    /**
     * Number of identical values at the end of a variant section after which they are moved into a new fixed section.
     */
    private static final int MAX_IDENTICALS_IN_VARIANT_SECTION = 4;
        
    
    /**
     * Adds a new value to the stack; a value equal to the bottom fixed section's value only increases its repeat count.
     * Can only modify the value on the top of the stack it is attached to.
     * @param valueToAdd value to push onto stack
     */
    public final void addValueToStack(long valueToAdd) {
        SeverableBitStacks severableDataStore = (SeverableBitStacks)m_dataStore;
        int stackID = severableDataStore.getCursorStack(m_cursor);
        reinitialize(stackID); //reinitialize onto the stack
        int numSameSinceRemove = 0;
        if (severableDataStore.atStackBottom(m_cursor[0])) //if bottom of stack
            numSameSinceRemove = 1;
        else {
            popNextSection();  //Pop bottom section and check what to do base on its state.
                                    
            switch (m_curSection) {
                case STATE_FIXED:
	                                    
                    long curLocInDataStore = m_cursor[0]; // Save the current store location
                    this.m_curValue = unpackLong();  // Read value in the fixed section
    	                
                    // Only the repeat count is rewritten; the stored value stays.
                    if (m_curValue == valueToAdd) { // equal to the fixed value: only the repeat count grows
                        severableDataStore.decapitate(curLocInDataStore);
                        packLong(m_sectionCount+1);
                        return;
                    }
                    
                                   // We are not equal to the value of interest. Figure out how to store this new val.
                   
                    if (m_sectionCount == 1) {
                                          
                       // Save the current value and pointer of fixedsection before checking what is above
                       long saveCurValue = m_curValue;
                       long saveCursorPosition = m_cursor[0];
                                       
                       if (!severableDataStore.atStackBottom(saveCursorPosition)) {
                           popNextSection();
                           severableDataStore.decapitate(m_cursor[0]);
   
                           // The variant section above is repacked with its count unchanged.
                           packPositive(m_sectionCount); // Pack variant section currently being decoded
                           pushNewSection(STATE_VARIANT);
                       } else {
                           severableDataStore.decapitate(saveCursorPosition);
                           this.m_curSection = STATE_VARIANT;
                       }
                       
                       //fixed section being converted to a variant section
                       packLong(encodeRelative(valueToAdd, saveCurValue)); // Store val as a delta
                       packLong(valueToAdd);
                         packPositive(2);
                       
                       numSameSinceRemove = 0;
                       }
                    else {
                       
                       severableDataStore.decapitate(m_cursor[0]);
                       
                       // The fixed section's last repeat becomes a delta and the fixed section is
                       // closed. A new variant section starts with the new value.
                       packLong(encodeRelative(valueToAdd, m_curValue));
                       //Switching out old section and packing a new variant section
                       packPositive(m_sectionCount);
                       pushNewSection(STATE_VARIANT); 
                       
                       //Fill in variant with next element
                       packLong(valueToAdd);
                       packPositive(1);
                       numSameSinceRemove = 0;
                    }                        
                    break;
                case STATE_VARIANT:  //variant list, check to see if it is okay to add
                    m_curValue = unpackLong();
    	                
                    long endBottomSectionStack = m_cursor[0]; //truncation point if no identicals are folded
                   
                    // Identical values are folded only once the variant section has more than
                    // MAX_IDENTICALS_IN_VARIANT_SECTION values.
                    if (m_curValue == valueToAdd && (m_sectionCount > MAX_IDENTICALS_IN_VARIANT_SECTION )) { 
                       long posOfSaveVal = severableDataStore.getStackBottom(stackID);
                       boolean curIsBottom = false;
                       
                       //Iterate over identical values (stored as zero deltas)
                       for (numSameSinceRemove = 1; numSameSinceRemove < MAX_IDENTICALS_IN_VARIANT_SECTION
                               && !(curIsBottom = severableDataStore.atStackBottom(m_cursor[0]))
                               && unpackLong() == 0; numSameSinceRemove++) {
                          posOfSaveVal = m_cursor[0];
                       }
                       // For example, a variant of 6 ending 7,7,7,7 plus a new 7 leaves a variant
                       // of 2 and a fixed section of five 7s.
                       if (curIsBottom || numSameSinceRemove == MAX_IDENTICALS_IN_VARIANT_SECTION) {  // They are all identical, get rid of them
                          severableDataStore.decapitate(posOfSaveVal);
                          
                         if (curIsBottom) {    
                             // The repeats reached the stack bottom, so only the fixed segment is
                             // pushed and no section header is added.
                             pushInitialFixedSegment(valueToAdd, MAX_IDENTICALS_IN_VARIANT_SECTION + 1);
                             return;
                         } else
                             //Repack this section location, already at it
                            packPositive(m_sectionCount - MAX_IDENTICALS_IN_VARIANT_SECTION );

                          // The 4 removed repeats plus the new value give 5.
                          numSameSinceRemove++;
                          
                          break;
                       }
                       
                    }

                    // Cuts back to just past the old absolute tail value, which is then replaced
                    // by a delta.
                    severableDataStore.decapitate(endBottomSectionStack);

                    packLong(encodeRelative(valueToAdd, m_curValue));
                    packLong(valueToAdd);
                    packPositive(m_sectionCount + 1); //+1 cause we now are tacking one further

                    numSameSinceRemove = 0;
                             
                    break;
                case STATE_INVALID:
                    // The invalid section is repacked as is, and a fixed section with count 1
                    // follows it.
                    severableDataStore.decapitate(m_cursor[0]);
                    packPositive(m_sectionCount);
                    numSameSinceRemove = 1;
                    break;
            }

            // Every append that gets here leaves a fixed section at the bottom.
            pushNewSection(STATE_FIXED); 
        }
        pushInitialFixedSegment(valueToAdd, numSameSinceRemove);           
    } 
    
    /**
     * Pushes a fixed segment onto the stack, always placing a valueCount at the bottom of the stack
     * @param valueToAdd
     * @param numSameSinceRemove
     */
    public final void pushInitialFixedSegment(long valueToAdd, int numSameSinceRemove) {        
        // A count of 0 packs no value, only the zero count.
        if (numSameSinceRemove != 0)
             packLong(valueToAdd);
        packLong(numSameSinceRemove);
    }
}
