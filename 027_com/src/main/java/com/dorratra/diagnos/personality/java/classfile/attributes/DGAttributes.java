package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.cmp.classfile.DGClassLoadingException;
import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.cmp.log.ICompilerLog;
import com.dorratra.diagnos.personality.java.classfile.attributes.annotations.IAnnotationAttribute;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The list of attributes found in the class.
 *
 */
public class DGAttributes {

    //
    // Constants
    //

    /**
     * Initial capacity of the attribute list.
     */
    private static final int kDefaultAttributeCount = 3;


    //
    // Instance variables
    //

    /**
     * The constant pool
     */
    private DGConstantPool fConstantPool;

    /**
     * A vector containing the attributes.  Each can be a DGAttribute or a
     * DGCode attribute.
     */
    private Vector fAttributes;

    /**
     * Index of the attribute called com.wilytech.WilyAttribute
     */
    private int fWilyIndex = -1;

    /**
     * Index of the attribute called Code.
     */
    private int fCodeIndex = -1;

    /**
     * Index of the attribute called SourceFile.
     */
    private int fSourceFileIndex = -1;

    /**
     * Index of the exceptions attribute
     */
    private int fExceptionsIndex = -1;

    /**
     * Whether there are any annotations
     */
    private boolean fContainsAnnotations;

    /**
     * String to use for instrumentation info.
     */
    private String fInstrumentationInfo;


    /**
     * Constructs a new DGAttributes object.
     *
     * @param constantPool The constant pool of the class.
     */
    public DGAttributes(DGConstantPool constantPool) {
        fConstantPool = constantPool;
        // Three slots as a starting size; the vector grows as needed.
        fAttributes = new Vector(kDefaultAttributeCount);
        fInstrumentationInfo = null;
    }


    /**
     * Constructs an DGAttributes object by reading a data stream.
     *
     * @param constantPool The constant pool of the class.
     * @param input The data stream to read.
     * @param log The log to output compiler warnings.
     * 
     * @throws IOException If there is an IOException.
     * @throws DGClassLoadingException If there is a class loading error.
     */
    public DGAttributes(DGConstantPool constantPool, DataInputStream input,
    		ICompilerLog log) throws DGClassLoadingException, IOException
    {
        // Chained first so the vector exists before addAttribute runs below.
        this(constantPool);
        
        // Read number of attributes
        int attributeCount = input.readUnsignedShort();
        
        // Read all of the attributes and remember what they are.  For fast
        // access, we remember the special attributes.
        for (int i = 0; i < attributeCount; i++) {
            DGAttribute attribute =
                DGAttribute.createAttribute(constantPool, input, log);
            // Attributes keep stream order, which write reproduces. If a special name repeats, its
            // remembered index points to the last occurrence.
            addAttribute(attribute);
        }
    }


    /**
     * Returns all attributes found in the class.
     *
     * @return The attributes of the class.
     */
    public List getAttributes() {
        // This is the internal vector itself. Elements added or removed through it bypass
        // addAttribute, so the special indices and the annotation flag are not updated.
        return fAttributes;
    }


    /**
     * Returns whether the attribute with the specified name exists in the
     * class
     *
     * @param name The name of the attribute
     * @return Whether the attribute exists
     */
    public boolean hasAttributeNamed(String name) {
    	// Linear scan by exact name; the special indices are not consulted, so this also finds
    	// attributes that have no remembered index.
    	for (int i=0; i < fAttributes.size(); i++) {
    		DGAttribute att = (DGAttribute)fAttributes.elementAt(i);
    		if (att.getName().equals(name))
    			return true;
    	}
    	return false;
    }

    /**
     * Adds the attribute to the list of attributes.
     *
     * @param attribute The attribute to add.
     */
    public void addAttribute(DGAttribute attribute) {
        // Remember this attributes and its location.
        fAttributes.addElement(attribute);
        // The element is appended first, so size()-1 is its position.
        if (attribute.getName().equals(DGWilyAttribute.kWilyAttributeName)) {
            fWilyIndex = fAttributes.size()-1;
        } else if (attribute.getName().equals("Code")) {
            fCodeIndex = fAttributes.size()-1;
        } else if (attribute.getName().equals(DGExceptionsAttribute.kExceptionsAttributeName)) {
            fExceptionsIndex = fAttributes.size()-1;
        } else if (attribute.getName().equals(DGSourceFile.kSourceFileAttributeName)) {
            fSourceFileIndex = fAttributes.size()-1;
        } else if (!fContainsAnnotations
        		&& (attribute.getName().equals("RuntimeVisibleAnnotations")
        		|| attribute.getName().equals("RuntimeInvisibleAnnotations")
        		|| attribute.getName().equals("RuntimeVisibleParameterAnnotations")
        		|| attribute.getName().equals("RuntimeInvisibleParameterAnnotations")
        		|| attribute.getName().equals("AnnotationDefault"))) {
        	// Set once and never cleared here; later changes to the list do not reset it.
        	fContainsAnnotations = true;
        }
    }


