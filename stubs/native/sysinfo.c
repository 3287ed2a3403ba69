/*
 * Stand-in for the z/OS system information library (libsysinfo64.so / libsysinfo32.so in the agent's extension folder,
 * not served) that 134_zos's com.dorratra.powerpack.zos.SystemInfo calls through JNI: the same two calls, filled from
 * the host this runs on. Strings are written in EBCDIC (code page 500), as the caller decodes them; what the host has
 * no counterpart for (sysplex, LPAR, zAAPs, zIIPs, MIPs, MSUs, SRB time, LSQA) is left empty or zero.
 *   getCurrentTaskInfoJni(byte[65] strings, long[32] sysinfo): job name (the process' name), system name and SYSID (the
 *     host name), operating system name and version level; CPUs online, average CPU utilization (%, the 1 minute load
 *     over the CPUs), paging rate (major faults of the process), ASID (the process id), TCB time (the process' CPU
 *     time, usecs), user memory high water mark (kb).
 *   getCurrentProcessorTimesJni(long[12] times): the process' CPU time (usecs).
 * Built by parts/pom.xml's agent layout step with the C compiler where the machine has one.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/resource.h>
#include <sys/utsname.h>

static unsigned char ebcdic(unsigned char c)
{
	c = (unsigned char) toupper(c);
	if (c >= 'A' && c <= 'I') return (unsigned char) (0xC1 + c - 'A');
	if (c >= 'J' && c <= 'R') return (unsigned char) (0xD1 + c - 'J');
	if (c >= 'S' && c <= 'Z') return (unsigned char) (0xE2 + c - 'S');
	if (c >= '0' && c <= '9') return (unsigned char) (0xF0 + c - '0');
	switch (c) {
	case '.': return 0x4B;
	case '-': return 0x60;
	case '_': return 0x6D;
	default: return 0x40;
	}
}

/* the text, upper case, in EBCDIC, blank-padded to the field's length */
static void put(jbyte *strings, int offset, int length, const char *text)
{
	int i;
	size_t n = strlen(text);
	for (i = 0; i < length; i++) {
		strings[offset + i] = (jbyte) ebcdic(i < (int) n ? (unsigned char) text[i] : ' ');
	}
}

static jlong cpu_usecs(void)
{
	struct timespec t;
	clock_gettime(CLOCK_PROCESS_CPUTIME_ID, &t);
	return (jlong) t.tv_sec * 1000000 + t.tv_nsec / 1000;
}

JNIEXPORT void JNICALL Java_com_dorratra_powerpack_zos_SystemInfo_getCurrentTaskInfoJni(JNIEnv *env, jclass type,
		jbyteArray stringArray, jlongArray sysinfoArray)
{
	struct utsname host;
	struct rusage usage;
	char job[64] = "";
	double load = 0;
	long cpus = sysconf(_SC_NPROCESSORS_ONLN);
	FILE *f;
	jbyte *strings = (*env)->GetByteArrayElements(env, stringArray, NULL);
	jlong *sysinfo = (*env)->GetLongArrayElements(env, sysinfoArray, NULL);

	uname(&host);
	if ((f = fopen("/proc/self/comm", "r")) != NULL) {
		if (fgets(job, sizeof job, f) != NULL) {
			job[strcspn(job, "\n")] = 0;
		}
		fclose(f);
	}
	if ((f = fopen("/proc/loadavg", "r")) != NULL) {
		if (fscanf(f, "%lf", &load) != 1) {
			load = 0;
		}
		fclose(f);
	}
	getrusage(RUSAGE_SELF, &usage);

	put(strings, 0, 8, job);             /* job name */
	put(strings, 8, 8, host.nodename);   /* system name */
	put(strings, 16, 4, host.nodename);  /* SYSID */
	put(strings, 20, 8, "");             /* sysplex name */
	put(strings, 28, 8, "");             /* LPAR name */
	put(strings, 36, 16, host.sysname);  /* operating system */
	put(strings, 52, 6, host.release);   /* its version level */

	sysinfo[0] = cpus;                                             /* CPUs online */
	sysinfo[3] = cpus > 0 ? (jlong) (load * 100 / cpus) : 0;      /* average CPU utilization (%) */
	sysinfo[4] = usage.ru_majflt;                                  /* paging */
	sysinfo[7] = getpid();                                         /* ASID */
	sysinfo[8] = cpu_usecs();                                      /* TCB time (usecs) */
	sysinfo[14] = usage.ru_maxrss;                                 /* user memory high water mark (kb) */

	(*env)->ReleaseByteArrayElements(env, stringArray, strings, 0);
	(*env)->ReleaseLongArrayElements(env, sysinfoArray, sysinfo, 0);
}

JNIEXPORT void JNICALL Java_com_dorratra_powerpack_zos_SystemInfo_getCurrentProcessorTimesJni(JNIEnv *env, jclass type,
		jlongArray timesArray)
{
	jlong *times = (*env)->GetLongArrayElements(env, timesArray, NULL);
	times[0] = cpu_usecs();
	(*env)->ReleaseLongArrayElements(env, timesArray, times, 0);
}
