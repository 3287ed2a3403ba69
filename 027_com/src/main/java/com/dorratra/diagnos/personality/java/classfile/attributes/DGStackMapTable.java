package com.dorratra.diagnos.personality.java.classfile.attributes;

import com.dorratra.diagnos.cmp.classfile.DGClassModificationException;
import com.dorratra.diagnos.personality.java.classfile.DGMethod;
import com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe.DGAppendFrame;
import com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe.DGChopFrame;
import com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe.DGFullFrame;
import com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe.DGObjectVariableInfo;
import com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe.DGSameFrame;
import com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe.DGSameFrameExtended;
import com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe.DGSameLocalsOneStackItemFrame;
import com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe.DGSameLocalsOneStackItemFrameExtended;
import com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe.DGStackMapFrame;
import com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe.DGVerificationTypeInfo;
import com.dorratra.diagnos.personality.java.classfile.attributes.stackmapframe.DGVerificationTypeInfoArray;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGByteCode;
import com.dorratra.diagnos.personality.java.classfile.bytecode.DGLocalVar;
import com.dorratra.diagnos.personality.java.classfile.constants.DGConstantPool;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.java.ClassFileFieldDescriptor;
import com.dorratra.util.classfile.java.ClassFileMethodDescriptor;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Class DGStackMapTable - a java class file attribute.
 * DGStackMapTable manages a List of DGStackMapFrames and adds frames as needed to the list.
 * This class adds frames for the bytecode and updates offsets as appropriate.
 */
public class DGStackMapTable extends DGAttribute
{
    public static final String kStackMapTableName = "StackMapTable";
    /**
     * StackMapTable applies from class file version 50 onward.
     */
    public static final int kJavaVersionRequired = 50;
    public static final String kThisVariableDescriptor = "T";

    private static final String kStackMapTableException = "Unable to build consistent Stack Map Table";
    private int fSize; //internal value to size written.
    /**
     * Null until the frames have been converted to full frames.
     */
    DGStackMapFrame fInitialFrame;
    private List fFrames;
	
    public DGStackMapTable(DGConstantPool constantPool) 
	throws DGClassModificationException
    {
	super(constantPool.addUtfIfNecessary(kStackMapTableName), kStackMapTableName, new byte[0]);
	fInitialFrame = null;
	fFrames = new ArrayList(0);
	fSize = size();
    }

    /**
     * Constructor for DGStackMapTable
     * Reads the frame list from the imported attribute bytes.
     * @throws IOException
     */
    public DGStackMapTable(DGConstantPool constantPool, int fCPI_name, String sName, byte[] importedBytes) throws IOException
    {
	super(fCPI_name, sName, importedBytes);
	int offset = -1;
	DataInputStream in = new DataInputStream(new ByteArrayInputStream(importedBytes));
	int numberOfEntries = in.readUnsignedShort();
	fFrames = new ArrayList(numberOfEntries);
	for (int i = 0; i < numberOfEntries; i++)
	{
	    int frameType = in.readUnsignedByte();
	    // Frame type ranges follow the class file format: 0-63 same_frame, 64-127
	    // same_locals_1_stack_item, 247 extended, 248-250 chop, 251 same_frame_extended, 252-254
	    // append, 255 full_frame.
	    if (frameType <= 63)
			fFrames.add(new DGSameFrame(in, frameType, offset));
	    else if (frameType <= 127)
			fFrames.add(new DGSameLocalsOneStackItemFrame(in, frameType, offset));
	    else if (frameType == 247)
			fFrames.add(new DGSameLocalsOneStackItemFrameExtended(in, frameType, offset));
	    else if (frameType >= 248 && frameType <= 250)
			fFrames.add(new DGChopFrame(in, frameType, offset));
	    else if (frameType == 251)
			fFrames.add(new DGSameFrameExtended(in, frameType, offset));
	    else if (frameType >= 252 && frameType <= 254)
			fFrames.add(new DGAppendFrame(in, frameType, offset));
	    else if (frameType == 255)
			fFrames.add(new DGFullFrame(in, frameType, offset));	    
		// Each frame computes its absolute offset from the previous one, so the offset is threaded
		// through in file order.
		offset = ((DGStackMapFrame)fFrames.get(i)).getOffset();
	}
	fInitialFrame = null;
	fSize = size();
    }
    
