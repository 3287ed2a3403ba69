package com.dorratra.introscope.util.subscription;

import com.dorratra.introscope.em.client.properties.Messages;
import com.dorratra.util.event.InvalidEventMarkerException;
import com.dorratra.wilyassert.Assertion;

/**
 * 
 * This class is the main base class for <code>ISubscriptionSetFilter</code> implementors.  By default, this class supports the basic function 
 * of data model changes, and contains the data model that is being filtered.
 * <p>
 * Removal filters represent those filters that remove subscriptions from the original data model in order 
 * to form the provided (filtered) data model.
 * <p>
 * Some suggested method caching rules:
 * <ul>
 * <li> Cache methods that take a subscription as a parameter.  Removal filters must update this cache at the same time that the data model
 * 		updates.
 * <li> If a removal filter does cache data, it must update the cache every time the data model changes  
 * </ul>
 *
 */
public abstract class ASubscriptionSetFilter 
    extends ASubscriptionSetDataModel 
    implements ISubscriptionSetFilter {

    /**
     * The data model that is being filtered
     */
    private ISubscriptionSetDataModel fDataModel;
    
    /**
     * @inheritDoc<br><br>
     * This implementation sets the parameter as the new data model, and then calls noticeNewDataModel()
     */
    public final void ISubscriptionSetFilter_setDataModel(final ISubscriptionSetDataModel dataModel) throws InvalidEventMarkerException{
        // The field is assigned before noticeNewDataModel() so the hook reaches the new model
        // through getDataModel(). If the hook throws, the new model stays set.
        assert dataModel != null;
        fDataModel = dataModel;
        noticeNewDataModel();
    }
    

    /**
     * @inheritDoc<br><br>
     * This implementation sets the datamodel, but does not call noticeNewDataModel()
     */
    public void ISubscriptionSetFilter_silentSetDataModel(final ISubscriptionSetDataModel dataModel) {
        // noticeNewDataModel() is skipped, so subclass state is not rebuilt. The caller must make
        // sure that state already matches the new model.
        assert dataModel != null;
        fDataModel = dataModel;
    }

    /**
     * @inheritDoc<br><br>
     * This implementation nulls out the data model.
     */
    public final void ISubscriptionSetFilter_clearDataModel() {
        // Afterwards getDataModel() fails its assert, or returns null when assertions are off.
        fDataModel = null;
    }
    
    /**
     * Gets the currently set data model.  
     * 
     * @return the currently set data model.
     */
    protected final ISubscriptionSetDataModel getDataModel() {
        assert fDataModel != null;
        return fDataModel;
    }
    
    /**
     * This is a life cycle method, it gets called when a new data model is set.  
     * The implementation must do any processing required to initialize the new data model.  
     * 
     * @throws InvalidEventMarkerException when there was an error accessing the underlying data model.
     */
    protected abstract void noticeNewDataModel() throws InvalidEventMarkerException;

    
    /**
     * @inheritDoc<br><br>
     * This implementation returns a shallow copy of the filter (the data model that's being filtered is shared)
     */
    public Object clone(){
        // The filtered data model is shared with the clone, not copied.
        Object result = null;
        try {
            result = super.clone();
        } catch (CloneNotSupportedException e) {
            // Reached only when the class is not Cloneable. Unless wilyFail throws, null is
            // returned.
            Assertion.wilyFail(Messages.getString("ASubscriptionSetFilter.FilterCloningError_Log"));
        }
        return result;        
    }
    
    /**
     * This implementation fires a data model behind event
     * 
     * @inheritDoc
     */
    public void ISubscriptionSetDataModelListener_dataModelBehind(){
        // Forwarded as-is: no index is involved, so nothing needs translating.
        fireDataModelBehind();
    }
    
    
}
