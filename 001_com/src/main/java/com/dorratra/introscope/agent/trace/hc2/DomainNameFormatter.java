package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICachedNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.StringUtils;

/**
 * Replaces the {domain} placeholder in a name format with the leading
 * segments of the probe's runtime package name.
 */
public class DomainNameFormatter implements ICachedNameFormatter {

	private static final String DOMAIN_PLACE_HOLDER = "{domain}";

	private static final char PACKAGE_SEPARATOR = '.';
	
	private static final String NUMBER_SEGMENTS_PROPERTY_KEY = "introscope.agent.domainNameFormatter.segments";
	private static final int DEFAULT_NUMBER_SEGMENTS = 3;
	
	private final int numSegments;
    
    public DomainNameFormatter(IAgent argAgent) {
    	String segments = argAgent.IAgent_getIndexedProperties().getProperty(NUMBER_SEGMENTS_PROPERTY_KEY);
    	// A missing property gives 3 segments; a non-numeric value throws NumberFormatException
    	// and the constructor fails.
    	numSegments = segments != null ? Integer.valueOf(segments).intValue() : DEFAULT_NUMBER_SEGMENTS;
    }

    public DomainNameFormatter() {
    	this(DEFAULT_NUMBER_SEGMENTS);
    }

    public DomainNameFormatter(int numSegments) {
    	super();
    	this.numSegments = numSegments;
    }

    /**
     * Resolves the {domain} placeholder of the format and returns the resolved name
     *
     * @param argFormat
     * @param argInvocationData
     * @return resolved name
     */
    public String INameFormatter_format(String argFormat, InvocationData argInvocationData) {
        return ICachedNameFormatter_format(
        		argFormat,
        		argInvocationData.getProbeInformation().getProbeIdentification(),
        		argInvocationData.getInvocationObject());
    } //INameFormatter_format

    /**
     * Replaces the {domain} placeholder using the probe's runtime package name
     *
     * @param pFormat
     * @param pProbeIdentification
     * @param pObject
     * @return resolved name
     */
    public String ICachedNameFormatter_format(String pFormat, ProbeIdentification pProbeIdentification, Object pObject) {
        // A null format, or one without the placeholder, is returned unchanged.
        if ((pFormat != null) && (pFormat.indexOf(DOMAIN_PLACE_HOLDER, 0) >= 0)) {
            String nPackageName = pProbeIdentification.getRuntimePackageName();
            
            // With no package name the placeholder stays in the result.
            if (nPackageName != null) {
                pFormat = StringUtils.replace(pFormat, DOMAIN_PLACE_HOLDER, getDomainName(nPackageName));
            }
        }
        return pFormat;
    } //ICachedNameFormatter_format

    /**
     * Returns the first numSegments segments of the package name, or "NoDomain" if empty
     *
     * @param argPackageName
     * @return domain name
     */
    private String getDomainName(String argPackageName) {      
        int nLength = argPackageName.length();		
        int lastIndex = 0;
        int index = nLength;
        int cnt = 0;
        int fromIndex = 0;
        // Walks separators, keeping in lastIndex the position of the separator that ends segment
        // numSegments. Example with 3: "a.b.c.d.e" gives "a.b.c"; "a.b" has fewer segments and is
        // returned whole.
        do {
			lastIndex = index;
			index = argPackageName.indexOf(PACKAGE_SEPARATOR, fromIndex);
			fromIndex = index + 1;
			if(index == -1) {
				break;
			}
			cnt++;
		} while(cnt <= numSegments);
        if(cnt < numSegments) {
        	lastIndex = nLength; // fewer segments than requested: use the whole package name
        }
        String domainName = argPackageName.substring(0, lastIndex);
        // An empty package name yields an empty prefix, reported as "NoDomain".
        return domainName.length() == 0 ? "NoDomain" : domainName;		
    } //getDomainName
    
} //DomainNameFormatter
