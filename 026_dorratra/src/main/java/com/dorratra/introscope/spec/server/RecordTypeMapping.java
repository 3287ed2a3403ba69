package com.dorratra.introscope.spec.server;

import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.server.api.IMetricSpecifier;
import com.dorratra.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * RecordTypeMappings map specific combinations of domain/agent/metric regular 
 * expressions into a user-specified record type. 
 */
public final class RecordTypeMapping
{
	/** Specifier that matches metrics from the data set. */
	final private IMetricSpecifier fSpecifier;
	final private String fRecordType;

  /**
   * Convenience function for unmarshalling RecordTypeMapping data already encoded as
   * a string.
   * 
   * @param encoding the encoded mapping, as a string
   * @return a new RecordTypeMapping
   * @throws ClassNotFoundException if the class of the encoded specifier is not
   * accessible from the virtual machine.
   * @throws InvalidRegexException if an invalid regular expression is used as a metric or agent name specifier
   * @throws IOException if an I/O error occurs 
   */
  public static RecordTypeMapping createFromStringEncoding(String encoding)
    throws ClassNotFoundException, InvalidRegexException, IOException
  {
    assert encoding != null;
    
    byte [] byteArray = StringUtils.stringToByteArray(encoding);
    ByteArrayInputStream byteStream = new ByteArrayInputStream(byteArray);
    ObjectInputStream input = new ObjectInputStream (byteStream);
    IMetricSpecifier specifier = (IMetricSpecifier)input.readObject();
    String recordType = input.readUTF();
    input.close();
    
    return new RecordTypeMapping(specifier, recordType);
  }

  /**
   * Convenience function for marshalling RecordTypeMapping data into a string.
   * 
   * @param mapping RecordTypeMapping that should be encoded as a string
   * @return a string encoding of the mapping, which can be subsequently decoded
   */
  public static String encodeAsString(RecordTypeMapping mapping)
    throws IOException
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    ObjectOutputStream output = new ObjectOutputStream(byteStream);
    output.writeObject(mapping.getSpecifier());
    output.writeUTF(mapping.getRecordType());
    
    output.flush(); // must do this before byteStream is requested
    
    output.close();
    return StringUtils.byteArrayToString(byteStream.toByteArray());
  }
  
  /**
   * Creates a new mapping from the specified domain/agent/metric regular expressions to
   * the specified record type.
   * @param domainRegex the domain regular expression to use
   * @param agentRegex the agent name regular expression to use
   * @param metricRegex the metric regular expression to use
   * @param recordType the record type to map full metrics to
   * @throws InvalidRegexException if a regular expression is invalid
   */
  public RecordTypeMapping(String domainRegex, String agentRegex, String metricRegex, String recordType) 
  throws InvalidRegexException
  {
    this(new OldMetricSpecifier(DomainSpecifier.getDomainSpecifier(domainRegex),
                                AgentNameSpecifierIgnoringDomain.getAgentNameSpecifier(agentRegex),
                                new AgentMetricSpecifier(metricRegex)),
         recordType);
  }
  
  /**
   * Creates a new mapping from the specifier to the record type.
   * @param specifier the IMetricSpecifier used to map metrics
   * @param recordType the record type to map full metrics to
   */
  public RecordTypeMapping(IMetricSpecifier specifier, String recordType)
  {
    fSpecifier = specifier;
    fRecordType = recordType;
  }
  
  /**
   * Get the IMetricSpecifier associated with the RecordTypeMapping.
   * @return the IMetricSpecifier that matches metrics
   */
  private IMetricSpecifier getSpecifier()
  {
    return fSpecifier;
  }
  
  /**
   * Get the record type that the full metric maps to.
   * @return the record type corresponding to the matched metric 
   */
  public String getRecordType()
  {
    return fRecordType;
  }
  
  /**
   * Check if the specifier matches the full metric.
   * @param fullmetric the full metric that is tested for matches 
   * @return true if the specifier matches the metric
   */
  public boolean matches(Metric fullmetric)
  {
    return fSpecifier.matchesMetric(fullmetric);
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof RecordTypeMapping)
    {
      RecordTypeMapping m = (RecordTypeMapping) obj;      
      if (fSpecifier.equals(m.fSpecifier) && fRecordType.equals(m.fRecordType))
        return true;
      else
        return false;
    }
    else
    {
      return false;
    }
  }
  
  @Override
  public int hashCode()
  {
    return fSpecifier.hashCode() ^ fRecordType.hashCode(); 
  }
}
