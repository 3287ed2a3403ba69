package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.BizDef;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Will manage the communication of business transaction names and ids through the cross process data.
 *       
 *         
 */
public class AppMapBtcCrossProcessHelper extends AppMapCrossProcessHelper
{
	
    /**
     * The same keys are used to read incoming parameters and to write outgoing ones. The id
     * travels as a decimal string, for example "42".
     */
    protected static final String kBtcNameKey = "AppMapBtcName"; //$NON-NLS-1$
    protected static final String kBtcIdKey = "AppMapBtcId"; //$NON-NLS-1$
	/**
	 * Created when the class loads, so the callback below is registered exactly once.
	 */
	private static final AppMapBtcCrossProcessHelper kInstance = new AppMapBtcCrossProcessHelper();
	
    private AppMapBtcCrossProcessHelper()
    {
           // On every preparation of outgoing cross-process data, the incoming name and id are
           // copied to the outgoing side. A downstream process then sees the caller's business
           // transaction even if no owner is set here.
           SharedCrossProcessData.ICrossProcessDataCallBack lCallBack = 
            new SharedCrossProcessData.ICrossProcessDataCallBack() {
            
                public void prepareOptionalParameters(
                        SharedCrossProcessData paramsOut) {
                    mergeBtcNameList(paramsOut);
                }
            };
            SharedCrossProcessData.addCrossProcessDataCallback(lCallBack);
    }
    
    public static AppMapBtcCrossProcessHelper getInstance() {
        return kInstance;
    }
    
    /**
     *
     * @return A list holding the business transaction owner extracted from the cross process data. May return null if 
     * no name or id is available.
     */
    public List getCallingProcessOwners(SharedCrossProcessData paramsIn) {
        if(paramsIn != null) {
            final String btcname = paramsIn.getStringParamIn(kBtcNameKey);
            // Both name and id must be present. If either is missing, the result is null.
            if(btcname == null) {
                return null;
            }

            final String bizId = paramsIn.getStringParamIn(kBtcIdKey);
            if(bizId == null) {
                return null;
            }
            
            // An id that cannot be parsed stays 0. For example, "abc" still yields an owner with
            // id 0, and only a warning is logged.
            long bizIdLong = 0L;
            try {
                bizIdLong = Long.parseLong(bizId);
            } catch (NumberFormatException e) {
                try {
                    // A failure while logging is ignored, so a bad id never throws out of this
                    // method.
                    AgentShim.getAgent().IAgent_getModuleFeedback().warn("Error when parsing incoming id for business process "+bizId); //$NON-NLS-1$
                }catch(Exception e1){
                    // let it go
                }
            }
            
            // The list always holds exactly one owner.
            final List res = new ArrayList(1);

            res.add(BizDef.getInstance(btcname, bizIdLong));
            return res;
        }
        return null;
    }
    /**
     * Set the current owner into the remoting data for cross process, or remove it if it cannot be sent.
     * @param data the data
     * @param owner the owner
     */
    public void setCalledProcessOwner(SharedCrossProcessData data, IAppMapOwner owner)
    {
        if(data != null) {
            // A null owner, a null name, a null instance or a delayed owner removes both keys, so
            // a value written earlier is not forwarded.
            if(owner != null && owner.getName() != null && !owner.isNullInstance() && ! owner.isDelayedInstance()) {
                data.addParamOut(kBtcNameKey, owner.getName());
                data.addParamOut(kBtcIdKey, "" + owner.getId()); //$NON-NLS-1$
            } else {
                data.removeParamOut(kBtcNameKey);
                data.removeParamOut(kBtcIdKey);
            }
        }
    }

    /**
     * Set the current owners into the remoting data for cross process.
     * @param data the data
     * @param owners the list of owners
     */
    public void setCalledProcessOwners(SharedCrossProcessData data, List owners)
    {
        if(data != null) {
            if(owners != null && !owners.isEmpty()) {
                // Only the first owner in the list is sent.
                final IAppMapOwner owner = (IAppMapOwner) owners.get(0);
                if(owner != null && !owner.isNullInstance() && !owner.isDelayedInstance()) {
                	data.addParamOut(kBtcNameKey, owner.getName());
                    data.addParamOut(kBtcIdKey, "" + owner.getId()); //$NON-NLS-1$                    
                } else {
                    data.removeParamOut(kBtcNameKey);
                    data.removeParamOut(kBtcIdKey);
                }
            } else {
                // A null or empty list removes both keys.
                data.removeParamOut(kBtcNameKey);
                data.removeParamOut(kBtcIdKey);
            }
        }
    }

    /**
     * Copy the incoming business transaction name and id into the outgoing parameters.
     */
    private void mergeBtcNameList(SharedCrossProcessData paramsOut) 
    {
        final String btcname = paramsOut.getStringParamIn(kBtcNameKey);

        // Empty strings are not forwarded.
        if(btcname != null && btcname.length() > 0) {
            // add in the parameter to transfer thos to next process
        	paramsOut.addParamOut(kBtcNameKey, btcname);
        }

        final String btcid = paramsOut.getStringParamIn(kBtcIdKey);

        if(btcid != null && btcid.length() > 0) {
            // add in the parameter to transfer thos to next process
        	paramsOut.addParamOut(kBtcIdKey, btcid);
        }
        
    }

}
