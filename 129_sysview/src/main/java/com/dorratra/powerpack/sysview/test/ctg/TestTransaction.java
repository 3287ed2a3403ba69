/*
 * Exercises CCI local transactions against CICS through the gateway resource adapter, using the
 * connection settings inherited from Test. Each doTest call opens a connection, executes the
 * configured program inside one local transaction and commits it. It then begins a second local
 * transaction on the same connection and rolls it back only if that execute throws. The
 * interaction and connection are closed in the finally block, then a '+' is printed. main applies
 * any command-line arguments, then repeats doTest without end.
 */
package com.dorratra.powerpack.sysview.test.ctg;

import com.ibm.connector2.cics.ECIInteractionSpec;
import com.ibm.connector2.cics.ECIManagedConnectionFactory;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.Record;

public class TestTransaction extends Test
{
    @Override
    public String getDescription()
    {
        return "Each '+' represents a single transaction committed, and a second transaction rolled back.";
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

        LocalTransaction localTransaction = connection.getLocalTransaction();
        // begin must come before the first execute so that the call runs inside the local
        // transaction that commit then ends.
        localTransaction.begin();

        Interaction interaction = connection.createInteraction();

        ECIInteractionSpec interactionSpec = new ECIInteractionSpec();
        interactionSpec.setCommareaLength(20);
        interactionSpec.setReplyLength(20);
        interactionSpec.setFunctionName(programName);
        interactionSpec.setTranName(transactionName);
        interactionSpec.setInteractionVerb(ECIInteractionSpec.SYNC_SEND_RECEIVE);

        Record record = new SimpleBrokenRecord();

        interaction.execute(interactionSpec, record, record);
        localTransaction.commit();

        localTransaction = connection.getLocalTransaction();
        localTransaction.begin();
        try
        {
            // This is the two-argument execute form, which returns an output record instead of
            // filling in a supplied one.
            interaction.execute(interactionSpec, record);
        }
        catch (Exception e)
        {
            // Rollback runs only when execute throws; the exception is then swallowed, so doTest
            // still prints '+' and returns true.
            localTransaction.rollback();
        }
        finally
        {
            interaction.close();
            connection.close();
        }

        System.out.print("+");

        return true;
    }

    public static void main(String[] args) throws Exception
    {
        System.out.println("Begin " + TestTransaction.class.getCanonicalName());
        TestTransaction testTransaction = new TestTransaction();
        if (args.length > 0)
        {
            testTransaction.handleCommandLineArgs(args);
        }
        while (true)
        {
            testTransaction.doTest();
        }
    }
}
