package com.dorratra.introscope.agent.trace;

/**
 * A SQL normalizer extension ("sqlnormalizer" plugin): rewrites the text of a SQL statement into the
 * form its metrics are named by. StatementNormalizer uses the one named by
 * introscope.agent.sqlagent.normalizer.extension.
 */
public interface ISqlNormalizer
{
    /**
     * @param rawSql the statement text
     * @param maxLength the longest result the caller keeps
     * @return the normalized text, or null when this normalizer has none for it
     */
    public String normalize(String rawSql, int maxLength);
}
