package com.dorratra.isengard.postofficehub.link.v1;

import com.dorratra.isengard.data.IIsengardCachedData;
import com.dorratra.isengard.data.IIsengardStaticExternalizable;
import com.dorratra.isengard.data.IIsengardWriteReplace;
import com.dorratra.isengard.postofficehub.link.ClassNameAndLoaderNamePair;
import com.dorratra.isengard.util.io.DefaultSerializationHandler;
import com.dorratra.isengard.util.io.ISerializationHandler;
import com.dorratra.isengard.util.io.WireFormatClassNameMapper;
import com.dorratra.isengard.util.parameter.CheckParameter;
import com.dorratra.util.adt.FastIdentityCache;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.AbstractByteArrayOutputStream;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.util.io.IKeyedClassLoader;
import com.dorratra.util.io.NonSyncByteArrayOutputStream;
import com.dorratra.util.io.NonSyncDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A customized object serialization write stream.
 */
public class IsengardObjectOutputStream implements ObjectOutput {
    /**
     * The feedback module
     */
    private static Module sModule = new Module( "IsengardObjectOutputStream" );

    /**
     * Custom serialization handler
     */
    private final ISerializationHandler fSerializationHandler;

    /**
     * The current output stream
     */
    private DataOutputStream fOut;

    /**
     * Holds the real output stream while an object graph is buffered
     */
    private DataOutputStream fTempOutHolder;

    /**
     * The buffer for the object graphs, each prefixed with its size
     */
    private AbstractByteArrayOutputStream fObjectSizeOut;

    /**
     * The data output wrapper around the fObjectSizeOut
     */
    private DataOutputStream fObjectSizeDataOut;

    /**
     * Module feedback channel
     */
    private IModuleFeedbackChannel fFeedback;

    /**
     * The keyed class loader
     */
    private final IKeyedClassLoader fKeyedClassLoader;

    /**
     * The input stream version number
     */
    private final int fInputStreamVersion;

    /**
     * The stream state, which can be shared by streams created from this one
     */
    private final StreamState fStreamState;

    /**
     * The start index within the buffer for the current object graph when calling writeObject
     */
    private volatile int fStartIndex = 0;

    /**
     * Creates the object output stream. Uses the custom Isengard serialization by default.
     * 
     * @param out The outputstream
     * @param inputStreamVersion The external version number to use for this stream
     * @param keyedClassLoader the keyed classloader responsible for serialized class identification and loading
     * @param feedback the module feedback channel
     * @throws IOException If problems occur
     */
    public IsengardObjectOutputStream( OutputStream out, int inputStreamVersion, IKeyedClassLoader keyedClassLoader, IModuleFeedbackChannel feedback )
        throws IOException {
        this( out, inputStreamVersion, keyedClassLoader, new DefaultSerializationHandler(), feedback );
    }

    /**
     * Creates the object output stream. Uses the custom Isengard serialization by default.
     * 
     * @param out The outputstream
     * @param inputStreamVersion The external version number to use for this stream
     * @param keyedClassLoader the keyed classloader responsible for serialized class identification and loading
     * @param feedback the module feedback channel
     * @param stringCacheSz the size of the string cache
     * @throws IOException If problems occur
     */
    public IsengardObjectOutputStream( OutputStream out, int inputStreamVersion, IKeyedClassLoader keyedClassLoader, IModuleFeedbackChannel feedback,
        int stringCacheSz ) throws IOException {
        this( out, inputStreamVersion, keyedClassLoader, new DefaultSerializationHandler(), feedback, stringCacheSz );
    }

    /**
     * Creates the object output stream.
     * 
     * @param out The outputstream
     * @param tempOut memory buffer used to store object graph
     * @param inputStreamVersion The external version number to use for this stream
     * @param keyedClassLoader the keyed classloader responsible for serialized class identification and loading
     * @param serializationHandler Custom serialization handle
     * @param feedback the module feedback channel
     * @throws IOException If problems occur
     */
    public IsengardObjectOutputStream( OutputStream out, AbstractByteArrayOutputStream tempOut, int inputStreamVersion,
        IKeyedClassLoader keyedClassLoader, ISerializationHandler serializationHandler, IModuleFeedbackChannel feedback ) throws IOException {
        // A caller-supplied tempOut becomes the graph buffer, and the string cache uses the
        // default size.
        this( out, tempOut, inputStreamVersion, keyedClassLoader, serializationHandler, feedback, new StreamState( IsengardObjectStreamConstants.kStringCacheSize ) );
    }

    /**
     * Creates the object output stream.
     * 
     * @param out The outputstream
     * @param inputStreamVersion The external version number to use for this stream
     * @param keyedClassLoader the keyed classloader responsible for serialized class identification and loading
     * @param serializationHandler Custom serialization handle
     * @param feedback the module feedback channel
     * @throws IOException If problems occur
     */
    public IsengardObjectOutputStream( OutputStream out, int inputStreamVersion, IKeyedClassLoader keyedClassLoader, ISerializationHandler serializationHandler,
        IModuleFeedbackChannel feedback ) throws IOException {
        this( out, null, inputStreamVersion, keyedClassLoader, serializationHandler, feedback, new StreamState( IsengardObjectStreamConstants.kStringCacheSize ) );
    }

    /**
     * Creates the object output stream.
     * 
     * @param out The outputstream
     * @param inputStreamVersion The external version number to use for this stream
     * @param keyedClassLoader the keyed classloader responsible for serialized class identification and loading
     * @param serializationHandler Custom serialization handle
     * @param feedback the module feedback channel
     * @param stringCacheSz the size of the string cache
     * @throws IOException If problems occur
     */
    public IsengardObjectOutputStream( OutputStream out, int inputStreamVersion, IKeyedClassLoader keyedClassLoader, ISerializationHandler serializationHandler,
        IModuleFeedbackChannel feedback, int stringCacheSz ) throws IOException {
        this( out, null, inputStreamVersion, keyedClassLoader, serializationHandler, feedback, new StreamState( stringCacheSz ) );
    }

