package com.dorratra.introscope.probebuilder.lexer;

import com.dorratra.diagnos.personality.java.classfile.bytecode.DGOpcodes;
import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstant;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.diagnos.personality.java.classfile.constants.DGFieldMethodRefConstant;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.IntelligentInstrumentationConfig;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.parser.ByteCodeParserConstants;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.parser.Token;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Turns a method's bytecode into the tokens that method scoring reads: jumps (forward ones open a
 * block, backward ones end a loop), monitors, switches, throws, allocations and calls, a call's
 * kind telling how far from the method the called one lies. A jump's image is "pc$target".
 */
public class ByteCodeLexer implements DGOpcodes, ByteCodeParserConstants
{
	private final Map<String, Object> fDecisionParameters;

	private byte[] fCode = new byte[0];
	private DGConstantPool fConstantPool;
	private String fClassName = "";
	private String fMethodArtifacts = "";
	private Set<String> fUninterestingPrefixes = Collections.emptySet();
	private int fPc;

	/** The first token made for the current method, and the last. */
	private Token fFirstToken;
	private Token fLastToken;

	public ByteCodeLexer(Map<String, Object> decisionParameters)
	{
		fDecisionParameters = decisionParameters;
	}

	/**
	 * Starts over on the bytecode of the given method.
	 */
	public void reinit(DGCode code)
	{
		fCode = code.getCodeBytes();
		fConstantPool = code.getConstantPool();
		fClassName = code.getMethod().getDGClass().getClassName().getPackageAndNameString();
		fMethodArtifacts = LexerUtils.combineMethodArtifacts(fClassName, code.getMethod().getMethodName().getNameString(),
				code.getMethod().getTypeDescriptor());
		fUninterestingPrefixes = getUninterestingPrefixes();
		fPc = 0;
		fFirstToken = null;
		fLastToken = null;
	}

	private static Set<String> getUninterestingPrefixes()
	{
		StringSetConfigurationProperty property = IntelligentInstrumentationConfig.INSTANCE.getUninterestingPrefixes();
		Object value = property == null ? null : property.getValue();
		return value instanceof Set ? (Set<String>) value : Collections.<String>emptySet();
	}

	/**
	 * @return the next token, an EOF token at the end of the code
	 */
	public Token getNextToken()
	{
		while (fPc < fCode.length)
		{
			int pc = fPc;
			int opcode = fCode[pc] & 0xFF;
			fPc += DGCode.instructionLength(fCode, pc);
			Token token = tokenFor(opcode, pc);
			if (token != null)
			{
				return link(token);
			}
		}
		return Token.newToken(EOF, tokenImage[EOF]);
	}

	private Token link(Token token)
	{
		if (fFirstToken == null)
		{
			fFirstToken = token;
		}
		else
		{
			fLastToken.next = token;
		}
		fLastToken = token;
		return token;
	}

	private Token tokenFor(int opcode, int pc)
	{
		if ((opcode >= op_ifeq && opcode <= op_if_acmpne) || opcode == op_ifnull || opcode == op_ifnonnull)
		{
			int target = pc + s2(pc + 1);
			return jumpToken(target > pc ? IF : BACK_IF, pc, target);
		}
		if (opcode == op_goto || opcode == op_goto_w)
		{
			int target = pc + (opcode == op_goto ? s2(pc + 1) : s4(pc + 1));
			return jumpToken(target > pc ? GOTO : BACK_GOTO, pc, target);
		}
		switch (opcode)
		{
			case op_monitorenter:
				return Token.newToken(MONITORENTER, Integer.toString(pc));
			case op_monitorexit:
				return Token.newToken(MONITOREXIT, Integer.toString(pc));
			case op_tableswitch:
			case op_lookupswitch:
				return Token.newToken(SWITCH, Integer.toString(pc));
			case op_athrow:
				return Token.newToken(THROW, Integer.toString(pc));
			case op_new:
			case op_newarray:
			case op_anewarray:
			case op_multianewarray:
				return Token.newToken(NEW, Integer.toString(pc));
			case op_invokevirtual:
			case op_invokespecial:
			case op_invokestatic:
			case op_invokeinterface:
				return callToken(pc);
			default:
				return null;
		}
	}

	private static Token jumpToken(int kind, int pc, int target)
	{
		return Token.newToken(kind, LexerUtils.getBranchImage(pc, target));
	}

	private Token callToken(int pc)
	{
		DGConstant constant = fConstantPool.getConstant(((fCode[pc + 1] & 0xFF) << 8) | (fCode[pc + 2] & 0xFF));
		if (!(constant instanceof DGFieldMethodRefConstant))
		{
			return null;
		}
		DGFieldMethodRefConstant ref = (DGFieldMethodRefConstant) constant;
		String called = LexerUtils.combineMethodArtifacts(ref.getClassName(), ref.getName(), ref.getType());
		return Token.newToken(LexerUtils.getMethodCallKind(fMethodArtifacts, called, fUninterestingPrefixes), called);
	}

	private int s2(int at)
	{
		return (short) (((fCode[at] & 0xFF) << 8) | (fCode[at + 1] & 0xFF));
	}

	private int s4(int at)
	{
		return ((fCode[at] & 0xFF) << 24) | ((fCode[at + 1] & 0xFF) << 16) | ((fCode[at + 2] & 0xFF) << 8) | (fCode[at + 3] & 0xFF);
	}

	/**
	 * @return the pc of a jump token
	 */
	public int getLine(Token token)
	{
		return Integer.parseInt(token.image.substring(0, token.image.indexOf('$')));
	}

	/**
	 * @return the jump target of a jump token
	 */
	public int getJumpTarget(Token token)
	{
		return Integer.parseInt(token.image.substring(token.image.indexOf('$') + 1));
	}

	/**
	 * @return the tokens made so far for the current method, as "NAME:image" each
	 */
	public String getTokenStream()
	{
		StringBuffer buffer = new StringBuffer(" ");
		LexerUtils.genTokenNameAndImageStream(fFirstToken, buffer);
		return buffer.toString();
	}

	/**
	 * @return the current method as "class.method(descriptor)"
	 */
	public String getMethodArtifacts()
	{
		return fMethodArtifacts;
	}

	/**
	 * @return the map of decision parameters shared with the parser
	 */
	public Map<String, Object> getDecisionParameters()
	{
		return fDecisionParameters;
	}
}
