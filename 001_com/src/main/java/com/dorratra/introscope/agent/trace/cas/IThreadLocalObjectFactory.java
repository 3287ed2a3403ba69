/*
 * Each ThreadLocalFactories constant holds at most one IThreadLocalObjectFactory, set through
 * setFactory and read back with getFactory; that factory creates a new object for a given
 * Runnable.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IThreadLocalObjectFactory
{
    enum ThreadLocalFactories
    {
        VirtualStackFactory,
        AppMapStackFactory,
        IntelligentInstrumentationFactory,
        CrossProcessFactory, 
        TransactionIdProviderFactory,
        ComponentTracerThreadLocalFactory;

        private IThreadLocalObjectFactory factory;

        public IThreadLocalObjectFactory getFactory()
        {
            return factory;
        }

        public void setFactory(IThreadLocalObjectFactory factory)
        {
			// If the new and old factory are the same, return early
            if (this.factory == factory)
            {
                return;
            }
            // Once set, the factory can be neither replaced nor cleared: any different value, null
            // included, throws, while passing the same instance again does nothing.
            if (this.factory != null)
            {
				throw new IllegalStateException("Factory for " + this + " already had been set");
            }
			this.factory = factory;
        }
    }

    public Object makeNewThreadLocalObject(Runnable thread);
}