    public String toString()
    {
    	StringBuilder result = new StringBuilder("[");
    	if (fInitialFrame != null)
    		result.append("Init(").append(fInitialFrame).append(") ");
    	for(int i = 0; i < fFrames.size(); i++) {
    		if (i != 0) result.append(", ");
    		result.append(fFrames.get(i));
    	}
    	result.append("]");
    	return result.toString();
    }
    
    void debug_showMap(PrintWriter output)
    {
    	output.println(new StringBuilder("StackFrameMap=").append(this).toString());
    }
    
    public int size() {
		// Two bytes for number_of_entries, plus each frame's own size; the 6-byte attribute header
		// is not counted.
		int len = 2;
		for (int i = 0; i < fFrames.size(); i++)
		{
	    	DGStackMapFrame frame = (DGStackMapFrame)fFrames.get(i);    
			len += frame.size();
		}
		return len;
    }

	/**
	 * Returns the growth since the last call, so callers can adjust the enclosing Code attribute
	 * length by that amount.
	 */
	private int updateSize()
	{
		int newSize = size();
		int diff = newSize - fSize;
		fSize = newSize;
		return diff;		
	}

    public void writeContent(DataOutputStream out) throws IOException {
		out.writeShort(fFrames.size());
		for (int i = 0; i < fFrames.size(); i++)
		{
	    	DGStackMapFrame frame = (DGStackMapFrame)fFrames.get(i);    
	    	frame.write(out);
		}
    }
    
    public void write(DataOutputStream out) throws IOException {
		// The attribute_length written next excludes this 2-byte name index and the 4-byte length
		// itself.
		out.writeShort(fCPI_name);
		//Write the size of the attribute.
		out.writeInt(size());
		writeContent(out);
    }
    
	private void recalculateAllOffsetsFromNewDelta()
	{
		int offset = -1;
		for (int i = 0; i < fFrames.size(); i++)
		{
			DGStackMapFrame frame = (DGStackMapFrame)fFrames.get(i);
			offset = frame.updateOffset(offset);
		}
	}

    /**
     * Insert code size for the instruction at pc. 
     * The code length is added to the offset delta of the first frame after pc,
     * and the type offsets of all frames in the list are updated.
     * @param pc The insert position
     * @param codeLength The number of bytes inserted (may be less than zero)
     * @param startOfBasicBlock true if a frame at pc itself stays in place
     * @return delta size of Attribute
     */
    public int insertCode(int pc, int codeLength, boolean startOfBasicBlock)
    {
		int i;
		for (i = 0; i < fFrames.size(); i++)
		{
	    	DGStackMapFrame frame = (DGStackMapFrame) fFrames.get(i);
	    	boolean isFrameAfterPC;
	    	// When pc starts a basic block, a frame at exactly pc stays put and the inserted code
	    	// lands ahead of it; otherwise that frame moves with the code that follows.
	    	if (startOfBasicBlock)
	    		isFrameAfterPC = (frame.getOffset() > pc);
	    	else 
	    		isFrameAfterPC = (frame.getOffset() >= pc);
	    	if (isFrameAfterPC) {
	    		//Sameframe will need to grow by codeLength here
	    		fFrames.set(i, frame.addToOffsetDelta(codeLength));
	    		//Offsets need to change after the codeLength inserted from here on
	    		//Note!! OffsetDelta int values are either greater than zero,
	    		//		 or the frame is at the beginning of the StackMap offset list.  
	    		recalculateAllOffsetsFromNewDelta();
	    		break;
	    	}
		}
		//Locals might change for frames after pc also!!
		for (i = 0; i < fFrames.size(); i++)
		{
	    	DGStackMapFrame frame = (DGStackMapFrame) fFrames.get(i);
	    	frame.updateTypeOffsets(pc, codeLength);
		}

		return updateSize();
    }
    

