package ocs.core.event;

import ocs.core.Conversation;

/**
 * A conversation has been started, by this user or by an invitation
 */
public class ConversationStartedEvent extends ConversationEvent
{
    public ConversationStartedEvent(Conversation conversation)
    {
        super(conversation);
    }
}
