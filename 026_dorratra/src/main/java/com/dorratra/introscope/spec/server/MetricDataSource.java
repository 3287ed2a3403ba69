/*
 * Wraps the source of metric data as one of three alternatives: a construct identifier, a single
 * metric or a full metric specifier. An optional top-N filter and agent lens ride along with it.
 * Each source-taking constructor fills at most one of the three and leaves the others null, and
 * isEmpty reports when none is set. applyTopNFilter and applyAgentLens build new instances rather
 * than changing the one they are given. Instances are externalized as construct, metric, specifier
 * and filter in that order, and readExternal reads them back in the same order.
 */
package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.introscope.spec.server.id.AESEAlertID;
import com.dorratra.introscope.spec.server.id.AESEConstructID;
import com.dorratra.introscope.spec.server.id.AESEContainedConstructID;
import com.dorratra.introscope.spec.server.id.ESECalculatorID;
import com.dorratra.introscope.spec.server.id.ESEImageID;
import com.dorratra.introscope.spec.server.id.ESEMetricGroupingID;
import com.dorratra.introscope.spec.server.id.ESEPersistentCollectionID;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class MetricDataSource implements Externalizable {

    private static final long serialVersionUID = 3209336267472556155L;
    // metric defined as calculator/metric grouping
    private AESEConstructID fConstruct;
    // explicitly passed metric
    private Metric fMetric;
    // explicitly passed metric specifier with optional class cookie
    private IMetricSpecifier fFullMetricSpecifier;
    
    private TopNFilter fTopNFilter;
    
    //explicitly passed agent lens
    private IAgentNameSpecifierIgnoringDomain fAgentLens; 
    
    /**
     * No null check here, unlike the metric and specifier constructors, so a null construct yields
     * a source for which isEmpty() is true.
     */
    public MetricDataSource(AESEConstructID construct, TopNFilter topNFilter) {
        fTopNFilter = topNFilter;
        fConstruct = construct;
        fMetric = null;
        fFullMetricSpecifier = null;
    }
    
    public MetricDataSource(AESEConstructID construct) {
        this(construct,null);
    }

    /**
     * Asserts a non-null metric; the top-N filter and agent lens stay null.
     */
    public MetricDataSource(Metric metric) {
        Assertion.wilyAssert(metric != null);
        fConstruct = null;
        fMetric = metric;
        fFullMetricSpecifier = null;
    }

    public MetricDataSource(IMetricSpecifier fullMetricSpecfier) {
        this(fullMetricSpecfier, null);
        
    }
    public MetricDataSource(IMetricSpecifier fullMetricSpecfier, TopNFilter topNFilter) {
        Assertion.wilyAssert(fullMetricSpecfier != null);
        fConstruct = null;
        fMetric = null;
        fTopNFilter = topNFilter;
        fFullMetricSpecifier = fullMetricSpecfier;
    }

    // Creates a data source that holds no construct, metric or specifier
    public static MetricDataSource createEmptyESEDataProvider() {
        // The cast selects the construct constructor, which accepts null and so produces an empty
        // source with no filter.
        return new MetricDataSource((AESEConstructID)null);
    }

    // Returns a copy of this data source with the given agent lens applied
    public MetricDataSource applyAgentLens(IAgentNameSpecifierIgnoringDomain agentLens) {
        // Fills a fresh instance from the no-argument constructor by copying field references, so
        // the receiver keeps its old lens while the copy shares its construct, metric, specifier
        // and filter objects.
        MetricDataSource ds = new MetricDataSource();
        ds.fMetric = fMetric;
        ds.fAgentLens = agentLens;
        ds.fConstruct = fConstruct;
        ds.fFullMetricSpecifier = fFullMetricSpecifier;
        ds.fTopNFilter = fTopNFilter;
        return ds;

    }

    /**
     * Public no-argument constructor, which Externalizable needs so readExternal can fill the
     * fields afterwards; applyAgentLens also starts from it.
     */
    public MetricDataSource() {
    	fConstruct = null;
        fMetric = null;
    }
    /**
     * Rebuilds through the matching constructor, so a construct takes precedence over a specifier,
     * and the result carries no agent lens. A metric-only or empty source is returned unchanged
     * without the filter; for example, passing new MetricDataSource(metric) returns that same
     * object with getTopNFilter() still null.
     */
    public static MetricDataSource applyTopNFilter(MetricDataSource metricDataSource, TopNFilter topNfilter) {
    	
    	if (metricDataSource.containsConstruct())
		  {
			return new MetricDataSource(metricDataSource.getContainedConstruct(), topNfilter);			
		  }
      else if  (metricDataSource.containsFullMetricSpecifier())
			{
        return new MetricDataSource(metricDataSource.getContainedFullMetricSpecifier(), topNfilter);       
			}
    	return metricDataSource;
	}

    // Assert that (if it's set) the construct state is valid as a datasource
    // arguments
    private void inspect() {
        assert fConstruct == null || fConstruct instanceof ESEMetricGroupingID
               || fConstruct instanceof ESECalculatorID || fConstruct instanceof AESEAlertID
               || fConstruct instanceof ESEPersistentCollectionID || fConstruct instanceof ESEImageID;
    }

    public boolean containsConstruct() {
        if (fConstruct != null) {
            return true;
        }
        return false;
    }
    
    public boolean containsMetric() {
        if (fMetric != null) {
            return true;
        }
        return false;
    }

    public boolean containsFullMetricSpecifier() {
        if (fFullMetricSpecifier != null) {
            return true;
        }
        return false;
    }
    
    public Metric getContainedMetric() {
        return fMetric;
    }

    /**
     * Only the three sources count; a source holding just a top-N filter or agent lens still
     * reports empty.
     */
    public boolean isEmpty() {
        if (!containsConstruct() && !containsMetric() && !containsFullMetricSpecifier() ) {
            return true;
        }
        return false;
    }
    
    public AESEConstructID getContainedConstruct() {
        return fConstruct;
    }
    
    public IMetricSpecifier getContainedFullMetricSpecifier() {
        return fFullMetricSpecifier;
    }

    public TopNFilter getTopNFilter() {
        return fTopNFilter;
	    }
    
    @Override
    public int hashCode() {
        // Combines the five fields in a fixed order with multiplier 31, with a null field counting
        // as 0; with every field null the result is 31^5 = 28629151.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fAgentLens == null) ? 0 : fAgentLens.hashCode());
        result = prime * result + ((fConstruct == null) ? 0 : fConstruct.hashCode());
        result = prime * result
                 + ((fFullMetricSpecifier == null) ? 0 : fFullMetricSpecifier.hashCode());
        result = prime * result + ((fMetric == null) ? 0 : fMetric.hashCode());
        result = prime * result + ((fTopNFilter == null) ? 0 : fTopNFilter.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses a getClass comparison, so equality needs the exact class; all five fields are
        // compared null-safely, agent lens included, matching hashCode.
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        MetricDataSource other = (MetricDataSource)obj;
        if (fAgentLens == null) {
            if (other.fAgentLens != null) return false;
        }
        else if (!fAgentLens.equals(other.fAgentLens)) return false;
        if (fConstruct == null) {
            if (other.fConstruct != null) return false;
        }
        else if (!fConstruct.equals(other.fConstruct)) return false;
        if (fFullMetricSpecifier == null) {
            if (other.fFullMetricSpecifier != null) return false;
        }
        else if (!fFullMetricSpecifier.equals(other.fFullMetricSpecifier)) return false;
        if (fMetric == null) {
            if (other.fMetric != null) return false;
        }
        else if (!fMetric.equals(other.fMetric)) return false;
        if (fTopNFilter == null) {
            if (other.fTopNFilter != null) return false;
        }
        else if (!fTopNFilter.equals(other.fTopNFilter)) return false;
        return true;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(fConstruct);
        out.writeObject(fMetric);
        out.writeObject(fFullMetricSpecifier);
        out.writeObject(fTopNFilter);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in the same order writeExternal wrote; fAgentLens is not part of the stream and
        // stays null after reading.
        fConstruct = (AESEContainedConstructID)in.readObject();
        fMetric = (Metric)in.readObject();
        fFullMetricSpecifier = (IMetricSpecifier)in.readObject();
        fTopNFilter = (TopNFilter)in.readObject();
    }

    public IAgentNameSpecifierIgnoringDomain getAgentLens() {
        return fAgentLens;
}

}
