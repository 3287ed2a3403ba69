/*
 * Keeps one shared "current" CompilerLogDetails in a static holder so that code reached during a
 * transformation can get at it without it being passed along. startSession replaces the held
 * details, getCurrent reads them without clearing, and endSession reads and clears them. Each read
 * falls back to a shared constant when nothing is held.
 */
package com.dorratra.diagnos.cmp.log;

/**
 * This class is meant to store the compiler log details of the current transformation session.
 */

public class CompilerLogDetailsSession
{

    /**
     * Static, so it is shared by every caller of this class.
     */
    private static CurrentCompilerLogDetails kCurrentCompilerLogDetail = new CurrentCompilerLogDetails();

    /**
     * Uses the default message constant. The previous session is not ended here and its details
     * are simply replaced.
     */
    public static void startSession( final String aClassName )
    {
        // create default object

        CompilerLogDetails newCLD = new CompilerLogDetails( aClassName, CompilerLogDetails.kNormalMessageForModeledClassAndMethod );

        kCurrentCompilerLogDetail.setCurrentLogDetails( newCLD );
    }

    public static void startSession( final String aClassName,
        final String aMethodName )
    {
        // create default object

        CompilerLogDetails newCLD = new CompilerLogDetails( aClassName, aMethodName, CompilerLogDetails.kNormalMessageForModeledClassAndMethod );

        kCurrentCompilerLogDetail.setCurrentLogDetails( newCLD );
    }

    public static void startSession( final String aClassName,
        final String aMethodName,
        final String aMessage )
    {
        // create default object

        CompilerLogDetails newCLD = new CompilerLogDetails( aClassName, aMethodName, aMessage );

        kCurrentCompilerLogDetail.setCurrentLogDetails( newCLD );
    }

    /**
     * Never returns null and does not clear. With no session started, it returns kSinkLogDetails.
     */
    public static CompilerLogDetails getCurrent()
    {
        CompilerLogDetails result = kCurrentCompilerLogDetail.getCurrentLogDetails();

        if ( result == null )
        {
            result = CompilerLogDetails.kSinkLogDetails;
        }

        return result;
    }

    /**
     * Falls back to kNullLogDetails, not the kSinkLogDetails that getCurrent uses. This lets
     * callers tell the two cases apart by identity.
     */
    public static CompilerLogDetails endSession()
    {
        CompilerLogDetails result = fetchAndClearCurrentLogDetails();

        if ( result == null )
        {
            result = CompilerLogDetails.kNullLogDetails;
        }

        return result;
    }

    /**
     * Reads before clearing, so the details are returned even though the holder is emptied.
     */
    private static CompilerLogDetails fetchAndClearCurrentLogDetails()
    {
        CompilerLogDetails result = kCurrentCompilerLogDetail.getCurrentLogDetails();
        kCurrentCompilerLogDetail.clearCurrentLogDetails();
        return result;
    }
}
