package com.dorratra.powerpack.sysview.test.ctg;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * A test driver that assembles and runs one or more Test instances, as specified
 * in the testClasses.config file.
 */
public class TestJCA
{
    /**
     * Controls how many times to run each test.
     */
    private static int limit = 5;

    /**
     * Used to locate the file with the names of Test implementing classes to run.
     */
    private static final String kConfigFileName = "testClasses.config";

    /**
     * Pass the TestJCA command line arguments on to the Test classes being run.
     */
    private String[] arguments;

    /**
     * Creates the TestJCA test driver.
     * 
     * @param commandLineArguments From TestJCA.main.
     */
    public TestJCA(String[] commandLineArguments)
    {
        this.arguments = commandLineArguments;
    }

    /**
     * @param args Command line arguments; passed on to each test.
     */
    public static void main(String[] args) throws Exception
    {
        TestJCA test = new TestJCA(args);

        System.out.println("Beginning " + TestJCA.class.getCanonicalName());
        System.out.println("Beginning assembly and run of tests.");

        int result = test.assembleAndRunAllTests();

        System.out.println("Assembled and ran " + result + " tests.");

        System.out.println("Test runs complete!");
    }

    /**
     * Assembles and runs all the test classes listed in the config file.
     * 
     * @return The number of tests assembled and run.
     */
    private int assembleAndRunAllTests() throws Exception
    {
        System.out.println("Assembling tests from " + kConfigFileName);
        BufferedReader configReader =
                new BufferedReader(
                        new InputStreamReader(new FileInputStream(kConfigFileName)));

        int numberOfTests = 0;
        // Reads one class name per line until the reader reports no more input.
        while (configReader.ready())
        {
            // Trimming lets blank or whitespace-only lines fail the length check and be skipped,
            // though they are still announced.
            String className = configReader.readLine().trim();

            System.out.println("Assembling and running tests for class " + className);

            if (className.length() > 0)
            {
                // An unknown class name throws and ends the whole run. Only direct subclasses pass
                // the check below; a class extending a subclass of Test is reported and skipped.
                Class<?> theClass = Class.forName(className);

                // Ensure the test class we load is a direct subclass of Test
                if (theClass.getSuperclass().equals(Test.class))
                {
                    // getMethod finds only public methods, inherited ones included; newInstance
                    // needs an accessible no-argument constructor.
                    Method handleArgumentsMethod =
                            theClass.getMethod("handleCommandLineArgs", String[].class);
                    Method getDescriptionMethod = theClass.getMethod("getDescription");
                    // The arguments are wrapped in an Object[] below, so the whole String[]
                    // arrives as the single parameter rather than being spread as varargs.
                    Object testClassInstance = theClass.newInstance();

                    // Send the command line arguments from program start to the test
                    handleArgumentsMethod.invoke(testClassInstance, new Object[] {
                            arguments });

                    // Output the test class description
                    String description =
                            (String) getDescriptionMethod.invoke(testClassInstance);
                    System.out.println(description);

                    // Run the test repeatedly
                    Method doTestMethod = theClass.getMethod("doTest");

                    // Each class runs limit times, 5 by default; an exception inside doTest
                    // arrives wrapped in InvocationTargetException and stops the remaining
                    // classes.
                    for (int i = 0; i < limit; ++i)
                    {
                        doTestMethod.invoke(testClassInstance);
                    }
                    // Counts classes run, not individual doTest calls.
                    numberOfTests++;
                }
                else
                {
                    System.out.println("Class not an instance of "
                            + Test.class.getSimpleName() + ": "
                            + theClass.getCanonicalName());
                }
            }
        }

        return numberOfTests;
    }

}
