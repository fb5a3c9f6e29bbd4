package ocs.core.event;

/**
 * Receives the events of an OCS client
 * @see ocs.core.OCS#setListener(OCSEventListener)
 */
public interface OCSEventListener
{
    public void onEvent(OCSEvent e);
}
