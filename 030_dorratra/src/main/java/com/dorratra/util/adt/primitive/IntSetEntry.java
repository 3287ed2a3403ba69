/*
 * Holds one int element of IntHashSet and a link to the next node in the same bucket chain;
 * IntHashSet pushes each new node onto the chain head.
 */
package com.dorratra.util.adt.primitive;

/** 
 * <p>
 * {@link IntHashSet}中的元素节点，保存一个int值和指向同一个桶中下一个节点的引用。
 * </p>
 */
public class IntSetEntry{
	/**
	 * 元素的值
	 */
    final int val;
    // 指向下一个节点
    IntSetEntry next;

    // 构造函数：创建IntSetEntry对象
    public IntSetEntry(int k, IntSetEntry n) {
        next = n;
        val = k;
    }
    public int getValue() {
		return val;
	}
	@Override
	/**
	 * >让equals成立，要同时成立两种情况：(1)两个对象类型相同！！！(2)其次对象的值要相同！！！
	 */
    public boolean equals(Object o) {
        if (!(o instanceof IntSetEntry))
            return false;
        IntSetEntry e = (IntSetEntry)o;
        // Only val is compared, so two nodes holding 5 are equal even when their next links
        // differ.
        if (val==e.val)
                return true;
        return false;
    }

    // 实现hashCode()
    // 直接返回元素的值
	@Override
    public int hashCode() {
        // Returns val itself, e.g. 5 hashes to 5, consistent with equals.
        return val;
    }
 
	//实现toString()：
	@Override
    public String toString() {
        return val+"";
    }
}
