package com.dorratra.isengard.container;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.stream.RegisteredMessageStreamPublisher;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/* Bean to publish streams
 */
public class BeanPublisher
{
    //final members
    private final Map<String,RegisteredMessageStreamPublisher<?>> fStreams = new HashMap<String,RegisteredMessageStreamPublisher<?>>();
    private final PostOffice fPostOffice;

    BeanPublisher(PostOffice po) 
    {
        fPostOffice = po;
    }

    void activate() 
    {
    }

    void deactivate() 
    {
        // Every publisher is closed before the map is cleared, so none stays open once the bean is
        // deactivated; the map is empty afterwards.
        for (RegisteredMessageStreamPublisher<?> pub : fStreams.values())
            pub.close();
        fStreams.clear();
    }

    void removeStream(String stream) 
    {
        // Removing before closing means each publisher is closed once; an unknown name is ignored.
        RegisteredMessageStreamPublisher<?> pub = fStreams.remove(stream);
        if (pub != null)
            pub.close();
    }

    void setStreamGroups(String name, String[] groups) 
    {
        // Groups for a name that has no stream yet are dropped, not stored for a later
        // createStream.
        RegisteredMessageStreamPublisher<?> pub = fStreams.get(name);
        if (pub != null)
            pub.setGroupAccess(groups);
    }

    /**
     * Create a stream to publish with no properties and null groups
     * @param name
     * @param clazz
     * @throws EntryAlreadyExistsException
     * @throws InvalidIsengardInterface
     * @throws ConnectionException
     */
    <T> void createStream(String name, Class<T> clazz) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException 
    {
        createStream(name, clazz, new HashMap());
    }

    /**
     * Create a stream to publish with null groups
     * @param name
     * @param clazz
     * @param properties
     * @throws InvalidIsengardInterface
     * @throws EntryAlreadyExistsException
     * @throws ConnectionException
     */
    <T> void createStream(String name, Class<T> clazz, Map properties) throws EntryAlreadyExistsException, InvalidIsengardInterface, ConnectionException 
    {
        // The publisher is built before it is stored, so if construction throws, the map is left
        // unchanged.
        RegisteredMessageStreamPublisher<T> stream = new RegisteredMessageStreamPublisher<T>(fPostOffice, name, clazz, properties, null);
        fStreams.put(name, stream);
    }

    /**
     * Returns the publisher if 1 is published, or null if otherwise
     * @return
     */
    Object getPublisher() 
    {
         // With zero or several streams there is no single publisher to return, so the result is
         // null.
         if (fStreams.size() == 1)
         {
             Iterator<RegisteredMessageStreamPublisher<?>> it = fStreams.values().iterator();
             RegisteredMessageStreamPublisher<?> stream = it.next();
             if (stream != null)
                 return stream.getPublisher();
         }
         return null;
    }

    Object getPublisher(String name) 
    {
        RegisteredMessageStreamPublisher<?> stream = fStreams.get(name);
        if (stream != null)
            return stream.getPublisher();
        return null;
    }

    public int getSubscriptionCount() 
    {
        // This is the number of streams created by this publisher bean.
        return fStreams.size();
    }
}
