/*
 * Opens a DRDA session over TCP to a DB2 server and sends DDM requests through a DDM object
 * wrapped around the socket. connect must run first: it exchanges attributes, does the security
 * check and then accesses the database, storing the padded database name that the later package,
 * statement and query requests reuse. Each reply goes through dump, which prints it and decodes
 * SQLCARD, SQLDARD and QRYDTA blocks by loading their bytes into a shared framed buffer read by
 * drdain. A QRYDSC reply sets the descriptor that drdain uses to decode later query data.
 */
package org.quadevex.jxdbcon.db2;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import org.quadevex.jxutil.io.DataConverterBE;
import org.quadevex.jxutil.io.FramedByteArrayInputStream;
import org.quadevex.jxutil.net.ddm.DDM;
import org.quadevex.jxutil.net.ddm.qddbasd.ACCSEC;
import org.quadevex.jxutil.net.ddm.qddbasd.AGENT;
import org.quadevex.jxutil.net.ddm.qddbasd.CCSIDMGR;
import org.quadevex.jxutil.net.ddm.qddbasd.CCSIDSBC;
import org.quadevex.jxutil.net.ddm.qddbasd.CMDNSPRM;
import org.quadevex.jxutil.net.ddm.qddbasd.CMNTCPIP;
import org.quadevex.jxutil.net.ddm.qddbasd.EXCSAT;
import org.quadevex.jxutil.net.ddm.qddbasd.EXTNAM;
import org.quadevex.jxutil.net.ddm.qddbasd.MANAGER;
import org.quadevex.jxutil.net.ddm.qddbasd.MGRLVLLS;
import org.quadevex.jxutil.net.ddm.qddbasd.OBJDSS;
import org.quadevex.jxutil.net.ddm.qddbasd.PASSWORD;
import org.quadevex.jxutil.net.ddm.qddbasd.PRDID;
import org.quadevex.jxutil.net.ddm.qddbasd.RPYDSS;
import org.quadevex.jxutil.net.ddm.qddbasd.SECCHK;
import org.quadevex.jxutil.net.ddm.qddbasd.SECMEC;
import org.quadevex.jxutil.net.ddm.qddbasd.SECMGR;
import org.quadevex.jxutil.net.ddm.qddbasd.SRVCLSNM;
import org.quadevex.jxutil.net.ddm.qddbasd.SRVNAM;
import org.quadevex.jxutil.net.ddm.qddbasd.USRID;
import org.quadevex.jxutil.net.ddm.qddprmd.BYTSTRDR;
import org.quadevex.jxutil.net.ddm.qddprmd.CHRSTRDR;
import org.quadevex.jxutil.net.ddm.qddprmd.DATA;
import org.quadevex.jxutil.net.ddm.qddprmd.NAMDR;
import org.quadevex.jxutil.net.ddm.qddprmd.NAMSYMDR;
import org.quadevex.jxutil.net.ddm.qddprmd.TYPDEFNAM;
import org.quadevex.jxutil.net.ddm.qddprmd.TYPDEFOVR;
import org.quadevex.jxutil.net.ddm.drda.ACCRDB;
import org.quadevex.jxutil.net.ddm.drda.BGNBND;
import org.quadevex.jxutil.net.ddm.drda.CRRTKN;
import org.quadevex.jxutil.net.ddm.drda.DSCRDBTBL;
import org.quadevex.jxutil.net.ddm.drda.ENDBND;
import org.quadevex.jxutil.net.ddm.drda.OPNQRY;
import org.quadevex.jxutil.net.ddm.drda.PKGCNSTKN;
import org.quadevex.jxutil.net.ddm.drda.PKGID;
import org.quadevex.jxutil.net.ddm.drda.PKGISOLVL;
import org.quadevex.jxutil.net.ddm.drda.PKGNAMCSN;
import org.quadevex.jxutil.net.ddm.drda.PKGNAMCT;
import org.quadevex.jxutil.net.ddm.drda.PKGSN;
import org.quadevex.jxutil.net.ddm.drda.PRPSQLSTT;
import org.quadevex.jxutil.net.ddm.drda.QRYBLKSZ;
import org.quadevex.jxutil.net.ddm.drda.QRYDSC;
import org.quadevex.jxutil.net.ddm.drda.QRYDTA;
import org.quadevex.jxutil.net.ddm.drda.RDB;
import org.quadevex.jxutil.net.ddm.drda.RDBACCCL;
import org.quadevex.jxutil.net.ddm.drda.RDBCOLID;
import org.quadevex.jxutil.net.ddm.drda.RDBNAM;
import org.quadevex.jxutil.net.ddm.drda.RTNSQLDA;
import org.quadevex.jxutil.net.ddm.drda.SQLAM;
import org.quadevex.jxutil.net.ddm.drda.SQLCARD;
import org.quadevex.jxutil.net.ddm.drda.SQLDARD;
import org.quadevex.jxutil.net.ddm.drda.SQLOBJNAM;
import org.quadevex.jxutil.net.ddm.drda.SQLSTT;