    /**
     * Writes the list of attributes to the byte stream.
     *
     * @param out The output stream we write to.
     * 
     * @throws IOException If there is an IOException.
     */
    public void write(DataOutputStream out) throws IOException {
        // Number of attributes
        int count = fAttributes.size();
        out.writeShort(count);

        // And all of the attributes
        for (int i = 0; i < count; i++) {
            DGAttribute attribute = (DGAttribute) fAttributes.elementAt(i);
            attribute.write(out);
        }
    }


    /**
     * Returns whether the class has been instrumented.
     *
     * @return Whether the class has been instrumented.
     */
    public boolean hasWilyAttribute() {
        if (fWilyIndex >= 0) {
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Sets the string to use for instrumentation info.
     * 
     * @param instrumentationInfo The string to use for instrumentation info.
     */
    public void setInstrumentationInfo(String instrumentationInfo) {
    	fInstrumentationInfo = instrumentationInfo;
    }

    /**
     * Adds the com.wilytech.WilyAttribute to this class if it does not
     * already exist.
     *
     * @throws DGClassModificationException If the modification does
     *     not occur properly.
     * @throws IOException If there is an IOException.
     */
    public void addWilyAttribute() throws DGClassModificationException,
        IOException
    {
        // No-op when one was read from the stream or added earlier. setInstrumentationInfo must be
        // called before this to have any effect, since its value is captured into the new
        // attribute here.
        if (fWilyIndex < 0) {
            DGAttribute attribute =
                new DGWilyAttribute(fConstantPool, fInstrumentationInfo);
            // Taking size() before appending gives the new element's position.
            fWilyIndex = fAttributes.size();
            fAttributes.addElement(attribute);
        }
    }


    /**
     * Returns the com.wilytech.WilyAttribute of the class.
     *
     * @return The attribute of the class.
     */
    public DGWilyAttribute getWilyAttribute() {
        if (fWilyIndex >= 0) {
            // The cast holds because createAttribute and addWilyAttribute build a DGWilyAttribute
            // for this name.
            return (DGWilyAttribute) fAttributes.elementAt(fWilyIndex);
        } else {
            return null;
        }
    }


    /**
     * Returns whether the class has a Code attribute.
     *
     * @return Whether the method has a Code attribute.
     */
    public boolean hasCodeAttribute() {
        if (fCodeIndex >= 0) {
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Returns the DGCode attribute.
     *
     * @return The DGCode attribute.
     */
    public DGCode getCodeAttribute() {
        if (fCodeIndex >= 0) {
            // createAttribute builds a DGCode for every attribute named Code, which is what makes
            // this cast hold.
            return (DGCode) fAttributes.elementAt(fCodeIndex);
        } else {
            return null;
        }
    }


    /**
     * Returns whether the class has a SourceFile attribute.
     *
     * @return Whether the class has a SourceFile attribute.
     */
    public boolean hasSourceFileAttribute() {
        if (fSourceFileIndex >= 0) {
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Returns the DGSourceFile attribute.
     *
     * @return The DGSourceFile attribute.
     */
    public DGSourceFile getSourceFileAttribute() {
        if (fSourceFileIndex >= 0) {
            return (DGSourceFile) fAttributes.elementAt(fSourceFileIndex);
        } else {
            return null;
        }
    }
    
    /**
     * Returns whether the class has an Exceptions attribute.
     *
     * @return Whether the class has an Exceptions attribute.
     */
    public boolean hasExceptionsAttribute() {
        if (fExceptionsIndex >= 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * True once any of the five annotation attribute kinds has gone through addAttribute.
     */
    public boolean hasAnnotations() {
    	return fContainsAnnotations;
    }

    /**
     * Returns the exceptions attribute.
     *
     * @return The exceptions attribute.
     */
    public DGExceptionsAttribute getExceptionsAttribute() {
        if (fExceptionsIndex >= 0) {
            return (DGExceptionsAttribute) fAttributes.elementAt(fExceptionsIndex);
        } else {
            return null;
        }
    }
    
    /**
     * Returns the possible keys of the first annotation attribute, or an
     * empty array if there is none.
     */
	public String[] getPossibleKeys() {
		// Only the first IAnnotationAttribute in list order contributes; later ones are ignored.
		// The flag check skips the scan when no annotation was recorded.
		if (hasAnnotations()) {
			Iterator fAttribsItr = getAttributes().iterator();
			while(fAttribsItr.hasNext()) {
				DGAttribute attribute = (DGAttribute) fAttribsItr.next();
				if(attribute instanceof IAnnotationAttribute){
					IAnnotationAttribute annotationAttribute = (IAnnotationAttribute)attribute;
					return annotationAttribute.getPossibleKeys();
				}
			}
		}
		return new String[0];
	}
	
}
