package com.dorratra.introscope.spec.server.beans.metricdata;

import com.dorratra.util.bit.BitStackCollection;

/**
 * Section coder whose decoding starts from section 3 and then alternates between sections 0 and 1.
 */
final public class AssociatedCoder extends SectionCoder {

	public AssociatedCoder (BitStackCollection dataStore) {
		super (dataStore);
	}

	/**
	 * @see com.dorratra.introscope.spec.server.beans.metricdata.SectionCoder#popNextSection()
	 */
	protected void popNextSection () {
		if (m_curSection == 3) {
			// section 3 reads an explicit count for section 0; an empty section 0 moves on to section 1
			m_sectionCount = (int) unpackLong ();
			if ((m_curSection = 0) == m_sectionCount) {
				m_curSection = 1;
				m_sectionCount = (int) unpackPositive ();
			}
		} else {
			// Outside section 3, sections alternate between 0 and 1, and each one is preceded by a
			// positive count.
			m_curSection = (m_curSection == 0) ? 1 : 0;
			m_sectionCount = (int) unpackPositive ();
		}
	}

	/**
	 * @see com.dorratra.introscope.spec.server.beans.metricdata.SectionCoder#pushNewSection(int)
	 */
	protected void pushNewSection (int newSection) {
		// Does nothing. The section order comes only from popNextSection.
		return;
	}
};
