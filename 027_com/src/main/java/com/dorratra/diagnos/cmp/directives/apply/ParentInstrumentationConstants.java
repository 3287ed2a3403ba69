/*
 * Holds constants only: a persisted file name, plus default lock-acquisition retry timeout and
 * attempt counts for readers and writers.
 */
package com.dorratra.diagnos.cmp.directives.apply;

public class ParentInstrumentationConstants
{
	public static final String PERSISTED_PBD_FILENAME 							= "JMSParentMethodPersist.pbd";
	public static final int		DEFAULT_RETRY_TIMEOUT_TO_ACQUIRE_LOCK 			= 500;
	/**
	 * Readers and writers have separate attempt counts, so either default can change without
	 * affecting the other.
	 */
	public static final int		DEFAULT_NUMBER_OF_ATTEMPTS_TO_ACQUIRE_LOCK_FOR_READER = 3;
	public static final int		DEFAULT_NUMBER_OF_ATTEMPTS_TO_ACQUIRE_LOCK_FOR_WRITER = 3;
}
