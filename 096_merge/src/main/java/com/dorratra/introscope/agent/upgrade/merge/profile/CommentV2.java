package com.dorratra.introscope.agent.upgrade.merge.profile;

import com.dorratra.introscope.agent.upgrade.merge.LineV2;

/**
 * Represents a comment in the profile file.
 * 
 */
public class CommentV2 extends LineV2
{
	/**
	 * constructor for the class
	 * @param comment the comment text
	 * @param index the sequence number of the comment in all the comments 
	 */
	public CommentV2(String comment, int index)
	{
		// Sets the fields inherited from LineV2. The index is the comment's position among
		// comments.
		lineContent = comment;
		lineIndex = index;
	}
}
