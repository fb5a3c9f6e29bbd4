package ocs.core.event;

import ocs.core.Conversation;

/**
 * A conversation has changed: its state, participants or messages
 */
public class ConversationEvent extends OCSEvent
{
    private Conversation conversation;

    public ConversationEvent(Conversation conversation)
    {
        this.conversation = conversation;
    }

    public Conversation getConversation()
    {
        return conversation;
    }
}
