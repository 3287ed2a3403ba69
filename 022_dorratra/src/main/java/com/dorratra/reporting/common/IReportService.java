package com.dorratra.reporting.common;

import com.dorratra.introscope.spec.server.beans.session.SessionToken;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * The server's report service: fills a report from a template with the data it holds.
 */
public interface IReportService extends IMessageService
{
	/**
	 * @return the filled report, ready to be shown or exported
	 * @throws ReportingException if the report cannot be made from the template
	 */
	JasperPrint fillSmartReport(SessionToken sessionToken, SmartReportsTemplate template) throws ConnectionException, ReportingException;
}
