package com.dorratra.powerpack.sysview.test.ctg;

import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.JavaGateway;

public class TestChannel extends Test
{
    @Override
    public String getDescription()
    {
        return "Each '+' indicates a completed flow using an ECIRequest, Channel, and Container.";
    }

    @Override
    public boolean doTest() throws Exception
    {
        // Construct an ECI Request for the Channel/Container
        ECIRequest eciRequest =
                new ECIRequest(serverName, null, null, null, null, 1, 0);
        // Create the Channel
        Channel reqChannel = new Channel("CLIENT_PROGRAM_CHANNEL");
        reqChannel.createContainer("CLIENT_PROGRAM_CONTAINER", "CLIENT_PROGRAM_PROP");

        // Associate the Channel with the ECI Request
        eciRequest.setChannel(reqChannel);

        // Create the JavaGateway as a connection to the CICS TG
        JavaGateway gateway = new JavaGateway(url, Integer.parseInt(port), null, null);

        // Start the flow several times
        for (int i = 0; i < 10; i++)
        {
            gateway.flow(eciRequest);
            System.out.print("+");
            Thread.sleep(1000);
        }
        // Close the gateway when finished
        gateway.close();
        return true;
    }

    public static void main(String[] args) throws Exception
    {
        System.out.println("Begin " + TestChannel.class.getCanonicalName());
        TestChannel testCtg = new TestChannel();
        // Runs until the process is stopped; args is never read here.
        while (true)
        {
            testCtg.doTest();
        }
    }


}