    /**
     * Method addSameFrame
     * If a new frame needs to be added, then it is inserted into the chain of frame offsets in order of address.
     * Any next frames are affected by having their addresses and offsets (relative) changed.
     * This method is used when a frame needs to be added at a jump location. 
     * @param pc
     * @return delta size of Attribute
     * @throws DGClassModificationException
     */
    public int addSameFrame(int pc) throws DGClassModificationException
    {
		if (fFrames.size() == 0 || pc < ((DGStackMapFrame) fFrames.get(0)).getOffset()) {
	    	return addSameFrameAsFirst(pc);
		}
		else if (pc > ((DGStackMapFrame)fFrames.get(fFrames.size() - 1)).getOffset()) {
	    	return addSameFrameAsLast(pc);
		}
		for (int index = 0; index < fFrames.size(); index++) {
	    	DGStackMapFrame frame = (DGStackMapFrame)fFrames.get(index);
	
	    	//Look for the last frame before pc.
	    	if (pc > frame.getOffset()
	    		&& (index + 1 >= fFrames.size() || pc < ((DGStackMapFrame) fFrames.get(index + 1)).getOffset()))
	    	{
	    		int prevOffset = frame.getOffset();
	    		// A non-first frame's offset is the previous offset plus offset_delta plus 1. With
	    		// the previous frame at 10 and pc 15, delta is 4; a next frame at 20 then gets 20
	    		// - 15 - 1 = 4.
	    		int delta = pc - prevOffset - 1;
	    		//Put new frame after this frame.
	    		if (delta < 0 || index >= fFrames.size() - 1) {
	    			throw new DGClassModificationException(kStackMapTableException, new SimpleLocalizableMessage(kStackMapTableException));
	    		}
	
	    		DGStackMapFrame nextFrame = (DGStackMapFrame) fFrames.get(index + 1);
	    		// Deltas up to 63 fit in the same_frame type byte itself; larger ones need
	    		// same_frame_extended with an explicit u2 delta.
	    		if (delta <= 63)
	    			fFrames.add(index + 1, new DGSameFrame(prevOffset, delta));
	    		else
	    			fFrames.add(index + 1, new DGSameFrameExtended(prevOffset, delta));
	    		
	    		// The next frame's delta must be re-based on pc after the insertion, or its
	    		// absolute offset would move by delta + 1.
	    		int nextOffset = nextFrame.getOffset();
	    		int nextDelta = nextOffset - pc - 1;
	    		nextFrame.setOffsetDelta(nextDelta);
	    		nextFrame.updateOffset(pc);
	    		return updateSize();
	    	}
		}
		// Reached when no frame precedes pc, for example when pc equals the first frame's offset,
		// or when a frame already exists at pc.
		throw new DGClassModificationException(kStackMapTableException, new SimpleLocalizableMessage(kStackMapTableException));
    }

    public int addSameFrameAsFirst(int pc) throws DGClassModificationException
    {
    	int nextOffset = 0;
    	int nextDelta = 0;
    	// The first frame has no predecessor, so its offset_delta equals its offset with no minus
    	// one.
    	int delta = pc; //first frame offset_delta is equal to pc.
    	DGStackMapFrame nextFrame = null;
		if (fFrames.size() != 0) {
			nextFrame = (DGStackMapFrame) fFrames.get(0);
			nextOffset = nextFrame.getOffset();
			nextDelta = nextOffset - pc - 1;
			// The new first frame must lie strictly before the old first frame, or the old frame's
			// delta would be negative.
			if (nextDelta < 0) 
				throw new DGClassModificationException(kStackMapTableException, new SimpleLocalizableMessage(kStackMapTableException));
		}
		//Put new frame at beginning of list.
    	if (delta <= 63)
    		fFrames.add(0, new DGSameFrame(-1, delta));
    	else
    		fFrames.add(0, new DGSameFrameExtended(-1, delta));

    	if (nextFrame != null) {
    		nextFrame.setOffsetDelta(nextDelta);
    		nextFrame.updateOffset(pc);
    	}
    		
		return updateSize();
    }


