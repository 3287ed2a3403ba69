package com.dorratra.diagnos.cmp.log;

/**
 * The counts a compilation run reports in its summary.
 */
public interface ISummaryInfo
{
	/**
	 * Counts a class read by the compiler.
	 */
	public void ISummaryInfo_addClass();

	/**
	 * Counts a class the compiler changed.
	 */
	public void ISummaryInfo_addModifiedClass();

	/**
	 * Counts a class left as it was.
	 */
	public void ISummaryInfo_addSkippedClass();

	/**
	 * Counts an archive processed.
	 */
	public void ISummaryInfo_addArchive();

	/**
	 * Counts a file copied unchanged.
	 */
	public void ISummaryInfo_addCopiedFile();

	/**
	 * Counts a file left out.
	 */
	public void ISummaryInfo_addSkippedFile();

	/**
	 * Counts an error.
	 */
	public void ISummaryInfo_addError();

	public int ISummaryInfo_getNumClasses();
	public int ISummaryInfo_getNumModifiedClasses();
	public int ISummaryInfo_getNumSkippedClasses();
	public int ISummaryInfo_getNumArchives();
	public int ISummaryInfo_getNumCopiedFiles();
	public int ISummaryInfo_getNumSkippedFiles();
	public int ISummaryInfo_getNumErrors();
}
