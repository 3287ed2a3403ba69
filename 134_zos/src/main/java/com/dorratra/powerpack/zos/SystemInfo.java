package com.dorratra.powerpack.zos;

import java.io.UnsupportedEncodingException;

/**
 * SystemInfo holds z/OS data.  The data is updated by the updateCurrentTaskInfo
 * method, which does the work of identifing the current job, and then getting
 * information about this job's environment.  The methods to access the data are
 * just get commands.
 */
public class SystemInfo
{
    // String buffer and reference constants.
    private static final String EBCDIC = "Cp500";
    /**
     * The last string field ends at offset 58 (52 + 6), so the buffer must be at least that large.
     */
    private static final int STRINGS_ARRAY_SIZE = 65;
    /**
     * Offsets and lengths must match the layout the native call writes. Each field starts where
     * the previous one ends, e.g. SYSID at 16 + 4 = 20 is where SYSPLEX starts.
     */
    private static final int JOB_NAME_OFFSET         =  0;
    private static final int JOB_NAME_LENGTH         =  8;
    private static final int SYSTEM_NAME_OFFSET      =  8;
    private static final int SYSTEM_NAME_LENGTH      =  8;
    private static final int SYSID_OFFSET            = 16;
    private static final int SYSID_LENGTH            =  4;
    private static final int SYSPLEX_NAME_OFFSET     = 20;
    private static final int SYSPLEX_NAME_LENGTH     =  8;
    private static final int LPAR_NAME_OFFSET        = 28;
    private static final int LPAR_NAME_LENGTH        =  8;
    private static final int OS_NAME_OFFSET          = 36;
    private static final int OS_NAME_LENGTH          = 16;
    private static final int OS_VERSION_OFFSET       = 52;
    private static final int OS_VERSION_LENGTH       =  6;	

    // Integer buffer and reference constants.
    private static final int SYSINFO_ARRAY_SIZE = 32;
    /**
     * Indices into the 32-slot array filled by the native call; slots from 16 up are not read
     * here.
     */
    private static final int CPUS_ONLINE         =  0;
    private static final int ZAAPS_ONLINE        =  1;
    private static final int ZIIPS_ONLINE        =  2;
    private static final int AVG_CPU_USAGE       =  3;
    private static final int PAGING_RATE         =  4;
    private static final int RAW_MIPS            =  5;
    private static final int RAW_MSUS            =  6;
    private static final int JOB_ASID            =  7;
    private static final int JOB_TCB_TIME        =  8;
    private static final int JOB_SRB_TIME        =  9;
    private static final int JOB_ZAAP_TIME       = 10;
    private static final int JOB_ZIIP_TIME       = 11;
    private static final int USER_BELOW_16MB     = 12;
    private static final int LSQA_BELOW_16MB     = 13;
    private static final int USER_ABOVE_16MB     = 14;
    private static final int LSQA_ABOVE_16MB     = 15;	

    // Long buffer and reference constants.
    private static final int TIMER_ARRAY_SIZE = 12;
    /**
     * Only the first three of the twelve slots are read.
     */
    private static final int CPU_TIME         =  0;
    private static final int ZAAP_TIME        =  1;
    private static final int ZIIP_TIME        =  2;

    // String fields.
    private String jobName;
    private String systemName;
    private String sysid;
    private String sysplexName;
    private String lparName;
    private String osName;
    private String osVersion;
    private String hexAsid;

    // Numeric fields.
    private long cpusOnline;
    private long zaapsOnline;
    private long ziipsOnline;
    private long averageCpuUsage;
    private long pagingRate;
    private long mips;
    private long msus;
    private long tcbTime;
    private long srbTime;
    private long totalTime;
    private long zaapTime;
    private long ziipTime;
    private long userPrivateBelow16MB;
    private long userPrivateAbove16MB;
    private long lsqaPrivateBelow16MB;
    private long lsqaPrivateAbove16MB;

    // Called on z/OS to fill arrays with values.
    public static native void getCurrentTaskInfoJni(byte[] strings, long[] sysinfo);
    public static native void getCurrentProcessorTimesJni(long[] times);

    // Getter methods for every field.
    public String getJobName()              { return jobName;               }
    public String getSystemName()           { return systemName;            }
    public String getSysid()                { return sysid;                 }
    public String getSysplexName()          { return sysplexName;           }
    public String getLparName()             { return lparName;              }
    public String getOsName()               { return osName;                }
    public String getOsVersion()            { return osVersion;             }
    public String getHexAsid()              { return hexAsid;               }
    public long getCpusOnline()             { return cpusOnline;            }
    public long getZaapsOnline()            { return zaapsOnline;           }
    public long getZiipsOnline()            { return ziipsOnline;           }
    public long getAverageCpuUsage()        { return averageCpuUsage;       }
    public long getPagingRate()             { return pagingRate;            }
    public long getMips()                   { return mips;                  }
    public long getMsus()                   { return msus;                  }
    public long getTcbTime()                { return tcbTime;               }
    public long getSrbTime()                { return srbTime;               }
    public long getTotalTime()              { return totalTime;             }
    public long getZaapTime()               { return zaapTime;              }
    public long getZiipTime()               { return ziipTime;              }
    public long getUserPrivateBelow16MB()   { return userPrivateBelow16MB;  }
    public long getUserPrivateAbove16MB()   { return userPrivateAbove16MB;  }
    public long getLsqaPrivateBelow16MB()   { return lsqaPrivateBelow16MB;  }
    public long getLsqaPrivateAbove16MB()   { return lsqaPrivateAbove16MB;  }

