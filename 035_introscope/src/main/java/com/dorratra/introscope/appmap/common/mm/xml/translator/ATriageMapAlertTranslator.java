/*
 * Fills the fields shared by every TriageMap alert binding element from an alert descriptor: the
 * check frequency, the trigger mode, the caution and danger action delays, and the two lists of
 * alert action IDs. The callback casts the element it receives to BaseTriageMapAlertType, so
 * callers must pass an element of that type. Subclasses can also call
 * doCreateBaseTriageMapAlertElement, which takes a TriageMap alert ID and descriptor and forwards
 * them unchanged to the same callback.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.ATriageMapAlertDescriptor;
import com.dorratra.introscope.appmap.common.mm.id.AESETriageMapAlertID;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.AESEAlertDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.ESEAlertActionID;
import com.dorratra.introscope.xml.binding.BaseTriageMapAlertType;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.translation.XMLTranslator;
import com.dorratra.introscope.xml.translation.alert.AAlertTranslator;

/**
 * Abstract superclass for TriageMap alert translators. Takes care of translating the common
 * alerting elements.
 * 
 */
public abstract class ATriageMapAlertTranslator extends AAlertTranslator {

    /**
     * The constructor is package-private, so only translators in this package can extend this
     * class.
     */
    ATriageMapAlertTranslator(XMLTranslator mainTranslator, String elementName) {
        super(mainTranslator, elementName);
    }

    @Override
    protected void doCreateElementTypeCallback(AESEConstructID constructID, AESEAlertDescriptor descriptor,
            ElementType elementType) throws TypeException, ConstructNotFoundException {
        ObjectFactory objFactory = new ObjectFactory();

        // The cast is unchecked here, so an element of any other binding type fails with
        // ClassCastException before any field is set.
        BaseTriageMapAlertType alert = (BaseTriageMapAlertType) elementType;

        // set the common elements of the BaseTriageMapAlertType

        alert.setFrequency(getFrequencyType(descriptor));

        alert.setAlertTriggerMode(descriptor.getAlertTriggerMode());

        alert.setCautionActionDelay(descriptor.getCautionActionDelayInSeconds());

        alert.setDangerActionDelay(descriptor.getDangerActionDelayInSeconds());

        // The domain is looked up once from the alert's own construct ID, and the same instance is
        // passed to both action-list calls below.
        IDomain domain = lookupDomain(constructID);

        // Set the caution list of alert actions...
        ESEAlertActionID[] cautionAlarms = descriptor.getCautionAlertActions();

        // An empty caution list container is attached first because populateActionIDList fills the
        // list read back through getCautionActionList; without it that getter would have no list
        // to fill.
        alert.setCautionActionList(objFactory.createCautionActionListType());

        this.populateActionIDList(cautionAlarms, alert.getCautionActionList(), constructID, domain);

        // Set the danger list of alert actions...
        ESEAlertActionID[] dangerAlarms = descriptor.getDangerAlertActions();

        // The danger list follows the same pattern as the caution list: attach a fresh container,
        // then let populateActionIDList fill it.
        alert.setDangerActionList(objFactory.createDangerActionListType());

        this.populateActionIDList(dangerAlarms, alert.getDangerActionList(), constructID, domain);
    }

    protected void doCreateBaseTriageMapAlertElement(AESETriageMapAlertID constructID, ATriageMapAlertDescriptor descriptor,
            BaseTriageMapAlertType baseAlertType) throws TypeException, ConstructNotFoundException {

        doCreateElementTypeCallback(constructID, descriptor, baseAlertType);
    }
}
