package com.dorratra.util.adt.primitive;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** 
 * <b>关于{@code ObjIntHashMap}类:</b><br> 这个类是键为对象、值为int的Hash表，值直接以int存放，不需要装箱。
 * Hash表实际上就是一个数组，数组中的每个元素称为散列槽，每个槽又是一个链表。链表中的每个元素就是一对(键值，数据)。根据输入的键值，
 * 我们将通过散列函数把数据元素放到合适的槽中存放，并且根据它的键值，找到对应的数据。
 * <p><b>关于子类连接的实现</b></p>
 * 在{@code ObjIntHashMap}中，数据存放在{@link ObjIntMapEntry}中，散列槽中存放的就是ObjIntMapEntry对象。
 * 每个ObjIntMapEntry内部具有下一个ObjIntMapEntry的引用, 就能构成一个链表。
 * 空的散列槽对应的是一个空值。
 * 散列槽的数据结构为ObjIntMapEntry[] table，其中的每个元素都是一个链表的首部。
 * <p>
 * 在存放之前, 我们会先将键值转换为对应的hash值，得到该数据所处的散列槽.
 * 不同的键可能得到同一个散列槽(哈希冲突)，这里使用链地址法解决，每个散列槽拥有一个链表，将落在同一槽中的数据链接起来。
 * </p>
 *<b>关于线程安全:</b><br>
 *这个实现是<strong>不同步</strong>的。如果多个线程同时访问一个映射，并且至少有一个线程在结构上修改它，
 *则必须在外部进行同步。(结构修改包括添加或删除一个或多个mappings操作;仅仅改变与一个实例已经包含的键相关联的值不是结构修改。)
 */
public final class ObjIntHashMap<V> implements PrimitiveObjIntMap<V>,Serializable{
	
	/**
	 * Changing this makes streams written under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 6498530643795940168L;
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
	 * 存储ObjIntMapEntry类型,每一个ObjIntMapEntry都指向下一个ObjIntMapEntry,这构成了一个链表
	 */
	private transient ObjIntMapEntry<V>[] table;
	
