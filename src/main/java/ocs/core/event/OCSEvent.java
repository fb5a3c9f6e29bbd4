package ocs.core.event;

/**
 * Base class of all events that the OCS client hands to its {@link OCSEventListener}
 */
public abstract class OCSEvent
{
}
