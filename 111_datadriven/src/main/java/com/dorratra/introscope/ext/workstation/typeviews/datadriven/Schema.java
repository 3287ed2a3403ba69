/*
 * Defines the XML vocabulary of type-viewer documents: element tag names, attribute names and
 * fixed attribute values, all as string constants. It also defines the column kinds a table can
 * declare. Each metric column kind turns its column Element, through the AComponentBuilder, into
 * an IRowDataGenerator that maps one MetricData row to a cell value. Event column kinds carry only
 * a display name, a numeric flag and a parameter flag. Changing a constant's string changes which
 * document spelling is recognised.
 */
package com.dorratra.introscope.ext.workstation.typeviews.datadriven;

import com.dorratra.introscope.ext.workstation.typeviews.datadriven.components.AComponentBuilder;
import com.dorratra.introscope.ext.workstation.typeviews.datadriven.properties.Messages;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.InvalidRegexException;
import com.dorratra.introscope.spec.metric.Metric;
import com.dorratra.introscope.spec.metric.MetricData;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.metriclabel.MetricLabelGenerator;
import com.dorratra.introscope.ui.alert.AlertState;

import java.text.MessageFormat;

import org.w3c.dom.Element;

public class Schema
{
	/**
	 * Tag names of the document elements; an inner class may hold these only because each is a
	 * compile-time String constant.
	 */
	public class Elements
	{
		public static final String kTypeViewerSet = "TypeViewerSet";
		public static final String kTypeViewer = "TypeViewer";
		public static final String kComponentDefinition = "ComponentDefinition";
		public static final String kComponent = "Component";
		public static final String kTableColumn = "Column";

		// container components
		public static final String kPanel = "Panel";
		public static final String kSplitPane = "SplitPane";
		public static final String kTabbedPane = "TabbedPane";

		// presentation components (text, graphs, etc.)
		public static final String kLabel = "Label";
		public static final String kGraph = "Graph";
		public static final String kTrafficLight = "TrafficLight";

		// metric data retriever components (tables, text labels)
		public static final String kApplicationAgentMetricDataTable = "ApplicationAgentMetricDataTable";
		public static final String kMetricDataTable = "MetricDataTable";
		public static final String kEventDataTable = "EventDataTable";
		public static final String kSelectedNodeLabel = "SelectedNodeLabel";
		public static final String kSelectedNodeTextArea = "SelectedNodeTextArea";
		
		public static final String kMetricValueLabel = "MetricValueLabel";
		/**
		 * The constant name says "Current" but documents must spell the tag
		 * "LiveMetricValueTextArea"; the same holds for the label below.
		 */
		public static final String kCurrentMetricValueTextArea = "LiveMetricValueTextArea";
		public static final String kCurrentMetricValueLabel = "LiveMetricValueLabel";

		public static final String kAlertThresholdToggle = "AlertThresholdToggle";
		public static final String kAlertedGraph = "AlertedGraph";

		// elements that make up ComponentDefinitions
		public static final String kTitle = "Title";
		public static final String kToolTip = "ToolTip";
		public static final String kText = "Text";
	}

	/**
	 * Attribute names looked up on document elements, for example by the column kinds below
	 * through getAttribute or getIntAttribute.
	 */
	public class Attributes
	{
		public static final String kTabOrder = "tab-order";
		public static final String kSupportedType = "supported-type";
		public static final String kSupportedItemsSpecifier = "supported-items-specifier";
		public static final String kSupportedItemsSpecifierType = "supported-items-specifier-type";
		/**
		 * Field and string differ: documents write "supported-agents".
		 */
		public static final String kAgentSpecifier = "supported-agents";
		public static final String kNameSpace = "namespace";
		public static final String kID = "id";
		public static final String kType = "type";
		/**
		 * Documents write "specifier-prepend" for this attribute.
		 */
		public static final String kSpecifierPrefix = "specifier-prepend";
		public static final String kRelativeSpecifier = "relative-specifier";
		public static final String kApplicationRelativeSpecifier = "application-relative-specifier";
		public static final String kAbsoluteSpecifier = "absolute-specifier";
		public static final String kRelativeMetric = "relative-metric";
		public static final String kAbsoluteMetric = "absolute-metric";
		/**
		 * Read by the PrefixPattern column as the pattern handed to MetricLabelGenerator.
		 */
		public static final String kRelativeLabelPattern = "relative-label-pattern";
		public static final String kAlert = "alert";
		public static final String kConstraint = "constraint";
		public static final String kBorder = "border";
		public static final String kLinkDestination = "link-destination";
		public static final String kOrientation = "orientation";
		public static final String kJustify = "justify";
		public static final String kVerticalAlignment = "vertical-alignment";
		public static final String kLayout = "layout";
		public static final String kShowFullPath = "show-full-path";
		public static final String kNodeRelativeIndex = "node-relative-index";
		public static final String kShowBottomGraph = "show-bottom-graph";
		public static final String kRowKey = "row-key";
		public static final String kEventTypes = "event-types";
		/**
		 * Documents write "parameter-name".
		 */
		public static final String kEventParameterName = "parameter-name";
		public static final String kEventViewerClass = "event-viewer-class";

