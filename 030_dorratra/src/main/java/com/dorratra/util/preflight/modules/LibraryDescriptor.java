/*
 * Pairs one or more class names that stand for a library with the message to report when that
 * library is absent, and keeps ready-made descriptors for six libraries behind static getters.
 * Instances do not change after construction: both fields are final, and the class-name array is
 * private and never handed out, only read by index.
 */
package com.dorratra.util.preflight.modules;

import com.dorratra.util.preflight.KPreflightErrorMessages;

public final class LibraryDescriptor
							implements KPreflightErrorMessages {
	
	private final String [] fClassNameList;
	
	private final String fErrorMessage;
	
	/**
	 * Each shared descriptor repeats its message as a literal that matches the corresponding
	 * KPreflightErrorMessages constant, so changing one of them does not change the other.
	 */
	private static final LibraryDescriptor kXercesDescriptor = new LibraryDescriptor(
			"org.apache.xerces.parsers.DOMParser",
			"Cannot find the Xerces library.");
	
	private static final LibraryDescriptor kXMLAPIsDescriptor = new LibraryDescriptor(
			"javax.xml.parsers.DocumentBuilder",
			"Cannot find the XML APIs library.");

	private static final LibraryDescriptor kJChart4Descriptor = new LibraryDescriptor(
			"com.klg.jclass.chart.JCChart",
			"Cannot find the JCChart library.");
	
	private static final LibraryDescriptor kSwingDescriptor = new LibraryDescriptor(
			"javax.swing.JComponent",
			"Cannot find the Swing library.  Swing is a standard part of Java 1.2.");
	
	private static final LibraryDescriptor kJavaMailDescriptor = new LibraryDescriptor(
			"javax.mail.Message",
			"Cannot find the JavaMail library.");
	
	private static final LibraryDescriptor kJHotDrawDescriptor = new LibraryDescriptor(
			"CH.ifa.draw.framework.Drawing",
			"Cannot find the JHotDraw library.");
	
	/**
	 * Wraps the single name in a one-element array, so getRepresentativeClassNameCount returns 1.
	 */
	public LibraryDescriptor (String className, String errorMessage) {
		this.fClassNameList = new String [] { className };
		this.fErrorMessage = errorMessage;		
	}
	
	/**
	 * The array is copied, so later changes to the caller's array do not alter this descriptor; a
	 * null array throws NullPointerException when its length is read.
	 */
	public LibraryDescriptor (String [] classNames, String errorMessage) {
		this.fClassNameList = new String [classNames.length];
		System.arraycopy(classNames, 0, this.fClassNameList, 0, classNames.length);
		this.fErrorMessage = errorMessage;
	}
	
	public int getRepresentativeClassNameCount() {
		return this.fClassNameList.length;
	}
	
	/**
	 * Valid indexes run from 0 to getRepresentativeClassNameCount() minus one; any other index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String getRepresentativeClassNameAtIndex(int i) {
		return this.fClassNameList[i];
	}
	
	public String getErrorMessage() {
		return this.fErrorMessage;		
	}
	
	public static final LibraryDescriptor getXercesDescriptor() {
		return kXercesDescriptor;
	}
	
	public static final LibraryDescriptor getXMLAPIsDescriptor() {
		return kXMLAPIsDescriptor;
	}
	
	public static final LibraryDescriptor getJChart4Descriptor() {
		return kJChart4Descriptor;
	}
	
	public static final LibraryDescriptor getSwingDescriptor() {
		return kSwingDescriptor;
	}

	public static final LibraryDescriptor getJavaMailDescriptor() {
		return kJavaMailDescriptor;
	}

	public static final LibraryDescriptor getJHotDrawDescriptor() {
		return kJHotDrawDescriptor;
	}

}