    public int addSameFrameAsLast(int pc) throws DGClassModificationException
    {
    	int prevoffset;
    	int delta;
		if (fFrames.size() == 0) {
			prevoffset = -1;
			delta = pc; //first frame offset_delta is equal to pc.
		}
		else {
			prevoffset = ((DGStackMapFrame)fFrames.get(fFrames.size() - 1)).getOffset();	
			delta = pc - prevoffset - 1;
			if (delta < 0) throw new DGClassModificationException(kStackMapTableException, new SimpleLocalizableMessage(kStackMapTableException));
		}
    		
		//Put new frame at end of list.
    	if (delta <= 63)
    		fFrames.add(new DGSameFrame(prevoffset, delta));
    	else
    		fFrames.add(new DGSameFrameExtended(prevoffset, delta));
		return updateSize();
    }
    
    
    public int addInitialFrame(int pc, DGMethod method)
    {
    	int prevoffset;
    	int delta;
		if (fFrames.size() == 0) {
			prevoffset = -1;
			delta = pc; //first frame offset_delta is equal to pc.
		}
		else {
			prevoffset = ((DGStackMapFrame)fFrames.get(fFrames.size() - 1)).getOffset();
			//new delta = new pc - prevoffset - 1
			delta = pc - prevoffset - 1;
			// Returns 0 and adds nothing when pc is not past the last frame, where the other add
			// methods throw.
			if (delta < 0) 
				return 0;
		}

		DGStackMapFrame frame = createInitialFrame(method, false);
		frame.updateOffset(prevoffset); //offsetDelta before = 0, a back door into setOffset.
		frame.addToOffsetDelta(delta);
		fFrames.add(frame);
		return updateSize();
    }

    public int addCatchClauseFrameForSuper(int pc, DGMethod method) throws DGClassModificationException
    {
    	return addFrameForSuper(pc, method, true);
    }
    public int addFrameForSuperJump(int pc, DGMethod method) throws DGClassModificationException
    {
    	return addFrameForSuper(pc, method, false);
    }

    private int addFrameForSuper(int pc, DGMethod method, boolean isCatchClause) throws DGClassModificationException
    {
    	DGStackMapFrame iFrame;
		if (fFrames.size() == 0)
    		iFrame = null;
    	else
    		iFrame = (DGStackMapFrame) fFrames.get(0);
		if (iFrame == null || pc < iFrame.getOffset())
	    	return addFrameForSuperAsFirst(pc, method, isCatchClause);
		else if (pc > ((DGStackMapFrame)fFrames.get(fFrames.size() - 1)).getOffset())
	    	return addFrameForSuperAsLast(pc, method, isCatchClause);
		
		//Otherwise put it somewhere between two existing frames.
    	DGStackMapFrame prevFrame = iFrame;
		// The loop starts at 1 because the first frame is already prevFrame. The first frame at or
		// after pc becomes nextFrame, and the new frame is inserted in its place.
		for (int index = 1; index < fFrames.size(); index++) {
	    	DGStackMapFrame frame = (DGStackMapFrame)fFrames.get(index);
	    	if (pc > frame.getOffset()) {
	    		prevFrame = frame; //We are looking for latest frame < pc 
	    		continue;
	    	}

	    	int prevOffset = prevFrame.getOffset();
	    	int delta = pc - prevOffset - 1;
	    	//Put new frame after prevFrame.
	    	if (delta < 0 || index > fFrames.size() - 1 || pc == frame.getOffset()) {
	    		throw new DGClassModificationException(kStackMapTableException, new SimpleLocalizableMessage(kStackMapTableException));
	    	}

	    	DGStackMapFrame nextFrame = (DGStackMapFrame) fFrames.get(index);
	    	DGStackMapFrame newframe = createFullFrameWithLocals(method, false, isCatchClause);
	    	newframe.updateOffset(prevOffset); //offsetDelta before = 0, a back door into setOffset.
	    	newframe.addToOffsetDelta(delta);
	    	fFrames.add(index, newframe);
	    	int nextOffset = nextFrame.getOffset();
	    	int nextDelta = nextOffset - pc - 1;
	    	nextFrame.setOffsetDelta(nextDelta);
	    	nextFrame.updateOffset(pc);
	    	return updateSize();
		}
		throw new DGClassModificationException(kStackMapTableException, new SimpleLocalizableMessage(kStackMapTableException));
    }

