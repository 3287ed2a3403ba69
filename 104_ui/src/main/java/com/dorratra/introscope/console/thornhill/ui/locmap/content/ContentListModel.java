/*
 * Holds the rows of a Swing list of location map content, sorted by type and then by name, with no
 * two rows for the same type and name. addContent skips any entity whose key is already in the
 * lookup map, then re-sorts and notifies listeners. clear empties the list and the map together.
 * findIndexOf gets the row from the map and then binary-searches the sorted list for its position,
 * so it relies on the map and the list holding the same rows in the sort order addContent sets.
 */
package com.dorratra.introscope.console.thornhill.ui.locmap.content;

import com.dorratra.introscope.console.thornhill.ui.locmap.content.ContentRowType.ContentType;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.HostName;
import com.dorratra.introscope.console.thornhill.ui.locmap.datamodel.ILocationMapModelEntity;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.AbstractListModel;

public class ContentListModel extends AbstractListModel {
    private static final long serialVersionUID = 8172559214988239090L;

    /**
     * Rows in display order; only the sort in addContent keeps them ordered, and the binary search
     * in findIndexOf depends on that order.
     */
    private final ArrayList<ContentRowType> fData = new ArrayList<ContentRowType>();

    /**
     * Lookup from a type and name key to its row, used to reject duplicates and to find a row
     * without scanning the list.
     */
    private final HashMap<TypeNameKey, ContentRowType> fKnown = new HashMap<TypeNameKey, ContentRowType>();

    private final IModuleFeedbackChannel fLog;

    /**
     * Identity of a row for de-duplication: type plus name, except that virtual hosts are compared
     * through a HostName built from the name instead of the raw string.
     */
    private static class TypeNameKey {
        private final ContentType fType;
        private final String fName;
        private final HostName fHostName;

        private TypeNameKey(ContentType type, String name) {
            fType = type;
            fName = name;
            if (type == ContentType.VIRTUAL_HOST) {
                fHostName = new HostName(name);
            } else {
                fHostName = null;
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // For virtual hosts the raw name is left out here and fHostName is hashed below, so
            // the hash uses the same field that equals compares for that type.
            result = prime * result + ((fName == null || fType == ContentType.VIRTUAL_HOST) ? 0 : fName.hashCode());
            result = prime * result + ((fType == null) ? 0 : fType.hashCode());
            result = prime * result + ((fHostName == null) ? 0 : fHostName.hashCode());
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
            final TypeNameKey other = (TypeNameKey) obj;
            if (fType != other.fType)
                return false;
            if (fType != ContentType.VIRTUAL_HOST) {
                if (fName == null) {
                    if (other.fName != null)
                        return false;
                } else if (!fName.equals(other.fName))
                    return false;
            } else {
                if (fHostName == null) {
                    if (other.fHostName != null)
                        return false;
                } else if (!fHostName.equals(other.fHostName))
                    return false;
            }
            return true;
        }
    }

    public ContentListModel(IModuleFeedbackChannel log) {
        fLog = log;
    }

    @Override
    public int getSize() {
        return fData.size();
    }

    @Override
    public Object getElementAt(int index) {
        if (fLog.isDebugEnabled()) {
            fLog.debug(String.format("getElementAt: %d", index));
        }
        if (index >= 0 && index < fData.size()) {
            return fData.get(index);
        }
        String msg = String.format("Row index (%d) out of bounds", index);
        fLog.debug("getElement" + msg);
        throw new IllegalArgumentException(msg);
    }

    public void clear() {
        if (fLog.isDebugEnabled()) {
            fLog.debug("clear()");
        }
        if (!fData.isEmpty()) {
            // Taken before clearing, because afterwards getSize returns 0; with three rows the
            // removed interval is 0 to 2.
            int upperBound = getSize() - 1;
            fData.clear();
            fKnown.clear();
            fireIntervalRemoved(this, 0, upperBound);
        }
    }

    public void addContent(ContentType type, ILocationMapModelEntity[] entities) {
        if (fLog.isDebugEnabled()) {
            fLog.debug(String.format("addContent: %s - %s", type, entities));
        }
        // An entity whose type and name are already present is skipped, so passing the same array
        // a second time adds nothing.
        for (ILocationMapModelEntity n : entities) {
            TypeNameKey tnk = new TypeNameKey(type, n.getName());
            if (!fKnown.containsKey(tnk)) {
                ContentRowType crt = new ContentRowType(type, n);
                fData.add(crt);
                fKnown.put(tnk, crt);
            }
        }
        // Re-sorts the whole list after each batch, so rows from different calls interleave by
        // type and then by collated name.
        Collections.sort(fData);
        fireContentsChanged(this, 0, getSize() - 1);
    }

    public int findIndexOf(ContentType type, String name) {
        if (fLog.isDebugEnabled()) {
            fLog.debug(String.format("findIndexOf: %s - %s", type, name));
        }
        TypeNameKey tnk = new TypeNameKey(type, name);
        ContentRowType crt = fKnown.get(tnk);
        int res = -1;
        if (crt != null) {
            // The search needs fData sorted by ContentRowType.compareTo; when the key is unknown
            // the search is skipped and -1 is returned.
            res = Collections.binarySearch(fData, crt);
        }
        return res;
    }

}
