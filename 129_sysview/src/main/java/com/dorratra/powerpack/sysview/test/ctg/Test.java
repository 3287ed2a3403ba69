package com.dorratra.powerpack.sysview.test.ctg;

/**
 * Base of the gateway test programs. It holds where the CICS Transaction Gateway is and what the
 * tests call there, which the command line can change, and each test says what it does and runs
 * one round of it.
 * 
 * <p>Command line: pairs of an option and its value, any of <code>-url</code>,
 * <code>-port</code>, <code>-server</code>, <code>-applid</code>, <code>-program</code> and
 * <code>-transaction</code>. The gateway is local (in this process) unless the URL says
 * otherwise.
 */
public abstract class Test
{
    private static final String kUsage =
            "Options: -url <gateway URL> -port <gateway port> -server <CICS server> -applid <APPLID> -program <program name> -transaction <transaction ID>";

    protected String url = "local:";
    protected String port = "2006";
    protected String serverName = "CICS";
    protected String applId = "APPLID";
    protected String programName = "ECHOPROG";
    protected String transactionName = "ECHO";

    /**
     * @return what one round of the test does, as shown before it runs
     */
    public abstract String getDescription();

    /**
     * Runs one round of the test.
     * 
     * @return true when the round completed
     */
    public abstract boolean doTest() throws Exception;

    /**
     * Takes the settings from the command line.
     * 
     * @throws IllegalArgumentException for an unknown option or an option without its value
     */
    public void handleCommandLineArgs(String[] args)
    {
        for (int i = 0; i < args.length; i += 2)
        {
            String option = args[i];
            if (i + 1 >= args.length)
            {
                throw new IllegalArgumentException("No value for " + option + ". " + kUsage);
            }
            String value = args[i + 1];
            if (option.equals("-url"))
            {
                url = value;
            }
            else if (option.equals("-port"))
            {
                port = value;
            }
            else if (option.equals("-server"))
            {
                serverName = value;
            }
            else if (option.equals("-applid"))
            {
                applId = value;
            }
            else if (option.equals("-program"))
            {
                programName = value;
            }
            else if (option.equals("-transaction"))
            {
                transactionName = value;
            }
            else
            {
                throw new IllegalArgumentException("Unknown option " + option + ". " + kUsage);
            }
        }
    }
}