    private int addFrameForSuperAsFirst(int pc, DGMethod method, boolean isCatchClause) throws DGClassModificationException
    {
    	int nextOffset = 0;
    	int nextDelta = 0;
    	int delta = pc; //first frame offset_delta is equal to pc.
    	DGStackMapFrame nextFrame = null;
		if (fFrames.size() != 0) {
			nextFrame = (DGStackMapFrame) fFrames.get(0);
			nextOffset = nextFrame.getOffset();
			nextDelta = nextOffset - pc - 1;
			if (nextDelta < 0) 
				throw new DGClassModificationException(kStackMapTableException, new SimpleLocalizableMessage(kStackMapTableException));
		}
		//Put new frame at beginning of list before nextFrame.
    	DGStackMapFrame newframe = createFullFrameWithLocals(method, false, isCatchClause);
    	newframe.updateOffset(-1); //offsetDelta before = 0, a back door into setOffset.
    	newframe.addToOffsetDelta(delta);
    	fFrames.add(0, newframe);
    	if (nextFrame != null) {
    		nextFrame.setOffsetDelta(nextDelta);
    		nextFrame.updateOffset(pc);
    	}
    		
		return updateSize();
    }

    private int addFrameForSuperAsLast(int pc, DGMethod method, boolean isCatchClause) throws DGClassModificationException
    {
    	int prevoffset;
    	int delta;
		if (fFrames.size() == 0) {
			prevoffset = -1;
			delta = pc; //first frame offset_delta is equal to pc.
		}
		else {
			//Put new frame at end of list.
			prevoffset = ((DGStackMapFrame)fFrames.get(fFrames.size() - 1)).getOffset();	
			delta = pc - prevoffset - 1;
			if (delta < 0) 
				throw new DGClassModificationException(kStackMapTableException, new SimpleLocalizableMessage(kStackMapTableException));
		}
    		
    	DGStackMapFrame newframe = createFullFrameWithLocals(method, false, isCatchClause);
    	// The new frame is based on the last frame's offset before its delta is added.
    	newframe.updateOffset(prevoffset); //offsetDelta before = 0, a back door into setOffset.
    	newframe.addToOffsetDelta(delta);

    	fFrames.add(newframe);
		return updateSize();
    }

    private DGFullFrame createFullFrameWithLocals(DGMethod method, boolean uninitializedThis, boolean isCatchClause) throws DGClassModificationException
    {
		DGFullFrame newframe;
		if (isCatchClause)
			newframe = createFrameForCatchWithLocals(method, uninitializedThis);
		else
	    	newframe = createFrameForSuperJumpWithLocals(method);
		return newframe;
    }

    private DGFullFrame createFrameForCatchWithLocals(DGMethod method, boolean uninitializedThis) throws DGClassModificationException
    {
    	DGFullFrame initialFrame = createInitialFrame(method, true, true);
    	
    	// The Throwable class reference is added to the constant pool only if it is not already
    	// present.
    	int cpiThrowable = method.getConstantPool().addClassReferenceIfNecessary("java.lang.Throwable");
    	DGVerificationTypeInfo throwableTypeInfo = new DGObjectVariableInfo(cpiThrowable);
    	// An exception handler is entered with just the thrown object on the stack, so the frame
    	// pairs the method's entry locals with one java.lang.Throwable stack item.
    	DGStackMapFrame sameLocals = new DGSameLocalsOneStackItemFrameExtended(0, 0, throwableTypeInfo);
		DGFullFrame newframe = new DGFullFrame(initialFrame, sameLocals);
		
		// Outside the uninitialized-this case every local becomes tag 0 (Top), so the handler
		// frame asserts no local types.
		if (! uninitializedThis) {
        	//Mark every local with type tag 0
			DGVerificationTypeInfoArray array = newframe.getLocals();
			for (int i = 0; i < array.size(); i++)
				array.setTypeInfo(i, (byte) 0, 0);
		}
		return newframe;
    }

