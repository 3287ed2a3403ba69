package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.AppMapMetricUtil;
import com.dorratra.introscope.appmap.common.mm.id.ESESocketGroupByFEID;
import com.dorratra.introscope.appmap.common.mm.type.SocketCallByFEItemtype;
import com.dorratra.introscope.spec.metric.AgentMetricPrefix;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.descriptor.AESEDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEBootstrapDescriptor;
import com.dorratra.introscope.spec.server.descriptor.ESEDescriptorException;
import com.dorratra.introscope.spec.server.descriptor.IBundledDescriptor;
import com.dorratra.introscope.spec.server.id.ESEModuleID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.exception.UnexpectedExceptionError;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The SocketCallByFE descriptor describes what a TriageMap node need in order to be
 * properly created in a TriageMap model.
 */
public class SocketCallByFEDescriptor extends AEntityDescriptor {
	
	private static final long serialVersionUID = 1L;

	/**  Construct a new SocketCallByFEDescriptor.
	 * @param name		the name for the new descriptor
	 * @param label  	the label for the new descriptor
	 * @param groupID the parent for the new descriptor.
	 * @throws BadlyFormedNameException 
	 * @throws ESEDescriptorException
	 * 
	 */
	protected SocketCallByFEDescriptor(LocalizedStringMap name,
		LocalizedStringMap label,
		ESESocketGroupByFEID groupID) throws BadlyFormedNameException, ESEDescriptorException {
		// A socket call is never composite and is always FRONTEND. The parent group is set only
		// after the superclass has validated the labels.
		super(name, label, SocketCallByFEItemtype.kSocketCallByFEItemType, false, EntityCategory.FRONTEND);
		initializeAndValidate(groupID);
	}
	
	/**
	 * Creation method 
	 * @param backendCallName  : The name of the socket call
	 * @param groupID: parent of this new socket call, 
	 * @param sgGroupDesc : The descriptor of the parent
	 * @return A new socket call descriptor
	 * @throws BadlyFormedNameException 
	 * @throws ESEDescriptorException 
	 */
	public static SocketCallByFEDescriptor fromName(String backendCallName,
		ESESocketGroupByFEID groupID,
		SocketGroupByFEDescriptor sgGroupDesc) throws ESEDescriptorException, BadlyFormedNameException {
		// The name is the parent group's name path with backendCallName appended. The label is
		// backendCallName alone, so it must be non-empty or label validation throws.
		return new SocketCallByFEDescriptor(TriageMapDescriptorUtil.createLocalizedMap(
			TriageMapDescriptorUtil.aggregateAsMetricPath(sgGroupDesc.getNames().getString(), backendCallName)),
			TriageMapDescriptorUtil.createLocalizedMap(backendCallName),
			groupID);
	}

	/**
	 * Construct a new <code>SocketCallByFEDescriptor</code>.
	 * @param bootstrapDescriptor the descriptor for the bundle/name. 
	 * @param label  the label for the new descriptor
	 * @param socketGroupID the parent for the new descriptor.
	 * @throws BadlyFormedNameException 
	 * @throws ESEDescriptorException
	 * 
	 * @deprecated use a different constructor  
	 */
	@Deprecated
	public SocketCallByFEDescriptor(ESEBootstrapDescriptor bootstrapDescriptor,
		LocalizedStringMap label, ESESocketGroupByFEID socketGroupID) throws BadlyFormedNameException, ESEDescriptorException {
		super(bootstrapDescriptor, label, SocketCallByFEItemtype.kSocketCallByFEItemType, false, EntityCategory.FRONTEND);
		initializeAndValidate(socketGroupID);
	}
	
	/**
	 * Creates a clone of the argument descriptor.
	 *
	 * @param toClone SocketCallByFEDescriptor
	 */
	public  SocketCallByFEDescriptor(SocketCallByFEDescriptor toClone) {
		super(toClone);
		// The parent was already copied by the superclass clone; here it is set again from the
		// typed getter.
		initialize(toClone.getSocketGroupID());
	}
	
	/**
	 * Clones the provided SocketCallByFEDescriptor and then substitutes
	 * the provided module ID
	 *
	 * @param moduleID       Module ID for the cloned item
	 * @param toClone        The SocketCallByFEDescriptor to clone.
	 */
	public SocketCallByFEDescriptor(ESEModuleID moduleID, SocketCallByFEDescriptor toClone) {
		super(moduleID, toClone);
		initialize(toClone.getSocketGroupID());
	}
	
	/*
	 *  Constuctor to support externalization. 
	 */
	public SocketCallByFEDescriptor(){
		//Do nothing
	}
	
	/**
	 * For now this only records the parent. A null groupID leaves the null-object parent in place.
	 */
	private void initializeAndValidate(ESESocketGroupByFEID socketGroupID){
		//Not doing validation as of now.
		initialize(socketGroupID);
	}
	
	/**
	 * Initializes this object with parent socket group ID.
	 * @param socketGroupID
	 */
	private void initialize(ESESocketGroupByFEID socketGroupID) {
		setParentEntityID(socketGroupID);		
	}

	public String getTypeNameSingularLocalizationKey() {
		return "Socket_Noun";
	}
	
	public String getTypeNamePluralLocalizationKey() {
		return "Socket_Plural_Noun";
	}
	
	public ItemType getType() {
		return SocketCallByFEItemtype.kSocketCallByFEItemType;
	}
	
	public AESEDescriptor generateSafeClone() {
		return new SocketCallByFEDescriptor(this);
	}
	
	@Deprecated
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
		return new SocketCallByFEDescriptor(this);
	}

	public IBundledDescriptor generateSafeClone(ESEModuleID moduleID) {
		return new SocketCallByFEDescriptor(moduleID, this);
	}
	
	/** Parent group ID **/
	public ESESocketGroupByFEID getSocketGroupID(){
		// Casts the stored parent. The constructors here only store an ESESocketGroupByFEID or
		// leave the default.
		return (ESESocketGroupByFEID)this.getParentEntityID();
	}
	
	public static String mmName(String frontendName, String socketGroupName) {
		// Builds the name under the socket group summary prefix for frontendName, with
		// socketGroupName appended.
		try {
			return TriageMapDescriptorUtil.aggregateAsMetricPath(
				SocketGroupByFEDescriptor.mmName(frontendName),
				socketGroupName);
		} catch (BadlyFormedNameException e) {
			// Turns the checked exception into an unchecked error, so callers of this overload
			// declare nothing.
			throw new UnexpectedExceptionError(e);
		}
	}
	
	
	/**
	 * Create an Introscope metric identifier that can be used to obtain value data for
	 * a descriptor of this type.
	 * 
	 * @param socketCallMetricPrefix the base performance metric for the descriptor.
	 * @return				the metric name.
	 * @throws BadlyFormedNameException		if the metric prefix is not a valid socket call summary prefix.
	 */
	public static String mmName(AgentMetricPrefix socketCallMetricPrefix) throws BadlyFormedNameException {
		// The path URL is returned only when the prefix passes the socket call summary check;
		// anything else throws.
		if (AppMapMetricUtil.validateFESocketCallSummaryMetricPrefix(socketCallMetricPrefix)) {
			return socketCallMetricPrefix.getPathURL();
		}
		throw new BadlyFormedNameException("Invalid socket group metric prefix: " + socketCallMetricPrefix);
	}
	
	/**
	 * This class adds no state of its own; the parent ID is written by the superclass.
	 */
	public void writeExternal( ObjectOutput out ) throws IOException {
		super.writeExternal(out);
	}
	
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		super.readExternal(in);
	}
}
