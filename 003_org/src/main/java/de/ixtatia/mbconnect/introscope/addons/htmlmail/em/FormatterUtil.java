package de.ixtatia.mbconnect.introscope.addons.htmlmail.em;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>
 * FormatterUtil contains the functions to identify if the text the user has given via the UI contains
 * the parameters and what are the standard text to display. It should guarantee that all text will
 * show up when using the {@link MessageFormat}.
 * </p>
 */
public class FormatterUtil
{
	/**
	 * Format and get the parameters and message as it should appear.
	 * 
	 * 
	 * @param prefix the prefix of the message, so nothing will be cutted accientally.
	 * @param message the message which is filled out with the classic method.
	 * @param arguments the arguments which shall be filled in.
	 * @return the formatted String ready to use.
	 * @throws ConsoleMetricReadingException if something was typed wrong and cannot be kept in mind.
	 */
	public static String formatParametersAndMessage(String prefix, String message, Object[] arguments)
			throws ConsoleMetricReadingException
	{
		// Worked example: prefix "Alert", message "{0} [disk full]" and arguments {"web1"} give
		// the chunks {0} and disk full. Each chunk is wrapped in double quotes, which
		// MessageFormat keeps as literal text, so the result is Alert "web1" "disk full". Empty or
		// all-space text returns the prefix plus one space.
		List<String> messageStringList = new ArrayList<String>();

		// identifiy parameter and message chunks.
		FormatterUtil.identifyMessageElements(message, messageStringList);

		//
		// clean up the message and put every single chunk into quotation marks.
		//
		StringBuffer mfStringToFormat = FormatterUtil.cleanupFormatting(messageStringList);

		//
		// put together the message to format and the parameter ready and filled to construct.
		//
		String format = MessageFormat.format(mfStringToFormat.toString(), arguments);

		//
		// make prefix
		//
		return prefix + " " + format.toString().trim();
	}

	/**
	 * Clean up the formatting to the {@link MessageFormat} standard with brackets for explicit text.
	 * 
	 * @param messageStringList the chunks to be formatted.
	 * @return StringBuffer the buffer to append to the message.
	 */
	protected static StringBuffer cleanupFormatting(List<String> messageStringList)
	{
		StringBuffer mfStringBuffer = new StringBuffer();

		// Parameters are quoted too, because a {0} inside double quotes is still replaced by
		// MessageFormat. Only chunks already starting with a double quote are left as they are.
		for (String chunk : messageStringList)
		{
			StringBuffer processedChunk = new StringBuffer();

			//
			// chunks not already starting with a double quote get quoted
			//
			if (chunk.charAt(0) != '"')
			{
				//
				// unknown text block so just quote it.
				//
				processedChunk.append("\"");
				processedChunk.append(chunk);

				//
				// special case: if the last character is a backslash it would escape the closing quote,
				// so an additional backslash is added here.
				//
				if (chunk.endsWith("\\"))
				{
					processedChunk.append("\\");
				}

				processedChunk.append("\"");
				chunk = processedChunk.toString();
			}

			//
			// append the chunk
			//
			mfStringBuffer.append(chunk);
			// The space after the last chunk is removed later by the trim in
			// formatParametersAndMessage.
			mfStringBuffer.append(" ");
		}

		return mfStringBuffer;
	}