		public static final String kSplitRatio = "split-ratio";
		public static final String kColumnRelativeWidth = "relative-width";
		public static final String kColumnContent = "content-type";

		// thresholds
		public static final String kDangerThreshold = "danger-threshold";
		public static final String kCautionThreshold = "caution-threshold";

		// table-specific attributes
		public static final String kSort = "sort";

		public static final String kAttribute = "attribute";
		/**
		 * Read by the LastPrefixSegment column; when absent the column uses 0.
		 */
		public static final String kSegmentOffset = "segment-offset";
		
		public static final String kRows = "rows";
		public static final String kColumns = "columns";
		public static final String kTruncatedWidth = "truncated-width";
		
	}

	/**
	 * Shared view of the metric and event column enums: the name used in documents, and whether
	 * the column's values are numbers.
	 */
	public static interface ITableColumnType
	{
		public String getName();
		public boolean isNumber();
	}

	public static final class AttributeValues
	{

		public static final String kBorderLayout = "BorderLayout";
		public static final String kGridLayout = "GridLayout";
		public static final String kFlowLayout = "FlowLayout";
		public static final String kSortAscending = "Ascending";
		public static final String kSortDescending = "Descending";
		public static final String kMetricPrefixRowKey = "MetricPrefix";
		/**
		 * Same string as kMetricItemSpecifierType; they are values of different attributes, so the
		 * equal text does not clash.
		 */
		public static final String kMetricRowKey = "Metric";
		
		public static final String kHorizontal = "Horizontal";
		public static final String kVertical = "Vertical";
		public static final String kLeft = "Left";
		public static final String kRight = "Right";
		public static final String kCenter = "Center";
		public static final String kTop = "Top";
		public static final String kBottom = "Bottom";
		public static final String kEtchedBorder = "Etched";
		public static final String kTitledBorder = "Titled";
		public static final String kEmptyBorder = "Empty";
		public static final String kPathItemSpecifierType = "Path";
		public static final String kMetricItemSpecifierType = "Metric";