    private DGFullFrame createFrameForSuperJumpWithLocals(DGMethod method)
    {
    	DGFullFrame initialFrame = createInitialFrame(method, false);
    	DGSameFrame sameLocals = new DGSameFrame(0, 0);
		return new DGFullFrame(initialFrame, sameLocals);
    }

    
    public int addCatchClauseFrame(int pc, DGMethod method, boolean uninitializedThis) throws DGClassModificationException
    {
    	int prevoffset;
    	int delta;
		if (fFrames.size() == 0) {
			prevoffset = -1;
			delta = pc; //first frame offset_delta is equal to pc.
		}
		else {
			prevoffset = ((DGStackMapFrame)fFrames.get(fFrames.size() - 1)).getOffset();
			//new delta = new pc - prevoffset - 1
			delta = pc - prevoffset - 1;
			// As in addInitialFrame, a pc not past the last frame is ignored without error.
			if (delta < 0) 
				return 0;
		}

		DGFullFrame frame = createFrameForCatchWithLocals(method, uninitializedThis);
		frame.updateOffset(prevoffset); //offsetDelta before = 0, a back door into setOffset.
		frame.addToOffsetDelta(delta);
		fFrames.add(frame);
		return updateSize();
    }

    
	private DGFullFrame createInitialFrame(DGMethod method, boolean uninitializedThis, boolean shouldUseBogus)
	{
		int prevoffset = -1;
		int delta = 0;
    	int numthis = 0;
    	int numargs = 0;
    	int numlocals = 0;
    	int numstack = 0;
		// Instance methods hold 'this' in local slot 0; static methods and the class initializer
		// do not.
		if (! (method.isClassConstructor() || method.isStatic())) {
			//Instance methods have 'this' in local slot 0.
			numthis = 1;
		}
	
		ClassFileMethodDescriptor descriptor = null;
		try {
	    	descriptor = new ClassFileMethodDescriptor(method.getTypeDescriptor());
		}
		catch (InvalidMethodDescriptorException e) {
	    	Assertion.wilyAssert(false);
		}
		numargs = descriptor.getArgumentCount();
		// Each argument takes one verification entry even when it is a long or double, because a
		// StackMapTable entry for those types stands for both slots.
		numlocals = numthis + numargs;
		DGVerificationTypeInfoArray locals = new DGVerificationTypeInfoArray(numlocals);
		if (numthis > 0) {
	    	// Before the super constructor call, 'this' in a constructor has type tag 6
	    	// (UninitializedThis) in the JVM type tags. The bogus variant uses tag 0 (Top) in its
	    	// place.
	    	if (method.isInstanceConstructor() && uninitializedThis) {
	    		if (shouldUseBogus) {
	    	    	locals.setTypeInfo(0, (byte) 0, 0);
	    		}
	    		else {
			    	locals.setTypeInfo(0, (byte) 6, 0);
	    		}
        	}
        	else {
		    	int cpiClass = method.getDGClass().getClassCPI();
		    	// After initialization 'this' is tag 7 (Object), referring to the class's own
		    	// constant pool entry.
		    	locals.setTypeInfo(0, (byte) 7, cpiClass);
        	}
		}
		for (int i = 0; i < descriptor.getArgumentCount(); i++)
		{
	    	ClassFileFieldDescriptor argType = descriptor.getArgumentAt(i);
	    	locals.setTypeInfo(i + numthis, DGVerificationTypeInfo.getTypeInfo(argType), DGVerificationTypeInfo.getTypeArg(argType, method.getConstantPool()));
		}
	    // The stack is always empty at method entry.
	    DGVerificationTypeInfoArray stack = new DGVerificationTypeInfoArray(numstack);
	    return new DGFullFrame(prevoffset, delta, numlocals, locals, numstack, stack);
	}
    
	private DGFullFrame createInitialFrame(DGMethod method, boolean uninitializedThis)
	{
		return createInitialFrame(method, uninitializedThis, false);
	}

