/*
 * Grouped construct ID fixed to the calculator item type and marked IContainableType; only the
 * serial number varies, and equality comes from AESEID.
 */
package com.dorratra.introscope.spec.server.id;

import com.dorratra.introscope.spec.server.type.CalculatorItemType;
import com.dorratra.introscope.spec.server.type.IContainableType;

public class ESECalculatorID extends AESEGroupedConstructID implements IContainableType 
{
    private static final long serialVersionUID = -6521287600945532883L;

    public ESECalculatorID(long serialNumber)
	{
		super(CalculatorItemType.kCalculatorItemType, serialNumber);
	}
    
    public ESECalculatorID()
    {
    }
}
