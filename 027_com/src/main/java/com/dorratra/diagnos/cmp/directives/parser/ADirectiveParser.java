package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

/** 
 * Parses a directive.  This is an abstract implementation that helps any parser of directives and subclasses
 * factor out duplicated code or reuse functionality.
 */
public abstract class ADirectiveParser implements ISingleDirectiveParser {

    private static final String kWrongNumberOfArgumentsMessage = "Directive has the wrong number of arguments";
    
    /**
     * All implementations of this interface must be able to tell how many 
     * arguments they expect.
     * 
     * @return The number of expected arguments that is used for validation of the provided String[]
     * to the parseDirective method.
     */
    public abstract int getArgumentCount();

    /**
     * Controls whether this parser has a help message
     * (if false, the parser is considered internal and not documented)
     */
    protected boolean hasHelpMessage() {
        return true;
    }

    /**
     * Report some really minimal help message for this directive parser.
     * 
     * @param directiveType The keyword of the directive.
     * @return a user message describing the syntax of the directive handled by this parser.
     */
    public abstract ILocalizableMessage getHelpMessage(String directiveType);
    
    /**
     * When called through ISingleDirectiveParser_parseDirective, the arguments have already passed
     * doSimpleValidation, so fixed-syntax parsers may index up to getArgumentCount() - 1 without
     * their own bounds checks.
     */
    public abstract IDirective parseDirective(IClassSchemaPolicy schemaPolicy, String directiveName, String[] arguments, String filename, int lineNum) throws ClassFileException, DGParserException, InvalidDirectiveException;

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean ISingleDirectiveParser_hasHelpMessage() {
        // These interface methods are final so subclasses customise behaviour only through the
        // protected and abstract hooks.
        return this.hasHelpMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ILocalizableMessage ISingleDirectiveParser_getHelpMessage(String directiveName) {
        return this.getHelpMessage(directiveName);        
    }

    
    /**
     * {@inheritDoc}
     */
    public IDirective ISingleDirectiveParser_parseDirective (IClassSchemaPolicy schemaPolicy, String directiveName, String[] arguments, String filename, int lineNum) 
        throws ClassFileException, DGParserException, InvalidDirectiveException 
    {
        // Validation must run before parseDirective, because subclasses read arguments by fixed
        // index and rely on the length already being checked.
        this.doSimpleValidation(directiveName, arguments);
        
        IDirective directive = ADirectiveParser.this.parseDirective(schemaPolicy, directiveName, arguments, filename, lineNum);
        
        return directive;
    }
    
    /**
     * Override to return false for variable-length syntax. The argument count is then never
     * checked, and parseDirective must check arguments.length itself.
     */
    protected boolean hasFixedSyntax() {
        return true;
    }

    /** 
     * Determine if the directive name and arguments are as expected.
     * 
     * @param directiveName The name of the directive.
     * @param arguments The arguments of the directive.
     * @throws DGParserException If the default behaviour is violated. 
     */
    private void doSimpleValidation(String directiveName, String[] arguments) throws DGParserException {
        if (hasFixedSyntax()) {
            // arguments must not be null here, or this throws NullPointerException.
            int numArguments = arguments.length;
            final int expectedArguments = this.getArgumentCount();
            if (numArguments != expectedArguments) {
                // For example, with 7 arguments where 8 are expected: "Directive has the wrong
                // number of arguments (found 7, expected 8)".
                String message = kWrongNumberOfArgumentsMessage
                    + " (found "
                    + numArguments
                    + ", expected "
                    + expectedArguments
                    + ")";
                
                // The singular key is used only when exactly 1 argument is expected; zero and
                // counts above one use the plural key. Format arguments are the expected count
                // first, then the found count.
                String key = (expectedArguments == 1) ? "Diagnos_Exception_Parsing_Wrong_Number_Of_Arguments_Singular"
                                                      : "Diagnos_Exception_Parsing_Wrong_Number_Of_Arguments_Plural";
                throw new DGParserException(message, new FormattedLocalizableMessage(key, String.valueOf(expectedArguments), String.valueOf(numArguments)));
            }
        }
    }

    private static final String kIntegerValueExpected = "An integer value was expected";
    
    /**
     * Any NumberFormatException becomes a DGParserException. Empty text, surrounding spaces,
     * non-digits and values outside the int range such as "2147483648" all fail. The internal
     * message is the constant immediately followed by arg.
     */
    protected final int integerArgument(String arg) throws ClassFileException, DGParserException {
        try {
            return Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            throw new DGParserException(
                kIntegerValueExpected + arg,
                new FormattedLocalizableMessage("Diagnos_Parsing_Integer_Value_Expected_Key", arg, false));
        }
    }

    private static final String kNonNegativeIntegerValueExpected = "A non-negative integer value was expected";

    /**
     * Zero is accepted and negatives are rejected with their own key. Text that is not an integer
     * still fails with the integer key from integerArgument.
     */
    protected final int nonNegativeIntegerArgument(String arg) throws ClassFileException, DGParserException {
        int intValue = this.integerArgument(arg);
        if (intValue < 0) {
            throw new DGParserException(
                kNonNegativeIntegerValueExpected + arg,
                new FormattedLocalizableMessage(
                    "Diagnos_Parsing_Non_Negative_Integer_Value_Expected_Key",
                    arg,
                    false));
        }

        return intValue;
    }

}
