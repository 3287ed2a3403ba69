package com.dorratra.util.adt.primitive;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** 
 * <b>关于{@code IntHashSet}类:</b><br>
 * {@code IntHashSet}是基于哈希表实现的int集合，元素直接以int值存放，不需要装箱。
 * 桶索引由元素值与(桶数组长度-1)按位与得到，冲突使用单向链表(拉链法)解决，新元素插入到链表头部。
 * {@code IntHashSet}不保证元素的顺序，也不保证元素的顺序会随着时间的推移保持不变。<br>
 * <b>关于初始化属性capacity和loadFactor</b><br>
 * 这个实现提供了两个参数来调整它的性能:<br>
 * 容量:hash表桶数组的初始容量，会被调整为不小于它的2的幂。<br>
 * 负载系数:当元素数量超过容量与负载系数的乘积时，桶数组扩容为原来的两倍并重新散列。IntHashSet默认的负载因子大小是0.75。<br>
 * <b>关于线程安全:</b><br>
 * 这个实现是<strong>不同步</strong>的。如果多个线程同时访问一个集合，并且至少有一个线程修改它，则必须在外部进行同步。
 */
public final class IntHashSet implements PrimitiveIntSet,Serializable{
	/**
	 * Changing this makes streams written under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 6209377165100253810L;
	/**
	 * 数组默认初始容量
	 */
	private final static int DEFAULT_INITIAL_CAPACITY = 16;
	
	/**
	 * 数组最大容量
	 */
	private final static int MAXIMUM_CAPACITY = 1 << 30;
	
	/**
	 * 默认负载因子0.75
	 */
	private final static float DEFAULT_LOAD_FACTOR = 0.75f;

	/**
	 * 桶数组，长度总是2的幂，并按需扩容。
	 * 存储IntSetEntry类型,每一个IntSetEntry都指向下一个IntSetEntry,这构成了一个链表
	 */
	private transient IntSetEntry[] table;
	
	/**
	 * 集合中的元素数量
	 */
	private transient int size;
	
	
	/**
	 * 下一个条目的容量值(capacity*loadFator)，即下一次resize的时候的值
	 * (The next size value at which to resize (capacity * load factor).)
	 * @serial
	 */
	private int threshold;
	
	/**
	 * 负载因子
	 */
	private final float loadFactor;
	 
    /**
     * Threshold starts at 16 * 0.75 = 12.
     */
    public IntHashSet() {
        // 负载因子
        this.loadFactor = DEFAULT_LOAD_FACTOR;
        // 加载因子乘以长度
        threshold = (int) (DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
        // 初始化数组
        table = new IntSetEntry[DEFAULT_INITIAL_CAPACITY];
    }
	 /**
     * 构造函数:首先判断hash对象的初始容量是否小于0和大于最大容量值。
     * 并且判断扩容负载因子是否小于等于0或者不是数字
     * 然后找到不小于初始容量的最小的2的幂作为桶数组容量。最后把扩容因子和根据当前容量和扩容因子算出的扩容界值和桶设置为新值
     * Constructs an empty <tt>IntHashSet</tt> with the specified initial
     * capacity and load factor.
     * @param  initialCapacity The initial capacity. 桶数组的初始容量默认为16
     * @param  loadFactor      The load factor. 负载因此默认为0.75
     * @throws IllegalArgumentException if the initial capacity is negative
     *         or the load factor is nonpositive
     */
    public IntHashSet(int initialCapacity, float loadFactor) {
        // A negative capacity is rejected, but one above MAXIMUM_CAPACITY is clamped rather than
        // rejected.
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal initial capacity: " +
                                               initialCapacity);
        // Clamping before the doubling loop keeps capacity at or below 2^30, so capacity <<= 1
        // never overflows to a negative value.
        if (initialCapacity > MAXIMUM_CAPACITY)
            initialCapacity = MAXIMUM_CAPACITY;
        // The NaN test is needed because NaN <= 0 is false.
        if (loadFactor <= 0 || Float.isNaN(loadFactor))
            throw new IllegalArgumentException("Illegal load factor: " +
                                               loadFactor);
        // For example, 0 or 1 gives 1, 16 gives 16, and 17 gives 32.
        int capacity = 1;
        //在1 到2^30之间找到不小于initialCapacity的最小的2的幂作为桶数组容量
        while (capacity < initialCapacity)
            capacity <<= 1;
        this.loadFactor = loadFactor;
        // The cast truncates, so 1 * 0.75 gives 0. A product beyond the int range saturates at
        // Integer.MAX_VALUE.
        threshold = (int)(capacity * loadFactor);
        table = new IntSetEntry[capacity];
    }

