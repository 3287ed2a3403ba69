/*
 * Converts between the in-memory metric and Top-N filter objects and the XML binding objects
 * created through ObjectFactory, in both directions. Reading a filter turns each FullMetricType in
 * the include and exclude lists into a Metric by decoding its process element into an AgentName
 * and its metric element into an AgentMetric. Writing goes back through getProcessType and
 * getMetricType, which encodes an integer attribute type as a constant property string, a mask
 * string and nested underlying-type elements; getESETypeFromMetricType rebuilds the integer by
 * OR-ing the values of those strings. The rest moves localized text between TranslatableTextType
 * lists and LocalizedStringMap. All methods are static and keep no shared state.
 */
package com.dorratra.introscope.spec.server.xml;

import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.KMetricTypeDTDConstants;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.TypeException;
import com.ca.apm.agent.apmservices.client.nass.metricbatch.model.metrictype.TypeInquisitor;
import com.dorratra.introscope.spec.server.MetricTypeNameUtil;
import com.dorratra.introscope.spec.server.TopNFilter;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.introscope.xml.binding.CollatingTypeType;
import com.dorratra.introscope.xml.binding.CounterTypeType;
import com.dorratra.introscope.xml.binding.DurationType;
import com.dorratra.introscope.xml.binding.ExcludeListType;
import com.dorratra.introscope.xml.binding.FluctuatingCounter;
import com.dorratra.introscope.xml.binding.FullMetricType;
import com.dorratra.introscope.xml.binding.IncludeListType;
import com.dorratra.introscope.xml.binding.IndividualEventsTypeType;
import com.dorratra.introscope.xml.binding.IntervalCounterType;
import com.dorratra.introscope.xml.binding.MetricType;
import com.dorratra.introscope.xml.binding.MetricTypeType;
import com.dorratra.introscope.xml.binding.MonotonicallyIncreasingCounter;
import com.dorratra.introscope.xml.binding.ObjectFactory;
import com.dorratra.introscope.xml.binding.PathType;
import com.dorratra.introscope.xml.binding.PercentageType;
import com.dorratra.introscope.xml.binding.ProcessType;
import com.dorratra.introscope.xml.binding.RateType;
import com.dorratra.introscope.xml.binding.SaturationType;
import com.dorratra.introscope.xml.binding.SystemLogType;
import com.dorratra.introscope.xml.binding.TimestampType;
import com.dorratra.introscope.xml.binding.TopNFilterType;
import com.dorratra.introscope.xml.binding.TranslatableTextType;
import com.dorratra.introscope.xml.binding.UnderlyingIntegerMetricTypeType;
import com.dorratra.introscope.xml.binding.UnderlyingLongMetricTypeType;
import com.dorratra.introscope.xml.binding.UnderlyingStringMetricTypeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ESEBindingAssistant implements KMetricTypeDTDConstants, KIntroscopeXMLConstants
{
    /**
     * Both the include and the exclude list elements are dereferenced, so a binding missing either
     * one fails here. Includes are converted before excludes, and a conversion error in either
     * list throws before any TopNFilter is built.
     */
    public static TopNFilter getESETopNFilter(TopNFilterType topNFilter)
            throws TypeException, BadlyFormedNameException
    {
        Metric[] includes = getMetricList(topNFilter.getIncludeList().getFullMetric());
        Metric[] excludes = getMetricList(topNFilter.getExcludeList().getFullMetric());
        return TopNFilter.getESETopNFilter(
                topNFilter.isIsActive(),
                topNFilter.isIsTop(),
                topNFilter.getFilterSize(),
                includes,
                excludes);
    }

    /**
     * Both list elements are always attached, even when the filter has no such list, so the
     * written XML always carries an include and an exclude element, possibly empty. The fill
     * helpers append straight into the live list returned by getFullMetric().
     */
    public static TopNFilterType getTopNFilterType(TopNFilter filter) throws TypeException
    {
        ObjectFactory objFactory = new ObjectFactory();
        TopNFilterType filterType = objFactory.createTopNFilterType();
        IncludeListType ilType = objFactory.createIncludeListType();
        ExcludeListType elType = objFactory.createExcludeListType();

        if (filter.hasIncludeList())
            fillIncludeListFullMetricTypeList(filter.getIncludeList(),
                    ilType.getFullMetric());
        if (filter.hasExcludeList())
            fillExcludeListFullMetricTypeList(filter.getExcludeList(),
                    elType.getFullMetric());

        filterType.setIncludeList(ilType);
        filterType.setExcludeList(elType);
        filterType.setFilterSize(filter.getFilterSize());
        filterType.setIsActive(filter.isActive());
        filterType.setIsTop(filter.isTop());
        return filterType;
    }

    /**
     * The array is sized from the list and filled in iteration order, so an empty list gives an
     * empty array. Each element is cast to FullMetricType, so any other element type raises
     * ClassCastException.
     */
    public static Metric[] getMetricList(List data) throws TypeException, BadlyFormedNameException
    {
        Metric[] result = new Metric[data.size()];
        Iterator iter = data.iterator();
        for (int i = 0; iter.hasNext() && i < result.length; i++)
            result[i] = getMetric((FullMetricType)iter.next());
        return result;
    }

    /**
     * Appends one converted element per metric, in array order, to the caller's list rather than
     * building a new one.
     */
    private static void fillIncludeListFullMetricTypeList(Metric[] metrics, List data) throws TypeException
    {
        for (Metric element : metrics)
        {
            data.add(getIncludeListFullMetricType(element));
        }

    }

    /**
     * Same as the include version: each metric is converted and appended, in order, to the list
     * passed in.
     */
    private static void fillExcludeListFullMetricTypeList(Metric[] metrics, List data) throws TypeException
    {
        for (Metric element : metrics)
        {
            data.add(getExcludeListFullMetricType(element));
        }

    }


    /**
     * The agent metric may come back null when the metric element has no path, and that null is
     * passed on to Metric.getMetric.
     */
    public static Metric getMetric(FullMetricType fullMetric) throws TypeException, BadlyFormedNameException
    {
        return Metric.getMetric(getAgentName(fullMetric.getProcess()), getAgentMetric(fullMetric.getMetric()));
    }

    /**
     * The four segments are passed in domain, host, process, ID order, the reverse mapping of
     * getProcessType.
     */
    public static AgentName getAgentName(ProcessType process) throws TypeException, BadlyFormedNameException
    {
        return AgentName.getAgentName(process.getDomainName(), process.getHostSegment(),
                process.getProcessSegment(), process.getIDSegment());
    }

    /**
     * Builds a fresh FullMetricType from a Metric's agent name and agent metric; the body is
     * identical to the exclude-list and public variants.
     */
    private static FullMetricType getIncludeListFullMetricType(Metric fullAttribute) throws TypeException
    {
        ObjectFactory objFactory = new ObjectFactory();
        FullMetricType fmType = objFactory.createFullMetricType();
        fmType.setProcess(getProcessType(fullAttribute.getAgentName()));
        fmType.setMetric(getMetricType(fullAttribute.getAgentMetric()));
        return fmType;
    }

    private static FullMetricType getExcludeListFullMetricType(Metric fullAttribute) throws TypeException
    {
        ObjectFactory objFactory = new ObjectFactory();
        FullMetricType fmType = objFactory.createFullMetricType();
        fmType.setProcess(getProcessType(fullAttribute.getAgentName()));
        fmType.setMetric(getMetricType(fullAttribute.getAgentMetric()));
        return fmType;
    }

    public static FullMetricType getFullMetricType(Metric fullAttribute) throws TypeException
    {
        ObjectFactory objFactory = new ObjectFactory();
        FullMetricType fmType = objFactory.createFullMetricType();
        fmType.setProcess(getProcessType(fullAttribute.getAgentName()));
        fmType.setMetric(getMetricType(fullAttribute.getAgentMetric()));
        return fmType;
    }


    /**
     * The ID segment is filled from getAgentName(), which getAgentName on the reading side takes
     * back from getIDSegment().
     */
    public static ProcessType getProcessType(AgentName process)
    {
        ObjectFactory objFactory = new ObjectFactory();
        ProcessType processType = objFactory.createProcessType();
        processType.setDomainName(process.getDomain());
        processType.setHostSegment(process.getHost());
        processType.setProcessSegment(process.getProcess());
        processType.setIDSegment(process.getAgentName());
        return processType;
    }

    /**
     * A path element is always attached, even for a null attribute; in that case the result has an
     * empty path, the metric name "" and no metric type, which getAgentMetric later reads as a
     * non-null path.
     */
    public static MetricType getMetricType(AgentMetric attribute) throws TypeException
    {
        ObjectFactory objFactory = new ObjectFactory();
        MetricType metric = objFactory.createMetricType();
        // Created up front, but attached to the result only inside the integer, long and string
        // branches below; an attribute type matching none of the three leaves the returned element
        // without a metric type even though its constant property and mask were set.
        MetricTypeType metricType = objFactory.createMetricTypeType();
        PathType pathType = objFactory.createPathType();
        metric.setPath(pathType);
        if (attribute != null)
        {
            pathType.setResource(attribute.getAgentMetricPrefix().getPathURL());
            metric.setMetricName(attribute.getAttributeName());
            int attributeType = attribute.getAttributeType();
            // Only the first matching check wins, so a type that is both constant and an additive
            // aggregator is written as "ConstantType" alone; a type matching none of the four
            // checks falls through to "ChangingType".
            if (TypeInquisitor.isConstant(attributeType))
            {
                metricType.setConstantProperty("ConstantType");
            }
            else if (TypeInquisitor.isAdditiveAggregator(attributeType))
            {
                metricType.setConstantProperty("AggregationType");
            }
            else if (TypeInquisitor.isTreatZeroCountAsHole(attributeType))
            {
                metricType.setConstantProperty("ZeroCountAsHoleType");
            }
            else if (TypeInquisitor.isDoNotAggregate(attributeType))
            {
                metricType.setConstantProperty("DoNotAggregateType");
            }
            else
            {
                metricType.setConstantProperty("ChangingType");
            }

            // At most one mask is written, checked in frontend, backend, business transaction
            // order; if none matches the mask stays unset, which getESETypeFromMetricType treats
            // as absent.
            if (TypeInquisitor.isFrontend(attributeType))
            {
                metricType.setMetricTypeMask("FrontendMask");
            }
            else if (TypeInquisitor.isBackend(attributeType))
            {
                metricType.setMetricTypeMask("BackendMask");
            }
            else if (TypeInquisitor.isBusinessTransaction(attributeType))
            {
                metricType.setMetricTypeMask("BizTrxMask");
            }

            // The underlying type selects which subtypes can be written: integer allows counter,
            // duration, percentage, rate and saturation, while long swaps percentage, rate and
            // saturation for interval counter and timestamp.
            if (TypeInquisitor.isInteger(attributeType))
            {
                UnderlyingIntegerMetricTypeType integerMetric = objFactory.createUnderlyingIntegerMetricTypeType();
                metricType.setUnderlyingIntegerMetricType(integerMetric);
                metric.setMetricType(metricType);
                // A counter gets at most one of fluctuating or monotonically increasing; if
                // neither check matches, the counter element stays empty.
                if (TypeInquisitor.isCounter(attributeType))
                {
                    CounterTypeType counter = objFactory.createCounterTypeType();
                    integerMetric.setCounterType(counter);
                    if (TypeInquisitor.isFluctuatingCounter(attributeType))
                    {
                        FluctuatingCounter fluctuatingType = objFactory.createFluctuatingCounter();
                        counter.setFluctuatingCounter(fluctuatingType);
                    }
                    else if (TypeInquisitor.isMonotonicallyIncreasingCounter(attributeType))
                    {
                        MonotonicallyIncreasingCounter monotonicallyIncreasingCounter = objFactory.createMonotonicallyIncreasingCounter();
                        counter.setMonotonicallyIncreasingCounter(monotonicallyIncreasingCounter);
                    }
                }
                else if (TypeInquisitor.isDuration(attributeType))
                {
                    DurationType duration = objFactory.createDurationType();
                    integerMetric.setDurationType(duration);
                }
                else if (TypeInquisitor.isPercentage(attributeType))
                {
                    PercentageType percentage = objFactory.createPercentageType();
                    integerMetric.setPercentageType(percentage);
                }
                else if (TypeInquisitor.isRate(attributeType))
                {
                    RateType rate = objFactory.createRateType();
                    integerMetric.setRateType(rate);
                }
                else if (TypeInquisitor.isSaturation(attributeType))
                {
                    SaturationType saturation = objFactory.createSaturationType();
                    integerMetric.setSaturationType(saturation);
                }
            }
            else if (TypeInquisitor.isLong(attributeType))
            {
                UnderlyingLongMetricTypeType longMetric = objFactory.createUnderlyingLongMetricTypeType();
                metricType.setUnderlyingLongMetricType(longMetric);
                metric.setMetricType(metricType);
                // Counter is checked before duration, interval counter and timestamp, so only the
                // first matching subtype element is attached under the long type.
                if (TypeInquisitor.isCounter(attributeType))
                {
                    CounterTypeType counter = objFactory.createCounterTypeType();
                    longMetric.setCounterType(counter);
                    if (TypeInquisitor.isFluctuatingCounter(attributeType))
                    {
                        FluctuatingCounter fluctuatingType = objFactory.createFluctuatingCounter();
                        counter.setFluctuatingCounter(fluctuatingType);
                    }
                    else if (TypeInquisitor.isMonotonicallyIncreasingCounter(attributeType))
                    {
                        MonotonicallyIncreasingCounter monotonicallyIncreasingCounter = objFactory.createMonotonicallyIncreasingCounter();
                        counter.setMonotonicallyIncreasingCounter(monotonicallyIncreasingCounter);
                    }
                }
                else if (TypeInquisitor.isDuration(attributeType))
                {
                    DurationType duration = objFactory.createDurationType();
                    longMetric.setDurationType(duration);
                }
                else if (TypeInquisitor.isIntervalCounter(attributeType))
                {
                    IntervalCounterType interval = objFactory.createIntervalCounterType();
                    longMetric.setIntervalCounterType(interval);
                }
                else if (TypeInquisitor.isTimestamp(attributeType))
                {
                    TimestampType timestamp = objFactory.createTimestampType();
                    longMetric.setTimestampType(timestamp);
                }
            }
            else if (TypeInquisitor.isString(attributeType))
            {
                UnderlyingStringMetricTypeType stringMetric = objFactory.createUnderlyingStringMetricTypeType();
                metricType.setUnderlyingStringMetricType(stringMetric);
                metric.setMetricType(metricType);
                // Collating is checked first; the system log element can only appear nested under
                // a collating element, never directly under the string type.
                if (TypeInquisitor.isCollating(attributeType))
                {
                    CollatingTypeType collating = objFactory.createCollatingTypeType();
                    stringMetric.setCollatingType(collating);
                    if (TypeInquisitor.isSystemLog(attributeType))
                    {
                        SystemLogType systemLogType = objFactory.createSystemLogType();
                        collating.setSystemLogType(systemLogType);
                    }
                }
                else if (TypeInquisitor.isIndividualEvents(attributeType))
                {
                    IndividualEventsTypeType individualEvents = objFactory.createIndividualEventsTypeType();
                    stringMetric.setIndividualEventsType(individualEvents);
                }
            }
        }
        else
        {
            metric.setMetricName("");
        }
        return metric;
    }

    /**
     * A missing path is the signal for "no agent metric" and returns null without reading the
     * metric type; otherwise the type integer is rebuilt and combined with the resource and name.
     */
    public static AgentMetric getAgentMetric(MetricType metric) throws TypeException, BadlyFormedNameException
    {
        if (metric.getPath() == null)
            return null;

        int metricType = getESETypeFromMetricType(metric.getMetricType());
        return AgentMetric.getAgentMetric(metric.getPath().getResource(), metric.getMetricName(), metricType);
    }

    /**
     * Reverses getMetricType by OR-ing the value of each string, starting from 0; a null metric
     * type yields 0. For an integer duration element with "ConstantType" and "FrontendMask" the
     * result is value(underlying) | value("ConstantType") | value(primary subtype) |
     * value("FrontendMask").
     */
    private static int getESETypeFromMetricType(MetricTypeType metricType) throws TypeException
    {
        int type = 0;
        if (metricType != null)
        {
            String constantPropertyValue = metricType.getConstantProperty();
            String underlyingType = MetricTypeNameUtil.getUnderlyingType(metricType);
            type |= TypeInquisitor.getValueFromString(underlyingType);
            type |= TypeInquisitor.getValueFromString(constantPropertyValue);
            String primarySubType = MetricTypeNameUtil.getOptionalPrimarySubType(metricType);
            // Returning here skips both the secondary subtype and the mask, so a mask on an
            // element with no primary subtype adds nothing to the result.
            if (primarySubType == null)
                return type;
            type |= TypeInquisitor.getValueFromString(primarySubType);
            String secondarySubType = MetricTypeNameUtil.getOptionalSecondarySubType(metricType);
            if (secondarySubType != null)
                type |= TypeInquisitor.getValueFromString(secondarySubType);
            String SubTypeMask = metricType.getMetricTypeMask();
            if (SubTypeMask != null)
                type |= TypeInquisitor.getValueFromString(SubTypeMask);
        }
        return type;
    }

    /**
     * Builds a map from the whole list and returns its default string, substituting "" when that
     * string is null so callers never get null.
     */
    public static String getLocalizedText(List<TranslatableTextType> list)
    {
        LocalizedStringMap stringMap = createLocalizedStringMap(list);
        return stringMap.getString() == null ? "" : stringMap.getString();
    }

    /**
     * Clears and refills the given list in place instead of replacing it, so an owner holding that
     * list, such as a binding object's live list, sees the new items.
     */
    public static void setLocalizedText(List<TranslatableTextType> list, LocalizedStringMap map, boolean bUseTranslateTag)
    {
        list.clear();
        list.addAll(createTranslatableTextList(map, bUseTranslateTag));
    }
    
    /**
     * Only the first item whose language is null or empty is overwritten, and the method returns
     * at once; later language-less items keep their old values. With no such item, a new one with
     * no language is appended.
     */
    public static void setLocalizedTextFromString(List<TranslatableTextType> list, String value)
    {
    	for(TranslatableTextType item : list)
    	{
    		if((item.getLang() == null) || (item.getLang().isEmpty()))
    		{
    			item.setValue(value);
    			return;
    		}
    	}
    	TranslatableTextType newItem = new TranslatableTextType();
    	newItem.setValue(value);
    	list.add(newItem);
    }

    /**
     * Each item is added under its language in list order; how repeated or null languages are
     * resolved is left to LocalizedStringMap.addString.
     */
    public static LocalizedStringMap createLocalizedStringMap(List<TranslatableTextType> list)
    {
        LocalizedStringMap map = new LocalizedStringMap();
        for (TranslatableTextType item : list)
        {
            map.addString(item.getLang(), item.getValue());
        }
        return map;
    }

    /**
     * A null map gives an empty list rather than null. Items follow the order of getLocaleKeys().
     */
    private static List<TranslatableTextType> createTranslatableTextList(LocalizedStringMap map, boolean bUseTranslateTag)
    {
        List<TranslatableTextType> list = new ArrayList<>();
        if (map == null)
            return list;

        for (String key : map.getLocaleKeys())
        {
            TranslatableTextType item = new TranslatableTextType();
            item.setLang(key);
            // The empty-list check limits the translate="yes" marker to the first item created,
            // and only when the caller asks for it.
            if (list.isEmpty() && bUseTranslateTag)
            {
                item.setTranslate("yes");
            }
            item.setValue(map.getString(key));
            list.add(item);
        }
        return list;
    }

    /**
     * The localization info is stored only on the first item; an empty list is left untouched
     * rather than raising an index error.
     */
    public static void setLocalizationInfo(List<TranslatableTextType> values, String locInfo)
    {
        if (values.size() < 1)
            return;
        values.get(0).setLocInfo(locInfo);
    }

    /**
     * Each item is a new TranslatableTextType with its language, loc info, loc info reference,
     * translate flag and value copied, so setting a field on a clone item does not change the
     * source list's items.
     */
    public static List<TranslatableTextType> cloneTranslatableTextList(List<TranslatableTextType> toClone)
    {
        List<TranslatableTextType> clone = new ArrayList<>(toClone.size());
        for (TranslatableTextType text : toClone)
        {
            TranslatableTextType clonedText = new TranslatableTextType();
            clonedText.setLang(text.getLang());
            clonedText.setLocInfo(text.getLocInfo());
            clonedText.setLocInfoRef(text.getLocInfoRef());
            clonedText.setTranslate(text.getTranslate());
            clonedText.setValue(text.getValue());
            clone.add(clonedText);
        }
        return clone;
    }

}