public class DRDAProtocol implements DB2Protocol, DB2InfoKeys {
	private Socket socket;
	private DDM ddm;
	
	/**
	 * Shared buffer that every decode step in dump refills; drdain always reads from this same
	 * instance.
	 */
	private FramedByteArrayInputStream drdain_buf = new FramedByteArrayInputStream();
	private DRDAInputStream drdain;
	
	private NAMSYMDR dbnam;
	private RDBNAM rdbnam;
	/**
	 * One package id shared by every bind, prepare and open-query request, so they all name the
	 * same package.
	 */
	private PKGID pkgid = new PKGID(new NAMSYMDR("OPENDRDA"));
	
	/**
	 * Missing HOST and PORT are written back into the caller's Properties as defaults. The keys
	 * are case-sensitive: "user" and "password" are lowercase, the rest uppercase. A non-numeric
	 * PORT throws NumberFormatException from parseInt, which is not wrapped into an SQLException.
	 */
	public void connect(Properties prop) throws SQLException {
		try {
			String host = prop.getProperty("HOST");
			String port = prop.getProperty("PORT");
			if(null == host){
				host = "localhost";
				prop.setProperty("HOST", host);
			}
			if(null == port){
				port = "50000";
				prop.setProperty("PORT", port);
			}
			socket = new Socket(host, Integer.parseInt(port));
			socket.setKeepAlive(true);
			// A linger time of zero makes close discard unsent data instead of waiting for it.
			socket.setSoLinger(true, 0);
			ddm = new DDM(socket);
			excsat();
			// Created after excsat and before accsec, so the replies from the security and
			// database-access steps can be decoded.
			drdain = new DRDAInputStreamX86(drdain_buf);
			accsec(prop.getProperty("user"), prop.getProperty("password")
					, prop.getProperty("CATALOG"));
			accrdb();
		} catch (UnknownHostException e) {
			throw DB2Exceptions.wrap(e);
		} catch (IOException e) {
			throw DB2Exceptions.wrap(e);
		}
	}

	public void close() throws SQLException {
		if(null == socket){
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			throw DB2Exceptions.wrap(e);
		} finally {
			// Cleared even when close throws, so a second call returns at once.
			socket = null;
			ddm = null;
		}
	}

	private void excsat() throws IOException {
		EXCSAT excsat = new EXCSAT();
		excsat.setEXTNAM(new EXTNAM(new NAMDR(new CHRSTRDR("test"))));
		// The manager level numbers are sent as they stand and are not checked against the reply.
		excsat.setMGRLVLLS(new MGRLVLLS(new MANAGER[] { new AGENT((short) 5),
				new SECMGR((short) 5), new CMNTCPIP((short) 5),
				new SQLAM((short) 5), new CCSIDMGR((short) 4),
				new RDB((short) 5) }));
		excsat.setSRVCLSNM(new SRVCLSNM(new CHRSTRDR("QAS")));
		excsat.setSRVNAM(new SRVNAM(new NAMDR(new CHRSTRDR("test"))));
		dump(ddm.request(excsat));
	}
	
