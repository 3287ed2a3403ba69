package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.AEntityDescriptor;
import com.dorratra.introscope.spec.server.xml.ESEBindingAssistant;
import com.dorratra.introscope.xml.binding.EntityType;
import com.dorratra.introscope.xml.translation.AXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;

/**
 * Abstract superclass for entity translators. Provides support method to populate all the basic
 * parameters of an entity.
 * 
 */
public abstract class AEntityTranslator extends AXMLTranslator {

    /**
     * All entity subclasses share the element name "Entity"; only the concrete type built in
     * doCreateElementType differs.
     */
    public AEntityTranslator(XMLTranslator mainTranslator) {
        super(mainTranslator, "Entity");
    }

    /**
     * Helper method - populates the base parameter of the BaseEntityType parameter. Subclasses
     * should call this method in their overriden doCreateElementType.
     */
    protected void populateBaseEntityParameters(EntityType element, AEntityDescriptor descriptor) {
        element.setComposite(descriptor.isComposite());

        // Labels are written into the label object the element already holds, and the descriptor's
        // translatable flag is passed along with them.
        ESEBindingAssistant.setLocalizedText(element.getLabel(), descriptor.getLabels(), descriptor.isTranslatable());
    }

}
