/*
 * Models one chat session: its participants, a message history capped at MAX_MESSAGES, and a
 * life-cycle state that moves from new outgoing or new incoming through connecting and connected
 * to terminating or terminated. Public actions such as sendMessage, invite, setRead and terminate
 * either act locally or submit inner ConferenceRequest subclasses to the client's dispatcher.
 * Those requests write their XML element when sent and, depending on the outcome, call back into
 * setConnecting, setNew, setTerminated or addMessage. Messages typed before the session is
 * connected are remembered from firstUnsentMessage and sent together by setConnected. The message
 * and participant lists are replaced by new unmodifiable copies rather than edited in place, and
 * each change fires an event on the client.
 */
package ocs.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import ocs.core.event.ConversationEvent;
import ocs.core.event.ConversationStartedEvent;
import ocs.core.event.ConversationTerminatedEvent;
import ocs.core.event.MessageEvent;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * 会话类
 * 
 */
public class Conversation {
    // 最多保留的消息数，超过后丢弃最早的消息
    private static final int MAX_MESSAGES = 128; 
    /**
     * Serves two purposes: it throttles outgoing composing notifications in setComposing(), and it
     * is the window during which getComposingParticipants still counts a participant as typing.
     */
    public static final int COMPOSING_TIMEOUT = 5000; // 正在输入状态的超时（毫秒）

    /**
     * Shared by every instance, so each conversation gets a distinct local id starting at 1. This
     * id is separate from confId, which comes from the constructor or from setConferenceId.
     */
    private static final AtomicInteger ID = new AtomicInteger(0); // 会话ID计数器
    private final int id = ID.incrementAndGet();
    /**
     * Holds one of the six constants below. The switches in sendMessage, invite and
     * InitiateRequest.onDequeued ignore the terminating and terminated values.
     */
    private int state; // 会话状态
    /**
     * A value of -1 means there is no session; setNew and setTerminated both reset it to -1.
     */
    private int confId = -1; // 会议ID
    /**
     * Points to the earliest SentMessage typed while the session was incoming or connecting.
     * setConnected sends it and every later SentMessage, then clears this field.
     */
    private SentMessage firstUnsentMessage = null;
    /**
     * Holds the time the latest message was added, or -1 after setRead; isUnread tests whether it
     * is greater than 0.
     */
    private long unreadSince = -1; // 未读

    private long lastUpdate = -1; // 最后一次更新时间

    private String subject = null; // 主题
    private boolean isConference = false; // 会议
    /**
     * Holds the time the last composing notification was submitted. Starting at -1 lets the first
     * call to setComposing() go through.
     */
    private long lastComposing = -1; // 上次发送正在输入通知的时间

    // 会话状态
    private static final int NEW_OUTGOING = 0; 
    private static final int NEW_INCOMING = 1; 
    private static final int CONNECTING = 2;
    private static final int CONNECTED = 3;
    private static final int TERMINATING = 4;
    private static final int TERMINATED = 5;

    private OCS ocs;  // 客户端
    /**
     * Uses a wildcard type because the incoming constructor may assign a singleton list of
     * ReceivedMessage directly.
     */
    private List<? extends Message> messages = Collections.emptyList();
    private List<Participant> participants = Collections.emptyList();

