package com.dorratra.introscope.probebuilder.scoring;

import java.util.Stack;

public class MethodScoreCalculator {

    private static final int kGotoOperandsOffset = 3;

    private enum BlockType {
        TYPE1, TYPE2, SYNCHRONIZED
    };

    private Stack<BlockInfo> blockStack = new Stack<>();
    private int currentSum;

    /**
     * Increments the stack top value by 'value' as well as class-level current sum value. 
     * 
     * @param value amount to add
     */
    public void increment(int value) {
        // currentSum grows even when no block is open.
        currentSum += value;
        incrementStackTop(value);
    }

    private void incrementStackTop(int value) {
        if (!blockStack.isEmpty()) {
            BlockInfo info = blockStack.peek();
            info.sum += value;
        }
    }

    public int getCurrentSum() {
        return currentSum;
    }

    public void handleIfBlockStart(int lineNumber, int jumpTarget) {
        blockStack.push(new BlockInfo(BlockType.TYPE1, lineNumber, jumpTarget));
    }

    public void handleBckGoto(int lineNumber, int jumpTarget, int factor) {
        Stack<BlockInfo> tempStack = new Stack<>();
        boolean restore = true;
        while (!blockStack.isEmpty()) {
            BlockInfo current = blockStack.pop();
            tempStack.push(current);
            // The matched block and every block above it are removed together, and all their sums
            // are pooled.
            if (!matchesType1LoopEnd(current, lineNumber, jumpTarget)) {
                continue;
            }

            int intermediateBlockSums = aggregateTempStackBlockSums(tempStack);
            // add current block score contribution
            currentSum += intermediateBlockSums * (factor - 1);
            // intermediate block sum is added to the new top
            updateTopWithIntermediateBlockSum(blockStack, intermediateBlockSums, factor);
            restore = false;
            break;
        }

        // No matching block was found, so the popped blocks are pushed back from tempStack, which
        // restores their original order.
        if (restore) {
            while (!tempStack.isEmpty()) {
                blockStack.push(tempStack.pop());
            }
        }
    }

    /**
     * 1. block is TYPE1
     * 2. block's jump target is the instruction right after this goto
     */
    private boolean matchesType1LoopEnd(BlockInfo blkEntry, int lineNumber, int jumpTarget) {
        return blkEntry.type == BlockType.TYPE1 && blkEntry.jumpTarget == (lineNumber + kGotoOperandsOffset); // 3 -size
                                                                                                             // of goto
                                                                                                             // instruction
    }

    public void handleGotoBlockStart(int lineNumber, int jumpTarget) {
        blockStack.push(new BlockInfo(BlockType.TYPE2, lineNumber, jumpTarget));
    }

    public void handleBckJumpIf(int lineNumber, int jumpTarget, int factor) {
        Stack<BlockInfo> tempStack = new Stack<>();
        boolean restore = true;
        while (!blockStack.isEmpty()) {
            BlockInfo current = blockStack.pop();
            tempStack.push(current);
            if (!matchesType2LoopEnd(current, lineNumber, jumpTarget)) {
                continue;
            }
            int intermediateBlockSums = aggregateTempStackBlockSums(tempStack);
            // add current block score contribution
            currentSum += intermediateBlockSums * (factor - 1);
            // if block is orphan, push it to stack again.
            if (foundOrphanLoop(current, lineNumber, jumpTarget)) {
                // An orphan block stays on the stack, but its sum is replaced by the multiplied
                // total rather than passed to the parent.
                current.sum = intermediateBlockSums * factor;
                blockStack.push(current);
            }
            // block is normal
            else {
                // intermediate block sum is added to the new top
                updateTopWithIntermediateBlockSum(blockStack, intermediateBlockSums, factor);
            }
            restore = false;
            break;
        }
        if (restore) {
            while (!tempStack.isEmpty()) {
                blockStack.push(tempStack.pop());
            }
        }
    }

    private boolean foundOrphanLoop(BlockInfo blkEntry, int lineNumber, int jumpTarget) {
        return lineNumber < blkEntry.jumpTarget;
    }

    /**
     * 1. block is TYPE2 2. block info line is < jump target
     */
    private boolean matchesType2LoopEnd(BlockInfo blkEntry, int lineNumber, int jumpTarget) {
        // Only the block's own line is compared. The jump's lineNumber does not take part in the
        // match.
        return blkEntry.type == BlockType.TYPE2 && jumpTarget > blkEntry.line;
    }

    /**
     * Pops each block in the stack and calculates the total of their sums
     */
    private int aggregateTempStackBlockSums(Stack<BlockInfo> tempStack) {
        int sum = 0;
        // This drains tempStack, so the restore loop in the callers finds nothing after a match.
        while (!tempStack.isEmpty()) {
            sum += tempStack.pop().sum;
        }
        return sum;
    }

    /**
     * If stack is not empty, updates stack's top's sum with factor multiplied intermediate block sum
     */
    private void updateTopWithIntermediateBlockSum(Stack<BlockInfo> stack, int sum, int factor) {
        if (!stack.isEmpty()) {
            BlockInfo topOfStackOne = stack.peek();
            topOfStackOne.sum += sum * factor;
        }
    }

    private static class BlockInfo {
        BlockType type;
        int line;
        int jumpTarget;
        int sum;

        private BlockInfo(BlockType type, int lineNumber, int jumpT) {
            this.type = type;
            this.line = lineNumber;
            this.jumpTarget = jumpT;
            this.sum = 0;
        }

        @Override
        public String toString() {
            return "BlockInfo [type=" + type + ", line=" + line + ", jumpTarget=" + jumpTarget + ", sum=" + sum + "]";
        }
    }

    public void handleSynStart() {
        blockStack.push(new BlockInfo(BlockType.SYNCHRONIZED, -1, -1));
    }

    /**
     * Pops blocks up to and including the synchronized block and adds their contribution to the
     * class-level current sum as well as to the new top of stack.
     * 
     * @param factor
     *          - multiplier applied to the synchronized block's sum
     */
    public void handleSyncEnd(int factor) {
        int sum = 0;
        // If no SYNCHRONIZED block is on the stack, this empties the whole stack.
        while (!blockStack.isEmpty()) {
            BlockInfo current = blockStack.pop();
            sum += current.sum;
            if (current.type == BlockType.SYNCHRONIZED) {
                break;
            }
        }
        // add current block score contribution
        this.currentSum += sum * (factor - 1);

        // sum is added to the new top
        this.incrementStackTop(sum * factor);
    }

    int getStackSize() {
        return blockStack.size();
    }

    int getTopElementScore() {
        // Throws EmptyStackException when no block is open.
        return blockStack.peek().sum;
    }
}
