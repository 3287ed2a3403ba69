/*
 * Wraps a Jakarta HttpServletResponse so that HTML written through getWriter or getOutputStream
 * passes through BRTPrintWriterWrapper or BRTOutputStream. These search the first
 * m_maxResponseContentLengthForSearching characters or bytes for <head or <body (or, in deep-check
 * mode, </html>) and insert the factory's snippet with its correlation value filled in. Both inner
 * types share offset, stringBuffer, m_javaScriptWritten and m_snippetLength with the wrapper.
 * Content lengths set by the application are held back and passed on later, enlarged by the
 * snippet, through updateContentLength. Inner close only marks output closed; reallyClose writes
 * any held text and closes the container's writer or stream.
 */
package com.dorratra.introscope.agent.brtm.wrapper;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.brtm.utilities.JakartaResponseDecorationUtils;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class is used to replace the default HttpServletResponse class used by
 * the servlet container to handle HTTP responses. It intercepts closing, and
 * manipulates the content to implant the BRT java snippet.
 * 
 */
public abstract class BRTHttpJakartaServletResponseWrapperBase extends
		HttpServletResponseWrapper {
    /**
     * Module label handed to the feedback channel built in the constructor and passed with every
     * trace and debug message below.
     */
    private static final Module BRTM_MODULE = new Module("BrowserAgent");

    /**
     * Runtime class name of the wrapped response that sets m_weblogicMagic; the constructor
     * compares the same text written inline rather than this constant.
     */
    protected static final String CLASSNAME_WEBLOGIC_RESPONSEIMPL = "weblogic.servlet.internal.ServletResponseImpl";

    // need to get around WebSphere's implicit cast to
    // com.ibm.ws.wswebcontainer.srt.SRTServletResponse in
    // ServletRequestListenerImpl
    protected static final String CLASSNAME_WEBSPHERE_RESPONSEIMPL = "com.ibm.ws.webcontainer.srt.SRTServletResponse";

    /**
     * Runtime class name of the wrapped response that sets m_weblogicPortalMagic, which
     * shouldWriteJavaScript treats as a reason not to inject anything.
     */
    protected static final String CLASSNAME_WEBLOGICPORTAL_SCOPEDRESPONSE = "com.bea.wlw.netui.pageflow.scoping.internal.ScopedResponseImpl";

    /**
     * Compared case-insensitively in setHeader; the value of a matching header is kept in
     * m_contentEncoding.
     */
    protected static final String HTTPHEADER_CONTENTENCODING = "content-encoding";

    /**
     * Compared case-insensitively in setHeader, so a content type set as a plain header still
     * reaches m_contentType.
     */
    protected static final String HTTPHEADER_CONTENTTYPE = "Content-Type";

    protected static final String HTTPHEADER_CONTENTLENGTH = "Content-Length";

    /**
     * Only the tag prefix is searched, so "<head>" and "<head lang=...>" both match in the
     * lower-cased text; getCloseHeadTagIndex then finds where the tag actually ends.
     */
    protected static final String HTTPHEADTAG = "<head";

    /**
     * Together with HTTPHEADTAG_END, wraps the snippet when it is placed before <body, so the page
     * gains a head element that holds it.
     */
    protected static final String HTTPHEADTAG_START = "<head>";

    protected static final String HTTPHEADTAG_END = "</head>";

    /**
     * Prefix search like HTTPHEADTAG, so a body tag with attributes also matches; it is tried only
     * when no <head is found.
     */
    protected static final String HTTPBODYTAG = "<body";

    /**
     * Insertion point of last resort in the deep-check buffer paths, used when the buffered text
     * has neither <head nor <body.
     */
    protected static final String HTTPHTMLTAG_END = "</html>";

    /**
     * Set by loadJavaScriptTemplate to the file's modification time, and only after the file has
     * been read to the end.
     */
    static long g_javaScriptTemplateFileLastFetched = 0;

    static int g_brtPingFrequencyCounter = 0;

    /**
     * Same object as the response passed to super; read for isCommitted, for the character
     * encoding used to convert between bytes and text, and as the reflective target of
     * setContentLengthLong.
     */
    protected HttpServletResponse m_outer;

    /**
     * Replaced on every getWriter call; a non-null value counts as output generated in
     * shouldWriteJavaScript, and reallyClose closes and clears it.
     */
    protected BRTPrintWriterWrapper m_innerPrintWriter;

    /**
     * Same rules as m_innerPrintWriter for the byte path; flushBufferStream and reallyClose act on
     * it.
     */
    protected BRTOutputStream m_innerOutputStream;

    /**
     * Declared body length from either setter; null means none was declared, and then
     * checkSearchState ignores it and reallyClose skips updateContentLength.
     */
    protected Long m_contentLength;
    
    /**
     * Set only by setContentLength; updateContentLength uses it when m_contentLengthLong is null.
     */
    protected Integer m_contentLengthInteger;
    
    /**
     * Set only by setContentLengthLong; when present, updateContentLength takes the long path even
     * if the int setter was called as well.
     */
    protected Long m_contentLengthLong;

    /**
     * Captured from setContentType or from a Content-Type header; shouldWriteJavaScript requires
     * it to begin with text/html.
     */
    protected String m_contentType;

    /**
     * Captured from a content-encoding header; any non-empty value makes shouldWriteJavaScript
     * refuse injection, since encoded bodies such as zipped ones can't be searched as text.
     */
    protected String m_contentEncoding;

    protected String m_originalContentEncoding;

    /**
     * Set by the getModified... methods after an insertion; it stops further searching and makes
     * updateContentLength add m_snippetLength to the declared length.
     */
    protected boolean m_javaScriptWritten;

    // need to identify once up front so we have "magic"
    // we can get rid of at the appropriate moment
    protected boolean m_weblogicMagic;

    /**
     * When set while m_bAllowGetResponse is false, getResponse returns null instead of the wrapped
     * response.
     */
    protected boolean m_websphereMagic;

    /**
     * Set for the scoped portal response class; shouldWriteJavaScript then returns false for the
     * whole response.
     */
    protected boolean m_weblogicPortalMagic;

    /**
     * Set by either inner close, by reallyClose and by forwardedClose; afterwards getWriter and
     * getOutputStream stop creating new wrappers.
     */
    protected boolean m_bIsClosedAll = false;

    /**
     * Starts true; only getResponse reads it, and only together with m_websphereMagic.
     */
    protected boolean m_bAllowGetResponse = true;
    
    protected String contentType;

	/**
	 * Null until the first write asks getShouldExecute; from then on the answer is fixed for this
	 * response, so later header changes don't alter it.
	 */
	private Boolean shouldExecute;
   
    /**
     * Text waiting to be searched or written. Created by the content-length setters, or by
     * getWriter and getOutputStream when deep check is on; bytes are decoded into it with the
     * outer character encoding.
     */
    private StringBuffer stringBuffer;
    
    /**
     * Running count of units passed to the write methods while searching: characters on writer and
     * print paths, bytes on writeStream. Compared with m_maxResponseContentLengthForSearching and
     * m_contentLength to decide when searching stops.
     */
    private long offset = 0;
    
    /**
     * Length of the inserted text, counted in bytes of the outer encoding on the byte and
     * StringBuffer paths and in chars on the String paths; updateContentLength adds it to the
     * declared length.
     */
    private long m_snippetLength = 0;

	/**
	 * Search limit, replaced by the constructor argument. Once offset reaches it, the rest of the
	 * output passes through unsearched.
	 */
	private long m_maxResponseContentLengthForSearching = 1000;
	
	/**
	 * Used only in trace messages and to record the URL with BTThreadLocalAdministrator when the
	 * search limit is reached.
	 */
	private String m_url = null;
	
	/**
	 * True once either setter recorded a nonzero length; write methods then take the branch that
	 * holds output in stringBuffer until checkSearchState passes.
	 */
	private Boolean m_setContentLength = false;
	
	/**
	 * Makes updateContentLength act once per response; it is set before the length is pushed, so a
	 * failure while pushing is not retried.
	 */
	protected Boolean m_updateContentLength = false;
	
	/**
	 * Exact text added by the last insertion, including the added head tags in the body case, so
	 * m_snippetLength covers everything that was inserted.
	 */
	private String insertedSnippetSource;
	
	/**
	 * Static, so the Method found for the first wrapped response class that needed it is reused by
	 * every later wrapper.
	 */
	volatile static Method setContentLengthLongMethod=null;

	
    /**
     * Stays null when AgentShim.getAgent throws AgentNotAvailableException, and is handed to
     * createCookiesAndHeader as it is.
     */
    IAgent agent;

	public static final String wrapperName = "BRTJakartaServletResponseWrapperBase";

	/**
	 * Label passed with the Throwable in the debug messages of the write methods' catch blocks.
	 */
	public abstract String getWrapperName();

	// empty array for ending string position
	private byte[] emptyArray = new byte[0];
	
    /**
     * Static, yet reassigned by each constructor, so all wrappers log through the channel built
     * most recently.
     */
    private static IModuleFeedbackChannel feedback;

    static final int SIZEOF_BOOLEAN = 2;
    static final int SIZEOF_CHAR = 2;
    static final int SIZEOF_DOUBLE = 8;
    static final int SIZEOF_LONG =  4;
    static final int SIZEOF_FLOAT =  8;
    static final int SIZEOF_INT =  4;
    static final int SIZEOF_CRLF =  2;
    
    /**
     * When true, small writes gather in stringBuffer and are searched as one text, holding back
     * the last five characters so a tag split across writes can still be found, and </html> serves
     * as a fallback insertion point.
     */
    protected boolean autoInjectionDeepCheck;
    
    public BRTHttpJakartaServletResponseWrapperBase(final HttpServletResponse outer, String url, long maxResponseContentLengthForSearching) {
        super(outer);
        // Built per construction but stored in the static field that every instance shares.
        feedback = new DelegatingFeedbackChannel(AgentShim.getAgentShim().IAgentShim_getModuleFeedback(),BRTM_MODULE);
        m_originalContentEncoding = outer.getCharacterEncoding();
        m_outer = outer;
        m_maxResponseContentLengthForSearching = maxResponseContentLengthForSearching;
        // Read once per wrapper, so a response keeps the mode it started with.
        autoInjectionDeepCheck = BTThreadLocalAdministrator
				.getInstance().isAutoInjectionDeepCheckEnabled(); 
 
        m_url = url;
        // handle 'magic' response types which will be unwrapped later by
        // deactivating/activating
        final String outerClassName = outer.getClass().getName();
        if (feedback.isTraceEnabled()) {
            feedback.trace(BRTM_MODULE,  "...constructor. outer type:" + outerClassName+", url = "+ m_url);
        }
        // Exact class-name comparisons, not instanceof, so subclasses of these container classes
        // set no flag; at most one of the three flags is set.
        if (outerClassName

		.equals("com.ibm.ws.webcontainer.srt.SRTServletResponse")) {

        	m_websphereMagic = true;

		} else if (outerClassName

		.equals("com.bea.wlw.netui.pageflow.scoping.internal.ScopedResponseImpl")) {

        	m_weblogicPortalMagic = true;

		} else if (outerClassName

		.equals("weblogic.servlet.internal.ServletResponseImpl")) {

        	m_weblogicMagic = true;

		}
		// A missing agent is only logged; the wrapper still works and agent stays null.
		try {
            agent = AgentShim.getAgent();
		} catch (AgentNotAvailableException a) {
		if (feedback.isDebugEnabled()) {
		feedback.debug(BRTM_MODULE, "AgentNotAvailable");
		}
		}
	}	    

    /*
     * PROFILE Whether to allow manipulating the response. This is useful since
     * we use this object to wrap the Response even when the BRT agent is not
     * enabled. Some web service client APIs check to see if the response is a
     * particular type and then casts and manipulates it. The web service
     * implementation library seems to be somewhat unreliable in terms of
     * whether or not the response has been committed. As such, this wrapping
     * this kind of response (a) should be done as late as possible and (b)
     * shouldn't be votiled by the BT agent. We use this method and flag to
     * decide when to enable BT modifications.
     */
    public boolean getAllowGetResponse() {
        return m_bAllowGetResponse;
    }
        
    /**
     * Flushes only the stream wrapper, which forwards to the container's stream; text held in
     * stringBuffer is not written, and a writer from getWriter is not flushed.
     */
    public void flushBufferStream() throws IOException{
    	if( m_innerOutputStream!=null){
    		m_innerOutputStream.flush();
    	}
    }

	/**
	 * Obtain an {@link OutputStream} for writing a response, encapsulate it in
	 * a BRT implementation, and then return this object.
	 */
	public ServletOutputStream getOutputStream(
		)
		throws IOException {
		// Every call builds a fresh BRTOutputStream over the container's stream, replacing any
		// earlier wrapper in m_innerOutputStream; offset and the buffer live in this object and
		// carry over.
		try {
			if (!m_bIsClosedAll)
			{
				m_innerOutputStream = new BRTOutputStream(super
						.getOutputStream(),
					m_bIsClosedAll, this);
				// Headers and cookies must go in before the caller writes, because once the
				// response is committed insertCookieAndHeader does nothing.
				insertCookieAndHeader();
				// Outside deep-check mode the buffer is left alone here; the content-length
				// setters create it when they need it.
				if( stringBuffer==null && autoInjectionDeepCheck){
					stringBuffer = new  StringBuffer();
				}
				
				return m_innerOutputStream;
			}
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE, "getOutputStream: ", t);
			}
			// Any failure other than ThreadDeath falls back to the container's own stream, so
			// output continues without injection.
			return super.getOutputStream();
		}
		// Reached once the response is closed: no new wrapper is made, and whatever
		// m_innerOutputStream holds is returned.
		return m_innerOutputStream; 
	}

	/**
	 * Obtain a {@link PrintWriter} for writing a response, encapsulate
	 * it in a BRT implementation, and then return this object.
	 */
	public PrintWriter getWriter() throws IOException {

		try {

			if (!m_bIsClosedAll) {
				
				// Goes through the overridable createPrintWriterWrapper so a subclass can supply
				// its own writer wrapper.
				m_innerPrintWriter = createPrintWriterWrapper(super.getWriter(), m_bIsClosedAll, this);
			
				insertCookieAndHeader();
				if( stringBuffer==null && autoInjectionDeepCheck){
					stringBuffer = new  StringBuffer();
				}
				return m_innerPrintWriter;
			}
		}

		catch (ThreadDeath td) {
			throw td;
		}

		catch (Throwable t) {

			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE,
						"getWriter: throwable");
			}
			// On failure the container's writer is returned and output continues without
			// injection.
			return super.getWriter();

		}
		// After close the container's writer is returned directly, whereas getOutputStream returns
		// its field.
		return super.getWriter();
	}

	protected BRTPrintWriterWrapper createPrintWriterWrapper(
			PrintWriter writer, boolean isClosed, BRTHttpJakartaServletResponseWrapperBase wrapper) {
		// The new wrapper receives m_bIsClosedAll and this instance, whatever arguments were
		// passed in.
		return new BRTPrintWriterWrapper(writer, m_bIsClosedAll, this);
	}

    /**
     * Calling setStatus() should not "commit" the response.
     */
    @Override
    public void setStatus(
            int sc)
    {
        // Headers and cookies are added before the status so they are in place whatever commits
        // the response next.
        insertCookieAndHeader();
        super.setStatus(sc);
    }

    /**
     * Insert the cookie and header, then send the error.
     * @param sc         error code
     */
    @Override
    public void sendError(
                           int sc)
        throws IOException
    {
    	// sendError commits the response, so headers and cookies go in first. If an IOException
    	// escapes, sendError is tried once more, and a second failure propagates to the caller.
    	try {
            insertCookieAndHeader();
    		super.sendError(sc);
    	}
		catch (IOException e)
		{
			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE,
						"sendError: throwable");
			}
		super.sendError(sc);
		}
		return;

    }

    /**
     * Insert the cookie and header, then send the error.
     * @param sc         error code
     * @param msg        the error message
     */
    @Override
    public void sendError(
                           int sc,
                           String msg)
        throws IOException
    {
    	// Same order as sendError(int): insert headers first, retry once on IOException, and let a
    	// second failure propagate.
    	try
    			    {
    			        insertCookieAndHeader();
    			        super.sendError(sc, msg);
    			    }
		catch (IOException e)
		{
			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE,
						"sendError: throwable");
			}
			super.sendError(sc, msg);
		}
		return;

    }
    

	/**
	 * Defer calling the original method until the 'real' close is called. This
	 * is so we can implant the JavaScript before the end of the body, and
	 * automatically set the content length.
	 */
	public void setContentLengthLong(
	        long length)
	{
		// The length is only recorded here; updateContentLength later passes it on, plus
		// m_snippetLength if a snippet went in. Example: declared 5000 with a 300-byte snippet,
		// the container receives 5300.
		m_setContentLength = true;
		m_contentLengthLong = Long.valueOf(length);
		m_contentLength = Long.valueOf(length);
		
		// The declared-length branch of every write method appends to this buffer, so it must
		// exist even outside deep-check mode.
		if( stringBuffer==null ){
			stringBuffer = new  StringBuffer();
		}
		   
		if (feedback.isTraceEnabled()) {
			feedback.trace(BRTM_MODULE,
					"...call method: setContentLengthLong ="+length+", url = "+ m_url);
		}
	}
    public void setContentLength(
            int len)
    {
    	// A zero length is ignored: nothing is recorded or forwarded, and the writes behave as if
    	// no length had been declared.
    	if(len==0){
    		return;
    	}
    	m_setContentLength = true;
    	// From here on m_setContentLength sends writes down the held-output branch.
    	m_contentLength = Long.valueOf(len);
    	m_contentLengthInteger = Integer.valueOf(len);
    	
    	//store the content in the buffer
    	if( stringBuffer==null){
				stringBuffer = new StringBuffer();
		}
		   
		if (feedback.isTraceEnabled()) {
			feedback.trace(BRTM_MODULE,
					"...call method: setContentLength ="+len+", url = "+ m_url);
		}
    }

	public void setHeader(
        String name,
        String value)
    {
         // capture the content-encoding in case transformation
         // (zipping/compressing) has taken place
        if (null != name) {
            // Any content-encoding, gzip for example, makes shouldWriteJavaScript skip injection
            // for this response.
            if ( HTTPHEADER_CONTENTENCODING.equalsIgnoreCase( name)) {
                m_contentEncoding = value;
                if (feedback.isTraceEnabled()) {
                    feedback.trace(BRTM_MODULE,  "...call method: setHeader_contentEncoding ="+value+", url = "+ m_url);
                }
            }
            if ( HTTPHEADER_CONTENTTYPE.equalsIgnoreCase( name)) {
            	m_contentType = value;
        	}
        }
        // The header reaches the wrapped response unchanged, whether or not it was captured above.
        super.setHeader(name, value);
    }

    /**
     * Records the content type and passes it on to the wrapped response. On
     * WebLogic, a Shift_JIS charset is replaced by Windows-31J.
     */
    @Override
    public void setContentType(
            String type)
    {
    	try {
    		// The type is kept as given, before the charset rewrite below.
    		m_contentType = type;
    		// use charset ?
    		int index; 
    		// Example: "text/html; charset=Shift_JIS" becomes "text/html; charset=Windows-31J".
    		// Only the first occurrence is replaced, and only when m_weblogicMagic is set.
    		if (m_weblogicMagic && (index = type.indexOf("Shift_JIS")) > -1)
    		{
    		    final String newtype = type.substring(0, index) + "Windows-31J" + type.substring(index + "Shift_JIS".length());
    		    type = newtype;
    		}
    		super.setContentType(type);
			// Headers are inserted after the content type is passed on, so both precede any
			// output.
			insertCookieAndHeader();
		}
    	catch (ThreadDeath td) {
    	throw td;
		}
    	catch (Throwable t) {
    		if (feedback.isDebugEnabled()) {
    			feedback.debug(BRTM_MODULE,
    					"setContentType: throwable");
    		}
    		// The fallback passes on the type in whatever form it had reached, rewritten or not.
    		super.setContentType(type);
    	}
    }

    /**
     * Delegates to the wrapped response, retrying once if the first call
     * fails.
     */
    @Override
    public boolean containsHeader(
            String name)
    {
    	
    	try {
    		return super.containsHeader(name);
		}
    	catch (ThreadDeath td) {
    	throw td;
		}
    	catch (Throwable t) {
    		if (feedback.isDebugEnabled()) {
    			feedback.debug(BRTM_MODULE,
    					"containsHeader: throwable");
    		}
    		return super.containsHeader(name);
    	}
    }

    /**
     * PROFILE We might have decided earlier to disallow this BT.
     */
    @Override
    public ServletResponse getResponse()
    {
        // Only for the flagged container class and only when manipulation was disallowed: code
        // that unwraps this response gets null instead of the container's object.
        if (m_websphereMagic && !m_bAllowGetResponse) {
            return null;
        } else {
            return super.getResponse();
        }
    }

    /**
     * Keep track of whether we are allowed to manipulate the response. This is
     * useful since we use this object to wrap the Response even when the BRT
     * agent is not enabled. Some web service client APIs check to see if the
     * response is a particular type and then casts and manipulates it. The web
     * service implementation library seems to be somewhat unreliable in terms
     * of whether or not the response has been committed. As such, this wrapping
     * this kind of response object (a) should be done as close to getting the
     * BT Factory as possible and (b) shouldn't be votiled if BT is disallowed.
     * We use this method and flag to decide when to enable BT modifications.
     */
    public void setAllowGetResponse(
            Boolean value)
    {
        // A null argument throws NullPointerException when it is unboxed into the boolean field.
        m_bAllowGetResponse = value;
    }

    /**
     * The string to be inserted.
     * 
     */
	public String getJavaScriptSnippet(
		String content,
		String lowerCaseContent)
		throws IOException {

		// Neither argument is read; the result is the factory's shared snippet, or an empty string
		// when it has none, and the getModified... methods mark even an empty string as inserted.
		String source = "";
		if (BrtmJakartaWrapperFactory.getJSSnippet()!=null) {
			if (feedback.isTraceEnabled()) {
				feedback.trace(BRTM_MODULE,
						"...get snippet.js ready for response object, url = "+ m_url);
			}
			source = BrtmJakartaWrapperFactory.getJSSnippet();
		}

		return source;
	}
	
	
    /**
     * Returns the index of tag in the lower-cased text, or -1 when content is null or the tag is
     * absent. The tag must itself be lower case; a missing lowerCaseContent is derived here.
     */
    public int getTagOccurrence(String content, String lowerCaseContent, String tag) {
        int bodyIndex = -1;
        if (content != null) {
        	if (lowerCaseContent==null){
        		lowerCaseContent = content.toLowerCase();
        	}
            bodyIndex = lowerCaseContent.indexOf(tag);
        }
        return bodyIndex;
    	
    }
    
    /**
     * Rejects a tag when any exclude pattern from the factory appears in the text before its first
     * occurrence. Example: a pattern "<!--" with content "<!-- <head> -->" leaves the prefix "<!--
     * ", so the result is false. With no exclude list the tag is accepted.
     */
    private boolean isValidTag(String lowerCaseContent, String tag){
    	boolean result = true;
    	// split treats tag as a regular expression; none of the three tags used here contains a
    	// special character, so it splits on the literal text.
    	String[] tagArr = lowerCaseContent.split(tag);
    	if(tagArr!=null){
    	String[] excludeList = BrtmJakartaWrapperFactory.getJSExcludePatternList();
    	if(excludeList!=null){
    		for(int i=0; i<excludeList.length; i++){
    			if( tagArr[0].indexOf(excludeList[i])>=0){
    				result = false;
    				break;
    			}
    		}
    		return result;
    	}
    	}
    	
    	return result;
    }

    /**
     * When the real close is called, we will either modify the JavaScript. But
     * we cannnot do this until the servlet container calls the "real" close.
     * This protected method makes that possible.
     * 
     * @thows IOException from the underlying servlet container.
     */
	public void reallyClose()
		throws IOException {
		// Applies the declared length here only if no snippet was inserted, a length was declared
		// and the response is not committed. updateContentLength acts once, so if a write method
		// already called it this call does nothing.
		if (!m_javaScriptWritten && (m_contentLength != null && !m_outer.isCommitted())) {
			if (feedback.isTraceEnabled()) {
				feedback.trace(BRTM_MODULE,
						"...setting content length: "+ m_contentLength );
			}
			//set content length
			updateContentLength();

		} else {
			if (feedback.isTraceEnabled()) {
				feedback.trace(BRTM_MODULE,
						"...setting content length: "+ (m_contentLength==null ? "null" : m_contentLength.toString()));
			}
		}
		// Text still held, such as the characters kept back in deep-check mode or output waiting
		// on a declared length, goes to the container's writer or stream unsearched.
		if (stringBuffer != null && stringBuffer.length() > 0) {
			if (m_innerPrintWriter != null) {
				m_innerPrintWriter.writer.write(stringBuffer.toString());
			} else if (m_innerOutputStream != null) {
				// Encoded with the outer character encoding, the same one used to decode it into
				// the buffer.
				m_innerOutputStream.stream.write(stringBuffer.toString().getBytes(m_outer.getCharacterEncoding()));
			}
			stringBuffer.setLength(0);
		}
		// Closing the container's writer or stream happens only here; the inner close methods
		// merely set flags.
		if (m_innerPrintWriter != null) {
			m_innerPrintWriter.reallyClose();
		}
		if (m_innerOutputStream != null) {
			m_innerOutputStream.reallyClose();
		}
		// Cleared so a second reallyClose closes nothing again; m_bIsClosedAll stays true, so no
		// new wrappers are created afterwards.
		m_innerPrintWriter = null;
		m_innerOutputStream = null;
	}

    /**
     * When data is forwarded between servlets, the forwarded-from servlet
     * should not be allowed to close the response, but should also "clean up"
     * its streams. This ensures that any unused resources or memory is returned
     * to the application server quickly.
     */
	public void forwardedClose() {
		if (feedback.isTraceEnabled()) {
			feedback.trace(BRTM_MODULE,
					"...forwardedClose, url = "+ m_url);
		}
		// Marks everything closed without closing the container's objects: later writes through
		// either wrapper return at once, and later get calls create no wrappers.
		m_bIsClosedAll = true;
		if (m_innerPrintWriter != null) {
			m_innerPrintWriter.m_bIsClosed = true;
		}
		if (m_innerOutputStream != null) {
			m_innerOutputStream.m_bIsClosed = true;
		}
	}

	/**
	 * Computes the decision on the first call and caches it, so a content type or encoding set
	 * after the first write doesn't change it.
	 */
	public Boolean getShouldExecute() {
		if (shouldExecute==null){
			shouldExecute = shouldWriteJavaScript();
		}
		return shouldExecute;
	}
    /**
     * Check the state to chooser whether JavaScript should be written.
     * 
     * @return Whether or not we should continue applying tracers.
     */
    private boolean shouldWriteJavaScript() {

        // bail if it's not an HTML response or if nothing has been written
        final boolean contentTypeIncludesTextHtml = (m_contentType == null) ?
                false : m_contentType.indexOf("text/html") == 0;

        // At least one of getWriter or getOutputStream must have run; on the write paths this
        // holds because the write comes through one of the wrappers.
        final boolean outputGenerated = m_innerPrintWriter != null ||
        	m_innerOutputStream != null;

        // bail we're dealing with WebLogic Portal (avoid problems) or non-HTML.
        // Avoid processing pages that are returned with non-identify types of
        // 'content encoding' (e.g. zipped content).
        final boolean hopelessEncoding = m_contentEncoding != null && m_contentEncoding.length() > 0;

        if (feedback.isTraceEnabled()) {
            feedback.trace(BRTM_MODULE,  
                    "...shouldWriteJavaScript contentTypeIncludesTextHtml: " + contentTypeIncludesTextHtml + "(" + (m_contentType != null ? m_contentType : "null") +"), url = "+ m_url);
            feedback.trace(BRTM_MODULE,  "...shouldWriteJavaScript outputGenerated: "+ outputGenerated+", url = "+ m_url);
            feedback.trace(BRTM_MODULE, "...shouldWriteJavaScript m_weblogicPortalMagic: "+
                    m_weblogicPortalMagic+", url = "+ m_url);
            feedback.trace(BRTM_MODULE,  "...shouldWriteJavaScript m_contentEncoding: "+
                    m_contentEncoding+", url = "+ m_url);
           
        }
        // All four must hold: a type starting with text/html at index 0, case-sensitively
        // ("Text/HTML" fails), a writer or stream obtained, no portal flag, and no non-empty
        // content-encoding, identity included. The result is also stored in shouldExecute.
        shouldExecute = contentTypeIncludesTextHtml && outputGenerated&& !m_weblogicPortalMagic && !hopelessEncoding;
        if (feedback.isTraceEnabled()) {
            feedback.trace(BRTM_MODULE,  "...shouldWriteJavaScript returns: "+shouldExecute+", url = "+ m_url);
        }
        return shouldExecute;
    }

    /**
     * Read the Javascript tempate file and record when it was last modified.
     * 
     * @param javaScriptTemplateFile The template file.
     * @throw IOException When the file isn't available.
     */
    static void loadJavaScriptTemplate(
            File javaScriptTemplateFile)
        throws FileNotFoundException, IOException
    {
        // Reads the template line by line, adding '\n' after each line, and records the file's
        // modification time only after the whole file was read.
        FileReader fileReader = null;
        BufferedReader input = null;
        try {
            fileReader = new FileReader(javaScriptTemplateFile);
            input = new BufferedReader(fileReader);
            final StringBuilder buf = new StringBuilder();
            String line;
            while ((line = input.readLine()) != null) {
                buf.append(line);
                buf.append('\n');
            }
            g_javaScriptTemplateFileLastFetched = javaScriptTemplateFile.lastModified();
        } finally {
            // The BufferedReader is closed first, then the FileReader; an IOException from either
            // close leaves the method.
            if (input != null) {
                input.close();
            }
            if (fileReader != null) {
                fileReader.close();
            }
        }
    }
    
	/**
	 * Buffer counterpart of {@link Writer#write(char[], int, int)}
	 */
	private void appendStringBuffer(int off, int len, char...chars) {
		stringBuffer.append(chars, off, len);
	}
	
	/**
	 * Decodes only the slice b[off..off+len) with the outer encoding, so the buffer holds text,
	 * which is re-encoded with the same encoding when written.
	 */
	private void appendByteBuffer(int off, int len, byte...b) throws IOException {
		byte[] subsetArr = getSubsetArray(b, off, len);
		String content = new String(subsetArr, m_outer.getCharacterEncoding());
		stringBuffer.append(content);
	}
	
	/**
	 * Buffer counterpart of {@link Writer#write(char[])}
	 */
	private void appendStringBuffer(char...chars) {
		stringBuffer.append(chars);
	}
	
	/**
	 * Buffer counterpart of {@link Writer#write(String)}
	 */
	private void appendStringBuffer(String text) {
		stringBuffer.append(text);
	}
	
	/**
	 * Buffer counterpart of {@link PrintWriter#println(String)}
	 */
	private void appendStringBufferLn(String text) {
		// The println counterparts use '\n', not the line separator that PrintWriter.println would
		// write.
		stringBuffer.append(text);
		stringBuffer.append('\n') ;
	}
	
	/**
	 * Buffer counterpart of {@link PrintWriter#println(char[])}
	 */
	private void appendStringBufferLn(char...chars) {
		stringBuffer.append(chars);
		stringBuffer.append('\n');
	}
	
	/**
	 * Copies b[off] through b[off+len-1]; for example off 3 and len 4 give b[3..6]. When len
	 * equals the array length the array itself is returned without a copy.
	 */
	public byte[] getSubsetArray(byte[] b, int off, int len) {
		if(b.length==len){
			return b;
		}
		byte[] arr = new byte[len];
		int j = 0;
		for(int i = off; i<off+len;i++){
			arr[j]=b[i];
			j++;
		}
		return arr;
	}
	
	/**
	 * Builds a String from chars[off..off+len); the varargs form lets a single char be passed
	 * directly.
	 */
	public  String getSubString(int off, int len, final char...chars) {
		   return new StringBuffer().append(chars, off, len).toString() ;
	}
	
	public  String getSubString(char...chars) {
		   return new StringBuffer().append(chars).toString() ;
	}

     /**
      * Decodes the bytes with the outer encoding, inserts the snippet when <head or <body appears,
      * and re-encodes. m_snippetLength is measured in encoded bytes; a 120-character ASCII snippet
      * in UTF-8 gives 120.
      */
     private byte[] searchAndGetModifiedContent(byte[] bytes) throws IOException{
    	 if(!m_javaScriptWritten){
    		 
    		 String content = new String(bytes, this.m_outer.getCharacterEncoding());
    	     String lowerCaseContent = content.toLowerCase();
    	    
    		 // search head tag and body tag
    		if( getTagOccurrence(content, lowerCaseContent, HTTPHEADTAG)>=0 || getTagOccurrence(content, lowerCaseContent, HTTPBODYTAG)>=0 ){
    		 String modifiedContent = getModifiedContent(content, lowerCaseContent, getJavaScriptSnippet(content, lowerCaseContent));
	         byte[] bytesModified = modifiedContent.getBytes(this.m_outer.getCharacterEncoding());
		     if(this.m_javaScriptWritten && insertedSnippetSource!=null){
		    	 m_snippetLength = insertedSnippetSource.getBytes(this.m_outer.getCharacterEncoding()).length;
		    	 
		     }
			 return bytesModified;
    		}
    		else{
    			return bytes;
    		}
		 }
		 else{
			 return bytes;
		 } 
     }
     
     /**
      * Deep-check search over all buffered text. After an insertion the buffer is cleared and the
      * modified text returned; otherwise </html> is tried; failing both, only text that can't
      * start a split tag is released.
      */
     private byte[] searchAndGetModifiedContentUsingBuffer(StringBuffer buffer) throws IOException{
    	 String content = buffer.toString();
		 if(!m_javaScriptWritten){
			 String lowerCaseContent = content.toLowerCase();
			 
    		 // search head tag and body tag
    		if( getTagOccurrence(content, lowerCaseContent, HTTPHEADTAG)>=0 || getTagOccurrence(content, lowerCaseContent, HTTPBODYTAG)>=0){
    		 String modifiedContent = getModifiedContentUsingBuffer(content, lowerCaseContent, getJavaScriptSnippet(content, lowerCaseContent));
	         byte[] bytesModified = modifiedContent.getBytes(this.m_outer.getCharacterEncoding());
		     if(this.m_javaScriptWritten && insertedSnippetSource!=null){
		    	 if (feedback.isTraceEnabled()) {
		  	          feedback.trace("...responsewrapperbase .....searchAndGetModifiedContentUsingBuffer... insert snippet in deep check mode, url = "+ m_url );    
		     	    }
		    	 m_snippetLength = insertedSnippetSource.getBytes(this.m_outer.getCharacterEncoding()).length;
		     }
		     //clean up the buffer
		     stringBuffer.setLength(0);
			 return bytesModified;
    		}
    		else{
    			 // search final </html> tag in the page
	        	if( getTagOccurrence(content, lowerCaseContent, HTTPHTMLTAG_END)>=0 ){
	        		 // Fallback: the snippet goes just before </html> when neither head nor body
	        		 // appears in the text seen so far.
	        		 String modifiedContent = getModifiedContentUsingBufferBeforeEnd(content, lowerCaseContent, getJavaScriptSnippet(content, lowerCaseContent));
	        		 if(this.m_javaScriptWritten && insertedSnippetSource!=null){
	        			 m_snippetLength = insertedSnippetSource.getBytes(this.m_outer.getCharacterEncoding()).length;
	        		 }
	        		 stringBuffer.setLength(0);
	        		 return modifiedContent.getBytes(this.m_outer.getCharacterEncoding());
	        	}
	        	else{
	        		
	        		// keep the last 5 characters and return the content before them
	        		int length = stringBuffer.length();
	        		// The last five characters, the length of "<head" and "<body", stay in the
	        		// buffer so such a tag split across writes is found next time. Example: with
	        		// 12 chars buffered, the first 7 are returned and 5 remain.
	        		if(length>5){
	        			stringBuffer.delete(0, stringBuffer.length()-5);
	        			return content.substring(0, length-5).getBytes(this.m_outer.getCharacterEncoding());
	        		}
	        		else{
	        			// With five or fewer buffered characters nothing is released yet.
	        			return emptyArray;
	        		}
	        	}
    		}
		 }
		 else{
			 return content.getBytes(this.m_outer.getCharacterEncoding());
		 } 
     }
     
     /**
      * Same search as the byte version but over buffered text, with no </html> fallback and no
      * hold-back; the callers clear the buffer themselves.
      */
     private byte[] searchAndGetModifiedContent(StringBuffer buffer) throws IOException{
    	 String content = buffer.toString();
		 if(!m_javaScriptWritten){
			 String lowerCaseContent = content.toLowerCase();
			 
    		 // search head tag and body tag
    		if( getTagOccurrence(content, lowerCaseContent, HTTPHEADTAG)>=0 || getTagOccurrence(content, lowerCaseContent, HTTPBODYTAG)>=0 ){
    		 String modifiedContent = getModifiedContent(content, lowerCaseContent, getJavaScriptSnippet(content, lowerCaseContent));
	         byte[] bytesModified = modifiedContent.getBytes(this.m_outer.getCharacterEncoding());
		     if(this.m_javaScriptWritten && insertedSnippetSource!=null){
		    	 m_snippetLength = insertedSnippetSource.getBytes(this.m_outer.getCharacterEncoding()).length;
		     }
			 return bytesModified;
    		}
    		else{
    			return content.getBytes(this.m_outer.getCharacterEncoding());
    		}
		 }
		 else{
			 return content.getBytes(this.m_outer.getCharacterEncoding());
		 } 
     }
     
     /**
      * String version of the head-or-body search; here m_snippetLength is counted in chars rather
      * than encoded bytes.
      */
     private String searchAndGetModifiedContent(String content) throws IOException{
		 if(!m_javaScriptWritten){
			 String lowerCaseContent = content.toLowerCase();
    		 // search head tag and body tag
    		if(getTagOccurrence(content, lowerCaseContent, HTTPHEADTAG)>=0 ||  getTagOccurrence(content, lowerCaseContent, HTTPBODYTAG)>=0){
    		 String modifiedContent = getModifiedContent(content, lowerCaseContent, getJavaScriptSnippet(content, lowerCaseContent));
		     if(this.m_javaScriptWritten && insertedSnippetSource!=null){
		    	 m_snippetLength = insertedSnippetSource.length();
		     }
			 return modifiedContent;
    		}
    		else{
    			return content;
    		}
		 }
		 else{
			 return content;
		 } 
     }
     
     /**
      * String counterpart of the byte deep-check search, with the same </html> fallback and
      * five-character hold-back; an empty result means nothing may be written yet.
      */
     private String searchAndGetModifiedContentUsingBuffer(String content) throws IOException{
		 if(!m_javaScriptWritten){
			 String lowerCaseContent = content.toLowerCase();
    		 // search head tag and body tag
    		if(getTagOccurrence(content, lowerCaseContent, HTTPHEADTAG)>=0 || getTagOccurrence(content, lowerCaseContent, HTTPBODYTAG)>=0){
    		 String modifiedContent = getModifiedContentUsingBuffer(content, lowerCaseContent, getJavaScriptSnippet(content, lowerCaseContent));
		     if(this.m_javaScriptWritten && insertedSnippetSource!=null){
		    	 if (feedback.isTraceEnabled()) {
		  	          feedback.trace("...responsewrapperbase .....searchAndGetModifiedContentUsingBuffer... insert snippet in deep check mode, url = "+ m_url );    
		     	    }
		    	 m_snippetLength = insertedSnippetSource.length();
		     }
		     //clean up the buffer
		     stringBuffer.setLength(0);
			 return modifiedContent;
    		}
	    	 else{
	        		// search final </html> tag in the page
		        	if( getTagOccurrence(content, lowerCaseContent, HTTPHTMLTAG_END)>=0 ){
		        		 String modifiedContent = getModifiedContentUsingBufferBeforeEnd(content, lowerCaseContent, getJavaScriptSnippet(content, lowerCaseContent));
		        		 if(this.m_javaScriptWritten && insertedSnippetSource!=null){
		            		 m_snippetLength = insertedSnippetSource.length();
		            	 }
		            	 stringBuffer.setLength(0);
		        		 return modifiedContent;
		        	}
		        	else{
		        		// The content's length equals the buffer's, since callers pass
		        		// stringBuffer.toString().
		        		int length = content.length();
		        		if(length>5){
		        			stringBuffer.delete(0, stringBuffer.length()-5);
		        			return content.substring(0, length-5);
		        		}
		        		else{
		        			return "";
		        		}
		        	}
	    		}
		 }
		 else{
			 return content;
		 } 
     }
    

    /**
     * An {@link OutputStream} that is used to write bytes to a writer.
     */
     static class WriterOutputStream extends OutputStream {
        private final Writer writer;
        private final String characterEncoding;

        /**
         * Constructs a new instance with the specified writer and
         * using the given character encoding.
         * 
         * @param characterEncoding the character encoding
         * @param writer the underlying writer
         */
        public WriterOutputStream(final String characterEncoding, final Writer writer) {
            this.writer = writer;
            this.characterEncoding = characterEncoding;
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
        	// Each call is decoded on its own with characterEncoding and then written to the
        	// Writer as a String.
        	byte[] subsetArr = getSubsetArray(b, off, len);
            final String content = new String(subsetArr, characterEncoding);           
            this.writer.write(content);
        }

        @Override
        public void write(final int b) throws IOException {
            // A single byte goes through the array path as a one-element slice.
            write(new byte[] {(byte) b}, 0, 1);
        }
        
    	/**
    	 * Same copying rule as the outer getSubsetArray: whole array returned as is when len
    	 * equals its length.
    	 */
    	public byte[] getSubsetArray(byte[] b, int off, int len) {
    		if(b.length==len){
    			return b;
    		}
    		byte[] arr = new byte[len];
    		int j = 0;
    		for(int i = off; i<off+len;i++){
    			arr[j]=b[i];
    			j++;
    		}
    		return arr;
    	}
    }
    
	/**
	 * The print writer that can be augmented with the BT JavaScript snippet.
	 */
	protected class BRTPrintWriterWrapper extends PrintWriter {

		/**
		 * Container's writer; every overridden method writes to it directly rather than through
		 * PrintWriter's own output.
		 */
		private PrintWriter writer;

		/**
		 * Per-wrapper closed flag; each write method returns immediately when it is set.
		 */
		private boolean m_bIsClosed = false;
		
		

		protected BRTPrintWriterWrapper(PrintWriter writer, boolean isClosed,
				BRTHttpJakartaServletResponseWrapperBase wrapper) {
			super(writer);
			this.writer = writer;
			m_bIsClosed = isClosed;
			if (feedback.isTraceEnabled()) {
				feedback.trace(BRTM_MODULE,
						"...BRTPrintWriterWrapper: constructor. outer type:"
								+ writer.getClass().getName()+", url = "+ m_url);
			}
		}

		/**
		 * Doesn't close the container's writer; it only marks this wrapper and the whole response
		 * closed, so later writes are dropped until reallyClose closes it.
		 */
		public void close() {
			if (feedback.isTraceEnabled()) {
				feedback.trace(BRTM_MODULE,
						"...BRTPrintWriterWrapper: close, url = "+ m_url);
			}
			m_bIsClosed = true;

			m_bIsClosedAll = true;
		}

		/**
		 * Called from the outer reallyClose after held text has been written, so nothing buffered
		 * is lost when the writer closes.
		 */
		public void reallyClose() {

			writer.close();
			m_bIsClosed = true;
			m_bIsClosedAll = true;
		}

		public void flush() {
			// Flushes the container's writer only; text in stringBuffer is not written.
			writer.flush();
		}

		public boolean equals(Object obj) {
			// Equality and hashing follow the container's writer rather than this wrapper object.
			return writer.equals(obj);
		}

		public int hashCode() {

			return writer.hashCode();
		}

		public String toString() {

			return writer.toString();
		}

/**
	 * If the content length is etnfored, then don't change the line separator
	 * or you will violate it.
	 * 
	 * @param chars to write.
	 * @int off The offset within the array. Required by the inherited method.
	 * @int len The length of the array. Yes. Also required inherited method.
	 */
		public void writeWriter(int off, int len, char... chars) {
			// A closed wrapper drops the write silently.
			if (m_bIsClosed)// stream was closed
				return;
			try {
				// 
				if (getShouldExecute()) {// should execute javascript
					// Searching is over: any held text goes out first, and control then falls to
					// the bottom, which writes this call's chars unchanged.
					if (checkSearchState()) {
						if (stringBuffer != null && stringBuffer.length() > 0) {
							writer.write(stringBuffer.toString());
							stringBuffer.setLength(0);
						}
					} else {

						// Offset before this write, used to split a write that crosses the search
						// limit.
						long previousOffset = offset;

						// No declared length: output is written as it comes, searched only while
						// offset stays within the limit.
						if (!m_setContentLength) {
							// check length and track every written content
							offset += len;
							// The write reaches the limit, so only the part up to the limit is
							// searched. Example: limit 1000, previousOffset 900, len 300: the
							// first 100 chars are searched and written, then the remaining 200 are
							// written from off+100 unchanged.
							if (offset >= m_maxResponseContentLengthForSearching) {
								BTThreadLocalAdministrator
										.getInstance()
										.increaseMaxSearchCountAndRecordUrl(m_url);
								// In deep-check mode that first part joins the held text, so the
								// whole prefix seen so far is searched together.
								if (autoInjectionDeepCheck) {
									appendStringBuffer(off, (int) (m_maxResponseContentLengthForSearching - previousOffset), chars);
									String result = searchAndGetModifiedContent(stringBuffer
											.toString());

									writer.write(result);
									stringBuffer.setLength(0);

									if (stringBuffer != null
											&& stringBuffer.length() > 0) {
										writer.write(stringBuffer
												.toString());
										stringBuffer.setLength(0);
									}
								} else {
									writer.write(searchAndGetModifiedContent(getSubString(
											off,
											(int)(m_maxResponseContentLengthForSearching
													- previousOffset), chars)));
								}
			
								// The rest of this write beyond the limit passes through
								// unsearched.
								writer.write(chars, off
										+ (int) (m_maxResponseContentLengthForSearching - previousOffset),
										(int) (len - (m_maxResponseContentLengthForSearching - previousOffset)));
								

								// Reaching the limit without an insertion turns on the deep-check
								// setting through BTThreadLocalAdministrator; wrappers read it in
								// their constructor, so it affects later responses, not this one.
								if(!m_javaScriptWritten){
 									BTThreadLocalAdministrator
 									.getInstance()
 									.enableAutoInjectionDeepCheckEnabledProperty();
 								}
								
							} 
							else{
								// Below the limit in deep-check mode: append, search the whole
								// held text, and write only what the buffer search released.
								if (autoInjectionDeepCheck) {
									
									appendStringBuffer(off, len, chars);
									
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer.toString());
									if(result.length()>0){
										writer.write(result);
									}
									
								} 
								else{
									// Without deep check each write is searched on its own, so a
									// tag split between two writes is not found.
									writer.write(searchAndGetModifiedContent(getSubString(
											off,
											len, chars)));
									
									// More than 100 chars written without an insertion also turns
									// on deep check for later wrappers.
									if(!m_javaScriptWritten && offset>100){
										BTThreadLocalAdministrator
										.getInstance()
										.enableAutoInjectionDeepCheckEnabledProperty();
									}
								}
							}
							// Output for this call is done, so the fall-through write at the
							// bottom is skipped.
							return;
						} 
						else {   
							// check search condition that content-length is enforced and will be catched correctly
							if (offset < m_contentLength) {

								// Declared-length branch: output is held in stringBuffer and
								// written only once checkSearchState passes, so the container gets
								// one length, raised by the snippet if there is one. Example:
								// declared 400, writes of 150, 150 and 100 with no tag: the first
								// two are held, the third brings offset to 400 and all 400 chars
								// go out.
								offset += len;

								// Strictly greater here, unlike the no-length branch, so a write
								// ending exactly on the limit is held and searched whole.
								if (offset > m_maxResponseContentLengthForSearching) {
									BTThreadLocalAdministrator
											.getInstance()
											.increaseMaxSearchCountAndRecordUrl(m_url);
									// capture buffer - text from previous start until max search length and search in it
									appendStringBuffer(off, (int) (m_maxResponseContentLengthForSearching - previousOffset), chars);
									String result = searchAndGetModifiedContent(stringBuffer
											.toString());

										// offset is past the limit here, so checkSearchState
										// passes and the length is pushed before any of this
										// output reaches the container.
										if (checkSearchState()) {
											// setContentLength to the actual value
											updateContentLength();
										} 
									writer.write(result);
										// clean up the buffer
										stringBuffer.setLength(0);
										writer.write(chars,
												off
														+ (int) (m_maxResponseContentLengthForSearching - previousOffset),
												(int) (len - (m_maxResponseContentLengthForSearching - previousOffset)));

									return;
								} else {
									// Within the limit the whole call joins the held text and
									// everything held is searched again.
									appendStringBuffer(off, len, chars);
									String result = searchAndGetModifiedContent(stringBuffer
											.toString());

									// Output stays held until the snippet is placed or offset
									// reaches the declared length or the limit.
									if (checkSearchState()) {
										writer.write(result);
										updateContentLength();
										stringBuffer.setLength(0);
									}
									return; 
								}
							}
						}
					}
				}

				// update content length
				if (m_setContentLength) {
					// Pass-through path: the declared length is pushed before the first unsearched
					// write; later calls return at once.
					updateContentLength();
				}

				writer.write(chars, off, len);
			} catch (ThreadDeath td) {
				throw td;

			} catch (Throwable t) {
				
				if (feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE,
							getWrapperName() ,
							t);
				}
				// On failure the held text is written unmodified if there is any, otherwise this
				// call's chars, so output is not lost to the search.
				if (stringBuffer != null && stringBuffer.length() > 0) {
					writer.write(stringBuffer
							.toString());
				} else {
					writer.write(chars, off, len);
				}
			}

		}

		/**
		 * If the content length is etnfored, then don't change the line separator
		 * or you will violate it.
		 * 
		 * @param chars to write.
		 */
		public void printWriter(char... chars) {
			// A closed wrapper drops the print silently.
			if (m_bIsClosed)
				return;

			try {

				// The whole array is printed, so the split below uses offsets from 0.
				int len = chars.length;
					
				// Same decision tree as writeWriter, printing instead of writing.
				if (getShouldExecute()) {
					if (checkSearchState()) {
						if (stringBuffer != null && stringBuffer.length() > 0) {
							writer.print(stringBuffer.toString());
							stringBuffer.setLength(0);
						}
					} else {

						long previousOffset = offset;

						if (!m_setContentLength) {
							// check length and track every written content

							offset += len;

							if (offset >= m_maxResponseContentLengthForSearching) {
								BTThreadLocalAdministrator
										.getInstance()
										.increaseMaxSearchCountAndRecordUrl(m_url);
								if (autoInjectionDeepCheck) {
									// Example: limit 1000, previousOffset 950, 80 chars: chars
									// 0..49 are searched, and chars 50..79 are printed unsearched
									// just after.
									appendStringBuffer(getSubString(0, (int)(m_maxResponseContentLengthForSearching
											- previousOffset), chars));
									String result = searchAndGetModifiedContent(stringBuffer
											.toString());
									writer.print(result);
											// clean up the buffer
											stringBuffer.setLength(0);

								} else {
									writer.print(searchAndGetModifiedContent(getSubString(0, (int)(m_maxResponseContentLengthForSearching
											- previousOffset), chars)));
								}
								
								writer.print(getSubString((int)(m_maxResponseContentLengthForSearching
												- previousOffset),
										(int)(len
												- (m_maxResponseContentLengthForSearching - previousOffset)), chars));
								
								if(!m_javaScriptWritten){
									BTThreadLocalAdministrator
									.getInstance()
									.enableAutoInjectionDeepCheckEnabledProperty();
								}

								return;
								
								} 
							else {
		
								if (autoInjectionDeepCheck) {

									// The whole array joins the held text before the buffer
									// search.
									appendStringBuffer(getSubString(chars));
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer
											.toString());
									if (result.length() > 0) {
										writer.print(result);
									}

								} else {
									writer.print(searchAndGetModifiedContent(getSubString(chars)));
									
									if(!m_javaScriptWritten && offset>100){
										BTThreadLocalAdministrator
										.getInstance()
										.enableAutoInjectionDeepCheckEnabledProperty();
									}
								}
								return;
					}
				}
				else {
					// check search condition that content-length is enforced and will be catched correctly
					if (offset < m_contentLength) {
						offset += len;
						if (offset > m_maxResponseContentLengthForSearching) {
							BTThreadLocalAdministrator
							.getInstance()
							.increaseMaxSearchCountAndRecordUrl(m_url);
							// capture buffer - text from previous start until max search length and search in it
							appendStringBuffer(getSubString(0, (int)(m_maxResponseContentLengthForSearching
											- previousOffset), chars));																	
																	
							String result = searchAndGetModifiedContent(stringBuffer
									.toString());

	
								if (checkSearchState()) {
									// setContentLength to the actual value		
									updateContentLength();
								} 

								writer.print(result);
								// clean up the buffer
								stringBuffer.setLength(0);
								
								writer.print(getSubString((int)(m_maxResponseContentLengthForSearching - previousOffset),
												(int)(len - (m_maxResponseContentLengthForSearching - previousOffset)), chars));
		
							return;
						} else {
							// Held until checkSearchState passes, then printed with the updated
							// length, as in writeWriter.
							appendStringBuffer(chars);
								String result = searchAndGetModifiedContent(stringBuffer.toString());
								if (checkSearchState()) {
									writer.print(result);
									updateContentLength();
									stringBuffer.setLength(0);
								}
								return;
							}
						}	
					}
				}
			}
				// update content length
				if (m_setContentLength) {
					// Pass-through path: push the declared length once, then print unchanged.
					updateContentLength();
				}

				writer.print(chars);
			}

			catch (ThreadDeath td) {
				throw td;

			} catch (Throwable t) {
				
				if (feedback.isDebugEnabled()) {
						feedback.debug(BRTM_MODULE,
								getWrapperName() ,
								t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {
					writer.print(stringBuffer
							.toString());
				} else {
					writer.print(chars);
				}

			}

		}

		public void printlnWriter(char... chars) {
			if (m_bIsClosed)
				return;

			try {

				// Mirrors printWriter; the line end is placed as described in each branch.
				int len = chars.length;
				if (getShouldExecute()) {
					if (checkSearchState()) {
						if (stringBuffer != null && stringBuffer.length() > 0) {
							writer.println(stringBuffer.toString());
							stringBuffer.setLength(0);
						}
					} else {

						long previousOffset = offset;
						// check flag first
						if (!m_setContentLength) {
							// check length and track every written content

							offset += len;

							if (offset >= m_maxResponseContentLengthForSearching) {
								BTThreadLocalAdministrator
										.getInstance()
										.increaseMaxSearchCountAndRecordUrl(m_url);

								if (autoInjectionDeepCheck) {
									
									appendStringBuffer(getSubString(0, (int)(m_maxResponseContentLengthForSearching - previousOffset), chars));
									
									String result = searchAndGetModifiedContent(stringBuffer
											.toString());

									writer.print(result);
												// clean up the buffer
												stringBuffer.setLength(0);

								} else {
									writer.print(searchAndGetModifiedContent(getSubString(
											0, (int)(m_maxResponseContentLengthForSearching	- previousOffset), chars)));
								}

								// The line terminator comes after the unsearched remainder, so a
								// split line still ends exactly once.
								writer.println(getSubString((int)(m_maxResponseContentLengthForSearching
												- previousOffset),
										(int)(len
												- (m_maxResponseContentLengthForSearching - previousOffset)), chars));
								
								if(!m_javaScriptWritten){
									BTThreadLocalAdministrator
									.getInstance()
									.enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							} else {

								if (autoInjectionDeepCheck) {
									// Buffered lines end with '\n', while offset counts only the
									// chars, not the newline.
									appendStringBufferLn(getSubString(chars));
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer
											.toString());
									if (result.length() > 0) {
										// print, not println, since the newline is already part of
										// the buffered text.
										writer.print(result);
									}

								} else {
									// Each line is searched without its terminator, which println
									// then adds.
									writer.println(searchAndGetModifiedContent(getSubString(chars)));
									if(!m_javaScriptWritten && offset>100){
										BTThreadLocalAdministrator
										.getInstance()
										.enableAutoInjectionDeepCheckEnabledProperty();
									}
								}
								return;
							}
						} else {
							
							if (offset < m_contentLength) {
								offset += len;
								if (offset > m_maxResponseContentLengthForSearching) {
									BTThreadLocalAdministrator
											.getInstance()
											.increaseMaxSearchCountAndRecordUrl(m_url);

									appendStringBuffer(getSubString(
											0,
											(int)(m_maxResponseContentLengthForSearching
													- previousOffset), chars));
									String result = searchAndGetModifiedContent(stringBuffer
											.toString());

									if (checkSearchState()) {
										// setContentLength to the actual value
										updateContentLength();
									}
									writer.print(result);

									// clean up the buffer
									stringBuffer.setLength(0);

									writer.println(getSubString(
													(int)(m_maxResponseContentLengthForSearching
															- previousOffset),
													(int)(len
															- (m_maxResponseContentLengthForSearching - previousOffset)), chars));

									return;
								} else {
									// The line with its '\n' joins the held text; the newline is
									// not counted in offset.
									appendStringBufferLn(chars);
									String result = searchAndGetModifiedContent(stringBuffer
											.toString());

									if (checkSearchState()) {
										writer.print(result);
										updateContentLength();
										stringBuffer.setLength(0);
									}
									return;
								}
							}
						}

					}

				}

				// update content length
				if (m_setContentLength) {
					updateContentLength();
				}

				writer.println(chars);
			}

			catch (ThreadDeath td) {
				throw td;

			} catch (Throwable t) {
				
				if (feedback.isDebugEnabled()) {
							feedback.debug(BRTM_MODULE,
									getWrapperName(),
									t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {
					writer.println(stringBuffer
							.toString());
				} else {
					writer.println(chars);
				}

			}

		}

		public void write(String s) {
			writeWriter(0, s.length(), s.toCharArray());
		}

		public void write(String s, int off, int len) {
			writeWriter(off, len, s.toCharArray());
		}

		public void write(char[] buf, int off, int len) {
			writeWriter(off, len, buf);
		}

		public void write(char[] buf) {
			writeWriter(0, buf.length, buf);
		}

		public void write(int c) {
			// The cast keeps the low 16 bits, as Writer.write(int) does, and the char is written
			// as a one-element array.
			char ch = (char) c;
			writeWriter(0, 1, ch);
		}

		public void print(String text) {
			// String.valueOf turns a null String into "null", as PrintWriter does.
			printWriter(String.valueOf(text).toCharArray());
		}

		public void print(char ch) {
			printWriter(ch);
		}

		public void print(char[] buf) {
			printWriter(buf);
		}

		public void print(int c) {
			printWriter(String.valueOf(c).toCharArray());
		}

		public void println(String text) {
			// A null String prints nothing here, not even the line end.
			if (text != null) {
				printlnWriter(text.toCharArray());
			}
		}

		public void println(int c) {
			printlnWriter(String.valueOf(c).toCharArray());
		}

		public void println(char ch) {
			printlnWriter(ch);
		}

		public void println(char[] buf) {
			printlnWriter(buf);
		}

		

	}
	/**
	 * The stream that can be augmented with the BRT JavaScript snippet.
	 */
	public class BRTOutputStream extends ServletOutputStream {

		/**
		 * Container's output stream; the overridden write, print and println methods route to it
		 * through the search.
		 */
		private ServletOutputStream stream;

		private boolean m_bIsClosed = false;
		
		/**
		 * We require only the wrapped object, but reuse the parent class so
		 * that we can tai on the parent and make this more managable.
		 */
		public BRTOutputStream(ServletOutputStream stream, boolean isClosed,
				BRTHttpJakartaServletResponseWrapperBase wrapper) {
			this.stream = stream;
			m_bIsClosed = isClosed;
		}

		/**
		 * Clean up is a hard act to follow, in particular when it enforced
		 * rather than suggested. Don't want the servlet container to have do be
		 * concerned with freeing resources (race condition) nor do we want it
		 * to be called the actual close method on the wrapped object to soon.
		 */
		public void close() throws IOException {
			// Like the writer's close: marks closed but keeps the container's stream open for
			// reallyClose.
			m_bIsClosed = true;
			m_bIsClosedAll = true;
		}

		/**
		 * Protected method to actually close, meaning that we invoke the
		 * stream's close method.
		 */
		public void reallyClose() throws IOException {
			stream.close();
			m_bIsClosed = true;
			m_bIsClosedAll = true;
		}

		public boolean equals(Object obj) {
			return stream.equals(obj);
		}

		/**
		 * Flush only calls down to the wrapped object.
		 */
		public void flush() throws IOException {
			// Does not write text held in stringBuffer.
			stream.flush();
		}
		
		public int hashCode() {

			return stream.hashCode();
		}

		public String toString() {

			return stream.toString();
		}
		
		/**
		 * We know that if the content length was previously set then it can't
		 * be changed, but we need to indicate when the space for JavaScript
		 * takes up for the calculation.
		 */
		public void writeStream(int off, int len, byte...b) throws IOException {
		  		
			// A closed stream drops the write silently.
			if (m_bIsClosed)
				return;

			try {

				// Same decision tree as writeWriter but on bytes: offset counts bytes, and held
				// bytes are decoded into stringBuffer.
				if (getShouldExecute()) {
					if (checkSearchState()) {
						if(stringBuffer!=null &&  stringBuffer.length()>0){
							stream
									.write(stringBuffer
											.toString()
											.getBytes(
													m_outer
															.getCharacterEncoding()));
							stringBuffer.setLength(0);
						}
					} else {

						long previousOffset = offset;
						// check flag first
						if (!m_setContentLength) {
							// check length and track every written
							// content

							offset += len;

							if (offset >= m_maxResponseContentLengthForSearching) {
								BTThreadLocalAdministrator
										.getInstance()
										.increaseMaxSearchCountAndRecordUrl(m_url);
								if (autoInjectionDeepCheck) {
									// Example: limit 1000, previousOffset 990, len 40: bytes
									// off..off+9 are decoded into the buffer, the buffer is
									// searched and written, then the 30 bytes from off+10 are
									// written raw.
									appendByteBuffer(off, (int)(m_maxResponseContentLengthForSearching
											- previousOffset), b);
									stream
											.write(searchAndGetModifiedContent(stringBuffer));

										// clean up the buffer
										stringBuffer.setLength(0);
									

								} else {
									// not do auto injection
									stream
											.write(searchAndGetModifiedContent(getSubsetArray(b,
													off,
													(int)(m_maxResponseContentLengthForSearching
															- previousOffset))));
								}
								stream.write(b, off
										+ (int)(m_maxResponseContentLengthForSearching
												- previousOffset),
										(int)(len
												- (m_maxResponseContentLengthForSearching - previousOffset)));
								
								
								if(!m_javaScriptWritten){
									BTThreadLocalAdministrator
									.getInstance()
									.enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
								
							} else {
									
									if (autoInjectionDeepCheck) {
										appendByteBuffer(off, len, b);
										// Byte deep-check search; an empty result means everything
										// is still held back.
										byte[] result = searchAndGetModifiedContentUsingBuffer(stringBuffer);
										if(result.length>0){
											stream.write(result);
										}
										

									} else {
										// Without deep check only this write's bytes are searched.
										stream.write(searchAndGetModifiedContent(getSubsetArray(b, off, len)));
										if(!m_javaScriptWritten && offset>100){
											BTThreadLocalAdministrator
											.getInstance()
											.enableAutoInjectionDeepCheckEnabledProperty();
										}
									}
									return;
									
								}
						}
						else {
							if (offset < m_contentLength) {
								// Declared-length branch, holding bytes as text in stringBuffer
								// exactly as writeWriter holds chars.
								offset += len;

								if (offset > m_maxResponseContentLengthForSearching) {
									BTThreadLocalAdministrator
											.getInstance()
											.increaseMaxSearchCountAndRecordUrl(m_url);
									// Only the bytes up to the limit join the buffer; the rest are
									// written raw after the held text.
									appendByteBuffer(off, (int)(m_maxResponseContentLengthForSearching
													- previousOffset), b);
									byte[] result = searchAndGetModifiedContent(stringBuffer);

									if (checkSearchState()) {
										// setContentLength to the actual
										// value
										updateContentLength();
									}
									stream.write(result);
									// clean up the buffer
									stringBuffer.setLength(0);

									stream.write(b, off
											+ (int) (m_maxResponseContentLengthForSearching- previousOffset),
											(int)(len
													- (m_maxResponseContentLengthForSearching - previousOffset)));

									return;
								} else {
									appendByteBuffer(off, len, b);

									byte[] result = searchAndGetModifiedContent(stringBuffer);

									if (checkSearchState()) {
										// setContentLength to the actual value
										updateContentLength();
										stream.write(result);
										stringBuffer.setLength(0);
									}
									return;
								}
							}
						}

					}

				}
				// update content length
				if (m_setContentLength) {
					updateContentLength();
				}

				stream.write(b, off, len);
			} catch (ThreadDeath td) {
				throw td;

			} catch (Throwable t) {

				if (feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE,
							getWrapperName(),
							t);
				}
				// On failure the held text is written unmodified if any, otherwise this call's
				// bytes.
				if (stringBuffer != null && stringBuffer.length() > 0) {
					stream
							.write(stringBuffer
									.toString()
									.getBytes(
											m_outer
													.getCharacterEncoding()));
				} else {

					stream.write(b, off, len);
				}
			}
		}

		public void write(byte[] b) throws IOException {
			// A null array is ignored instead of reaching writeStream.
			if (b != null) {
				int len = b.length;
				writeStream(0, len, b);
			}
		}

		public void write(byte[] b, int off, int len) throws IOException {
			writeStream(off, len, b);
		}

		public void write(int b) throws IOException {
			// Keeps the low eight bits of the int, as OutputStream.write(int) specifies.
			writeStream(0, 1, (byte) b);
		}

		public void print(char ch) throws IOException {
			printStream(ch);
		}

		public void print(String text) throws IOException {
			printStream(text);
		}

		public void println(char ch) throws IOException {
			printlnStream(ch);
		}

		public void println(String text) throws IOException {
			printlnStream(text);
		}
		
		public boolean isReady() {
			// Non-blocking calls go straight to the container's stream and do not pass through the
			// search.
			return stream.isReady();
		}
		
		public void setWriteListener(WriteListener wl) {
			stream.setWriteListener(wl);
		}


		public void printStream(char ch) throws IOException {
			if (m_bIsClosed)
				return;

			try {
				
				// One char counts as one unit of offset, whatever its encoded size.
				int len = 1;
				
				if (getShouldExecute()) {
					if (checkSearchState()) {
						if(stringBuffer!=null &&  stringBuffer.length()>0){
							stream
									.print(stringBuffer
											.toString());
							stringBuffer.setLength(0);
						}
					} else {
						
						// No split is needed: a single char either stays below the limit or
						// reaches it exactly.
						if (!m_setContentLength) {
							
							offset += len;

							if (offset >= m_maxResponseContentLengthForSearching) {
								BTThreadLocalAdministrator
										.getInstance()
										.increaseMaxSearchCountAndRecordUrl(m_url);

								// At the limit the held text is printed unsearched, then the char;
								// deep check is turned on for later wrappers if nothing was
								// inserted.
								if(stringBuffer!=null &&  stringBuffer.length()>0){
									stream.print(stringBuffer.toString());
									// clean up the buffer
									stringBuffer.setLength(0);
								}
								stream.print(ch);
								
								if(!m_javaScriptWritten){
									BTThreadLocalAdministrator
									.getInstance()
									.enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							} 
							else {
								if (autoInjectionDeepCheck) {
									appendStringBuffer(new char[]{ch});

									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer
											.toString());
									if(result.length()>0){
										stream.print(result);
									}
									return;
								}
								// Without deep check a lone char is not searched, only counted.
								if(!m_javaScriptWritten && offset>100){
									BTThreadLocalAdministrator
									.getInstance()
									.enableAutoInjectionDeepCheckEnabledProperty();
								}
								stream.print(ch);
								return;
							}
						}

						else {
						
							if (offset < m_contentLength) {

								offset += len;

								// A lone char is never split in the declared-length path; crossing
								// the limit only records the URL before the char joins the held
								// text.
								if (offset > m_maxResponseContentLengthForSearching) {
									BTThreadLocalAdministrator
											.getInstance()
											.increaseMaxSearchCountAndRecordUrl(m_url);
								}
								appendStringBuffer(new char[]{ch});
								String result = searchAndGetModifiedContent(stringBuffer.toString());

								if (checkSearchState()) {
									stream.print(result);
									updateContentLength();
									stringBuffer.setLength(0);
								}
								return;
							}
						}
					}
				}

				// update content length
				if (m_setContentLength) {
					updateContentLength();
				}
				
				stream.print(ch);

			} catch (ThreadDeath td) {
				throw td;

			} catch (Throwable t) {

				if (feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE,
							getWrapperName(),
							t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {
					stream
							.print(stringBuffer
									.toString());
				} else {
					stream.print(ch);
				}
			}
		}

		public void printStream(String text) throws IOException {
			
			if (m_bIsClosed)
				return;

			try {
				// text.length counts chars, while writeStream on the same stream counts bytes.
				int len = text.length();
				if (getShouldExecute()) {
					if (checkSearchState()) {
						if(stringBuffer!=null &&  stringBuffer.length()>0){
							stream
									.print(stringBuffer
											.toString());
							stringBuffer.setLength(0);
						}
					} else {

						long previousOffset = offset;
						if (!m_setContentLength) {
							
							offset += len;

							if (offset >= m_maxResponseContentLengthForSearching) {
								BTThreadLocalAdministrator
										.getInstance()
										.increaseMaxSearchCountAndRecordUrl(m_url);

								if (autoInjectionDeepCheck) {
									// Only the part of text up to the limit joins the buffer; the
									// buffer search may hold back up to five chars, which are
									// printed unsearched just below.
									appendStringBuffer(text
											.substring(
													0,
													(int)(m_maxResponseContentLengthForSearching
															- previousOffset)));
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer
											.toString());
									if(result.length()>0){
										stream.print(result);
									}
									// clean up the buffer
									if(stringBuffer!=null &&  stringBuffer.length()>0){
										stream.print(stringBuffer.toString());
										stringBuffer.setLength(0);
									}

								} else {
									stream
											.print(searchAndGetModifiedContent(text
													.substring(
															0,
															(int)(m_maxResponseContentLengthForSearching
																	- previousOffset))));
								}
								// The remainder past the limit is printed unsearched.
								stream
										.print(text
												.substring((int)(m_maxResponseContentLengthForSearching - previousOffset)));

								if(!m_javaScriptWritten){
									BTThreadLocalAdministrator
									.getInstance()
									.enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							}
							else{
								
								if (autoInjectionDeepCheck) {
									appendStringBuffer(text);
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer
											.toString());
									if(result.length()>0){
										stream.print(result);
									}
									return;
								}
								
								// Without deep check the string is searched on its own.
								stream.print(searchAndGetModifiedContent(text));
								if(!m_javaScriptWritten && offset>100){
									BTThreadLocalAdministrator
									.getInstance()
									.enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							}
						}
		
						else {

							if (offset < m_contentLength) {

								offset += len;

								if (offset > m_maxResponseContentLengthForSearching) {
									BTThreadLocalAdministrator
											.getInstance()
											.increaseMaxSearchCountAndRecordUrl(m_url);

									// Part up to the limit joins the held text; the remainder is
									// printed after the searched result.
									appendStringBuffer(text.substring(0, (int)(m_maxResponseContentLengthForSearching - previousOffset)));
									
									String result = searchAndGetModifiedContent(stringBuffer.toString());
									
									if (checkSearchState()) {
										updateContentLength();
									}

									stream.print(result);

									// clean up the buffer
									stringBuffer.setLength(0);

									stream.print(text
											.substring((int)(m_maxResponseContentLengthForSearching
													- previousOffset)));
									
									return;
								} else {
									appendStringBuffer(text);

									String result = searchAndGetModifiedContent(stringBuffer.toString());
									
									if (checkSearchState()) {
										stream.print(result);updateContentLength();
										stringBuffer.setLength(0);
									}
									return;
								}
							}
						}
					}
				}

				// update content length
				if (m_setContentLength) {
					updateContentLength();
				}

				stream.print(text);

			} catch (ThreadDeath td) {
				throw td;

			} catch (Throwable t) {

				if (feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE,
							getWrapperName(),
							t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {
					stream
							.print(stringBuffer
									.toString());
				} else {
				stream.print(text);
				}
			}
		}
		
		public void printlnStream(String text) throws IOException {
			if (m_bIsClosed)
				return;

			try {

				int len = text.length();
				if (getShouldExecute()) {
					if (checkSearchState()) {
						if(stringBuffer!=null &&  stringBuffer.length()>0){
							stream
									.println(stringBuffer
											.toString());
							stringBuffer.setLength(0);
						}
					} else {

						long previousOffset = offset;
						

						// check flag first
						if (!m_setContentLength) {
							// check length and track every written
							// content
							offset += len;

							if (offset >= m_maxResponseContentLengthForSearching) {
								BTThreadLocalAdministrator
										.getInstance()
										.increaseMaxSearchCountAndRecordUrl(m_url);

								if (autoInjectionDeepCheck) {

									appendStringBuffer(text
											.substring(0, (int)(m_maxResponseContentLengthForSearching - previousOffset)));
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer.toString());
									if(result.length()>0){
										stream.print(result);
									}
									if(stringBuffer!=null &&  stringBuffer.length()>0){
										stream.print(stringBuffer.toString());
										// clean up the buffer
										stringBuffer.setLength(0);
									}
									
								} else {
									stream.print(searchAndGetModifiedContent(text.substring(
											0, (int)(m_maxResponseContentLengthForSearching - previousOffset))));
								}
								
								// The rest of the line and its terminator come from
								// stream.println, so a split line still ends once.
								stream.println(text
										.substring((int)(m_maxResponseContentLengthForSearching
												- previousOffset)));

								if(!m_javaScriptWritten){
									BTThreadLocalAdministrator
									.getInstance()
									.enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
								
							} 
							else{
								
								if (autoInjectionDeepCheck) {
									
									// Buffered with '\n', which is then what ends this line on
									// this path instead of println's own terminator.
									appendStringBufferLn(text);
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer
											.toString());
									if(result.length()>0){
										stream.print(result);
									}
									return;
								}
								
								// Searched without its terminator, which println then adds.
								stream.println(searchAndGetModifiedContent(text));
								if(!m_javaScriptWritten && offset>100){
									BTThreadLocalAdministrator
									.getInstance()
									.enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							}
							
						} else {
							
							if (offset < m_contentLength) {

								offset += len;

								if (offset > m_maxResponseContentLengthForSearching) {
									BTThreadLocalAdministrator
											.getInstance()
											.increaseMaxSearchCountAndRecordUrl(m_url);
									appendStringBuffer(text
											.substring(0, (int)(m_maxResponseContentLengthForSearching
													- previousOffset)));
									String result = searchAndGetModifiedContent(stringBuffer
											.toString());
									
									if (checkSearchState()) {
										// setContentLength to the actual
										// value
										updateContentLength();
									}

									stream.print(result);

									// clean up the buffer
									stringBuffer.setLength(0);

									stream.println(text
													.substring((int)(m_maxResponseContentLengthForSearching
															- previousOffset)));
									return;
								} else {
									appendStringBufferLn(text);
									String result = searchAndGetModifiedContent(stringBuffer.toString());
									if (checkSearchState()) {
										// setContentLength to the actual
										// value
										stream.print(result);
										updateContentLength();
										stringBuffer.setLength(0);
									}
									return;
								}
							}
						}
					}
				}

				// update content length
				if (m_setContentLength) {
					updateContentLength();
				}

				stream.println(text);

			} catch (ThreadDeath td) {
				throw td;

			} catch (Throwable t) {

				if (feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE,
							getWrapperName(),
							t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {
					stream
							.println(stringBuffer
									.toString());
				} else {
					stream.println(text);
				}
		}
		}

		public void printlnStream(char ch) throws IOException {
			if (m_bIsClosed)
				return;

			try {
				
				int len = 1;
				if (getShouldExecute()) {
					if (checkSearchState()) {
						if(stringBuffer!=null &&  stringBuffer.length()>0){
							stream
									.println(stringBuffer
											.toString());
							stringBuffer.setLength(0);
						}
					} else {
						
						// check flag first
						if (!m_setContentLength) {
												
							offset += len;

							if (offset >= m_maxResponseContentLengthForSearching) {
								BTThreadLocalAdministrator
										.getInstance()
										.increaseMaxSearchCountAndRecordUrl(m_url);

								if(stringBuffer!=null &&  stringBuffer.length()>0){
									stream
											.print(stringBuffer
													.toString());
									
									stringBuffer.setLength(0);
								}
								
								// At the limit the held text goes out unsearched, then the char
								// with its line end.
								stream.println(ch);
								
								if(!m_javaScriptWritten){
									BTThreadLocalAdministrator
									.getInstance()
									.enableAutoInjectionDeepCheckEnabledProperty();
								}
								
								return;
							} 
							else {
								if (autoInjectionDeepCheck) {
									appendStringBufferLn(new char[]{ch});

									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer
											.toString());
									if(result.length()>0){
										stream.print(result);
									}
									return;
								}
								
								if(!m_javaScriptWritten && offset>100){
									BTThreadLocalAdministrator
									.getInstance()
									.enableAutoInjectionDeepCheckEnabledProperty();
								}
								
								stream.println(ch);
								return;
							}
						}

						else {
							
							if (offset < m_contentLength) {

								offset += len;

								if (offset > m_maxResponseContentLengthForSearching) {
									BTThreadLocalAdministrator
											.getInstance()
											.increaseMaxSearchCountAndRecordUrl(m_url);
								}
								// Held as the char plus '\n', and written once checkSearchState
								// passes.
								appendStringBufferLn(new char[]{ch});
								String result = searchAndGetModifiedContent(stringBuffer.toString());

								if (checkSearchState()) {
									stream.print(result);
									updateContentLength();
									stringBuffer.setLength(0);
								}
								return;
							}
						}
					}
				}

				// update content length
				if (m_setContentLength) {
					updateContentLength();
				}
				
				stream.println(ch);

			} catch (ThreadDeath td) {
				throw td;

			} catch (Throwable t) {

				if (feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE,
							getWrapperName(),
							t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {
					stream
							.println(stringBuffer
									.toString());
				} else {
					stream.println(ch);
				}
			}
		}


	}

    /**
     * Update the header before writing anything to the response for streams and
     * writers.
     */
    private void insertCookieAndHeader()
    {
        // Runs on every get, setStatus, sendError and setContentType call until the response is
        // committed, so createCookiesAndHeader may be called several times per response.
        if (!m_outer.isCommitted()) {
            JakartaResponseDecorationUtils.createCookiesAndHeader(agent, feedback, this.m_outer);
        }
    }

    /**
     * Inserting a string before the closing body tag invalidate the content
     * length, which equates ill formated, broken page that on some occassion
     * cause the application server to hang. Only automatically set the content
     * length if the original write did not specified the content length
     * wasn't specified correctly. Note that the response may have already been
     * committed, so don't change the content length indicator then.
     */
	public void updateContentLength() {
		
		if(m_updateContentLength){
			return;
		}
		// Set before pushing; once set, later calls from the write paths and reallyClose return at
		// once.
		m_updateContentLength = true;
		if (feedback.isTraceEnabled()) {
			feedback.trace(BRTM_MODULE,
					"...call method: updateContentLength "+
					"m_setContentLength="+m_setContentLength+
					", m_contentLengthLong="+m_contentLengthLong+
					", m_contentLengthInteger="+m_contentLengthInteger+
					", m_javaScriptWritten="+m_javaScriptWritten+
					", m_snippetLength="+m_snippetLength+", url = "+ m_url);
		}
				
		// Nothing is sent if no length was declared; the container then handles the body without
		// one.
		if (m_setContentLength) {			
			if (m_contentLengthLong != null) {
				updateContentLengthLong();
			} else if(m_contentLengthInteger != null){
				// Example: declared 4000 with a 250-byte snippet gives 4250 through the int
				// setter; the long sum is cast back to int.
				m_contentLengthInteger = (int) (m_javaScriptWritten ? m_contentLengthInteger
                        .intValue() + m_snippetLength : m_contentLengthInteger
                        .intValue());
				super.setContentLength(m_contentLengthInteger);
			}
		}
	}
	
	/**
	 * Long path: the value, enlarged when a snippet was written, goes through the int setter when
	 * below Integer.MAX_VALUE, otherwise by reflection to the wrapped object's
	 * setContentLengthLong.
	 */
	private void updateContentLengthLong() {

		if (m_javaScriptWritten) {
			// The snippet is added to the stored value, so m_contentLengthLong afterwards holds
			// the length actually sent.
			m_contentLengthLong = m_contentLengthLong+ m_snippetLength;
			if(m_contentLengthLong<Integer.MAX_VALUE){
				super.setContentLength(m_contentLengthLong.intValue());
			}
			else{
				// call setContentLengthLong on the wrapped response through reflection
				reflectionCallSetContentLengthLong(m_contentLengthLong);

			}
		} 
		else{
			if(m_contentLengthLong<Integer.MAX_VALUE){
				super.setContentLength(m_contentLengthLong.intValue());
			}
			else{
				// call setContentLengthLong on the wrapped response through reflection
				reflectionCallSetContentLengthLong(m_contentLengthLong);
				
			}
		}

	}
	
	/**
	 * getDeclaredMethod finds only a method declared by the runtime class of m_outer, not an
	 * inherited one, and setAccessible allows a non-public declaration. Every failure is logged at
	 * debug level and the length is then not sent.
	 */
	private void reflectionCallSetContentLengthLong(Long contentLengthWithSnippet) {
		try { 			
			if(setContentLengthLongMethod==null){
				Class<?>[] paramLong = new Class[1];
				paramLong[0] = long.class;
				// Cached in the static field for all later wrappers.
				setContentLengthLongMethod=(m_outer).getClass().getDeclaredMethod("setContentLengthLong", paramLong);   
			}
			setContentLengthLongMethod.setAccessible(true);
			setContentLengthLongMethod.invoke(m_outer, new Object[] {contentLengthWithSnippet});
	

		} catch (NoSuchMethodException e) { 

			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE,
						"reflectionCallSetContentLengthLong: NoSuchMethodException throwable");
			}
		}
		catch (SecurityException e) {
			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE,
						"reflectionCallSetContentLengthLong: SecurityException throwable");
			}
		}
		catch (IllegalAccessException e) {
			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE,
						"reflectionCallSetContentLengthLong: IllegalAccessException throwable");
			}
		} catch (IllegalArgumentException e) {
			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE,
						"reflectionCallSetContentLengthLong: IllegalArgumentException throwable");
			}
		} catch (InvocationTargetException e) {
			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE,
						"reflectionCallSetContentLengthLong: InvocationTargetException throwable");
			}
		}
	}

	/**
	 * True when searching is over: snippet inserted, or offset reached the limit, or, with a
	 * declared length, reached that length. Example: length 300, limit 1000, offset 300 gives
	 * true; with no length, offset 300 gives false.
	 */
	private boolean checkSearchState() {

		return m_contentLength == null ? m_javaScriptWritten
				|| offset >= m_maxResponseContentLengthForSearching
				: m_javaScriptWritten
						|| offset >= m_contentLength
						|| offset >= m_maxResponseContentLengthForSearching;
	}

	/**
	 * Inserts right after the first <head tag's closing '>', or, with no <head, wraps the snippet
	 * in head tags before <body. Example: "<html><head><title>" gives headIndex 6 and close index
	 * 11, so the snippet starts at 12. An excluded or unclosed <head yields no insertion, and the
	 * body tag is not tried.
	 */
	public String getModifiedContent(String content, String  lowerCaseContent, String source) {
		
       
            String result = null;
            
            if (content == null) {
                result = content;
                if (feedback.isTraceEnabled()) {
                	feedback.trace("...responsewrapperbase .....getModifiedContent is null ... can not find <head> or <body> tag, url = "+ m_url);

                }

            } else {
				
				int headIndex = (lowerCaseContent.indexOf(HTTPHEADTAG));
				
				if(headIndex>=0){//find <head
					//exclude patten existing in </head> or <head /> or <head attr>
					if(isValidTag(lowerCaseContent, HTTPHEADTAG)){
						
							int closeHeadTagIndex=0;
							// Plain "<head>" is recognized directly, giving close index
							// headIndex+5; any other form goes through getCloseHeadTagIndex.
							if(lowerCaseContent.length()>=headIndex+6 && "<head>".equalsIgnoreCase(lowerCaseContent.substring(headIndex, headIndex+6))){
								closeHeadTagIndex = headIndex + 5;
							}
							else{
								closeHeadTagIndex= getCloseHeadTagIndex(content, headIndex);
							}
							if(closeHeadTagIndex>headIndex){// find the closing > of the head tag
								String beforeHeadTag = content.substring(0, closeHeadTagIndex + 1);
		                        String afterHeadTag = content.substring(closeHeadTagIndex + 1);
		                        // Stored so the callers can measure m_snippetLength from exactly
		                        // what was inserted.
		                        insertedSnippetSource = replaceCorrelation(source);
		                        result = beforeHeadTag + insertedSnippetSource + afterHeadTag;
		                        m_javaScriptWritten = true;
		                        // With the snippet placed, the cookie created earlier for this
		                        // request is expired.
		                        removeCookie();
		                        if (feedback.isTraceEnabled()) {
		                        	feedback.trace("...responsewrapperbase .....getModifiedContent... find <head> to insert the snippet code, url = "+ m_url);
		                        				
		                        }
							}
							else{
								result = content;
								if (feedback.isTraceEnabled()) {
		                        	feedback.trace("...responsewrapperbase .....getModifiedContent... can not find <head> tag, url = "+ m_url);
		                    
		                        }
							}
						
					}	
					else{
						result = content;
						if (feedback.isTraceEnabled()) {
                        	feedback.trace("...responsewrapperbase .....getModifiedContent... can not find <head> tag, url = "+ m_url);
                    
                        }
					}
					
				}
				else {
					int bodyIndex = (lowerCaseContent.indexOf(HTTPBODYTAG));
					if( bodyIndex>=0 && isValidTag(lowerCaseContent, HTTPBODYTAG)){
						String beforeBodyTag = content.substring(0, bodyIndex);
                        String afterBodyTag = content.substring(bodyIndex);
                        // The added head tags belong to insertedSnippetSource, so the length
                        // accounting includes them.
                        insertedSnippetSource = HTTPHEADTAG_START + replaceCorrelation(source) + HTTPHEADTAG_END;
                        result = beforeBodyTag + insertedSnippetSource + afterBodyTag;
                        m_javaScriptWritten = true;
                        removeCookie();
                        if (feedback.isTraceEnabled()) {
                        	feedback.trace("...responsewrapperbase .....getModifiedContent... find <body> tag to insert the snippet code, url = "+ m_url);
                
                        }
					}
					else{
						result = content;
						if (feedback.isTraceEnabled()) {
                        	feedback.trace("...responsewrapperbase .....getModifiedContent... can not find <body> tag, url = "+ m_url);
                    
                        }
					}
				}
			
            }
            return result;
         
    }
	
	/**
	 * Differs from getModifiedContent when <head is found without a closing '>' yet, as in a
	 * buffer ending in "<head lan": the snippet then goes just before <head instead of being
	 * skipped.
	 */
	public String getModifiedContentUsingBuffer(String content, String  lowerCaseContent, String source) {
		
        
        String result = null;
       
        if (content == null) {
            result = content;
            if (feedback.isTraceEnabled()) {
            	feedback.trace("...responsewrapperbase .....getModifiedContentUsingBuffer is null ... can not find <head> or <body> tag, url = "+ m_url);

            }

        } else {
			
			int headIndex = (lowerCaseContent.indexOf(HTTPHEADTAG));
			
			if(headIndex>=0){
				if(isValidTag(lowerCaseContent, HTTPHEADTAG)){
					int closeHeadTagIndex=0;//>
					if(lowerCaseContent.length()>=headIndex+6 && "<head>".equalsIgnoreCase(lowerCaseContent.substring(headIndex, headIndex+6))){
						closeHeadTagIndex = headIndex + 5;
					}
					else{
						closeHeadTagIndex= getCloseHeadTagIndex(content, headIndex);
					}
					if(closeHeadTagIndex>headIndex){
						
						String beforeHeadTag = content.substring(0, closeHeadTagIndex + 1);
	                    String afterHeadTag = content.substring(closeHeadTagIndex + 1);
	                    insertedSnippetSource = replaceCorrelation(source);
	                    result = beforeHeadTag + insertedSnippetSource + afterHeadTag;
	                    m_javaScriptWritten = true;
	                    removeCookie();
	                    if (feedback.isTraceEnabled()) {
	                    	feedback.trace("...responsewrapperbase .....getModifiedContentUsingBuffer... find <head> to insert the snippet code, url = "+ m_url);
	                				
	                    }	
					}else{// find <head but not <head >
						if (feedback.isTraceEnabled()) {
		                    	feedback.trace("...responsewrapperbase .....getModifiedContentUsingBuffer... find <head but not <head>, will insert the snippet code before <head, url = "+ m_url);
		                
		                    }
						// The snippet goes before the unfinished tag, which reaches the container
						// later as normal output.
						String beforeHeadTag = content.substring(0, headIndex);
	                    String afterHeadTag = content.substring(headIndex);
	                    insertedSnippetSource = replaceCorrelation(source);
	                    result = beforeHeadTag + insertedSnippetSource + afterHeadTag;
	                    m_javaScriptWritten = true;
	                    removeCookie();
					}


				}
				else{
					result = content;
					if (feedback.isTraceEnabled()) {
                    	feedback.trace("...responsewrapperbase .....getModifiedContentUsingBuffer... should not happen, url = "+ m_url);
                    				
                    }
				}
            }
            else{
				int bodyIndex = (lowerCaseContent.indexOf(HTTPBODYTAG));
				if( bodyIndex>=0 && isValidTag(lowerCaseContent, HTTPBODYTAG)){
					String beforeBodyTag = content.substring(0, bodyIndex);
                    String afterBodyTag = content.substring(bodyIndex);
                    insertedSnippetSource = HTTPHEADTAG_START + replaceCorrelation(source) + HTTPHEADTAG_END;
                    result = beforeBodyTag + insertedSnippetSource + afterBodyTag;
                    m_javaScriptWritten = true;
                    removeCookie();
                    if (feedback.isTraceEnabled()) {
                    	feedback.trace("...responsewrapperbase .....getModifiedContentUsingBuffer... find <body> tag to insert the snippet code, url = "+ m_url);
            
                    }
				}
				else{
					result = content;
					if (feedback.isTraceEnabled()) {
                    	feedback.trace("...responsewrapperbase .....getModifiedContentUsingBuffer... can not find <body> tag, url = "+ m_url);
                    
                    }
				}
            }
		}
        return result;
     
	}
	/**
	 * Find the index of the '>' that closes the head tag starting at headIndex,
	 * skipping over quoted attribute values.
	 * @param content
	 * @param headIndex
	 * @return -1 for failure, otherwise the index of the closing '>'
	 */
	public int getCloseHeadTagIndex(String content, int headIndex) {
		
		int closeHeadTagIndex = -1;
		int currentIndex = headIndex;
		boolean existSingleQuotationMark = false;
		boolean existDoubleQuotationMark = false;
		// Each pass finds the next '>' from currentIndex; if a quote lies before it, currentIndex
		// jumps past the matching closing quote and the search repeats. Example: for <head
		// data-x="a>b"> at 0, the first '>' is 15, a '"' is at 13, its partner at 17, so
		// currentIndex becomes 18 and 18 is returned.
		while(currentIndex<content.length()){
			int closeHeadTag = content.substring(currentIndex).indexOf(">");// index after headIndex
			if(closeHeadTag==-1){// not found after
				closeHeadTagIndex = -1;
				break;
			}
			int singleQuotationMark = content.substring(currentIndex, closeHeadTag+currentIndex).indexOf("\'");
			int doubleQuotationMark = content.substring(currentIndex, closeHeadTag+currentIndex).indexOf("\"");
			// A quote exactly at currentIndex is not counted, because the test is greater than
			// zero rather than at least zero.
			existSingleQuotationMark = singleQuotationMark > 0;
		    existDoubleQuotationMark = doubleQuotationMark >0;
		    if ( existSingleQuotationMark && existDoubleQuotationMark){
		    	
		    	// Whichever quote comes first decides which kind of pair is skipped.
		    	if( doubleQuotationMark<singleQuotationMark ){
		    		currentIndex = currentIndex + doubleQuotationMark + (content.substring(currentIndex+doubleQuotationMark+1).indexOf("\""))+2 ;
		    		continue;
		    	}
		    	else{
		    		currentIndex = currentIndex + singleQuotationMark + (content.substring(currentIndex + singleQuotationMark+1).indexOf("\'") )+2;
		    		continue;
		    	}
	    }
		    
		    else if(existSingleQuotationMark){
		    	currentIndex = currentIndex + singleQuotationMark + (content.substring(currentIndex + singleQuotationMark+1).indexOf("\'") )+2;
		    	continue;
		    }
		    else if(existDoubleQuotationMark){
		    	currentIndex = currentIndex + doubleQuotationMark + (content.substring(currentIndex+doubleQuotationMark+1).indexOf("\""))+2 ;
		    	continue;
		    }
		    else{
		    	closeHeadTagIndex = currentIndex + closeHeadTag;
		    	break;
		    }
		}
		return closeHeadTagIndex;
	}
	
	/**
	 * Places the snippet directly before </html>, without head tags, when isValidTag accepts it;
	 * otherwise content comes back unchanged.
	 */
	public String getModifiedContentUsingBufferBeforeEnd(String content, String  lowerCaseContent, String source) {
		
        String result = null;
      
        if (content == null) {
            result = content;
        } 
        else{

        	int htmlEndIndex = lowerCaseContent.indexOf(HTTPHTMLTAG_END);
			if(htmlEndIndex>=0){
				
				if(isValidTag(lowerCaseContent, HTTPHTMLTAG_END)){
								
					String beforeHeadTag = content.substring(0, htmlEndIndex);
	                String afterHeadTag = content.substring(htmlEndIndex);
	                insertedSnippetSource = replaceCorrelation(source);
	                result = beforeHeadTag + insertedSnippetSource + afterHeadTag;
	                m_javaScriptWritten = true;
	                removeCookie();
	                
	                if (feedback.isTraceEnabled()) {
	                	feedback.trace("...responsewrapperbase .....getModifiedContentUsingBufferBeforeEnd... find </html> to insert the snippet code, url = "+ m_url);
	                				
	                }				               
				}
				
				else{
					result = content;
					if (feedback.isTraceEnabled()) {
                    	feedback.trace("...responsewrapperbase .....getModifiedContentUsingBufferBeforeEnd... should not happen, url = "+ m_url);
                    				
                    }
				}
			}
			else{
				result = content;
				if (feedback.isTraceEnabled()) {
                	feedback.trace("...responsewrapperbase .....getModifiedContentUsingBufferBeforeEnd... should not happen, url = "+ m_url);
                				
                }
			}
        }
        return result;
     
	}

	/**
	 * Expires the cookie whose name BTThreadLocalAdministrator holds under "createdCookie", using
	 * an empty value, path "/" and max age 0. Skipped once committed, when no new cookie header
	 * can be sent.
	 */
	private void removeCookie(){
	       if (!m_outer.isCommitted()) {
	            String createdCookieName = BTThreadLocalAdministrator.getInstance().getString("createdCookie");
	            if(createdCookieName!=null){
	            Cookie cookie = new Cookie(createdCookieName, "");
	            cookie.setPath( "/");
	            cookie.setMaxAge( 0);
	            // Goes through this wrapper's addCookie, which passes it to the wrapped response.
	            addCookie(cookie);
	            }
	        }
	}
	
	/**
	 * Replaces every "<correlation>" in the snippet with the thread's "btCorrelationValue"; when
	 * no value exists the placeholder is left in place.
	 */
	private String replaceCorrelation(String source){
		String correlation = BTThreadLocalAdministrator.getInstance().getString("btCorrelationValue");
		 if(correlation!=null){
		  source = source.replaceAll("<correlation>", correlation);
		 }
		return source;
	}
	
}
