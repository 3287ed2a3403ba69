package com.dorratra.introscope.console.thornhill.ui;

import com.dorratra.introscope.console.thornhill.manager.KThornhillDataModelConstants;

import java.awt.Font;

/**
 * Implementing classes see both the data-model constants and these layout constants without
 * qualifying them.
 */
public interface KThornhillUserInterfaceConstants extends KThornhillDataModelConstants {
	/* Constants */

	public static final int kLoginTextFieldWidth = 12;

	/* ============================= UI Windows and panels layout constants ============================== */
	public static final String kLoginWindowViewerType = "LoginWindow";

	/**
	 * Initial window positions are in pixels from the top-left corner of the screen.
	 */
	public static final int kUserPreferencesWindowInitialXPosition = 20;

	public static final int kUserPreferencesWindowInitialYPosition = 20;

	public static final int kUserPreferencesPanelPreferredWidth = 300;
	public static final int kUserPreferencesPanelPreferredHeight = 200;


	public static final int kPublishMibWindowInitialXPosition = 150;
	public static final int kPublishMibWindowInitialYPosition = 150;

	public static final int kAlertNotificationMaxNumMessages = 100;

    
    
	
	public static final String kDashboardsViewerWindowType = "DashboardsViewerWindow";
	public static final int kDashboardsViewerWindowInitialXPosition = 20;
	public static final int kDashboardsViewerWindowInitialYPosition = 20;

	public static final int kDashboardsViewerPanelDefaultWidth = 1000;
	public static final int kDashboardsViewerPanelDefaultHeight = 700;

    
    public static final String kDashboardEditorWindowType = "DashboardEditorWindow";
	public static final int kDashboardsEditorWindowInitialXPosition = 20;
	public static final int kDashboardsEditorWindowInitialYPosition = 20;

	public static final int kDashboardsEditorPanelDefaultWidth = 1000;
	public static final int kDashboardsEditorPanelDefaultHeight = 700;
    
    
    
	public static final String kItemBrowserWindowType = "ItemBrowserWindow";
	public static final int kItemBrowserWindowInitialXPosition = 150;
	public static final int kItemBrowserWindowInitialYPosition = 200;



	public static final String kInvestigatorWindowType = "InvestigatorWindow";
	public static final String kManagerWindowType = "ManagerWindow";

	// For EM Investigator Panel
	public static final int kInvestigatorPanelPreferredWidth = 1000;
	public static final int kInvestigatorPanelPreferredHeight = 700;
	/**
	 * Each minimum stays below its preferred size: 400x300 against 1000x700, so the panel can
	 * shrink when its container is resized.
	 */
	public static final int kInvestigatorPanelMinimumWidth = 400;
	public static final int kInvestigatorPanelMinimumHeight = 300;

	// For EM Manager Panel
	public static final int kManagerPanelPreferredWidth = 1000;
	public static final int kManagerPanelPreferredHeight = 700;
	public static final int kManagerPanelMinimumWidth = 400;
	public static final int kManagerPanelMinimumHeight = 300;

	public static final String kTransactionTraceWindowType = "TransactionTraceWindow";
	public static final int kTransactionTraceWindowInitialXPosition = 20;
	public static final int kTransactionTraceWindowInitialYPosition = 20;
	public static final int kTransactionTraceWindowDefaultWidth = 900;
	public static final int kTransactionTraceWindowDefaultHeight = 600;


	/**
	 * The constant names keep the spelling "Feedbbback", while the string value reads
	 * "FeedbackWindow". Renaming them means changing every use as well.
	 */
	public static final String kFeedbbackWindowType = "FeedbackWindow";
	public static final int kFeedbbackWindowInitialXPosition = 20;
	public static final int kFeedbbackWindowInitialYPosition = 20;

	public static final int kFeedbbackWindowDefaultWidth = 1000;
	public static final int kFeedbbackWindowDefaultHeight = 600;

	public static final int kGenerateReportDialogReportNameTextFieldWidth = 30;

	// Introscope Item Panel's constants
	
	/**
	 * Width of the Item Editor panel.
	 */
	public static final int kItemEditorPreferredWidth = 670;

	/**
	 * Height of the Item Editor panel.
	 */
	public static final int kItemEditorPreferredHeight = 150;

	/**
	 * Minimum resizable width of the Item Editor panel.
	 */
	public static final int kItemEditorMinimumWidth = 50;

	/**
	 * Minimum resizable height of the Item Editor panel.
	 */
	public static final int kItemEditorMinimumHeight = 50;

    
	/**
	 * Width of the Item Viewer panel.
	 */
	public static final int kItemViewerPreferredWidth = 330;

	/**
	 * Height of the Item Viewer panel.
	 */
	public static final int kItemViewerPreferredHeight = 300;

	/**
	 * Minimum resizable width of the Item Viewer panel.
	 */
	public static final int kItemViewerMinimumWidth = 50;

	/**
	 * Minimum resizable height of the Item Viewer panel.
	 */
	public static final int kItemViewerMinimumHeight = 50;

    
	/**
	 * Width of the Attribute Summary panel.
	 */
	public static final int kItemAttributePreferredWidth = 330;

	/**
	 * Height of the Attribute Summary panel.
	 */
	public static final int kItemAttributePreferredHeight = 300;

	/**
	 * Minimum resizable width of the Attribute Summary panel.
	 */
	public static final int kItemAttributeMinimumWidth = 50;

	/**
	 * Minimum resizable height of the Attribute Summary panel.
	 */
	public static final int kItemAttributeMinimumHeight = 50;

    
	// Explorer Tree Constants
	public static final int kExplorerTreePreferredWidth = 270;
	public static final int kExplorerTreePreferredHeight = 300;

	public static final int kExplorerTreeMinimumWidth = 50;
	public static final int kExplorerTreeMinimumHeight = 50;

	/**
	 * Font objects are immutable, so this one shared instance can serve every status bar. "Dialog"
	 * is a Java logical font name that the runtime maps to a platform font, here at 11 points.
	 */
	public static final Font kStatusBarFont = new Font("Dialog", Font.PLAIN, 11);



	// Construct list and table panels
	public static final int kConstructListPanelPreferredWidth = 240;
	public static final int kConstructListPanelPreferredHeight = 150;
	/**
	 * Each minimum is half its preferred size: 240 to 120 wide and 150 to 75 high.
	 */
	public static final int kConstructListPanelMinimumWidth = 120;
	public static final int kConstructListPanelMinimumHeight = 75;

	public static final int kConstructTablePanelPreferredWidth = 400;
	public static final int kConstructTablePanelPreferredHeight = 150;
	/**
	 * This is half of the preferred table size: 400 to 200 wide and 150 to 75 high.
	 */
	public static final int kConstructTablePanelMinimumWidth = 200;
	public static final int kConstructTablePanelMinimumHeight = 75;
	
	
	public static final String kHomeDashboardURL = "item:?homeworkspace";
	
	/*
	 * Constants used for scrolling the tree using the arrow keys
	 * kScrollUnitSmallIncrement used to scroll at one row a time
	 * kScrollUnitLargeIncrement used to scroll, pushing the selected row towards the center of the display    
	 */
	
	int    kScrollUnitSmallIncrement = 25;
	/**
	 * These fields have no modifiers but are still public static final constants.
	 */
	int    kScrollUnitLargeIncrement = 250;
	 /**
	 * Default frequency used for publishing the MIB.
	 */
	
	int kDefaultPublishMibFrequency = 60;

	/**
	 * Like every interface field, this is implicitly public static final, even without the
	 * modifiers.
	 */
	int kUngroupedMatchingMetricCountWarningThreshold = 200;
}
