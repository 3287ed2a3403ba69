/*
 * Fills a caller-supplied map with 80 fixed entries, each pairing a boxed integer key with a Class
 * object from the org.quadevex.jxutil.net.ddm.qddrdbd package. init is the only entry point. For
 * every entry it checks a package-private static Class field, loads the named class through
 * classForName only while that field is still null, stores the result in the field, and puts it
 * into the map. The fields act as a shared cache that lasts as long as InitCP stays loaded, so
 * later calls to init, even on other maps, skip the loading step. A class that cannot be loaded
 * stops init with an Error partway through.
 */
package org.quadevex.jxutil.net.ddm.drda;

import java.util.Map;

/**
 * Holds no instance state; every member is static, so the class serves only as a holder for init,
 * the cached Class fields and the loading helper.
 */
public final class InitCP
{
	/**
	 * Writes the entries in the order the statements appear, each through Map.put, so a key
	 * already present in cp has its old value replaced, while keys not listed here keep whatever
	 * the caller put in. The map is used raw, so any Map implementation is accepted, and a null
	 * map ends the call with a NullPointerException at the first put.
	 */
	public static void init(Map cp)
	{
		// Every statement follows this pattern: the conditional expression yields the cached field
		// when it is set, and otherwise the value of the assignment, which is the freshly loaded
		// class. On the first call accrdbClass is null, so ACCRDB is loaded, kept in the field and
		// stored under 8193. On a second call the field is already set, and the same Class object
		// goes into the map without another lookup. new Integer makes a distinct box each time,
		// but Integer.equals compares values, so a map that compares keys with equals still finds
		// the entry for any Integer holding 8193.
		cp.put(new Integer(8193),
			accrdbClass == null	? ( accrdbClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.ACCRDB"))  : accrdbClass);
		cp.put(new Integer(8194),
			bgnbndClass == null	? ( bgnbndClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.BGNBND"))  : bgnbndClass);
		cp.put(new Integer(8196),
			bndsqlsttClass == null	? ( bndsqlsttClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.BNDSQLSTT"))  : bndsqlsttClass);
		cp.put(new Integer(8197),
			clsqryClass == null	? ( clsqryClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.CLSQRY"))  : clsqryClass);
		cp.put(new Integer(8198),
			cntqryClass == null	? ( cntqryClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.CNTQRY"))  : cntqryClass);
		cp.put(new Integer(8199),
			drppkgClass == null	? ( drppkgClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.DRPPKG"))  : drppkgClass);
		cp.put(new Integer(8200),
			dscsqlsttClass == null	? ( dscsqlsttClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.DSCSQLSTT"))  : dscsqlsttClass);
		cp.put(new Integer(8201),
			endbndClass == null	? ( endbndClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.ENDBND"))  : endbndClass);
		cp.put(new Integer(8202),
			excsqlimmClass == null	? ( excsqlimmClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.EXCSQLIMM"))  : excsqlimmClass);
		cp.put(new Integer(8203),
			excsqlsttClass == null	? ( excsqlsttClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.EXCSQLSTT"))  : excsqlsttClass);
		cp.put(new Integer(8204),
			opnqryClass == null	? ( opnqryClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.OPNQRY"))  : opnqryClass);
		cp.put(new Integer(8205),
			prpsqlsttClass == null	? ( prpsqlsttClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PRPSQLSTT"))  : prpsqlsttClass);
		cp.put(new Integer(8206),
			rdbcmmClass == null	? ( rdbcmmClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.RDBCMM"))  : rdbcmmClass);
		cp.put(new Integer(8207),
			rdbrllbckClass == null	? ( rdbrllbckClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.RDBRLLBCK"))  : rdbrllbckClass);
		cp.put(new Integer(8208),
			rebindClass == null	? ( rebindClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.REBIND"))  : rebindClass);
		// Keys are not contiguous: 8209 and 8211, for example, are never put. A lookup for them
		// gets whatever the caller's map already held, or null from a HashMap without that key.
		cp.put(new Integer(8210),
			dscrdbtblClass == null	? ( dscrdbtblClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.DSCRDBTBL"))  : dscrdbtblClass);
		cp.put(new Integer(8212),
			excsqlsetClass == null	? ( excsqlsetClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.EXCSQLSET"))  : excsqlsetClass);
		// The keys keep rising here, as they do across the whole method. With a fresh
		// LinkedHashMap the iteration order follows these statements, while a HashMap gives no
		// such order.
		cp.put(new Integer(8450),
			qryprctypClass == null	? ( qryprctypClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.QRYPRCTYP"))  : qryprctypClass);
		cp.put(new Integer(8452),
			prddtaClass == null	? ( prddtaClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PRDDTA"))  : prddtaClass);
		cp.put(new Integer(8453),
			rdbcmtokClass == null	? ( rdbcmtokClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.RDBCMTOK"))  : rdbcmtokClass);
		cp.put(new Integer(8454),
			decprcClass == null	? ( decprcClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.DECPRC"))  : decprcClass);
		cp.put(new Integer(8456),
			rdbcolidClass == null	? ( rdbcolidClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.RDBCOLID"))  : rdbcolidClass);
		cp.put(new Integer(8457),
			pkgidClass == null	? ( pkgidClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGID"))  : pkgidClass);
		cp.put(new Integer(8458),
			pkgnamClass == null	? ( pkgnamClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGNAM"))  : pkgnamClass);
		cp.put(new Integer(8460),
			pkgsnClass == null	? ( pkgsnClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGSN"))  : pkgsnClass);
		cp.put(new Integer(8461),
			pkgcnstknClass == null	? ( pkgcnstknClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGCNSTKN"))  : pkgcnstknClass);
		cp.put(new Integer(8463),
			rdbaccclClass == null	? ( rdbaccclClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.RDBACCCL"))  : rdbaccclClass);
		cp.put(new Integer(8464),
			rdbnamClass == null	? ( rdbnamClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.RDBNAM"))  : rdbnamClass);
		cp.put(new Integer(8465),
			outexpClass == null	? ( outexpClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.OUTEXP"))  : outexpClass);
		cp.put(new Integer(8466),
			pkgnamctClass == null	? ( pkgnamctClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGNAMCT"))  : pkgnamctClass);
		cp.put(new Integer(8467),
			pkgnamcsnClass == null	? ( pkgnamcsnClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGNAMCSN"))  : pkgnamcsnClass);
		cp.put(new Integer(8468),
			qryblkszClass == null	? ( qryblkszClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.QRYBLKSZ"))  : qryblkszClass);
		cp.put(new Integer(8470),
			rtnsqldaClass == null	? ( rtnsqldaClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.RTNSQLDA"))  : rtnsqldaClass);
		cp.put(new Integer(8471),
			sqlsttnbrClass == null	? ( sqlsttnbrClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.SQLSTTNBR"))  : sqlsttnbrClass);
		cp.put(new Integer(8474),
			rdbalwupdClass == null	? ( rdbalwupdClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.RDBALWUPD"))  : rdbalwupdClass);
		cp.put(new Integer(8475),
			bndchkexsClass == null	? ( bndchkexsClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.BNDCHKEXS"))  : bndchkexsClass);
		cp.put(new Integer(8476),
			pkgrploptClass == null	? ( pkgrploptClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGRPLOPT"))  : pkgrploptClass);
		cp.put(new Integer(8477),
			bndcrtctlClass == null	? ( bndcrtctlClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.BNDCRTCTL"))  : bndcrtctlClass);
		cp.put(new Integer(8478),
			pkgathoptClass == null	? ( pkgathoptClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGATHOPT"))  : pkgathoptClass);
		cp.put(new Integer(8479),
			sqlcsrhldClass == null	? ( sqlcsrhldClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.SQLCSRHLD"))  : sqlcsrhldClass);
		cp.put(new Integer(8480),
			sttstrdelClass == null	? ( sttstrdelClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.STTSTRDEL"))  : sttstrdelClass);
		cp.put(new Integer(8481),
			sttdecdelClass == null	? ( sttdecdelClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.STTDECDEL"))  : sttdecdelClass);
		cp.put(new Integer(8482),
			sttdatfmtClass == null	? ( sttdatfmtClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.STTDATFMT"))  : sttdatfmtClass);
		cp.put(new Integer(8483),
			stttimfmtClass == null	? ( stttimfmtClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.STTTIMFMT"))  : stttimfmtClass);
		cp.put(new Integer(8484),
			pkgisolvlClass == null	? ( pkgisolvlClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGISOLVL"))  : pkgisolvlClass);
		// If an earlier statement threw, this and every later entry are absent from cp while the
		// earlier ones stay, because nothing undoes puts already made. Their cache fields also
		// stay set, so a retry reuses them and loads only the rest.
		cp.put(new Integer(8485),
			pkgdftcstClass == null	? ( pkgdftcstClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGDFTCST"))  : pkgdftcstClass);
		cp.put(new Integer(8486),
			bndsttasmClass == null	? ( bndsttasmClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.BNDSTTASM"))  : bndsttasmClass);
		cp.put(new Integer(8487),
			maxsctnbrClass == null	? ( maxsctnbrClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.MAXSCTNBR"))  : maxsctnbrClass);
		cp.put(new Integer(8488),
			dftrdbcolClass == null	? ( dftrdbcolClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.DFTRDBCOL"))  : dftrdbcolClass);
		cp.put(new Integer(8489),
			rdbrlsoptClass == null	? ( rdbrlsoptClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.RDBRLSOPT"))  : rdbrlsoptClass);
		cp.put(new Integer(8493),
			pkgrplvrsClass == null	? ( pkgrplvrsClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGRPLVRS"))  : pkgrplvrsClass);
		cp.put(new Integer(8495),
			dgrioprlClass == null	? ( dgrioprlClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.DGRIOPRL"))  : dgrioprlClass);
		cp.put(new Integer(8496),
			bndexpoptClass == null	? ( bndexpoptClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.BNDEXPOPT"))  : bndexpoptClass);
		cp.put(new Integer(8497),
			pkgownidClass == null	? ( pkgownidClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGOWNID"))  : pkgownidClass);
		cp.put(new Integer(8498),
			qryblkctlClass == null	? ( qryblkctlClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.QRYBLKCTL"))  : qryblkctlClass);
		cp.put(new Integer(8501),
			crrtknClass == null	? ( crrtknClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.CRRTKN"))  : crrtknClass);
		cp.put(new Integer(8504),
			prcnamClass == null	? ( prcnamClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PRCNAM"))  : prcnamClass);
		cp.put(new Integer(8506),
			nbrrowClass == null	? ( nbrrowClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.NBRROW"))  : nbrrowClass);
		cp.put(new Integer(8507),
			trgdftrtClass == null	? ( trgdftrtClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.TRGDFTRT"))  : trgdftrtClass);
		cp.put(new Integer(8509),
			qryrownbrClass == null	? ( qryrownbrClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.QRYROWNBR"))  : qryrownbrClass);
		cp.put(new Integer(8511),
			pkgathrulClass == null	? ( pkgathrulClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.PKGATHRUL"))  : pkgathrulClass);
		cp.put(new Integer(8512),
			maxrslcntClass == null	? ( maxrslcntClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.MAXRSLCNT"))  : maxrslcntClass);
		cp.put(new Integer(8513),
			maxblkextClass == null	? ( maxblkextClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.MAXBLKEXT"))  : maxblkextClass);
		cp.put(new Integer(8519),
			outovroptClass == null	? ( outovroptClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.OUTOVROPT"))  : outovroptClass);
		cp.put(new Integer(8520),
			rtnextdtaClass == null	? ( rtnextdtaClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.RTNEXTDTA"))  : rtnextdtaClass);
		cp.put(new Integer(8705),
			accrdbrmClass == null	? ( accrdbrmClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.ACCRDBRM"))  : accrdbrmClass);
		cp.put(new Integer(8709),
			opnqryrmClass == null	? ( opnqryrmClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.OPNQRYRM"))  : opnqryrmClass);
		cp.put(new Integer(8715),
			endqryrmClass == null	? ( endqryrmClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.ENDQRYRM"))  : endqryrmClass);
		cp.put(new Integer(8719),
			qrypoprmClass == null	? ( qrypoprmClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.QRYPOPRM"))  : qrypoprmClass);
		cp.put(new Integer(8722),
			opnqflrmClass == null	? ( opnqflrmClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.OPNQFLRM"))  : opnqflrmClass);
		// Loading through Class.forName also runs a class's static initialization the first time.
		// A failure there escapes as an ExceptionInInitializerError rather than through
		// classForName's catch, and because the assignment never completes, the field stays null
		// and the next init tries again.
		cp.put(new Integer(9223),
			sqlamClass == null	? ( sqlamClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.SQLAM"))  : sqlamClass);
		cp.put(new Integer(9224),
			sqlcardClass == null	? ( sqlcardClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.SQLCARD"))  : sqlcardClass);
		cp.put(new Integer(9231),
			rdbClass == null	? ( rdbClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.RDB"))  : rdbClass);
		cp.put(new Integer(9233),
			sqldardClass == null	? ( sqldardClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.SQLDARD"))  : sqldardClass);
		cp.put(new Integer(9236),
			sqlsttClass == null	? ( sqlsttClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.SQLSTT"))  : sqlsttClass);
		cp.put(new Integer(9242),
			qrydscClass == null	? ( qrydscClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.QRYDSC"))  : qrydscClass);
		cp.put(new Integer(9243),
			qrydtaClass == null	? ( qrydtaClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.QRYDTA"))  : qrydtaClass);
		cp.put(new Integer(9292),
			srvlcntClass == null	? ( srvlcntClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.SRVLCNT"))  : srvlcntClass);
		cp.put(new Integer(9293),
			srvlsrvClass == null	? ( srvlsrvClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.SRVLSRV"))  : srvlsrvClass);
		// Last of the 80 entries. Once init returns normally, every cache field is non-null and cp
		// holds a mapping for each listed key.
		cp.put(new Integer(9294),
			srvlstClass == null	? ( srvlstClass = classForName("org.quadevex.jxutil.net.ddm.qddrdbd.SRVLST"))  : srvlstClass);
	}

	/**
	 * One cache slot per entry in init, null until its class is first loaded. The slots are
	 * package-private and not volatile, so other classes in the package can read or overwrite
	 * them. A slot reset to null is simply reloaded on the next init, and two threads running init
	 * at once may each load and store the same class.
	 */
	static Class accrdbClass;
	static Class bgnbndClass;
	static Class bndsqlsttClass;
	static Class clsqryClass;
	static Class cntqryClass;
	static Class drppkgClass;
	static Class dscsqlsttClass;
	static Class endbndClass;
	static Class excsqlimmClass;
	static Class excsqlsttClass;
	static Class opnqryClass;
	static Class prpsqlsttClass;
	static Class rdbcmmClass;
	static Class rdbrllbckClass;
	static Class rebindClass;
	static Class dscrdbtblClass;
	static Class excsqlsetClass;
	static Class qryprctypClass;
	static Class prddtaClass;
	static Class rdbcmtokClass;
	static Class decprcClass;
	static Class rdbcolidClass;
	static Class pkgidClass;
	static Class pkgnamClass;
	static Class pkgsnClass;
	static Class pkgcnstknClass;
	static Class rdbaccclClass;
	static Class rdbnamClass;
	static Class outexpClass;
	static Class pkgnamctClass;
	static Class pkgnamcsnClass;
	static Class qryblkszClass;
	static Class rtnsqldaClass;
	static Class sqlsttnbrClass;
	static Class rdbalwupdClass;
	static Class bndchkexsClass;
	static Class pkgrploptClass;
	static Class bndcrtctlClass;
	static Class pkgathoptClass;
	static Class sqlcsrhldClass;
	static Class sttstrdelClass;
	static Class sttdecdelClass;
	static Class sttdatfmtClass;
	static Class stttimfmtClass;
	static Class pkgisolvlClass;
	static Class pkgdftcstClass;
	static Class bndsttasmClass;
	static Class maxsctnbrClass;
	static Class dftrdbcolClass;
	static Class rdbrlsoptClass;
	static Class pkgrplvrsClass;
	static Class dgrioprlClass;
	static Class bndexpoptClass;
	static Class pkgownidClass;
	static Class qryblkctlClass;
	static Class crrtknClass;
	static Class prcnamClass;
	static Class nbrrowClass;
	static Class trgdftrtClass;
	static Class qryrownbrClass;
	static Class pkgathrulClass;
	static Class maxrslcntClass;
	static Class maxblkextClass;
	static Class outovroptClass;
	static Class rtnextdtaClass;
	static Class accrdbrmClass;
	static Class opnqryrmClass;
	static Class endqryrmClass;
	static Class qrypoprmClass;
	static Class opnqflrmClass;
	static Class sqlamClass;
	static Class sqlcardClass;
	static Class rdbClass;
	static Class sqldardClass;
	static Class sqlsttClass;
	static Class qrydscClass;
	static Class qrydtaClass;
	static Class srvlcntClass;
	static Class srvlsrvClass;
	static Class srvlstClass;

	/**
	 * Turns a fully qualified name into its Class using Class.forName, which resolves the name
	 * through InitCP's own class loader. It converts the checked ClassNotFoundException into an
	 * unchecked NoClassDefFoundError, so init can call it without declaring any exception.
	 */
	static Class classForName(String className)
	{
		try
		{
			// The single-argument form initializes the class as well, so the class's static
			// initialization runs here on its first load.
			return Class.forName(className);
		}
		catch(ClassNotFoundException x)
		{
			// Only the message of the caught exception carries over; the exception object itself
			// is not attached as the cause of the new Error.
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
}