	/**
	 * Sends ACCSEC and then SECCHK with the same security mechanism object. It also fills dbnam
	 * and rdbnam, which accrdb and every package request read.
	 */
	private void accsec(String user, String passwd, String catalog) throws IOException {
		SECMEC secmec = new SECMEC((short)3);
		ACCSEC acc_sec = new ACCSEC(secmec);
		dump(ddm.request(acc_sec));
		SECCHK sec_chk = new SECCHK(secmec);
		sec_chk.setUSRID(new USRID(new CHRSTRDR(user)));
		sec_chk.setPASSWORD(new PASSWORD(new CHRSTRDR(passwd)));
		dbnam = new NAMSYMDR(catalog).pad(' ', 18);//dbnam is padded to 18 characters
		rdbnam = new RDBNAM(dbnam);
		sec_chk.setRDBNAM(rdbnam);
		dump(ddm.request(sec_chk));
	}
	
	private void accrdb() throws IOException {
		byte[] ipb = socket.getLocalAddress().getAddress();
		String ip = Integer.toHexString(DataConverterBE.instance.getInt(ipb));
		String port = Integer.toHexString(socket.getPort());
		//only get first six hex digits of the system time in milliseconds
		String nano_time = Long.toHexString(System.currentTimeMillis()).substring(0, 6);
		// The token and the product id are encoded with the CP500 charset, while the package
		// tokens elsewhere use the platform default charset.
		CRRTKN crrtkn = new CRRTKN(new BYTSTRDR((ip + "." + port + nano_time).getBytes("CP500")));
		PRDID prdid = new PRDID(new BYTSTRDR("OPD00020".getBytes("CP500")));
		TYPDEFOVR typdefovr = new TYPDEFOVR();
		typdefovr.setCCSIDSBC(new CCSIDSBC((short)819));
		ACCRDB accrdb = new ACCRDB(RDBACCCL.ACCSQLAM, crrtkn, rdbnam, prdid
				, TYPDEFNAM.QTDSQLASC, typdefovr);
		dump(ddm.request(accrdb));
	}
	
	/**
	 * bgnbnd and endbnd build PKGNAMCT from identical values, so both requests name one package.
	 */
	private void bgnbnd() throws IOException {
		RDBCOLID rdbcolid = new RDBCOLID(new NAMSYMDR("NULLID"));
		PKGCNSTKN pkgcnstkn = new PKGCNSTKN(new BYTSTRDR("OD000001".getBytes()));
		PKGNAMCT pkgnamct = new PKGNAMCT(dbnam, rdbcolid, pkgid, pkgcnstkn);
		BGNBND bgnbnd = new BGNBND(pkgnamct, PKGISOLVL.NOCOMMIT);
		dump(ddm.request(bgnbnd));
	}
	
	private void endbnd() throws IOException {
		RDBCOLID rdbcolid = new RDBCOLID(new NAMSYMDR("NULLID"));
		PKGCNSTKN pkgcnstkn = new PKGCNSTKN(new BYTSTRDR("OD000001".getBytes()));
		PKGNAMCT pkgnamct = new PKGNAMCT(dbnam, rdbcolid, pkgid, pkgcnstkn);
		ENDBND endbnd = new ENDBND(pkgnamct);
		dump(ddm.request(endbnd));
	}
	
	/**
	 * Sends PRPSQLSTT and the SQL text together in one request, using section number 1. opnqry
	 * opens that same section, so it must follow this call.
	 */
	private void prpsqlstt(String sql) throws IOException {
		PRPSQLSTT prpsqlstt = new PRPSQLSTT();
		RDBCOLID rdbcolid = new RDBCOLID(new NAMSYMDR("NULLID"));
		PKGCNSTKN pkgcnstkn = new PKGCNSTKN(new BYTSTRDR("OD000001".getBytes()));
		PKGSN pkgsn = new PKGSN((short)1);
		prpsqlstt.setPKGNAMCSN(new PKGNAMCSN(dbnam, rdbcolid, pkgid, pkgcnstkn, pkgsn));
		prpsqlstt.setRTNSQLDA(RTNSQLDA.YES);
		SQLSTT sqlstt = new SQLSTT(new BYTSTRDR(sql.getBytes()));
		dump(ddm.request(new DATA[]{prpsqlstt, sqlstt}));
	}
	
