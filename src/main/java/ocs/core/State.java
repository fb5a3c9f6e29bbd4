package ocs.core;

/**
 * Online state of the OCS object
 * @see OCS#getState()
 * @see ocs.core.event.StateChangedEvent#getNewState()
 * @see ocs.core.event.OCSEventListener
 */
public enum State
{
    /**
     * OCS is not currently connected to the OCS server, but may or may not be logging in
     */
    Offline,
    /**
     * The OCS object is currently carrying out the login procedure
     * @see OCS#login
     */
    LoggingIn,
    /**
     * The OCS object is currently sending unsubscription and logout messages
     * @see OCS#logout
     */
    LoggingOff,
    /**
     * The OCS object is currently connected to the OCS server
     */
    Online;
}
