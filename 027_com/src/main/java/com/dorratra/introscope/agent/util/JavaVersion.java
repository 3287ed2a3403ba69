/*
 * Models Java versions as floats built from the first two dot-separated parts of a version string,
 * with CURRENT read from the running JVM's java.version. satisfies parses a comparison expression
 * and compares it against that float. A value of 0.0 means unknown and makes every comparison
 * false.
 */
package com.dorratra.introscope.agent.util;

public enum JavaVersion {
	
	CURRENT,
	v6 ( "1.6" ),
	v7 ( "1.7" ),
	v8 ( "1.8" ),
	v9 ( "9.0" ),
	v10 ( "10.0" ),
	v11 ( "11.0" ),
	UNKNOWN ("0.0");
	
	private final float version;
	
	private static final float VERSION_NOT_KNOWN = 0.0f;
	private static final String VERSION_PROPERTY = "java.version";
	
	JavaVersion( final float version ) {
		this.version = version;
	}
	
	JavaVersion( final String version ) {
		this( JavaVersion.parse( version ));
	}
	
	/**
	 * CURRENT parses java.version once, at enum initialisation. If the property is missing, or the
	 * value cannot be read as a float, such as 17-ea, the version stays at 0.0, the unknown
	 * marker.
	 */
	JavaVersion() {
		float v = VERSION_NOT_KNOWN;
		try {
			v = JavaVersion.parse( System.getProperty( VERSION_PROPERTY ));
		} catch (Exception e) {
		}
		version = v;
	}
	
	private boolean haveValidVersion() {
		if( this.version != VERSION_NOT_KNOWN )
			return true;
		
		return false;
	}
	
	private boolean higher( final String verString ) {
		if( haveValidVersion() && this.version > parse( verString ) )
			return true;
		
		return false;
	}
	
	private boolean lower( final String verString ) {
		if( haveValidVersion() && this.version < parse( verString ) )
			return true;
		
		return false;
	}
	
	private boolean atLeast( final String verString ) {
		if( haveValidVersion() && this.version >= parse( verString ) )
			return true;
		
		return false;
	}
	
	private boolean atMost( final String verString ) {
		if( haveValidVersion() && this.version <= parse( verString ) )
			return true;
		
		return false;
	}
	
	private boolean matches( final String verString ) {
		if( haveValidVersion() && this.version == parse( verString ) )
			return true;
		
		return false;
	}
	
	public boolean satisfies( final String expression ) {
		// Two-character operators are tested first, because >= 1.8 would otherwise match > and
		// leave =1.8, which cannot be parsed. A bare version means equality. E.g. CURRENT at 11.0
		// with >= 1.8 returns true.
		if( expression.startsWith( ">=" ))
			return atLeast(expression.substring( 2 ).trim());
		
		if( expression.startsWith( "<=" ))
			return atMost(expression.substring( 2 ).trim());
		
		if( expression.startsWith( ">" ))
			return higher(expression.substring( 1 ).trim());
		
		if( expression.startsWith( "<" ))
			return lower(expression.substring( 1 ).trim());
		
		if( expression.startsWith( "==" ))
			return matches(expression.substring( 2 ).trim());
		
		return matches(expression.trim() );
	}
	
	@Override
	public String toString() {
		// E.g. v8 prints as v8 [java.version = 1.8].
		return String.format( "%s [java.version = %s]", this.name(), this.version );
	}
	
	public String getVersion() {
		return String.valueOf( version );
	}
	
	public boolean isUnknown() {
		if( VERSION_NOT_KNOWN == this.version  )
			return true;
		
		return false;
	}
	
	/**
	 * Keeps at most two parts: 1.8.0_292 becomes 1.8, 11.0.2 becomes 11.0 and 17 becomes 17.0. A
	 * string made only of dots splits into no tokens and throws IllegalArgumentException.
	 */
	private static float parse( String v) {
		String[] tokens = v.split("\\.");
		if( tokens.length == 0)
		    throw new IllegalArgumentException(String.format("Missing required version information : %s", v));
		
		return (( tokens.length == 1 ) ?
				Float.parseFloat( tokens[0] + ".0" )
				:
				Float.parseFloat( tokens[0] + "." + tokens[1]));
	}

}
