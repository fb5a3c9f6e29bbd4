/*
 * Receives the trace text and exceptions that OCS.setProfiler hands to the request dispatcher.
 */
package ocs.core;

public interface OCSProfiler 
{
    public boolean isLogging();
    public void log(String s);
    public void log(Throwable e);
}