		/**
		 * Metric table columns, each constant overriding getRowDataGenerator. Constants with
		 * specifierRequired set extend AMetricRowDataGenerator, built from the metric specifier
		 * the builder reads off the column Element, and convert an IMetricDataValue. The others
		 * implement IRowDataGenerator directly and read the row's agent name or agent metric.
		 */
		public static enum MetricTableColumnType implements ITableColumnType
		{
			/**
			 * The host, process and agent columns each return one part of the row's agent name.
			 */
			kHost("Host", false, false)
			{
				public IRowDataGenerator getRowDataGenerator(AComponentBuilder componentBuilder, Element elem) throws BadDocumentException
				{
					return new IRowDataGenerator()
						{
							public Object getRowData(MetricData metricData)
							{
								return metricData.getAgentName().getHost();
							}
						};
				}
			},
			kProcess("Process", false, false)
			{
				public IRowDataGenerator getRowDataGenerator(AComponentBuilder componentBuilder, Element elem) throws BadDocumentException
				{
					return new IRowDataGenerator()
						{
							public Object getRowData(MetricData metricData)
							{
								return metricData.getAgentName().getProcess();
							}
						};
				}
			},
			kAgent("Agent", false, false)
			{
				public IRowDataGenerator getRowDataGenerator(AComponentBuilder componentBuilder, Element elem) throws BadDocumentException
				{
					return new IRowDataGenerator()
						{
							public Object getRowData(MetricData metricData)
							{
								return metricData.getAgentName().getAgentName();
							}
						};
				}
			},
			/**
			 * Uses the value's string form, so this column is not flagged numeric.
			 */
			kStringValue("StringValue", false, true)
			{
				public IRowDataGenerator getRowDataGenerator(AComponentBuilder componentBuilder, Element element) throws BadDocumentException
				{
					return new AMetricRowDataGenerator(
							componentBuilder.getMetricSpecifier(element)
							)
						{
							protected Object getRowData(IMetricDataValue metricDataValue)
							{
								return metricDataValue.getValueAsString();
							}
						};
				}
			},
			kNumericalValue("NumericalValue", true, true)
			{
				public IRowDataGenerator getRowDataGenerator(AComponentBuilder componentBuilder, Element elem) throws BadDocumentException
				{
					return
						new AMetricRowDataGenerator(componentBuilder.getMetricSpecifier(elem))
						{
							protected Object getRowData(IMetricDataValue metricDataValue)
							{
								// The double is cast to long, which truncates toward zero (3.9
								// gives 3, -2.7 gives -2) and is then boxed, matching the numeric
								// flag.
								return new Long((long)metricDataValue.getValueAsDouble(0.0));
							}
						};
				}
			},
			kAlertValue("AlertValue", false, true)
			{
				public IRowDataGenerator getRowDataGenerator(AComponentBuilder componentBuilder, Element elem) throws BadDocumentException
				{
					return new AMetricRowDataGenerator(componentBuilder.getMetricSpecifier(elem))
						{
							protected Object getRowData(IMetricDataValue metricDataValue)
							{
								// Truncates the value to an int before building the AlertState, so
								// 2.6 gives state 2.
								return new AlertState((int)metricDataValue.getValueAsDouble(0.0));
							}
						};
				}
			},
			kMinValue("MinValue", true, true)
			{
				public IRowDataGenerator getRowDataGenerator(AComponentBuilder componentBuilder, Element elem) throws BadDocumentException
				{
					return new AMetricRowDataGenerator(componentBuilder.getMetricSpecifier(elem))
						{
							protected Object getRowData(IMetricDataValue metricDataValue)
							{
								return new Long((long)metricDataValue.getMinAsDouble(0.0));
							}
						};
				}
			},
			kMaxValue("MaxValue", true, true)
			{
				public IRowDataGenerator getRowDataGenerator(AComponentBuilder componentBuilder, Element elem) throws BadDocumentException
				{
					return new AMetricRowDataGenerator(componentBuilder.getMetricSpecifier(elem))
						{
							protected Object getRowData(IMetricDataValue metricDataValue)
							{
								return new Long((long)metricDataValue.getMaxAsDouble(0.0));
							}
						};
				}
			},
			kDataPointCount("DataPointCount", true, true)
			{
				public IRowDataGenerator getRowDataGenerator(AComponentBuilder componentBuilder, Element elem) throws BadDocumentException
				{
					return new AMetricRowDataGenerator(componentBuilder.getMetricSpecifier(elem))
						{
							protected Object getRowData(IMetricDataValue metricDataValue)
							{
								// The data point count is boxed as a Long so the column sorts as a
								// number like the other numeric kinds.
								return new Long(metricDataValue.getDataPointCount());
							}
						};
				}
			},
			kMetric("Metric", false, false)
			{
				public IRowDataGenerator getRowDataGenerator(AComponentBuilder componentBuilder, Element elem) throws BadDocumentException
				{
					return new IRowDataGenerator()
						{
							public Object getRowData(MetricData metricData)
							{
								// Shows the metric's attribute name, with no prefix.
								return metricData.getAgentMetric().getAttributeName();
							}
						};
				}
			},
			kLastPrefixSegment("LastPrefixSegment", false, false)
			{
				public IRowDataGenerator getRowDataGenerator(
						final AComponentBuilder componentBuilder, Element elem
						) throws BadDocumentException
				{
					// Read once when the column is built and captured by the generator; every row
					// uses the same offset.
					final int fSegmentOffset =
						componentBuilder.getIntAttribute(elem, Attributes.kSegmentOffset, 0);

					return new IRowDataGenerator()
						{
							public Object getRowData(MetricData metricData)
							{
								AgentMetricPrefix prefix =
									metricData.getAgentMetric().getAgentMetricPrefix();
								// An offset of zero or less shows the last segment of the full
								// prefix.
								if (fSegmentOffset > 0)
								{
									int segmentCount = prefix.getSegmentCount();
									// An offset that reaches past the first segment cannot be
									// honoured; the row gets a null cell and a debug message
									// instead of an exception.
									if (fSegmentOffset >= segmentCount)
									{
										componentBuilder.getHelper().
											getFeedback().debug(
												MessageFormat.format(
													Messages.getString("Schema.SegmentOffsetError"),
													prefix
													)
												);
										return null;
									}
									// Cuts the prefix so the wanted segment becomes its last one.
									// With segments A|B|C|D (count 4) and offset 1, the index is
									// 4-1-1=2, the prefix becomes A|B|C and the cell shows C.
									// Offset 3 gives index 0 and shows A; offset 4 takes the
									// branch above.
									prefix =
										prefix.getPrefixPathIncludingSegmentN(
											segmentCount - fSegmentOffset - 1
											);
								}
								return prefix.getLastSegment();
							}
						};
				}
			},
			kPrefixPattern("PrefixPattern", false, false)
			{
				// Narrows the abstract method's throws clause. The label generator is made once
				// per column, so an InvalidRegexException from a bad pattern fails the column
				// build rather than each row.
				public IRowDataGenerator getRowDataGenerator(final AComponentBuilder componentBuilder,
															 Element elem)
					throws InvalidRegexException
				{
					String fPattern = elem.getAttribute(
							Schema.Attributes.kRelativeLabelPattern);

					final MetricLabelGenerator fLabelGenerator =
						new MetricLabelGenerator(fPattern);

					return new IRowDataGenerator()
						{
							public Object getRowData(MetricData metricData)
							{
								try
								{
									AgentMetric originalAgentMetric = metricData.getAgentMetric();

									// Drops the builder's own prefix so the pattern sees only the
									// relative part. With builder prefix A|B (2 segments) and row
									// prefix A|B|C|D, the string starts at segment 2 and yields
									// C|D.
									int start = componentBuilder.getPrefix().getAgentMetricPrefix().getSegmentCount();

									AgentMetricPrefix metricPrefix =
										AgentMetricPrefix.getAgentMetricPrefix(
                                            originalAgentMetric.getAgentMetricPrefix()
                                                    .getPrefixStringStartingWithSegmentN(start));

									// Rebuilds the metric with the shortened prefix but the
									// original attribute name, attribute type and agent name, so
									// only the prefix part seen by the pattern changes.
									AgentMetric agentMetric =
										AgentMetric.getAgentMetric(
											metricPrefix,
											originalAgentMetric.getAttributeName(),
											originalAgentMetric.getAttributeType()
											);

									Metric metric =
										Metric.getMetric(metricData.getAgentName(), agentMetric);

									return fLabelGenerator.extractMatchedPattern(metric);
								}
								catch (BadlyFormedNameException bfne)
								{
									componentBuilder.getHelper().getFeedback().verbose(bfne);
									return null;
								}
							}
						};
				}
			},
			;

