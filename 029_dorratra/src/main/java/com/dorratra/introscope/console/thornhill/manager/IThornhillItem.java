/*
 * Describes an item shown in the console: its type, its full, simple and truncated names, its
 * image key and tooltip, collation keys for sorting, localized type names, property change
 * listener registration and its server gizmo ID. The string constants name the properties reported
 * to registered PropertyChangeListeners.
 */
package com.dorratra.introscope.console.thornhill.manager;

import com.dorratra.introscope.spec.server.id.AESEGizmoID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.util.text.IStringLocalizer;

import java.beans.PropertyChangeListener;
import java.text.CollationKey;

/**
 * An item shown in the Thornhill Console, with its names, type information and property change support.
 */
public interface IThornhillItem 
{	
	public static final String kAllProperties = "All";
	public static final String kMetricIntrinsicsProperty = "MetricIntrinsics";
	public static final String kResourceIntrinsicsProperty = "ResourceIntrinsics";
	public static final String kAgentIntrinsicsProperty = "AgentIntrinsics";
	public static final String kEffectiveShutoffProperty = "EffectiveShutoff";	
	public static final String kKnownToCurrentAgentProperty = "KnownToCurrentAgent";	
	public static final String kDataAvailableProperty = "DataAvailable";
	public static final String kEffectivelyRecordingToDatabaseProperty = "EffectivelyRecordingToDatabase";
	public static final String kMaxClampNotificationEventProperty = "MaxMetricClampNotification";
			
	public ItemType getType();
	
	/**
	 * AThornhillMetricFacade answers both this and getPrimaryManagerItemType with the type cookie
	 * of getType.
	 */
	public int getItemType();
	
	public int getPrimaryManagerItemType();
	
	public String getSimpleName();
		
	public String getFullName();
	
	public boolean isValid();
	
	/**
	 * ChangeShutoffStateAction calls this with kItemNameCharacterLimit (35) and the localized
	 * "TruncationMarker" when it builds an action label.
	 */
	public String getTruncatedName(int charLimit, String truncationMarker);
	
	public String getImageKey();
	
	public String getToolTipText(final String fontName);

	/**
	 * Sorting can compare CollationKeys from java.text directly instead of collating the name
	 * strings again on every comparison.
	 */
	public CollationKey getSimpleNameCollationKey();
	
	public CollationKey getFullNameCollationKey();
	
	public String getTypeNameSingularLocalizationKey();
	
	public String getTypeNamePluralLocalizationKey();
	
	public String getTypeNameSingularLocalizedString(IStringLocalizer local);

	public String getTypeNamePluralLocalizedString(IStringLocalizer local);

	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener);
	
	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener);
	
	public AESEGizmoID getESEGizmoID();
}
