package com.dorratra.introscope.agent.arf;

/**
 * The outcome of processing one ARF message: a status code (1 success, 0 failure, 999 a function
 * return whose start is unknown), the message's operation, and an optional response (the text sent
 * back, or the unmatched sequence id) or error message.
 */
public class ArfMessageStatus {

   public static final int kFailed = 0;
   public static final int kSuccess = 1;

   /**
    * Shared results without operation, response or error; never change them.
    */
   public static final ArfMessageStatus MSG_SUCCESS = new ArfMessageStatus(kSuccess);
   public static final ArfMessageStatus MSG_FAILED = new ArfMessageStatus(kFailed);

   private final int fStatus;
   private String fOperation;
   private String fResponse;
   private String fErrorMessage;

   public ArfMessageStatus(int status) {
      fStatus = status;
   }

   public ArfMessageStatus(int status, String operation) {
      fStatus = status;
      fOperation = operation;
   }

   public int getStatus() {
      return fStatus;
   }

   public String getOperation() {
      return fOperation;
   }

   public void setOperation(String operation) {
      fOperation = operation;
   }

   public String getResponse() {
      return fResponse;
   }

   public void setResponse(String response) {
      fResponse = response;
   }

   public String getErrorMessage() {
      return fErrorMessage;
   }

   public void setErrorMessage(String errorMessage) {
      fErrorMessage = errorMessage;
   }

   public String toString() {
      return "ArfMessageStatus [status=" + fStatus + ", op=" + fOperation + ", response=" + fResponse + ", error="
            + fErrorMessage + "]";
   }
}