			/**
			 * The text documents use to select this column kind.
			 */
			private final String fName;
			/**
			 * True for the constants whose generators return Long values.
			 */
			private final boolean fNumerical;
			/**
			 * True exactly for the constants whose generator calls getMetricSpecifier on the
			 * column element.
			 */
			private final boolean fSpecifierRequired;

			MetricTableColumnType(String name, boolean numerical, boolean specifierRequired)
			{
				fName = name;
				fNumerical = numerical;
				fSpecifierRequired = specifierRequired;
			}

			public String getName()
			{
				return fName;
			}

			public boolean isNumber()
			{
				return fNumerical;
			}

			/**
			 * Declared with a broad Exception so each constant can narrow it, for example to
			 * BadDocumentException or InvalidRegexException.
			 */
			public abstract IRowDataGenerator getRowDataGenerator(
				AComponentBuilder componentBuilder,
				Element elem
				) throws Exception;

			public boolean isSpecifierRequired()
			{
				return fSpecifierRequired;
			}
		}

		/**
		 * Event table columns; unlike the metric kinds they build no row generators here and only
		 * carry flags.
		 */
		public static enum EventTableColumnType implements ITableColumnType
		{
			kHost("Host", false, false),
			kProcess("Process", false, false),
			kAgent("Agent", false, false),
			/**
			 * Flagged numeric, so timestamps are treated as numbers rather than text.
			 */
			kTimestamp("Timestamp", true, false),
			kDescription("Description", false, false),
			/**
			 * The two parameter kinds are the only ones with the parameter flag set, marking
			 * columns that read a named event parameter.
			 */
			kEventParameter("Parameter", false, true),
			/**
			 * Documents write "NumericalAttribute" for this kind, not "NumericalParameter".
			 */
			kNumericalParameter("NumericalAttribute", true, true),
			;

			private final String fName;
			private final boolean fNumerical;
			private final boolean fIsParameter;

			EventTableColumnType(String name, boolean numerical, boolean isParameter)
			{
				fName = name;
				fNumerical = numerical;
				fIsParameter = isParameter;
			}

			public String getName()
			{
				return fName;
			}

			public boolean isNumber()
			{
				return fNumerical;
			}

			public boolean isIsParameter()
			{
				return fIsParameter;
			}
		}
	}
}
