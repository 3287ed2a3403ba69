package com.dorratra.util.commandline;

import com.dorratra.util.text.IStringLocalizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Asks the user on a console to pick one of a few options, each chosen by typing its character.
 */
public class CommandLinePrompt
{
	private final BufferedReader fIn;
	private final PrintWriter fOut;

	/**
	 * @param in where the answers are read from
	 * @param out where the prompt is printed
	 * @param localizer the localizer of the caller; the prompt lines come localized already, so
	 *        the prompt itself has no text of its own to localize
	 */
	public CommandLinePrompt(InputStream in, PrintWriter out, IStringLocalizer localizer)
	{
		fIn = new BufferedReader(new InputStreamReader(in));
		fOut = out;
	}

	/**
	 * Prints the lines, then reads answers until one starts with one of the options, compared
	 * without regard to case; the last line is printed again before each new try.
	 *
	 * @param promptLines the text to show; the last line asks the question
	 * @param options the characters the user may answer with, in lower case
	 * @return the option chosen, or 0 when the input ends or cannot be read
	 */
	public char showPrompt(String[] promptLines, char[] options)
	{
		for (int i = 0; i < promptLines.length; i++)
		{
			fOut.println(promptLines[i]);
		}
		while (true)
		{
			fOut.flush();
			String answer;
			try
			{
				answer = fIn.readLine();
			}
			catch (IOException e)
			{
				return 0;
			}
			if (answer == null)
			{
				return 0;
			}
			answer = answer.trim();
			if (answer.length() > 0)
			{
				char response = Character.toLowerCase(answer.charAt(0));
				for (int i = 0; i < options.length; i++)
				{
					if (options[i] == response)
					{
						return response;
					}
				}
			}
			if (promptLines.length > 0)
			{
				fOut.println(promptLines[promptLines.length - 1]);
			}
		}
	}
}
