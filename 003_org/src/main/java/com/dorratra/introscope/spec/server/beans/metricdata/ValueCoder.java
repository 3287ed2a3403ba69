package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.util.bit.BitStackCollection;
import com.dorratra.util.bit.SeverableBitStacks;

/**
 * @exclude
 *
 * Coder used to write and read data for a single value in a time packet.
 */
public final class ValueCoder extends SectionCoder
{

	/**
	 * Creates a coder working on the given bit stacks.
	 */
	public ValueCoder(BitStackCollection dataStore)
	{
		super(dataStore);
	}

	/**
	 * Moves to the next value in the stack. Returns zero if at the bottom of the
	 * stack or at a value; if the coder is at a skip position, the number of
	 * skipped states is returned.
	 */
	public final int nextValid()
	{
		if (m_dataStore.atStackBottom(m_cursor[0]))
			return 0;

		// A new section is needed. Entering section 0 also decodes one value relative to the
		// previous one.
		if (m_sectionCount == 0)
		{
			popNextSection();
			if (m_curSection == 0)
				m_curValue = decodeRelative(m_curValue, unpackLong());
		}

		// Only section 2 reports its count, as skipped states.
		return ( (m_curSection == 2) ? m_sectionCount : 0);
	}

	/**
	 * Go to the next positional section in the stack.
	 */
	protected final void popNextSection()
	{
		// Section 3 gives an explicit count for section 0 with no state bit. A count of 0 falls
		// through to a normal section change.
		if (m_curSection == 3)
		{
			m_sectionCount = (int) unpackLong();
			m_curSection = 0;
			if (m_sectionCount != 0)
				return;
		}
		// Bit 1 steps the section up and bit 0 steps it down, wrapping within 0 to 2: from 2, a 1
		// gives 0; from 0, a 0 gives 2.
		int stateChangeBit = (int) m_dataStore.readLong(1, m_cursor);
		if (stateChangeBit == 0)
			stateChangeBit = -1;
		switch (m_curSection += stateChangeBit)
		{
			case -1: //wrap around to section 2
				m_curSection = 2;
				break;
			case 3:
				m_curSection = 0;
				break;
		}
		m_sectionCount = (int) unpackPositive();
	}

	/**
	 * Pushes the state change bit that moves from the current section to newSection.
	 */
	protected final void pushNewSection(int newSection)
	{
		// The bit describes the step from newSection back to the current one, the direction
		// popNextSection reads it. For example, current 0 and new 2 give -2, pushed as 1, and
		// popping from 2 with 1 wraps to 0.
		int stateChangeBit = m_curSection - newSection;
		switch (stateChangeBit)
		{
			case (-2):
				stateChangeBit = 1;
				break;
			case (0): //new section is the same as old section
				assert false; //fall through when assertions are disabled
			case (-1):
			case (2):
				stateChangeBit = 0;
				break;
			default:
		}
		m_dataStore.pushLong(1, stateChangeBit, m_dataStore.getCursorStack(m_cursor));
		m_curSection = newSection;
	}

	/**
	 * Adds skips to the stack so that the coder ends up in skip mode with the given
	 * number of additional skips on the stack, after values have been written to it.
	 * @param numberOfSkipsToAdd the number of skips to add
	 */
	public final void addSkipsToStack(int numberOfSkipsToAdd)
	{
			//if we're in section 0 or 1, close it and switch to a skip section
		SeverableBitStacks dataStore = (SeverableBitStacks)m_dataStore;
		int stackID = dataStore.getCursorStack(m_cursor);
		reinitialize(stackID);
		// An empty stack starts in a skip section with no skips.
		if (m_dataStore.atStackBottom(m_cursor[0]))
		{
			m_curSection = 2;
			m_sectionCount = 0;
		}
		else
		{
			popNextSection();
			dataStore.decapitate(m_cursor[0]);
			switch (m_curSection)
			{
				case 0:
				case 1:
					// An open section 0 or 1 gets its count back and is closed by switching to
					// section 2 with zero skips.
					packPositive(m_sectionCount);
					pushNewSection(2);
					m_sectionCount = 0;
				default:
					break;
			}
		}
		// An existing skip section is merged, e.g. 3 skips plus 2 added packs 5. The coder then
		// switches to section 0 with a relative value of 0.
		packPositive(m_sectionCount + numberOfSkipsToAdd);
		pushNewSection(0);
		packLong(0);
	}
}
