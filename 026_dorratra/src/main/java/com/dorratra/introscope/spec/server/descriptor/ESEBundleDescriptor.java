/*
 * Describes a management-module bundle backed by a jar file, owned by a domain, and matched
 * against agents through a list of name specifiers. The public constructors reject a null or empty
 * jar name, then all paths share initialize, which forces a ".jar" suffix and copies the specifier
 * array. Marker prefixes on the name or jar name distinguish dummy, cluster-dummy and error
 * bundles, and the static factories build those. Clones reuse the source's fields without
 * revalidating. Externalized state follows the superclass data in a fixed order that readExternal
 * mirrors.
 */
package com.dorratra.introscope.spec.server.descriptor;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.api.IAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.beans.metricgroup.specifiers.BooleanOrAgentNameSpecifierIgnoringDomain;
import com.dorratra.introscope.spec.server.id.ESEDomainID;
import com.dorratra.introscope.spec.server.type.ItemType;
import com.dorratra.introscope.spec.server.type.ManagementModuleItemType;
import com.dorratra.introscope.util.LocalizedStringMap;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ESEBundleDescriptor extends AESEDescriptor {

    /**
     * The editable flag constants: kReadOnly is false and kReadWrite is true.
     */
    public static final boolean kReadOnly = false;
    public static final boolean kReadWrite = true;
    public static final boolean kEditableStateOnClone = true;
    private static final String kRequiredSuffix = ".jar";  
    private static final String kErrorBundlePrefix = "*^ErrorBundle^*"; 
    public static final String kDummyBundleNamePrefix = "*^DummyBundle^*"; 
    /**
     * Starts with kDummyBundleNamePrefix, so every cluster dummy bundle also counts as a dummy
     * bundle in isDummyBundle.
     */
    public static final String kClusterDummyBundleNamePrefix = kDummyBundleNamePrefix + "Cluster"; 
    public static final String kBundleNameForMissingUnknownConstructs = "UnknownMissingConstructs";
    
    private boolean fIsEditable;
    private String fJarFileName;
    private ESEDomainID fDomainID;
    private IAgentNameSpecifierIgnoringDomain fSpecifiers[];

    private static final long serialVersionUID = -8314302535804426959L;
    
    

    public ESEBundleDescriptor(String name, boolean intiallyActive, boolean editable, String jarFileName, ESEDomainID domainID) throws BadlyFormedNameException, ESEDescriptorException {
        // Delegates with an empty specifier array, so a bundle built this way matches no agent
        // until it is given expressions.
        this(name, intiallyActive, editable, jarFileName, domainID, new IAgentNameSpecifierIgnoringDomain[0]);
    }

    public ESEBundleDescriptor(LocalizedStringMap name, boolean intiallyActive, boolean editable, String jarFileName, ESEDomainID domainID, IAgentNameSpecifierIgnoringDomain [] agentExpressions) throws BadlyFormedNameException, ESEDescriptorException {
        super(name, intiallyActive, ManagementModuleItemType.kManagementModuleItemType);
        // Validation runs only after the superclass has accepted the name, so a bad name surfaces
        // as BadlyFormedNameException before any jar-name check.
        validateAndInitialize(editable, jarFileName, domainID, agentExpressions);
    }
    
    public ESEBundleDescriptor(String name, boolean intiallyActive, boolean editable, String jarFileName, ESEDomainID domainID, IAgentNameSpecifierIgnoringDomain [] agentExpressions) throws BadlyFormedNameException, ESEDescriptorException {
        super(name, intiallyActive, ManagementModuleItemType.kManagementModuleItemType);
        validateAndInitialize(editable, jarFileName, domainID, agentExpressions);
    }
     

    public ESEBundleDescriptor(ESEBundleDescriptor toClone){
        super(toClone);
        // Skips validateAndInitialize because the source was already validated; initialize still
        // copies the specifier array, so the clone does not share it with the source.
        initialize(toClone.fIsEditable, toClone.fJarFileName, toClone.fDomainID, toClone.fSpecifiers);
    }
    
    public ESEBundleDescriptor(LocalizedStringMap newName, ESEBundleDescriptor toClone) throws BadlyFormedNameException {
        super(newName, toClone);
        initialize(toClone.fIsEditable, toClone.fJarFileName, toClone.fDomainID, toClone.fSpecifiers);
    }

    public ESEBundleDescriptor(String newName, ESEBundleDescriptor toClone) throws BadlyFormedNameException {
        super(newName, toClone);
        initialize(toClone.fIsEditable, toClone.fJarFileName, toClone.fDomainID, toClone.fSpecifiers);
    }
    
    
    /**
     * static factory method for creating an "error" bundle descriptor
     * @param domain - the domain the error bundle exists in
     * @param name - the name of the bundle used in the service call
     * @return bundle descriptor object
     * @throws BadlyFormedNameException
     * @throws ESEDescriptorException
     */
    public static ESEBundleDescriptor createErrorBundleDescriptor( ESEDomainID domain, String name ) throws BadlyFormedNameException, ESEDescriptorException {		
		// The jar name is the bare error prefix, which initialize turns into the prefix plus
		// ".jar"; isErrorBundle recognises the bundle by that jar prefix. The name carries the
		// dummy prefix, which getOriginalBundleName later strips.
		return new ESEBundleDescriptor(new LocalizedStringMap(kDummyBundleNamePrefix+name), true, true, kErrorBundlePrefix, domain, new IAgentNameSpecifierIgnoringDomain[0]);
    }
    		

    /**
     * static factory method for creating an "dummy" bundle descriptor
     * @param domain - the domain the error bundle exists in
     * @param name - the name of the bundle used in the service call
     * @return bundle descriptor object
     * @throws BadlyFormedNameException
     * @throws ESEDescriptorException
     */
    public static ESEBundleDescriptor createDummyBundleDescriptor( ESEDomainID domain, String name ) throws BadlyFormedNameException, ESEDescriptorException {		
		// For name "Foo", both the name and the jar name start with the dummy prefix, and the jar
		// name already ends in ".jar", so forceSuffix leaves it unchanged.
		return new ESEBundleDescriptor(new LocalizedStringMap(kDummyBundleNamePrefix+name), true, true, kDummyBundleNamePrefix+name+kRequiredSuffix, domain, new IAgentNameSpecifierIgnoringDomain[0]);
    }
    
    
     public ESEBundleDescriptor() {
    }
     
    public boolean isDummyBundle() {
    	// The non-short-circuit | always evaluates isErrorBundle. An error bundle is treated as a
    	// dummy even if its name lacks the dummy prefix.
    	return (getName().startsWith(kDummyBundleNamePrefix) | isErrorBundle());
    }
    
    public boolean isErrorBundle() {
    	return getJarFileName().startsWith(kErrorBundlePrefix);
    }
    
    public boolean isClusterDummyBundle() {
    	return getName().startsWith(kClusterDummyBundleNamePrefix);
    }
    
    public AESEDescriptor generateSafeClone() {
        return new ESEBundleDescriptor(this);
    }
    
    public AESEDescriptor generateSafeClone(LocalizedStringMap newName) throws BadlyFormedNameException{
        return new ESEBundleDescriptor(newName, this);
    }
    
    public AESEDescriptor generateSafeClone(String newName) throws BadlyFormedNameException{
        return new ESEBundleDescriptor(newName, this);
    }
     
    public String getTypeNameSingularLocalizationKey() {
        return "Bundle_Noun";
    }

    public String getTypeNamePluralLocalizationKey() {
        return "Bundle_Plural_Noun";
    }
    
    public boolean isEditable() {
        return fIsEditable;
    }
    
    public String getJarFileName() {
        return fJarFileName;  
    }
    
    public String getOriginalBundleName() {
        if ( isErrorBundle() ) {
        	// Error bundles are created with kDummyBundleNamePrefix prepended to the name, so
        	// removing that many leading characters yields the name given to the factory; other
        	// bundles return their name unchanged.
        	return getName().substring(kDummyBundleNamePrefix.length());
        } else {
            return getName();
        }
    }
    
    public ESEDomainID getDomainID() {
    	return fDomainID;
    }
    
    /**
     * Returns a fresh array each call, so callers can reorder or replace entries without touching
     * fSpecifiers; the specifier objects themselves are shared.
     */
    public IAgentNameSpecifierIgnoringDomain [] getAgentExpressions() {
        int numProcessSpecs = fSpecifiers.length;
        IAgentNameSpecifierIgnoringDomain [] outProcessSpecs = new IAgentNameSpecifierIgnoringDomain [ numProcessSpecs ];
        System.arraycopy(fSpecifiers, 0, outProcessSpecs, 0, numProcessSpecs);
        return outProcessSpecs;
    }

    private void validateAndInitialize(boolean editable, String jarFileName, ESEDomainID domainID, IAgentNameSpecifierIgnoringDomain [] agentExpressions) throws ESEDescriptorException{
        // An empty or null jar name is rejected here; any other value, even one without ".jar", is
        // accepted and suffixed later.
        if ((jarFileName == null) || (jarFileName.equals(""))){
            ILocalizableMessage message = new SimpleLocalizableMessage("Module_Missing_XML_File_Name_Error");
            throw new ESEDescriptorException("module must have a backing .jar file", message);
        }else{
            initialize(editable, jarFileName, domainID, agentExpressions);
        }
    }
    
    private void initialize(boolean editable, String jarFileName, ESEDomainID domainID, IAgentNameSpecifierIgnoringDomain [] agentExpressions){
        fIsEditable = editable;
        fJarFileName = forceSuffix(jarFileName, kRequiredSuffix);
        fDomainID = domainID;
        
        // A null array is treated as no expressions, which keeps fSpecifiers non-null for
        // matchesAgentName and writeExternal.
        if (agentExpressions == null){
            agentExpressions = new IAgentNameSpecifierIgnoringDomain[0];
        }
        int numAgentExpressions = agentExpressions.length;
        fSpecifiers = new IAgentNameSpecifierIgnoringDomain[numAgentExpressions];
        System.arraycopy(agentExpressions, 0, fSpecifiers, 0, numAgentExpressions);
    }
        
    public boolean matchesAgentName(AgentName processToCompare) {
        // Logical OR over the specifiers: the first match returns true, and an empty list always
        // returns false.
        for (IAgentNameSpecifierIgnoringDomain element : fSpecifiers) {
            if (element.matchesAgentName(processToCompare)) return true;
        }
        return false;
    }
    
    public IAgentNameSpecifierIgnoringDomain getAgentNameSpecifier() {
        // Wraps the internal array directly, without the copy that getAgentExpressions makes.
        return new BooleanOrAgentNameSpecifierIgnoringDomain( fSpecifiers );
    }
    
    private String forceSuffix(String originalString, String requiredSuffix){
        String result = originalString;
        // Appends the suffix only when it is absent, so "a.jar" stays "a.jar" and "a" becomes
        // "a.jar".
        if (!result.endsWith(requiredSuffix)){
            result = originalString + requiredSuffix;
        }
        return result;
    }
    
    // ****************** Serialization Code ************************
        
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        
        out.writeBoolean( fIsEditable );
        out.writeObject( fJarFileName );
        out.writeObject(fDomainID);
        
        int listLength = fSpecifiers.length;
        // The count is written before the elements so readExternal can size the array before
        // reading them.
        out.writeInt( listLength );

        for ( int x = 0; x < listLength; ++x) {
            out.writeObject( fSpecifiers[ x ] );
        }
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        
        fIsEditable = in.readBoolean();
        // The jar name is read back exactly as stored, without passing through forceSuffix again.
        fJarFileName = (String) in.readObject();
        fDomainID = (ESEDomainID)in.readObject();
        
        int listLength = in.readInt();
        fSpecifiers = new IAgentNameSpecifierIgnoringDomain[listLength];

        for ( int x = 0; x < listLength; ++x) {
            fSpecifiers[x] = (IAgentNameSpecifierIgnoringDomain)in.readObject();
        }
    }

    @Override
    public ItemType getType() {
        // Returns the same constant that every validating constructor passes to the superclass,
        // rather than a stored field.
        return ManagementModuleItemType.kManagementModuleItemType;
    }
}
