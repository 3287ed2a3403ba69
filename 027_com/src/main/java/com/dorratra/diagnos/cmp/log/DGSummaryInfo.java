package com.dorratra.diagnos.cmp.log;

/**
 * Counts what a compilation run did. The log may be written from several threads, so the counts
 * are kept under the object's lock.
 */
public class DGSummaryInfo implements ISummaryInfo
{
	private int fNumClasses;
	private int fNumModifiedClasses;
	private int fNumSkippedClasses;
	private int fNumArchives;
	private int fNumCopiedFiles;
	private int fNumSkippedFiles;
	private int fNumErrors;

	public synchronized void ISummaryInfo_addClass()
	{
		fNumClasses++;
	}

	public synchronized void ISummaryInfo_addModifiedClass()
	{
		fNumModifiedClasses++;
	}

	public synchronized void ISummaryInfo_addSkippedClass()
	{
		fNumSkippedClasses++;
	}

	public synchronized void ISummaryInfo_addArchive()
	{
		fNumArchives++;
	}

	public synchronized void ISummaryInfo_addCopiedFile()
	{
		fNumCopiedFiles++;
	}

	public synchronized void ISummaryInfo_addSkippedFile()
	{
		fNumSkippedFiles++;
	}

	public synchronized void ISummaryInfo_addError()
	{
		fNumErrors++;
	}

	public synchronized int ISummaryInfo_getNumClasses()
	{
		return fNumClasses;
	}

	public synchronized int ISummaryInfo_getNumModifiedClasses()
	{
		return fNumModifiedClasses;
	}

	public synchronized int ISummaryInfo_getNumSkippedClasses()
	{
		return fNumSkippedClasses;
	}

	public synchronized int ISummaryInfo_getNumArchives()
	{
		return fNumArchives;
	}

	public synchronized int ISummaryInfo_getNumCopiedFiles()
	{
		return fNumCopiedFiles;
	}

	public synchronized int ISummaryInfo_getNumSkippedFiles()
	{
		return fNumSkippedFiles;
	}

	public synchronized int ISummaryInfo_getNumErrors()
	{
		return fNumErrors;
	}
}
