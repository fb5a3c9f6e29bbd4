/*
 * Event that carries a conversation which has ended, using its parent's accessor.
 */
package ocs.core.event;

import ocs.core.Conversation;

/**
 * A conversation has ended
 */
public class ConversationTerminatedEvent extends ConversationEvent
{
    public ConversationTerminatedEvent(Conversation conversation)
    {
        super(conversation);
    }
}
