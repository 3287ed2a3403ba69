/*
 * Picks and connects the network protocol object from the properties. For version 2, UseSSL
 * selects the SSL variant, or else a UseAsync key selects the asynchronous one.
 */
package org.quadevex.jxdbcon.postgresql;

/**
 * A PostgreSQL connection that uses network
 * comunication with the backend. 
 *
 */
public class NetConnection extends PGConnection implements PGConstants
{
   private Thread protoThread;

   protected PGProtocol connect(java.util.Properties props)
      throws java.sql.SQLException
   {
		PGProtocol proto = null;
      // A non-numeric ProtoVersion makes parseInt throw NumberFormatException; the default is 2.
      int ver = Integer.parseInt(props.getProperty("ProtoVersion", "2"));
      switch (ver) {
         case 0:
            throw PGExceptions.notSupported();
         case 1: 
            throw PGExceptions.notSupported();
         case 2: 
				if (null==props.getProperty("UseSSL"))
				{
					if (props.containsKey("UseAsync")) proto=new NetProtocolV2Async();
					else proto=new NetProtocolV2();
				} else proto=new NetProtocolV2SSL();
            break;
      }
		proto.connect(props);
		return proto;
	}
}
