/*
 * Turns an unmonitored component group descriptor into its XML binding element. The constructor
 * registers this translator with the parent XMLTranslator under the "UnmonitoredComponentGroup"
 * name, and the descriptor-class method reports which descriptor type it handles.
 * doCreateElementType copies the active flag, then maps the descriptor's host filter and port
 * filter onto HostFilterType and PortFilterType by testing each filter's concrete class.
 */
package com.dorratra.introscope.appmap.common.mm.xml.translator;

import com.dorratra.introscope.appmap.common.mm.descriptor.UnmonitoredComponentGroupDescriptor;
import com.dorratra.introscope.appmap.common.mm.descriptor.UnmonitoredComponentGroupDescriptor.AnyHostFilter;
import com.dorratra.introscope.appmap.common.mm.descriptor.UnmonitoredComponentGroupDescriptor.AnyPortFilter;
import com.dorratra.introscope.appmap.common.mm.descriptor.UnmonitoredComponentGroupDescriptor.HostNameListFilter;
import com.dorratra.introscope.appmap.common.mm.descriptor.UnmonitoredComponentGroupDescriptor.IHostFilter;
import com.dorratra.introscope.appmap.common.mm.descriptor.UnmonitoredComponentGroupDescriptor.IPortFilter;
import com.dorratra.introscope.appmap.common.mm.descriptor.UnmonitoredComponentGroupDescriptor.PortRangeFilter;
import com.dorratra.introscope.appmap.common.mm.descriptor.UnmonitoredComponentGroupDescriptor.SpecificPortFilter;
import com.dorratra.introscope.spec.metric.TypeException;
import com.dorratra.introscope.spec.server.ConstructNotFoundException;
import com.dorratra.introscope.spec.server.descriptor.IDescriptor;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.xml.binding.ElementType;
import com.dorratra.introscope.xml.binding.HostFilterType;
import com.dorratra.introscope.xml.binding.HostnameListType;
import com.dorratra.introscope.xml.binding.PortFilterType;
import com.dorratra.introscope.xml.binding.PortRangeType;
import com.dorratra.introscope.xml.binding.UnmonitoredComponentGroupType;
import com.dorratra.introscope.xml.translation.AXMLTranslator;
import com.dorratra.introscope.xml.translation.XMLTranslator;

import java.util.List;

public class UnmonitoredComponentGroupTranslator
    extends AXMLTranslator
{

    public UnmonitoredComponentGroupTranslator(XMLTranslator translator)
    {
        // The owning translator and the element name are handed to the base class, which keeps
        // them.
        super(translator, "UnmonitoredComponentGroup");
    }

    @Override
    public Class IXMLTranslator_getDescriptorClass()
    {
        return UnmonitoredComponentGroupDescriptor.class;
    }

    @Override
    protected ElementType doCreateElementType(AESEConstructID id, IDescriptor descriptor) throws TypeException,
                                                                                         ConstructNotFoundException
    {
        UnmonitoredComponentGroupType element = new UnmonitoredComponentGroupType();
        // The cast requires that the descriptor be an UnmonitoredComponentGroupDescriptor; any
        // other descriptor type throws ClassCastException.
        UnmonitoredComponentGroupDescriptor umcgdescriptor = (UnmonitoredComponentGroupDescriptor)descriptor;
        
        element.setIsActive(umcgdescriptor.isIndividuallyActive());
        
        final IHostFilter hostFilter = umcgdescriptor.getHostFilter();
        final HostFilterType hostFilterElement = new HostFilterType();
        // A host filter that is neither AnyHostFilter nor HostNameListFilter, null included,
        // leaves hostFilterElement with no option set, yet it is still attached below.
        if (hostFilter instanceof AnyHostFilter)
        {
            hostFilterElement.setNoFilter("");
        }
        else if (hostFilter instanceof HostNameListFilter)
        {
            final HostnameListType hnListFilterElement = new HostnameListType();
            
            final HostNameListFilter hnlistFilter = (HostNameListFilter)hostFilter;
            final List<String> hnList = hnlistFilter.getHostNameList();
            
            // Host names are appended in the descriptor's order, and duplicates are kept, so a
            // list of "a", "b", "a" produces three hostname entries.
            final List<String> hnElementList = hnListFilterElement.getHostname();
            hnElementList.addAll(hnList);
            
            hostFilterElement.setHostnameList(hnListFilterElement);
        }

        element.setHostFilter(hostFilterElement);
        
        final IPortFilter portFilter = umcgdescriptor.getPortFilter();
        final PortFilterType portFilterElement = new PortFilterType();
        // A port filter matching none of the three classes, null included, leaves
        // portFilterElement with no option set; it is still attached to the element.
        if (portFilter instanceof AnyPortFilter)
        {
            portFilterElement.setNoFilter("");
        }
        else if (portFilter instanceof SpecificPortFilter)
        {
            portFilterElement.setPort(((SpecificPortFilter)portFilter).getPort());
        }
        else if (portFilter instanceof PortRangeFilter)
        {
            final PortRangeFilter prFilter = (PortRangeFilter)portFilter;
            final PortRangeType portRange = new PortRangeType();
            // Start and end are copied without any check on their order, so a range of 8000 to
            // 8080 is written exactly as the descriptor holds it.
            portRange.setStartPort(prFilter.getStartPort());
            portRange.setEndPort(prFilter.getEndPort());
            
            portFilterElement.setPortRange(portRange);
        }
        
        element.setPortFilter(portFilterElement);
        
        return element;
    }
}
