/*
 * Turns a URL's parts into a group name using a pattern and a format expression. The constructor
 * splits the format expression into FormatUnit pieces, which are literal text and {type:args}
 * placeholders for protocol, host, port, path_substring, path_delimited or query_param. It also
 * records whether any piece is a placeholder or reads query parameters. isMatch accepts every URL
 * when the pattern is exactly "*" and otherwise asks URLMatch with the URLPattern. format joins
 * each piece's output in order, but paths whose extension is in the given resource list become
 * Resources, and an empty result becomes "/".
 */
package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

// URLGroupRule encapsulates the logic of matching a URL against a pattern and formatting the URL with a given rule.

public class URLGroupRule {
  
  //pattern that has to be matched
  private URLPattern              fPattern;
  //the rule to apply to the url
  private ArrayList<FormatUnit> fFormatUnits;
  /**
   * True only when the pattern string is exactly *, in which case isMatch skips both the pattern
   * and the null-path check.
   */
  private boolean                 fMatchesAll;
  private boolean                 fHasQueryParams;
  /**
   * Set when any unit is a recognized placeholder, i.e. neither literal text nor an unknown
   * {name}.
   */
  private boolean                 fHasComplexFormat;
  /**
   * May be null; it is only handed back through getCharEncoding.
   */
  private String                  fCharEncoding;
  
  /**
   * One piece of a format expression: m_type decides which URL part format reads, and m_arg,
   * m_start and m_end hold the parsed arguments.
   */
  private static class FormatUnit
  {
    static final int UNKNOWN = 0;
    static final int STRING_LITERAL = 1;
    static final int PROTOCOL = 2;
    static final int HOST = 3;
    static final int PATH_SUBSTRING = 4;  //substring of the path taken by character index
    static final int QUERY_PARAM = 5;
    static final int PORT = 6;
    static final int PATH_DELIMITED = 7;  //an arbitrary substring delimited between x  character and  the nth instance of x and  the mth instance of x 
    /**
     * Indexed by the type constants; the two blank entries belong to UNKNOWN and STRING_LITERAL,
     * which the name search skips.
     */
    static final String[] typeNames = { "", "", "protocol", "host", "path_substring", "query_param", "port", "path_delimited" }; 
    
    private int        m_type;
    /**
     * Holds literal text, a query parameter name, a delimiter or an unrecognized name, depending
     * on m_type.
     */
    private String     m_arg; //for substring e.g. '/'
    private int        m_start; //index 
    private int        m_end; // end index
    private boolean    m_hasQueryParams;
    private boolean    m_isParametrized;
    //for backwards compatibility
    private boolean    useOldPathDelimit;
    