    /**
    * 构造函数:以默认的负载因子(0.75)和指定的容量参数构造一个新的空集合。
    * Constructs an empty <tt>IntHashSet</tt> with the specified initial capacity
    * and the default load factor (0.75).
    * @param  initialCapacity the initial capacity.
    * @throws IllegalArgumentException if the initial capacity is negative.
    */
    public IntHashSet(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    /**
     * 打印当前集合的内容
     */
    public String toString(){
    	// Elements appear in bucket order, and each is followed by a comma, so {1, 2} prints as
    	// {1,2,}.
    	StringBuilder buf=new StringBuilder();
		buf.append("{");
    	for(IntSetEntry vEntry:table){
			for(IntSetEntry e=vEntry;e!=null;e=e.next){
				int key=e.val;
				buf.append(key).append(",");
			}
		}
		buf.append("}");
    	return buf.toString();
    }

    /**
     *  返回集合中的数据元素个数。
     * @return 集合中的数据元素个数.
     */
    public int size() {
        return size;
    }

    /**
     * 判断集合是否为空
     * @return  <tt>true</tt>如果集合中没有元素，则返回true
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * 测试是否含有val的元素。
     * @param val value whose presence in this set is to be tested.
     * @return <tt>true</tt> 如果集合有该元素，则返回true值，否则返回false
     */
    public boolean contains(int val) {
    	//桶索引
    	int i=val&(table.length-1);
        // The mask also maps negative values to a valid bucket. For example, -1 & 15 = 15 with 16
        // buckets.
        for (IntSetEntry e = table[i]; e != null; e = e.next) {
        	if (val == e.val)
                return true;
        }
        return false;
    }
    
    
    /**
     * 添加元素
     *
     * @param  val 要添加的元素
     * @return 如果集合中原来没有该元素，返回true；已存在则返回false。
     */
    public boolean add(int val) {
        //桶索引
    	int i=val&(table.length-1);
        // The whole chain is scanned before inserting, so a value is never stored twice.
        for (IntSetEntry e = table[i]; e != null; e = e.next) {
        	if (val == e.val){
                return false;
        	}
        }
        addEntry(val,i);
        return true;
    }
    
    
    /**
     * 反序列化时使用的添加方法：元素已存在时直接返回，不检查是否需要扩容。
     */
    private void putForCreate(int val) {
    	 //桶索引
        int i=val&(table.length-1);
        for (IntSetEntry e = table[i]; e != null; e = e.next) {
        	if (val == e.val){
        		return;
        	}
        }
        createEntry(val,i);
    }

    /**
     * Puts a new element at the head of the bucket and doubles the table once the size passes the
     * threshold.
     */
    private void addEntry(int val, int bucketIndex) {
        table[bucketIndex] = new IntSetEntry(val, table[bucketIndex]);
        if (size++ >= threshold)
            resize(2 * table.length);
    }

    /**
     * Puts a new element at the head of the bucket without resizing; readObject sized the table.
     */
    private void createEntry(int val, int bucketIndex) {
        table[bucketIndex] = new IntSetEntry(val, table[bucketIndex]);
        size++;
    }

    /**
     * 重新调整table的长度
     * @param newCapacity the new capacity, must be a power of two.
     */
    private void resize(int newCapacity) {
        IntSetEntry[] oldTable = table;
        int oldCapacity = oldTable.length;
        // At 2^30 buckets the table stops growing. Raising the threshold to Integer.MAX_VALUE
        // keeps later inserts from asking for a resize again.
        if (oldCapacity == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }
        IntSetEntry[] newTable = new IntSetEntry[newCapacity];
        // transfer reads the current table, so it must run before the table is replaced.
        transfer(newTable);
        table = newTable;
        // For example, 32 * 0.75 gives a threshold of 24.
        threshold = (int)(newCapacity * loadFactor);
    }

    /**
     * 将table中的所有元素转存到新的table中。
     * @param newTable the target of the transfer
     */
    private void transfer(IntSetEntry[] newTable) {
        IntSetEntry[] src = table;
        int newCapacity = newTable.length;
        for (int j = 0; j < src.length; j++) {
        	IntSetEntry e = src[j];
            if (e != null) {
                // Clearing the old slot lets the old array drop its references while the nodes are
                // relinked.
                src[j] = null;
                do {
                   IntSetEntry next = e.next;
                   // 利用每个元素重散列
                   int i = (e.val) & (newCapacity-1);
                   // Prepending reverses each chain's order. With power-of-two sizes, a node from
                   // bucket j lands in j or j + old length. For example, 21 moves from bucket 5 to
                   // bucket 21 when growing from 16 to 32.
                   e.next = newTable[i];
                    newTable[i] = e;
                    e = next;
                } while (e != null);
            }
        }
    }

    /**
     * Removes the specified value from this set if present.
     *
     * @param  val 要移除的元素
     * @return 如果集合中存在该元素并已移除，返回true，否则返回false.
     */
    public boolean remove(int val) {
    	IntSetEntry e = removeEntryForKey(val);
        return (e != null ? true : false);
    }

    // 根据值移除对应的元素
    // 返回被移除的IntSetEntry，不存在时返回null
    private IntSetEntry removeEntryForKey(int val) {
        //桶索引
    	int i=val&(table.length-1);
        // prev starts as the head itself, so prev == e means the match is the head and the bucket
        // slot must be updated.
        IntSetEntry prev = table[i];
        IntSetEntry next;
        for (IntSetEntry e = prev;e != null;e=next) {
                next = e.next;
                if (val == e.val) {
                    size--;
                    if (prev == e)
                        table[i] = next;
                    else
                        prev.next = next;
                    return e;
                }
                prev = e;
        }
        return null;
    }

    /**
     * Removes all of the elements from this set.
     * The set will be empty after this call returns.
     */
    public void clear() {
        // Only the slots are cleared. The bucket array length and threshold stay as they were.
        IntSetEntry[] tab = table;
        for (int i = 0; i < tab.length; i++)
            tab[i] = null;
        size = 0;
    }

    /**
     * Stream layout: the default fields (threshold, loadFactor), then the bucket count, the size,
     * and one int per element. readObject must read them in this same order.
     */
    private void writeObject(ObjectOutputStream s)
        throws IOException
    {
        // Write out the threshold, loadfactor, and any hidden stuff
        s.defaultWriteObject();

        // Write out number of buckets
        s.writeInt(table.length);

        // Write out size (number of elements)
        s.writeInt(size);

        // Write out values
        int c=0;
        // c < size ends the bucket scan as soon as every element has been written.
        for (int i = 0; c< size&&i<table.length; i++) {
        	IntSetEntry e = table[i];
        	while(e != null) {
        		//defaultWriteObject仅仅写入非transient的属性
        		//也就是不写入table,size等，这些属性
        		//已经在writeInt中写过了
                s.writeInt(e.val);
                e = e.next;
                c++;
        	}
        }
    }

    /**
     * defaultReadObject restores threshold and loadFactor. Table and size are transient and are
     * rebuilt below.
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
    	// 从输入流里面读出所有非transient的对象
        s.defaultReadObject();
        // 读出初始容量
        // Read in number of buckets and allocate the bucket array;
        int numBuckets = s.readInt();
        // The bucket count written by writeObject is reused, so the threshold read back still
        // matches the table length.
        table = new IntSetEntry[numBuckets];

        
        //读出元素
        // Read in size (number of elements)
        int size = s.readInt();

        // Read the values, and put them in the set
        for (int i=0; i<size; i++) {
        	int key = s.readInt();
        	// Inserting without a resize check relies on the table already having the written
        	// bucket count.
        	putForCreate(key);
        }
    }
    
    /**
     * Entry迭代器
     */
  private class IntHashSetEntryIterator implements Iterator<IntSetEntry>{
  	/**
  	 * index is the last bucket scanned, next is the prefetched node, and cur is the node last
  	 * returned (null after remove).
  	 */
  	int index=-1;
		IntSetEntry cur=null;
		IntSetEntry next=null;
		
		public IntHashSetEntryIterator() {
			}
		@Override
		public boolean hasNext() {
			// next为空时向后查找下一个非空的桶
			if(next==null){
				// A new bucket is scanned only when no node is prefetched. Once exhausted, index
				// stays at table.length, so repeated calls return false.
				while(++index<table.length){
					next=table[index];
					if (next != null)
                         break;
				}
			}
			if(next!=null){
				   return true;
			}
			return false;
		}

		@Override
		public IntSetEntry next() {
			if(next!=null){
				cur=next;
				next=next.next;
				// Prefetching here lets next point at the following element even when it sits in a
				// later bucket.
				hasNext();
				return cur;
			}else if(hasNext()){
					return next();
			}else{
				throw new NoSuchElementException("No more entries");
			}
		}

		@Override
		public void remove() {
			// Without a current element, such as before next() or after a second remove(), the
			// call does nothing.
			if(cur!=null){
				// 按当前元素计算桶索引，hasNext()可能已将index移到后面的桶
				int bucket=cur.val&(table.length-1);
				// The bucket comes from the value, because index may already point past cur's
				// bucket.
				IntSetEntry curNode=table[bucket];
				IntSetEntry prev=null;
				if(curNode==cur){
					 table[bucket]=cur.next;
					 size--;
					 cur=null;
					 return;
				 }
				// The loop walks to cur's predecessor and returns without change if cur is no
				// longer in the chain.
				do{
						if(curNode==null){
							return;
						}
						prev=curNode;
						curNode=curNode.next;
					}
					while(curNode!=cur);
				prev.next=curNode.next;
				size--;
				cur=null;
			 	}
			}
   }

 @Override
 public Iterator<IntSetEntry> iterator() {
	return new IntHashSetEntryIterator();
 }
}
