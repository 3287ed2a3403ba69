/*
 * Presents the rows of a TransactionTraceDataModel as Swing table cells: a trace type label, agent
 * domain, host, process and name, formatted start date, duration, description, user ID and, when
 * the preference is on, a total-duration column. A listener registered in the constructor handles
 * inserts in order. It loads each row's correlation keys through a per-event cache and folds start
 * and stop times into per-key earliest-start and latest-stop maps. It then stores every row's
 * total duration in that row's data helper before firing the insert event. getValueAt always
 * fetches the row on the event dispatch thread. tearDown unregisters the listener, after which
 * only getRowCount stays usable and reports zero rows.
 */
package com.dorratra.introscope.console.thornhill.ui.transactiontrace;

import com.dorratra.introscope.console.thornhill.manager.transactiontrace.EventDescription;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.ITransactionTraceDataModelListener;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataHelper;
import com.dorratra.introscope.console.thornhill.manager.transactiontrace.TransactionTraceDataModel;
import com.dorratra.introscope.domain.DomainNameConverter;
import com.dorratra.introscope.spec.server.QueryException;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionTraceData;
import com.dorratra.introscope.workstation.properties.Messages;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.ui.IGenericServices;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class TransactionTraceTableModel extends AbstractTableModel implements KTableColumnConstants
{
    private static final long serialVersionUID = 2736969395284489292L;
    private final IGenericServices fGenericServices;
    private TransactionTraceDataModel fDataModel;
    private ITransactionTraceDataModelListener fListener;
    private final DomainNameConverter fDomainNameConverter;    
    private TransactionTracerUserInterface fTransactionTracerUserInterface;
    /**
     * Read from the console preferences once, in the constructor; it decides whether the tenth,
     * total-duration column exists and whether start times are gathered at all.
     */
    private boolean fShowTotalDuration;
    private final Map<String, Long> fCorTracesStartTimeMap;  //used to store the start time for each correlation key
    /**
     * When set, the total duration runs from the earliest correlated start to the latest
     * correlated stop instead of ending at the row's own stop.
     */
    private boolean fSumAllTraceComponents;
    /**
     * Latest stop time seen per correlation key; entries are only ever raised, mirroring the start
     * map, which is only ever lowered.
     */
    private final Map<String,Long> fCorTracesStopTimeMap;
    /**
     * Cache of correlation key sets keyed by event ID, filled by getCorrelationKeys so the event
     * manager is asked once per event.
     */
    private  final Map<String,Set> fEventCorkeysMap;
    /**
     * Refreshed from the data model by getTimeUnitsHelper; case 9 of getValueAt reads this field
     * directly.
     */
    private TimeUnitsHelper fTimeUnits;
   
    public TransactionTraceTableModel(IGenericServices genericServices,
                                      TransactionTracerUserInterface ttUserInterface,
                                      TransactionTraceDataModel dataModel)
    {
        fGenericServices = genericServices;
        fTransactionTracerUserInterface = ttUserInterface;
        fDataModel = dataModel;
        // makeListener runs here, before the maps below are assigned, so an overriding subclass
        // must not touch them while building its listener.
        fListener = makeListener();
        fDomainNameConverter = new DomainNameConverter(genericServices.IGenericServices_getStringLocalizer());
        fDataModel.addTransactionTraceDataModelListener(fListener);      
        fShowTotalDuration =  fTransactionTracerUserInterface.getThornhillConsoleManager().getConsole().getPreferences().
                                       isShowTotalDuration();
        fSumAllTraceComponents = fTransactionTracerUserInterface.getThornhillConsoleManager().getConsole().getPreferences().
                                       isSumAllTraceComponents(); 
        fCorTracesStartTimeMap = new HashMap<String, Long>(); 
        fCorTracesStopTimeMap = new HashMap<String, Long>();
        fEventCorkeysMap = new HashMap<String,Set>();
        fTimeUnits = dataModel.getTimeUnitsHelper();                          
    }


    protected TransactionTraceDataModel getTransactionTraceDataModel()
    {
        return fDataModel;
    }


    protected ITransactionTraceDataModelListener makeListener()
    {
        return new Listener();
    }


    protected DomainNameConverter getDomainNameConverter()
    {
        return fDomainNameConverter;
    }


    protected IGenericServices getGenericServices()
    {
        return fGenericServices;
    }


    /**
     * Must be the last call on this model: afterwards getRowCount returns zero, while any method
     * that reads fDataModel would throw.
     */
    public void tearDown()
    {
        fDataModel.removeTransactionTraceDataModelListener(fListener);
        fDataModel = null;
        fListener = null;
    }
    
    public TimeUnitsHelper getTimeUnitsHelper(){
    	// Re-read on every call so the cached field follows whichever helper the data model
    	// currently holds.
    	fTimeUnits = fDataModel.getTimeUnitsHelper();
    	return fTimeUnits;
    	
    }


    @SuppressWarnings("unchecked")
    public Class getColumnClass(int columnIndex)
    {
        // The index must fall inside kTableColumnClasses; getColumnCount limits the visible
        // columns to 9 or 10.
        return kTableColumnClasses[columnIndex];
    }


    public TransactionTraceData getTransactionTraceData(int rowIndex)
    {
        return fDataModel.getTransactionTraceData(rowIndex);
    }



    /**
     * Get the duration for the tcData.
     * 
     * @param tcData The transaction component data to get the duration for.
     * @return long The duration of the transaction component data.
     */
    
    
    private long getDuration(TransactionComponentData tcData){
    	return fDataModel.getDuration(tcData);
    }


    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // normal case is we're in the AWT thread in which case the catch shouldn't happen
        TransactionTraceData data = null;
        // A one-element array lets the anonymous Runnable hand its result back, because a captured
        // local must be final.
        final TransactionTraceData[] tempData = new TransactionTraceData[1];
        if (SwingUtilities.isEventDispatchThread() ) {
       	    tempData[0] = getTransactionTraceData(rowIndex);  
        }else{
                // we're not in the AWT thread so get it there
                try {
                        // Blocks the calling thread until the row has been read on the event
                        // dispatch thread. If the wait is interrupted or the read throws, the
                        // error is reported and tempData[0] stays null, so the method returns
                        // null.
                        SwingUtilities.invokeAndWait(new Runnable() {
                                public void run()
                                {
                                    tempData[0]= getTransactionTraceData(rowIndex);
				}
                            });
                        } catch (InterruptedException e) {
                            fGenericServices.IGenericServices_getModuleFeedback().error(e);
                        } catch (InvocationTargetException e) {
                            fGenericServices.IGenericServices_getModuleFeedback().error(e);
                        }
            }
            data = tempData[0];
            
        Assertion.wilyAssert(data != null);
        if( data == null )
        {
            return null;
        }
        TransactionComponentData rootComponent = data.getRootComponent();
        // When the root carries this parameter, its text is parsed as an integer for the clamped
        // label; non-numeric text makes new Integer throw NumberFormatException.
        String value = rootComponent.getParameterValue("Components Not Shown");
        switch( columnIndex )
        {
            case 0:
                if (value != null )
                    return makeTraceType( data.getRootComponent().getParameterValue("Trace Type"),true,new Integer(value).intValue());
                else
                    return makeTraceType( data.getRootComponent().getParameterValue("Trace Type"));
            case 1:
                return DomainNameConverter.convertName(data.getAgent().getDomain());
            case 2:
                return data.getAgent().getHost();
            case 3:
                return data.getAgent().getProcess();
            case 4:
                return data.getAgent().getAgentName();
            case 5:
            	// The start time comes from the current time-units helper and is shown with the
            	// trace's own time zone label.
            	return getFormattedDate(getTimeUnitsHelper().getStartTimeForDateField(rootComponent),data.getTimeZone());
            case 6:
                return new Long(getDuration(rootComponent));
            case 7:
                return data.getRootComponent().getDescription();
            case 8:
            	return getTransactionUserId(rootComponent);
            case 9:
                long totalDuration = 0;
                TransactionTraceDataHelper helper = fDataModel.getTransactionTraceDataHelper(rowIndex);
                // The helper stores raw totals computed with a unit factor of 1; they are
                // converted here for display. A row without a helper falls back to its own
                // duration.
                if (helper != null)
                    totalDuration = fTimeUnits.getDurationForMicroSecondValues(helper.getTotalDuration());
                else
                    totalDuration = getDuration(rootComponent);
                return new Long(totalDuration);
            default:
                Assertion.wilyAssert(false, Messages.getString("TransactionTraceTableModel.BadColumnIndexError_Log")); //$NON-NLS-1$
                return null;    
        }
    }
            
    
    /**
     * The pattern yields three space-separated tokens: date, time and zone. Only when a zone
     * string is given and the split gives exactly three tokens is the zone token replaced by that
     * string; otherwise the formatter's own text is returned.
     */
    private Object getFormattedDate(long date,String timeZone){
    	Object formattedDate = date;
    	DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss z"); //$NON-NLS-1$
    	String timestamp = (dateFormat.format(Long.valueOf(date)));
        if (timeZone != null ) {
            String[] strArray = timestamp.split(" "); //$NON-NLS-1$ 
            if(strArray.length == 3)
               timestamp = timestamp.replace(strArray[2],timeZone);   	      
        } 	
        formattedDate = timestamp;
        return formattedDate;
    }
    
    
    /**
     * Takes the root's "User ID"; if that is null or empty and the root has children, the first
     * child's value is used instead. The result can still be null.
     */
    private String getTransactionUserId(TransactionComponentData rootComponent){
    	String userId = rootComponent.getParameterValue("User ID");
    	if ((userId == null || userId.length() < 1) && rootComponent.getSubNodeCount() > 0 ){       
             userId = rootComponent.getSubNode(0).getParameterValue("User ID");         
        }
        return userId; 
    }
    
    
    private Object makeTraceType(String type)
    {
        return makeTraceType(type,false,0);
    }
    
    /**
     * The cell value is a JLabel carrying the event's short label and its description as a
     * tooltip. Only when clamped and the count is positive is "*" appended and the tooltip built
     * from a localized template holding the description and the count; a count of 12 gives the
     * short label plus "*" and a tooltip that mentions 12.
     */
    private Object makeTraceType(String type,boolean isClampedTrace, int clampedComponentNumber)
    {
        EventDescription eventDescription = fTransactionTracerUserInterface.getTransactionTracerManager().getEventDescription(type);
        JLabel label = new JLabel();
        if (isClampedTrace && clampedComponentNumber > 0 ) { 
            label.setText(eventDescription.getShortLabel()+"*"); //$NON-NLS-1$
            label.setToolTipText(fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Transaction_Trace_Component_Clamp_Reached_Tooltip",eventDescription.getDescription(), String.valueOf(clampedComponentNumber))); //$NON-NLS-1$
        } else {
            label.setText(eventDescription.getShortLabel());
            label.setToolTipText(eventDescription.getDescription());
        }
        return label;
    }


    public int getRowCount()
    {
        // Returns zero after tearDown has cleared the data model.
        if( fDataModel == null )
        {
        	int returnZero = 0;
        	
            return returnZero;
        }
        else
        {
            return fDataModel.getTransactionTraceDataCount();
        }
    }


    public int getColumnCount()
    {
        // Column 9, the total duration, exists only when the preference was on at construction.
        if (fShowTotalDuration) {
            return 10;
        } else 
            return 9;
    }


    public String getColumnName(int columnIndex)
    {
        return fGenericServices.IGenericServices_getStringLocalizer().IStringLocalizer_getLocalizedString(kTableColumnHeaderKeys[columnIndex]);
    }


	private class Listener implements ITransactionTraceDataModelListener
    {

        public void ITransactionTraceDataListener_dataRemoved(TransactionTraceDataModel dataModel, int start, int end)
        {
            // Removal only forwards the row range; the correlation maps and key cache keep their
            // entries.
            fireTableRowsDeleted(start, end);
        }


        public void ITransactionTraceDataListener_newDataInserted(TransactionTraceDataModel dataModel, int startIndex, int endIndex)
        {
        	// A unit factor of 1 keeps every time in the maps and helpers raw; getValueAt and the
        	// sorter convert for display.
        	TimeUnitsHelper unitsHelper = new TimeUnitsHelper(1); //unit factor of 1: values are used as they are
        	// Warms the correlation key cache for every row before the maps are folded.
        	getCorKeys(dataModel);
            if (fShowTotalDuration) {
                // Rows 0 through endIndex are folded, not just the new range. Refolding is
                // harmless because start entries only fall and stop entries only rise.
                setCorTracesStartTime(dataModel,0,endIndex,unitsHelper);
                setCorTracesStartTime(dataModel,0,endIndex,unitsHelper);  
            }
            if(fSumAllTraceComponents){
                setCorTracesStopTime(dataModel,0,endIndex,unitsHelper);
                setCorTracesStopTime(dataModel,0,endIndex,unitsHelper);
            }
            // Totals are stored in the helpers before the insert event fires, so the repaint it
            // triggers reads computed totals.
            computeTotalduation(dataModel, unitsHelper); 
            fireTableRowsInserted(startIndex, endIndex);     
        }


        /**
         * Exceeding the clamping threshold leaves the table unchanged.
         */
        public void ITransactionTraceDataListener_clampingThresholdExceeded(TransactionTraceDataModel dataModel, int clampingThreshold)
        {
        }

    }
    
    private void setCorTracesStartTime(TransactionTraceDataModel dataModel,int startIndex,int endIndex,TimeUnitsHelper unitsHelper) {
        // Equal indices process that one row; otherwise every row from startIndex to endIndex
        // inclusive is processed, so (0, 3) covers rows 0 to 3.
        if ( startIndex != endIndex ) { 
            for (int i = startIndex; i <= endIndex; i++) {
                TransactionTraceData ttd = dataModel.getTransactionTraceData(i);
                setCorTracesStartTime(ttd,unitsHelper);
            }  
        } else {
            TransactionTraceData ttd = dataModel.getTransactionTraceData(startIndex);
            setCorTracesStartTime(ttd,unitsHelper);
        }
     
    }
    
    /**
     * Folds one trace into the start map so all of its keys end up sharing the earliest start
     * known for any of them. The first pass takes the trace's root start, lowers it to any smaller
     * stored value, and stores the running minimum for unseen or larger keys. The second pass
     * pushes the final minimum to keys visited before it fell. Example: root start 150, key A
     * stored at 100, key B unseen; whichever key is visited first, both end at 100.
     */
    private void setCorTracesStartTime(TransactionTraceData ttd,TimeUnitsHelper unitsHelper) {
        Set corKeys = getCorrelationKeys(ttd); 
        Iterator iter = corKeys.iterator();
        //Set the earliest start time for all the correlation keys
        long earliestStartTimeOfAllKeys = 0;  
        for(int i = 0;i < corKeys.size(); i++) {
             long currStartTime = unitsHelper.getStartTime(ttd.getRootComponent()); 
             String corKey = (String)iter.next();
             if (i == 0)
                 earliestStartTimeOfAllKeys = currStartTime;
             else {
                 if (currStartTime < earliestStartTimeOfAllKeys)
                     earliestStartTimeOfAllKeys = currStartTime;
             }
             if (fCorTracesStartTimeMap.containsKey(corKey)) {
                 long oldStartTime = fCorTracesStartTimeMap.get(corKey);
                 if (oldStartTime > earliestStartTimeOfAllKeys) 
                     fCorTracesStartTimeMap.put(corKey, new Long(earliestStartTimeOfAllKeys));
                 else  
                     earliestStartTimeOfAllKeys = oldStartTime;   
             } else {
                 fCorTracesStartTimeMap.put(corKey, new Long(earliestStartTimeOfAllKeys));
             } 
        }   
        corKeys = getCorrelationKeys(ttd); 
        iter = corKeys.iterator();
        //Set the earliest start time for all the correlation keys
        for(int  i = 0;i < corKeys.size(); i++) { 
            String corKey = (String)iter.next();     
            // The unboxing is safe because the first pass stored a value for every key of this
            // trace.
            if (fCorTracesStartTimeMap.get(corKey) > earliestStartTimeOfAllKeys)
                fCorTracesStartTimeMap.put(corKey, new Long(earliestStartTimeOfAllKeys));

        }         
    }
    
    /**
     * This method returns a set of the correlation keys for a transaction trace data
     * @param ttd:  The transaction trace data to get the correlation keys for.
     * @return Set.  This set contains the correlation keys.
     */
    private Set getCorrelationKeys(TransactionTraceData ttd)
    {
        // A null trace yields a fresh empty set.
        Set correlationKeys = new HashSet();
        if (ttd == null)
        {
            return correlationKeys;
        }
        try 
        { 
            //Getting the corkeys from the map if it's available.  If not then get it from the event manager.
            if (fEventCorkeysMap.get(ttd.getEventID()) == null)
            {
				IEventData eventData = fTransactionTracerUserInterface.getEventManager().getEventData(ttd.getEventID()); 
                if (eventData instanceof TransactionTraceData ){
                    TransactionTraceData data = (TransactionTraceData) eventData;
            correlationKeys = data.getCorrelationKeys();	
                    fEventCorkeysMap.put(ttd.getEventID(), correlationKeys);
                }
            }else{
            	// A cache hit returns the stored set instance itself; callers here only iterate
            	// it.
            	correlationKeys = fEventCorkeysMap.get(ttd.getEventID());
            }
        } catch (QueryException e) {
            // Query and connection failures are logged rather than thrown, and the method still
            // returns a set, so callers fold fewer keys instead of failing.
            fGenericServices.IGenericServices_getModuleFeedback().verbose(e);
            fGenericServices.IGenericServices_getModuleFeedback().error(Messages.getString("TransactionTraceTableModel.RetrieveCorrelationKeysError_Log"));
        } catch (ConnectionException e) {
            fGenericServices.IGenericServices_getModuleFeedback().verbose(e);
            fGenericServices.IGenericServices_getModuleFeedback().error(Messages.getString("TransactionTraceTableModel.RetrieveCorrelationKeysError_Log"));
        } 
        return correlationKeys;
    }
    
    private void setCorTracesStopTime(TransactionTraceDataModel dataModel,int startIndex,int endIndex,TimeUnitsHelper unitsHelper){
        // Same single-row and inclusive-range rule as setCorTracesStartTime.
        if (startIndex != endIndex) { 
            for (int i = startIndex; i <= endIndex; i++) {
                TransactionTraceData ttd = dataModel.getTransactionTraceData(i);
                setCorTracesStopTime(ttd,unitsHelper); 
            }
        } else {
            TransactionTraceData ttd = dataModel.getTransactionTraceData(startIndex);
            setCorTracesStopTime(ttd,unitsHelper); 	 
        }
    }
    
      
    /**
     * Mirror of the start fold, with stop = root start + root duration and the maximum kept.
     * Example: start 100 and duration 30 give a stop of 130; if one key already holds 200, every
     * key of this trace ends at 200.
     */
    private void setCorTracesStopTime(TransactionTraceData ttd,TimeUnitsHelper unitsHelper) {
        
        Set corKeys = getCorrelationKeys(ttd);
        Iterator iter  = corKeys.iterator();
        long latestStopTimeOfAllKeys = 0;
        for (int i = 0;i< corKeys.size(); i++) {
            long currStopTime = unitsHelper.getStartTime(ttd.getRootComponent()) + unitsHelper.getDuration(ttd.getRootComponent());
            String corKey = (String) iter.next();
            if (i == 0) {
                latestStopTimeOfAllKeys = currStopTime;
            } else {
                if (currStopTime > latestStopTimeOfAllKeys)
                    latestStopTimeOfAllKeys = currStopTime;
            }
            if (fCorTracesStopTimeMap.containsKey(corKey)) {
                long oldStopTime = fCorTracesStopTimeMap.get(corKey);
                if (oldStopTime < latestStopTimeOfAllKeys)
                    fCorTracesStopTimeMap.put(corKey, new Long(latestStopTimeOfAllKeys));
                else
                    latestStopTimeOfAllKeys = oldStopTime;
            } else {
                fCorTracesStopTimeMap.put(corKey, new Long(latestStopTimeOfAllKeys));
            }
        }   
        corKeys = getCorrelationKeys(ttd); 
        iter = corKeys.iterator(); 
        for(int i = 0;i< corKeys.size();i++ ){
            String corKey = (String)iter.next();
            if (fCorTracesStopTimeMap.get(corKey) < latestStopTimeOfAllKeys)
                fCorTracesStopTimeMap.put(corKey, new Long(latestStopTimeOfAllKeys));
    
        }
  
    }


    public boolean isTotalDurationColumn(int column) {
       // Column 9 is the total-duration column, matching the tenth column that getColumnCount
       // adds.
       return column == 9;
    }


    public boolean isShowTotalDuration() {
       return fShowTotalDuration;
    }

    // called by the TransactionTraceTableSorter for the TOTAL DURATION column (last column)
    // with a row index that has already been converted from the view to the model
    public Object getCurrentTotalDurationAt(int rowIndex) {
        Object retValue = null;
        TransactionTraceData data = getTransactionTraceData(rowIndex);
        Assertion.wilyAssert(data != null);
        if ( data != null )
        {
            // A computed total is returned raw from the helper; the sorter converts it for
            // display.
            TransactionTraceDataHelper helper = fDataModel.getTransactionTraceDataHelper(rowIndex);
            if ( helper != null && helper.isShowTotalDurationCalculated() )
            {
                 long totalDuration = helper.getTotalDuration();
                 retValue = new Long(totalDuration);
            }
            else
            {
                 // Without a computed total, the cell value for column 9 is used instead.
                 retValue = getValueAt(rowIndex, 9);
            }
        }
        return retValue;
     } 
   
    
    /**
     * Runs only when the total-duration column is shown, and covers every row. For each key with a
     * stored earliest start, total = own start − earliest start + own duration, the span from the
     * first correlated start to this row's end. Example: earliest 100, start 150, duration 30
     * gives 80. With summing on, total = latest key stop − earliest start, so a stop of 200 gives
     * 100. A row with no keys gets its own duration.
     */
    private void computeTotalduation(TransactionTraceDataModel model, TimeUnitsHelper unitsHelper){
        if (fShowTotalDuration) {
            long totalDuration = 0;
            long earliestStartTime = 0;
            long latestStopTime = 0;
            TransactionComponentData rootComponent = null;
            TransactionTraceData data = null;
            for (int rowIndex = 0; rowIndex < model.getTransactionTraceDataCount();  rowIndex++) {
                totalDuration = 0;
                earliestStartTime = 0;
                latestStopTime= 0;
                rootComponent = null;
                data = null;
                data = model.getTransactionTraceData(rowIndex);
                rootComponent = data.getRootComponent();
                Set corKeys = getCorrelationKeys(data);
                // Keys without a stored start are skipped; if every key is skipped the total stays
                // 0.
                if ( corKeys.size() >= 1 ) { 
                    Iterator iter = corKeys.iterator();
                    for (int i = 0; i < corKeys.size(); i++) {
                        String corKey = (String) iter.next();
                        Object firstStartTimeObj = fCorTracesStartTimeMap.get(corKey);
                        if (firstStartTimeObj != null) {
                            long firstStartTime = ((Long) firstStartTimeObj).longValue();
                            if (i == 0 ) {
                                earliestStartTime = firstStartTime;
                            } else {
                                if (firstStartTime < earliestStartTime)
                                    earliestStartTime = firstStartTime;
                            }
                            totalDuration = unitsHelper.getStartTime(rootComponent) - earliestStartTime + unitsHelper.getDuration(rootComponent);
                            if (fSumAllTraceComponents) {
                                Object lastStopTimeObj = fCorTracesStopTimeMap.get(corKey);
                                if(lastStopTimeObj != null) {
                                    long lastStopTime = ((Long)lastStopTimeObj).longValue();
                                    if (lastStopTime > latestStopTime)
                                        latestStopTime = lastStopTime;
                                    totalDuration = latestStopTime - earliestStartTime;
                                }	
                            }
                        } 
                    }     
                } else { 
                    totalDuration =  unitsHelper.getDuration(rootComponent); 
                }
                // The total is stored only for rows that have a helper, and the helper is marked
                // so getCurrentTotalDurationAt uses it.
                TransactionTraceDataHelper helper = model.getTransactionTraceDataHelper(rowIndex);
                if (helper != null) {
                    helper.setShowTotalDurationCalculated(true);
                    helper.setTotalDuration(totalDuration);
                }
            }  
        }
    }
    
    /**
     * Only fills the key cache; the returned sets are discarded.
     */
    private void getCorKeys(TransactionTraceDataModel model) {
        for (int index = 0; index < model.getTransactionTraceDataCount(); index++) {
            getCorrelationKeys(model.getTransactionTraceData(index));
        }   
    }

}
