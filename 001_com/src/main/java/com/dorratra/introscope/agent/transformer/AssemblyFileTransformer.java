package com.dorratra.introscope.agent.transformer;

/**
 * A transformer plugin of type "assemblytransformer": it is given each assembly that is loaded.
 */
public interface AssemblyFileTransformer
{
	/**
	 * @param assemblyID the ID of the assembly's class loader
	 * @param assemblyPath the path of the assembly
	 * @throws Exception if the transformation failed
	 */
	public void transform(int assemblyID, String assemblyPath) throws Exception;
}
