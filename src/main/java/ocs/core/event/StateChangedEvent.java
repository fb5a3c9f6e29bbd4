/*
 * Event that reports the client's new connection state together with a Reason. The Reason tells
 * whether the user caused the change or which kind of failure did.
 */
package ocs.core.event;

import ocs.core.OCS;
import ocs.core.State;

/**
 * The connection state of the OCS client has changed
 */
public class StateChangedEvent extends OCSEvent
{
    /**
     * Why the state changed
     */
    public enum Reason
    {
        /**
         * Every value except USER_INITIATED names a class of failure.
         */
        USER_INITIATED, BAD_KEYSTORE, SERVER_ERROR, PROTOCOL_ERROR, BAD_HOST_CERT, BAD_CREDENTIALS, UNKNOWN_HOST, NETWORK_ERROR, BAD_CONNECTION_PARAMETERS
    }

    private State newState;
    private Reason reason;

    public StateChangedEvent(OCS ocs, State newState, Reason reason)
    {
        this.newState = newState;
        this.reason = reason;
    }

    public State getNewState()
    {
        return newState;
    }

    public Reason getReason()
    {
        return reason;
    }
}
