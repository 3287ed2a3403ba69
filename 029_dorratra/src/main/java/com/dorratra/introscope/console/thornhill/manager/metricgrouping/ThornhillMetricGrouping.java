/*
 * Represents one metric grouping in the console, holding its current descriptor through the
 * containable-construct base class and owned by a MetricGroupingManager. Specifier reads go to the
 * current descriptor, while the effective specifier is delegated to the manager. Matched metrics
 * are fetched on demand from the metric group service through the manager's main post office, and
 * are used to find one data type shared by the matches. The remaining methods supply image keys, a
 * typed listener and debug output to the base class.
 */
package com.dorratra.introscope.console.thornhill.manager.metricgrouping;

import com.dorratra.introscope.console.thornhill.manager.AThornhillContainableConstruct;
import com.dorratra.introscope.console.thornhill.manager.IConstructEventListener;
import com.dorratra.introscope.domain.IDomain;
import com.dorratra.introscope.isengard.MessageServiceFactory2;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.OldMetricSpecifier;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.beans.metricgroup.IMetricGroupManager;
import com.dorratra.introscope.spec.server.descriptor.ESEMetricGroupingDescriptor;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.io.PrintWriter;

public class ThornhillMetricGrouping extends AThornhillContainableConstruct<ESEMetricGroupingDescriptor> {

	/**
	 * Package-private, so only code in this package, such as
	 * MetricGroupingManager.allocateThornhillConstruct, can create groupings.
	 */
	ThornhillMetricGrouping (
            MetricGroupingManager metricGroupingManager, 
            ESEMetricGroupingID remoteMetricGrouping, 
            ESEMetricGroupingDescriptor initialState) 
    {
        super (metricGroupingManager, remoteMetricGrouping, initialState, IThornhillMetricGroupingEventListener.class);
    }

    public MetricGroupingManager getOwningMetricGroupingManager () {return ((MetricGroupingManager)getOwningBundledManager ());}
    public ESEMetricGroupingID getMetricGroupingID () {return (ESEMetricGroupingID)getConstructID();}
    
    public ESEMetricGroupingDescriptor getCurrentESEMetricGroupingDescriptor () {return getCurrentESEDescriptor();}
    
    /**
     * Reads the current descriptor on each call, so the result follows descriptor changes.
     */
    public OldMetricSpecifier getMetricSpecifier () {
    	return getCurrentESEMetricGroupingDescriptor().getMetricSpecifier();
    }

    public IConstructEventListener createTypedEventListener (IConstructEventListener genericEventListener) {
        return new MetricGroupingEventHandler (genericEventListener);
    }



    /**
     * The four image keys cover active or inactive crossed with editable or uneditable;
     * getInvalidImageKey supplies a fifth key.
     */
    protected String getEffectivelyActiveEditableImageKey(){
        return "EffectivelyActiveEditableMetricGroupImage";
    }

    protected String getEffectivelyActiveUneditableImageKey(){
        return "EffectivelyActiveUneditableMetricGroupImage";
    }

    protected String getEffectivelyInactiveEditableImageKey(){
        return "EffectivelyInactiveEditableMetricGroupImage";
    }

    protected String getEffectivelyInactiveUneditableImageKey(){
        return "EffectivelyInactiveUneditableMetricGroupImage";
    }

    protected String getInvalidImageKey () { return "InvalidMetricGroupImage";}

    
	public @Deprecated IMetricSpecifier getEffectiveMetricSpecifier() {
		// The manager combines the grouping's domain with its metric specifier,
		// using the management module's agent expression when the descriptor asks for it.
		ESEMetricGroupingDescriptor descriptor = getCurrentESEMetricGroupingDescriptor();
		return getOwningMetricGroupingManager().getMetricSpecifierFromMGDescriptor(descriptor);
	}


	/**
	 * Formats the name, a colon and a space, then the specifier's full attribute URL; grouping G
	 * with URL u gives G: u.
	 */
	public String getCompleteString() {
		return getName()+": "+getMetricSpecifier().getFullAttributeSpecifierURL();
	}

	/** Get the metric data type shared by up to 50 matched metrics. If there are none or the types differ, return 15. */
	public int getCurrentRepresentativeType() {
		// Types 4, 4, 4 give 4; types 4, 7 return 15 at index 1 without checking further. An empty
		// array, which a connection failure also produces, returns 15.
		Metric[] metrics = getMatchedMetrics(50);
		if (metrics.length == 0) {
			return 15;
		} else {
			int type = metrics[0].getAttributeType();
			for (int i=1;i<metrics.length;i++) {
				if (metrics[i].getAttributeType() != type) {
					return 15;  // no uniform type for all metrics 
				}
			}
			return type;
		}
	}

	/**
	 * Asks the IMetricGroupManager service, reached through the manager's main post office, for
	 * this grouping's matches, passing max as the limit.
	 */
	private Metric[] getMatchedMetrics(int max) {
		
		PostOffice po = getOwningMetricGroupingManager().getNexusManager().getMainPO();
		try {
			
			IMetricGroupManager mm = MessageServiceFactory2.getService(po, IMetricGroupManager.class);
			return mm.getMatches(getMetricGroupingID(), max);

		} catch (ConnectionException ex) {
			// A lost connection is logged at debug and error level and becomes an empty result
			// instead of an exception.
			getModuleFeedback().debug(ex);
			getModuleFeedback().error(ex.toString());
			return new Metric[0];			
		} catch (ServiceException ex) {
			// A service failure is wrapped in UnexpectedExceptionError, so it is not absorbed here
			// and also escapes getCurrentRepresentativeType.
			throw new UnexpectedExceptionError(ex);
		}		
	}

  /**
   * Prints one line with the grouping name to the given writer; it does not flush or close the
   * writer.
   */
  public void debugLog (PrintWriter pw) {
    pw.println("ThornhillMetricGrouping debugLog: "+getName());
  }

	public IDomain[] getDomainsReferencedExternalToBundle() {
		return null;
	}
}
