package com.ibm.dba.swat.cp4ba.deployment.util.content.ce;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains the result of a api call (event, action).
 */
public abstract class AbstractResult {

   protected boolean success = true;
   protected String errorMessage;
   protected List<String> messages = new ArrayList<String>();

   public AbstractResult () {
      super();
   }

   /**
    * Marks this result as an error message.
    * 
    * @param errorMessage
    */
   public void setError (String errorMessage) {
      this.success = false;
      this.errorMessage = errorMessage;
   }
   
   /**
    * returns if the result was a sucessfull result.
    * 
    * @return
    */
   public boolean isSucess () {
      return this.success;
   }
   
   /**
    * 
    * @return return if this result is an error result.
    */
   public boolean isFailure () {
      return !this.success;
   }
   
   /**
    * 
    * @return The error message string.
    */
   public String getErrorMessage () {
      return this.errorMessage;
   }
   
   /**
    * Add a configuration message to this result.
    * 
    * @param msg
    */
   public void addMsg (String msg) {
      this.messages.add(msg);
   }
   
   /**
    * @return A list of all the messages for this result.
    */
   public List<String> getMessages () {
      return this.messages;
   }
}