    // Update all of the information associated with a z/OS task and the CP.
    public void updateCurrentTaskInfo()
    {
        // Without the library, every field keeps its earlier value: null for strings and zero for
        // numbers if never updated.
        if (!LibraryLoader.libraryLoaded())
        {
            return;
        }

        // Call the native library to get the current system information.
        byte[] strings = new byte[STRINGS_ARRAY_SIZE];
        long[] sysinfo = new long[SYSINFO_ARRAY_SIZE];
        try
        {
            getCurrentTaskInfoJni(strings, sysinfo);
        }
        catch (Exception e)
        {
            System.out.println(e);
            // All copying comes after the call, so a failure leaves every field as it was, not
            // half updated.
            return;
        }

        // Extract and decode the job's information.
        jobName     = stringFromByteArray(strings, JOB_NAME_OFFSET,     JOB_NAME_LENGTH);
        systemName  = stringFromByteArray(strings, SYSTEM_NAME_OFFSET,  SYSTEM_NAME_LENGTH);
        sysid       = stringFromByteArray(strings, SYSID_OFFSET,        SYSID_LENGTH);
        sysplexName = stringFromByteArray(strings, SYSPLEX_NAME_OFFSET, SYSPLEX_NAME_LENGTH);
        lparName	= stringFromByteArray(strings, LPAR_NAME_OFFSET,    LPAR_NAME_LENGTH);
        osName      = stringFromByteArray(strings, OS_NAME_OFFSET,      OS_NAME_LENGTH);
        osVersion 	= stringFromByteArray(strings, OS_VERSION_OFFSET,   OS_VERSION_LENGTH);

        // Catch the special case where no LPAR name was provided.
        if (lparName.length() == 0)
        {
        	lparName = "- none -";
        }
        
        // Display the address space identifier in hex.
        long decimalAsid = sysinfo[JOB_ASID];
        // Example: an ASID of 46 gives "2E".
        hexAsid = Long.toHexString(decimalAsid).toUpperCase();

        // Copy the system information.
        cpusOnline     = sysinfo[CPUS_ONLINE];
        zaapsOnline    = sysinfo[ZAAPS_ONLINE];
        ziipsOnline    = sysinfo[ZIIPS_ONLINE];
        averageCpuUsage= sysinfo[AVG_CPU_USAGE];
        pagingRate     = sysinfo[PAGING_RATE];
        
	// Divide MIPS by 1000 and round to the nearest value.
        mips = (sysinfo[RAW_MIPS] + 500) / 1000;
        
        msus           = sysinfo[RAW_MSUS];
        tcbTime        = sysinfo[JOB_TCB_TIME];
        srbTime        = sysinfo[JOB_SRB_TIME];
        // updateCurrentProcessorTimes later overwrites this sum with the native CPU time value.
        totalTime      = tcbTime + srbTime;
        zaapTime       = sysinfo[JOB_ZAAP_TIME];
        ziipTime       = sysinfo[JOB_ZIIP_TIME];
        userPrivateBelow16MB = sysinfo[USER_BELOW_16MB];
        userPrivateAbove16MB = sysinfo[USER_ABOVE_16MB];
        lsqaPrivateBelow16MB = sysinfo[LSQA_BELOW_16MB];
        lsqaPrivateAbove16MB = sysinfo[LSQA_ABOVE_16MB];
    }

    // Utility method to convert EBCDIC byte data into a cleaned-up string.
    private String stringFromByteArray(byte[] byteArray, int offset, int length)
    {
        // Convert the data using the provided byte encoding;
    	// there doesn't seem to be a way of doing this as casting.
    	String result = null;
    	try
        {
			// Cp500 is an EBCDIC charset. trim removes the padding. With the constants above,
			// offset + length never goes past the 65-byte buffer.
			result = new String(byteArray, offset, length, EBCDIC).trim();
		}
    	catch (UnsupportedEncodingException e)
    	{
    		// This text becomes the field value; for the LPAR name it is not empty, so "- none -"
    		// is not used.
    		result = "Unsupported encoding!";
		}
        return result;
    }

    // Updates the task's total CPU, zAAP and zIIP times.
    public void updateCurrentProcessorTimes()
    {
        if (!LibraryLoader.libraryLoaded())
        {
            return;
        }

        // Call the library to get the current processor times.
        long[] times = new long[TIMER_ARRAY_SIZE];
        try
        {
            getCurrentProcessorTimesJni(times);
        }
        catch (Exception e)
        {
            System.out.println(e);
            // On failure the three times keep their earlier values, which are zero on a new
            // instance.
            return;
        }

        // Copy the data.
        totalTime = times[CPU_TIME];
        zaapTime  = times[ZAAP_TIME];
        ziipTime  = times[ZIIP_TIME];
    }
}