    /**
     * e.g. {path_delimited:/:1:3} gives type PATH_DELIMITED with argument /:1:3, which is then
     * split into delimiter /, start 1 and end 3.
     */
    FormatUnit(String singleExpression)
    {
      m_type = UNKNOWN;
      m_arg = null;
      m_hasQueryParams = false;
      m_isParametrized = true;
      useOldPathDelimit = false;
      if(singleExpression == null) return;
      
      //Finds indices of '{', ':' and '}'.
      //m_arg is contained between : and }.
      int openCurly = singleExpression.indexOf('{');
      // The colon and close brace are searched from the open brace, so text before the brace
      // cannot supply them.
      int colon = singleExpression.indexOf(':', (openCurly < 0 ? 0 : openCurly));
      int closeCurly = singleExpression.indexOf('}', (openCurly < 0 ? 0 : openCurly));
      // closeCurly is -1 when no brace follows the opening one, so text with no '{', or with a '{'
      // and no later '}' such as a trailing {abc, is kept as a literal.
      if((openCurly < 0) || (closeCurly < openCurly))
      { 
        //does not start with { and end with }
        //i.e. constant url part
        m_type = STRING_LITERAL;
        m_arg = singleExpression;
        m_isParametrized = false;
        return;
      }
      //token between { and : if : found, or { and }
      String expr = singleExpression.substring(openCurly+1, (colon < 0 ? closeCurly : colon));
      
      //loop over the type names and if found then set type and arg
      for( int i = PROTOCOL; i < typeNames.length; i++ )
      {
        // The comparison is exact and case-sensitive against the six placeholder names, so {} or
        // {Host} stays UNKNOWN.
        if(typeNames[i].equals(expr))
        {
          m_type = i;
          // The argument is taken only when a colon lies inside the braces; {host} leaves m_arg
          // null.
          if(colon > openCurly && colon < closeCurly)
          {
            m_arg = singleExpression.substring(colon+1, closeCurly);
          }
          break;
        }
      }

      switch(m_type)
      {
        case UNKNOWN: // will output erroneous name, for debugging/error tracking
          // The unknown name is kept so that format prints it back as {name}.
          m_arg = expr;
          m_isParametrized = false;
          break;
        case QUERY_PARAM:
          m_hasQueryParams = true;
          break;
        case PATH_SUBSTRING:
        {
          // 0, ':', or 0,1,2 args
          m_start = 0;
          m_end   = 0;
          // StringTokenizer skips empty tokens, so 2:5 gives start 2 and end 5, 2 gives start 2
          // and end 0, and : gives 0 and 0; in format an end of 0 means the end of the path. More
          // than two numbers throw, and a non-number makes parseInt throw NumberFormatException.
          if(m_arg != null && m_arg.length() > 0)
          {
            StringTokenizer tok = new StringTokenizer(m_arg, ":");
            if(0 <= tok.countTokens() && tok.countTokens() <= 2)
            {
              if(tok.hasMoreTokens())
              {
                m_start = Integer.parseInt(tok.nextToken());
              }
              else
              {
                break;
              }
              if(tok.hasMoreTokens())
              {
                m_end = Integer.parseInt(tok.nextToken());
              }
            }
            else
            {
              throw new IllegalArgumentException("This formatter takes 0 to 2 args");
            }
          }
          break;
        }
        case PATH_DELIMITED:
        {
          // delimiter, start and end, separated by ':'
          if(m_arg == null || m_arg.length() == 0)
          {
            m_arg = "/";
          }

          StringTokenizer tok = new StringTokenizer(m_arg, ":");
          if(0 <= tok.countTokens() && tok.countTokens() <= 3)
          {
            // The defaults are delimiter /, start 1 and end 1, and given tokens replace them in
            // the order delimiter, start, end, e.g. -:2:4 gives delimiter -, start 2 and end 4.
            String delims = "/";
            m_start =  1; // skip past initial delim
            m_end   =  1;
   
            if(tok.hasMoreTokens())
            {
              delims = tok.nextToken();
            }
            if(tok.hasMoreTokens())
            {
              m_start = Integer.parseInt(tok.nextToken());
            }
            if(tok.hasMoreTokens())
            {
              m_end = Integer.parseInt(tok.nextToken());
            }
            
            // From here on m_arg holds only the delimiter, which the delimited-path methods split
            // on.
            m_arg = delims;
          }
          else
          {
            throw new IllegalArgumentException("This formatter takes 0 to 3 args");
          }
          break;
      }
    }
  }
    public boolean hasQueryParams()
    {
      return m_hasQueryParams;
    }
    
    public boolean isParametrized()
    {
      return m_isParametrized;
    }
    
    public String format(URLComponents urlComponents)
    {
      String path;
      String delimitedPath;
      
      switch(m_type)
        {
        case  STRING_LITERAL:
          return m_arg;
        case PROTOCOL:
          return urlComponents.m_protocol;
        case HOST:
          return urlComponents.m_host;
        case PATH_SUBSTRING:
          path   = urlComponents.m_partPath;
          
          int pathLen = path.length();
          // The start is capped at the path length; an end of 0 or less counts back from the end,
          // and a larger end is capped, e.g. /shop/cart (length 10) with start 1 and end 5, or end
          // -5, gives shop.
          int start = m_start > pathLen?pathLen : m_start  ;
          int end   = m_end  <= 0   ?pathLen+m_end : (m_end > pathLen ? pathLen : m_end) ;

          // A start past the end, including an end counted back beyond the path start, yields an
          // empty string and no exception.
          if (start > end)
          {
            return "";
          }

          return path.substring(start, end);
        case QUERY_PARAM:
          // Each parameter maps to a String array, whose values are joined by spaces with blank
          // ones shown as <empty>, e.g. {"a", " "} gives a <empty>; a missing parameter gives
          // <empty>.
          String[] values = (String[]) urlComponents.m_params.get( m_arg );
          if( values == null )
            {
              return "<empty>";
            }
          StringBuilder result = new StringBuilder();
          String value = null;
          for( int index = 0; index < values.length; index++ )
            {
              if( index > 0 )
                {
                  result.append(' ');
                }
              value = values[index];
              if( value == null || value.trim().equals( "" ) )
                {
                  value = "<empty>";
                }
              result.append(value);
            }
          return result.toString();
        case PORT:
          return String.valueOf( urlComponents.m_port );
        case PATH_DELIMITED:
          // The old method splits on each single character of m_arg, while the current one treats
          // m_arg as one whole delimiter string.
          if (useOldPathDelimit) {
            delimitedPath = formatPathDelimOld(urlComponents);
          }
          else {
            delimitedPath = formatPathDelim   (urlComponents);
          }
          
          return delimitedPath;
        default:
          // UNKNOWN units print back as {name}, so a misspelled placeholder shows in the output.
          return ( "{" + ( m_arg == null? "<empty>" : m_arg ) + "}" );
        }
    }

