/*
 * A control message that declares no fields; toString only appends a ping marker.
 */
package com.dorratra.isengard.message;

public class PingMessage extends AControlMessage
{
    private static final long serialVersionUID = 7589781676667516187L;

    public String toString() {
        return super.toString() + "[PingMessage]";
    }
}
