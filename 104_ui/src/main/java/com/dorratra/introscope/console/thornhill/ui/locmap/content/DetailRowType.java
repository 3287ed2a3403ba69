/*
 * Holds one row of the detail table: an entity, its name copied at construction, and an alert
 * level that can change later. getColumn maps the three column constants to those values.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.introscope.console.thornhill.ui.locmap.AlertType;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;

public class DetailRowType {
        /**
         * Column indexes that getColumn understands; any other index yields null.
         */
        public static final int kAlertColumn = 0;
        public static final int kNameColumn = 1;
        public static final int kEntityColumn = 2;
    
        private AlertType fAlert;

        private final String fName;
        
        private final ILocationMapModelEntity fEntity;
        
        /**
         * A null alert value leaves the alert null instead of mapping it to an alert type.
         */
        public DetailRowType(Integer i, ILocationMapModelEntity entity) {
            fAlert = getAlertTypeFromValue(i);
            fEntity = entity;
            fName = entity.getName();
        }

        private AlertType getAlertTypeFromValue(Integer alertValue) {
            if(alertValue!=null)
                return AlertType.getAlertTypeForAlertValue(alertValue.intValue());
            else
                return null;
        }
        
        public AlertType getAlert() {
            return fAlert;
        }

        public String getName() {
            return fName;
        }

        public ILocationMapModelEntity getEntity() {
            return fEntity;
        }
        
        /**
         * The alert is the only mutable state; the name and entity stay fixed for the life of the
         * row.
         */
        public void setAlertValue(Integer alert) {
            this.fAlert = getAlertTypeFromValue(alert);
        }
        
        public Object getColumn(int columnIndex) {
            switch(columnIndex) {
                case kNameColumn:
                    return getName();
                case kAlertColumn:
                    return getAlert();
                case kEntityColumn:
                    return getEntity();            
            }
            return null;
        }
    
}