	public void convertAllToFullFrameAfterPC(DGMethod method, int pc)
    {
		// A non-null fInitialFrame marks the frames as already converted, so
		// addLocalObjectReference and addLocalThisReference skip conversion.
		fInitialFrame = createInitialFrame(method, false);
		DGFullFrame prevFullFrame = (DGFullFrame) fInitialFrame;
		DGStackMapFrame prevFrame = prevFullFrame;

		for (int i = 0; i < fFrames.size(); i++)
		{
	    	DGStackMapFrame frame = (DGStackMapFrame) fFrames.get(i);
	    	boolean doConvert = false; //true if we should convert this frame to a DGFullFrame.
	    	// Append and chop frames describe locals relative to their predecessor, so they are
	    	// always expanded. Otherwise that relation would break once frames around them change.
	    	if (frame instanceof DGAppendFrame || frame instanceof DGChopFrame)
	    		doConvert = true;
	    	if (frame.getOffset() > pc && ! (frame instanceof DGFullFrame)) 
	    		doConvert = true;
	    	if (doConvert) {
	    		// prevFullFrame is the last full frame seen and prevFrame the immediate
	    		// predecessor; together they let the new full frame rebuild the complete locals.
	    		frame = new DGFullFrame(prevFullFrame, prevFrame, frame);
	    		// The full frame keeps the offset of the frame it replaces.
	    		frame.updateOffset(i == 0 ? -1 : ((DGStackMapFrame) fFrames.get(i - 1)).getOffset());
	    		fFrames.set(i, frame);
	    	}
	    	prevFrame = frame;
	    	if (prevFrame instanceof DGFullFrame) 
	    		prevFullFrame = (DGFullFrame) prevFrame;
		}
    }
    
	
    private void convertToFullFrameAfterPC(DGMethod method, int pc, int afterSuper)
    {
    	boolean uninitializedThis = false;
		// 'this' is taken as uninitialized only when the super call lies beyond pc and the first
		// frame is a compressed one before that call.
		if (afterSuper > 0 && afterSuper > pc) {
	    	DGStackMapFrame topFrame = (DGStackMapFrame) fFrames.get(0);
	    	if (! (topFrame instanceof DGFullFrame) && topFrame.getOffset() < afterSuper)
	    		uninitializedThis = true;
		}
		fInitialFrame = createInitialFrame(method, uninitializedThis);
		DGFullFrame prevFullFrame = (DGFullFrame) fInitialFrame;
		DGStackMapFrame prevFrame = prevFullFrame;

		boolean firstAfterPCFound = false;
		for (int i = 0; i < fFrames.size(); i++)
		{
	    	DGStackMapFrame frame = (DGStackMapFrame) fFrames.get(i);
	    	boolean doConvert = false; //true if we should convert this frame to a DGFullFrame.
	    	if (frame instanceof DGAppendFrame || frame instanceof DGChopFrame)
	    		doConvert = true;
	    	// Besides append and chop frames, only the first frame after pc is expanded here.
	    	if (frame.getOffset() > pc && ! firstAfterPCFound) {
	    		firstAfterPCFound = true;
	    		if (! (frame instanceof DGFullFrame)) 
	    			doConvert = true;
	    	}
	    	if (doConvert) {
	    		frame = new DGFullFrame(prevFullFrame, prevFrame, frame);
	    		// The full frame keeps the offset of the frame it replaces.
	    		frame.updateOffset(i == 0 ? -1 : ((DGStackMapFrame) fFrames.get(i - 1)).getOffset());
	    		fFrames.set(i, frame);
	    	}
	    	prevFrame = frame;
	    	if (prevFrame instanceof DGFullFrame) 
	    		prevFullFrame = (DGFullFrame) prevFrame;
		}
    }

    
    /**
     * Adds the local variables introduced by the inserted code to all full frames after their first store.
     * @return delta size of Attribute
     */
    public int addLocalVariables(int pc, int afterSuper, DGByteCode code, DGMethod method) throws DGClassModificationException
    {
    	int addedSize = 0;
    	List localsAdded = code.getLocalVariables();
    	if (localsAdded != null && localsAdded.size() > 0) {
    		for (int i = 0; i < localsAdded.size(); i++) {
    			DGLocalVar var = (DGLocalVar)localsAdded.get(i);
    			String descriptor = var.getDescriptor();
    			// Class descriptors have the form "Lname;", so the outer characters are stripped.
    			// For example "Ljava/lang/String;" becomes "java/lang/String".
    			if (descriptor.startsWith("L")) {
    				// A local is typed only from its first store onward, so only frames after that
    				// pc receive it.
    				addedSize += addLocalObjectReference(pc + var.getRelativePCofFirstStore(), var.getSlot(),
    										 method.getConstantPool().addClassReferenceIfNecessary(descriptor.substring(1, descriptor.length() - 1)),
    										 method, afterSuper);
    			}
    			else if (descriptor.equals(kThisVariableDescriptor))
    				addedSize += addLocalThisReference(pc + var.getRelativePCofFirstStore(), var.getSlot(), method, afterSuper);
    			else
    				Assertion.wilyAssert(false, "StackMap: Unexpected local variable type");
    		}
    	}
    	return addedSize;
    }
    
