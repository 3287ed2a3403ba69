package com.dorratra.ui.action;

import java.awt.event.ActionEvent;

/**
 * Produces a fixed object when triggered, to start a chain with a known value.
 */
public class DummyProducingExtendedAction
	extends AOneWayExtendedAction<Object, Object>
{
	private static final long serialVersionUID = 8817962470447306541L;

	private Object fProduct;

	public DummyProducingExtendedAction()
	{
		this(null);
	}

	public DummyProducingExtendedAction(Object product)
	{
		super();
		fProduct = product;
		setIsProducer(true);
	}

	protected void doTriggerAction(ActionEvent actionEvent) throws ExtendedActionException
	{
	}

	public Object IExtendedAction_getProduct() throws ExtendedActionException
	{
		return fProduct;
	}
}