	private void opnqry() throws IOException {
		// QRYBLKSZ is given as 4096.
		OPNQRY opnqry = new OPNQRY(new QRYBLKSZ(4096));
		RDBCOLID rdbcolid = new RDBCOLID(new NAMSYMDR("NULLID"));
		PKGCNSTKN pkgcnstkn = new PKGCNSTKN(new BYTSTRDR("OD000001".getBytes()));
		PKGSN pkgsn = new PKGSN((short)1);
		opnqry.setPKGNAMCSN(new PKGNAMCSN(dbnam, rdbcolid, pkgid, pkgcnstkn, pkgsn));
		dump(ddm.request(opnqry));
	}

	/**
	 * Prints the reply count and each reply. Only OBJDSS replies are unpacked; RPYDSS and other
	 * replies are just printed.
	 */
	private void dump(DATA[] data) throws IOException {
		System.out.println("returned: " + data.length);
		for (int i = 0; i < data.length; i++) {
			System.out.println(data[i]);
			if (data[i] instanceof OBJDSS) {
				DATA inner_data = ((OBJDSS) data[i]).data;
				if (inner_data instanceof SQLCARD) {
					drdain_buf.readFrom(((SQLCARD)inner_data).getData());
					System.out.println(drdain.readSQLCARD());
				}else if(inner_data instanceof SQLDARD){
					drdain_buf.readFrom(((SQLDARD)inner_data).getData());
					System.out.println(drdain.readSQLCARD());
					System.out.println(Arrays.asList(drdain.readSQLDAROW()));
				}else if(inner_data instanceof QRYDSC){
					// Only stores the descriptor and prints nothing. A QRYDTA later in the same
					// reply array is decoded with it.
					drdain.setDSC(((QRYDSC)inner_data).getData());
				}else if(inner_data instanceof QRYDTA){
					drdain_buf.readFrom(((QRYDTA)inner_data).getData());
					System.out.println(Arrays.asList(drdain.readSQLDTARD()));
				}
			}
		}
	}
	
	/**
	 * Sends DSCRDBTBL with the table name as an SQLOBJNAM and expects an RPYDSS as the first
	 * reply. Otherwise the cast throws ClassCastException.
	 */
	public void describeTable(String table) throws SQLException {
		try {
			DSCRDBTBL dscrdbtbl = new DSCRDBTBL();
			dscrdbtbl.setRDBNAM(rdbnam);
			SQLOBJNAM sqlobjnam = new SQLOBJNAM(new BYTSTRDR(table.getBytes()));
			DATA[] data = ddm.request(new DATA[]{dscrdbtbl, sqlobjnam});
			dump(data);
			DATA reply = ((RPYDSS)data[0]).getDATA();
			System.out.println("Reply is " + reply);
			// Both branches throw. A reply with code point 0x1250 is cast to CMDNSPRM and wrapped;
			// any other reply becomes an unknown-state exception.
			switch(reply.getCP()){
			case 0x1250:
				throw DB2Exceptions.wrap((CMDNSPRM)reply);
			default:
				throw DB2Exceptions.unknownState(reply);
			}
			
		} catch (IOException e) {
			// An IOException is printed here, not rethrown, so the caller sees a normal return.
			e.printStackTrace();
		}
	}
	
	/**
	 * Connects with fixed properties and then runs one scenario chosen by the constant in the
	 * switch.
	 */
	public static void main(String[] args) {
		try {
			Properties prop = new Properties();
			prop.put("HOST", "localhost");
			prop.put("PORT", "50000");
			prop.put("user", "db2inst1");
			prop.put("password", "db2inst1");
			prop.put("CATALOG", "sample");
			DRDAProtocol p = new DRDAProtocol();
			p.connect(prop);
			switch(2){
			case 0:
				p.bgnbnd();
				p.endbnd();
				break;
			case 1:
				String[] tables = new String[]{"CL_SCHED", "DEPARTMENT", "EMP_PHOTO", "EMP_RESUME"
						, "EMPLOYEE", "IN_TRAY", "ORG", "PROJECT", "SALES", "STAFF"};
				// Each table gets its own prepare and open-query pair. Every pair reuses section 1
				// of the same package.
				for (int i = 0; i < tables.length; i++) {
					p.prpsqlstt("SELECT * FROM " + tables[i] + " FOR FETCH ONLY");
					p.opnqry();
				}
				break;
			case 2:
				p.describeTable("SALES");
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
