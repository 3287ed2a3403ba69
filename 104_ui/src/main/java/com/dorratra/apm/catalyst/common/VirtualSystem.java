package com.dorratra.apm.catalyst.common;

/**
 * A virtual computer, with the physical computer it runs on.
 */
public class VirtualSystem extends ComputerSystem
{
	private static final long serialVersionUID = 1L;

	private final ComputerSystem fParentHost;

	public VirtualSystem(String name, String dnsName, String primaryIP4Address, String primaryIP6Address, ComputerSystem parentHost)
	{
		super(name, dnsName, primaryIP4Address, primaryIP6Address);
		fParentHost = parentHost;
	}

	/**
	 * @return the physical computer it runs on, or null when not known
	 */
	public ComputerSystem getParentHost()
	{
		return fParentHost;
	}
}
