package com.dorratra.introscope.console.thornhill.ui.investigator;

import com.dorratra.introscope.console.thornhill.manager.IThornhillItem;
import com.dorratra.introscope.console.thornhill.ui.IUserInterfaceServices;
import com.dorratra.introscope.console.thornhill.ui.ThornhillHyperlinkNavigatorItem;
import com.dorratra.introscope.console.thornhill.ui.typeviewer.ATypeViewerFactory;

import java.util.Map;

/**
 * A specialized hyperlink item that is built for a navigator.
 * This item specifies two required properties:
 * <ul>
 *   <li>The Thornhill Item that this item represents.</li>
 *   <li>The class that is instantiated to render the information regarding this item.</li>
 * </ul>
 * It is expected that higher level code will use the type viewer class as a factory and
 * instantiate an actual instance.  From that point, manipulation can be directly on the
 * actual type viewer instance.
 */
public class TypeViewerHyperlinkItem extends ThornhillHyperlinkNavigatorItem {
   
   /**
    * A map of properties that will be set on the instantiated type viewer before rendering.
    * These properties will set things such as the specific time range, autodiscovery queries, etc.
    */
   private final Map fTypeViewerProperties;
   
   /**
    * The name to display to the user that identifies this type viewer.
    * If <code>null</code> then {@link ThornhillHyperlinkNavigatorItem#getName()} is returned.
    */
   private final String fTypeViewerDisplayName;

   /**
    * 
    * @param uiServices The interface to the UI services need by Thornhill items.
    * @param item The Thornhill Item that this item represents.
    * @param targetWindowClass The class that is instantiated to render the information regarding this item.
    * @param typeViewerProperties The properties that will be set on the instantiated type viewer.
    * @param typeViewerDisplayName The name to display for the type viewer, or <code>null</code>.
    */
   public TypeViewerHyperlinkItem(IUserInterfaceServices uiServices, IThornhillItem item, Class targetWindowClass,
            Map typeViewerProperties, String typeViewerDisplayName) {
      super(uiServices, item, targetWindowClass);
      // The map reference is kept as given, so later changes through the caller's reference also
      // change equals and hashCode.
      fTypeViewerProperties = typeViewerProperties;
      fTypeViewerDisplayName = typeViewerDisplayName;
   }

   /**
    * 
    * @param uiServices The interface to the UI services need by Thornhill items.
    * @param item The Thornhill Item that this item represents.
    * @param targetWindowClass The class that is instantiated to render the information regarding this item.
    * @param typeViewerClassname The name of the type viewer class whose default properties are used.
    * @param typeViewerDisplayName The name to display for the type viewer, or <code>null</code>.
    */
   public TypeViewerHyperlinkItem(IUserInterfaceServices uiServices, IThornhillItem item, Class targetWindowClass,
            String typeViewerClassname, String typeViewerDisplayName) {
      // The properties are the factory's defaults for the named type viewer class.
      this(uiServices, item, targetWindowClass, ATypeViewerFactory.getDefaultTypeViewerWidgetProperties(typeViewerClassname), typeViewerDisplayName);
   }   
   
   /**
    * @return The map of properties that will be set on the instantiated type viewer before rendering.
    * These properties will set things such as the specific time range, autodiscovery queries, etc.
    */
   public Map getTypeViewerProperties() {
      // This is the same map this item holds, not a copy. Changing it changes equals and hashCode,
      // so don't mutate it while the item sits in a hash-based collection.
      return fTypeViewerProperties;
   }
   
   /**
    * @return The full name including the type viewer name if there is one specified.
    */
   public String getName() {
      // With no display name, the base name is used unchanged. Otherwise the name is suffixed,
      // e.g. base "Servlets" with display name "Grid" gives "Servlets (Grid)". An empty display
      // name gives "Servlets ()".
      if (fTypeViewerDisplayName == null) {
         return super.getName();
      }
      StringBuffer tmpBuffer = new StringBuffer(super.getName());
      tmpBuffer.append(" (");
      tmpBuffer.append(fTypeViewerDisplayName);
      tmpBuffer.append(')');
      return tmpBuffer.toString();
   }

   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   public int hashCode() {
      // Covers the same two fields that equals compares, each weighted by 31 after the base hash.
      // A null field adds 0.
      final int prime = 31;
      int result = super.hashCode();
      result = prime * result + ((fTypeViewerDisplayName == null) ? 0 : fTypeViewerDisplayName.hashCode());
      result = prime * result + ((fTypeViewerProperties == null) ? 0 : fTypeViewerProperties.hashCode());
      return result;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!super.equals(obj)) {
         return false;
      }
      // Subclass instances never equal a base instance even when all shown fields match, and the
      // cast below cannot fail.
      if (getClass() != obj.getClass()) {
         return false;
      }
      TypeViewerHyperlinkItem other = (TypeViewerHyperlinkItem) obj;
      if (fTypeViewerDisplayName == null) {
         if (other.fTypeViewerDisplayName != null) {
            return false;
         }
      } else if (!fTypeViewerDisplayName.equals(other.fTypeViewerDisplayName)) {
         return false;
      }
      // Null maps equal each other. Non-null maps are compared entry by entry through Map.equals.
      if (fTypeViewerProperties == null) {
         if (other.fTypeViewerProperties != null) {
            return false;
         }
      } else if (!fTypeViewerProperties.equals(other.fTypeViewerProperties)) {
         return false;
      }
      return true;

   }

}
