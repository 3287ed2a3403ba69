/*
 * Stores TransactionComponentData by integer component id behind ITcdMap, with create choosing the
 * storage from a capacity hint. Capacity 1 gets a single slot, 0 or 2 a linear-scan pair of
 * arrays, 3 through 63 an array indexed by offset from the first id, and 64 or more a HashMap. For
 * example, create(10) gives an ArrayBased map with 160 slots. kEmptyMap ignores puts and always
 * reads as empty.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.HashMap;
import java.util.Map;

/* maps component ids to their TransactionComponentData, with a representation chosen by expected size */
final class TcdMap {
	private static final class HashBased extends HashMap<Integer, TransactionComponentData> implements ITcdMap {

		private static final long serialVersionUID = 8393595541528184101L;

		@Override
		public void put(int id, TransactionComponentData tcd) {
			// the id is autoboxed
			super.put(id, tcd);
		}

		@Override
		public TransactionComponentData get(int id) {
			// the id is autoboxed
			return super.get(id);
		}
	}

	private static final class ArrayBased implements ITcdMap {
		ArrayBased(int expectedSize) {
			// Sixteen slots per expected entry, so an expectedSize of 10 gives 160 slots, covering
			// the first id put and the 159 ids above it.
			arr = new TransactionComponentData[expectedSize << 4];
			size = 0;
		}

		private final TransactionComponentData[] arr;
		private Map<Integer, TransactionComponentData> extra; // ids that fall outside the array range
		/**
		 * Below zero means nothing has been put yet; the first put fixes the base, and every later
		 * id is stored at id minus base.
		 */
		private int baseIndex = -1;
		private int size;

		public void put(int id, TransactionComponentData tcd) {
			if (baseIndex < 0) {
				baseIndex = id;
				arr[0] = tcd;
				size = 1;
				return;
			}

			// Example: with base 100 and 160 slots, id 150 goes to index 50, while id 99 (index
			// -1) or id 260 (index 160) goes to the extra map.
			int index = id - baseIndex;
			if (index < 0 || index >= arr.length) {
				// id lies outside the array range
				if (extra == null)
					extra = new HashMap<Integer, TransactionComponentData>();
				extra.put(id, tcd);
				return;
			}

			// Only filling an empty slot raises the count, so replacing the value of an id already
			// present leaves size unchanged.
			if (arr[index] == null)
				size++;

			arr[index] = tcd;
		}

		public TransactionComponentData get(int id) {
			if (baseIndex < 0) {
				return null;
			}

			int index = id - baseIndex;
			if (index < 0 || index >= arr.length) {
				if (extra == null) {
					return null;
				}

				return extra.get(id);
			}

			return arr[index];
		}

		public int size() {
			// Counts the entries in the array plus any kept in the overflow map.
			return size + (extra != null ? extra.size() : 0);
		}
	}

	private static final class SmallNumber implements ITcdMap {
		SmallNumber(int capactiy) {
			ids = new int[capactiy];
			tcds = new TransactionComponentData[capactiy];
		}

		private final int[] ids;
		private final TransactionComponentData[] tcds;
		private int size;

		/**
		 * Replaces the value if the id is already stored, otherwise appends. Appending beyond the
		 * constructor's capacity throws ArrayIndexOutOfBoundsException, so a capacity of 0 rejects
		 * every new id.
		 */
		public void put(int id, TransactionComponentData tcd) {
			for (int i = 0; i < size; i++) {
				int currentId = ids[i];
				if (currentId == id) {
					tcds[i] = tcd;
					return;
				}
			}

			ids[size] = id;
			tcds[size] = tcd;
			size++;
		}

		public TransactionComponentData get(int id) {
			for (int i = 0; i < size; i++) {
				int currentId = ids[i];
				if (currentId == id) {
					return tcds[i];
				}
			}
			return null;
		}

		public int size() {
			return size;
		}
	}

	private static final class SingleElement implements ITcdMap {
		private int id;
		private TransactionComponentData tcd;

		/**
		 * Keeps only the first non-null value put; later puts are ignored, even for the same id.
		 */
		public void put(int id, TransactionComponentData tcd) {
			if (this.tcd != null) {
				return;
			}

			this.id = id;
			this.tcd = tcd;
		}

		public TransactionComponentData get(int id) {
			// Before any put, id is 0 and tcd is null, so get(0) still returns null.
			if (this.id == id) {
				return tcd;
			}

			return null;
		}

		public int size() {
			return tcd != null ? 1 : 0;
		}
	}

	public static final ITcdMap kEmptyMap = new ITcdMap() {
		@Override
		public void put(int id, TransactionComponentData tcd) {
		}

		@Override
		public TransactionComponentData get(int id) {
			return null;
		}

		@Override
		public int size() {
			return 0;
		}
	};

	static final ITcdMap createArrayBased(int expectedSize) {
		return new ArrayBased(expectedSize);
	}
	
	static final ITcdMap createHashBased() {
		return new HashBased();
	}
	
	static final ITcdMap createSmall(int fixedCapacity) {
		if (fixedCapacity == 1) {
			return new SingleElement();
		}
		
		return new SmallNumber(fixedCapacity);
	}
	
	//obtains a map using some heuristics
	static final ITcdMap create(int capacity) {
		// Capacity 1 yields SingleElement. A capacity of 0, 2 or any negative value reaches
		// SmallNumber, where a negative value makes the array allocation throw
		// NegativeArraySizeException.
		if (capacity < 3) {
			return createSmall(capacity);
		}
		
		if (capacity < 64) {
			return createArrayBased(capacity);
		}
		
		return createHashBased();
	}
}
