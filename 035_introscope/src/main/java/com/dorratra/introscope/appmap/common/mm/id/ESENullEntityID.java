/*
 * Entity ID that stands for no entity: its only constructor fixes both the item type, a nested
 * type private to this file's use, and the instance value -1.
 */
package com.dorratra.introscope.appmap.common.mm.id;

import com.dorratra.introscope.appmap.common.mm.type.EntityItemType;

      /**
       *  Null Entity ID.  Can only be a Null.
      **/
public class ESENullEntityID extends AESEEntityID {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Package-level type used only by this ID; as an EntityItemType it reports kEntityItemType as
	 * its primary type.
	 */
	static class NullEntityItemType extends EntityItemType {
	
		public static final NullEntityItemType kNullEntityItemType = new NullEntityItemType("", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		public NullEntityItemType() {
		}

		protected NullEntityItemType(String category,
				String singularLocalizationKey, String pluralLocalizationKey) {
			super(category, singularLocalizationKey, pluralLocalizationKey);
		}
	}

    public ESENullEntityID()  {
		// Every null ID carries the same type singleton and -1, so any two are built from
		// identical values.
		super(NullEntityItemType.kNullEntityItemType, -1);
    }

}