    public String toString()
    {
      switch(m_type)
      {
      case STRING_LITERAL:
        return "(string literal: " + m_arg + ")";
      case PROTOCOL:
        return "(protocol)";
      case HOST:
        return "(host)";
      case PATH_SUBSTRING:
        return "(path substring: " + m_start + " " + m_end + ")";
      case QUERY_PARAM:
        return "(query param: " + m_arg + ")";
      case PORT:
        return "(port)";
      case PATH_DELIMITED:
        return "(path delimited: " + m_arg + " " + m_start + " " + m_end + ")";
      }
      return "{unknown: " + ((m_arg == null) ? "<empty>" : m_arg) + "}";
    }
    
    public void setUseOldPathDelimit()
    {
      useOldPathDelimit = true;
    }
    
    /**
     * Numbers delimiters and the text between them as alternating pieces from 0 and returns the
     * text from the start of piece m_start to the start of piece m_end. For /shop/cart/item with
     * delimiter /, the pieces are / shop / cart / item, so start 1 and end 3 give shop/, and start
     * 1 and end 2 give shop.
     */
    private String formatPathDelim(URLComponents urlComponents)
    {
      //find nth instance of string delimiter 
      if(m_start < 0) throw new IllegalArgumentException("start has to be non-negative");
      if(m_end < 0) throw new IllegalArgumentException("end has to be non-negative");
      if(m_start >= m_end) return "";
      
      int index = 0; // index of the character in the string after token we just found
      int startIndex = 0; //start index of substring we want
      int endIndex = 0; //end index of substring we want

      String input = urlComponents.m_partPath;
      String delim = m_arg;
      // tokens records where each piece starts, and one pass can record both a text piece and the
      // delimiter after it, so the array has room for m_end + 2 entries.
      int[] tokens = new int[m_end + 2]; //hold index of individual tokens
      int i;
      
      for (i = 0; i <= m_end; i++) {
        tokens[i] = index;
        int p = input.indexOf(delim, index);
        if (p < 0) {
          break;
        } else if (p != index) {
          // When text lies before the delimiter, the delimiter's position is stored as the next
          // piece and i steps one extra; a delimiter right at index adds no empty text piece.
          tokens[++i] = p;
        }
        index = p + delim.length();
      }
      
      // After the loop, i is either the last piece recorded before the path ran out or past m_end;
      // a start beyond it gives "", and an end beyond it runs to the end of the path.
      if (m_start > i) {
        //start beyond the string
        return "";
      }
      
      startIndex = tokens[m_start];
      if (m_end > i) {
        //end beyond the string
        endIndex = input.length();
      }
      else {
        endIndex = tokens[m_end];
      }
      
      if (endIndex <= startIndex) {
        return "";
      }

      return input.substring(startIndex, endIndex);
    }
    
    /**
     * Uses the same piece numbering, built by StringTokenizer returning delimiters as tokens;
     * pieces m_start through m_end - 1 are appended, and running out of tokens simply ends the
     * output early.
     */
    private String formatPathDelimOld(URLComponents urlComponents)
    {
      //find nth instance of string delimiter 
      StringTokenizer tok = new StringTokenizer(urlComponents.m_partPath, m_arg, true);
      StringBuilder result = new StringBuilder();

      if(m_start < 0) throw new IllegalArgumentException("start has to be non-negative");
      if(m_end < 0) throw new IllegalArgumentException("end has to be non-negative");
      if(m_start >= m_end) return "";

      try 
        {
          for(int i = 0; i < m_end; i++)
          {
            if(i >= m_start)
            {
              result.append(tok.nextToken());
            }
            else
            {
              tok.nextToken(); // skip
            }
          }
        }
      catch (NoSuchElementException e) {}; // do not need to do anything

      return result.toString();
    }
  }
  
  private static final String kWildcard = "*";
  private static final String kEmpty = "<empty>";
  public URLGroupRule(String patternString, String formatExpression) throws UnsupportedEncodingException
  {
    this(patternString, formatExpression, null);
  }
  public URLGroupRule(String patternString, String formatExpression, String charEncoding) throws UnsupportedEncodingException
  {
    fPattern = new URLPattern(patternString);
    fHasQueryParams = false;
    fHasComplexFormat = false;
    fFormatUnits = parseFormatExpression(formatExpression);
    fCharEncoding = charEncoding;

    if(patternString.equals(kWildcard))
    {
      fMatchesAll = true;
    }
    else
    {
      fMatchesAll = false;
    }
  }  
  
