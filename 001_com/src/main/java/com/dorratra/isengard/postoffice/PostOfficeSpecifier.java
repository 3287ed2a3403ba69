/*
 * Identifies a post office by a hub name plus a post office name, both required non-null by the
 * constructor. The dotted full name and the hash code are derived once, in the constructor or in
 * readExternal, and kept in fields, so the getters, toString and hashCode do no work. Only the two
 * names go onto the stream.
 */
package com.dorratra.isengard.postoffice;

import com.dorratra.isengard.data.IIsengardCachedData;
import com.dorratra.isengard.util.parameter.CheckParameter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <p>A specifier for an Isengard PostOffice.  Isengard PostOffices are
 * identified by both their name and their PostOfficeHub name.</p>
 */
public final class PostOfficeSpecifier implements Externalizable, IIsengardCachedData {
	private static final long serialVersionUID = -363369970730854542L;

	private String fHubName;

	private String fPostOfficeName;

	/**
	 * The hub and post office names joined by a dot. Hub "a" with post office "b.c" and hub "a.b"
	 * with post office "c" both give "a.b.c", yet equals tells them apart.
	 */
	private String fFullPostOfficeName;

	/**
	 * Built from the same two names that equals compares, so equal specifiers always share a hash
	 * code.
	 */
	private int fHashCode;

	/**
	 * No-arg constructor needed by Externalizable; every field stays null or zero until
	 * readExternal fills it.
	 */
	public PostOfficeSpecifier() {
		// Intentionally empty
	}

	public PostOfficeSpecifier( String hubName, String postOfficeName ) {
		CheckParameter.notNull( "Hub Name", hubName );
		CheckParameter.notNull( "Post Office Name", postOfficeName );

		fHubName = hubName;
		fPostOfficeName = postOfficeName;
		fFullPostOfficeName = createFullPostOfficeName( fHubName, fPostOfficeName );
		fHashCode = calculateHashCode( fHubName, fPostOfficeName );
	}

	public String getFullPostOfficeName() {
		return fFullPostOfficeName;
	}

	/*
		The post office part of the name.
	*/

	public String getPostOfficeName() {
		return fPostOfficeName;
	}

	/**
	 * The name of the post office hub this post office is connected to.
	 */
	public String getHubName() {
		return fHubName;
	}

	/**
	 * A null hubName gives false, since String.equals(null) returns false.
	 */
	public boolean postOfficeHubEquals( String hubName ) {
		return getHubName().equals( hubName );
	}

	/***************************************************************/
	/******************** Object Methods ***************************/
	/***************************************************************/

	/**
	 * Returns the same value as getFullPostOfficeName().
	 */
	public String toString() {
		return getFullPostOfficeName();
	}

	public boolean equals( Object o ) {
		if( this == o ) {
			return true;
		}

		if( o instanceof PostOfficeSpecifier ) {
			PostOfficeSpecifier compareTo = ( PostOfficeSpecifier ) o;

			if( compareTo.getHubName().equals( getHubName() ) && compareTo.getPostOfficeName().equals( getPostOfficeName() ) ) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	public int hashCode() {
		return fHashCode;
	}

	/***************************************************************/
	/******************** Externalizable Methods *******************/
	/***************************************************************/

	public void readExternal( ObjectInput in ) throws IOException {
		CheckParameter.notNull( "Input Stream", in );

		// Reads in the same order writeExternal writes, hub first and then post office. The
		// derived fields are recomputed rather than read.
		fHubName = in.readUTF();
		fPostOfficeName = in.readUTF();
		fFullPostOfficeName = createFullPostOfficeName( fHubName, fPostOfficeName );
		fHashCode = calculateHashCode( fHubName, fPostOfficeName );
	}

	public void writeExternal( ObjectOutput out ) throws IOException {
		out.writeUTF( getHubName() );
		out.writeUTF( getPostOfficeName() );
	}

	/***************************************************************/
	/******************** private instance methods *****************/
	/***************************************************************/

	private String createFullPostOfficeName( String hubName, String postOfficeName ) {
		return new StringBuilder( String.valueOf( hubName ) ).append( "." ).append( postOfficeName ).toString();
	}

	private int calculateHashCode( String hubName, String postOfficeName ) {
		// Example: hub "a" (hash 97) and post office "b" (hash 98) give 37*17=629, then
		// 37*(629+97)=26862, then 26862+98=26960.
		int result = 17;
		result = 37 * result + hubName.hashCode();
		result = 37 * result + postOfficeName.hashCode();

		return result;
	}
}
