/*
 * Sends compiler progress and error events either to an interactive command-line UI or straight to
 * plain console output. If the environment asks for the command-line UI at construction, every
 * ICompilerUI call is forwarded to a ProbeBuilderCommandLineUI. That UI writes to the output
 * writer and may prompt the user. Otherwise, progress lines go to the output writer when verbose,
 * and errors are printed on the error writer inside a border of asterisks, with a stack trace when
 * verbose. In that direct mode the error handlers never throw a DGCompilationFailedException, and
 * handleException always returns true.
 */
package com.dorratra.introscope.probebuilder;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.CompilerEnvironment;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.text.ILocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;

import java.io.PrintWriter;

public class ProbeBuilderUI implements ICompilerUI
{
    // compiler environment
    final private CompilerEnvironment fEnvironment;

    // output writer
    final private PrintWriter fOutputWriter;

    // error writer
    final private PrintWriter fErrorWriter;

    // command line UI used for gathering input from the user
    final private ICompilerUI fCommandLineUI;

    // localizer
    final private IStringLocalizer fStringLocalizer;

    // package name
    private String fPackageName;

    // border character for bordered messages
    final private static char kBorderCharacter = '*';

    /**
     * The mode is fixed here because fCommandLineUI is final; later changes to the environment do
     * not switch it.
     */
    public ProbeBuilderUI(CompilerEnvironment env, PrintWriter outputWriter, PrintWriter errorWriter, IStringLocalizer localizer)
    {
        // create command line UI, if necessary
        if (env.useCommandLineUI())
            fCommandLineUI = new ProbeBuilderCommandLineUI(env, outputWriter, localizer);
        else
            fCommandLineUI = null;

        // initialize
        fEnvironment = env;
        fOutputWriter = outputWriter;
        fErrorWriter = errorWriter;
        fStringLocalizer = localizer;
    }

    private PrintWriter getOutputWriter()
    {
        return fOutputWriter;
    }

    private PrintWriter getErrorWriter()
    {
        return fErrorWriter;
    }

    public IStringLocalizer getStringLocalizer()
    {
        return fStringLocalizer;
    }

    /**
     * Every public method checks this pair first; the proxy is currently just the command-line UI.
     */
    private boolean useProxyUI()
    {
        return useCommandLineUI();
    }

    private ICompilerUI getProxyUI()
    {
        return getCommandLineUI();
    }

    /**
     * True exactly when the constructor built a command-line UI.
     */
    private boolean useCommandLineUI()
    {
        if (fCommandLineUI != null)
            return true;
        else
            return false;
    }

    private ICompilerUI getCommandLineUI()
    {
        return fCommandLineUI;
    }

    private boolean isVerbose()
    {
        return fEnvironment.isVerbose();
    }

    public void ICompilerUI_setup(String packageName, int itemCount)
    {
        // Kept even in proxy mode, where the proxy keeps its own copy, so direct-mode close can
        // still name the package.
        fPackageName = packageName;
        if (useProxyUI() == true)
            getProxyUI().ICompilerUI_setup(fPackageName, itemCount);
        else
        {
            if (isVerbose() == true)
            {
                if (fPackageName != null)
                    getOutputWriter().println(fStringLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Converting", fPackageName));
            }
        }
    }

    public void ICompilerUI_updateStatusBar(String fileName, int entryNum)
    {
        if (useProxyUI() == true)
            getProxyUI().ICompilerUI_updateStatusBar(fileName, entryNum);
        else
        {
            if (isVerbose() == true)
            {
                if (fileName != null)
                    getOutputWriter().println(fStringLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Processing", fileName));
            }
        }
    }

    public void ICompilerUI_setStatusText(String statusText)
    {
        if (useProxyUI() == true)
            getProxyUI().ICompilerUI_setStatusText(statusText);
        else
        {
            if (isVerbose() == true)
            {
                if (statusText != null)
                    getOutputWriter().println(statusText);
            }
        }
    }

    public void ICompilerUI_setStatusMessage(ILocalizableMessage message)
    {
        if (useProxyUI() == true)
            getProxyUI().ICompilerUI_setStatusMessage(message);
        else
            ICompilerUI_setStatusText(message.ILocalizableMessage_getLocalizedMessage(getStringLocalizer()));
    }

    public void ICompilerUI_close()
    {
        if (useProxyUI() == true)
            getProxyUI().ICompilerUI_close();
        else
        {
            if (isVerbose() == true)
            {
                if (fPackageName != null)
                    getOutputWriter().println(fStringLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Closing", fPackageName));
            }
        }
    }

    /**
     * Frames one line in asterisks: for "abc", size is 7, giving a row of 7 stars, then "* abc *",
     * then 7 stars.
     */
    private void showBorderedMessage(String message)
    {
        PrintWriter err = getErrorWriter();
        // The extra 4 covers the leading "* " and the trailing " *" around the message.
        int size = message.length() + 4;
        for (int i = 0; i < size; i++)
            err.print(kBorderCharacter);
        err.println();
        err.print(kBorderCharacter);
        err.print(" ");
        err.print(message);
        err.print(" ");
        err.println(kBorderCharacter);
        for (int i = 0; i < size; i++)
            err.print(kBorderCharacter);
        err.println();
    }

    /**
     * The proxy may return false after asking the user, but the direct path always returns true
     * after printing.
     */
    public boolean ICompilerUI_handleException(Exception e)
    {
        if (useProxyUI() == true)
            return getProxyUI().ICompilerUI_handleException(e);
        else
        {
            // The raw getMessage text is used unless the exception carries a localizable message,
            // which then replaces it.
            String message = e.getMessage();
            if (e instanceof ILocalizableException)
                message = ((ILocalizableException)e).ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
            showBorderedMessage(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_UI_General_Exception_Message", message));
            if (isVerbose() == true)
                e.printStackTrace(getErrorWriter());
            return true;
        }
    }

    /**
     * In direct mode the error is only reported and the method returns normally, so no
     * DGCompilationFailedException code reaches the caller; only the proxy can throw here.
     */
    public void ICompilerUI_handleExceptionProcessingFile(String file, Exception e) throws DGCompilationFailedException
    {
        if (useProxyUI() == true)
            getProxyUI().ICompilerUI_handleExceptionProcessingFile(file, e);
        else
        {
            String message = e.getMessage();
            if (e instanceof ILocalizableException)
                message = ((ILocalizableException)e).ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
            showBorderedMessage(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_UI_File_Exception_Message", file, message));
            if (isVerbose() == true)
                e.printStackTrace(getErrorWriter());
        }
    }

    public void ICompilerUI_handleExceptionCopyingFile(String file, Exception e) throws DGCompilationFailedException
    {
        if (useProxyUI() == true)
            getProxyUI().ICompilerUI_handleExceptionCopyingFile(file, e);
        else
        {
            String message = e.getMessage();
            if (e instanceof ILocalizableException)
                message = ((ILocalizableException)e).ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(getStringLocalizer());
            // Uses the same message key as the processing handler, so copy and processing failures
            // print identical text apart from the file and message.
            showBorderedMessage(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Probe_Builder_UI_File_Exception_Message", file, message));
            if (isVerbose() == true)
                e.printStackTrace(getErrorWriter());
        }
    }
}
