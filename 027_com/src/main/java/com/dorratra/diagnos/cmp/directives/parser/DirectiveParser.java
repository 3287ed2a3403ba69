/*
 * Turns one line of directive text into an IDirective. It splits the line into tokens, takes the
 * first token as the keyword and the rest as string arguments, and hands both to the
 * ISingleDirectiveParser registered for that keyword. A static initializer fills a
 * case-insensitive keyword table once, when the class loads, and a keyword missing from that table
 * goes to a catch-all parser. Tokenizing uses a StreamTokenizer set up so that most printable
 * characters belong to words, quotes group text that contains spaces, and '#' starts a comment.
 * Errors from tokenizing or from the chosen parser are rethrown as a DGParserException carrying a
 * syntax-error message, optional help text and, when known, the source file and line.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.LocalizedMessage;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DirectiveParser
{
    /**
     * English text of the unsupported-character error; getToken appends the offending character
     * and pairs the result with a localizable key for the same message.
     */
    private static final String kUnsupportedCharacterMessage =
        "Syntax Error - Directive contains unsupported character: ";

    /**
     * Maps each keyword, lowercased, to the parser that handles it, so a parser reporting several
     * keywords has one entry per keyword. Only buildDirectivesLookup writes it, during static
     * initialization, and only getDirectiveParser reads it.
     */
    static private Map sDirectivesLookup;
    /**
     * Fallback for keywords absent from sDirectivesLookup; it is also the parser whose help text
     * is used when tokenizing fails before any lookup happens.
     */
    static private ISingleDirectiveParser sUnknownDirectiveParser;

    static
    {
        // Runs once when the class is loaded, so the table is complete before the first call to
        // parse; every lookup depends on it being filled.
        DirectiveParser.buildDirectivesLookup();
    }

    ////////////////////////////////////////////////////////////

    private DirectiveParser()
    {
        // Make this an illegal operation to construct
    }

    /**
     * Creates both static fields from scratch. The order of registration below matters only when
     * two parsers share a keyword, because the later put replaces the earlier entry.
     */
    static private void buildDirectivesLookup()
    {
        // This method builds the Map that will be used to retrieve
        // the ISingleDirectiveParser object that is associated with
        // any particular directive, and does so by mapping labels to
        // ISingleDirectiveParser objects.
        //
        sDirectivesLookup = new HashMap();
        // Never passed to addDirectiveParser, so it is reached only through the null check in
        // getDirectiveParser and the initial value of parser in parse.
        sUnknownDirectiveParser = new UnknownDirectiveParser();

        addDirectiveParser(new InstrumentPointDirectiveParser());

        //  Instrument Point Substitution Directives
        //
        addDirectiveParser(new SubstituteClassDirectiveParser());
        addDirectiveParser(new InjectFieldIntoClassIfFlaggedDirectiveParser());
        addDirectiveParser(new SubstituteStaticFieldDirectiveParser());
        addDirectiveParser(new SubstituteStaticMethodDirectiveParser());

        //  Instrument Point Substitution Directives ( Trace Class )
        //
        addDirectiveParser(new InstrumentTraceClassDirectiveParser());

        //  Method Matching Directives
        //
        addDirectiveParser(new SkipClassDirectiveParser());
        addDirectiveParser(new SkipMethodForClassDirectiveParser());
        addDirectiveParser(new DoNotSkipMethodForClassDirectiveParser());
        addDirectiveParser(new SkipMethodForFlagDirectiveParser());
        addDirectiveParser(new SkipStaticMethodsForFlagDirectiveParser());
        addDirectiveParser(new SkipPackageDirectiveParser());
        addDirectiveParser(new SkipPackagePrefixDirectiveParser());
        addDirectiveParser(new SkipAssemblyDirectiveParser());
        addDirectiveParser(new SkipAssemblyPrefixDirectiveParser());
        addDirectiveParser(new SkipAssemblyPrefixForFlagDirectiveParser());
        addDirectiveParser(new SkipAssemblyForFlagDirectiveParser());
        addDirectiveParser(new SkipMatchingClassesDirectiveParser());
        addDirectiveParser(new DoNotSkipPackagePrefixDirectiveParser());
        addDirectiveParser(new DoNotSkipPackagePrefixForFlagDirectiveParser());

        //  Flag Manipulation Directives
        //
        addDirectiveParser(new SetFlagDirectiveParser());
        addDirectiveParser(new TurnOnFlagDirectiveParser());
        addDirectiveParser(new TurnOffFlagDirectiveParser());
        addDirectiveParser(new MarkFlagNotToggledDirectiveParser());

        //  Class Matching Directives
        //
        addDirectiveParser(new IdentifyExactClassDirectiveParser());
        addDirectiveParser(new IdentifyInheritedClassDirectiveParser());
        addDirectiveParser(new IdentifyDeepInheritedClassDirectiveParser());
        addDirectiveParser(new IdentifyMatchingClassesDirectiveParser());
        addDirectiveParser(new IdentifyCorbaClassDirectiveParser());
        addDirectiveParser(new IdentifyFlagDirectiveParser());
        addDirectiveParser(new IdentifyAllClassesDirectiveParser());
        addDirectiveParser(new IdentifyTwoFlagUnionAsAggregateFlagDirectiveParser());
        addDirectiveParser(new IdentifyTwoFlagIntersectionAsAggregateFlagDirectiveParser());
        addDirectiveParser(new IdentifyTwoFlagXorAsAggregateFlagDirectiveParser());

        //  Annotation Matching Directives
        //
        addDirectiveParser(new IdentifyAnnotatedClassDirectiveParser());
        addDirectiveParser(new IdentifyInheritedAnnotatedClassDirectiveParser());
        addDirectiveParser(new IdentifyDeepInheritedAnnotatedClassDirectiveParser());

        //  Conditional Instrumentation Point Substitution Directives
        //
        addDirectiveParser(new SubstituteClassIfFlaggedDirectiveParser());
        addDirectiveParser(new SubstituteStaticFieldIfFlaggedDirectiveParser());
        addDirectiveParser(new SubstituteStaticMethodIfFlaggedDirectiveParser());

        //  Tracer Directives
        //
        addDirectiveParser(new SetTracerClassMappingDirectiveParser());
        addDirectiveParser(new SetTracerOrderingDirectiveParser());
        addDirectiveParser(new SetTracerParameterDirectiveParser());

        //  State Monitoring Directives
        //
        addDirectiveParser(new SubstituteResultIfFlaggedDirectiveParser());
        addDirectiveParser(new SubstituteResultByNamedProxyIfFlaggedDirectiveParser());
        addDirectiveParser(new SubstituteParamByNamedProxyIfFlaggedDirectiveParser());
        addDirectiveParser(new NoticeConstructorCompletionIfFlaggedDirectiveParser());
        addDirectiveParser(new NoticeObjectCreationIfFlaggedDirectiveParser());
        addDirectiveParser(new NoticeFieldAssignmentIfFlaggedDirectiveParser());
        addDirectiveParser(new NoticeScopedObjectCreationIfFlaggedDirectiveParser());
        addDirectiveParser(new NoticeScopedFieldAssignmentIfFlaggedDirectiveParser());
        addDirectiveParser(new InsertOnSocketIODirectiveParser());
        addDirectiveParser(new SubscribeToClassIfFlaggedDirectiveParser());
        addDirectiveParser(new SubscribeToOneMethodIfFlaggedDirectiveParser());

        //  Flag Dependent Method Matching Directives
        //
        addDirectiveParser(new SkipAnnotatedForFlagDirectiveParser());
        addDirectiveParser(new SkipIfInheritedForFlagDirectiveParser());
        addDirectiveParser(new SkipClassForFlagDirectiveParser());
        addDirectiveParser(new SkipPackageForFlagDirectiveParser());
        addDirectiveParser(new SkipPackagePrefixForFlagDirectiveParser());
        addDirectiveParser(new SkipNamespacePrefixForFlagDirectiveParser());
        addDirectiveParser(new SkipMatchingClassesForFlagDirectiveParser());
        addDirectiveParser(new SkipMatchingMethodsForFlagDirectiveParser());

        //  Trace Directives
        //
        addDirectiveParser(new InstrumentBootstrapClassDirectiveParser());
        addDirectiveParser(new TraceAllMethodsExactClassDirectiveParser());
        addDirectiveParser(new TraceAllMethodsIfInheritsDirectiveParser());
        addDirectiveParser(new TraceAllMethodsIfCorbaDirectiveParser());
        addDirectiveParser(new TraceAllMethodsIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceAllComplexMethodsIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceAllComplexMethodsWithThresholdIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceComplexMethodsIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceComplexMethodsWithParametersIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceComplexMethodsWithThresholdIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceRemoteMethodsExactClassDirectiveParser());
        addDirectiveParser(new TraceRemoteMethodsIfInheritsDirectiveParser());
        addDirectiveParser(new TraceRemoteMethodsIfCorbaDirectiveParser());
        addDirectiveParser(new TraceRemoteMethodsIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceOneMethodExactClassDirectiveParser());
        addDirectiveParser(new TraceOneMethodExactClassLabeledDirectiveParser());
        addDirectiveParser(new ConditionallyTraceOneMethodExactClassLabeledDirectiveParser());
        addDirectiveParser(new TraceOneMethodIfInheritsLabeledDirectiveParser());
        addDirectiveParser(new ConditionallyTraceOneMethodIfInheritsLabeledDirectiveParser());
        addDirectiveParser(new TraceOneMethodIfInheritsDirectiveParser());
        addDirectiveParser(new TraceOneMethodIfCorbaDirectiveParser());
        addDirectiveParser(new TraceOneMethodIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceOneMethodWithParametersExactClassDirectiveParser());
        addDirectiveParser(new TraceOneMethodWithParametersIfInheritsDirectiveParser());
        addDirectiveParser(new TraceOneMethodWithParametersIfCorbaDirectiveParser());
        addDirectiveParser(new TraceOneMethodWithParametersIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceAllMethodsWithThresholdIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceAllMethodsWithThresholdExactClassDirectiveParser());
        addDirectiveParser(new TraceOneMethodWithThresholdIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceOneMethodWithThresholdExactClassDirectiveParser());
        addDirectiveParser(new TraceAnnotatedMethodsIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceAnnotatedMethodsWithParametersIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceAllMethodsWithParametersIfFlaggedDirectiveParser());
        addDirectiveParser(new TraceMatchingMethodsIfFlaggedDirectiveParser());

        //  Dynamic Instrumentation Directives
        //
        addDirectiveParser(new SkipDynamicInstrumentationClassDirectiveParser());
        addDirectiveParser(new SkipDynamicInstrumentationPackageDirectiveParser());
        addDirectiveParser(new SkipDynamicInstrumentationPackagePrefixDirectiveParser());
        addDirectiveParser(new SkipDynamicInstrumentationAssemblyDirectiveParser());
        addDirectiveParser(new SkipDynamicInstrumentationAssemblyPrefixDirectiveParser());

        //  Intelligent Instrumentation Directives
        //
        addDirectiveParser(new SkipIntelligentInstrumentationPackagePrefixDirectiveParser());
        addDirectiveParser(new IncludeIntelligentInstrumentationPackagePrefixDirectiveParser());
    }

    /**
     * Registers a parser under every keyword it reports. Keywords are lowercased here and again in
     * getDirectiveParser, which makes lookup case-insensitive: a reported keyword such as
     * 'IdentifyCorbaAs:' is stored as 'identifycorbaas:' and is found again from
     * 'IDENTIFYCORBAAS:' written in a directive.
     */
    static private void addDirectiveParser(
        ISingleDirectiveParser directiveParser )
    {
        String[] keywords =
            directiveParser.ISingleDirectiveParser_getDirectiveKeywords();

        // The loop below reads keywords.length, so a null array would fail there.
        Assertion.wilyAssert( keywords != null );

        // A parser reporting several keywords gets one entry per keyword, all pointing to the same
        // instance.
        for ( int i = 0; i < keywords.length; i++ )
        {
            String keyword = keywords[ i ].toLowerCase();

            Assertion.wilyAssert( keyword != null );

            // put replaces any parser already stored under the same lowercased keyword, so when
            // two parsers claim one keyword only the later registration is kept.
            sDirectivesLookup.put( keyword, directiveParser );
        }
    }

    /**
     * Finds the parser for a keyword as written in the directive, lowercasing it to match the
     * table. It never returns null: an unknown keyword yields sUnknownDirectiveParser, which then
     * decides how to report it. keyword must be non-null, which parse ensures by returning early
     * on a null keyword.
     */
    static private ISingleDirectiveParser getDirectiveParser(
        String keyword )
    {
        ISingleDirectiveParser result =
            ( ISingleDirectiveParser )
                sDirectivesLookup.get( keyword.toLowerCase() );

        if ( result == null )
        {
            result = sUnknownDirectiveParser;
        }

        return result;
    }

    /**
     * Form for text with no known origin: it passes a null file and line -1, so error messages
     * carry no location prefix.
     */
    static public IDirective parse(
        ICompilerPersonality personality,
        String sourceDirective )
      throws DGParserException, IOException
    {
        return( DirectiveParser.parse(
            personality,
            sourceDirective,
            null,
            -1 ) );
    }

    /**
     * Parses one directive line. It returns null when the line holds no token, for example an
     * empty line, one with only spaces, or one that is only a '#' comment. Otherwise
     * 'IdentifyCorbaAs: MyFlag' gives keyword 'IdentifyCorbaAs:' and args ['MyFlag']. Because ':'
     * is a word character, whitespace must separate the keyword from its first argument:
     * 'IdentifyCorbaAs:MyFlag' becomes one keyword token with no arguments.
     */
    static public IDirective parse(
        ICompilerPersonality personality,
        String sourceDirective,
        String sourceFile,
        int lineNumber )
      throws DGParserException, IOException
    {
        // Starts as the catch-all parser so the catch blocks always have a non-null parser for
        // help text, even when tokenizing throws before the real lookup.
        ISingleDirectiveParser parser =
            sUnknownDirectiveParser;

        // Stays null if reading the first token throws; rethrowWrappedException then passes null
        // to the help lookup.
        String keyword = null;

        try
        {

            StreamTokenizer tokenizer =
                DirectiveParser.getTokenizer( sourceDirective );

            keyword =
                DirectiveParser.getKeyword(
                    sourceDirective,
                    tokenizer );

            if ( keyword == null )
            {
                return null;
            }

            // Reads every remaining token before any parser runs, so an unsupported character
            // anywhere on the line fails before lookup, and the help then comes from the catch-all
            // parser.
            String args[] =
                DirectiveParser.getArguments(
                    sourceDirective,
                    tokenizer );

            parser =
                DirectiveParser.getDirectiveParser(
                    keyword );

            // The compiler personality supplies the schema policy that the chosen parser uses to
            // turn argument strings into class and method names.
            return parser.ISingleDirectiveParser_parseDirective(
                personality.getClassSchemaPolicy(),
                keyword,
                args,
                sourceFile,
                lineNumber );
        }
        catch ( ClassFileException cfe )
        {
            // All three exception types are wrapped the same way; IOException is not caught here
            // and reaches the caller unchanged.
            DirectiveParser.rethrowWrappedException(
                cfe,
                parser,
                keyword,
                sourceFile,
                lineNumber );
        }
        catch ( DGParserException dgpe )
        {
            DirectiveParser.rethrowWrappedException(
                dgpe,
                parser,
                keyword,
                sourceFile,
                lineNumber );
        }
        catch ( InvalidDirectiveException ide )
        {
            DirectiveParser.rethrowWrappedException(
                ide,
                parser,
                keyword,
                sourceFile,
                lineNumber );
        }

        // Present for the compiler: every catch above calls rethrowWrappedException, which ends by
        // throwing.
        return null;
    }

    /**
     * Creates a fresh reader and tokenizer for each directive, so no tokenizer position carries
     * over between calls.
     */
    static private StreamTokenizer getTokenizer(
        String sourceDirective )
    {
        StringReader reader =
            new StringReader( sourceDirective );

        StreamTokenizer tokenizer =
            new StreamTokenizer( reader );

        DirectiveParser.initializeStream(
            tokenizer );

        return tokenizer;
    }

    /**
     * The keyword is simply the first token; null means the line had none.
     */
    static private String getKeyword(
        String sourceDirective,
        StreamTokenizer tokenizer )
      throws DGParserException, IOException
    {
        String keyword =
            DirectiveParser.getToken( tokenizer );

        return keyword;
    }

    /**
     * Collects tokens in the order written until getToken reports the end of the string. A keyword
     * alone gives a zero-length array, and the argument count is not checked here.
     */
    static private String[] getArguments(
        String directive,
        StreamTokenizer tokenizer )
      throws DGParserException, IOException
    {
        Vector results =
            new Vector();

        String argument = null;
        while ( ( argument =
            DirectiveParser.getToken( tokenizer ) ) != null )
        {
            results.addElement( argument );
        }

        String arguments[] = new String[ results.size() ];
        results.copyInto( arguments );

        return arguments;
    }

    /**
     * Returns the next token's text, or null at the end of input. Words and quoted strings both
     * come back through sval, and quotes are stripped, so "a b" yields the single argument a b.
     * Digits are word characters and resetSyntax turns number parsing off, so 250 arrives as the
     * string "250", never as a number token.
     */
    static private String getToken(
        StreamTokenizer tokenizer )
      throws DGParserException, IOException
    {
        int tokenType =
            tokenizer.nextToken();

        if ( tokenType == StreamTokenizer.TT_WORD ||
            tokenType == '"' || tokenType == '\'')
        {
            return tokenizer.sval;
        }
        else if ( tokenType == StreamTokenizer.TT_EOL ||
            tokenType == StreamTokenizer.TT_EOF )
        {
            // TT_EOL is reported only when eolIsSignificant is on, which initializeStream never
            // sets, so in practice only TT_EOF ends the token stream.
            return null;
        }


        // Any other token type is a character with no configured role, such as '@', '?' or '%';
        // its code is turned back into a one-character string for the message.
        String value =
            String.valueOf( (char) tokenType );

        // Thrown as a DGParserException so parse wraps it like any other parsing error, adding the
        // location and help.
        throw new DGParserException(
                kUnsupportedCharacterMessage + value,
                new FormattedLocalizableMessage(
                    "Diagnos_Exception_Parsing_Unsupported_Character_Message",
                    value,
                    false ));
    }

    /**
     * Defines which characters make up tokens. resetSyntax first makes every character ordinary,
     * so any character not given a role below triggers the unsupported-character error in
     * getToken.
     */
    static private void initializeStream(
        StreamTokenizer tokenizer )
    {
        tokenizer.resetSyntax();
        tokenizer.wordChars( 'a', 'z' );
        tokenizer.wordChars( 'A', 'Z' );
        // Characters 160 through 255 also count as letters, so accented Latin-1 names stay inside
        // one word.
        tokenizer.wordChars( 160, 0xFF );
        // Control characters and the space (codes 0 through 32) separate tokens, and tabs and line
        // breaks are among them.
        tokenizer.whitespaceChars( 0, ' ' );
        // Text between matching double or single quotes becomes one token, which lets an argument
        // contain spaces or otherwise unsupported characters; StreamTokenizer ends an unterminated
        // quote at the end of the line.
        tokenizer.quoteChar( '"' );
        tokenizer.quoteChar( '\'' );
        // Everything from '#' to the end of the line is skipped unless the '#' is inside quotes;
        // 'a#b' reads as 'a' because '#' also ends the word.
        tokenizer.commentChar( '#' );
        // Path, package and name punctuation are word characters, so tokens like java.lang.String,
        // a/b/C or a\b stay whole.
        tokenizer.wordChars( '/', '/' );
        tokenizer.wordChars( '\\', '\\' );
        tokenizer.wordChars( '.', '.' );
        tokenizer.wordChars( ':', ':' );
        tokenizer.wordChars( '_', '_' );
        tokenizer.wordChars( '-', '-' );
        tokenizer.wordChars( '0', '9' );
        // This range covers '<', '=' and '>', which keeps names such as <init> in one word.
        tokenizer.wordChars( '<', '>' );
        tokenizer.wordChars( '$', '$' );
        tokenizer.wordChars( '+', '+' );
        tokenizer.wordChars( '`', '`' );
        // Parentheses, brackets, braces, semicolons and commas are word characters as well, so a
        // method descriptor or a comma-separated list written without spaces is read as a single
        // argument.
        tokenizer.wordChars( '(', '(' );
        tokenizer.wordChars( ')', ')' );
        tokenizer.wordChars( '/', '/' );
        tokenizer.wordChars( ';', ';' );
        tokenizer.wordChars( '[', '[' );
        tokenizer.wordChars( ']', ']' );
        tokenizer.wordChars( ',', ',' );
        tokenizer.wordChars( '!', '!' );
        tokenizer.wordChars( '&', '&' );
        tokenizer.wordChars( '*', '*' );
        tokenizer.wordChars( '{', '{' );
        tokenizer.wordChars( '}', '}' );
        tokenizer.wordChars( '|', '|' );
    }

    static private void rethrowWrappedException(
        ALocalizableException e,
        ISingleDirectiveParser parser,
        String keyword,
        String sourceFile,
        int lineNumber )
      throws DGParserException
    {
        String message = "Syntax Error: " + e.getMessage() + ".";

        ILocalizableMessage localizableMessage = null;

        // The parser here is the one chosen in parse, or the catch-all parser when the failure
        // came before lookup; in that case the keyword passed for help may be null.
        if ( parser.ISingleDirectiveParser_hasHelpMessage() )
        {
            localizableMessage =
                new FormattedLocalizableMessage(
                    "Diagnos_Exception_Parsing_Syntax_Error_With_Help_" +
                        "Wrapper",
                    e.ILocalizableException_getLocalizableMessage(),
                    parser.ISingleDirectiveParser_getHelpMessage( keyword ));
        }
        else
        {
            localizableMessage =
                new FormattedLocalizableMessage(
                    "Diagnos_Exception_Parsing_Syntax_Error_Wrapper",
                    e.ILocalizableException_getLocalizableMessage());
        }

        // Location is added only when a file is known, so the single-argument parse never shows a
        // line of -1.
        if ( sourceFile != null )
        {
            message = "(" + sourceFile + ":" + lineNumber + ") " +
                message;

            // Wraps the message built so far, so the location is the outermost layer, around the
            // syntax error and any help.
            localizableMessage =
                new FormattedLocalizableMessage(
                    "Diagnos_Exception_Parsing_Location_Specific_Wrapper",
                    new LocalizedMessage( sourceFile ),
                    new LocalizedMessage( String.valueOf( lineNumber ) ),
                    localizableMessage );
        }

        throw new DGParserException(
            message,
            e,
            localizableMessage );
    }
}
