<?xml version="1.0" encoding="UTF-8"?>
<!-- The transaction traces' export as plain text (TransactionTraceExportHelper, format "text"): the session, then each
     trace with its agent and duration and its called components, one a line, indented by depth, with their parameters. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/TransactionTracerSession">
		<xsl:text>Transaction traces of </xsl:text>
		<xsl:value-of select="@User"/>
		<xsl:text>, </xsl:text>
		<xsl:value-of select="@StartDate"/>
		<xsl:text> to </xsl:text>
		<xsl:value-of select="@EndDate"/>
		<xsl:text>&#10;</xsl:text>
		<xsl:apply-templates select="TransactionTrace"/>
	</xsl:template>

	<xsl:template match="TransactionTrace">
		<xsl:text>&#10;</xsl:text>
		<xsl:value-of select="@Domain"/>
		<xsl:text>|</xsl:text>
		<xsl:value-of select="@Host"/>
		<xsl:text>|</xsl:text>
		<xsl:value-of select="@Process"/>
		<xsl:text>|</xsl:text>
		<xsl:value-of select="@AgentName"/>
		<xsl:text>, </xsl:text>
		<xsl:value-of select="@StartDate"/>
		<xsl:text>, duration </xsl:text>
		<xsl:value-of select="@Duration"/>
		<xsl:text>&#10;</xsl:text>
		<xsl:apply-templates select="CalledComponent">
			<xsl:with-param name="indent" select="'  '"/>
		</xsl:apply-templates>
	</xsl:template>

	<xsl:template match="CalledComponent">
		<xsl:param name="indent"/>
		<xsl:value-of select="$indent"/>
		<xsl:value-of select="@MetricPath"/>
		<xsl:text> (</xsl:text>
		<xsl:value-of select="@ComponentType"/>
		<xsl:text>), at </xsl:text>
		<xsl:value-of select="@RelativeTimestamp"/>
		<xsl:text>, duration </xsl:text>
		<xsl:value-of select="@Duration"/>
		<xsl:text>&#10;</xsl:text>
		<xsl:for-each select="Parameters/Parameter">
			<xsl:value-of select="$indent"/>
			<xsl:text>    </xsl:text>
			<xsl:value-of select="@Name"/>
			<xsl:text> = </xsl:text>
			<xsl:value-of select="@Value"/>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
		<xsl:apply-templates select="CalledComponents/CalledComponent">
			<xsl:with-param name="indent" select="concat($indent, '  ')"/>
		</xsl:apply-templates>
	</xsl:template>
</xsl:stylesheet>
