/*
 * Event that pairs a conversation with the single message just added to it, and returns both
 * through getters.
 */
package ocs.core.event;

import ocs.core.Conversation;

/**
 * A message has been added to a conversation
 */
public class MessageEvent extends ConversationEvent
{
    private Conversation.Message message;

    public MessageEvent(Conversation conversation, Conversation.Message message)
    {
        super(conversation);
        this.message = message;
    }

    public Conversation.Message getMessage()
    {
        return message;
    }
}
