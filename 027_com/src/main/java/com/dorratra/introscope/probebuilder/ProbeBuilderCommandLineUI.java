/*
 * Turns compiler progress events into console output and turns compile errors into interactive
 * console questions whose answers decide how the compiler carries on. Progress methods print
 * localized lines to the output writer, but only when the environment is verbose. Error methods
 * build a three-line prompt from a header, the exception text and a localized question. They read
 * a one-character answer through a CommandLinePrompt on System.in and report it either as a
 * boolean result or as a DGCompilationFailedException code (copy 10, skip 11, stop 12). When
 * fSilent is set, no output or prompt is shown, and fixed results are returned or thrown.
 */
package com.dorratra.introscope.probebuilder;

import com.dorratra.diagnos.cmp.DGCompilationFailedException;
import com.dorratra.diagnos.cmp.batch.CompilerEnvironment;
import com.dorratra.diagnos.cmp.ui.ICompilerUI;
import com.dorratra.util.commandline.CommandLinePrompt;
import com.dorratra.util.text.ILocalizableException;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;

import java.io.PrintWriter;

public class ProbeBuilderCommandLineUI implements ICompilerUI
{
    private PrintWriter fOut;
    private CompilerEnvironment fEnvironment;
    private IStringLocalizer fLocalizer;
    private CommandLinePrompt fPrompt;
    /**
     * When true, every method returns before printing or prompting, and the error handlers give
     * fixed answers instead of asking.
     */
    private boolean fSilent;
    /**
     * Code thrown by the processing-file handler in silent mode; set to 10, the same code the copy
     * answer produces.
     */
    private int fDefaultOption;

    private String fPromptString;
    /**
     * Answer characters for the file-error prompt, stored in the order copy, skip, stop.
     */
    private char[] fPromptOptions;
    private char fCopyChar;
    private char fSkipChar;
    private char fStopChar;

    /**
     * Question and answer set for the general-error and copy-error prompts.
     */
    private String fContinueStopPromptString;
    private char[] fContinueStopPromptOptions;
    private char fContinueChar;

    private String fPackageName;

    public ProbeBuilderCommandLineUI(CompilerEnvironment env, PrintWriter out, IStringLocalizer localizer)
    {
        fEnvironment = env;
        fOut = out;
        fLocalizer = localizer;
        // The prompt writes to the same writer as the status lines, so questions and progress
        // messages appear in one stream.
        fPrompt = new CommandLinePrompt(System.in, out, fLocalizer);
        fSilent = false;
        fDefaultOption = 10;
        // Every prompt string and answer character is resolved once here and then reused by every
        // prompt.
        fPromptString = fLocalizer.IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_UI_Copy_Skip_Stop_Prompt");
        fCopyChar = getLocalizedChar("Probe_Builder_Command_Line_UI_Copy_Option");
        fSkipChar = getLocalizedChar("Probe_Builder_Command_Line_UI_Skip_Option");
        fStopChar = getLocalizedChar("Probe_Builder_Command_Line_UI_Stop_Option");
        fPromptOptions = new char[3];
        fPromptOptions[0] = fCopyChar;
        fPromptOptions[1] = fSkipChar;
        fPromptOptions[2] = fStopChar;
        fContinueStopPromptString = fLocalizer.IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_UI_Continue_Stop_Prompt");
        fContinueChar = getLocalizedChar("Probe_Builder_Command_Line_UI_Continue_Option");
        fContinueStopPromptOptions = new char[2];
        fContinueStopPromptOptions[0] = fContinueChar;
        // The stop character is shared with the copy/skip/stop prompt, so the same letter means
        // stop in both questions.
        fContinueStopPromptOptions[1] = fStopChar;
    }

    /**
     * Returns the first character of the localized string in lower case, so "Copy" gives 'c'; a
     * missing or empty string gives the character 0.
     */
    private char getLocalizedChar(String key)
    {
        String str = fLocalizer.IStringLocalizer_getLocalizedString(key);
        if ((str == null) || (str.length() == 0))
            return 0;
        else
            return Character.toLowerCase(str.charAt(0));
    }