    /**
     * Used when an invitation arrives: the participants are self and the inviter. Any invitation
     * text becomes the first message without going through addMessage, so it gets perforation 0
     * and is not recorded as the inviter's lastMessage. The InvitedMessage is then appended
     * through addMessage.
     */
    Conversation(int id, Contact inviter, String subject, 
            String contents, boolean isConference) {
        // 收到邀请时创建的会话
        touch();
        this.ocs = inviter.getOcs();
        
        List<Participant> change = new ArrayList<Participant>(2); // 放入两个联系人
        change.add(new Participant(this.ocs.getSelf()));
        change.add(new Participant(inviter));
        this.participants = Collections.unmodifiableList(change);

        this.state = NEW_INCOMING;
        this.isConference = isConference;
        this.confId = id;
        this.subject = subject;

        if (contents != null)
            messages = Collections.singletonList(new ReceivedMessage(inviter,
                    contents));
        unreadSince = System.currentTimeMillis();

        addMessage(new InvitedMessage(inviter));
        // Fired after the messages are in place, so listeners see the invitation text and the
        // InvitedMessage.
        ocs.fireEvent(new ConversationStartedEvent(this));
    }
    // 新建一个对话
    Conversation(Contact party) {
        // 创建一个新的会话
        touch();
        this.ocs = party.getOcs();

        List<Participant> change = new ArrayList<Participant>(2);
        change.add(new Participant(this.ocs.getSelf()));
        change.add(new Participant(party));
        this.participants = Collections.unmodifiableList(change);

        this.state = NEW_OUTGOING;
        ocs.fireEvent(new ConversationStartedEvent(this));
    }
    // 发起会话的请求
    class InitiateRequest extends ConferenceRequest {
        private String message;

        public InitiateRequest(String message) {
            super(Conversation.this);
            this.message = message;
        }

        @Override
        protected boolean onQueued(RequestDispatcher dispatcher,
                Queue<Request> queuedRequests) {
            // Switches to connecting as soon as the request is queued, so messages sent in the
            // meantime are buffered instead of starting a second initiation.
            setConnecting(); // 标记为正在连接
            return true;
        }

        @Override
        public boolean onDequeued(RequestDispatcher dispatcher,
                Queue<Request> queuedRequests,
                Map<Integer, Request> acceptedRequests) {
            // Returns true only while the state is still connecting. If another path has already
            // connected, the text goes out as an ordinary SendRequest and false is returned. New,
            // terminating and terminated states also return false.
            boolean waiting = false;
            synchronized (Conversation.this) {
                switch (state) { // 出队时按当前状态处理
                case NEW_OUTGOING:
                case NEW_INCOMING:
                    break;
                case CONNECTING:
                    waiting = true; // 正在连接，继续发送
                    break;
                case CONNECTED:
                    ocs.getDispatcher().submit(new SendRequest(message));
                    break;
                }
            }
            return waiting; // 当前状态为正在连接时返回真
        }

        @Override
        protected void onConferenceSend(RequestDispatcher dispatcher,
                XmlSerializer xs) throws IOException { // 推送消息
            // Writes initiateImSession containing uris, with one uri per participant other than
            // self (self is matched by reference), followed by message/content holding the text.
            xs.startTag(null, "initiateImSession");
            xs.startTag(null, "uris");
            for (Participant y : getParticipants()) 
                if (y.contact != ocs.getSelf()) {
                    xs.startTag(null, "uri");
                    xs.text(y.getContact().getUri());
                    xs.endTag(null, "uri");
                }
            xs.endTag(null, "uris");
            xs.startTag(null, "message");
            xs.startTag(null, "content");
            xs.text(message);
            xs.endTag(null, "content");
            xs.endTag(null, "message");
            xs.endTag(null, "initiateImSession");
        }

        @Override
        protected void onAccepted(RequestDispatcher dispatcher,
                XmlPullParser xpp, Map<Integer, Request> acceptedRequests)
                throws ProtocolException, XmlPullParserException, IOException {
            isTrackAccepted = true;
        }

        @Override
        protected void onFailed(RequestDispatcher dispatcher) {
            // Resets to new outgoing so the next sendMessage retries initiation, and records the
            // undelivered text as a SendFailedMessage.
            setNew();
            addMessage(new SendFailedMessage(message));
        }

        @Override
        protected boolean onSucceeded(RequestDispatcher dispatcher) {
            return true;
        }

    }
    // 发起会话的请求结束

    // 邀请取消的消息
    public static class InviteCancelledMessage extends Message {
    	public boolean isNotify() {
            return false;
        }
    }

    // 邀请失败的消息
    public static class InviteFailedMessage extends Message {

        private Contact invitee;

