package ocs.core.event;

import ocs.core.OCS;

/**
 * The client is idle until its next poll; the timeout is how long the server keeps the session without one
 */
public class IdleEvent extends OCSEvent
{
    private int timeout;

    public IdleEvent(OCS ocs, int timeout)
    {
        this.timeout = timeout;
    }

    public int getTimeout()
    {
        return timeout;
    }
}
