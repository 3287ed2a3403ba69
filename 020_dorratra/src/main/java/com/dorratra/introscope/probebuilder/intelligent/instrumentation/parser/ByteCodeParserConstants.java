package com.dorratra.introscope.probebuilder.intelligent.instrumentation.parser;

/**
 * The kinds of the tokens ByteCodeLexer makes of a method's bytecode, and their names.
 */
public interface ByteCodeParserConstants
{
	int EOF = 0;
	/** A conditional jump forward, which opens a block. */
	int IF = 1;
	/** A goto forward, which opens a block. */
	int GOTO = 2;
	/** A conditional jump backward, which ends a loop. */
	int BACK_IF = 3;
	/** A goto backward, which ends a loop. */
	int BACK_GOTO = 4;
	int MONITORENTER = 5;
	int MONITOREXIT = 6;
	/** A tableswitch or lookupswitch. */
	int SWITCH = 7;
	int THROW = 8;
	/** A call into a package the configuration calls uninteresting. */
	int UNINTERESTING_CALL = 9;
	int SAME_CLASS_CALL = 10;
	/** A call to another class of the caller's package. */
	int SAME_PACKAGE_CALL = 11;
	/** A call to another package of the caller's vendor (the first two package segments). */
	int OTHER_PACKAGE_CALL = 12;
	/** A call to another vendor's code. */
	int OTHER_VENDOR_CALL = 13;
	int RECURSIVE_CALL = 14;
	/** An object allocation. */
	int NEW = 15;

	/** The name of each kind, indexed by kind. */
	String[] tokenImage = {
		"<EOF>",
		"<IF>",
		"<GOTO>",
		"<BACK_IF>",
		"<BACK_GOTO>",
		"<MONITORENTER>",
		"<MONITOREXIT>",
		"<SWITCH>",
		"<THROW>",
		"<UNINTERESTING_CALL>",
		"<SAME_CLASS_CALL>",
		"<SAME_PACKAGE_CALL>",
		"<OTHER_PACKAGE_CALL>",
		"<OTHER_VENDOR_CALL>",
		"<RECURSIVE_CALL>",
		"<NEW>",
	};
}
