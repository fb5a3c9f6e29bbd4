package ocs.core;

import org.apache.http.HttpException;

/**
 * Exception thrown when form based authentication is required.
 *
 */
public class FormAuthException extends HttpException
{
   /**
    * True when the request may be sent again after this authentication attempt.
    */
   private boolean retry;
   
   public FormAuthException(boolean retry)
   {
      this.retry = retry;
   }

   public boolean canRetry()
   {
      return retry;
   }
}
