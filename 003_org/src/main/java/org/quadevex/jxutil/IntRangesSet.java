/*
 * Stores a sorted set of ints as inclusive ranges packed into one int array: set[0..length) holds
 * start/end pairs, which add and remove keep ascending and non-overlapping, and size counts the
 * members as a long. Membership tests and updates go through search, a binary search over pairs
 * that returns either the containing pair or an encoded insertion point. add, remove and addRange
 * move pairs with System.arraycopy and reallocate to length+delta when two more slots are needed.
 * The Object methods of SortedSet cast to Integer and delegate to the int methods.
 */
package org.quadevex.jxutil;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

/**
 * A simple set of int ranges primitive only implementation.
 */
public final class IntRangesSet implements SortedSet, Cloneable {
    /**
     * Turns on the System.err traces in add and remove.
     */
    private boolean debug;
    private final static int DEFAULTDELTA=8;
    /**
     * Kept as a long because a set such as the full complement holds 2^32 ints, more than an int
     * can count.
     */
    long size;
    /**
     * Number of used slots in set, two per range; slots at and beyond it are spare capacity.
     */
    int length;
    /**
     * Range k runs from set[2k] to set[2k+1], both inclusive.
     */
    int[] set;
    /**
     * Initial capacity and growth step: when a new pair does not fit, the array is reallocated to
     * length+delta slots.
     */
    private final int delta;

    /***
     * Constructs a new empty <code>IntRangesSet</code>.
     */
    public IntRangesSet() {
        length=0;
        size=0;
        delta=DEFAULTDELTA;
        set=new int[delta];
    }

    public IntRangesSet(int initialCapacity,int delta) {
        // A delta of zero or less is rejected; initialCapacity may be 0, because the first add
        // reallocates to delta slots.
        if(delta<=0) { throw new IllegalArgumentException(); }
        length=0;
        size=0;
        set=new int[initialCapacity];
        this.delta=delta;
    }

    public final boolean add(Object o) throws NullPointerException, ClassCastException {
        return add(((Integer)o).intValue());
    }

    /**
     * Add all of a collection of Integers to this <code>IntRangesSet</code>.
     */
    public final boolean addAll(Collection coll) throws ClassCastException {
        try {
            // Copying into an Integer[] first makes a non-Integer element fail with
            // ArrayStoreException before anything is added; that exception is rethrown as
            // ClassCastException.
            Integer a[]=new Integer[coll.size()];
            coll.toArray(a);
            int m=0;
            for(int i=0;i<a.length;i++) {
                if(add(a[i].intValue())) { m++; }
            }
            // True when at least one element was new.
            return m!=0;
        } catch(ArrayStoreException e) {
            throw new ClassCastException();
        }
    }

    /**
     * Clears this <code>IntRangesSet</code>.
     */
    public final void clear() {
        size=0;
        length=0;
        set=new int[delta];
    }

    /**
     * Checks whether this <code>IntRangesSet</code> contains an object.
     */

    public final boolean contains(Object o) throws ClassCastException{
        // null is reported absent; any other non-Integer throws ClassCastException from the cast.
        if(null==o) { return false; }
        return contains(((Integer)o).intValue());
    }

    /**
     * Checks whether this <code>IntRangesSet</code> contains all objects in a collection.
     *
     * @return <code>true</code> if this set contains all objects in aggCollection.
     * @ throws NullPointerException if the aggCollection is <code>null</code>.
     */
    public final boolean containsAll(Collection coll) {
        try {
            // An element that is not an Integer makes the result false instead of throwing.
            for(Iterator i=coll.iterator();i.hasNext();) {
                if(!contains(((Integer)i.next()).intValue())) { return false; }
            }
            return true;
        } catch(ClassCastException e) {
            return false;
        }
    }

