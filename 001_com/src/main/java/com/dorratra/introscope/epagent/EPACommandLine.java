package com.dorratra.introscope.epagent;

import com.dorratra.introscope.agent.util.AgentCommandLine;
import com.dorratra.util.commandline.ACommandLineParser;
import com.dorratra.util.commandline.CommandLine;
import com.dorratra.util.commandline.ParsingException;
import com.dorratra.util.text.IStringLocalizer;

/**
 * The EPAgent's command line: -installbase (or -i) names the installation directory; without
 * it the installation is looked up the default way. A command line that can't be parsed is
 * reported with the help text and then ignored.
 */
class EPACommandLine extends AgentCommandLine
{
    private static final String[] kInstallBaseOptions = new String[] { "-installbase", "-i" };

    private final IStringLocalizer fLocalizer;
    private String fInstallBase;

    EPACommandLine(String[] args, IStringLocalizer localizer)
    {
        super(args);
        fLocalizer = localizer;
        addParser(new InstallBaseParser());
        if (!parseCommandLine())
        {
            printHelp(String.valueOf(fException.getLocalizedMessage()));
        }
    }

    /**
     * @return the installation directory given, or null
     */
    String getInstallBase()
    {
        return fInstallBase;
    }

    private class InstallBaseParser extends ACommandLineParser
    {
        InstallBaseParser()
        {
            super(kInstallBaseOptions);
        }

        public void ICommandLineParser_parseCommand(CommandLine commandLine, String option) throws ParsingException
        {
            fInstallBase = consumeNextCommand(option + ": the installation directory is missing");
        }

        public String ISingleCommandHelpProvider_getHelpText()
        {
            return fLocalizer.IStringLocalizer_getLocalizedString("EPA_Command_Line_Install_Base_Help");
        }

        public String ISingleCommandHelpProvider_getArgumentPrompt()
        {
            return "<directory>";
        }
    }
}
