/*
 * Servlet that tests two JNDI DataSources on each request. It writes a banner, creates or joins an
 * HTTP session, lists the rows of the menu table from jdbc/TestDB, then runs a query against
 * jdbc/wily5. Between the two steps it sleeps a random whole number of seconds, so response times
 * vary. Naming and SQL errors are written into the response and also printed as stack traces.
 */
package com.dorratra.introscope.agent.webappsupport.tomcat.test;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

/**
 * Servlet implementation class for Servlet: TestServlet
 *
 */
 public class TestServlet extends HttpServlet {
   /**
    * One Random shared by all instances and requests; each constructor call replaces it with a new
    * one.
    */
   static Random rnd;
	public TestServlet() {
		super();
		rnd = new Random();
	}
	private static final long serialVersionUID = 1L;

protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.getOutputStream().print("Testservlet is running <br>");
    HttpSession ses = request.getSession(true);
    
	try {
		Context initContext = new InitialContext();
	    
	    Context envContext  = (Context)initContext.lookup("java:/comp/env");
	    DataSource ds = (DataSource)envContext.lookup("jdbc/TestDB");
	    
	    Connection conn = ds.getConnection();
	    response.getOutputStream().print("session is new: "+ses.isNew()+"\n");
	    response.getOutputStream().print("got connection...\n");
	    Statement stmt = conn.createStatement();
	    ResultSet rs   = stmt.executeQuery("select menudboid, menuname from menu");
	    while (rs.next()) {
	    	response.getOutputStream().print(rs.getString(1)+" = "+rs.getString(2)+"<br>");
	    }
	    // nextInt(10) yields 0 to 9, so a draw of 7 pauses 7000 ms while conn is still open.
	    Thread.sleep(rnd.nextInt(10)*1000);
	    conn.close();
	    
	    DataSource ds2 = (DataSource)envContext.lookup("jdbc/wily5");
	    Connection conn2 = ds2.getConnection();
	    Statement stmt2 = conn2.createStatement();
	    ResultSet rs2 = stmt2.executeQuery("select * from wt_agent");
	    Thread.sleep(rnd.nextInt(10)*1000);
	    // Prints the result set's fetch size setting; no rows of rs2 are read.
	    response.getOutputStream().print("\n Wily5 has "+rs2.getFetchSize()+" fetchsize");
	    conn2.close();
	    
	} catch (InterruptedException e) {
		// An interrupted sleep is only printed to the console, so the page ends without any error
		// text.
		e.printStackTrace();
	} catch (NamingException e) {
	    // The exception text goes into the page after whatever output was already written.
	    response.getOutputStream().print(e.toString());
		e.printStackTrace();
	} catch (SQLException e) {
	    response.getOutputStream().print(e.toString());
		e.printStackTrace();
	}
	
	
    
}   	  	    
}
