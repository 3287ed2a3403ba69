package com.dorratra.introscope.appmap.common.mm.descriptor;

import com.dorratra.introscope.appmap.common.AppMapMetricUtil;
import com.dorratra.introscope.appmap.common.mm.id.ESEBackendCallGroupByFEID;
import com.dorratra.introscope.appmap.common.mm.type.SocketGroupByFEItemtype;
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
 * The SocketGroupByFEDescriptor describes what a Groups by FE node need in order to be properly created in a TriageMap model.
 */
public class SocketGroupByFEDescriptor extends AEntityDescriptor {
	
	private static final long serialVersionUID = 1L;

	//Use the same name for all Socket Groups 
	public static final LocalizedStringMap kLabels = new LocalizedStringMap("Socket Groups"); 
	
	/**
	 * Construct a new <code>SocketGroupByFEDescriptor</code>.
	 *
	 * @param name	the name of the socket group
	 * @param calledBackendGroupID the parent called backend group ID
	 * @throws BadlyFormedNameException 
	 * @throws ESEDescriptorException
	 */
	protected SocketGroupByFEDescriptor(LocalizedStringMap name,
		ESEBackendCallGroupByFEID calledBackendGroupID) throws BadlyFormedNameException, ESEDescriptorException {
		// A socket group is composite and always FRONTEND, with the fixed kLabels label.
		super(name, kLabels, SocketGroupByFEItemtype.kSocketGroupByFEItemType, true, EntityCategory.FRONTEND);
		initialize(calledBackendGroupID);
	}
	
	/**
	 *  @param calledBackendGroupID :  Parent ESEBackendCallGroupByFEID of this new socket group 
	 *  @param backendDesc : The descriptor of the parent
	 * @throws BadlyFormedNameException 
	 * @throws ESEDescriptorException 
	 */
	public static SocketGroupByFEDescriptor fromName(ESEBackendCallGroupByFEID calledBackendGroupID,
		BackendCallGroupByFEDescriptor backendDesc) throws ESEDescriptorException, BadlyFormedNameException {
		// The name is the backend group's name path with the literal "Socket Groups" appended, the
		// same text as kLabels.
		return new SocketGroupByFEDescriptor(TriageMapDescriptorUtil.createLocalizedMap(
			TriageMapDescriptorUtil.aggregateAsMetricPath(backendDesc.getNames().getString(), "Socket Groups")),
			calledBackendGroupID);
	}

	/**
	 * Construct a new <code>SocketGroupByFEDescriptor</code>.
	 * @param bootstrapDescriptor the descriptor for the bundle/name. 
	 * @param cBID the parent called backend group ID
	 * @throws BadlyFormedNameException 
	 * @throws ESEDescriptorException
	 * 
	 * @deprecated use a different constructor  
	 */
	@Deprecated
	public SocketGroupByFEDescriptor(ESEBootstrapDescriptor bootstrapDescriptor, ESEBackendCallGroupByFEID cBID)
		throws BadlyFormedNameException, ESEDescriptorException {
		super(bootstrapDescriptor, kLabels, SocketGroupByFEItemtype.kSocketGroupByFEItemType, true, EntityCategory.FRONTEND);
		initialize(cBID);
	}
	
	/**
	 * Creates a clone of the argument descriptor.
	 *
	 * @param toClone SocketGroupByFEDescriptor
	 */
	public SocketGroupByFEDescriptor(SocketGroupByFEDescriptor toClone) {
		super(toClone);
		// The parent was already copied by the superclass clone and is set again here from the
		// typed getter.
		initialize(toClone.getCBID());
	}
	
	/**
	 * Clones the provided SocketGroupByFEDescriptor and then substitutes
	 * the provided module ID
	 *
	 * @param moduleID       Module ID for the cloned item
	 * @param toClone        The SocketGroupByFEDescriptor to clone.
	 */
	public SocketGroupByFEDescriptor(ESEModuleID moduleID, SocketGroupByFEDescriptor toClone) {
		super(moduleID, toClone);
		initialize(toClone.getCBID());
	}
	
	/*
	 *  Constuctor to support externalization. 
	 */
	public SocketGroupByFEDescriptor(){
		//Do nothing
	}
	
	public String getTypeNameSingularLocalizationKey() {
		return "Socket_Group_Noun";
	}
	
	public String getTypeNamePluralLocalizationKey() {
		return "Socket_Group_Plural_Noun";
	}

	public ItemType getType() {
		return SocketGroupByFEItemtype.kSocketGroupByFEItemType;
	}
	
	/**
	 * Initializes this object with parent BC ID.
	 * @param calledBackendGroupID
	 */
	private void initialize(ESEBackendCallGroupByFEID calledBackendGroupID) {
		// A null ID is ignored by setParentEntityID, so the null-object parent remains.
		setParentEntityID(calledBackendGroupID);		
	}
	
	public AESEDescriptor generateSafeClone() {
		return new SocketGroupByFEDescriptor(this);
	}
	
	@Deprecated
	public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException {
		return new SocketGroupByFEDescriptor(this);
	}

	public IBundledDescriptor generateSafeClone(ESEModuleID moduleID) {
		return new SocketGroupByFEDescriptor(moduleID, this);
	}
	
	/** Parent called backend group ID **/
	public ESEBackendCallGroupByFEID getCBID(){
		// Casts the stored parent. The constructors here only store an ESEBackendCallGroupByFEID
		// or leave the default.
		return (ESEBackendCallGroupByFEID)this.getParentEntityID();
	}
	
	public static String mmName(String frontendName) {
		try {
			// A BadlyFormedNameException from the prefix lookup becomes an unchecked error, so
			// callers declare nothing.
			return AppMapMetricUtil.getFESocketGroupSummaryMetricPrefix(frontendName).getPathURL();
		} catch (BadlyFormedNameException e) {
			throw new UnexpectedExceptionError(e);
		}
	}
	
	/**
	 * Create an Introscope metric identifier that can be used to obtain value data for
	 * a descriptor of this type.
	 * 
	 * @param bcGroupMetricPrefix the base performance metric for the descriptor.
	 * @return				the metric name.
	 * @throws BadlyFormedNameException		if the metric prefix is not valid.
	 */
	public static String mmName(AgentMetricPrefix bcGroupMetricPrefix) throws BadlyFormedNameException {
		// The path URL is returned only when the prefix passes AppMapMetricUtil's check; otherwise
		// this throws with the prefix in the message.
		if (AppMapMetricUtil.validateFESocketCallSummaryMetricPrefix(bcGroupMetricPrefix)) {
			return bcGroupMetricPrefix.getPathURL();
		}
		throw new BadlyFormedNameException("Invalid socket groups metric prefix: " + bcGroupMetricPrefix);
	}

	/**
	 * There is no extra state beyond the superclass, which already writes the parent ID.
	 */
	public void writeExternal( ObjectOutput out ) throws IOException {
		super.writeExternal(out);		
	}
	
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		super.readExternal(in);		
	}

}