        public InviteFailedMessage(Contact invitee) {
            this.invitee = invitee;
        }

        public Contact getInvitee() {
            return invitee;
        }

        public String toString() {
            return "invite failed: " + invitee.getName();
        }
        @Override
        public boolean isNotify() {
            return false;
        }
    }
    // 邀请失败的消息结束
    
    // 被邀请的消息
    public static class InvitedMessage extends Message {
        
    	private Contact who;

        InvitedMessage(Contact who) {
            this.who = who;
        }

        public Contact getInviter() {
            return who;
        }
    }
    // 被邀请的消息结束
    
    // 消息类
    public static class Message {

        private long timestamp = System.currentTimeMillis(); // 时间戳
        protected int perforation = 0; 

        public long getTimestamp() {
            return timestamp;
        }

        public int getPerforation() {
            return perforation;
        }

        void advancePerforation(Message last) {
            perforation = last.perforation + 1;
        }

        /**
         * Returns true by default. SentMessage, InviteFailedMessage and InviteCancelledMessage
         * override it to false.
         */
        public boolean isNotify() {
            return true;
        }
    }
    // 消息类结束

    public class Participant {

        private Contact contact;
        private Message lastMessage = null;
        private long lastComposingTimestamp = -1; // 最近一次正在输入的时间
        /**
         * Set when an invitation must wait until the session connects; setConnected submits the
         * invite and setNew clears the flag.
         */
        private boolean needsInvite = false;

        public Participant(Contact contact) {
            this.contact = contact;
        }

        /**
         * Stores the current time, or -1 to stop. getComposingParticipants compares this value
         * with now minus COMPOSING_TIMEOUT.
         */
        void setComposing(boolean composing) {
            this.lastComposingTimestamp = composing ? System
                    .currentTimeMillis() : -1;
        }

        public int hashCode() {
            return contact.hashCode();
        }

        /**
         * A new message from this participant ends their composing indication.
         */
        private void setLastMessage(Message lastMessage) {
            this.lastComposingTimestamp = -1;
            this.lastMessage = lastMessage;
        }

        public boolean equals(Object obj) {
            return obj instanceof Participant ? this.contact
                    .equals(((Participant) obj).contact) : false;
        }

        public Contact getContact() {
            return contact;
        }

        public Message getLastMessage() {
            return lastMessage;
        }

        public String toString() {
            return contact.toString();
        }
    }
    
    // 收到消息
    public static class ReceivedMessage extends Message {

        private Contact sender;
        private String msg;

        private ReceivedMessage(Contact sender, String msg) {
            this.sender = sender;
            this.msg = msg;
        }

        public String toString() {
            return sender.toString() + ":" + msg;
        }

        public Contact getSender() {
            return sender;
        }

        public String getText() {
            return msg;
        }

        @Override
        void advancePerforation(Message last) {
            // Consecutive messages from the same sender instance (compared by reference) share one
            // group; a different sender or message type starts the next group.
            if (last instanceof ReceivedMessage
                    && ((ReceivedMessage) last).getSender() == sender)
                perforation = last.perforation; // 同一发送者的连续消息
            else
                perforation = last.perforation + 1;
        }
    }
    // 收到消息结束

    // 发送失败的消息
    public static class SendFailedMessage extends Message {
        private String message;

        public SendFailedMessage(String message) {
            this.message = message;
        }

        public String getText() {
            return message;
        }

        @Override
        public String toString() {
            return "send failed :" + message;
        }
    }
    // 发送失败的消息结束

    private class SendRequest extends ConferenceRequest {

        private String text;

        public SendRequest(String text) {
            super(Conversation.this);
            this.text = text;
        }

        @Override
        public boolean onDequeued(RequestDispatcher dispatcher,
                Queue<Request> queuedRequests,
                Map<Integer, Request> acceptedRequests) {
            boolean result = true;
            // Without a session, the failure is handled locally: a SendFailedMessage is recorded
            // and false is returned.
            if (confId < 0) {
                onFailed(dispatcher);
                result = false;
            }

            return result;
        }

