/*
 * Reads a directive text stream line by line and feeds it to an IDirectiveHandler. Each raw line
 * goes to handleTextLine first. The line then goes to handleDirective, after any "${" placeholders
 * are resolved, unless it resolved to exactly "UNSUPPORTED". The reader is closed in a finally
 * block once reading starts.
 */
package com.dorratra.diagnos.cmp.directives;

import com.dorratra.util.io.ExtendedCharacterEncoding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class DirectivesFileParser {

    private DirectivesFileParser() {
    }

    public static void parse(File file, IDirectiveHandler handler) throws IOException {
        parse(new FileInputStream(file), false, handler);
    }

    public static void parse(InputStream input, boolean forceUtf8, IDirectiveHandler handler) throws IOException {
        LineNumberReader reader = loadReader(input, forceUtf8);
        try {
            String line = null;
            while ((line = getLine(reader, handler)) != null) {
                if (line.indexOf("${") != -1) {
    			    line = APlaceHolderResolver.getInstance().resolvePlaceHolder(line);
          	    }
                // A line matching this marker is dropped from directive handling, but it has
                // already been recorded as text.
                if ("UNSUPPORTED".equals(line)) {
                    continue;
                }
                handler.IDirectiveHandler_handleDirective(line);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * With forceUtf8 the stream is read as UTF-8. Otherwise the charset named by a system property
     * is used when that property is set, falling back to the platform default charset.
     */
    private static LineNumberReader loadReader(InputStream input, boolean forceUtf8) throws IOException {
    	InputStreamReader reader = null;
    	if (forceUtf8) {
     		reader = ExtendedCharacterEncoding.getUTF8InputStreamReader(input);
    	} else {
	        String encoding = System.getProperty("com.dorratra.introscope.default.encoding"  );
	        if (encoding == null) {
	            reader = new InputStreamReader(input);
	        } else {
	            reader = new InputStreamReader(input, encoding);
	        }
    	}
        return new LineNumberReader(reader);
    }

    private static String getLine(LineNumberReader reader, IDirectiveHandler handler) throws IOException {
        String line = reader.readLine();
        if (line != null) {
            handler.IDirectiveHandler_handleTextLine(line);
        }
        return line;
    }

}
