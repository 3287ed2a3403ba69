/*
 * Scores a method's bytecode for automatic instrumentation with a lexer and parser that share one
 * decision-parameter map, whose METHOD_SCORE scorer accumulates the score. getMethodScore
 * reinitializes both on the given code and parses it. passesInstrumentationCriterion reads the
 * decision the parser already holds, so it reflects the method most recently parsed.
 */
package com.dorratra.introscope.probebuilder.intelligent.instrumentation;

import com.dorratra.diagnos.personality.java.classfile.attributes.DGCode;
import com.dorratra.introscope.probebuilder.instrumentation.IInstrumentationDecider;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.parser.ByteCodeParser;
import com.dorratra.introscope.probebuilder.intelligent.instrumentation.parser.IParser;
import com.dorratra.introscope.probebuilder.lexer.ByteCodeLexer;
import com.dorratra.introscope.probebuilder.scoring.MethodScorer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;
import java.util.Map;

public class IntelligentInstrumentationDecider implements IInstrumentationDecider {
    private IModuleFeedbackChannel fLog = IntelligentInstrumentationConfig.INSTANCE.getModuleFeedbackChannel();  
    
    /** ByteCode Lexer object to tokenize the ByteCodeStreams */ 
    private ByteCodeLexer fLexer;
    
    private IParser fParser;
    protected Map<String, Object> fDecisionParameters;
    private Module fModule = IntelligentInstrumentationConfig.INSTANCE.getIntelligentInstrumentationModule();
    
    /**
     * The map is built before the lexer and parser so both receive the same instance, with both
     * decision flags starting false.
     */
    public IntelligentInstrumentationDecider() {
      //Initialize the auto instrumentation lexer and parser
      fDecisionParameters = new HashMap<String, Object>();
      MethodScorer scorer = new MethodScorer();
      fDecisionParameters.put("METHOD_SCORE", scorer);
      fDecisionParameters.put("DECISION_MADE", Boolean.FALSE);
      fDecisionParameters.put("INSTRUMENTATION_DECISION", Boolean.FALSE);

      
      fLexer = new ByteCodeLexer(fDecisionParameters);
      fParser = new ByteCodeParser(fLexer);
      fParser.setDecisionParameters(fDecisionParameters);
    }
    
    /**
     * The lexer is reinitialized first because the parser is reinitialized from it; a parse
     * failure is only logged at debug, and the scorer's current score is returned anyway.
     */
    public int getMethodScore(DGCode dgCode) {        
        fLexer.reinit(dgCode);
        fParser.reinit(fLexer);            
        try {
          fParser.start();
        } catch (Exception e) {
          if (fLog.isDebugEnabled()) {
            fLog.debug(fModule, fLexer.getMethodArtifacts(), e);
          }
        }       
        return ((MethodScorer)(fDecisionParameters.get("METHOD_SCORE"))).getCurrentScore();
      }
      
      /**
       * This method checks to see if a method passes automatic instrumentation criterion.
       * Returns TRUE if a method passes the automatic instrumentation criterion, else FALSE
       * @param dgCode
       * @return whether the method passes the criterion
       */
      public boolean passesInstrumentationCriterion(DGCode dgCode) {        
           dgCode.getCodeBytes();
           
        // log method decision artifacts if trace is enabled  
        logMethodDecisionArtifacts(dgCode); 
                                  
        // No parsing happens here; the decision comes from the parser's last run.
        return fParser.passesInstrumentationCriterion();                                                
      }   
      
      /**
       * Strictly greater than the limit: with a maximum of 2000, a 2000-byte method is not large
       * and a 2001-byte one is.
       */
      private boolean isLargeMethod(byte[] methodByteCode) {
        int maxMethodSizeValue = IntelligentInstrumentationConfig.INSTANCE.getMaxMethodSize();
        if ((methodByteCode.length ) > maxMethodSizeValue) {                               
          return true;
        }
        return false;
      }
      
      
      private void logMethodDecisionArtifacts (DGCode fDgCode) {  
        // Returning early skips the score lookup and name building unless trace logging is on for
        // this module.
        if (! fLog.isTraceEnabled(fModule)) {
          return;
        }
        
        int methodScore = ((MethodScorer)(fDecisionParameters.get("METHOD_SCORE"))).getCurrentScore();
        String methodName = getMethodName(fDgCode);   
      
        fLog.trace(fModule, "Token stream for: " + methodName + fLexer.getTokenStream());             
        fLog.trace(fModule, "Method Score for: " + methodName + methodScore);
        
      }
    
      private String getMethodName(DGCode dgCode) {
        // Builds the name-and-signature string followed by the package-qualified class name in
        // brackets.
        String methodName = dgCode.getMethod().getMethodName().getNameAndSignatureString() +
                            "[ " + dgCode.getMethod().getDGClass().getClassName().getPackageAndNameString() + " ]" ;
        return methodName;
      }
      /**
	 * @return the fDecisionParameters
	 */
	public Map<String, Object> getDecisionParameters() {
		// Returns the map shared with the lexer and parser, not a copy.
		return fDecisionParameters;
	}

}