    /**
     * Alternative constructor. Creates a new output stream using the parameters and state inherited from the provided stream.
     * 
     * @param isengardStream a stream on which this output stream will be based
     * @param out The outputstream
     * @throws IOException If problems occur
     */
    public IsengardObjectOutputStream( IsengardObjectOutputStream isengardStream, OutputStream out ) throws IOException {
        // The new stream shares this one's StreamState, so ids and caches continue across both. It
        // still gets its own graph buffer and fStartIndex, and writes its own version byte to out.
        this( out, null, isengardStream.getInputStreamVersion(), isengardStream.getKeyedClassLoader(), isengardStream.getSerializationHandler(),
            isengardStream.getModuleFeedback(), isengardStream.getStreamState() );
    }

    /**
     * Creates the object output stream.
     * 
     * @param out The outputstream
     * @param tempOut memory buffer used to store object graph
     * @param inputStreamVersion The external version number to use for this stream
     * @param keyedClassLoader the keyed classloader responsible for serialized class identification and loading
     * @param serializationHandler Custom serialization handle
     * @param feedback the module feedback channel
     * @param state The stream state
     * @throws IOException If problems occur
     */
    private IsengardObjectOutputStream( OutputStream out, AbstractByteArrayOutputStream tempOut, int inputStreamVersion,
        IKeyedClassLoader keyedClassLoader, ISerializationHandler serializationHandler, IModuleFeedbackChannel feedback, StreamState state ) throws IOException {
        CheckParameter.notNull( "Output Stream", out );
        CheckParameter.notNull( "KeyedClassloader", keyedClassLoader );
        CheckParameter.notNull( "Serialization Handler", serializationHandler );
        CheckParameter.notNull( "Feedback Channel", feedback );

        fStreamState = state;
        fInputStreamVersion = inputStreamVersion;
        fOut = new NonSyncDataOutputStream( out );
        fKeyedClassLoader = keyedClassLoader;
        fFeedback = feedback;

        // The check runs before anything is written, so an invalid version sends nothing to out.
        if ( inputStreamVersion < 1 || inputStreamVersion > 2 ) {
            throw new IOException( "Invalid stream version: " + inputStreamVersion );
        }

        // Send the stream version
        fOut.write( inputStreamVersion );
        // The version byte goes straight to out, ahead of any graph buffering, and is flushed at
        // once.
        fOut.flush();

        fSerializationHandler = serializationHandler;

        if ( tempOut == null ) {
            // Without a caller-supplied buffer, each stream creates its own, sized 32768.
            fObjectSizeOut = new NonSyncByteArrayOutputStream( 32768 );
        }
        else {
            fObjectSizeOut = tempOut;
        }
        fObjectSizeDataOut = new NonSyncDataOutputStream( fObjectSizeOut );
    }

    /**
     * Close the output stream
     * 
     * @throws IOException
     */
    public void close() throws IOException {
        // Graphs still held in the graph buffer are not sent by close. writeToDataOutput must be
        // called first.
        flush();
        fOut.close();
    }

    private StreamState getStreamState() {
        return fStreamState;
    }

    protected int getInputStreamVersion() {
        return fInputStreamVersion;
    }

    public void reset() throws IOException {
        // Only the identity map is replaced. fObjectID keeps counting, so ids after a reset
        // continue from the last one. The flag puts the reset byte into the next object written.
        fStreamState.fNeedsReset = true;
        fStreamState.fObjectMap = factory.createIdentityMap();
    }

    public void resetCache() {
        fStreamState.fNeedsResetCache = true;
        // fCachedObjectID is not reset, so new class and cached-data ids keep rising while string
        // ids restart at 0.
        fStreamState.fCachedObjects = factory.create();
        fStreamState.fCachedStrings.clear();
        fStreamState.fStringID = 0;
    }

    /**
     * @return the current key classloader
     */
    public IKeyedClassLoader getKeyedClassLoader() {
        return fKeyedClassLoader;
    }

    /**
     * @param clazz the class type
     * @return true if the class has been cached by the stream handler
     */
    public boolean isCached( Class clazz ) {
        String className = clazz.getName();
        String classLoaderName = fKeyedClassLoader.getClassLoaderKey( clazz );
        // A null loader key is looked up as the empty string.
        if ( classLoaderName == null ) {
            classLoaderName = "";
        }
        ClassNameAndLoaderNamePair key = new ClassNameAndLoaderNamePair( classLoaderName, className );
        int id = fStreamState.fCachedObjects.get( key );
        // Both 0 and -1 count as not cached.
        if ( id == 0 || id == -1 ) {
            return false;
        }
        return true;
    }

    /**
     * @param clazz the class type
     */
    public void removeCache( Class clazz ) {
        String className = clazz.getName();
        String classLoaderName = fKeyedClassLoader.getClassLoaderKey( clazz );
        if ( classLoaderName == null ) {
            classLoaderName = "";
        }
        ClassNameAndLoaderNamePair key = new ClassNameAndLoaderNamePair( classLoaderName, className );
        // The next writeClass for this class sends the full descriptor again, under a new id.
        fStreamState.fCachedObjects.remove( key );
    }

    /**
     * @return the private module channel
     */
    public IModuleFeedbackChannel getModuleFeedback() {
        return fFeedback;
    }