        @Override
        protected void onConferenceSend(RequestDispatcher dispatcher,
                XmlSerializer xs) throws IOException {
            xs.startTag(null, "sendMessage");
            // Writes sendMessage containing content holding the text.
            xs.startTag(null, "content").text(text).endTag(null, "content");
            xs.endTag(null, "sendMessage");
        }

        @Override
        protected void onAccepted(RequestDispatcher dispatcher,
                XmlPullParser xpp, Map<Integer, Request> acceptedRequests)
                throws ProtocolException, XmlPullParserException, IOException {
            isTrackAccepted = true;
        }

        @Override
        protected void onRejected(RequestDispatcher dispatcher, XmlPullParser xpp) {
            // A rejected send resets the conversation and resubmits the same text as an
            // InitiateRequest. When that request is queued, the state moves to connecting and a
            // fresh session is opened.
            setNew();
            dispatcher.submit(new InitiateRequest(text));
        }

        @Override
        protected void onFailed(RequestDispatcher dispatcher) {
            // Only records the failure; the state is left unchanged.
            addMessage(new SendFailedMessage(text));
        }
    }
    // 这里是message发送请求处理结束

    // 已发送的消息
    public static class SentMessage extends Message {

        private String msg;

        private SentMessage(String msg) {
            this.msg = msg;
        }

        public String toString() {
            return "me:" + msg;
        }

        public String getText() {
            return msg;
        }

        @Override
        public boolean isNotify() {
            return false;
        }

        @Override
        void advancePerforation(Message last) {
            // Consecutive sent messages always share a group, because every SentMessage is from
            // self.
            if (last instanceof SentMessage)
                perforation = last.perforation;
            else
                perforation = last.perforation + 1;
        }
    }
    // 已发送的消息结束

    // 请求终止
    class TerminateRequest extends ConferenceRequest {

        public TerminateRequest() {
            super(Conversation.this);
        }

        @Override
        protected boolean onQueued(RequestDispatcher dispatcher,
                Queue<Request> queuedRequests) {
            setTerminating();
            return true;
        }

        @Override
        public boolean onDequeued(RequestDispatcher dispatcher,
                Queue<Request> queuedRequests,
                Map<Integer, Request> acceptedRequests) {
            return confId > 0;
        }

        @Override
        protected void onConferenceSend(RequestDispatcher dispatcher,
                XmlSerializer xs) throws IOException {
            xs.startTag(null, "terminateImSession");
            xs.endTag(null, "terminateImSession");
        }

        @Override
        protected void onAccepted(RequestDispatcher dispatcher,
                XmlPullParser xpp, Map<Integer, Request> acceptedRequests)
                throws ProtocolException, XmlPullParserException, IOException {
            setTerminated(true);
        }

        @Override
        protected void onFailed(RequestDispatcher dispatcher) {
            setTerminated(true);
        }
    }

    /**
     * 终止会话
     */
    public synchronized void terminate() {
        touch();
        if (state == NEW_OUTGOING || ocs.getState() != State.Online)
            setTerminated(true);
        else
            ocs.getDispatcher().submit(new TerminateRequest());
    }
  // 对话正在输入
    void setComposing(Contact party, boolean composing) {
        touch();
        Participant p = getParticipant(party);
        if (p != null) {
            p.setComposing(composing);
            ocs.fireEvent(new ConversationEvent(this));
        }
    }
    // 返回客户端
    public OCS getOcs() {
        return ocs;
    }
    // 更新最后修改时间
    private void touch() {
        lastUpdate = System.currentTimeMillis();
    }

    // 取最后更新时间
    public long getLastUpdate() {
        return lastUpdate;
    }

