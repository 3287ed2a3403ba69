package com.dorratra.introscope.agent.brtm.wrapper;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.brtm.utilities.ResponseDecorationUtils;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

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
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Subclasses supply getWrapperName and may override createPrintWriterWrapper; all search,
 * buffering and length bookkeeping lives here and in the two inner wrapper classes.
 */
public abstract class BRTHttpServletResponseWrapperBase extends HttpServletResponseWrapper {

	  /**
	   * Module tag used to build the feedback channel and passed with the module-scoped trace and
	   * debug messages.
	   */
	  private static final Module BRTM_MODULE = new Module("BrowserAgent");

	  /**
	   * Compared in the constructor with the exact runtime class name of the wrapped response, so
	   * a subclass of these container classes sets none of the magic flags.
	   */
	  protected static final String CLASSNAME_WEBLOGIC_RESPONSEIMPL = "weblogic.servlet.internal.ServletResponseImpl";

	  protected static final String CLASSNAME_WEBSPHERE_RESPONSEIMPL = "com.ibm.ws.webcontainer.srt.SRTServletResponse";
	  
	  protected static final String CLASSNAME_WEBLOGICPORTAL_SCOPEDRESPONSE = "com.bea.wlw.netui.pageflow.scoping.internal.ScopedResponseImpl";

	  /**
	   * Lowercase header name; setHeader matches it case-insensitively, so any spelling of
	   * Content-Encoding is captured.
	   */
	  protected static final String HTTPHEADER_CONTENTENCODING = "content-encoding";

	  protected static final String HTTPHEADER_CONTENTTYPE = "Content-Type";
	  
	  protected static final String HTTPHEADER_CONTENTLENGTH = "Content-Length";

	  /**
	   * Tag prefix without '>' so that a head tag with attributes also matches; searches run on a
	   * lowercased copy, so these tag constants must stay lowercase.
	   */
	  protected static final String HTTPHEADTAG = "<head";

	  /**
	   * Six-character bare opening tag; when it sits at the <head position its '>' is at headIndex
	   * + 5. It also wraps the snippet when the snippet is placed before <body.
	   */
	  protected static final String HTTPHEADTAG_START = "<head>";

	  protected static final String HTTPHEADTAG_END = "</head>";

	  /**
	   * Prefix of the body tag; when no <head occurs, the snippet goes directly before it, wrapped
	   * in <head>...</head>.
	   */
	  protected static final String HTTPBODYTAG = "<body";
	  
	  /**
	   * Used only by deep-check buffering: when neither <head nor <body has been seen, the snippet
	   * goes right before this tag.
	   */
	  protected static final String HTTPHTMLTAG_END = "</html>";

	  /**
	   * Modification time of the last template file read by loadJavaScriptTemplate, as returned by
	   * File.lastModified.
	   */
	  static long g_javaScriptTemplateFileLastFetched;

	  static int g_brtPingFrequencyCounter = 0;

	  /**
	   * Same object as the wrapped response; used for commit checks, the character encoding,
	   * cookie and header decoration and the reflective setContentLengthLong call.
	   */
	  protected HttpServletResponse m_outer;

	  /**
	   * Writer wrapper from the latest getWriter call; reallyClose writes held-back text through
	   * it and then sets it to null.
	   */
	  protected BRTPrintWriterWrapper m_innerPrintWriter;

	  /**
	   * Stream wrapper from the latest getOutputStream call; reallyClose treats it like the writer
	   * wrapper.
	   */
	  protected BRTOutputStream m_innerOutputStream;

	  /**
	   * Declared body length from either setContentLength overload, or null when none was
	   * declared; it bounds the search in checkSearchState and reallyClose uses it to decide
	   * whether a length must still be forwarded.
	   */
	  protected Long m_contentLength;

	  /**
	   * Set only by setContentLength(int); updateContentLength uses it when m_contentLengthLong is
	   * null.
	   */
	  protected Integer m_contentLengthInteger;

	  /**
	   * Set only by setContentLengthLong; takes precedence over the int value in
	   * updateContentLength.
	   */
	  protected Long m_contentLengthLong;

	  /**
	   * Last content type given through setContentType or a Content-Type header, recorded before
	   * any WebLogic charset rewrite; shouldWriteJavaScript requires it to start with text/html.
	   */
	  protected String m_contentType;

	  /**
	   * Value of a Content-Encoding header set through setHeader; any non-empty value makes
	   * shouldWriteJavaScript refuse injection.
	   */
	  protected String m_contentEncoding;

	  /**
	   * Character encoding reported by the wrapped response when this wrapper was built.
	   */
	  protected String m_originalContentEncoding;

	  /**
	   * Becomes true when a getModifiedContent variant splices the snippet in; from then on
	   * checkSearchState reports the search as finished and updateContentLength adds
	   * m_snippetLength.
	   */
	  protected boolean m_javaScriptWritten;

	  /**
	   * Set when the wrapped response is WebLogic's; enables the Shift_JIS to Windows-31J rewrite
	   * in setContentType.
	   */
	  protected boolean m_weblogicMagic;

	  /**
	   * Set for WebSphere's response; lets getResponse return null while m_bAllowGetResponse is
	   * false.
	   */
	  protected boolean m_websphereMagic;
	  
	  /**
	   * Set for the WebLogic portal scoped response; shouldWriteJavaScript then never allows
	   * injection.
	   */
	  protected boolean m_weblogicPortalMagic;

	  /**
	   * Set by close or reallyClose on either inner wrapper and by forwardedClose; afterwards
	   * getWriter and getOutputStream stop creating new wrappers.
	   */
	  protected boolean m_bIsClosedAll = false;

	  /**
	   * Consulted by getResponse only when the WebSphere flag is set.
	   */
	  protected boolean m_bAllowGetResponse = true;
	  
	  protected String contentType;
	  
	  /**
	   * Cached result of shouldWriteJavaScript; null until the first write reaches
	   * getShouldExecute, after which later content type or encoding changes no longer affect the
	   * decision.
	   */
	  private Boolean shouldExecute;
	  
	  /**
	   * Text held back between writes: the deep-check tail of up to five characters, or everything
	   * seen so far while a declared length is being searched. It is created lazily by getWriter,
	   * getOutputStream or the content length setters, and stream writes decode their bytes into
	   * it with the response's character encoding.
	   */
	  private StringBuffer stringBuffer;

	  /**
	   * Amount of body passed through the search path so far, compared with
	   * m_maxResponseContentLengthForSearching and m_contentLength; writer paths and print calls
	   * count chars, while byte write calls count bytes.
	   */
	  private long offset = 0;

	  /**
	   * Size of insertedSnippetSource: encoded bytes after byte and StringBuffer searches, chars
	   * after String searches. It is added to the declared content length once the snippet is
	   * written.
	   */
	  private long m_snippetLength = 0;
	  
	  /**
	   * Upper bound on how much of the body is searched; the default of 1000 is replaced by the
	   * constructor argument.
	   */
	  private long m_maxResponseContentLengthForSearching = 1000;
	  
	  private String m_url = null;
	  
	  /**
	   * True once a non-zero setContentLength or any setContentLengthLong call arrives; it selects
	   * the buffered search branch and makes the pass-through branch of each write method call
	   * updateContentLength first.
	   */
	  private Boolean m_setContentLength = false;
	  
	  /**
	   * Guard that lets updateContentLength forward the length at most once per wrapper.
	   */
	  protected Boolean m_updateContentLength = false; 
	  
	  /**
	   * Exact text spliced into the body, after correlation replacement and, in the <body case,
	   * wrapping in head tags; its size becomes m_snippetLength.
	   */
	  private String insertedSnippetSource;
	  
	  /**
	   * Reflective setContentLengthLong, looked up once and shared by all wrappers; used only for
	   * lengths of Integer.MAX_VALUE or more.
	   */
	  static volatile Method setContentLengthLongMethod = null;
	  
	  /**
	   * Agent handed to the cookie and header decoration; stays null when AgentShim reports the
	   * agent unavailable.
	   */
	  IAgent agent;

	  public static final String wrapperName = "BRTServletResponseWrapperBase"; 
	  
	  private static IModuleFeedbackChannel feedback;
	  
	  /**
	   * Snapshot of the thread-local deep-check setting taken at construction; when true, writes
	   * below the search limit collect in stringBuffer so a tag split across writes can still be
	   * found.
	   */
	  protected boolean autoInjectionDeepCheck;
	  
	  /**
	   * Returned by the byte-buffer search when all input is held back and nothing may be written
	   * yet.
	   */
	  private byte[] emptyArray = new byte[0];
	  
	static final int SIZEOF_BOOLEAN = 2;
	static final int SIZEOF_CHAR = 2;
	static final int SIZEOF_DOUBLE = 8;
	static final int SIZEOF_LONG = 4;
	static final int SIZEOF_FLOAT = 8;
	static final int SIZEOF_INT = 4;
	static final int SIZEOF_CRLF = 2;
	
	/**
	 * Label used in the inner wrappers' debug messages when a write fails.
	 */
	public abstract String getWrapperName();