    /**
     * @return the serialization handler
     */
    public ISerializationHandler getSerializationHandler() {
        return fSerializationHandler;
    }

    /* (non-Javadoc)
     * @see java.io.ObjectOutput#flush()
     */
    public void flush() throws IOException {
        fOut.flush();
    }

    /* (non-Javadoc)
     * @see java.io.ObjectOutput#write(int)
     */
    public void write( int b ) throws IOException {
        // While a graph is open, fOut is the graph buffer and raw writes land inside the
        // size-prefixed graph. Otherwise they go straight to the underlying stream.
        fOut.write( b );
    }

    /* (non-Javadoc)
     * @see java.io.ObjectOutput#write(byte[])
     */
    public void write( byte b[] ) throws IOException {
        fOut.write( b );
    }

    /* (non-Javadoc)
     * @see java.io.ObjectOutput#write(byte[], int, int)
     */
    public void write( byte b[], int off, int len ) throws IOException {
        fOut.write( b, off, len );
    }

    /**
     * Write the object into the graph buffer without writing the buffer to the output
     * 
     * @param obj the object to write
     * @throws IOException any exception
     */
    public void writeObjectNoDataOutput( Object obj ) throws IOException {
        writeObject2( obj );
    }

    /**
     * @return the number of buffered bytes of the completed object graphs
     */
    public int getBytesOut() {
        return fStartIndex;
    }

    /**
     * Public method for serializing an object. Any nested objects are serialized before any data is sent to the output.
     * 
     * @see java.io.ObjectOutput#writeObject(java.lang.Object)
     */
    @Override
    public void writeObject( Object obj ) throws IOException {
        writeObject2( obj );
        // Nested calls from collections, arrays and writeExternal see a nonzero count and leave
        // their bytes in the buffer. Only the outermost call drains it.
        if ( checkEndObjectGraph() == true ) {
            writeToDataOutput();
        }
    }

    /**
     * Write the given object into the output stream.
     * 
     * @param obj The object to be written
     * @exception IOException If an error occurs
     */
    private void writeObject2( Object obj ) throws IOException {
        int id;

        if ( isStartObjectGraph() == true ) {
            // Reserve an integer for the size of the object graph, filled in when the outermost object is done.
            // Since objects may be nested, a counter tracks the depth.
            setUpStartObjectGraph();
        }

        boolean completed = false;
        try {
        // Looked up before the null and array checks, but the value is used only by the
        // back-reference branch.
        id = fStreamState.fObjectMap.get( obj );

        // The reset bytes are written after the redirect to the buffer. They travel inside the
        // size-prefixed graph, ahead of the new-object marker of the first object written after
        // reset() or resetCache().
        if ( fStreamState.fNeedsReset ) {
            fOut.write( 74 );
            fStreamState.fNeedsReset = false;
        }

        if ( fStreamState.fNeedsResetCache ) {
            fOut.write( 86 );
            fStreamState.fNeedsResetCache = false;
        }

        // Write out a marker indicating a new object.
        fOut.write( 72 );

        if ( obj == null ) {
            // Write out a marker indicating a null object
            fOut.write( 67 );
        }
        else if ( ( obj instanceof Object[] ) ) {
            // Object arrays are tested before the back-reference branch and are never put into
            // fObjectMap, so the same array written twice is sent in full both times. Elements go
            // through writeObject and nest inside this graph.
            fOut.write( 68 );
            writeClass( obj.getClass() );

            if ( IsengardObjectStreamConstants.kDebugStream ) {
                getFeedbackChannel().warn( sModule, "Write object array class " + obj.getClass() );
            }

            Object[] temp = (Object[]) obj;
            writeInt( temp.length );

            for ( Object o : (Object[]) obj ) {
                writeObject( o );
            }
        }
        else if ( id != 0 ) {
            // Circular reference. Use a single byte to mark this instead of more bytes
            fOut.write( 64 );
            writeInt( id );

            if ( IsengardObjectStreamConstants.kDebugStream ) {
                getFeedbackChannel().warn( sModule, "Write circular referenced object " + id + ": " + obj.getClass() );
            }
        }
        else if ( ( obj instanceof IIsengardCachedData ) && ( ( id = fStreamState.fCachedObjects.get( obj ) ) != 0 ) ) {
            // Used cached class data
            fOut.write( 84 );
            // id holds the cache id assigned in the condition above, not the object map id. The
            // default cache map matches on equals, so any equal cached object reuses this id until
            // resetCache.
            writeInt( id );

            if ( IsengardObjectStreamConstants.kDebugStream ) {
                getFeedbackChannel().warn( sModule, "Write cached object " + id + ": " + obj.getClass() );
            }
        }
        else if ( ( obj instanceof IConstructorExternalizable ) || ( obj instanceof IIsengardWriteReplace ) || ( obj instanceof IIsengardStaticExternalizable ) ||
            ( obj instanceof Externalizable ) ) {
            // An IIsengardCachedData object that is also externalizable is registered in the cache
            // map, not fObjectMap. A later write of it matches the cached-data branch instead of
            // the back-reference branch.
            writeIsengardData( obj );
        }
        else {
            // Known types and other serializable objects
            writeSerializable( obj );
        }
        completed = true;
        }
        finally {
            if ( !completed ) {
                abandonObjectGraph();
            }
        }

        if ( isEndObjectGraph() == true ) {
            prependGraphSizeToOutput();
        }
    }