	/**
	 * Function to identify the message parts and parameter.
	 * 
	 * Identifying will be done by searching for parametric expression like {PARAM1} and the text blocks in
	 * the form of [ The Text Means] so the text "The Text Means" will be one chunk. By having it in mind it
	 * means that always a beginning and closing delimiting character has to be added to text blocks,
	 * otherwise the appears an exception with an description what is wrong.
	 * 
	 * @param text the text message.
	 * @param messageStringList the List containing the chunks of the message.
	 * @throws ConsoleMetricReadingException if some error occured.
	 */
	protected static void identifyMessageElements(String text, List<String> messageStringList)
			throws ConsoleMetricReadingException
	{
		// message construction
		StringBuffer messageConstructionTempBuffer = null;

		// Only the space character splits tokens. Runs of spaces give no empty tokens, so block
		// text is rejoined with single spaces, and tabs or line breaks stay inside a token.
		StringTokenizer tokenizer = new StringTokenizer(text, " ");

		while (tokenizer.hasMoreElements())
		{
			// The order of the checks matters. A parameter is matched first, even inside an open
			// block, so "[a {0} b]" yields "{0}" before "a b". Standalone is tested before
			// beginning, since "[x]" also starts with a bracket and would otherwise open a block.
			String element = (String) tokenizer.nextElement();
			
			// is this a parameter?
			if (FormatterUtil.isParameter(element))
			{
				messageStringList.add(element);
				continue;
			}

			// is this a message block?
			if (FormatterUtil.isInMiddleOfPhrase(element))
			{
				// do we have a message block begin?
				if (FormatterUtil.hasMessageBlockStarted(messageConstructionTempBuffer))
				{
					messageConstructionTempBuffer.append(element);
					messageConstructionTempBuffer.append(" ");
				}
				else
				{
					// A plain word outside any bracket block is rejected, so all free text must be
					// bracketed.
					throw new ConsoleMetricReadingException(element
							+ " is a text block without caracters and no beginning block");
				}

				continue;
			}

			// is this a single part message block?
			if (FormatterUtil.isStandalone(element))
			{
				// "[x]" becomes the chunk "x", but inside an open block it is an error.
				if (FormatterUtil.hasMessageBlockStarted(messageConstructionTempBuffer))
				{
					throw new ConsoleMetricReadingException(element
							+ " is a single text element but a start character has been found before");
				}
				else
				{
					String substring = element.substring(1); // cut the first one
					messageStringList.add(substring.substring(0, substring.length() - 1)); // cut last one
					continue;
				}
			}

			// is this the beginning of a message block?
			if (FormatterUtil.isPhraseBeginning(element))
			{
				// do we have a message block begin?
				if (FormatterUtil.hasMessageBlockStarted(messageConstructionTempBuffer))
				{
					// of course not, probably the block ending is before? or there where two markers
					// in a row
					throw new ConsoleMetricReadingException(element
							+ " is a text block which starts before an ending of another");
				}

				// starts the block? thus append without beginning
				String substring = element.substring(1); // cut the first one

				// A non-null buffer is the only marker of an open block.
				messageConstructionTempBuffer = new StringBuffer(substring);
				messageConstructionTempBuffer.append(" ");
				continue;
			}

			// is this the ending of a message block?
			if (FormatterUtil.isPhraseEnding(element))
			{
				// do we have a block start?
				if (FormatterUtil.hasMessageBlockStarted(messageConstructionTempBuffer))
				{
					// of course so we will append it without ending
					messageConstructionTempBuffer.append(element.substring(0, element.length() - 1)); // cut last one
				}
				else
				{
					// probably start has just been not at the end
					throw new ConsoleMetricReadingException(element
							+ " is a text block with end characher but no start found");
				}

				// the finished block becomes one chunk
				messageStringList.add(messageConstructionTempBuffer.toString());
				// Resetting to null closes the block, so a following "[" is accepted again.
				messageConstructionTempBuffer = null;
				continue;
			}

			// it is just a mystery
			throw new ConsoleMetricReadingException(element + " is an unknown text block");
		}

		// A block still open at the end rejects the whole text, even when earlier chunks were
		// valid.
		if (messageConstructionTempBuffer != null)
		{
			throw new ConsoleMetricReadingException(text
					+ " contains a text block start element but no end element");
		}

	}

	/**
	 * Verifys if the element is standalone or not.
	 * 
	 * @param element the message.
	 * @return true if standalone block otherwise false.
	 */
	private static boolean isStandalone(String element)
	{
		if (FormatterUtil.isPhraseBeginning(element) && FormatterUtil.isPhraseEnding(element)) // begins and ends?
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Checks if the block of the message has started or not.
	 * 
	 * @param messageConstructionTempBuffer the buffer to verify if it has started.
	 * @return boolean true if started.
	 */
	private static boolean hasMessageBlockStarted(StringBuffer messageConstructionTempBuffer)
	{
		return messageConstructionTempBuffer != null;
	}

	/**
	 * Checks if the given element neither begins nor ends a text block.
	 * 
	 * @param element the element to inspect.
	 * @return true if the element lies inside a text block.
	 */
	private static boolean isInMiddleOfPhrase(String element)
	{
		if (isPhraseBeginning(element)) // is just beginning?
		{
			return false;
		}

		if (FormatterUtil.isPhraseEnding(element)) // or cause its the end?
		{
			return false;
		}

		return true;
	}
	

	/**
	 * Checks if the string in general is the ending phrases.
	 * 
	 * @param element the element to search from.
	 * @return true if it is.
	 */	
	private static boolean isPhraseEnding(String element)
	{
		return element.endsWith("]");
	}

	/**
	 * Checks if the string in general is the beginning phrases.
	 * 
	 * @param element the element to search from.
	 * @return true if it is.
	 */
	private static boolean isPhraseBeginning(String element)
	{
		return element.startsWith("[");
	}

	/**
	 * Checks if in the given element is a parameter declared.
	 * 
	 * @param element the element to inspect.
	 * @return boolean true if it is a parameter.
	 */
	protected static boolean isParameter(String element)
	{
		// Only the first and last characters are checked, so "{0,number}" counts as a parameter.
		// "{0, number}" is split into two tokens by the tokenizer, and neither passes this test.
		return element.startsWith("{") && element.endsWith("}");
	}
}