	/**
	 * Captures the encoding, the flags for known container responses, the search limit and the
	 * deep-check setting, and fetches the agent; nothing is written or decorated until a writer,
	 * stream, status or content type call arrives.
	 */
	public BRTHttpServletResponseWrapperBase(HttpServletResponse inner, String url, long maxResponseContentLengthForSearching) {
		super(inner);
		// feedback is static, so each new wrapper overwrites it for
		// all instances.
		feedback = new DelegatingFeedbackChannel(AgentShim.getAgentShim().IAgentShim_getModuleFeedback(), BRTM_MODULE);
		m_originalContentEncoding = inner.getCharacterEncoding();
		m_outer = inner;
		m_maxResponseContentLengthForSearching = maxResponseContentLengthForSearching;
		// Read once here; the writers' later calls to enableAutoInjectionDeepCheckEnabledProperty
		// do not change this wrapper's field.
		autoInjectionDeepCheck = BTThreadLocalAdministrator.getInstance().isAutoInjectionDeepCheckEnabled();
		
		m_url = url;

		String outerClassName = inner.getClass().getName();
		if(feedback.isTraceEnabled()) {
			feedback.trace(BRTM_MODULE, "...constructor. outer type:"+ outerClassName + ", url = " + m_url);
		}
		if (outerClassName.equals(CLASSNAME_WEBSPHERE_RESPONSEIMPL)) {
			m_websphereMagic = true;
		} else if(outerClassName.equals(CLASSNAME_WEBLOGICPORTAL_SCOPEDRESPONSE)) {
			m_weblogicPortalMagic = true;
		} else if (outerClassName.equals(CLASSNAME_WEBLOGIC_RESPONSEIMPL)) {
			m_weblogicMagic = true;
		}

		// A missing agent is tolerated: agent stays null and is passed on as is to the decoration.
		try {
			agent = AgentShim.getAgent();
		} catch (AgentNotAvailableException e) {
			if(feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE, "AgentNotAvailable");
			}
		}

	}

	public boolean getAllowGetResponse() {
		return m_bAllowGetResponse;
	}

	/**
	 * Flushes only the container stream beneath the byte wrapper; the writer wrapper is not
	 * flushed and text held in stringBuffer is not written.
	 */
	public void flushBufferStream() throws IOException {
		if (m_innerOutputStream != null)
			m_innerOutputStream.flush();
	}

	/**
	 * Until the response is marked closed, each call wraps a fresh container stream, replacing any
	 * earlier wrapper, and runs the cookie and header decoration before body bytes can commit the
	 * response. Any failure other than ThreadDeath falls back to the unwrapped container stream.
	 * After closing it returns the last wrapper, which is null once reallyClose has run.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		try {
			if (!m_bIsClosedAll) {
				m_innerOutputStream = new BRTOutputStream(super.getOutputStream(),
						m_bIsClosedAll, this);
	
				insertCookieAndHeader();
				
				// Only deep-check tail tracking needs the buffer here; the content length setters
				// create it for the known-length branch.
				if(stringBuffer == null && autoInjectionDeepCheck) {
					stringBuffer = new StringBuffer();
				}
				return m_innerOutputStream;
			}
		}catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
	        if(feedback.isDebugEnabled()) {
	        	feedback.debug(BRTM_MODULE, "getOutputStream: ", t);
	        }
	        return super.getOutputStream();
		}
		return m_innerOutputStream;
	}

	/**
	 * Mirrors getOutputStream, except that once the response is marked closed it returns the
	 * container writer unwrapped, so later output is not searched.
	 */
	public PrintWriter getWriter() throws IOException {		
		try {
			if (!m_bIsClosedAll) {				
				m_innerPrintWriter = createPrintWriterWrapper(super.getWriter(),
						m_bIsClosedAll, this);

				insertCookieAndHeader();
				if(stringBuffer == null && autoInjectionDeepCheck) 
					stringBuffer = new StringBuffer();
				return m_innerPrintWriter;
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e) {
			if( feedback.isDebugEnabled() )
				feedback.debug(BRTM_MODULE, "getWriter: throwable" );
			return super.getWriter();
		}
		return super.getWriter();
	}
	
	/**
	 * Factory hook for subclasses; it wraps pw, while the other two parameters are not read and
	 * this response and its closed flag are used instead.
	 */
	protected BRTPrintWriterWrapper createPrintWriterWrapper(PrintWriter pw, boolean writeClosed, BRTHttpServletResponseWrapperBase w){
		return new BRTPrintWriterWrapper(pw, m_bIsClosedAll, this);
	}

	/**
	 * Decorates before the status is set, while headers can still be added.
	 */
	public void setStatus(int sc) {
		insertCookieAndHeader();
		super.setStatus(sc);
	}

	/**
	 * On an IOException from decorating or sending, sendError is tried once more without
	 * decoration; a second failure propagates to the caller.
	 */
	public void sendError(int sc) throws IOException {
		try {
			insertCookieAndHeader();
			super.sendError(sc);
		} catch (IOException e) {
			if( feedback.isDebugEnabled() )
				feedback.debug(BRTM_MODULE, "sendError: throwable" );
			super.sendError(sc);
		}
	}

	public void sendError(int sc, String msg) throws IOException {
		try {
			insertCookieAndHeader();
			super.sendError(sc, msg);
		} catch (IOException e) {
			if( feedback.isDebugEnabled() )
				feedback.debug(BRTM_MODULE, "sendError: throwable" );
			super.sendError(sc, msg);
		}
	}
	
	 /**
	  * Only records the length; nothing reaches the container until updateContentLength adds the
	  * snippet size. The buffer is created because the known-length branch in the writers holds
	  * data in it.
	  */
	 public void setContentLengthLong(long nLength) {
			m_setContentLength = true;
			m_contentLengthLong = nLength;
			m_contentLength = nLength;
			if(stringBuffer == null)
				stringBuffer = new StringBuffer();
			if(feedback.isTraceEnabled()) {
				feedback.trace(BRTM_MODULE, "...call method: setContentLengthLong ="+nLength+", url = " + m_url);
			}		
	}
	

	/**
	 * A zero length is ignored entirely, so the body is still treated as of unknown length. As
	 * with the long overload, the value is forwarded later by updateContentLength, not here.
	 */
	public void setContentLength(int nLength) {
		if ( nLength == 0)
			return;
		m_setContentLength = true;
		m_contentLength = (long) nLength;
		m_contentLengthInteger = nLength;
		if(stringBuffer == null)
			stringBuffer = new StringBuffer();
		if(feedback.isTraceEnabled()) {
			feedback.trace(BRTM_MODULE, "...call method: setContentLength ="+nLength+", url = " + m_url);
		}		
	}

	/**
	 * Captures Content-Encoding and Content-Type by case-insensitive name and then forwards the
	 * header unchanged; a null name is forwarded without inspection.
	 */
	public void setHeader(String sHeaderName, String sHeaderValue) {
		if (sHeaderName != null) {
			if (HTTPHEADER_CONTENTENCODING.equalsIgnoreCase(sHeaderName)) {
				m_contentEncoding = sHeaderValue;
				
				if(feedback.isTraceEnabled()) {
					feedback.trace(BRTM_MODULE, "...call method: setHeader_contentEncoding ="+sHeaderValue+", url = " + m_url);
				}
			}
			if (HTTPHEADER_CONTENTTYPE.equalsIgnoreCase(sHeaderName))
				m_contentType = sHeaderValue;
		}
		super.setHeader(sHeaderName, sHeaderValue);

	}
	
	/**
	 * Records the requested type first, so shouldWriteJavaScript sees the original text even when
	 * WebLogic receives a rewritten one.
	 */
	public void setContentType(String arg){
		try{
			m_contentType = arg;
			// On WebLogic the first Shift_JIS is replaced, 9 being its length: text/html;
			// charset=Shift_JIS becomes text/html; charset=Windows-31J. The match is
			// case-sensitive. A null type throws here on WebLogic, and the catch forwards it
			// unchanged.
			if(m_weblogicMagic && arg.indexOf("Shift_JIS") > -1){
				int tmpInt = arg.indexOf("Shift_JIS");
				String tmpStr = arg.substring(0,tmpInt)+"Windows-31J"+arg.substring(tmpInt+9);
				arg = tmpStr;
			}
			super.setContentType(arg);
			insertCookieAndHeader();
		}catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e){
			if(feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE, "setContentType: throwable");
			}
	        super.setContentType(arg);
		}
	}
	
	/**
	 * Any failure except ThreadDeath is logged and the same call is repeated once; a second
	 * failure propagates.
	 */
	public boolean containsHeader(String sHeaderName) {
		try {
			return super.containsHeader(sHeaderName);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e) {
			if(feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE, "containsHeader: throwable");
			}
	        return super.containsHeader(sHeaderName);	
		}
	}

	/**
	 * On WebSphere, returning null while m_bAllowGetResponse is false hides the wrapped response
	 * from callers that unwrap this one.
	 */
	public ServletResponse getResponse() {
		if (m_websphereMagic && !m_bAllowGetResponse)
			return null;
		return super.getResponse();
	}

	public void setAllowGetResponse(Boolean value) {
		m_bAllowGetResponse = value;
	}

	/**
	 * Both arguments are ignored; the snippet comes from BrtmWrapperFactory, or is empty when the
	 * factory has none.
	 */
	public String getJavaScriptSnippet(String sLowercaseBody, String sBody) throws IOException {
		if(BrtmWrapperFactory.getJSSnippet() != null ) {			
			if(feedback.isTraceEnabled()) {
				feedback.trace(BRTM_MODULE, "...get snippet.js ready for response object, url = " + m_url);
			}
			return BrtmWrapperFactory.getJSSnippet();
		}
		else 
			return "";
	}
	
	/**
	 * Returns the first index of tag in the lowercased body, or -1 when the body is null or the
	 * tag is absent; tag must be lowercase to match. Example: body "<HTML><Head>" with tag "<head"
	 * gives 6.
	 */
	public int getTagOccurrence(String sBody, String sLowercaseBody, String tag) {
		int bodyIndex = -1;

		if (sBody != null) {
			if(sLowercaseBody == null)
				sLowercaseBody = sBody.toLowerCase();
			bodyIndex = sLowercaseBody.indexOf(tag);
		}
		return bodyIndex;
	}
	
	/**
	 * Splits on the tag, which String.split treats as a regular expression, and looks only at the
	 * text before its first occurrence: if any entry of the factory's exclude list occurs there,
	 * the tag is rejected. With no exclude list every tag is accepted.
	 */
	private boolean isValidTag(String tagContent, String tagName){
		boolean result = true;
		String tagArr[] = tagContent.split(tagName);
		if(tagArr != null){
			String excludeArr[] = BrtmWrapperFactory.getJSExcludePatternList();
			if(excludeArr!=null){			
				loopPattern: for(int i=0; i<excludeArr.length; i++){
					if(tagArr[0].indexOf(excludeArr[i])>=0){
						result = false;
						break loopPattern;
					}			
				}
			}
		}				
		return result;
	}

	/**
	 * Ends the response: forwards the unenlarged declared length when no snippet went in and the
	 * response is still uncommitted, writes out whatever stringBuffer still holds without
	 * searching it, then closes the container writer or stream and drops both wrappers.
	 */
	public void reallyClose() throws IOException {
		if (!m_javaScriptWritten && m_contentLength != null && !m_outer.isCommitted()) {
			if(feedback.isTraceEnabled()) {
				feedback.trace(BRTM_MODULE, "...setting content length: " + m_contentLength);
			}
			updateContentLength();
		} else {
			if(feedback.isTraceEnabled()) {
				feedback.trace(BRTM_MODULE, "...setting content length: " + (m_contentLength == null ? "null" : m_contentLength.toString()));
			}
		}

		// Held-back text goes straight to the container writer or stream fields, skipping the
		// wrappers' search and closed checks; for a stream it is encoded with the response's
		// character encoding.
		if (stringBuffer != null && stringBuffer.length() > 0) {
			if (m_innerPrintWriter != null)
				m_innerPrintWriter.writer.write(stringBuffer.toString());
			else if (m_innerOutputStream != null)
				m_innerOutputStream.stream.write(stringBuffer.toString().getBytes(m_outer.getCharacterEncoding()));
			stringBuffer.setLength(0);
		}

		// Both wrappers may be set when the application used both getWriter and getOutputStream;
		// each one is closed.
		if (m_innerPrintWriter != null) 
			m_innerPrintWriter.reallyClose();
		if (m_innerOutputStream != null)
			m_innerOutputStream.reallyClose();
		m_innerPrintWriter = null;
		m_innerOutputStream = null;

	}

	/**
	 * Marks the response and both wrappers closed without closing the container objects, so later
	 * writes through the wrappers are dropped silently and getWriter hands out the unwrapped
	 * writer.
	 */
	public void forwardedClose() {
		if(feedback.isTraceEnabled()) {
			feedback.trace(BRTM_MODULE, "...forwardedClose, url = " + m_url);
		}
		m_bIsClosedAll = true;

		if (m_innerPrintWriter != null) {
			m_innerPrintWriter.m_bIsClosed = true;
		}
		if (m_innerOutputStream != null) {
			m_innerOutputStream.m_bIsClosed = true;
		}

	}
	
	/**
	 * Computes the injection decision on first use and reuses it for the life of the wrapper.
	 */
	public Boolean getShouldExecute() {
		if(shouldExecute == null)
			shouldExecute = shouldWriteJavaScript();
		return shouldExecute;		
	}
	
	/**
	 * Injection needs all four conditions: a content type starting with text/html (case-sensitive,
	 * so text/html;charset=UTF-8 passes and Text/HTML fails), at least one inner wrapper, a
	 * response that is not the WebLogic portal type, and no content encoding header.
	 */
	private boolean shouldWriteJavaScript() {
		boolean contentTypeIncludesTextHtml = m_contentType != null && m_contentType.indexOf("text/html") == 0;
		boolean outputGenerated = m_innerPrintWriter != null || m_innerOutputStream != null;
		// a response with any content encoding set is left unmodified
		boolean hopelessEncoding = (m_contentEncoding != null && m_contentEncoding.length() > 0);
		if( feedback.isTraceEnabled() ) {
			feedback.trace(BRTM_MODULE, "...shouldWriteJavaScript contentTypeIncludesTextHtml: "+contentTypeIncludesTextHtml+"("+(m_contentType != null ? m_contentType : "null" )+")"  + ", url = " + m_url );
			feedback.trace(BRTM_MODULE, "...shouldWriteJavaScript outputGenerated: "+ outputGenerated + ", url = " + m_url );
			feedback.trace(BRTM_MODULE, "...shouldWriteJavaScript m_weblogicPortalMagic: "+ m_weblogicPortalMagic + ", url = " + m_url );
			feedback.trace(BRTM_MODULE, "...shouldWriteJavaScript m_contentEncoding: "+ m_contentEncoding + ", url = " + m_url );
		}
		shouldExecute = (contentTypeIncludesTextHtml && outputGenerated && !m_weblogicPortalMagic && !hopelessEncoding);
			
		if( feedback.isTraceEnabled() )
			feedback.trace(BRTM_MODULE, "...shouldWriteJavaScript returns: "+ shouldExecute+ ", url = " + m_url );
		
		return shouldExecute;
	}
	
	/**
	 * Reads the template line by line into a local builder, ending each line with '\n', then
	 * stores the file's modification time; a missing file raises FileNotFoundException from
	 * FileReader before anything is recorded.
	 */
	static void loadJavaScriptTemplate(File javaScriptTemplateFile) throws FileNotFoundException, IOException {
		BufferedReader input = new BufferedReader(new FileReader(javaScriptTemplateFile));
		StringBuilder buf = new StringBuilder();
		String line;
		while ((line = input.readLine()) != null) {
			buf.append(line);
			buf.append('\n');
		}
		g_javaScriptTemplateFileLastFetched = javaScriptTemplateFile.lastModified();
	}
	
    private void appendStringBuffer(int off, int len, char... chars){
    	stringBuffer.append(chars, off, len);				
	}
	
	 /**
	  * Decodes the selected bytes with the response's character encoding and appends the text to
	  * stringBuffer.
	  */
	 private void appendByteBuffer(int off, int len, byte... b) throws IOException{
		 byte[] subsetArr = getSubsetArray(b, off, len);
		 String content = new String(subsetArr, m_outer.getCharacterEncoding());
		 stringBuffer.append(content);		 
	 }
	 
	private void appendStringBuffer(char... chars){
    	stringBuffer.append(chars);				
	}
	    
    private void appendStringBuffer(String str) {
    	stringBuffer.append(str);		
    }
    
    private void appendStringBufferLn(String str){
    	stringBuffer.append(str);
    	stringBuffer.append('\n');
	}
    
    private void appendStringBufferLn(char... chars){
    	stringBuffer.append(chars);
    	stringBuffer.append('\n');
	}

	
	/**
	 * Returns b itself, uncopied, when len equals the array length, which fits only off 0;
	 * otherwise copies b[off..off+len). Example: an array of length 10 with off 2 and len 3 gives
	 * a new array of b[2], b[3], b[4].
	 */
	public byte[] getSubsetArray(byte[] b, int off, int len){
		byte[] arr = null;
		if(b.length == len){
			arr = b;
		} else {		
	    	arr = new byte[len]; 
	    	int j=0;
	    	for ( int i = off; i<off+len; i++, j++){
				arr[j] = b[i];
			}		
		}		
		return arr;
	}
	
	/**
	 * Copies chars[off..off+len) into a new String; an off or len outside the array throws
	 * IndexOutOfBoundsException.
	 */
	public String getSubString(int off, int len, char... chars) {
		return new StringBuffer().append(chars, off, len).toString();
	}	
	
	public String getSubString(char... chars) {
		return new StringBuffer().append(chars).toString();
	}	
		
	/**
	 * Decodes one chunk and, when it contains <head or <body, splices the snippet in and
	 * re-encodes the whole chunk; otherwise returns the same array. Tags split across chunks are
	 * not seen here. m_snippetLength counts the snippet's encoded bytes.
	 */
	private byte[] searchAndGetModifiedContent(byte[] bytes) throws IOException{		
		byte[] bytesModified = null;
		if ((!m_javaScriptWritten)) {
			String content = new String(bytes, m_outer.getCharacterEncoding());
			String lowerCaseContent = content.toLowerCase();
			int headIndex = getTagOccurrence(content, lowerCaseContent, "<head");
			int bodyIndex = getTagOccurrence(content, lowerCaseContent, "<body");
			if (headIndex >= 0 || bodyIndex >= 0) {
				String javascriptBytes = getJavaScriptSnippet(content,lowerCaseContent);
				String modifiedContent = getModifiedContent(content, lowerCaseContent, javascriptBytes);
				
				bytesModified = modifiedContent.getBytes(m_outer.getCharacterEncoding());
				if(m_javaScriptWritten && insertedSnippetSource != null) {
					m_snippetLength = insertedSnippetSource.getBytes(m_outer.getCharacterEncoding()).length;		
				}
			} else {
				bytesModified = bytes;
			}
		} else {
			bytesModified = bytes;
		}
		return bytesModified;
	}	
	
	/**
	 * Deep-check search over everything held in stringBuffer. A <head or <body match inserts the
	 * snippet and empties the buffer; failing that, a </html> match inserts before it; failing
	 * both, all but the last five characters are released and those five stay buffered, while five
	 * or fewer are held back entirely behind an empty result.
	 */
	private byte[] searchAndGetModifiedContentUsingBuffer(StringBuffer buffer) throws IOException{
		byte[] bytesModified = null;
		String content = buffer.toString();
		if ((!m_javaScriptWritten)) {
			String lowerCaseContent = content.toLowerCase();
			int headIndex = getTagOccurrence(content, lowerCaseContent, "<head");
			int bodyIndex = getTagOccurrence(content, lowerCaseContent, "<body");
			if (headIndex >= 0 || bodyIndex >= 0) {
				String javascriptBytes = getJavaScriptSnippet(content,lowerCaseContent);
				String modifiedContent = getModifiedContentUsingBuffer(content, lowerCaseContent, javascriptBytes);
				bytesModified = modifiedContent.getBytes(m_outer.getCharacterEncoding());
				if(m_javaScriptWritten && insertedSnippetSource != null) {
					if(feedback.isTraceEnabled()) {
						feedback.trace("...responsewrapperbase .....searchAndGetModifiedContentUsingBuffer... insert snippet in deep check mode, url = " + m_url );
					}
					m_snippetLength = insertedSnippetSource.getBytes(m_outer.getCharacterEncoding()).length;
				}
				// The buffer is cleared even when the exclude list rejected the tag, because its
				// text is returned in the result either way.
				stringBuffer.setLength(0);
			} else {				
				
				if ((getTagOccurrence(content, lowerCaseContent, "</html>"))>=0){					
					String javascriptBytes = getJavaScriptSnippet(content,lowerCaseContent);
					String modifiedContent = getModifiedContentUsingBufferBeforeEnd(content, lowerCaseContent, javascriptBytes);
					if(m_javaScriptWritten && insertedSnippetSource != null) {					
						m_snippetLength = insertedSnippetSource.getBytes(m_outer.getCharacterEncoding()).length;
					} 		
					stringBuffer.setLength(0);
					bytesModified = modifiedContent.getBytes(m_outer.getCharacterEncoding());	
				} else if (stringBuffer.length() > 5) {
					// Example: buffer "abcdefgh<he" (11 chars) releases "abcdef" and keeps
					// "gh<he", so a following write of "ad>" completes "<head>" in the buffer.
					int oldBufferLength = stringBuffer.length();
					// keep only the last 5 characters buffered, a tag may span two writes
					stringBuffer.delete(0, stringBuffer.length() - 5);
					bytesModified = content.substring(0, oldBufferLength - 5).getBytes(m_outer.getCharacterEncoding());
				} else {
					// Five characters or fewer: nothing is released yet and the whole text stays
					// in stringBuffer.
					bytesModified = emptyArray;
				}
			}
		} else {
			bytesModified = content.getBytes(m_outer.getCharacterEncoding());
		}
		return bytesModified;
	}	
	
	/**
	 * Searches the whole of stringBuffer without holding anything back and returns all its text
	 * encoded; callers clear the buffer themselves after writing the result.
	 */
	private byte[] searchAndGetModifiedContent(StringBuffer buffer) throws IOException{
		byte[] bytesModified = null;
		String content = buffer.toString();
		
		if ((!m_javaScriptWritten)) {
			String lowerCaseContent = content.toLowerCase();
			int headIndex = getTagOccurrence(content, lowerCaseContent, "<head");
			int bodyIndex = getTagOccurrence(content, lowerCaseContent, "<body");
			if (headIndex >= 0 || bodyIndex >= 0) {
				String javascriptBytes = getJavaScriptSnippet(content,lowerCaseContent);
				String modifiedContent = getModifiedContent(content, lowerCaseContent, javascriptBytes);
				bytesModified = modifiedContent.getBytes(m_outer.getCharacterEncoding());
				if(m_javaScriptWritten && insertedSnippetSource != null) {
					m_snippetLength = insertedSnippetSource.getBytes(m_outer.getCharacterEncoding()).length;					
				}
			} else {
				bytesModified = content.getBytes(m_outer.getCharacterEncoding());
			}
		} else {
			bytesModified = content.getBytes(m_outer.getCharacterEncoding());
		}
		return bytesModified;
	}	

	/**
	 * String form of the chunk search; here m_snippetLength counts characters, not encoded bytes.
	 */
	private String searchAndGetModifiedContent(String content) throws IOException{
		String modifiedContent = "";
		if ((!m_javaScriptWritten)) {
			String lowerCaseContent = content.toLowerCase();
			int headIndex = getTagOccurrence(content, lowerCaseContent, "<head");
			int bodyIndex = getTagOccurrence(content, lowerCaseContent, "<body");
			if (headIndex >= 0 || bodyIndex >= 0) {
				String javascriptBytes = getJavaScriptSnippet(content,lowerCaseContent);				
				modifiedContent = getModifiedContent(content, lowerCaseContent, javascriptBytes);
				if(m_javaScriptWritten && insertedSnippetSource != null) {
					m_snippetLength = insertedSnippetSource.length();
				}
			} else {				
				modifiedContent = content;				
			}
		} else {			
			modifiedContent = content;
		}
		return modifiedContent;
	}	
	
	/**
	 * String form of the deep-check buffered search with the same release rules: text before a
	 * five-character tail is returned, and an empty string means everything is still held.
	 */
	private String searchAndGetModifiedContentUsingBuffer(String content) throws IOException{
		String modifiedContent = "";
		if ((!m_javaScriptWritten)) {
			String lowerCaseContent = content.toLowerCase();
			int headIndex = getTagOccurrence(content, lowerCaseContent, "<head");
			int bodyIndex = getTagOccurrence(content, lowerCaseContent, "<body");
			if (headIndex >= 0 || bodyIndex >= 0) {
				String javascriptBytes = getJavaScriptSnippet(content,lowerCaseContent);
				modifiedContent = getModifiedContentUsingBuffer(content, lowerCaseContent, javascriptBytes);
				if(m_javaScriptWritten && insertedSnippetSource != null) {
					if(feedback.isTraceEnabled()) {
						feedback.trace("...responsewrapperbase .....searchAndGetModifiedContentUsingBuffer... insert snippet in deep check mode, url = " + m_url );
					}
					m_snippetLength = insertedSnippetSource.length();
				} 
				stringBuffer.setLength(0);
			} else {				
				
				if ((getTagOccurrence(content, lowerCaseContent, "</html>"))>=0){					
					String javascriptBytes = getJavaScriptSnippet(content,lowerCaseContent);
					modifiedContent = getModifiedContentUsingBufferBeforeEnd(content, lowerCaseContent, javascriptBytes);		
					if(m_javaScriptWritten && insertedSnippetSource != null) {					
						m_snippetLength = insertedSnippetSource.length();
					} 
					stringBuffer.setLength(0);
				} else {					
					int oldBufferLength = content.length();
					if (oldBufferLength > 5) {
						// keep only the last 5 characters buffered, a tag may span two writes
						stringBuffer.delete(0, stringBuffer.length() - 5);
						modifiedContent = content.substring(0, oldBufferLength - 5);
					} else {
						modifiedContent = "";
					}
				}
			}
		} else {		
			modifiedContent = content;
		}
		return modifiedContent;
	}
	
	/**
	 * Copies the bytes into a direct buffer and writes them through a channel over the response's
	 * stream; closing a channel made by Channels.newChannel also closes that stream, so no output
	 * can follow.
	 */
	private void writeByteBuffer(byte[] data) throws IOException {
		if(data!=null){
						
			WritableByteChannel channel = Channels.newChannel(m_outer.getOutputStream());
			ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
			buffer.put(data);
			buffer.flip();
			channel.write(buffer);
			buffer.clear();
			channel.close();
		}
	}
	
	/**
	 * Encodes the text with the response's character encoding and writes it like writeByteBuffer,
	 * closing the response stream afterwards.
	 */
	private void writeCharBuffer(String str) throws IOException {		 		
		
		if(str!=null){
			byte[] data = str.getBytes(m_outer.getCharacterEncoding());			
			WritableByteChannel channel = Channels.newChannel(m_outer.getOutputStream());
			ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
			buffer.put(data);
			buffer.flip();
			channel.write(buffer);
			buffer.clear();
			channel.close();					
		}
	}	
	
	/**
	 * Encodes the text, then routes the bytes through WriterOutputStream into the response's
	 * writer, which decodes them again with the same encoding; closing the adapter leaves that
	 * writer open.
	 */
	private void writeWriterCharBuffer(String str) throws IOException {
		if(str!=null){
			byte[] data = str.getBytes(m_outer.getCharacterEncoding());
			ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
			WriterOutputStream wos = new WriterOutputStream(m_outer.getCharacterEncoding(), m_outer.getWriter());
			
			WritableByteChannel channel = Channels.newChannel(wos);	

			buffer.put(data);
			buffer.flip();
			channel.write(buffer);
			buffer.clear();
			channel.close();
			wos.close();		
		}
	}

	/**
	 * Adapter that turns byte writes into character writes on a Writer, decoding the bytes of each
	 * call separately with the given encoding; close and flush keep OutputStream's empty defaults.
	 */
	static class WriterOutputStream extends OutputStream {
	    
		private final Writer writer;
	    private final String characterEncoding;
	 
	    public WriterOutputStream(String characterEncoding, Writer writer) {
			this.writer = writer ;
			this.characterEncoding = characterEncoding;
	    }
	 
	    @Override
	    public void write( byte[] b, int off, int len) throws IOException {	    		
	    		byte[] subsetArr = getSubsetArray(b, off, len);
	    		String str = new String(subsetArr, characterEncoding);
	    		this.writer.write(str);	    		
	    }
	 
	    @Override
	    public void write(int b) throws IOException {
	    		write(new byte[] {(byte) b}, 0, 1 );
	    }
	    
	    public byte[] getSubsetArray(byte[] b, int off, int len){
			byte[] arr = null;
			if(b.length == len){
				arr = b;
			} else {		
		    	arr = new byte[len]; 
		    	int j=0;
		    	for ( int i = off; i<off+len; i++, j++){
					arr[j] = b[i];
				}		
			}		
			return arr;
		}
	}
	
	/**
	 * PrintWriter over the container writer whose write, print and println overloads feed
	 * writeWriter, printWriter and printlnWriter, so text is searched before it reaches the
	 * container writer.
	 */
	protected class BRTPrintWriterWrapper extends PrintWriter {
		private PrintWriter writer;

		private boolean m_bIsClosed = false;

		private BRTHttpServletResponseWrapperBase m_wrapper;

		protected BRTPrintWriterWrapper(PrintWriter pw, boolean bClosed,
				BRTHttpServletResponseWrapperBase w) {
			super(pw);
			this.writer = pw;
			m_bIsClosed = bClosed;
			m_wrapper = w;
			if( feedback.isTraceEnabled() ) {
				feedback.trace(BRTM_MODULE, "...BRTPrintWriterWrapper: constructor. outer type:"+ pw.getClass().getName() +", url = " + m_url);
			}
		}

		/**
		 * Only marks this wrapper and the response closed and leaves the container writer open;
		 * later writes are dropped, and the response's reallyClose does the real close.
		 */
		public void close() {
			if( feedback.isTraceEnabled() ) {
				feedback.trace(BRTM_MODULE, "...BRTPrintWriterWrapper: close, url = " + m_url);
			}
			m_bIsClosed = true;
			m_bIsClosedAll = true;
		}

		/**
		 * Closes the container writer; the response's reallyClose calls it after held-back text
		 * has been written.
		 */
		public void reallyClose() {
			writer.close();
			m_bIsClosed = true;
			m_bIsClosedAll = true;
		}

		public void flush() {
			writer.flush();
		}

		/**
		 * These identity methods delegate to the container writer, so the wrapper compares equal
		 * to, and hashes like, the object it wraps.
		 */
		public boolean equals(Object obj) {
			return writer.equals(obj);
		}

		public int hashCode() {
			return writer.hashCode();
		}

		public String toString() {
			return writer.toString();
		}
		
		/**
		 * Central write path for characters. While the search is open, a write that brings offset
		 * to the limit is split: the first (limit - previous offset) chars are searched and the
		 * rest pass through. Below the limit, deep-check mode buffers and may hold back a short
		 * tail, while plain mode searches each chunk alone. With a declared length, text
		 * accumulates until checkSearchState reports the search over. Once the search has ended,
		 * held-back text is written ahead of the current chars.
		 */
		public void writeWriter(int off, int len, char... chars){
			if (m_bIsClosed) 
				return;
			try {
				if (getShouldExecute()) {
					if (!checkSearchState()) {
						long previousOffset = offset;
						
						// No declared length: only the size limit ends the search.
						if(!m_setContentLength) {
							offset += len;
							// Example: limit 1000, previous offset 900, len 300: chars off..off+99
							// are searched and chars off+100..off+299 are written unchanged.
							if (offset >= m_maxResponseContentLengthForSearching) {		
								// Reaching the limit is reported to the thread-local administrator
								// together with the URL.
								BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);
								if (autoInjectionDeepCheck) {							
									// Appending to the buffer first joins any held-back tail to
									// the new text, so a tag split across the two writes still
									// matches.
									appendStringBuffer(off, (int) (m_maxResponseContentLengthForSearching - (previousOffset)), chars);
									String result = searchAndGetModifiedContent(stringBuffer.toString());
									writer.write(result);
									stringBuffer.setLength(0);
									if (stringBuffer != null && stringBuffer.length() > 0) {										
										writer.write(stringBuffer.toString());
										stringBuffer.setLength(0);
									}
								} else {
									writer.write(searchAndGetModifiedContent(getSubString(
										off, (int) (m_maxResponseContentLengthForSearching - (previousOffset)), chars)));									
								}
								
								writer.write(chars,off + (int) (m_maxResponseContentLengthForSearching - previousOffset), (int) (len - (m_maxResponseContentLengthForSearching - previousOffset)));

								// When the limit passed with no insertion,
								// enableAutoInjectionDeepCheckEnabledProperty is called on the
								// administrator.
								if (!m_javaScriptWritten) {
									BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							} else {
												
								if (autoInjectionDeepCheck) {												
									appendStringBuffer(off, len  ,chars);

									// An empty result means the whole buffer is held back for now.
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer.toString());							
									if (result.length() > 0) {
										writer.write(result);
									} 
								} else {
									// Plain mode searches this chunk alone; once more than 100
									// chars have passed with no insertion, the deep-check property
									// is enabled through the administrator.
									writer.write(searchAndGetModifiedContent(getSubString(off, len, chars)));		
									
									if (!m_javaScriptWritten && offset > 100) {
										BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
									}										
								}
								return;
							}
						} else {							
							// Declared length: searching continues only while offset is below it.
							if ( offset < m_contentLength) {
								offset += len;							
								// Uses >, unlike the >= above: a write ending exactly on the limit
								// takes the buffered branch below, where checkSearchState is
								// already true, so it is written there.
								if (offset > m_maxResponseContentLengthForSearching) {														
									BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);
									appendStringBuffer(off, (int) (m_maxResponseContentLengthForSearching - (previousOffset) ), chars);
									String result = searchAndGetModifiedContent(stringBuffer.toString());
									// Sets the declared length, enlarged if the snippet went in,
									// when this chunk has ended the search.
									if(checkSearchState())
										updateContentLength();
									writer.write(result);
									stringBuffer.setLength(0);
									
									writer.write(chars, off + (int) (m_maxResponseContentLengthForSearching - previousOffset), (int) (len - (m_maxResponseContentLengthForSearching - previousOffset)));
								} else {				
									// Whole chunks accumulate and the growing buffer is searched
									// again on each write; nothing is written until an insertion,
									// the declared length or the limit ends the search.
									appendStringBuffer(off, len, chars);

									String result = searchAndGetModifiedContent(stringBuffer.toString());							
									if (checkSearchState()) {																												
										writer.write(result);											
										updateContentLength();
										stringBuffer.setLength(0);										
									}												
								}
								return;
							}
						}
					} else if (stringBuffer != null && stringBuffer.length() > 0) {
						// Search over: held-back text is written first so the output keeps its
						// order.
						writer.write(stringBuffer.toString());
						stringBuffer.setLength(0);
					}
				}
				// Forwards the declared length; the guard in updateContentLength turns repeat
				// calls into no-ops.
				if(m_setContentLength){					
					updateContentLength();
				}
				writer.write(chars, off, len);
				
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				// On any failure except ThreadDeath, held-back text is written if there is any,
				// otherwise this call's chars, so output continues unmodified.
				if(feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE, getWrapperName(), t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {										
					writer.write(stringBuffer.toString());
				} else {
					writer.write(chars,off, len);        		
				}
			}	
		}

		/**
		 * Same state machine as writeWriter for a whole char array, written with print; offset
		 * counts the array's chars.
		 */
		public void printWriter(char... chars){
			if (m_bIsClosed) 
				return;
			try {
				int len = chars.length;
				if (getShouldExecute()) {
					if (!checkSearchState()) {
						long previousOffset = offset;
						if(!m_setContentLength) {
							offset += len;
							if (offset >= m_maxResponseContentLengthForSearching) {		
								BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);
								if (autoInjectionDeepCheck) {							
									appendStringBuffer(getSubString(0, (int) (m_maxResponseContentLengthForSearching - (previousOffset)), chars));
									String result = searchAndGetModifiedContent(stringBuffer.toString());
									writer.print(result);
									stringBuffer.setLength(0);
								} else {
									writer.print(searchAndGetModifiedContent(getSubString(
										0, (int) (m_maxResponseContentLengthForSearching - (previousOffset)), chars)));									
								}
								
								writer.print(getSubString((int) (m_maxResponseContentLengthForSearching - previousOffset),
										(int) (len - (m_maxResponseContentLengthForSearching - previousOffset)), chars));

								if (!m_javaScriptWritten) {
									BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							} else {
												
								if (autoInjectionDeepCheck) {												
									appendStringBuffer(getSubString(chars));

									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer.toString());							
									if (result.length() > 0) {
										writer.print(result);
									} 
								} else {
									writer.print(searchAndGetModifiedContent(getSubString(chars)));		
									
									if (!m_javaScriptWritten && offset > 100) {
										BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
									}										
								}
								return;
							}
						} else {				
							if ( offset < m_contentLength) {
								offset += len;						
								if (offset > m_maxResponseContentLengthForSearching) {														
									BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);
									appendStringBuffer(getSubString(0, (int) (m_maxResponseContentLengthForSearching - (previousOffset) ),chars));
									String result = searchAndGetModifiedContent(stringBuffer.toString());
									if(checkSearchState())
										updateContentLength();
									writer.print(result);
									stringBuffer.setLength(0);
									
									writer.print(getSubString( (int) (m_maxResponseContentLengthForSearching - previousOffset),
																		(int) (len - (m_maxResponseContentLengthForSearching - previousOffset)), chars));
								} else {				
									appendStringBuffer(chars);

									String result = searchAndGetModifiedContent(stringBuffer.toString());							
									if (checkSearchState()) {																												
										writer.print(result);											
										updateContentLength();
										stringBuffer.setLength(0);										
									}												
								}
								return;
							}
						}
					} else if (stringBuffer != null && stringBuffer.length() > 0) {
						writer.print(stringBuffer.toString());
						stringBuffer.setLength(0);
					}
				}
				if(m_setContentLength){				
					updateContentLength();
				}
				writer.print(chars);
				
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				if(feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE, getWrapperName(), t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {										
					writer.print(stringBuffer.toString());
				} else {
					writer.print(chars);        		
				}
			}	
		}
		
		/**
		 * Line variant of printWriter: the newline is added by println on the pass-through and
		 * split branches and by appendStringBufferLn while buffering; offset counts the chars
		 * without the newline.
		 */
		public void printlnWriter(char... chars){
			if (m_bIsClosed) 
				return;
			try {
				int len = chars.length;
				if (getShouldExecute()) {
					if (!checkSearchState()) {
						long previousOffset = offset;
						if(!m_setContentLength) {
							offset += len;
							if (offset >= m_maxResponseContentLengthForSearching) {		
								BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);
								if (autoInjectionDeepCheck) {							
									appendStringBuffer(getSubString(0, (int) (m_maxResponseContentLengthForSearching - (previousOffset)), chars));
									String result = searchAndGetModifiedContent(stringBuffer.toString());
									writer.print(result);
									stringBuffer.setLength(0);
								} else {
									writer.print(searchAndGetModifiedContent(getSubString(
										0, (int) (m_maxResponseContentLengthForSearching - (previousOffset)), chars)));									
								}
								
								// The unsearched remainder gets the line end, so the newline still
								// follows the whole text.
								writer.println(getSubString((int) (m_maxResponseContentLengthForSearching - previousOffset),
										(int) (len - (m_maxResponseContentLengthForSearching - previousOffset)), chars));

								if (!m_javaScriptWritten) {
									BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							} else {												
								if (autoInjectionDeepCheck) {												
									// The newline goes into the buffer, so it is held and released
									// in order with the text.
									appendStringBufferLn(getSubString(chars));
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer.toString());							
									if (result.length() > 0) {
										writer.print(result);
									} 
								} else {
									writer.println(searchAndGetModifiedContent(getSubString(chars)));		
									
									if (!m_javaScriptWritten && offset > 100) {
										BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
									}										
								}
								return;
							}
						} else {				
							if ( offset < m_contentLength) {
								offset += len;						
								if (offset > m_maxResponseContentLengthForSearching) {														
									BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);
									appendStringBuffer(getSubString(0, (int) (m_maxResponseContentLengthForSearching - (previousOffset) ),chars));
									String result = searchAndGetModifiedContent(stringBuffer.toString());
									if(checkSearchState())
										updateContentLength();
									writer.print(result);
									stringBuffer.setLength(0);
									
									writer.println(getSubString( (int) (m_maxResponseContentLengthForSearching - previousOffset),
																		(int) (len - (m_maxResponseContentLengthForSearching - previousOffset)), chars));
								} else {				
									appendStringBufferLn(chars);

									String result = searchAndGetModifiedContent(stringBuffer.toString());							
									if (checkSearchState()) {																												
										writer.print(result);
										updateContentLength();
										stringBuffer.setLength(0);										
									}												
								}
								return;
							}
						}
					} else if (stringBuffer != null && stringBuffer.length() > 0) {
						writer.println(stringBuffer.toString());
						stringBuffer.setLength(0);
					}
				}
				if(m_setContentLength){					
					updateContentLength();
				}
				writer.println(chars);
				
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				if(feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE, getWrapperName(), t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {										
					writer.println(stringBuffer.toString());
				} else {
					writer.println(chars);        		
				}
			}		
		}
		
		/**
		 * String overloads convert to a char array and share writeWriter's bookkeeping; a null
		 * String throws NullPointerException here, before writeWriter's catch can apply.
		 */
		public void write(String str){
			writeWriter(0, str.length(), str.toCharArray());			
		}
		
		public void write(String str, int off, int len) {
			writeWriter(off, len, str.toCharArray());
		}
		
		public void write(char buf[], int off, int len) {
			writeWriter(off, len, buf);
		}
		
		public void write(char buf[]) {
			writeWriter(0, buf.length, buf);
	    }
		
		/**
		 * The int is narrowed to its low 16 bits and passed on as a single char.
		 */
		public void write(int c) {
			char ch = (char) c;			
			writeWriter(0, 1, ch);
		}
		
	    /**
	     * String.valueOf turns a null into the text "null", as PrintWriter does.
	     */
	    public void print(String s) {
	    	printWriter(String.valueOf(s).toCharArray());
	    }

	    public void print(char c) {
	    	printWriter(c);
	    }
	    
	    public void print(char buf[]) {
	    	printWriter(buf);
	    }
	    
	    public void print(int i) {
	    	printWriter(String.valueOf(i).toCharArray());
	    }
		
	    /**
	     * A null String prints nothing, not even a line end.
	     */
	    public void println(String s) {	    	
	    	if(s!=null)
	    		printlnWriter(s.toCharArray());	    	
	    }
	    
	    public void println(int i){
	    	printlnWriter(String.valueOf(i).toCharArray());
	    }
	    
	    public void println(char c){
	    	printlnWriter(c);	    	
	    }
	    
	    public void println(char buf[]){
	    	printlnWriter(buf);	    	
	    }
	    
	}

	/**
	 * Byte-level counterpart of the writer wrapper: write overloads go to writeStream, and print
	 * or println of chars and Strings go to printStream and printlnStream. offset counts bytes for
	 * write calls and chars for print calls.
	 */
	public class BRTOutputStream extends ServletOutputStream {
		private ServletOutputStream stream;

		private boolean m_bIsClosed = false;

		private BRTHttpServletResponseWrapperBase m_wrapper;

		public BRTOutputStream(ServletOutputStream stream, boolean isClosed,
				BRTHttpServletResponseWrapperBase wrapper) {
			this.stream = stream;
			m_bIsClosed = isClosed;
			m_wrapper = wrapper;
		}

		/**
		 * Only marks this wrapper and the response closed; the container stream stays open until
		 * reallyClose.
		 */
		public void close() throws IOException {			
			m_bIsClosed = true;
			m_bIsClosedAll = true;
		}

		public void reallyClose() throws IOException {
			stream.close();
			m_bIsClosed = true;
			m_bIsClosedAll = true;
		}

		public boolean equals(Object obj) {
			return stream.equals(obj);
		}

		public void flush() throws IOException {
			stream.flush();
		}

		public int hashCode() {
			return stream.hashCode();
		}

		public String toString() {
			return stream.toString();
		}

		/**
		 * Byte form of writeWriter with the same branches; decoded text is kept in the shared char
		 * buffer and re-encoded with the response's encoding when released, so offset counts bytes
		 * while the held-back tail counts chars.
		 */
		public void writeStream(int off, int len, byte... b) throws IOException{
			if (m_bIsClosed) 
				return;
			try {
				if (getShouldExecute()) {
					if (!checkSearchState()) {
						long previousOffset = offset;

						if (!m_setContentLength) {
							offset += len;
							if (offset >= m_maxResponseContentLengthForSearching) {								
								BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);
								if (autoInjectionDeepCheck) {										
									// At the limit the buffered text is searched with the
									// non-holding search, so nothing stays in the buffer.
									appendByteBuffer(off, (int) (m_maxResponseContentLengthForSearching - (previousOffset)), b);
									stream.write(searchAndGetModifiedContent(stringBuffer));
									stringBuffer.setLength(0);
								} else {
									stream.write(searchAndGetModifiedContent(getSubsetArray(b, off, (int) (m_maxResponseContentLengthForSearching - (previousOffset)))));
								}

								stream.write(b, off + (int) (m_maxResponseContentLengthForSearching - previousOffset), (int) (len - (m_maxResponseContentLengthForSearching - previousOffset)));

								if (!m_javaScriptWritten) {
									BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							} else {		
								if (autoInjectionDeepCheck) {												
									appendByteBuffer(off, len, b);

									byte[] result = searchAndGetModifiedContentUsingBuffer(stringBuffer);							
									if (result.length > 0) {
										stream.write(result);										
									} 
								} else {
									stream.write(searchAndGetModifiedContent(getSubsetArray(b, off, len)));		

									if (!m_javaScriptWritten && offset > 100) {
										BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
									}										
								}
								return;
							}
						} else {
							if ( offset < m_contentLength) {
								offset += len;
								if (offset > m_maxResponseContentLengthForSearching) {
									BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);
									
									appendByteBuffer(off,
											(int) (m_maxResponseContentLengthForSearching - (previousOffset)), b);
									byte[] result = searchAndGetModifiedContent(stringBuffer);

									if(checkSearchState())
										updateContentLength();
									stream.write(result);																		
									stringBuffer.setLength(0);
									
									stream.write(b, off + (int) (m_maxResponseContentLengthForSearching - previousOffset),
											(int) (len - (m_maxResponseContentLengthForSearching - previousOffset)));					

								} else {
									appendByteBuffer(off, len, b);

									byte[] result = searchAndGetModifiedContent(stringBuffer);
									if (checkSearchState()) {		
										stream.write(result);										
										updateContentLength();
										stringBuffer.setLength(0);
									}	
								}
								return;
							}
						}

					} else if (stringBuffer != null && stringBuffer.length() > 0) {
						// Held-back text is encoded with the response's character encoding and
						// written ahead of the current bytes.
						stream.write(stringBuffer.toString().getBytes(m_outer.getCharacterEncoding()));

						stringBuffer.setLength(0);
					}
				}
				
				if(m_setContentLength) {					
					updateContentLength();
				}
				
				stream.write(b, off, len);
				
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				if (feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE, getWrapperName(), t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {
					stream.write(stringBuffer.toString().getBytes(m_outer.getCharacterEncoding()));
				} else {					
					stream.write(b, off, len);
				}
			} 
		}
	
		/**
		 * Single-char print: a lone char cannot hold a tag, so plain mode and the limit crossing
		 * print it without searching, while deep-check mode and the declared-length branch still
		 * add it to the buffer.
		 */
		public void printStream(char c) throws IOException {
			if (m_bIsClosed) 
				return;
			try {
				int len = 1;
				if (getShouldExecute()) {
					if (!checkSearchState()) {
						if (!m_setContentLength) {
							offset += len;
							if (offset >= m_maxResponseContentLengthForSearching) {								
								BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);
								if (stringBuffer != null && stringBuffer.length() > 0) {										
									stream.print(stringBuffer.toString());
									stringBuffer.setLength(0);
								}
								stream.print(c);																
								if (!m_javaScriptWritten) {
									BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							} else {
								if (autoInjectionDeepCheck) {												
									appendStringBuffer(c);
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer.toString());							
									if (result.length() > 0) {
										stream.print(result);										
									} 
								} else {									
									if (!m_javaScriptWritten && offset > 100) {
										BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
									}	
									stream.print(c);										
								}
								return;
							}

						} else {							
							if ( offset < m_contentLength) {
								offset += len;
								if (offset > m_maxResponseContentLengthForSearching) {
									BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);									
								} 
								// Unlike the String forms, reaching the limit here still appends
								// the char and searches the whole buffer.
								appendStringBuffer(c);
								String result = searchAndGetModifiedContent(stringBuffer.toString());
								if (checkSearchState()) {	
									stream.print(result);										
									updateContentLength();
									stringBuffer.setLength(0);
								}		
								return;
							}
						}

					} else if (stringBuffer != null && stringBuffer.length() > 0) {
						stream.print(stringBuffer.toString());

						stringBuffer.setLength(0);
					}
				}
				if(m_setContentLength){						
					updateContentLength();
				}
				stream.print(c);				
				
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {				
				if (feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE, getWrapperName(), t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {
					stream.print(stringBuffer.toString());
				}	else {
					stream.print(c);
				}
			}
		}		
		
		/**
		 * String print on the byte stream with writeWriter's branches; offset counts the String's
		 * chars, and the container stream's print does the encoding.
		 */
		public void printStream(String s) throws IOException {
			if (m_bIsClosed) 
				return;
			try {
				int len = s.length();

				if (getShouldExecute()) {
					if (!checkSearchState()) {
						long previousOffset = offset;
						if (!m_setContentLength) {
							offset += len;
							if (offset >= m_maxResponseContentLengthForSearching) {								
								BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);
								
								if (autoInjectionDeepCheck) {										
									appendStringBuffer(s.substring(0, (int) (m_maxResponseContentLengthForSearching - (previousOffset))) );
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer.toString());
									if (result.length() > 0) {
										stream.print(result);										
									} 
									
									// The holding search used in this branch may have kept a tail;
									// printing it here puts it ahead of the unsearched remainder,
									// so the order is kept.
									if (stringBuffer != null && stringBuffer.length() > 0) {										
										stream.print(stringBuffer.toString());
										stringBuffer.setLength(0);
									}
								} else {
									stream.print(searchAndGetModifiedContent(s.substring(0, (int) (m_maxResponseContentLengthForSearching - (previousOffset))) ));																									
								}
								// Everything from the limit onward is printed unsearched. Example:
								// limit 1000, previous offset 990, a 30-char s: s[0..10) is
								// searched and s[10..30) is printed as is.
								stream.print(s.substring((int) (m_maxResponseContentLengthForSearching - previousOffset)));
								
								if (!m_javaScriptWritten) {
									BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							} else {
								if (autoInjectionDeepCheck) {												
									appendStringBuffer(s);																

									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer.toString());							
									if (result.length() > 0) {
										stream.print(result);										
									} 
								} else {
									stream.print(searchAndGetModifiedContent(s));		

									if (!m_javaScriptWritten && offset > 100) {
										BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
									}										
								}
								return;
							}

						} else {
							if ( offset < m_contentLength) {
								offset += len;								
																
								if (offset > m_maxResponseContentLengthForSearching) {
									BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);																		

									appendStringBuffer(s.substring(0, (int) (m_maxResponseContentLengthForSearching - (previousOffset))) );
									String result =  searchAndGetModifiedContent(stringBuffer.toString());
									if (checkSearchState()) {																													
										updateContentLength();
									}											
									stream.print(result);									
									stringBuffer.setLength(0);							
									stream.print(s.substring((int) (m_maxResponseContentLengthForSearching - previousOffset)));								
								} else {					
									appendStringBuffer(s);								
									String result =  searchAndGetModifiedContent(stringBuffer.toString());
									if (checkSearchState()) {	
										stream.print(result);										
										updateContentLength();
										stringBuffer.setLength(0);
									}	
								}
								return;
							}
						}

					} else if (stringBuffer != null && stringBuffer.length() > 0) {
						stream.print(stringBuffer.toString());
						stringBuffer.setLength(0);
					}
				}
				if(m_setContentLength){						
					updateContentLength();
				}
				stream.print(s);				
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {		
				if (feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE, getWrapperName(), t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {
					stream.print(stringBuffer.toString());
				} else {
					stream.print(s);
				}
			}
		}

		/**
		 * Line variant of printStream(String): appendStringBufferLn adds the newline while
		 * buffering, and println adds it on the other branches.
		 */
		public void printlnStream(String s) throws IOException {
			if (m_bIsClosed) 
				return;
			try {
				int len = s.length();
				if (getShouldExecute()) {
					if (!checkSearchState()) {
						long previousOffset = offset;
						if (!m_setContentLength) {
							offset += len;
							if (offset >= m_maxResponseContentLengthForSearching) {								
								BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);
								if (autoInjectionDeepCheck) {										
									appendStringBuffer( s.substring(0, (int) (m_maxResponseContentLengthForSearching - (previousOffset))) );
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer.toString());							
									if (result.length() > 0) {
										stream.print(result);										
									} 
									
									if (stringBuffer != null && stringBuffer.length() > 0) {										
										stream.print(stringBuffer.toString());
										stringBuffer.setLength(0);
									}
								} else {
									stream.print(searchAndGetModifiedContent(s.substring(0, (int) (m_maxResponseContentLengthForSearching - (previousOffset))) ));																									
								}
								stream.println(s.substring((int) (m_maxResponseContentLengthForSearching - previousOffset)));
								if (!m_javaScriptWritten) {
									BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							} else {
								if (autoInjectionDeepCheck) {												
									appendStringBufferLn(s);

									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer.toString());							
									if (result.length() > 0) {
										stream.print(result);										
									} 
								} else {
									stream.println(searchAndGetModifiedContent(s));		

									if (!m_javaScriptWritten && offset > 100) {
										BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
									}										
								}
								return;
							}

						} else {
							if ( offset < m_contentLength) {
								offset += len;								
																
								if (offset > m_maxResponseContentLengthForSearching) {
									BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);																		

									appendStringBuffer(s.substring(0, (int) (m_maxResponseContentLengthForSearching - (previousOffset))) );
									String result =  searchAndGetModifiedContent(stringBuffer.toString());
									if (checkSearchState()) {																													
										updateContentLength();
									}											
									stream.print(result);									
									stringBuffer.setLength(0);							
									stream.println(s.substring((int) (m_maxResponseContentLengthForSearching - previousOffset)));								
								} else {					
									appendStringBufferLn(s);								
									String result =  searchAndGetModifiedContent(stringBuffer.toString());
									if (checkSearchState()) {	
										stream.print(result);										
										updateContentLength();
										stringBuffer.setLength(0);
									}	
								}
								return;
							}
						}

					} else if (stringBuffer != null && stringBuffer.length() > 0) {
						stream.println(stringBuffer.toString());
						stringBuffer.setLength(0);
					}
				}
				if(m_setContentLength){						
					updateContentLength();
				}
				stream.println(s);				
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {		
				if (feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE, getWrapperName(), t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {
					stream.println(stringBuffer.toString());
				} else {
					stream.println(s);
				}
			}
		}

		/**
		 * Line variant of printStream(char), with the same unsearched handling at the limit.
		 */
		public void printlnStream(char c) throws IOException {
			if (m_bIsClosed) 
				return;
			try {
				int len = 1;
				if (getShouldExecute()) {
					if (!checkSearchState()) {
						if (!m_setContentLength) {
							offset += len;
							if (offset >= m_maxResponseContentLengthForSearching) {								
								BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);
								if (stringBuffer != null && stringBuffer.length() > 0) {										
									stream.print(stringBuffer.toString());
									stringBuffer.setLength(0);
								}
								stream.println(c);																
								if (!m_javaScriptWritten) {
									BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
								}
								return;
							} else {
								if (autoInjectionDeepCheck) {												
									appendStringBufferLn(c);
									String result = searchAndGetModifiedContentUsingBuffer(stringBuffer.toString());							
									if (result.length() > 0) {
										stream.print(result);										
									} 
								} else {									
									if (!m_javaScriptWritten && offset > 100) {
										BTThreadLocalAdministrator.getInstance().enableAutoInjectionDeepCheckEnabledProperty();
									}	
									stream.println(c);										
								}
								return;
							}
						} else {							
							if ( offset < m_contentLength) {
								offset += len;
								if (offset > m_maxResponseContentLengthForSearching) {
									BTThreadLocalAdministrator.getInstance().increaseMaxSearchCountAndRecordUrl(m_url);									
								} 
								appendStringBufferLn(c);
								String result = searchAndGetModifiedContent(stringBuffer.toString());
								if (checkSearchState()) {	
									stream.print(result);										
									updateContentLength();
									stringBuffer.setLength(0);
								}		
								return;
							}
						}

					} else if (stringBuffer != null && stringBuffer.length() > 0) {
						stream.println(stringBuffer.toString());						
						stringBuffer.setLength(0);
					}
				}
				if(m_setContentLength){						
					updateContentLength();
				}
				stream.println(c);

			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {		
				if (feedback.isDebugEnabled()) {
					feedback.debug(BRTM_MODULE, getWrapperName(), t);
				}
				if (stringBuffer != null && stringBuffer.length() > 0) {
					stream.println(stringBuffer.toString());					
				} else {
					stream.println(c);
				}
			} 
		}
		
		/**
		 * A null array is ignored rather than rejected.
		 */
		public void write(byte[] b) throws IOException {	
			if(b!=null){				
				int len = b.length;
				writeStream(0, len, b);			
			}
		}
		
		public void write(byte b[], int off, int len) throws IOException {
			writeStream(off, len, b);				
		}
		
		/**
		 * Only the low 8 bits of the int are kept, as OutputStream.write(int) specifies.
		 */
		public void write(int b) throws IOException {
			writeStream(0, 1, (byte) b);	
		}
		
		public void print(char c) throws IOException {
			printStream(c);							
		}

		public void print(String s) throws IOException {
			printStream(s);							
		}
		
		public void println(char c) throws IOException {		
			printlnStream(c);
			
		}

		public void println(String s) throws IOException {		
			printlnStream(s);
		}
		

	}

	/**
	 * Decorates with cookies and header only while headers can still change, that is before the
	 * response commits.
	 */
	private void insertCookieAndHeader() {
		if (!m_outer.isCommitted()) {
			ResponseDecorationUtils.createCookiesAndHeader(agent, feedback, m_outer);
		}
	}
	
	/**
	 * Forwards the declared length at most once per wrapper, preferring the long value when both
	 * setters were used, and adds m_snippetLength only when the snippet went in. Example:
	 * setContentLength(2000) and a 350-byte snippet forward 2350. The guard is set on the first
	 * call whether or not a length was declared.
	 */
	public void updateContentLength() {
		if(m_updateContentLength)
			return;
		m_updateContentLength = true;
		if(m_setContentLength) {
			if ( m_contentLengthLong != null) {
				updateContentLengthLong();
			}
			else if ( m_contentLengthInteger != null) {
				// The sum is computed as a long and cast back to int.
				m_contentLengthInteger = (int) ( m_javaScriptWritten ? m_contentLengthInteger + m_snippetLength : m_contentLengthInteger);
				super.setContentLength(m_contentLengthInteger);
			}
		}
	}

	/**
	 * Lengths below Integer.MAX_VALUE go through the int setter; larger ones need
	 * setContentLengthLong, reached by reflection.
	 */
	private void updateContentLengthLong() {	
		if(m_javaScriptWritten) {
			m_contentLengthLong = m_contentLengthLong + m_snippetLength;			
			if (m_contentLengthLong < Integer.MAX_VALUE) {
				super.setContentLength(m_contentLengthLong.intValue());
			} else {
				reflectionCallSetContentLengthLong(m_contentLengthLong);	
			}
		} else {
            if (m_contentLengthLong < Integer.MAX_VALUE) {
                super.setContentLength(m_contentLengthLong.intValue());
            } else {
	    		reflectionCallSetContentLengthLong(m_contentLengthLong);	
            }
		}
	}
	
	/**
	 * Looks up setContentLengthLong(long) on the concrete class of the wrapped response and caches
	 * it statically for all wrappers; getDeclaredMethod finds only methods that class declares
	 * itself, not inherited ones. Invoking the cached method on a response of another class raises
	 * IllegalArgumentException. Each reflection failure is logged at debug level and leaves the
	 * length unset.
	 */
	private void reflectionCallSetContentLengthLong(Long contentLengthWithSnippet) {
		try {			
			if(setContentLengthLongMethod == null) {
				Class[] paramLong = new Class[1];
				
				paramLong[0] = long.class;
				setContentLengthLongMethod = m_outer.getClass().getDeclaredMethod("setContentLengthLong", paramLong);
			}
			setContentLengthLongMethod.setAccessible(true);
			// Reflection unboxes the Long for the primitive parameter.
			setContentLengthLongMethod.invoke(m_outer, contentLengthWithSnippet);
		} catch (NoSuchMethodException e) {
			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE, "reflectionCallSetContentLengthLong: NoSuchMethodException throwable");
			}
		} catch (SecurityException e) {
			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE, "reflectionCallSetContentLengthLong: SecurityException throwable");
			}
		} catch (IllegalAccessException e) {
			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE, "reflectionCallSetContentLengthLong: IllegalAccessException throwable");
			}
		} catch (IllegalArgumentException e) {
			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE, "reflectionCallSetContentLengthLong: IllegalArgumentException throwable");
			}
		} catch (InvocationTargetException e) {
			if (feedback.isDebugEnabled()) {
				feedback.debug(BRTM_MODULE, "reflectionCallSetContentLengthLong: InvocationTargetException throwable");
			}
		}
	}
	
	/**
	 * True once searching should stop: the snippet is in, or offset reached the limit, or offset
	 * reached the declared length. Example: limit 1000, length 600, offset 600 gives true; with no
	 * length, offset 999 and no snippet gives false.
	 */
	private boolean checkSearchState() {
		return (m_contentLength == null) ? (m_javaScriptWritten || offset >= m_maxResponseContentLengthForSearching) : (m_javaScriptWritten || offset >= m_contentLength || offset >= m_maxResponseContentLengthForSearching);
	}
	
	/**
	 * Splices the snippet into text that contains <head or <body. With <head, the insertion point
	 * follows the '>' that closes the tag; with only <body, the snippet goes before it inside its
	 * own <head>...</head>. On success it sets m_javaScriptWritten, stores insertedSnippetSource
	 * and expires the created cookie; otherwise the body comes back unchanged.
	 */
	public String getModifiedContent(String body, String lowercaseBody, String javascript) {
		String result = null;
		if (body == null) {
			result = body;
			if (feedback.isTraceEnabled()) {
			    feedback.trace( "...responsewrapperbase .....getModifiedContent is null ... can not find <head> or <body> tag, url = " + m_url );
			}
		} else {
			int headIndex = lowercaseBody.indexOf(HTTPHEADTAG);			
			if (headIndex >= 0) {
				if (isValidTag(lowercaseBody, HTTPHEADTAG)) {
					int closeHeadTagIndex = 0;
					// Fast path for a bare <head>: its '>' sits at headIndex + 5 and the snippet
					// goes after it. Example: "<html><head>" has headIndex 6, and the insertion
					// follows index 11.
					if (HTTPHEADTAG_START
							.equalsIgnoreCase(lowercaseBody
									.substring(headIndex, headIndex + 6))) {
						closeHeadTagIndex = headIndex + 5;
					} else {
						// The tag has attributes, so getCloseHeadTagIndex finds its closing '>'
						// while skipping quoted text.
						closeHeadTagIndex = getCloseHeadTagIndex(body,headIndex);
					}
					// -1 means the tag never closed in this text, so nothing is inserted.
					if (closeHeadTagIndex > headIndex) {
						String firstPart = body.substring(0,closeHeadTagIndex + 1);
						String lastPart = body.substring(closeHeadTagIndex + 1);
						insertedSnippetSource = replaceCorrelation(javascript);
						result = firstPart + insertedSnippetSource + lastPart;					
						m_javaScriptWritten = true;
						removeCookie();
						if (feedback.isTraceEnabled()) {
							feedback.trace(
							"...responsewrapperbase .....getModifiedContent... find <head> to insert the snippet code, url = " + m_url);
						}
					} else {
						result = body;
						if (feedback.isTraceEnabled()) {
							feedback.trace(
							"...responsewrapperbase .....getModifiedContent... can not find <head> tag, url = " + m_url);
						}
					}
				} else {
					result = body;
					if (feedback.isTraceEnabled()) {
						feedback.trace(
						"...responsewrapperbase .....getModifiedContent... can not find <head> tag, url = " + m_url);
					}
				}
			}else {
				// Reached only when <head is absent; an excluded <head does not fall back to
				// <body.
				int bodyIndex = lowercaseBody.indexOf(HTTPBODYTAG);
				if(bodyIndex >= 0 && isValidTag(lowercaseBody, HTTPBODYTAG)){
					String firstPart = body.substring(0, bodyIndex);
					String lastPart = body.substring(bodyIndex);
					insertedSnippetSource = HTTPHEADTAG_START + replaceCorrelation(javascript) + HTTPHEADTAG_END;
					result = firstPart + insertedSnippetSource + lastPart;
					m_javaScriptWritten = true;
					removeCookie();
					if(feedback.isTraceEnabled()) {
						feedback.trace(
						"...responsewrapperbase .....getModifiedContent... find <body> tag to insert the snippet code, url = " + m_url);
					}
				} else {
					result = body;
					if(feedback.isTraceEnabled()) {
						feedback.trace(
						"...responsewrapperbase .....getModifiedContent... can not find <body> tag, url = " + m_url);
					}
				}
			}
		} 
		return result;
	}
	
	/**
	 * Deep-check version of getModifiedContent. It checks the length before reading six characters
	 * at <head, and when the head tag's '>' is not yet in the buffer it inserts the snippet before
	 * <head instead of returning the text unchanged.
	 */
	public String getModifiedContentUsingBuffer(String body,String lowercaseBody,String javascript) {
		String result = null;
		if (body == null) {
			result = body;
			if (feedback.isTraceEnabled()) {
				feedback.trace("...responsewrapperbase .....getModifiedContentUsingBuffer is null ... can not find <head> or <body> tag, url = " + m_url);
			}
		} else {
			int headIndex = lowercaseBody.indexOf(HTTPHEADTAG);
		
			if (headIndex >= 0) {
				if (isValidTag(lowercaseBody, HTTPHEADTAG)) {
					int closeHeadTagIndex = 0;
					if (lowercaseBody.length() >= (headIndex + 6)
							&& HTTPHEADTAG_START.equalsIgnoreCase(lowercaseBody.substring(headIndex,headIndex + 6))) {
						closeHeadTagIndex = headIndex + 5;
					} else {
						closeHeadTagIndex = getCloseHeadTagIndex(body, headIndex);
					}
					if (closeHeadTagIndex > headIndex) {
						String firstPart = body.substring(0,closeHeadTagIndex + 1);
						String lastPart = body.substring(closeHeadTagIndex + 1);
						insertedSnippetSource = replaceCorrelation(javascript);
						result = firstPart + insertedSnippetSource + lastPart;		
						m_javaScriptWritten = true;
						removeCookie();
						if (feedback.isTraceEnabled()) {
							feedback.trace(
							"...responsewrapperbase .....getModifiedContentUsingBuffer... find <head> to insert the snippet code, url = " + m_url);
						}
					} else {
						if (feedback.isTraceEnabled()) {
							feedback.trace("...responsewrapperbase .....getModifiedContentUsingBuffer... find <head but not <head>, will insert the snippet code before <head, url = " + m_url);
						}
						
						// Example: a buffer ending in "<head lang=" has no closing '>', so the
						// snippet goes right before "<head".
						String firstPart = body.substring(0, headIndex);
						String lastPart = body.substring(headIndex);
						insertedSnippetSource = replaceCorrelation(javascript);
						result = firstPart + insertedSnippetSource + lastPart;		
						m_javaScriptWritten = true;
						removeCookie();
					}
				} else {
					result = body;
					if (feedback.isTraceEnabled()) {
						feedback.trace("...responsewrapperbase .....getModifiedContentUsingBuffer... should not happen, url = " + m_url);
					}
				}
			} else {
				int bodyIndex = lowercaseBody.indexOf(HTTPBODYTAG);
				if(bodyIndex >= 0 && isValidTag(lowercaseBody, HTTPBODYTAG)){
					String firstPart = body.substring(0, bodyIndex);
					String lastPart = body.substring(bodyIndex);					
					insertedSnippetSource =  HTTPHEADTAG_START + replaceCorrelation(javascript) + HTTPHEADTAG_END;					
					result = firstPart + insertedSnippetSource + lastPart;
					m_javaScriptWritten = true;
					removeCookie();
					if(feedback.isTraceEnabled()) {
						feedback.trace("...responsewrapperbase .....getModifiedContentUsingBuffer... find <body> tag to insert the snippet code, url = " + m_url);
					}
					
				} else {
					result = body;
					if(feedback.isTraceEnabled()) {
						feedback.trace("...responsewrapperbase .....getModifiedContentUsingBuffer... can not find <body> tag, url = " + m_url);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Last resort for deep-check buffering: inserts the snippet, without head tags, directly
	 * before </html> when the text before the first </html> contains no excluded pattern;
	 * otherwise returns the text unchanged.
	 */
	public String getModifiedContentUsingBufferBeforeEnd(String body,String lowercaseBody,String javascript) {
		String result = null;
		
		if (body == null) {
			result = body;			
		} else {
			int htmlEndIndex = lowercaseBody.indexOf(HTTPHTMLTAG_END);
			if (htmlEndIndex >= 0) {
				if (isValidTag(lowercaseBody, HTTPHTMLTAG_END)) {
					String firstPart = body.substring(0, htmlEndIndex);
					String lastPart = body.substring(htmlEndIndex);
					insertedSnippetSource = replaceCorrelation(javascript);
					result = firstPart + insertedSnippetSource + lastPart;		
					m_javaScriptWritten = true;
					removeCookie();
					if (feedback.isTraceEnabled()) {
						feedback.trace("...responsewrapperbase .....getModifiedContentUsingBufferBeforeEnd... find </html> to insert the snippet code, url = " + m_url);
					}
				} else {
					result = body;
					if (feedback.isTraceEnabled()) {
						feedback.trace("...responsewrapperbase .....getModifiedContentUsingBufferBeforeEnd... should not happen, url = " + m_url);
					}
				}
			} else {
				result = body;
				if (feedback.isTraceEnabled()) {
					feedback.trace("...responsewrapperbase .....getModifiedContentUsingBufferBeforeEnd... should not happen, url = " + m_url);
				}
			}
		}
		return result;
	}
	
	/**
	 * Runs after each insertion: re-adds the cookie named by the administrator's createdCookie
	 * value, empty and with path /, so that it expires; skipped once the response is committed,
	 * when headers can no longer be added.
	 */
	private void removeCookie() {
		if (!m_outer.isCommitted()) {
			String createdCookieName = BTThreadLocalAdministrator
					.getInstance().getString("createdCookie");//$NON-NLS-N$
			if (createdCookieName != null) {
				Cookie c = new Cookie(createdCookieName, "");
				c.setPath("/");//$NON-NLS-1$
				// setting maxAge to 0 will delete this cookie
				c.setMaxAge(0);
				addCookie(c);
			}
		}
	}
	
	/**
	 * Fills every <correlation> placeholder with the thread-local btCorrelationValue and leaves
	 * the snippet as is when none is set; replaceAll reads '$' and '\' in the value as replacement
	 * syntax.
	 */
	private String replaceCorrelation(String javascript) {
		String correlation = BTThreadLocalAdministrator.getInstance().getString("btCorrelationValue");//$NON-NLS-N$
		if (correlation != null) {
			javascript = javascript.replaceAll("<correlation>", correlation);//$NON-NLS-N$
		}
		return javascript;
	}

	/**
	 * Returns the index of the '>' that closes the tag starting at headIndex, skipping quoted
	 * attribute text so a '>' inside quotes does not count; -1 when no closing '>' remains.
	 */
	public int getCloseHeadTagIndex(String body, int headIndex){
		int closeHeadTagIndex = -1;
		int currentIndex = headIndex;
		boolean existSingleQuotationMark = false;
		boolean existDoubleQuotationMark = false;
		whileLoop: while(currentIndex < body.length()) {
			int closeHeadTag = body.substring(currentIndex).indexOf(">");							
			if (closeHeadTag == -1){
				closeHeadTagIndex = -1;
				break whileLoop;
			}
			int singleQuotationMark = body.substring(currentIndex, closeHeadTag+currentIndex).indexOf("'");
			int doubleQuotationMark = body.substring(currentIndex, closeHeadTag+currentIndex).indexOf("\"");
			// A quote counts only after the scan position (index > 0); when both kinds occur
			// before the '>', the earlier one is skipped first.
			existSingleQuotationMark = (singleQuotationMark>0)? true : false;
			existDoubleQuotationMark = (doubleQuotationMark>0)? true : false;
			if (existSingleQuotationMark && existDoubleQuotationMark){								
				if(doubleQuotationMark < singleQuotationMark){
					// Jumps past the matching closing quote; if there is none, indexOf gives -1
					// and the scan resumes just after the opening quote. Example: <head
					// data-x="a>b"> at 0: the first '>' at 15 lies inside quotes, the jump lands
					// on 18, and 18 is returned.
					currentIndex += (doubleQuotationMark + (body.substring(currentIndex+doubleQuotationMark+1).indexOf("\"")) + 2);
				}else{
					currentIndex += (singleQuotationMark + (body.substring(currentIndex+singleQuotationMark+1).indexOf("'")) + 2);
				}
			} else if(existSingleQuotationMark){
				currentIndex += (singleQuotationMark + (body.substring(currentIndex+singleQuotationMark+1).indexOf("'")) + 2);
			} else if (existDoubleQuotationMark){
				currentIndex += (doubleQuotationMark + (body.substring(currentIndex+doubleQuotationMark+1).indexOf("\"")) + 2);
			} else {					
				closeHeadTagIndex = currentIndex + closeHeadTag;
				break whileLoop;
			} 
		}	
		return closeHeadTagIndex;
	}
}
