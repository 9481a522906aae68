/*
 * Holds an operation's outcome as a success flag, an error or success message, and an optional
 * skipped marker. setError and setSuccess flip the flag, and toString prints whichever message
 * matches it.
 */
package com.ibm.dba.swat.cp4ba.tools.result;

public abstract class AbstractBaseResult {
  protected boolean success = true;
  /**
   * Stays null until setSkipped is called. In that case isSkipped reports false and toString
   * leaves out the skipped part.
   */
  protected Boolean skipped;
  protected String errorMessage;
  protected String successMessage;

  public AbstractBaseResult() {
    ;
  }

  public AbstractBaseResult(String errorMessage) {
    setError(errorMessage);
  }

  public void setError(String errorMessage) {
    success = false;
    this.errorMessage = errorMessage;
  }

  public void setSuccess(String successMessage) {
    success = true;
    this.successMessage = successMessage;
  }

  public void setSkipped(boolean skipped) {
    this.skipped = skipped;
  }

  public boolean isSucess() {
    return success;
  }

  public boolean isFailure() {
    return !success;
  }

  public boolean isSkipped() {
    return skipped != null ? skipped.booleanValue() : false;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getSuccessMessage() {
    return successMessage;
  }

  @Override
  public String toString() {
    // Example: after setError("x") with skipped never set, this returns isSuccess 'false', Error
    // 'x'. The success message is shown only when the flag is true.
    return new StringBuilder("isSuccess '").append(isSucess()).append("'")
        .append(skipped != null ? new StringBuilder(", isSkipped '").append(skipped).append("'").toString() : "")
        .append(!isSucess() ? new StringBuilder(", Error '").append(errorMessage).append("'").toString()
            : successMessage != null ? new StringBuilder(", Message '").append(successMessage).append("'").toString()
                : "")
        .toString();
  }
}
