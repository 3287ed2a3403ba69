/*
 * Reads JSON request bodies, plain or gzip-compressed, into a caller-given class via Gson, and
 * writes JSON replies carrying an HttpServerError. getPayload gates on the Content-Type and
 * Content-Encoding headers before decoding. outputResult and outputInvalidResult map outcomes to
 * 200, 409, 415 or 400. validateBundle checks a bundle's host, process and agent against
 * HttpServer.getHostProcessAgent.
 */
package com.dorratra.introscope.epagent.http;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles logic common to servlets serving the http metric feed.
 */
@SuppressWarnings("serial")
public class EPAgentBaseServlet extends HttpServlet {

	private static final String CONTENT = "application/json";
	private static final String CT_HEADER = "Content-Type";
	private static final String ENC_HEADER = "Content-Encoding";
	private static final String IDENTITY_ENCODING = "identity";
	private static final List<String> GZIP_ENCODINGS = Arrays.asList("gzip", "x-gzip");
	private Gson gson = new Gson();

	/**
	 * Throws before reading anything unless some Content-Type part is application/json; isGzipped
	 * can also throw UnsupportedEncodingException, which outputInvalidResult turns into a 415.
	 */
	protected Object getPayload(HttpServletRequest req, Class feedClass) throws Exception {
		if (!isJson(req)) {
			throw new Exception("Content must be JSON");
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader rdr = null;
		GZIPInputStream gis = null;
		InputStreamReader isr = null;
		try {
			if (isGzipped(req)) {
				gis = new GZIPInputStream(req.getInputStream());
				isr = new InputStreamReader(gis);
				rdr = new BufferedReader(isr);
			} else {
				rdr = req.getReader();
			}
			String line;
			while ((line = rdr.readLine()) != null) {
				// Each line is re-terminated with the platform line separator, so the text handed
				// to Gson has the same line breaks whatever the request used.
				sb.append(String.format("%s%n", line));
			}
			return gson.fromJson(sb.toString(), feedClass);
		} finally {
			// In the plain branch isr and gis stay null, so only the request reader is closed;
			// close failures are logged, not rethrown, so they never hide the parse result or
			// exception.
			for (Reader r : new Reader[] { rdr, isr }) {
				if (r != null) {
					try {
						r.close();
					} catch (IOException ioe) {
						HttpServer.logError("error closing reader", ioe);
					}
				}
			}
			if (gis != null) {
				try {
					gis.close();
				} catch (IOException ioe) {
					HttpServer.logError("error closing inputstream", ioe);
				}
			}
		}
	}

	/**
	 * Headers are scanned in order: the first gzip or x-gzip returns true, and a value starting
	 * with identity stops the scan. Example: "br" then "gzip" gives true with no error, while "br"
	 * alone throws. A single header such as "gzip, br" is compared whole and counts as an other
	 * encoding.
	 */
	private boolean isGzipped(HttpServletRequest req) throws
	UnsupportedEncodingException {
		boolean isGzipped = false;
		List<String> otherEncodings = new ArrayList<String>();
		Enumeration<String> headers = req.getHeaders(ENC_HEADER);
		while (headers.hasMoreElements()) {
			String encoding = headers.nextElement();
			if (encoding == null) {
				continue;
			}
			encoding = encoding.toLowerCase().trim();
			if (GZIP_ENCODINGS.contains(encoding)) {
				isGzipped = true;
				break;
			}
			else if (encoding.startsWith(IDENTITY_ENCODING)) {
				break;
			}
			otherEncodings.add(encoding);
		}
		validateEncodings(isGzipped, otherEncodings);

		return isGzipped;
	}

	private boolean isJson(HttpServletRequest req) {
		boolean isJson = false;
		Enumeration<String> headers = req.getHeaders(CT_HEADER);
		while (headers.hasMoreElements()) {
			String cth = headers.nextElement();
			// Splitting on ';' lets "application/json; charset=utf-8" match; the break leaves only
			// this inner loop, but isJson cannot go back to false.
			for (String s : cth.split(";")) {
				if (CONTENT.equalsIgnoreCase(s.trim())) {
					isJson = true;
					break;
				}
			}
		}

		return isJson;
	}

	private void validateEncodings(boolean encoded, List<String> otherEncodings) throws
	UnsupportedEncodingException {
		// Unknown encodings only fail when no gzip value was found; an identity-only request
		// leaves the list empty and passes.
		if (!encoded && otherEncodings.size() > 0) {
			throw new UnsupportedEncodingException(String.format("Invalid %s value(s): %s.  Only gzip encoding is supported.",
					ENC_HEADER, formatEncodings(otherEncodings)));
		}
	}

	private String formatEncodings(List<String> encs) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String enc : encs) {
			if (first) {
				first = false;
			}
			else {
				sb.append(", ");
			}
			sb.append(enc);
		}

		return sb.toString();
	}

	/**
	 * Any caught error gives 409 with the error body. Example: totals 5, numCorrect 3 gives valid
	 * 3 and invalid 2; with numCorrect 0 only invalid 5 is set. The 200 path sets no Content-Type
	 * header.
	 */
	protected void outputResult(HttpServletResponse res, HttpServerError errors, boolean caughtErrors, int numCorrect, int totals) throws IOException {
		if (caughtErrors) {
			if (numCorrect > 0) {
				errors.setValidCount(numCorrect);
				errors.setInvalidCount(totals-numCorrect);
			}
			else {
                errors.setInvalidCount(totals);
            }
			res.setStatus(HttpServletResponse.SC_CONFLICT);
			res.addHeader(CT_HEADER, CONTENT);
			res.getWriter().append(gson.toJson(errors));
		}
		else {
			res.setStatus(HttpServletResponse.SC_OK);
			res.getWriter().append(gson.toJson(new HttpServerError().setValidCount(totals)));
		}
	}


	protected void outputInvalidResult(HttpServletResponse res, Exception ex) throws IOException {
		HttpServerError hse = new HttpServerError(ex);
		if (ex instanceof UnsupportedEncodingException) {
			res.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
		}
		else {
			res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
		res.addHeader(CT_HEADER, CONTENT);
		res.getWriter().append(gson.toJson(hse));
	}

    /**
     * A null field in the bundle is not checked. Mismatches are joined into one message, e.g. a
     * wrong host and agent give "Invalid host (require: 'h') and invalid agent (require: 'a')".
     */
    protected void validateBundle( FeedBundle fb ) throws IllegalArgumentException {
        StringBuilder sb = new StringBuilder();
        boolean error = false;
        String[] hpa = HttpServer.getHostProcessAgent();
        String configHost = hpa[0];
        String configProcess = hpa[1];
        String configAgent = hpa[2];
        String requireTemplate = "(require: '%s')";

        String arg = fb.getHost();
        if ((arg != null) && !configHost.equals(arg)) {
            error = true;
            sb.append("Invalid host " + String.format(requireTemplate, configHost));
        }
        arg = fb.getProcess();
        if ((arg != null) && !configProcess.equals(arg)) {
            String reqmsg = String.format(requireTemplate, configProcess);
            if (error)
                sb.append(" and invalid process " + reqmsg);
            else {
                error = true;
                sb.append("Invalid process " + reqmsg);
            }
        }
        arg = fb.getAgent();
        if ((arg != null) && !configAgent.equals(arg)) {
            String reqmsg = String.format(requireTemplate, configAgent);
            if (error)
                sb.append(" and invalid agent " + reqmsg);
            else {
                error = true;
                sb.append("Invalid agent " + reqmsg);
            }
        }
        if (error)
            throw new IllegalArgumentException(sb.toString());
    }

}
