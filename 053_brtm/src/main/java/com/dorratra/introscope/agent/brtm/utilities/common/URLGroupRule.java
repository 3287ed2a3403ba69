/*
 * Pairs a URL pattern with a format expression, so a URL that matches the pattern can be reported
 * under a group name built from its parts. The constructor parses the expression once into an
 * ordered list of units: literal text and "{name:args}" specifiers for protocol, host, port, path
 * substrings, delimited path pieces and query parameters. isMatch delegates matching of the path
 * and parameters to URLMatch, and format evaluates each unit against the same URLComponents and
 * concatenates the results. Path-based units read m_partPath, which isMatch rejects when null.
 */
package com.dorratra.introscope.agent.brtm.utilities.common;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class URLGroupRule {

  private URLPattern m_pattern;
  /**
   * Holds FormatUnit objects in expression order, and format relies on that order.
   */
  private ArrayList   m_formatUnits;

  /**
   * Constructor for URLGroupRule
   * @param patternString string to be used to create a URLPattern (compare URLMatch test app for syntax)
   * @param formatExpression string containing a series of literal strings and format specifiers.
   * 
   */
  public URLGroupRule (
          String patternString,
          String formatExpression
          ) throws UnsupportedEncodingException
          {
    m_pattern = new URLPattern (patternString);
    m_formatUnits = parseFormatExpression (formatExpression);
  }

  /**
   * Splits the expression into literal runs and whole "{...}" units. "app-{host}/x" gives "app-",
   * "{host}" and "/x". Trailing text is kept, however short. An unclosed
   * "{" and the rest of the text form one unit, which becomes a literal.
   */
  private ArrayList parseFormatExpression (String formatExpression) {
    ArrayList result = new ArrayList();
    // An empty expression produces an empty list, so format then returns "".
    int len = formatExpression.length();
    int i = 0, last = 0;
    while (i < len) {
      // The loop ends only through one of the breaks, because after a closed unit i indexes the
      // '}' and is still below len.
      i = formatExpression.indexOf ('{', last);
      if (i<0) {
        if (last < len){
          result.add (new FormatUnit (formatExpression.substring(last, len)));
        }
        break;
      }
      if (i>last) result.add (new FormatUnit(formatExpression.substring(last, i)));
      last  = i;
      i = formatExpression.indexOf ('}', last);
      if (i<0) {
        // A lone "{" as the final character is dropped rather than kept as a literal.
        if (last + 1 < len){
          result.add (new FormatUnit (formatExpression.substring(last, len)));
        }
        break;
      }
      // Each closed unit keeps both braces, which FormatUnit needs in order to recognise it as a
      // specifier.
      if (i>last) result.add (new FormatUnit(formatExpression.substring(last, i+1)));
      last = i+1;
    }
    return result;
  }

  /**
   * returns true if this rule's pattern matches the given URL components; false otherwise.
   */
  public boolean isMatch (URLComponents urlComponents) {
    // A null path is rejected before matching, so format never reaches path units without a path
    // through this check.
    if ((urlComponents.m_partPath == null) || (m_pattern == null))
        return false;
    return URLMatch.isMatch (urlComponents.m_partPath, urlComponents.m_params, m_pattern);
  }

  public String format (URLComponents urlComponents) {
    // A unit that returns null, such as a missing protocol, is appended by StringBuffer as the
    // text "null".
    StringBuffer result = new StringBuffer();
    for (ListIterator iter = m_formatUnits.listIterator(); iter.hasNext();) {
      FormatUnit unit = (FormatUnit)iter.next();
      result.append (unit.format (urlComponents));
    }
    return result.toString();
  }

  public String toString () {
    StringBuffer result = new StringBuffer ("URLGroupRule(m_pattern: ");
    result.append(m_pattern);
    result.append(" m_formatUnits: ");
    for (ListIterator iter = m_formatUnits.listIterator(); iter.hasNext();) {
      FormatUnit unit = (FormatUnit)iter.next();
      result.append (unit.toString ());
    }
    result.append(")");
    return result.toString();
  }

  private static class FormatUnit {
    /**
     * These values index typeNames; UNKNOWN and STRING_LITERAL have empty names, so no specifier
     * text selects them.
     */
    static final int UNKNOWN = 0;
    static final int STRING_LITERAL = 1;
    static final int PROTOCOL = 2;
    static final int HOST = 3;
    static final int PATH_SUBSTRING = 4;
    static final int QUERY_PARAM = 5;
    static final int PORT = 6;
    static final int PATH_DELIMITED = 7;

    static final String [] typeNames = {
      "", "", "protocol", "host", "path_substring", "query_param",
      "port", "path_delimited"};

    private int m_type = UNKNOWN;
    private String m_arg = null;
    private int m_start, m_end;

    FormatUnit (String singleExpression) {
      if (singleExpression == null)
          return;
      int openCurly = singleExpression.indexOf ('{');
      // The colon and close brace are searched from the open brace, so "{path_delimited:-:1:3}"
      // gives the name "path_delimited" and the argument text "-:1:3" after the first colon.
      int colon = singleExpression.indexOf (':', openCurly<0?0:openCurly);
      int closeCurly = singleExpression.indexOf ('}', openCurly<0?0:openCurly);
      if ((openCurly >= 0) && (closeCurly >= openCurly)) {
        String expr = singleExpression.substring (openCurly+1, colon<0?closeCurly : colon);
        // Lookup starts at 2 to skip the empty names, so "{}" stays UNKNOWN.
        for (int i = 2; i<typeNames.length; ++i) {
          if (typeNames[i].equals(expr)){
            m_type = i;
            if ((colon>openCurly) && (colon<closeCurly))
                m_arg = singleExpression.substring (colon+1, closeCurly);
            break;
          }
        }
        switch (m_type) {
          // An unknown name is kept so that format can echo it back as "{name}".
          case UNKNOWN: m_arg = expr; break;
          case PATH_SUBSTRING: {
            m_start = 0; m_end = 0;
            // Arguments are "start:end"; without them both stay 0, which format turns into the
            // whole path.
            if (m_arg != null && m_arg.length()>0){
              StringTokenizer tokenizer = new StringTokenizer (m_arg, ":");
              if (tokenizer.countTokens()<0 || tokenizer.countTokens()>2)
                  throw new IllegalArgumentException ("This formatter takes 0 to 2 args");
              if (tokenizer.hasMoreTokens()) m_start = Integer.parseInt (tokenizer.nextToken());
              if (tokenizer.hasMoreTokens()) m_end = Integer.parseInt (tokenizer.nextToken());
            }
          } break;
          case PATH_DELIMITED: {
            if (m_arg == null || m_arg.length() == 0) m_arg = "/";
            // Tokens are the delimiter set, start and end: "-:1:3" gives delimiters "-", start 1
            // and end 3, and the delimiter set then replaces m_arg.
            StringTokenizer tokenizer = new StringTokenizer (m_arg, ":");
            if (tokenizer.countTokens()<0 || tokenizer.countTokens()>3)
                throw new IllegalArgumentException ("This formatter takes 0 to 3 args");
            String delims = "/";
            m_start = 1; m_end = 1;
            if (tokenizer.hasMoreTokens()) delims = tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) m_start = Integer.parseInt (tokenizer.nextToken());
            if (tokenizer.hasMoreTokens()) m_end = Integer.parseInt (tokenizer.nextToken());
            m_arg = delims;
          } break;
        }
      } else {
        // Text without a complete brace pair, including an unclosed "{...", is emitted verbatim.
        m_type = STRING_LITERAL;
        m_arg = singleExpression;
      }
    }

    private String format (URLComponents urlComponents) {
      switch (m_type) {
        case STRING_LITERAL: return m_arg;
        case PROTOCOL: return urlComponents.m_protocol;
        case HOST: return urlComponents.m_host;
        case PORT: return String.valueOf (urlComponents.m_port);
        case PATH_SUBSTRING: {
          String path = urlComponents.m_partPath;
          int pathLen = path.length();
          // start is capped at the path length; an end of zero or less counts back from the end,
          // and an end past the length is capped. For "/a/bcd" (length 6) with 1:-2, start 1 and
          // end 4 give "a/b", 0:0 gives the whole path, and a start past the end gives "".
          int start = m_start > pathLen? pathLen : m_start;
          int end = m_end <=0? pathLen + m_end : m_end;
          end = pathLen < m_end? pathLen : end;
          if (start > end)
              return "";
          return path.substring(start, end);
        }
        case PATH_DELIMITED: {
          // Delimiters are returned as tokens, so indexes count them too: "/app/page" with "/"
          // yields "/", "app", "/", "page" at 0 to 3, so start 1 and end 2 give "app", while 1 and
          // 4 give "app/page".
          StringTokenizer tokenizer = new StringTokenizer (urlComponents.m_partPath, m_arg, true);
          StringBuffer result = new StringBuffer();
          try {
            // These throw outside the NoSuchElementException handler, so negative bounds reach the
            // caller.
            if (m_start < 0) throw new IllegalArgumentException ("start has to be non-negative");
            if (m_end < 0) throw new IllegalArgumentException ("end has to be non-negative");
            if (m_start >= m_end) return "";
            for (int i = 0; i<m_end; ++i){
              if (i>=m_start)
                  result.append(tokenizer.nextToken());
              else
                  tokenizer.nextToken(); // skip this token
            }
          } catch (NoSuchElementException e){
            // do nothing. accept whatever from 0 up to but not including end
          }
          // If the tokens run out before start, nothing has been collected, and that is reported
          // as "<null>".
          if (result.length() == 0)
              return "<null>";
          return result.toString();
        }
        case QUERY_PARAM: {
          // m_params maps a parameter name to its array of values; several values are joined with
          // single spaces before sanitizing, and a missing parameter yields "<empty>".
          String []values = (String [])urlComponents.m_params.get (m_arg);
          if (values == null)
              return "<empty>";
          StringBuffer result = new StringBuffer();
          for (int i=0; i<values.length; ++i){
            if (i>0) result.append (' ');
            result.append (values[i]);
          }
          return Util.sanitizeMetricName (result.toString());
        }
        default: {
          return new StringBuilder ("{").append (m_arg==null?"<empty>":m_arg).append("}").toString();
        }
      }
    }

    public String toString () {
      switch (m_type) {
        case STRING_LITERAL: return new StringBuilder ("(string literal: ").append(m_arg).append (")").toString();
        case PROTOCOL: return "(protocol)";
        case HOST: return "(host)";
        case PORT: return "(port)";
        case PATH_SUBSTRING: return new StringBuilder ("(path substring: ").append(m_start).append(" ").append (m_end).append(")").toString();
        case PATH_DELIMITED: return new StringBuilder ("(path delimited: ").append(m_arg).append(" ").append(m_start).append(" ").append (m_end).append(")").toString();
        case QUERY_PARAM: return new StringBuilder ("(query param: ").append (m_arg).append(")").toString();
        default: return new StringBuilder ("{unknown: ").append (m_arg==null?"<empty>":m_arg).append("}").toString();
      }
    }
  }
}