    public int addLocalObjectReference(int pc, int slot, int pciObject, DGMethod method, int afterSuper)
    {
    	// Conversion happens once per table; later calls reuse fInitialFrame.
    	if (fInitialFrame == null)
    		convertToFullFrameAfterPC(method, pc, afterSuper);
    	
    	for (int i = 0; i < fFrames.size(); i++)
    	{
    		DGStackMapFrame frame = (DGStackMapFrame)fFrames.get(i);
    		// Only full frames after pc get the new local.
    		if (frame.getOffset() > pc) {
    			if (frame instanceof DGFullFrame) {
    				DGFullFrame full = (DGFullFrame) frame;
    				full.addLocalObjectReferenceVariable(slot, pciObject);
    			}
    		}
    	}
    	return updateSize();
    }

    public int addLocalThisReference(int pc, int slot, DGMethod method, int afterSuper)
    {
    	if (fInitialFrame == null)
    		convertToFullFrameAfterPC(method, pc, afterSuper);

    	for (int i = 0; i < fFrames.size(); i++)
    	{
    		DGStackMapFrame frame = (DGStackMapFrame)fFrames.get(i);
    		if (frame.getOffset() > pc) {
    			if (frame instanceof DGFullFrame) {
    				DGFullFrame full = (DGFullFrame) frame;
    				// The initial frame supplies the type that 'this' has at method entry.
    				full.addLocalThisVariable(slot, fInitialFrame);
    			}
    		}
    	}
    	return updateSize();
    }

    
    /**
     * Appends a full frame at pc that copies the locals and stack of the full frame at handlerOffset.
     * @param pc
     * @param method
     * @param handlerOffset
     * @param frameConversion
     * @return delta size of Attribute
     */
    public int addStackMapFrame(int pc, DGMethod method, int handlerOffset, boolean frameConversion) throws DGClassModificationException
    {
    	int prevoffset;
    	int delta;
		if (fFrames.size() == 0) {
			prevoffset = -1;
			delta = pc; //first frame offset_delta is equal to pc.
		}
		else {
			prevoffset = ((DGStackMapFrame)fFrames.get(fFrames.size() - 1)).getOffset();
			//new delta = new pc - prevoffset - 1
			delta = pc - prevoffset - 1;
			// As in addInitialFrame, a pc not past the last frame is ignored without error.
			if (delta < 0) 
				return 0;
		}
		
		if (frameConversion)
			convertAllToFullFrameAfterPC(method, handlerOffset - 1);
			
		DGStackMapFrame frame = getStackFrame(handlerOffset);
		DGFullFrame fullframe = null;
		// When the handler frame is not a full frame nothing is appended, and the size delta stays
		// 0.
		if (frame instanceof DGFullFrame) {
			fullframe = createFullFrame(prevoffset, delta, ((DGFullFrame)frame).getLocals(), ((DGFullFrame)frame).getStack()); 
			fFrames.add(fullframe);
		}
		return updateSize();
    }

    /**
     * When no frame matches, the last frame in the list is returned, or null when the list is
     * empty.
     */
    DGStackMapFrame getStackFrame(int offset)
    {
    	DGStackMapFrame frame = null;
		for (int i = 0; i < fFrames.size(); i++)
		{
	    	frame = (DGStackMapFrame)fFrames.get(i);
	    	if (frame.getOffset() == offset)
	    		break;
		}
		return frame;
    }
    
    private DGFullFrame createFullFrame(int prevoffset, int delta, DGVerificationTypeInfoArray locals, DGVerificationTypeInfoArray stack)
    {
		int numlocals = locals.getNumElements();
		int numstack = stack.getNumElements();
		return new DGFullFrame(prevoffset, delta, numlocals, locals, numstack, stack);
    }
    
}
