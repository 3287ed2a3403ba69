/*
 * Represents one row of the content list: a location map entity with its content type, its name
 * and its icon, plus the ordering and equality the list model relies on. Icons are held in static
 * fields that loadImageIcons fills, and getIcon returns null until that has been called. Rows sort
 * by type in enum order and then by a locale-aware comparison of names.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.imagebroker.ImageBroker;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;

import java.text.Collator;
import java.util.HashMap;

import javax.swing.Icon;

public class ContentRowType implements Comparable<ContentRowType> {
    /**
     * Declaration order here is the sort order of rows: agents first, then virtual hosts, then
     * databases.
     */
    public enum ContentType {
        AGENT,
        VIRTUAL_HOST, 
        DATABASE,
    }

    
    public static final ContentListCellRenderer contentRowTypeListRenderer = new ContentListCellRenderer();

    /**
     * Shared by all rows, and empty until loadImageIcons is called.
     */
    private static HashMap<ContentType, Icon> sIcons = new HashMap<ContentType, Icon>();
    private static Icon sAgentInactiveIcon;
    
    
        private final ContentType fType;

        private final String fName;

        private final ILocationMapModelEntity fEntity;

        /**
         * Collator for the default locale, so names sort by the language's rules rather than by
         * raw character codes.
         */
        private final Collator fStringCollator = Collator.getInstance();
        
    public static void loadImageIcons(ImageBroker imageBroker) {
        sIcons.put(ContentType.AGENT, imageBroker.getImageIcon("LocationMapContentAgentIcon"));
        sIcons.put(ContentType.DATABASE, imageBroker.getImageIcon("LocationMapContentDatabaseIcon"));
        sIcons.put(ContentType.VIRTUAL_HOST, imageBroker.getImageIcon("LocationMapContentHostIcon"));
        sAgentInactiveIcon = imageBroker.getImageIcon("LocationMapContentAgentIconInactive");
    }

        public ContentRowType(ContentType type, ILocationMapModelEntity entity) {
            fType = type;
            fEntity = entity;
            fName = entity.getName();
        }
        

        public ContentType getType() {
            return fType;
        }

        public String getName() {
            return fName;
        }

        
        /**
         * Aged agents get the inactive icon; every other row, including an agent that is not aged,
         * gets the icon for its type.
         */
        public Icon getIcon() {
            if (getType() == ContentType.AGENT) {
                if (fEntity.isAged()) {
                    return sAgentInactiveIcon;
                }
            }
            return sIcons.get(getType());
        }

        public ILocationMapModelEntity getEntity() {
        	return fEntity;
        }
        
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((fName == null) ? 0 : fName.hashCode());
            result = prime * result + ((fType == null) ? 0 : fType.hashCode());
            result = prime * result + ((fEntity == null) ? 0 : fEntity.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final ContentRowType other = (ContentRowType) obj;
            if (fType != other.fType)
                return false;
            // Virtual hosts are equal when their entities are equal; rows of every other type are
            // equal when their names are equal.
            if (fType != ContentType.VIRTUAL_HOST) {
                if (fName == null) {
                    if (other.fName != null)
                        return false;
                } else if (!fName.equals(other.fName))
                    return false;
            } else {
                if (fEntity == null) {
                    if (other.fEntity != null)
                        return false;
                } else if (!fEntity.equals(other.fEntity))
                    return false;
            }
            return true;
        }
  
        @Override
        public int compareTo(ContentRowType obj) {
            // Type decides first, so an AGENT named 'z' sorts before a DATABASE named 'a'; the
            // collated name decides only within one type.
            int res = fType.compareTo(obj.getType());
            if (res == 0) {
                return fStringCollator.compare(fName, obj.getName());
            }
            return res;
        }
}
