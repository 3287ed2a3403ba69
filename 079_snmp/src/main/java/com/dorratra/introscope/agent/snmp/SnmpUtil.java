package com.dorratra.introscope.agent.snmp;

import java.io.IOException;
import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A set of utility functions for working with SNMP.
 */
public class SnmpUtil {
    /**
     * Creates a SNMP v2 session for the given address.
     * TCP addresses (TcpAddress) create TCP sessions and everything else creates UDP sessions.
     * 
     * @param address
     *    the agent address
     * @return
     *    a new SNMP session
     */
    public static Snmp createSnmpV2Session(Address address) throws IOException {
        // Only a TcpAddress selects TCP; UdpAddress or any other Address subtype gets UDP. The
        // address itself is not bound or stored here.
        TransportMapping transportMapping;
        if (address instanceof TcpAddress) {
            transportMapping  = new DefaultTcpTransportMapping();
        } else {
            transportMapping = new DefaultUdpTransportMapping();
        }
        
        // The caller owns the returned session and is responsible for closing it.
        return new Snmp(transportMapping);
    }
    
    /**
     * Creates a new SNMP v3 session for the given address.
     * TCP addresses (TcpAddress) create TCP sessions and everything else creates UDP sessions.
     * This version of the function also directly creates and registers an appropriate 
     * entry in the USM table based on the supplied arguments.
     * 
     * @param address
     *   the agent address
     * @param securityName
     *   name of user
     * @param authProtocol
     *   the authentication protocol to use: MD5 or SHA
     * @param authPassphrase
     *   authentication passphrase or null if no authentication is to be used
     * @param privProtocol
     *   the privacy protocol to use: DES, AES128, AES192, AES256 
     * @param privPassphrase
     *   privacy passphrase or null if no authPassphrase
     */
    public static Snmp createSnmpV3Session(Address address, OctetString securityName, String authProtocol,
                                             OctetString authPassphrase, String privProtocol, OctetString privPassphrase) throws IOException {
        
        // Create the session
        TransportMapping transportMapping;
        // Transport selection follows the same rule as createSnmpV2Session.
        if (address instanceof TcpAddress) {
            transportMapping  = new DefaultTcpTransportMapping();
        } else {
            transportMapping = new DefaultUdpTransportMapping();
        }
        
        Snmp snmpsession = new Snmp(transportMapping);
        
        // Convert the protocol strings to OIDs
        OID authProtocolObj = AuthMD5.ID;
        // Matching is case-sensitive, and any unrecognised name keeps the MD5 default. A null
        // authProtocol throws NullPointerException.
        if (authProtocol.equals("MD5")) {
            authProtocolObj = AuthMD5.ID;
        } else if (authProtocol.equals("SHA")) {
            authProtocolObj = AuthSHA.ID;
        }
        
        // Unrecognised names keep the DES default, and "AES" is accepted as an alias for AES128.
        // For example "aes256" in lower case falls back to DES.
        OID privProtocolObj = PrivDES.ID;
        if (privProtocol.equals("DES")) {
            privProtocolObj = PrivDES.ID;
        } else if (privProtocol.equals("AES128") || privProtocol.equals("AES")) {
            privProtocolObj = PrivAES128.ID;
        } else if (privProtocol.equals("AES192")) {
            privProtocolObj = PrivAES192.ID;
        } else if (privProtocol.equals("AES256")) {
            privProtocolObj = PrivAES256.ID;
        }
        
        // Create the user security model and add the user
        USM usm = (USM) SecurityModels.getInstance().getSecurityModel(new Integer32(SecurityModel.SECURITY_MODEL_USM));
        // A local engine ID is generated only when no USM exists yet, and this USM is kept in the
        // process-wide SecurityModels singleton rather than in this session alone.
        if (usm == null) {
            usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
            SecurityModels.getInstance().addSecurityModel(usm);
        }
        // The user is added through the session's own USM lookup, not directly to the usm built
        // above. The same securityName must be given to createV3Target, and null passphrases yield
        // a user without authentication or privacy.
        snmpsession.getUSM().addUser(securityName, new UsmUser(securityName, authProtocolObj, authPassphrase, 
            privProtocolObj, privPassphrase));
        
        return snmpsession;
    }
    
    /**
     * Create a SNMPv2c target.
     * 
     * @param community
     *    the community string to use with SNMPv2c
     * @return
     *     a SNMPv2c target
     */
    public static Target createV2Target(OctetString community) {
        // Only community and version are set; address, retries and timeout are left for the
        // caller.
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(community);
        target.setVersion(SnmpConstants.version2c);
        return target;
    }
    
