/*
 * Holds one key and int value of ObjIntHashMap plus a link to the next node in its bucket chain;
 * the map overwrites value in place on a repeated put and relinks next when resizing or removing.
 */
package com.dorratra.util.adt.primitive;

/** 
 * <p>
 * {@link ObjIntHashMap}中的键值对节点，保存对象键、int值和指向同一个桶中下一个节点的引用。
 * </p>
 * 
 * @param <V> 键的类型
 */
public class ObjIntMapEntry<V>{ 
    // 键key
    final V key;
    // 值value
    int value;
    // 指向下一个节点
    ObjIntMapEntry<V> next;

    // 构造函数
    // 输入：键、值、下一个节点
    public ObjIntMapEntry(V k, int v, ObjIntMapEntry<V> n) {
        value = v;
        next = n;
        key = k;
    }

    public V getKey() {
        return key;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the value before the change, e.g. value 3 with setValue(7) returns 3 and leaves 7.
     */
    public int setValue(int newValue) {
        int oldValue = value;
        value = newValue;
        return oldValue;
    }
    
    @Override
    /**
	 * >让equals成立，要同时成立两种情况：(1)两个对象类型相同！！！(2)其次对象的值要相同！！！
	 */
    public boolean equals(Object o) {
        if (!(o instanceof ObjIntMapEntry))
            return false;
        ObjIntMapEntry<?> e = (ObjIntMapEntry<?>)o;
        // A reference match also covers two null keys; otherwise a non-null key's equals decides,
        // together with equal values.
        if (value==e.value && ((key==e.key) || (key!=null && key.equals(e.key))))
                return true;
        return false;
    }

    // 实现hashCode()
    // 将Key和Value进行异或运算
	@Override
    public int hashCode() {
        // A null key counts as hash 0, so a null key with value 4 hashes to 4.
        return value ^ (key==null ? 0 : key.hashCode());
    }
 
	//实现toString()：
	@Override
    public String toString() {
        return key + "=" + getValue();
    }
}