    public void ICompilerUI_setup(String packageName, int itemCount)
    {
        // Stored before the silent check so that close can print the same package name later.
        fPackageName = packageName;
        if (fSilent == true) return;
        if (fEnvironment.isVerbose() == true)
        {
            if (fPackageName != null)
                fOut.println(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Converting", fPackageName));
        }
    }

    public void ICompilerUI_updateStatusBar(String fileName, int entryNum)
    {
        if (fSilent == true) return;
        if (fEnvironment.isVerbose() == true)
        {
            if (fileName != null)
                fOut.println(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Processing", fileName));
        }
    }

    public void ICompilerUI_setStatusText(String statusText)
    {
        if (fSilent == true) return;
        if (fEnvironment.isVerbose() == true)
        {
            if (statusText != null)
                fOut.println(statusText);
        }
    }

    public void ICompilerUI_setStatusMessage(ILocalizableMessage message)
    {
        // Localizes the message, then routes it through setStatusText so the same silent, verbose
        // and null rules apply.
        ICompilerUI_setStatusText(message.ILocalizableMessage_getLocalizedMessage(fLocalizer));
    }

    public void ICompilerUI_close()
    {
        if (fSilent == true) return;
        if (fEnvironment.isVerbose() == true)
        {
            if (fPackageName != null)
                fOut.println(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Closing", fPackageName));
        }
    }

    /**
     * Returns true only when the user answers with the continue character; silent mode returns
     * true without asking.
     */
    public boolean ICompilerUI_handleException(Exception e)
    {
        if (fSilent == true) return true;

        // The localized message is preferred, with toString as the fallback; if e is null, the
        // null text is passed to the formatter.
        String errorMessage = null;
        if (e instanceof ILocalizableException)
        {
            ILocalizableMessage locMessage = ((ILocalizableException)e).ILocalizableException_getLocalizableMessage();
            errorMessage = locMessage.ILocalizableMessage_getLocalizedMessage(fLocalizer);
        }
        if (errorMessage == null)
        {
            if (e != null)
                errorMessage = e.toString();
        }

        String[] prompt = new String[3];
        prompt[0] = fLocalizer.IStringLocalizer_getLocalizedString("Probe_Builder_Command_Line_UI_Generic_Error_Message");
        prompt[1] = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_UI_Exception_Message", errorMessage);
        prompt[2] = fContinueStopPromptString;

        char response = fPrompt.showPrompt(prompt, fContinueStopPromptOptions);
        // Any answer other than continue, including stop, yields false.
        if (response == fContinueChar)
            return true;
        else
            return false;
    }

    /**
     * Reports the decision only by throwing; for example, answering the skip letter throws code
     * 11.
     */
    public void ICompilerUI_handleExceptionProcessingFile(String file, Exception e) throws DGCompilationFailedException
    {
        if (fSilent == true)
            throw new DGCompilationFailedException(fDefaultOption);

        String errorMessage = null;
        if (e instanceof ILocalizableException)
        {
            ILocalizableMessage locMessage = ((ILocalizableException)e).ILocalizableException_getLocalizableMessage();
            errorMessage = locMessage.ILocalizableMessage_getLocalizedMessage(fLocalizer);
        }
        if (errorMessage == null)
        {
            if (e != null)
                errorMessage = e.toString();
        }

        String[] prompt = new String[3];
        prompt[0] = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_UI_File_Error_Message", file);
        prompt[1] = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_UI_Exception_Message", errorMessage);
        prompt[2] = fPromptString;

        char response = fPrompt.showPrompt(prompt, fPromptOptions);
        // Answers are compared in the order copy, skip, stop; an answer matching none of them
        // returns without throwing.
        if (response == fCopyChar)
            throw new DGCompilationFailedException(10);
        else if (response == fSkipChar)
            throw new DGCompilationFailedException(11);
        else if (response == fStopChar)
            throw new DGCompilationFailedException(12);
    }

    /**
     * Offers only continue or stop, because the copy prompt uses the two-option question.
     */
    public void ICompilerUI_handleExceptionCopyingFile(String file, Exception e) throws DGCompilationFailedException
    {
        if (fSilent == true)
            throw new DGCompilationFailedException(11);

        String errorMessage = null;
        if (e instanceof ILocalizableException)
        {
            ILocalizableMessage locMessage = ((ILocalizableException)e).ILocalizableException_getLocalizableMessage();
            errorMessage = locMessage.ILocalizableMessage_getLocalizedMessage(fLocalizer);
        }
        if (errorMessage == null)
        {
            if (e != null)
                errorMessage = e.toString();
        }

        String[] prompt = new String[3];
        prompt[0] = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_UI_File_Copy_Error_Message", file);
        prompt[1] = fLocalizer.IStringLocalizer_getFormattedLocalizedString("Probe_Builder_Command_Line_UI_Exception_Message", errorMessage);
        prompt[2] = fContinueStopPromptString;

        char response = fPrompt.showPrompt(prompt, fContinueStopPromptOptions);
        // Continue maps to 11 and stop to 12; any other answer returns normally.
        if (response == fContinueChar)
            throw new DGCompilationFailedException(11);
        else if (response == fStopChar)
            throw new DGCompilationFailedException(12);
    }
}
