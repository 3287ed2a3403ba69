/*
 * Runs repeated JCA interactions against CICS through the CICS Transaction Gateway resource
 * adapter, building a CCI connection from the connection settings inherited from Test. Each doTest
 * call opens a connection, runs a synchronous send-and-receive interaction kLimit times on one
 * Interaction, prints one '+', and closes both. main applies any command-line arguments once, then
 * calls doTest in an endless loop.
 */
package com.dorratra.powerpack.sysview.test.ctg;

import com.ibm.connector2.cics.ECIInteractionSpec;
import com.ibm.connector2.cics.ECIManagedConnectionFactory;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;

public class TestInteraction extends Test
{
    /**
     * Number of executes per '+'; because it is static and not final, a change affects every
     * instance and also the getDescription text.
     */
    static public int kLimit = 100;

    @Override
    public String getDescription()
    {
        return "Each '+' is " + kLimit + " JCA interaction executes.";
    }

    @Override
    public boolean doTest() throws Exception
    {
        ECIManagedConnectionFactory managedConnectionFactory =
                new ECIManagedConnectionFactory();
        managedConnectionFactory.setConnectionURL(url);
        managedConnectionFactory.setServerName(serverName);
        managedConnectionFactory.setPortNumber(port);
        managedConnectionFactory.setApplid(applId);

        ConnectionFactory connectionFactory =
                (ConnectionFactory) managedConnectionFactory.createConnectionFactory();

        Connection connection = connectionFactory.getConnection();

        Interaction interaction = connection.createInteraction();

        ECIInteractionSpec interactionSpec = new ECIInteractionSpec();
        interactionSpec.setCommareaLength(20);
        interactionSpec.setReplyLength(20);
        interactionSpec.setFunctionName(programName);
        interactionSpec.setTranName(transactionName);
        interactionSpec.setInteractionVerb(ECIInteractionSpec.SYNC_SEND_RECEIVE);

        SimpleBrokenRecord record = new SimpleBrokenRecord();
        // With kLimit at 100, one doTest call issues 100 executes on the same interaction and
        // record before printing a single '+'.
        for (int count = 0; count < kLimit; ++count)
        {
            interaction.execute(interactionSpec, record, record);
        }
        System.out.print("+");

        interaction.close();
        connection.close();

        return true;
    }

    public static void main(String[] args) throws Exception
    {
        System.out.println("Begin " + TestInteraction.class.getCanonicalName());
        TestInteraction testInteraction = new TestInteraction();
        // Arguments are applied only when some are given, so with none the inherited settings keep
        // whatever values Test starts them with.
        if (args.length > 0)
        {
            testInteraction.handleCommandLineArgs(args);
        }
        while (true)
        {
            testInteraction.doTest();
        }
    }
}