    // 取未读起始时间
    long getUnreadSince() {
        return unreadSince;
    }
    // 未读消息判断
    public boolean isUnread() {
        return unreadSince > 0;
    }
    // 标记为已读，收到的邀请此时被接受
    public synchronized void setRead() {
        touch();

        unreadSince = -1;
        if (state == NEW_INCOMING) {
            state = CONNECTING;
            ocs.getDispatcher().submit(new AcceptRequest());
        }
    }
    // 是否正在终止或已终止
    public boolean isTerminatingOrTerminated() {
        return state == TERMINATING || state == TERMINATED;
    }
    // 对话连接
    public boolean isConnected() {
        return state == CONNECTED;
    }
    // 一个会话是否多于两人
    public boolean isConference() {
        return isConference;
    }
    // 看一个客户端是否在会话中
    public boolean contains(Contact p) {
        for (Participant y : participants)
            if (y.contact.equals(p))
                return true;
        return false;
    }
    // 会话ID
    public int getConference() {
        return confId;
    }
    // 取参与者列表
    public List<Participant> getParticipants() {
        return participants;
    }
    // 取除自己以外的联系人
    public List<Contact> getContacts() {
        Contact self = getOcs().getSelf();
        List<Contact> contacts = new ArrayList<Contact>(participants.size());
        for (Participant x : participants)
            if (x.getContact() != self)
                contacts.add(x.getContact());
        return contacts;
    }
    // 取正在输入的参与者
    public List<Participant> getComposingParticipants() {
        long since = System.currentTimeMillis() - COMPOSING_TIMEOUT;
        List<Participant> result = new ArrayList<Participant>(participants
                .size());
        for (Participant x : participants)
            if (x.lastComposingTimestamp > since)
                result.add(x);
        return result;
    }
    // 设置主题
    void setSubject(String subject) {
        touch();

        if (subject != null) {
            subject = subject.trim();
            if (subject.length() == 0)
                subject = null;
        }

        this.subject = subject;
    }
    // 返回主题
    public String getSubject() {
        return subject;
    }
    // 设置会议ID，并结束旧的IM会话
    synchronized void setConferenceId(int id) {
        touch();

        if (confId > 0)
            ocs.getDispatcher().submit(new TerminateImSessionRequest(confId));

        confId = id;
    }
    // 已有的会话收到新的邀请：等待接受
    synchronized void setIncoming(int id) {
        setConferenceId(id);
        state = NEW_INCOMING;
    }
    // 重置为新会话
    synchronized void setNew() {
        touch();

        isConference = false;
        confId = -1;
        state = NEW_OUTGOING;
        for (Participant x : participants)
            x.needsInvite = false;
    }
    // 正在连接
    synchronized void setConnecting() {
        touch();

        state = CONNECTING;
        ocs.fireEvent(new ConversationEvent(this));
    }
    // 已连接：订阅联系人、邀请待邀请的参与者并发送未发出的消息
    synchronized void setConnected() {
        touch();

        state = CONNECTED;

        List<Contact> participants = new ArrayList<Contact>(
                this.participants.size());

        for (Participant p : this.participants) 
            participants.add(p.contact);

        Contact.subscribe(participants);
        for (Participant p : this.participants)
            if (p.needsInvite)
                ocs.getDispatcher().submit(new InviteParticipantRequest(this,
                        p.contact));
        // 把未发送的消息合并后一起发送
        if (firstUnsentMessage != null) {
            // Starts at firstUnsentMessage and appends each later SentMessage in list order,
            // separated by newlines. For example, "hi" then "there" are sent as "hi\nthere". If
            // that message is no longer in the list, buf stays null and nothing is sent.
            StringBuffer buf = null;
            for (Message message : messages)
                if (message instanceof SentMessage) {
                    if (message == firstUnsentMessage)
                        buf = new StringBuffer(((SentMessage) message)
                                .getText());
                    else if (buf != null)
                        buf.append('\n').append(((SentMessage) message)
                                .getText()); // 用换行分隔
                }

            firstUnsentMessage = null;

            if (buf != null)
                ocs.getDispatcher().submit(new SendRequest(buf.toString()));
        }

        ocs.fireEvent(new ConversationEvent(this));
    }
    // 正在终止
    synchronized void setTerminating() {
        touch();

        state = TERMINATING;
        ocs.fireEvent(new ConversationEvent(this));
    }
    // 终止会话；非强制且非会议时重置为新会话
    synchronized void setTerminated(boolean forceClose) {
        touch();

        if (state == NEW_INCOMING)
            addMessage(new InviteCancelledMessage(), false);

        if (forceClose || isConference()) {
            state = TERMINATED;
            confId = -1;
            ocs.fireEvent(new ConversationTerminatedEvent(this));
        } else {
            setNew();
            ocs.fireEvent(new ConversationEvent(this));
        }
    }
    // 发送正在输入通知
    public synchronized void setComposing() {
        long now = System.currentTimeMillis();

        if (state == CONNECTED && lastComposing <= now - COMPOSING_TIMEOUT) {
            lastComposing = now;
            ocs.getDispatcher().submit(new ComposingRequest());
        }
    }
    // 正在输入通知请求
    private class ComposingRequest extends ConferenceRequest {