  /**
   * Every unit is marked, but only PATH_DELIMITED units read the flag in format.
   */
  public void setUseOldPathDelimit() {
    for (FormatUnit f : fFormatUnits) {
      f.setUseOldPathDelimit();
    }
  }
  /**
   * Splits the expression into literal runs and brace groups, e.g. /app/{host}/x gives /app/,
   * {host} and /x. A '{' with no closing brace keeps the rest as one piece, which FormatUnit
   * treats as a literal, but a lone '{' as the last character is dropped.
   */
  private ArrayList<FormatUnit> parseFormatExpression(String formatExpression)
  {
      int last;
      int i, len;
      ArrayList<FormatUnit> ruleList = new ArrayList<FormatUnit>();
          
      // loads the format expression
      len = formatExpression.length();
      for(i=0, last=0;  i < len;)
        {
          i = formatExpression.indexOf('{', last);
          
          if(i < 0) // no begin brace
          {
              if(last < len) // text remains after last
              {
                addFormatUnit(ruleList, formatExpression.substring(last, len));
              }
              break;
          }
          if(i > last)
          {
              addFormatUnit(ruleList, formatExpression.substring(last, i));
          }
          
          last = i;
          i    = formatExpression.indexOf('}', last);
          
          if(i < 0) // no end brace
          {
            if(last + 1 < len) // last is not end of entire string
              {
                addFormatUnit(ruleList, formatExpression.substring(last, len));
              }
            break;
          }
          
          if(i > last)
          {
            addFormatUnit(ruleList, formatExpression.substring(last, i+1));
          }
          
          last = i + 1;
      }
  return ruleList;
  }
  private void addFormatUnit(List<FormatUnit> ruleList, String formatExpression)
  {
    FormatUnit unit = new FormatUnit(formatExpression);
    
    if(unit.hasQueryParams())
    {
      fHasQueryParams = true;
    }
    if(unit.isParametrized() )
    {
      fHasComplexFormat = true;
    }
    
    ruleList.add(unit);
  }
    
  public boolean hasComplexFormat()
  {
    return fHasComplexFormat;
  }
  
  public boolean hasQueryParams()
  {
    return fHasQueryParams;
  }
  
  public boolean isMatch( URLComponents urlComponents )
  {
    if( fMatchesAll)
    {
      return true;
    }
    // The null-path check comes after the match-all test, so a * rule accepts a URL that has no
    // path.
    if( urlComponents.m_partPath == null || fPattern == null)
      {
        return false;
      }
    return URLMatch.isMatch( urlComponents.m_partPath , urlComponents.m_params, fPattern );
  }

  public String format( URLComponents urlComponents , ArrayList<String> fFrontendUrlResourcesList)  
  {  
    // The resource check runs before the format units, so a listed extension replaces the whole
    // formatted result.
    boolean isResource = checkResourcesList( urlComponents.m_partPath, fFrontendUrlResourcesList);
    if(isResource)
    {
        return "Resources";
    }

    StringBuilder result = new StringBuilder();
    FormatUnit currElem;
    String formattedPath;
    ListIterator iter = fFormatUnits.listIterator();
    
    while(iter.hasNext())
      {
        currElem = (FormatUnit) iter.next();
        result.append( currElem.format( urlComponents ) );
      }
    
    // if after applying the rule the length is zero, make it just a slash
    formattedPath = result.toString();
    if(formattedPath.length() == 0)
      {
        formattedPath = "/";
      }
    return formattedPath;
  }
  
  private boolean checkResourcesList(String urlPath, ArrayList<String> fFrontendUrlResourcesList)
  {
    if( urlPath == null )
    {
        return false;
    }
    // The extension is everything after the last dot in the path, e.g. /img/logo.png gives png; a
    // null list never matches.
    int fileExtnIndex = urlPath.lastIndexOf(".");
    int len = urlPath.length();
    
    if( (fileExtnIndex != -1) && fileExtnIndex < len )
    {
        String fileExtn = urlPath.substring(fileExtnIndex+1, urlPath.length() );
        if( fFrontendUrlResourcesList != null && fFrontendUrlResourcesList.contains(fileExtn) )
        {
                return true;
        }
    }
    return false;
  }
  
  public String toString()
  {
    StringBuilder result = new StringBuilder("URLGroupRule(m_pattern: ");
    
    result.append(fPattern);
    result.append(" m_formatUnits: ");
    ListIterator iter = fFormatUnits.listIterator();
    while(iter.hasNext())
    {
      result.append(iter.next().toString());
    }
    result.append(")");
    return result.toString();
  }
  public boolean isMatchesAll() {
    return fMatchesAll;
  }
  
  public String getCharEncoding()
  {
    return fCharEncoding;
  }
  
}
