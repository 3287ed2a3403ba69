package com.dorratra.introscope.probebuilder.intelligent.instrumentation.parser;

/**
 * A token of a method's bytecode: its kind, its text and the token after it.
 */
public class Token
{
	/** One of the kinds of ByteCodeParserConstants. */
	public int kind;

	/** The token's text: the called method, or for a jump "pc$target". */
	public String image;

	/** The next token, null until the lexer has made it. */
	public Token next;

	public Token(int kind, String image)
	{
		this.kind = kind;
		this.image = image;
	}

	public static Token newToken(int kind, String image)
	{
		return new Token(kind, image);
	}

	public String toString()
	{
		return image;
	}
}
