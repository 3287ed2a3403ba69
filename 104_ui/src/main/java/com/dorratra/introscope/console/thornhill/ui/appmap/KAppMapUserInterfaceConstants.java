/*
 * Shared constants for the application map UI: banner and table cell colors, string keys for
 * attributes stored on map nodes and map objects, layout direction values, integer sizes, and an
 * ordered set of integer status codes. The class is abstract and has only static fields, so
 * callers read the fields through the class name instead of creating an instance.
 */
package com.dorratra.introscope.console.thornhill.ui.appmap;

import java.awt.Color;

public abstract class KAppMapUserInterfaceConstants  {
    
    /**
     * A pale yellow, from high red and green components with slightly lower blue.
     */
    public static final Color kBannerBackgroundColor = new Color (255, 255, 206);
    
    /**
     * Amber and dark red cell colors; each is a fixed shared instance.
     */
    public static final Color kTableCellYellowColor = new Color (255, 204, 51);
    public static final Color kTableCellRedColor = new Color (204, 0, 0);
    
    /**
     * These strings are attribute keys, not display text, so the code that sets an attribute and
     * the code that reads it must both use the same constant.
     */
    public static final String kMapNode_IsReachable_AttributeName = "IsReachable";
    /**
     * The value stored under this key is one of the two direction strings defined further down,
     * "0" or "1".
     */
    public static final String kMapNode_Layout_Direction_AttributeName = "Gradient_Direction";
    public static final String kMapNode_IsPlaceHolder_AttributeName = "IsPlaceHolder";
    public static final String kMapNode_IsUnrollable_AttributeName = "CanUnroll";
    public static final String kMapNode_CanRoll_AttributeName = "CanRoll";
    public static final String kMapNode_IsRollable_AttributeName = "IsRollable";

    /**
     * Four spaces of padding.
     */
    public static final String kMapNode_Businesstransaction_Padding = "    ";
    
    public static final String kMapObject_Aged_AttributeName = "Aged";
    public static final String kMapObject_IsInteractionEnabled_AttributeName = "IsInteractionEnabled";
    
    public static final String kMapNode_BTCPath_AttributeName = "BTCPath";
    public static final String kMapNode_BTCName_AttributeName = "BTCName";
    
    public static final String kMapNode_CEIndicatorSelected_AttributeName = "CEIndicatorSelected";
    public static final String kMapNode_CEIndicatorClicked_AttributeName = "CEIndicatorClicked";
    
    public static final String kMapNode_Resources_IndicatorSelected_AttributeName = "ResourceIndicatorSelected";
    public static final String kMapNode_Resources_IndicatorClicked_AttributeName = "ResourceIndicatorClicked";

    public static final String kMapObject_HasMetrics_AttributeName = "HasMetrics";
    public static final String kMapNode_CEIndicator_Show_AttributeName = "ShowCEMetricIndicator";
    public static final String kMapNode_CEIndicator_AlertLevel_AttributeName = "CEAlertLevel";
    public static final String kMapNode_CEIndicator_Tooltip_AttributeName = "CEIndicatorTooltip";
    public static final String kMapNode_CEIndicator_TESS_MetricPath_AttributeName = "CEIndicatorTESSMetricPath";

    public static final String kMapNode_CatalystStatus_AttributeName = "CatalystStatus";
    /**
     * There is one icon key for each status level from Unknown to Fatal, which lines up with the
     * status codes at the end of this class except None.
     */
    public static final String kMapNode_CatalystStatusUnknownIcon_AttributeName = "CatalystStatusUnknown";
    public static final String kMapNode_CatalystStatusNormalIcon_AttributeName = "CatalystStatusNormal";
    public static final String kMapNode_CatalystStatusInfoIcon_AttributeName = "CatalystStatusInfo";
    public static final String kMapNode_CatalystStatusMinorIcon_AttributeName = "CatalystStatusMinor";
    public static final String kMapNode_CatalystStatusMajorIcon_AttributeName = "CatalystStatusMajor";
    public static final String kMapNode_CatalystStatusCriticalIcon_AttributeName = "CatalystStatusCritical";
    public static final String kMapNode_CatalystStatusFatalIcon_AttributeName = "CatalystStatusFatal";

    public static final String kMapNode_PhysicalHostIcon_AttributeName = "PhysicalHostIcon";
    public static final String kMapNode_VirtualHostIcon_AttributeName = "VirtualHostIcon";
    public static final String kMapNode_AgentIcon_AttributeName = "AgentIcon";
    
    public static final String kMapNode_IsBackendGroup_AttributeName = "IsBackendGroup";
    public static final String kMapNode_IsAggregateBackend_AttributeName = "IsAggregateBackend";
    
    /**
     * The directions are kept as strings, not ints, so they can be stored as attribute values and
     * compared to them directly.
     */
    public static final String kMapNode_Layout_Direction_LefToRight_AttributeValue = "0";
    public static final String kMapNode_Layout_Direction_TopToBottom_AttributeValue = "1";
    
    public static final int kMapNode_BackendFamilyNodeSize = 12;
    
    public static final int kMapConnector_CBE_BUFFER = 8;
    public static final int kMapNode_BT_MinimumWidth = 155;

    /**
     * The None value equals Integer.MIN_VALUE plus one, so it sorts below every other status code.
     * The rest rise from Normal at 0 to Fatal at 6, and Unknown, at 2, falls between Info and
     * Minor in any numeric comparison.
     */
    public static final Integer kMapNode_CatalystStatus_None = Integer.valueOf( -2147483647 );
    public static final Integer kMapNode_CatalystStatus_Normal = Integer.valueOf( 0 );
    public static final Integer kMapNode_CatalystStatus_Info = Integer.valueOf( 1 );
    public static final Integer kMapNode_CatalystStatus_Unknown = Integer.valueOf( 2 );
    public static final Integer kMapNode_CatalystStatus_Minor = Integer.valueOf( 3 );
    public static final Integer kMapNode_CatalystStatus_Major = Integer.valueOf( 4 );
    public static final Integer kMapNode_CatalystStatus_Critical = Integer.valueOf( 5 );
    public static final Integer kMapNode_CatalystStatus_Fatal = Integer.valueOf( 6 );

}
