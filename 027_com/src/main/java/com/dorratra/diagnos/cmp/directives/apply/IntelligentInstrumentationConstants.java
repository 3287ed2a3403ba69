/*
 * Holds constants for intelligent instrumentation. They cover the indexes into the four-slot short
 * array stored for each method, the state codes that ClassSettingsApplier reads from STATE_INDEX,
 * and the cap on the analysed map. They also give names and defaults for persistence files, lock
 * retries, directive types and type codes.
 */
package com.dorratra.diagnos.cmp.directives.apply;

public class IntelligentInstrumentationConstants
{

	/*
	 * Indexes into the per-method metadata array.
	 * 
	 * State has following values 
	 * 0 - not instrumented yet
	 * 1 - is instrumented and still instrumented
	 * 2 - is not instrumented but got instrumented
	 * 3 - is instrumented but is no longer instrumented
	 * 4 - is not instrumented and not instrumented
	 */
	public static final int SCORE_INDEX = 0;
	public static final int ID_INDEX = 1;
	public static final int STATE_INDEX = 2;
	public static final int INTR_TYPE_INDEX = 3;

	/**
	 * A newly allocated short array holds 0 in every slot, so a fresh metadata entry starts in
	 * this state.
	 */
	public static final short NOT_INSTRUMENTED_YET = 0;
	public static final short INSTRUMENTED_STILL_INSTRUMENTED = 1;
	public static final short NOT_INSTRUMENTED_INSTRUMENTED = 2;
	public static final short INSTRUMENTED_NOT_INSTRUMENTED = 3;
	public static final short NOT_INSTRUMENTED_STILL_NOT_INSTRUMENTED = 4;

	/**
	 * ClassSettingsApplier stops analysing new methods once analysedMapSize reaches this value,
	 * and those methods are left uninstrumented.
	 */
	public static final int ANALYSED_MAP_SIZE_CLAMP = 300000;
	public static final short AUTO_INSTRUMENTED_SCORE = Short.MAX_VALUE;
	public static final short VISIBILITY_GAP_INSTRUMENTED_SCORE = Short.MAX_VALUE - 5;
	
	/**
	 * The auto type value equals AUTO_INSTRUMENTED_SCORE, and the visibility-gap type value equals
	 * VISIBILITY_GAP_INSTRUMENTED_SCORE.
	 */
	public static final short INSTR_TYPE_AUTO = Short.MAX_VALUE;
	public static final short INSTR_TYPE_VISIBILITY_GAP = Short.MAX_VALUE - 5;
	
	public static final String AUTO_PERSIST_PBD_FILENAME = "AutoPersist.pbd";
	
	public static final int DEFAULT_NUMBER_OF_ATTEMPTS_TO_ACQUIRE_LOCK_FOR_READER = 3;
	public static final int DEFAULT_NUMBER_OF_ATTEMPTS_TO_ACQUIRE_LOCK_FOR_WRITER = 3;
	public static final int DEFAULT_RETRY_TIMEOUT_TO_ACQUIRE_LOCK = 500;
	
	public static final String RETRY_ATTEMPTS_TO_ACQUIRE_LOCK_FOR_READER_SYSTEM_PROPERTY = 
			"introscope.agent.deep.persistence.retry.attempts.reader";
	public static final String RETRY_ATTEMPTS_TO_ACQUIRE_LOCK_FOR_WRITER_SYSTEM_PROPERTY = 
			"introscope.agent.deep.persistence.retry.attempts.writer";
	public static final String RETRY_TIMEOUT_TO_ACQUIRE_LOCK_SYSTEM_PROPERTY = 
			"introscope.agent.deep.persistence.retry.timeout";
	
	public static final String HOTDEPLOY_NAME = "hotdeploy";
	public static final String FILELOCK_NAME = "AutoPersist.lock";
	public static final String INSTRUMENT_DIRECTIVE_TYPE = "instrument";
	public static final String SKIP_DIRECTIVE_TYPE = "skip";
	
	public static final String TYPE_SCORE_LEVEL = "S";
	public static final String TYPE_ENTRY_POINT = "E";
	public static final String TYPE_BACKEND = "B";
	public static final String TYPE_RUNTIME_GAP = "R";
}
