/*
 * Contained construct ID fixed to the report template item type; only the serial number is
 * supplied by the caller, and all state lives in AESEID.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.ReportTemplateItemType;

/**
 * ESEReportTemplateID
 */
public class ESEReportTemplateID extends AESEContainedConstructID {

	private static final long serialVersionUID = 6769337173022413691L;

	public ESEReportTemplateID(long serialNumber){
		super(ReportTemplateItemType.kReportTemplateType,serialNumber);
	}
	
    public ESEReportTemplateID()
    {
    }	
}