        public ComposingRequest() {
            super(Conversation.this);
        }

        @Override
        protected void onConferenceSend(RequestDispatcher dispatcher,
                XmlSerializer xs) throws IOException {
            xs.startTag(null, "notifyComposing").text("composing").endTag(null,
                    "notifyComposing");
        }

    }
    // 发消息
    public synchronized void sendMessage(String message) {
        SentMessage m = new SentMessage(message);
        switch (state) {
        case NEW_OUTGOING:
            addMessage(m);
            ocs.getDispatcher().submit(new InitiateRequest(message));
            break;
        case NEW_INCOMING:
        case CONNECTING:
            addMessage(m);
            if (firstUnsentMessage == null)
                firstUnsentMessage = m;
            break;
        case CONNECTED:
            addMessage(m);
            ocs.getDispatcher().submit(new SendRequest(message));
            break;
        }
    }
    // 邀请处理
    public synchronized void invite(Contact invitee) {
        touch();

        switch (state) {
        case NEW_OUTGOING:
            participantAdded(invitee);
            break;
        case NEW_INCOMING:
        case CONNECTING:
            // Adds the invitee now but defers the server invite until setConnected.
            participantAdded(invitee).needsInvite = true;
            break;
        case CONNECTED:
            // Only submits the invitation; the participant list is not changed here.
            ocs.getDispatcher().submit(new InviteParticipantRequest(this,
                    invitee));
            break;
        }
    }
    // 添加收到信息的处理
    synchronized Message addMessage(Contact from, String message) {
        return addMessage(new ReceivedMessage(from, message));
    }
    //添加消息
    synchronized Message addMessage(Message message) {
        return addMessage(message, true);
    }
    //添加消息，可选择是否触发消息事件
    synchronized Message addMessage(Message message, boolean fireEvent) {
        touch();

        List<Message> change = new ArrayList<Message>(messages.size() + 1);
        change.addAll(messages);
        change.add(message);
        // The first message in the list keeps perforation 0.
        if (change.size() > 1)
            message.advancePerforation(change.get(change.size() - 2));

        if (message instanceof ReceivedMessage) {
            Participant p = getParticipant(((ReceivedMessage) message)
                    .getSender());
            if (p != null)
                p.setLastMessage(message);
        } else if (message instanceof SentMessage) {
            // Sent messages are attributed to the self participant.
            Participant p = getParticipant(ocs.getSelf());
            if (p != null)
                p.setLastMessage(message);
        }
        //超过最大消息数时丢弃最早的消息
        while (change.size() > MAX_MESSAGES) {
            Message removed = change.remove(0);
            if (firstUnsentMessage == removed) {
                firstUnsentMessage = null;
                for (Message y : change)
                    if (y instanceof SentMessage) {
                        firstUnsentMessage = (SentMessage) y;
                        break;
                    }
            }
        }

        // Lists already handed out by getMessages are left unchanged, because a new list is
        // published instead of editing the old one.
        messages = Collections.unmodifiableList(change);
        // Every added message updates this, including the user's own sent messages.
        unreadSince = System.currentTimeMillis();
        if (fireEvent)
            ocs.fireEvent(new MessageEvent(this, message));

        return message;
    }
    // 返回会话id
    public int getId() {
        return id;
    }
    // 取消息列表
    public List<? extends Message> getMessages() {
        return messages;
    }
    // 取最后一条消息
    public Message getLastMessage() {
        // Reads the field once, so the emptiness check and get use the same list even if another
        // thread publishes a new one.
        List<? extends Message> result = messages;
        return result.isEmpty() ? null : result.get(result.size() - 1);
    }