	/**
	 * 这个map中key-value的映射数量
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
	 * Constructs an empty <tt>ObjIntHashMap</tt> with the specified initial
	 * capacity and load factor.
	 * @param  initialCapacity The initial capacity. 桶数组的初始容量默认为16
	 * @param  loadFactor      The load factor. 负载因此默认为0.75
	 * @throws IllegalArgumentException if the initial capacity is negative
	 *         or the load factor is nonpositive
	 */
	public ObjIntHashMap(int initialCapacity, float loadFactor) {
		// A negative capacity is rejected, but one above MAXIMUM_CAPACITY is clamped rather than
		// rejected.
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal initial capacity: " +
			                                   initialCapacity);
		if (initialCapacity > MAXIMUM_CAPACITY)
			initialCapacity = MAXIMUM_CAPACITY;
		// The NaN test is needed because NaN <= 0 is false.
		if (loadFactor <= 0 || Float.isNaN(loadFactor))
			throw new IllegalArgumentException("Illegal load factor: " +
			                                   loadFactor);
		//在1 到2^30之间找到不小于initialCapacity的最小的2的幂作为桶数组容量
		int capacity = 1;
		// Capacity is the smallest power of two not below the request. For example, 17 gives 32
		// and 0 gives 1. The earlier clamp keeps the shift from overflowing.
		while (capacity < initialCapacity)
			capacity <<= 1;
		this.loadFactor = loadFactor;
		// The cast truncates, so capacity 1 with 0.75 gives 0, and the first addEntry then resizes
		// at once.
		threshold = (int)(capacity * loadFactor);
		table = new ObjIntMapEntry[capacity];
	}
	
	 /**
     * Constructs an empty <tt>ObjIntHashMap</tt> with the specified initial
     * capacity and the default load factor (0.75).
     *
     * @param  initialCapacity the initial capacity.
     * @throws IllegalArgumentException if the initial capacity is negative.
     */
    public ObjIntHashMap(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }
	
	/**
	* Default constructor.
	*/
	public ObjIntHashMap() {
		this.loadFactor = DEFAULT_LOAD_FACTOR;
	        // Threshold starts at 16 * 0.75 = 12.
	        threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
	        table = new ObjIntMapEntry[DEFAULT_INITIAL_CAPACITY];
	}

    /**
    * 打印当前hash表的内容
    */
	public String toString(){
		StringBuilder buf=new StringBuilder();
		buf.append("{");
		for(ObjIntMapEntry<V> vEntry:table){
			for(ObjIntMapEntry<V> e=vEntry;e!=null;e=e.next){
				V key=e.key;
				int value=e.getValue();
				buf.append(key).append("=").append(value);
			}
		}
		buf.append("}");
		return buf.toString();
	}

	/**
     * 返回ObjIntHashMap中key-value映射的数量.
     * @return 本 <tt>ObjIntHashMap</tt>中key-value映射的数量.
     */
    public int size() {
        return size;
    }

    /**
     * 判断ObjIntHashMap是否为空<br/>
     * @return  <tt>true</tt>如果此映射中没有key-value的映射，则返回true
     */
    public boolean isEmpty() {
        return size == 0;
    }
    
    /*
     * 扰动函数：将hashCode的高16位与低16位进行异或，使桶索引所用的低位分布更均匀。
     * null键的hash值为0。
     */
	static int hash(Object key) {
	        int h;
	        // Folding the high bits in lets them affect the masked index. For example, 0x12345678
	        // becomes 0x1234444C, which lands in bucket 12 of 16.
	        return (key == null) ? 0 : (h = key.hashCode()) ^ (h >>> 16);
	    }
	
	   /**
     * 返回键key的映射值Integer类，null如果此映射中不包含key-value的映射。
     * @param key 是返回其关联映射值的键。
     * @return 键key的映射值Integer类,如果此映射中不包含key-value的映射，使用get获取的结果为null。
     */
	public Integer get(V key){
		//桶索引
		int i=hash(key)&(table.length-1);
        // Returns a boxed value, so an absent key gives null, distinct from a stored 0.
        for (ObjIntMapEntry<V> e = table[i]; e != null; e = e.next) {
        	if (key.equals(e.key))
                return e.value;
        }
        return null;
	}
    
   
    /**
     * 返回int类型的值，映射不存在时返回0，避免对null拆箱产生NullPointerException。
     * @param key
     * @return value
     */
    public int getPositiveInt(V key) {
        //桶索引
    	int i =hash(key)&(table.length-1);
        // An absent key and a stored 0 both return 0. Use containsKey to tell them apart.
        for (ObjIntMapEntry<V> e = table[i]; e != null; e = e.next) {
        	if (key.equals(e.key))
                return e.value;
        }
        return 0;
    }
    /**
     * 判断ObjIntHashMap中是否包含某个与键key对应映射<br/>
     * @param key
     * @return 若ObjIntHashMap包含某个与键key对应映射，则返回true；否则返回false<br/>
     */
    public boolean containsKey(V key) {
        int i = hash(key)&(table.length-1);
        for (ObjIntMapEntry<V> e = table[i]; e != null; e = e.next) {
        	if (key.equals(e.key))
                return true;
        }
        return false;
    }
    
    
    
    /**
     * 在ObjIntHashMap中添加一个映射<br/>
     * 如果在Map中已存在键值为key的映射，则用新值覆盖原来的值。并返回原来的值。<br/>
     * 
     * @param key
     * @param value
     * @return 之前映射的值,如果映射不存在，返回null。
     */
    public Integer put(V key, int value) {
        //桶索引
    	int i=hash(key)&(table.length-1);
        for (ObjIntMapEntry<V> e = table[i]; e != null; e = e.next) {
        	if (key.equals(e.key)) {
        		// Overwriting an existing key changes only the value. Size and table structure
        		// stay the same.
        		int oldValue = e.value;
                e.value=value;
                return oldValue;
        	}
        }
        // A new key may trigger a resize inside addEntry, after which bucket index i is stale.
        addEntry(key,value,i);
        return null;
    }
    /**
     * 在ObjIntHashMap中添加一个映射<br/>
     * 如果在Map中已存在键值为key的映射，则用新值覆盖原来的值。并返回原来的值。<br/>
     *
     * @param  key key with which the specified value is to be associated
     * @param  value value to be associated with the specified key
     * @return 之前映射的值,如果映射不存在，返回0。
     */
    public int putPositiveInt(V key, int value) {
        //桶索引
    	int i=hash(key)&(table.length-1);
        for (ObjIntMapEntry<V> e = table[i]; e != null; e = e.next) {
        	if (key.equals(e.key)) {
        		int oldValue = e.value;
                e.value=value;
                return oldValue;
        	}
        }
        addEntry(key,value,i);
        return 0;
    }
   
    /**
     * 反序列化时使用的添加方法：键已存在时覆盖其值，不检查是否需要扩容。
     */
    private void putForCreate(V key, int value) {
    	 //桶索引
        int i=hash(key)&(table.length-1);
        for (ObjIntMapEntry<V> e = table[i]; e != null; e = e.next) {
        	if (key.equals(e.key)) {
        		// When the stream repeats a key, the later value wins and size is not increased.
        		e.value=value;
        		return;
        	}
        }
        createEntry(key,value,i);
    }

    /**
     * 重新调整table的长度
     * @param newCapacity the new capacity, must be a power of two.
     */
    private void resize(int newCapacity) {
        ObjIntMapEntry[] oldTable = table;
        int oldCapacity = oldTable.length;
        // At 2^30 buckets the table stops growing. Setting the threshold to Integer.MAX_VALUE
        // keeps addEntry from retrying.
        if (oldCapacity == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }
        ObjIntMapEntry[] newTable = new ObjIntMapEntry[newCapacity];
        // transfer reads the current table, so it must run before the table is replaced.
        transfer(newTable);
        table = newTable;
        threshold = (int)(newCapacity * loadFactor);
    }

    /**
     * 将table中的所有映射转存到新的table中。
     * @param newTable the target of the transfer
     */
    private void transfer(ObjIntMapEntry<V>[] newTable) {
        ObjIntMapEntry[] src = table;
        int newCapacity = newTable.length;
        for (int j = 0; j < src.length; j++) {
            ObjIntMapEntry<V> e = src[j];
            if (e != null) {
                src[j] = null;
                do {
                    ObjIntMapEntry<V> next = e.next;
                    // 利用每个键重散列
                    int i = hash(e.key) & (newCapacity-1);
                    e.next = newTable[i];
                    newTable[i] = e;
                    e = next;
                } while (e != null);
            }
        }
    }

    /**
     * Removes the mapping for the specified key from this map if present.
     *
     * @param  key key whose mapping is to be removed from the map
     * @return 与key相关联的被移除的值,或null 若该
     *         key的键值对不存在.
     */
    public Integer remove(V key) {
        ObjIntMapEntry<V> e = removeEntryForKey(key);
        return ((e == null) ? null : Integer.valueOf(e.value));
    }
    
    
    /**
     * 移除key的映射，如果存在这样的映射，就返回该映射的{@code int}值，否则返回0。不用返回null。避免数值拆箱.
     *
     * @param key
     * @return 值
     */
    public int removePositiveInt(V key) {
        ObjIntMapEntry<V> e = removeEntryForKey(key);
        return (e == null ? 0 : e.value);
    }

    
    // 根据key移除某个键值映射关系
    // 返回被移除的ObjIntMapEntry，不存在时返回null
    private ObjIntMapEntry<V> removeEntryForKey(V key) {
        //桶索引
    	int i=hash(key)&(table.length-1);
        // prev starts as the head, so prev == e marks a head match that needs the bucket slot
        // updated.
        ObjIntMapEntry<V> prev = table[i];
        ObjIntMapEntry<V> next;
        for (ObjIntMapEntry<V> e = prev;e != null;e=next) {
                next = e.next;
                if (key.equals(e.key)) {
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
     * Removes all of the mappings from this map.
     * The map will be empty after this call returns.
     */
    public void clear() {
        // Only the slots are cleared. The bucket array length and threshold are kept.
        ObjIntMapEntry[] tab = table;
        for (int i = 0; i < tab.length; i++)
            tab[i] = null;
        size = 0;
    }
    
    /**
     * 判断是否有映射的值等于value
     * @return contains value boolean 值
     */
    public boolean containsValue(int value) {
        // This walks every bucket and node, so the cost grows with capacity plus size.
        ObjIntMapEntry[] tab = table;   
        for (ObjIntMapEntry<V> entrys:tab) { 
        	for (ObjIntMapEntry<V> e = entrys;e != null; e = e.next) 
                if (value==e.value)
                    return true; 
        }
        return false;
    }

    /**
     * Add a new entry with the specified key and value to the specified bucket.
     * It is the responsibility of this method to resize the table if appropriate.
     * 新的entry成为该桶链表的头结点。
     */
    private void addEntry(V key, int value, int bucketIndex) {
        table[bucketIndex] = new ObjIntMapEntry<V>(key,value,table[bucketIndex]);
        // The size before incrementing is compared. With threshold 12, the 13th entry doubles 16
        // buckets to 32, and the threshold becomes 24.
        if (size++ >= threshold)
            resize(2 * table.length);
    }

    /**
     * Add a new entry with the specified key and value to the specified bucket
     * without resizing the table.
     */
    private void createEntry(V key, int value, int bucketIndex) {
        // No resize here. Only readObject uses this path, after sizing the table from the stream.
        table[bucketIndex] = new ObjIntMapEntry<V>(key,value, table[bucketIndex]);
        size++;
    }
   


    /**
     * Save the state of the <tt>ObjIntHashMap</tt> instance to a stream (i.e.,
     * serialize it).
     *
     * @serialData The number of buckets (an <tt>int</tt>), the <i>size</i> of the
     *         ObjIntHashMap (the number of key-value 映射) (an <tt>int</tt>),
     *         followed by the key (Object) and value (int)
     * 		   for each key-value 映射.  The key-value 映射 are emitted in
     * 		   the system-determined order.
     */
    private void writeObject(ObjectOutputStream s)
        throws IOException
    {
        // Write out the threshold, loadfactor, and any hidden stuff
        s.defaultWriteObject();

        // 写出桶的数量
        s.writeInt(table.length);

        // Write out size (number of Mappings)
        s.writeInt(size);

        // Write out keys and values (alternating)
        int c=0;
        // c < size stops the scan once every mapping has been written.
        for (int i = 0; c< size&&i<table.length; i++) {
        	ObjIntMapEntry<V> e = table[i];
        	while(e != null) {
        		//defaultWriteObject仅仅写入非transient的属性
        		//也就是不写入table,size等，这些属性
        		//已经在writeInt中写过了
                s.writeObject(e.key);
                s.writeInt(e.getValue());
                e = e.next;
                c++;
        	}
        }
    }

    /**
     * 反序列化实现，恢复对象
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
    	// 从输入流里面读出所有非transient的对象
        s.defaultReadObject();
        // 读出初始容量
        // Read in number of buckets and allocate the bucket array;
        int numBuckets = s.readInt();
        // The bucket count comes from the stream, so the restored threshold still matches the
        // table length.
        table = new ObjIntMapEntry[numBuckets];

        //读出key和value
        // Read in size (number of Mappings)
        int size = s.readInt();

        // Read the keys and values, and put the mappings in the ObjIntHashMap
        for (int i=0; i<size; i++) {
        	V key = (V) s.readObject();
        	int value =  s.readInt();
        	putForCreate(key,value);
        }
    }
 
  /**
   * Entry迭代器
   */
  private class ObjIntHashMapEntryIterator implements Iterator< ObjIntMapEntry<V>>{
		/**
		 * index is the last bucket scanned, next is the prefetched node, and cur is the node last
		 * returned (null after remove).
		 */
		int index=-1;
		ObjIntMapEntry<V> cur=null;
		ObjIntMapEntry<V> next=null;
		
		public ObjIntHashMapEntryIterator() {
			}
		@Override
		public boolean hasNext() {
			// next为空时向后查找下一个非空的桶
			if(next==null){
				// A new bucket is scanned only when no node is prefetched. Once exhausted, index
				// stays at table.length.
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
		public ObjIntMapEntry<V> next() {
			if(next!=null){
				cur=next;
				next=next.next;
				// Prefetching lets next refer to the following mapping even in a later bucket.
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
				// 按当前键计算桶索引，hasNext()可能已将index移到后面的桶
				int bucket=hash(cur.key)&(table.length-1);
				ObjIntMapEntry<V> curNode=table[bucket];
				ObjIntMapEntry<V> prev=null;
				if(curNode==cur){
					 table[bucket]=cur.next;
					 size--;
					 cur=null;
					 return;
				 }
				// The loop walks to cur's predecessor and returns unchanged if cur is no longer in
				// the chain.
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
 public Iterator<ObjIntMapEntry<V>> iterator() {
	return new ObjIntHashMapEntryIterator();
 }
}