    /**
     * @return true if this is the beginning of an object graph. Serialized objects can be nested
     */
    private boolean isStartObjectGraph() {
        // The post-increment is a side effect. Every writeObject2 call must increment here once
        // and decrement once in isEndObjectGraph, or the nesting count drifts and graphs are never
        // closed.
        if ( fStreamState.fNestedObjectCount++ == 0 ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Redirect the output to the graph buffer and reserve an integer for the number of bytes of the object graph. The integer is set when the
     * outermost object of the graph is done.
     * 
     * @throws IOException any exception
     */
    private void setUpStartObjectGraph() throws IOException {
        // Buffer the entire object graph in memory
        fTempOutHolder = fOut;
        // Everything until the outermost object finishes goes to the buffer, including raw writes
        // from writeExternal.
        fOut = fObjectSizeDataOut;

        // Sits at fStartIndex and is overwritten by prependGraphSizeToOutput.
        fObjectSizeDataOut.writeInt( -1 ); // placeholder for the graph size
    }

    /**
     * Leave one nesting level after a failed write. At the outermost level, restore the output, drop the unfinished graph from the buffer
     * and reset the stream state that was only sent inside it.
     * 
     * @throws IOException any exception
     */
    private void abandonObjectGraph() throws IOException {
        if ( --fStreamState.fNestedObjectCount == 0 ) {
            fOut = fTempOutHolder;
            fTempOutHolder = null;
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            fObjectSizeOut.writeTo( new DataOutputStream( copy ) );
            fObjectSizeOut.reset();
            fObjectSizeDataOut.write( copy.toByteArray(), 0, fStartIndex );
            reset();
            resetCache();
        }
    }

    /**
     * @return true if this is the end of an object graph. Serialized objects can be nested
     */
    private boolean isEndObjectGraph() {
        if ( --fStreamState.fNestedObjectCount == 0 ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * @return true if this is the end of an object graph. Serialized objects can be nested
     */
    private boolean checkEndObjectGraph() {
        // Reads the count without changing it, so it only reports whether the outermost
        // writeObject2 has just finished.
        if ( fStreamState.fNestedObjectCount == 0 ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Write the size of the finished object graph into its reserved integer
     * 
     * @throws IOException any IO exception
     */
    private void prependGraphSizeToOutput() throws IOException {
        int size = 0;
        // Set output stream back and prepend size to the buffered graph
        fOut = fTempOutHolder;
        fTempOutHolder = null;

        if ( IsengardObjectStreamConstants.kDebugStream ) {
            getFeedbackChannel().warn( sModule, "Write Isengard object size: " + fObjectSizeOut.size() );
        }

        // fStartIndex is where this graph's placeholder was written, because every earlier
        // completed graph ends exactly there.
        size = fObjectSizeOut.size() - fStartIndex;
        // The stored size excludes the 4-byte placeholder itself. For example, with fStartIndex at
        // 0 and a graph body of 20 bytes, the buffer holds 24 bytes, 20 is written at offset 0 and
        // fStartIndex moves to 24, where the next graph's placeholder goes.
        fObjectSizeOut.rewriteInt( fStartIndex, ( size - 4 ) );
        fStartIndex += size;
    }

    public int writeToDataOutput() throws IOException {
        // Starts at 0, so an exception from writeTo leaves it at 0. The finally block then clears
        // the buffer, and the buffered graphs are dropped as the exception propagates.
        int remaining = 0;

        try {
            // writeTo returns the number of bytes left unwritten. A nonzero result keeps the
            // buffer and fStartIndex so a later call can send the rest.
            remaining = fObjectSizeOut.writeTo( fOut );
        }
        finally {
            // Only reset if all data was written out
            if ( remaining == 0 ) {
                // Reset the index
                fObjectSizeOut.reset();
                fStartIndex = 0;
            }
        }

        return remaining;
    }

    /**
     * Write the entire object referencing an Isengard interface
     * 
     * @param obj the Isengard object to be written to the stream
     * @throws IOException any exception
     */
    private void writeIsengardData( Object obj ) throws IOException {

        if ( obj instanceof IIsengardWriteReplace ) {
            // The replacement is what gets registered and written. The original instance is never
            // put into fObjectMap, so writing it again calls writeReplace again.
            obj = ( (IIsengardWriteReplace) obj ).writeReplace();
        }

        // Tested on the replacement, so the replacement's type decides between the cached id
        // sequence and the plain object id sequence.
        if ( obj instanceof IIsengardCachedData ) {
            fOut.write( 83 );
            writeInt( ++fStreamState.fCachedObjectID );
            fStreamState.fCachedObjects.put( obj, fStreamState.fCachedObjectID );

            if ( IsengardObjectStreamConstants.kDebugStream ) {
                getFeedbackChannel().warn( sModule, "Write Isengard cached object " + fStreamState.fCachedObjectID + ": " + obj.getClass() );
                getFeedbackChannel().warn( sModule, "  Object Value: " + obj );
            }
        }
        else {
            fOut.write( 65 );
            writeInt( ++fStreamState.fObjectID );
            // Registered before writeExternal runs, so a reference back to this object from inside
            // its own data is written as a back-reference instead of recursing.
            fStreamState.fObjectMap.put( obj, fStreamState.fObjectID );

            if ( IsengardObjectStreamConstants.kDebugStream ) {
                getFeedbackChannel().warn( sModule, "Write Isengard object " + fStreamState.fObjectID + ": " + obj.getClass() );
                getFeedbackChannel().warn( sModule, "  Object Value: " + obj );
            }
        }

        // The class type. The class is sent with a cache ID so is accessable for the object writeExternal.
        writeClass( obj.getClass() );

        // Class header and/or data
        if ( obj instanceof IConstructorExternalizable ) {
            ( (IConstructorExternalizable) obj ).writeExternal( this );
        }
        else if ( obj instanceof IIsengardStaticExternalizable ) {
            ( (IIsengardStaticExternalizable) obj ).writeExternal( this );
        }
        else if ( obj instanceof Externalizable ) {
            ( (Externalizable) obj ).writeExternal( this );
        }
        else {
            // Reached when the object, after any writeReplace, is none of the three externalizable
            // types. By then the marker, id and class are already in the buffer and the object is
            // registered.
            throw new IOException( "Isengard can't serialize object of class " + obj.getClass() );
        }
    }

    /**
     * Write a Java serializable within the Isengard object stream.
     * 
     * @param obj the object to be serialized by a known type writer or the serialization handler
     * @throws IOException for IO errors
     */
    private void writeSerializable( Object obj ) throws IOException {
        if ( obj instanceof IIsengardCachedData ) {
            fOut.write( 85 );
            writeInt( ++fStreamState.fCachedObjectID );
            fStreamState.fCachedObjects.put( obj, fStreamState.fCachedObjectID );

            if ( IsengardObjectStreamConstants.kDebugStream ) {
                getFeedbackChannel().warn( sModule, "Write Serializable cached object " + fStreamState.fCachedObjectID + ": " + obj.getClass() );
                getFeedbackChannel().warn( sModule, "  Object: " + obj );
            }
        }
        else {
            fOut.write( 66 );
            writeInt( ++fStreamState.fObjectID );

            if ( IsengardObjectStreamConstants.kDebugStream ) {
                getFeedbackChannel().warn( sModule, "Write Serializable object " + fStreamState.fObjectID + ": " + obj.getClass() );
                getFeedbackChannel().warn( sModule, "  Object: " + obj );
            }

            // Registered before the class and contents are written, so self-references inside
            // collections or handler output come back as back-references.
            fStreamState.fObjectMap.put( obj, fStreamState.fObjectID );
        }

        // The class type. The class is sent with a cache ID so is accessable for the object writeExternal.
        writeClass( obj.getClass() );

        writeKnownSerializables( obj );
    }

    /**
     * Write the Java serializable object using a simple protocol for known classes
     * 
     * @param obj the object to write
     * @throws IOException any IO error
     */
    private void writeKnownSerializables( Object obj ) throws IOException {
        // These are exact class comparisons. Subclasses of ArrayList, LinkedList and HashSet skip
        // their dedicated writers and reach writeCollection. Subclasses of HashMap, which are not
        // Collections, go on to the serialization handler.
        if ( obj.getClass() == Integer.class ) {
            writeInt( (Integer) obj );
        }
        else if ( obj.getClass() == Long.class ) {
            writeLong( (Long) obj );
        }
        else if ( obj.getClass() == Double.class ) {
            writeDouble( (Double) obj );
        }
        else if ( obj.getClass() == String.class ) {
            // Written with plain writeUTF whatever the stream version, so String objects never use
            // the string cache. Only calls to this stream's writeUTF do.
            fOut.writeUTF( (String) obj );
        }
        else if ( obj.getClass() == ArrayList.class ) {
            writeArrayList( (ArrayList) obj );
        }
        else if ( obj.getClass() == LinkedList.class ) {
            writeLinkedList( (LinkedList) obj );
        }
        else if ( obj.getClass() == HashMap.class ) {
            writeHashMap( (HashMap) obj );
        }
        else if ( obj.getClass() == HashSet.class ) {
            writeHashSet( (HashSet) obj );
        }
        else if ( Collection.class.isAssignableFrom( obj.getClass() ) ) {
            // The concrete class has already been sent by writeClass, so the members are written
            // simply as size followed by each object.
            writeCollection( (Collection) obj );
        }
        else if ( obj instanceof Class ) {
            writeClass( (Class) obj );
        }
        else if ( obj.getClass() == Boolean.class ) {
            writeBoolean( (Boolean) obj );
        }
        else if ( IsengardObjectInputStream.isArrayOfPrimitivesClass( obj.getClass() ) == true ) {
            writeArrayOfPrimitives( obj );
        }
        else if ( obj instanceof Serializable ) {
            if ( obj.getClass().getName().equals( "com.dorratra.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse" ) &&
                ( fSerializationHandler instanceof DefaultSerializationHandler ) == false ) {
                // This class is written member by member through reflection only when a
                // non-default handler is set. With the default handler it goes through serialize
                // like any other Serializable.
                writeRemoteHttpResponse( obj );
            }
            else {
                fSerializationHandler.serialize( this, obj, fKeyedClassLoader );
            }
        }
        else {
            throw new InvalidClassException( "The class " + obj.getClass().getName()
                + " cannot be serialized by Isengard serialization. Classes must be Externalizable, Serializable, or implement one of the Isengard specific serialization interfaces" );
        }
    }

    /**
     * Write all the primitive arrays
     * 
     * @param o the object to write an array of primitives
     * @throws IOException any IO error
     */
    private void writeArrayOfPrimitives( Object o ) throws IOException {

        // The type byte comes from IsengardObjectInputStream, so reader and writer share one
        // mapping, and the cases below must match it.
        int type = IsengardObjectInputStream.getPrimitiveClassType( o.getClass() );
        writeByte( type );

        switch ( type ) {
        case 75:
            writeIntegerArray( o );
            break;
        case 76:
            writeBooleanArray( o );
            break;
        case 77:
            writeLongArray( o );
            break;
        case 78:
            writeDoubleArray( o );
            break;
        case 79:
            writeByteArray( o );
            break;
        case 80:
            writeFloatArray( o );
            break;
        case 81:
            writeShortArray( o );
            break;
        case 82:
            writeCharArray( o );
            break;
        default:
            // The type byte has already been written when this is reached. It raises
            // IllegalArgumentException, not IOException.
            throw new IllegalArgumentException( "Unknown primitive array type" );
        }

    }

    /**
     * Write a primitive byte array
     * 
     * @param o the generic object as a byte array
     * @throws IOException any IO error
     */
    public void writeByteArray( Object o ) throws IOException {
        byte[] bytes = (byte[]) o;
        writeInt( bytes.length );
        for ( byte aByte : bytes ) {
            writeByte( aByte );
        }
    }

    /**
     * Write a primitive char array
     * 
     * @param o the generic object as a char array
     * @throws IOException any IO error
     */
    public void writeCharArray( Object o ) throws IOException {
        char[] prims = (char[]) o;
        if ( fInputStreamVersion == 1 ) {
            writeInt( prims.length );
            for ( char prim : prims ) {
                writeChar( prim );
            }
            return;
        }

        // write all of the bytes as one optimized array
        byte[] byteArray = new byte[prims.length << 1];
        int byteIndex = 0;
        for ( char prim : prims ) {
            byteArray[byteIndex++] = (byte) ( ( prim >> 8 ) & 0xFF );
            byteArray[byteIndex++] = (byte) ( ( prim ) & 0xFF );
        }
        writeInt( byteArray.length );
        write( byteArray );
    }

    /**
     * Write a primitive double array
     * 
     * @param o the generic object as a double array
     * @throws IOException any IO error
     */
    public void writeDoubleArray( Object o ) throws IOException {
        double[] prims = (double[]) o;
        writeInt( prims.length );
        for ( double prim : prims ) {
            writeDouble( prim );
        }
    }

    /**
     * Write a primitive boolean array
     * 
     * @param o the generic object as a boolean array
     * @throws IOException any IO error
     */
    public void writeBooleanArray( Object o ) throws IOException {
        boolean[] prims = (boolean[]) o;
        writeInt( prims.length );
        for ( boolean prim : prims ) {
            writeBoolean( prim );
        }
    }

    /**
     * Write a primitive float array
     * 
     * @param o the generic object as a float array
     * @throws IOException any IO error
     */
    public void writeFloatArray( Object o ) throws IOException {
        float[] prims = (float[]) o;
        writeInt( prims.length );
        for ( float prim : prims ) {
            writeFloat( prim );
        }
    }

    /**
     * Write a primitive integer array
     * 
     * @param o the generic object as an integer array
     * @throws IOException any IO error
     */
    public void writeIntegerArray( Object o ) throws IOException {
        int[] prims = (int[]) o;
        writeInt( prims.length );
        for ( int prim : prims ) {
            writeInt( prim );
        }
    }

    /**
     * Write a primitive long array
     * 
     * @param o the generic object as a long array
     * @throws IOException any IO error
     */
    public void writeLongArray( Object o ) throws IOException {
        long[] prims = (long[]) o;
        writeInt( prims.length );
        for ( long prim : prims ) {
            writeLong( prim );
        }
    }

    /**
     * Write a primitive short array
     * 
     * @param o the generic object as a short array
     * @throws IOException any IO error
     */
    public void writeShortArray( Object o ) throws IOException {
        short[] prims = (short[]) o;
        writeInt( prims.length );
        for ( short prim : prims ) {
            writeShort( prim );
        }
    }

    /**
     * Write a collection of objects: the size followed by each serialized member.
     * 
     * @param list The collection
     * @throws IOException any IO error
     */
    private void writeCollection( Collection list ) throws IOException {
        writeInt( list.size() );

        for ( Object o : list ) {
            writeObject( o );
        }
    }

    /**
     * Write an ArrayList. Uses iterator to loop through the ArrayList and to serialize each object.
     * 
     * @param list the ArrayList
     * @throws IOException raises any IO error
     */
    private void writeArrayList( ArrayList list ) throws IOException {
        writeInt( list.size() );

        Iterator entries = list.iterator();
        for ( int i = 0; i < list.size(); i++ ) {
            Object obj = entries.next();
            writeObject( obj );
        }
    }

    /**
     * Write an LinkedList. Uses iterator to loop through the LinkedList and to serialize each object.
     * 
     * @param list the LinkedList
     * @throws IOException raises any IO error
     */
    private void writeLinkedList( LinkedList list ) throws IOException {
        writeInt( list.size() );

        Iterator entries = list.iterator();
        for ( int i = 0; i < list.size(); i++ ) {
            Object obj = entries.next();
            writeObject( obj );
        }
    }

    private void writeRemoteHttpResponse( Object response ) throws IOException {
        try {
            Class clazz = response.getClass();

            Object httpCode = clazz.getMethod( "getHttpCode" ).invoke( response );
            writeInt( (Integer) httpCode );

            Object reasonPhrase = clazz.getMethod( "getReasonPhrase" ).invoke( response );
            // Goes through this stream's writeUTF, so in version 2 the phrase uses the string
            // cache.
            writeUTF( (String) reasonPhrase );

            byte[] responseBody = (byte[]) clazz.getMethod( "getResponseBody" ).invoke( response );
            writeInt( responseBody.length );
            write( responseBody );

            HashMap headers = (HashMap) clazz.getMethod( "getHeaders" ).invoke( response );
            // The headers map is written without its own marker, id or class, only its size and
            // entries.
            writeHashMap( headers );
        }
        catch ( Exception e ) {
            // Any failure of the reflective calls or casts surfaces as a single IOException with
            // the cause attached. This includes a missing method, a wrong return type or a null
            // body.
            throw new IOException( "failed to serialize RemoteHttpResponse", e );
        }
    }

    /**
     * Write a HashMap with a proprietary writer. The keys and values are objects and are serialized with the writeObject.
     * 
     * @param map the HashMap containing all the key and values as objects
     * @throws IOException exceptions raised
     */
    private void writeHashMap( HashMap map ) throws IOException {
        writeInt( map.size() );

        Iterator entries = map.entrySet().iterator();
        for ( int i = 0; i < map.size(); i++ ) {
            Map.Entry entry = (Map.Entry) entries.next();

            writeObject( entry.getKey() );
            writeObject( entry.getValue() );
        }
    }

    /**
     * Write a HashSet with a proprietary writer. The members are objects and are serialized with the writeObject.
     * 
     * @param set the HashSet containing all the members as objects
     * @throws IOException exceptions raised
     */
    private void writeHashSet( HashSet set ) throws IOException {
        writeInt( set.size() );

        Iterator entries = set.iterator();

        for ( int i = 0; i < set.size(); i++ ) {
            Object obj = entries.next();
            writeObject( obj );
        }
    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeDouble(double)
     */
    public void writeDouble( double v ) throws IOException {
        fOut.writeDouble( v );
    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeFloat(float)
     */
    public void writeFloat( float v ) throws IOException {
        fOut.writeFloat( v );
    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeByte(int)
     */
    public void writeByte( int v ) throws IOException {
        fOut.writeByte( v );
    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeChar(int)
     */
    public void writeChar( int v ) throws IOException {
        fOut.writeChar( v );
    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeInt(int)
     */
    public void writeInt( int v ) throws IOException {
        fOut.writeInt( v );
    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeShort(int)
     */
    public void writeShort( int v ) throws IOException {
        fOut.writeShort( v );
    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeLong(long)
     */
    public void writeLong( long v ) throws IOException {
        fOut.writeLong( v );
    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeBoolean(boolean)
     */
    public void writeBoolean( boolean v ) throws IOException {
        fOut.writeBoolean( v );
    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeBytes(java.lang.String)
     */
    public void writeBytes( String s ) throws IOException {
        fOut.writeBytes( s );
    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeChars(java.lang.String)
     */
    public void writeChars( String s ) throws IOException {
        fOut.writeChars( s );
    }

    /* (non-Javadoc)
     * @see java.io.DataOutput#writeUTF(java.lang.String)
     */
    public void writeUTF( String value ) throws IOException {

        // Version 1 writes every string inline. Version 2 routes strings through the string cache
        // held in StreamState, which copied streams share.
        if ( fInputStreamVersion == 1 ) {
            fOut.writeUTF( value );
        }
        else {
            writeReferencedString( value );
        }

    }

    /**
     * Only write out a string if it is not in the cache.
     * 
     * @param s the string object to write into the stream
     * @throws IOException for any write IO error
     */
    private void writeReferencedString( String s ) throws IOException {
        // Cache the string and use an integer ID to reference it
        Integer id = (Integer) fStreamState.fCachedStrings.get( s );
        if ( id != null ) {
            fOut.write( 89 );
            writeInt( id );
        }
        else {
            fOut.write( 90 );
            // The id is written before the counter advances, so string ids start at 0, unlike
            // object ids. A string not yet seen is detected by a null lookup, not by 0.
            writeInt( fStreamState.fStringID );
            fStreamState.fCachedStrings.put( s, fStreamState.fStringID++ );

            // Once the counter reaches the cache's reported size, it wraps to 0 and later new
            // strings reuse ids from the start. For example, after ids 0 and 1 in a cache that
            // reports size 2, the next new string is written with id 0 again.
            if ( fStreamState.fStringID == fStreamState.fCachedStrings.size() ) {
                fStreamState.fStringID = 0;
            }
            fOut.writeUTF( s );
        }
    }

    /**
     * Write the class name to the stream. If the class has already been sent once, just write a marker and the identifier to the stream so the
     * descriptor is not sent again. If not, write the class name and class loader name.
     * 
     * Since classes need to be cached, ids are used to track the objects from one stream to the other. The numbering must match and cannot be
     * skipped from one to the other. All ids are unique for the stream. Neither id should ever be 0 so that is reserved for tracking no
     * reference.
     * 
     * @param clazz The object to be written to the stream
     * @exception IOException If an error occurs
     */
    public void writeClass( Class clazz ) throws IOException {
        String className = clazz.getName();
        String classLoaderName = fKeyedClassLoader.getClassLoaderKey( clazz );

        if ( IsengardObjectStreamConstants.kDebugStream ) {
            getFeedbackChannel().warn( sModule, "Writing class type " + className + " with classloader named " + classLoaderName );
        }
        if ( classLoaderName == null ) {
            classLoaderName = "";
        }

        ClassNameAndLoaderNamePair key = new ClassNameAndLoaderNamePair( classLoaderName, className );
        int id = fStreamState.fCachedObjects.get( key );
        if ( id != 0 ) {
            // If true, send the marker and the id so the client can look up the internally stored class
            fOut.write( 69 );
            writeInt( id );
        }
        else {
            // Send the marker and all the class data. Add 1 which is the static id for tracking.
            fOut.write( 70 );
            // Classes, methods and cached data all draw from the one fCachedObjectID counter, so
            // their ids interleave. The pre-increment keeps 0 free as the value the maps return
            // for an absent key.
            writeInt( ++fStreamState.fCachedObjectID );

            // The client should cache the class name and loader name mapping to the id
            fStreamState.fCachedObjects.put( key, fStreamState.fCachedObjectID );

            // Written directly as UTF, not through the string cache
            fOut.writeUTF( classLoaderName );
            // The name is mapped only for the wire. The cache key above keeps the internal name.
            fOut.writeUTF( WireFormatClassNameMapper.mapInternalToWire( className ) );
        }
    }

    /**
     * 
     * The module feedback channel
     * 
     * @return FeedbackChannel the feedback channel
     */
    private IModuleFeedbackChannel getFeedbackChannel() {
        return fFeedback;
    }

    /**
     * Write a method object to the stream.
     * 
     * @param method The object to be written to the stream
     * @exception IOException If an error occurs
     */
    public void writeMethod( Method method ) throws IOException {

        // The method is registered before its declaring class and parameter types are written.
        // When called from a writeExternal, the nesting count is above zero, so the nested
        // writeObject for the parameter types stays in the current graph.
        int id = fStreamState.fCachedObjects.get( method );
        if ( id != 0 ) {
            // If true, send the marker and the id so the client can look up the internally stored method
            fOut.write( 88 );
            writeInt( id );
        }
        else {
            // Send the marker and all the method data. Add 1 which is the static id for tracking.
            fOut.write( 87 );
            writeInt( ++fStreamState.fCachedObjectID );

            // The client should cache the method mapping to the id
            fStreamState.fCachedObjects.put( method, fStreamState.fCachedObjectID );

            // The method's declaring class name
            writeClass( method.getDeclaringClass() );

            // The method name
            fOut.writeUTF( method.getName() );

            // The parameter types
            writeObject( method.getParameterTypes() );
        }
    }

    /**
     * An interface to map object to an integral key for external serialization.
     */
    public interface ObjectCacheMap {
        /**
         * @param key the key
         * @return the cached integer
         */
        public int get( Object key );

        /**
         * @param key the key
         * @param id the id to store
         */
        public void put( Object key, int id );

        /**
         * @param key the key
         */
        public void remove( Object key );
    }

    /**
     * An interface to map object as an IdentityHashMap to an integral key for external serialization.
     */
    public interface IdentityObjectMap {
        /**
         * @param key the key
         * @return the cached integer
         */
        public int get( Object key );

        /**
         * @param key the key
         * @param id the id to store
         */
        public void put( Object key, int id );

        /**
         * @param key the key
         */
        public void remove( Object key );
    }

    /**
     * A default cache map that implements the ObjectCacheMap interface. External stream handlers can replace the factory to choose what kind of
     * hashmap is used.
     */
    public static class DefaultCacheMap implements ObjectCacheMap {
        Map<Object, Integer> map = new HashMap<Object, Integer>();

        public int get( Object key ) {
            Integer value = map.get( key );
            // A missing key reads as 0, which every caller treats as having no id yet. Maps
            // supplied through the factory must keep this rule.
            return value == null ? 0 : value;
        }

        public void put( Object key, int value ) {
            map.put( key, value );
        }

        public void remove( Object key ) {
            map.remove( key );
        }
    }

    /**
     * A default identity map that implements the IdentityObjectMap interface. External stream handlers can replace the factory to choose what
     * kind of hashmap is used.
     */
    public static class DefaultIdentityObjectMap implements IdentityObjectMap {
        /**
         * Identity-based, so two equal but distinct objects get separate ids and are each sent in
         * full. DefaultCacheMap matches on equals instead.
         */
        Map<Object, Integer> map = new IdentityHashMap<Object, Integer>();

        public int get( Object key ) {
            Integer value = map.get( key );
            return value == null ? 0 : value;
        }

        public void put( Object key, int value ) {
            map.put( key, value );
        }

        public void remove( Object key ) {
            map.remove( key );
        }
    }

    /**
     * Factory interface for creating the host-specific caches uses for the Isengard stream.
     */
    public interface CacheFactory {
        /**
         * @return the cache map
         */
        public ObjectCacheMap create();

        /**
         * @return the identity object map
         */
        public IdentityObjectMap createIdentityMap();
    }

    /**
     * The default cache factory
     */
    public static CacheFactory factory = new CacheFactory() {
        /**
         * @return the cache map object
         */
        public ObjectCacheMap create() {
            // factory is a public static field. Replacing it affects only StreamStates, reset and
            // resetCache calls made afterwards, and maps already created are kept.
            return new DefaultCacheMap();
        }

        public IdentityObjectMap createIdentityMap() {
            return new DefaultIdentityObjectMap();
        }
    };

    // A container for the stream state so duplicated Isengard output streams can be created from the same state variables
    private static class StreamState {

        /**
         * Nesting depth of the object graph being written
         */
        int fNestedObjectCount;

        /**
         * true if a RESET is to be written out in the next object written to the stream
         */
        boolean fNeedsReset;

        /**
         * true if a RESET of the cached objects should be written to the stream
         */
        boolean fNeedsResetCache;

        /**
         * Maps the objects sent across the stream to their numerical ids.
         */
        IdentityObjectMap fObjectMap;

        /**
         * The last numerical id given to an object sent across the stream.
         */
        int fObjectID;

        /**
         * Keeps track of the ids of cached data, classes and methods sent in the stream.
         */
        ObjectCacheMap fCachedObjects;

        /**
         * The cached object id
         */
        int fCachedObjectID;

        /**
         * The next id for a cached string
         */
        int fStringID;

        /**
         * Keeps track of the numerical id of strings that are cached in the stream.
         */
        FastIdentityCache fCachedStrings;

        /**
         * Constructor
         * 
         * @param stringCacheSz the string cache size
         */
        public StreamState( int stringCacheSz ) {
            // fNestedObjectCount and fNeedsResetCache keep their defaults of 0 and false. Streams
            // created by the copying constructor share this state, so their ids, caches and
            // nesting depth are common.
            fObjectMap = factory.createIdentityMap();
            fObjectID = 0;
            fCachedObjects = factory.create();
            fCachedObjectID = 0;
            fCachedStrings = new FastIdentityCache( stringCacheSz );
            fStringID = 0;
            fNeedsReset = false;
        }
    };
}