    /**
     * Another IntRangesSet matches only with the same size, length and pairs. Another SortedSet is
     * compared element by element in iteration order. Any other Collection must have the same size
     * and have every element contained here.
     */
    public final boolean equals(Object o) {
        if(o instanceof IntRangesSet) {
            IntRangesSet irs=(IntRangesSet)o;
            if(size!=irs.size || length!=irs.length) { return false; }
            for(int i=0;i<length;i++) {
                if(set[i]!=irs.set[i]) { return false; }
            }
            return true;
        } else if(o instanceof SortedSet) {
            if(size!=((SortedSet)o).size()) { return false; }
            Iterator i=((SortedSet)o).iterator();
            Iterator me=iterator();
            while(i.hasNext() && me.hasNext()) {
                Object a=i.next(),b=me.next();
                if((a==null && b!=null) || !a.equals(b)) { return false; }
            }
            System.err.println("goodie"+i.hasNext()+","+me.hasNext());
            return i.hasNext()==me.hasNext();
        }else if(o instanceof Collection) {
            if(size!=((Collection)o).size()) { return false; }
            Iterator i=((Collection)o).iterator();
            while(i.hasNext()) {
                try {
                    if(!contains(((Integer)i.next()).intValue())) { return false; }
                } catch(ClassCastException e) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // Sum of the members' hash codes, as for any Set. Per pair, count*(start+end)/2 is
        // formed with whichever factor is even halved first.
        int h=0;
        for(int i=0;i<length;i+=2) {
            // When n is odd, start+end is even, so neither halving drops a remainder. For the
            // range 3..5, n=3 and m=8 give 3*4=12, which is 3+4+5.
            long n=(long)set[i+1]-set[i]+1,m=(long)set[i]+set[i+1];
            h+=(int)((n&1)==0?(n/2)*m:n*(m/2));
        }
        return h;
    }

    /**
     * Checks whether this <code>IntRangesSet</code> is empty.
     *
     * @return <code>true</code> if this <code>IntRangesSet</code> is empty, <code>false</code> otherwise.
     */
    public final boolean isEmpty() {
        return size==0;
    }

    public final Iterator iterator() {
        return new Iterator() {
            // x is the next value to return and i indexes the end of its range. Once x passes
            // set[i], next moves x to the following pair's start and i to that pair's end, and i
            // reaching length ends the iteration.
            int i=1,x=length>0?set[0]:0;
            public boolean hasNext() {
                return i<length && x<=set[i];
            }
            public Object next() {
                if(i>=length) { throw new NoSuchElementException(); }
                Integer y=new Integer(x++);
                // Example with pairs [1,2,5,5]: next returns 1, then 2, which moves x to 5 and i
                // to 3, then 5, which moves i to 4, after which hasNext is false.
                if(x>set[i]) {
                    i++;
                    if(i<length) { x=set[i++]; }
                }
                return y;
            }
            public void remove() {
                throw new UnsupportedOperationException("notyetimplemented");
            }
        };
    }

    public final boolean remove(Object o) {
        try {
            // Non-Integer objects count as absent and give false.
            return remove(((Integer)o).intValue());
        } catch(ClassCastException e) {
            return false;
        }
    }

    public final boolean removeAll(Collection aggCollection) {
        int i=0;
        for(Iterator e=aggCollection.iterator();e.hasNext();) {
            try {
                // Non-Integer elements are skipped; the result is true if any element was removed.
                if(remove(((Integer)e.next()).intValue())) { i++; }
            } catch(ClassCastException ex) {}
        }
        return i!=0;
    }

    public final boolean retainAll(Collection aggCollection) {
        int a[]=new int[aggCollection.size()];
        int j=0;
        for(Iterator i=aggCollection.iterator();i.hasNext();) {
            Object o=i.next();
            if(o.getClass()==(integerClass==null?integerClass=classForName("java.lang.Integer"):integerClass)) { a[j++]=((Integer)o).intValue(); }
        }
        if(!(aggCollection instanceof SortedSet)) { Arrays.sort(a,0,j); }

        throw new UnsupportedOperationException("not yet implemented");
    }

    public final int size() {
        // Clamped to Integer.MAX_VALUE as Collection requires; lsize gives the exact count.
        return size>Integer.MAX_VALUE?Integer.MAX_VALUE:(int)size;
    }

    public final Object[] toArray() {
        // More members than an int can index cannot fit in one array, so the call is refused.
        if(size>Integer.MAX_VALUE) { throw new UnsupportedOperationException("too large"); }
        Integer x[]=new Integer[(int)size];
        for(int i=0,s,t,y=0;i<length;i+=2) {
            s=set[i];
            t=set[i+1];
            for(;s<=t;s++) { x[y++]=new Integer(s); }
        }
        return x;
    }

    public final Object[] toArray(Object[] a) {
        // An array that is too short is replaced by a new one with the same component type.
        if(a.length<size()) { a=(Object[])Array.newInstance(a.getClass().getComponentType(),size()); }
        for(int i=0,s,t,y=0;i<length;i+=2) {
            s=set[i];
            t=set[i+1];
            for(;s<=t;s++) {
                a[y++]=new Integer(s);
            }
        }
        return a;
    }

    public final Comparator comparator() {
        // null means natural int order, which is the order of the pairs.
        return null;
    }

    public final Object first() {
        if(0==size) { throw new NoSuchElementException(); }
        return new Integer(set[0]);
    }

    public final SortedSet headSet(Object toElement) throws ClassCastException {
        int x=((Integer)toElement).intValue();
        throw new UnsupportedOperationException("notyetimplemented");
    }

    public final Object last() {
        if(0==size) { throw new NoSuchElementException(); }
        return new Integer(set[length-1]);
    }

    public final SortedSet subSet(Object fromElement, Object toElement) throws ClassCastException {
        int f=((Integer)fromElement).intValue();
        int t=((Integer)toElement).intValue();
        throw new UnsupportedOperationException("notyetimplemented");
    }

    public final SortedSet tailSet(Object e) throws ClassCastException {
        int x=((Integer)e).intValue();
        throw new UnsupportedOperationException("notyetimplemented");
    }

    /**
     * The copy gets exactly length slots and the default delta, whatever delta this set had, so
     * the next new pair it gets reallocates its array.
     */
    public final Object clone() {
        IntRangesSet c=new IntRangesSet();
        c.size=size;
        c.length=length;
        c.set=new int[length];
        System.arraycopy(set,0,c.set,0,length);
        return c;
    }

    /**
     * Get the long size of this <code>IntRangesSet</code>.
     *
     * @return The long size of this <code>IntRangesSet</code>.
     */
    public final long lsize() {
        return size;
    }

    public final synchronized void pack() {
        // Trims capacity down to length; a later new pair then reallocates with delta spare slots.
        int[] newSet=new int[length];
        System.arraycopy(set,0,newSet,0,length);
        set=newSet;
    }

    /**
     * Converts this <code>IntRangesSet</code> to a string.
     *
     * @return A <code>String</code> that consist of the ranges of numbers that makes up this <code>IntRangeSet</code>.
     */
    public final String toString() {
        // Output reads "{size}[ranges]capacity+spare", with one-member ranges printed as one
        // number. For pairs [1,4,6,6] in an 8-slot array it gives "{5}[1..4,6]8+4".
        StringBuffer s=new StringBuffer("{");
        s.append(size).append('}').append('[');
        if(size>0) {
            if(set[0]==set[1]) {
                s.append(set[0]);
            } else {
                s.append(set[0]).append("..").append(set[1]);
            }
            for(int i=2;i<length;i+=2) {
                s.append(',');
                if(set[i]==set[i+1]) {
                    s.append(set[i]);
                } else {
                    s.append(set[i]).append("..").append(set[i+1]);
                }
                }
            }
        s.append(']');
        if(set!=null) {
            s.append(set.length).append('+').append(set.length-length);
        }
        return s.toString();
    }

    /**
     * Returns the even index of the pair that contains x, or -p-1 where p is the even index at
     * which a pair for x would be inserted. Example: for pairs [1,4,8,11], search(6) tries mid=2,
     * and 6<8 sets high=2; it then tries mid=0, and 6>4 sets low=2. The loop ends and returns -3,
     * meaning insert at 2.
     */
    private final int search(int x) {
        int low=0,high=length;
        while(low<high) {
            // low and high stay even, so halving the pair count between them keeps mid on a pair
            // start below high.
            int mid=low+((high-low)/4)*2;  // mid is aligned on 2
            // |  mid  |
            // |    low/high       |
            //a=|1----4 8-11|
            // low   mid mid+1 high
            //
            // x < a[low|mid|high]: high=mid
            // x is [a[mid]..a[mid+1]]: mid
            // x > a[low<|mid|<high]: low=mid+2
            if(x<set[mid]) {
                high=mid;
            } else if(x>=set[mid] && x<=set[mid+1]) {
                return mid;
            } else {
                low=mid+2;
            }
        }
        return -low-1;
    }

    /**
     * Add a number to this <code>IntRangesSet</code> if it isn't already existing.
     *
     * @param x The <code>int</code> to add to this <code>IntRangesSet</code>.
     * @return <code>true</code> if this <code>IntRangesSet</code>
     * did not already contain the added <code>int</code>,
     * <code>false</code> otherwise.
     */
    public final boolean add(int x) {
        // An empty set also drops any spare capacity and restarts with delta slots holding [x,x].
        if(size==0) {
            set=new int[delta];
            size=1;
            length=2;
            set[0]=set[1]=x;
            return true;
        } else {
            final int s=search(x);
            if(s>=0) {
                return false;
            } else {
                // st is the even index of the first pair that starts above x, or length when x
                // lies above every pair.
                final int st=-s-1;
                if(debug) {
                    System.err.print("x is"+x+", s is"+st+", length is"+length+(st<length?
                    (",set[s] is"+set[st]+",set[s + 1] is"+set[st+1]):", at end"));
                }
                // If x sits directly below the next pair, that pair is extended downward, and if
                // the previous pair ends at x-1 the two are merged. Example: adding 5 to pairs
                // [1,4,6,9] gives st=2; set[2] becomes 5, set[1] takes 9 and length drops to 2,
                // leaving [1,9].
                if(st<length && x==set[st]-1) {
                    set[st]=x;
                    size++;
            //test left
                    if(st>0 && set[st-1]+1==x) {
                        set[st-1]=set[st+1];
                        length-=2;
                        System.arraycopy(set,st+2,set,st,length-st);
                    }
                    return true;
                } else {
            //test right
                    if(st>0 && x==set[st-1]+1) {
                        set[st-1]=x;
                        size++;
                        return true;
                    } else {      //new range with only one number
                        // On growth only the prefix before st is copied here. The arraycopy below
                        // moves the tail two slots up in both cases, which opens slots st and st+1
                        // for [x,x].
                        int[] old=set;
                        if(length+2>set.length) {
                            if(debug) {
                                System.err.println("increasing "+set.length+",len="+length);
                            }
                            set=new int[length+delta];
                            System.arraycopy(old,0,set,0,st);
                            if(debug) {
                                System.err.println("increased "+set.length+",len="+length);
                            }
                        }
                        System.arraycopy(old,st,set,st+2,length-st);
                        length+=2;
                        set[st+1]=set[st]=x;
                        size++;
                        return true;
                    }
                }
            }
        }
    }

    public final boolean add(int a[]) {
        int i=0;
        for(int x=0;x<a.length;x++) {
            if(add(a[x])) { i++; }
        }
        return i!=0;
    }

    /**
     * Works in two phases. First the start is placed: when start lies in a gap, either a new
     * [start,end] pair is inserted, if end comes before the next pair or there is no next pair, or
     * the next pair's start is lowered to start. Then the end is located, and pairs s through t
     * are collapsed into one, with their gaps added to size.
     */
    public final boolean addRange(int start,int end) {
        int s=search(start);
        System.err.println("!!s is "+s);
        if(s<0) {
            s=-s-1;
            System.err.println("1s is "+s);
            if(s==length || end<set[s]) {
                int[] old=set;
                if(length+2>set.length) {
                    if(debug) {
                        System.err.println("increasing "+set.length+",len="+length);
                    }
                    set=new int[length+delta];
                    System.arraycopy(old,0,set,0,s);
                    if(debug) {
                        System.err.println("increased "+set.length+",len="+length);
                    }
                }
                System.arraycopy(old,s,set,s+2,length-s);
                length+=2;
                set[s]=start;
                set[s+1]=end;
                size+=end-start+1;
            }else {
                size+=set[s]-start;
                set[s]=start;
            }
        }
        System.err.println(this);
        int t=search(end);
        System.err.println("!!t is "+t);
        if(t<0) {
            t=-t-1;
            // When end falls in a gap after pair t-2, that pair's end is raised to end and t moves
            // back to it.
            if(t>0) {
                System.err.println("2t is "+t+"settm="+set[t-1]);
                size+=end-set[t-1];
                set[t-1]=end;
                t-=2;
            }else {
                size+=end-set[t+1]+1;
                set[t+1]=end;
                length=2;
            }
        }
        System.err.println("3s is "+s+", t is "+t);
        System.err.println(this);
        // Equal indexes mean start and end landed in the same pair, so no pairs are merged.
        if(s==t) { return false; }
        // Each i here is a pair end, so set[i+1]-set[i]-1 is the gap up to the next pair's start.
        for(int i=s+1;i<t;i+=2) {
            size+=set[i+1]-set[i]-1;
        }
        set[s+1]=set[t+1];
        System.arraycopy(set,t+2,set,s+2,length-t-2);
        // Pairs s+2 through t are gone, so length drops by t-s slots.
        length-=t-s;
        return true;
    }

    /**
     * Checks whether a spcified number exists in this <code>IntRangesSet</code>.
     *
     * @return <code>true</code> if this <code>IntRangesSet</code> contains the specified <code>int</code>,
     * <code>false</code> otherwise.
     */
    public final boolean contains(int x) {
        return search(x)>=0;
    }

    /**
     * Remove a number from this <code>IntRangesSet</code> if it exists.
     *
     * @param x The <code>int</code> to remove from this <code>IntRangesSet</code>.
     * @return <code>true</code> if this <code>IntRangesSet</code> did contain the <code>int</code> that now is removed,
     * <code>false</code> otherwise.
     */
    public final boolean remove(int x) {
        // The outcome depends on where x sits in its pair: a one-member pair is deleted, an end
        // member trims the pair, and an inner member splits the pair in two.
        final int s=search(x);
        if(s<0) {
            return false;
        } else {
            if(debug) {
                System.err.println("x is"+x+",s is "+s+".set[s] is"+set[s]+",set[s + 1] is"+set[s+1]);
            }
            if(set[s]==x) {
                if(set[s+1]==x) {
                    length-=2;
                    size--;
                    System.arraycopy(set,s+2,set,s,length-s);
                    return true;
                } else {
                    set[s]++;
                    size--;
                    return true;
                }
            } else {
                if(set[s+1]==x) {
                    set[s+1]--;
                    size--;
                    return true;
                } else {      //Split range
                    int[] old=set;
                    if(length+2>set.length) {
            //grow
                        if(debug) {
                            System.err.println("growing set");
                        }
                        set=new int[length+delta];
                        // On growth only slots up to s are copied, because s+1 is rewritten below.
                        System.arraycopy(old,0,set,0,s+1);
                    }
                    // The pairs after s move two slots up before the new pair at s+2 is written.
                    System.arraycopy(old,s+2,set,s+4,length-s-2);
                    // When old and set are the same array, old[s+1] must be read before set[s+1]
                    // is overwritten. Example: removing 5 from [1,9] gives [1,4,6,9].
                    set[s+3]=old[s+1];
                    set[s+2]=x+1;
                    set[s+1]=x-1;
                    size--;
                    length+=2;
                    if(debug) {
                        System.err.println("set[s] is"+set[s]+",set[s + 1] is"+set[s+1]
                                +",set[s + 2] is"+set[s+2]+",set[s + 3] is"+set[s+3]);
                    }
                    return true;
                }
            }
        }
    }

    /**
     * Converts this <code>IntRangesSet</code> to an array of primitive<code>int</code>s.
     *
     * @return An <code>int[]</code> array that contains all the <code>int</code>s that makes up this <code>IntRangesSet</code>.
     */
    public final int[] toIntArray() {
        // Refused for more than Integer.MAX_VALUE members, since no array could hold them.
        if(size>Integer.MAX_VALUE) { throw new InternalError("too large"); }
        int[] x=new int[(int)size];
        for(int i=0,s,t,y=0;i<length;i+=2) {
            s=set[i];
            t=set[i+1];
            for(;s<=t;s++) { x[y++]=s; }
        }
        return x;
    }

    /**
     * Returns, as a new set, the members of [fromIncl,toIncl] that are not in this set: the part
     * below the first pair, each clipped gap between pairs, and the part above the last pair.
     * Example: pairs [1,4,8,11] with bounds 0..20 give [0,0,5,7,12,20] with size 1+3+9=13.
     */
    public final IntRangesSet complement(int fromIncl,int toIncl) {
        IntRangesSet newSet=new IntRangesSet();
        if(0==size) {
            // Sizes are computed as long so that the full int range of 2^32 members does not
            // overflow.
            newSet.size=(long)toIncl-fromIncl+1;
            newSet.length=2;
            newSet.set=new int[2];
            newSet.set[0]=fromIncl;
            newSet.set[1]=toIncl;
        } else {
            // Four slots beyond this set's capacity hold the pieces at the bounds.
            newSet.set=new int[set.length+4];
            newSet.size=0;
            newSet.length=0;
            if(set[0]>fromIncl) {
                newSet.set[newSet.length++]=fromIncl;
                newSet.set[newSet.length++]=Math.min(set[0]-1,toIncl);
                newSet.size+=(long)Math.min(set[0]-1,toIncl)-fromIncl+1;
            }
            int i;
            for(i=1;i<length-2;i+=2) {
                // Each gap is clipped to the bounds and skipped if nothing remains.
                int lo=Math.max(set[i]+1,fromIncl),hi=Math.min(set[i+1]-1,toIncl);
                if(lo>hi) { continue; }
                newSet.set[newSet.length++]=lo;
                newSet.set[newSet.length++]=hi;
                newSet.size+=(long)hi-lo+1;
            }
            // The loop leaves i at length-1, the end of the last pair, so this step adds the part
            // above it.
            if(set[i]<toIncl) {
                newSet.set[newSet.length++]=Math.max(set[i]+1,fromIncl);
                newSet.set[newSet.length++]=toIncl;
                newSet.size+=(long)toIncl-Math.max(set[i]+1,fromIncl)+1;
            }
        }
        return newSet;
    }

    public final IntRangesSet complement() {
        // Covers the whole int range. For an empty set the result has 2^32 members, so size()
        // reports Integer.MAX_VALUE and lsize the true count.
        return complement(Integer.MIN_VALUE,Integer.MAX_VALUE);
    }

    /**
     * java 1.1 compatibility for classes.
     */
    static Class classForName(String name){
        // Wraps ClassNotFoundException in NoClassDefFoundError, so callers need no checked
        // handler.
        try{
            return Class.forName(name);
        }catch(ClassNotFoundException e){
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Cached Integer class, filled on first use by retainAll.
     */
    static Class integerClass;
}