    /**
     * Create a SNMP v3 target.
     * 
     * @param securityName
     *   the name of the security user to use. The same name must
     *   be passed to createSnmpV3Session.
     * @param securityLevel
     *   security level: AUTH_PRIV, AUTH_NOPRIV, NOAUTH_NOPRIV. The default is
     *   NOAUTH_NOPRIV.
     * @return
     *    a SNMPv3 target configured for the requested authentication methods
     */   
    public static Target createV3Target(OctetString securityName, String securityLevel) {
        UserTarget target = new UserTarget();
        // Comparison ignores case. Any other text, including a misspelling, gives NOAUTH_NOPRIV,
        // and a null level throws NullPointerException.
        if (securityLevel.equalsIgnoreCase("AUTH_PRIV")) {
            target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
        } else if (securityLevel.equalsIgnoreCase("AUTH_NOPRIV")) {
            target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
        } else {
            target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
        }
        target.setSecurityName(securityName);
        // USM must match the model under which createSnmpV3Session added the user.
        target.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);
        target.setVersion(SnmpConstants.version3);
        return target;
    }
    
    /**
     * Creates a SnmpV3 PDU for management operations.
     * 
     * @param contextName
     *    the SNMPv3 context name or null if the default context is used
     * @return
     *   the PDU for management operations
     */
     public static PDU createV3PDU(OctetString contextName) {
        PDU pdu = new ScopedPDU();
        
        // This cast always succeeds because the PDU was just created as a ScopedPDU.
        ScopedPDU scopedPDU = (ScopedPDU) pdu;
        
        // The context engine id is left unset.
        OctetString contextEngineID = null;
        if (contextEngineID != null) {
            scopedPDU.setContextEngineID(contextEngineID);
        }
        // A null context name leaves the ScopedPDU's default context in place.
        if (contextName != null) {
            scopedPDU.setContextName(contextName);
        }
        
        return pdu;
     }
     
    /**
     * Creates a SnmpV2 PDU for management operations.
     * 
     * @return
     *   the SNMPv2 PDU for management operations
     */
     public static PDU createV2PDU() {
        return new PDU();
     }
     
     /**
      * Parses a variable binding string
      * 
      * @param varbind
      *   format is: oid={type}value where oid is the OID, type is a single character
      *   type indicator, and value is the value to assign; a plain oid gives a binding without value
      * @return 
      *  a Vector containing a single VariableBinding with the OID oid and a Variable value 
      *  where that value depends on the type character in the string -- and then create the
      *  type with the specified value.  Different types are handled depending on the type character.
      *  Some types do not have values.
      */
     private Vector getVariableBinding(String varbind) {
        // Build the vector of varbinds
        Vector v = new Vector(varbind.length());
        
        String oid = null;
        char type = 'i';
        String value = null;
        
        // Parse the input string
        int equal = varbind.indexOf("={");
        // An OID is required before "={". Input with no "={", or input that starts with it, is
        // treated as a plain OID at the end of the method. Example: "1.3.6.1.2.1.1.5.0={s}host"
        // gives OID 1.3.6.1.2.1.1.5.0, type 's' and value "host".
        if (equal > 0) {
            oid = varbind.substring(0, equal);
            // Only the single character after "={" is read as the type. Input that ends right
            // after "={" throws StringIndexOutOfBoundsException.
            type = varbind.charAt(equal + 2);
            // The value starts after the first '}' in the string. With no '}', indexOf returns -1
            // and the value is the whole input.
            value = varbind.substring(varbind.indexOf('}') + 1);
            
            // Create the variable binding
            VariableBinding vb = new VariableBinding(new OID(oid));
            
            // Create the value based on the type
            Variable variable;
            if (value != null) {
                switch (type) {
                    // Hex byte string
                    case 'x':
                        // Colon-separated hex bytes, e.g. "0a:1b:ff".
                        variable = OctetString.fromString(value, ':', 16);
                        break;
                    // Decimal byte string
                    case 'd':
                        variable = OctetString.fromString(value, '.', 10);
                        break;
                    // String
                    case 's':
                        variable = new OctetString(value);
                        break;
                    // Binary byte string
                    case 'b':
                        // Space-separated binary bytes, e.g. "00001010 11111111".
                        variable = OctetString.fromString(value, ' ', 2);
                        break;
                    // Integer32
                    case 'i':
                        // Non-numeric text, or a number outside the int range, throws
                        // NumberFormatException.
                        variable = new Integer32(Integer.parseInt(value));
                        break;
                    // Unsigned32 (Gauge, Gauge32, Counter, Counter32, and UnsignedInteger32)
                    case 'u':
                        variable = new UnsignedInteger32(Long.parseLong(value));
                        break;
                    // Timetick
                    case 't':
                        variable = new TimeTicks(Long.parseLong(value));
                        break;
                    // OID
                    case 'o':
                        variable = new OID(value);
                        break;
                    // IP Address
                    case 'a':
                        variable = new IpAddress(value);
                        break;
                    // Null
                    case 'n':
                        // Any value text is ignored for this type.
                        variable = new Null();
                        break;
                    default:
                        // Unknown type letters are rejected rather than given a default type.
                        throw new IllegalArgumentException("Variable type " + type + " not supported");
                }
                
                vb.setVariable(variable);
            }
            
            v.add(vb);
            return v;
        
        }
        
        // The whole string becomes the OID and the binding has no value set.
        v.add(new VariableBinding(new OID(varbind)));
        return v;
    }
}