    public String toString() {
        return participants + "/" + state + "/" + confId;
    }
    // 返回一个参与者
    public Participant getParticipant(Contact contact) {
        for (Participant p : participants)
            if (p.contact.equals(contact))
                return p;
        return null;
    }
    //被删除的参与者
    synchronized void participantRemoved(Contact contact) {
        Participant p = getParticipant(contact);
        if (p != null)
            if (participants.size() == 2) {
                p.needsInvite = true;
                if (confId > 0)
                    ocs.getDispatcher().submit(
                            new TerminateImSessionRequest(confId));
                setNew();
            } else {
                List<Participant> keep = new ArrayList<Participant>(
                        participants);
                keep.remove(p);
                participants = Collections.unmodifiableList(keep);

                ocs.fireEvent(new ConversationEvent(this));
            }
    }
    // 添加参与者
    synchronized Participant participantAdded(Contact contact) {
        for (Participant p : participants)
            if (p.contact.equals(contact))
                return p;
        Participant p = new Participant(contact);
        List<Participant> change = new ArrayList<Participant>(participants
                .size());
        change.addAll(participants);
        change.add(p);
        participants = Collections.unmodifiableList(change);
        if (participants.size() > 2)
            isConference = true;
        ocs.fireEvent(new ConversationEvent(this));
        return p;
    }
    // 邀请不成功
    synchronized void inviteFailed(Contact contact) {
        Participant p = getParticipant(contact);
        if (p != null)
            if (participants.size() == 2)
                p.needsInvite = true;
            else {
                List<Participant> keep = new ArrayList<Participant>(
                        participants);
                keep.remove(p);
                participants = Collections.unmodifiableList(keep);
            }

        addMessage(new InviteFailedMessage(contact));
    }
    // 接受会话邀请的请求
    private class AcceptRequest extends ConferenceRequest {

        public AcceptRequest() {
            super(Conversation.this);
        }

        @Override
        protected void onConferenceSend(RequestDispatcher dispatcher,
                XmlSerializer xs) throws IOException {
            xs.startTag(null, "acceptImSession").endTag(null,
                    "acceptImSession");
        }

        @Override
        protected void onRejected(RequestDispatcher dispatcher, XmlPullParser xpp) {
            // After a rejection the conversation's state is connecting (set by setRead), so
            // setTerminated adds no second cancellation message. It then resets a two-party
            // conversation or terminates a conference.
            dispatcher.log("Request to accept conversation " + conversation
                    + " was rejected");
            addMessage(new InviteCancelledMessage(), false);
            conversation.setTerminated(false);
        }
    }
    // 拼接其他参与者的名字
    public String getNames() {
        StringBuffer names = new StringBuffer();
        for (Conversation.Participant p : getParticipants())
            if (p.getContact() != getOcs().getSelf()) {
                if (names.length() > 0)
                    names.append(", ");
                names.append(p.getContact().getName());
            }

        return names.toString();
    }
    // 返回其他参与者中最小的正可用性值
    public int getAvailability() {
        int availability = -1;
        for (Conversation.Participant p : getParticipants())
            if (p.getContact() != getOcs().getSelf()) {
                int a = p.getContact().getAvailability();
                if (a > 0)
                    if (availability < 0)
                        availability = a;
                    else if (a < availability)
                        availability = a;
            }
        return availability;
    }

}
