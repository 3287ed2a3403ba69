/*
 * Root item type for map entities: it holds the generic Entity singleton and reports it from
 * getPrimaryItemType, which every entity item type shown here inherits unchanged, so all of them
 * share one primary type.
 */
package com.dorratra.introscope.appmap.common.mm.type;

import com.dorratra.introscope.spec.server.type.ItemType;

/**
 *
 *  Entity Item Category for Business Services, Business Transactions, Frontends, Frontend Groups, CustomerExperiences
 *  
**/
public class EntityItemType extends ItemType {

    public static final EntityItemType kEntityItemType = new EntityItemType("Entity", "Entity_Noun", "Entity_Plural_Noun");  //$NON-NLS-1$//$NON-NLS-2$  //$NON-NLS-3$
    
    public EntityItemType() {
    }

    /**
     * Protected constructor lets subclasses supply their own category and keys.
     */
    protected EntityItemType(String category, String singularLocalizationKey, String pluralLocalizationKey) {
        super(category, singularLocalizationKey, pluralLocalizationKey);
    }

    @Override
    public ItemType getPrimaryItemType() {
		return kEntityItemType;
    }
}
