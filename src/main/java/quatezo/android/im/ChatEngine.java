package quatezo.android.im;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import quatezo.android.app.ClientLog;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatPeers;
import quatezo.android.datamodel.ChatRoom;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MucChat;

/**
 * The XMPP client of the chat: connects with the IM account of the provisioning, keeps the chats by
 * jabber id, receives and sends messages, keeps the subscription and online state of the peers
 * (Data.getChatPeers()) and runs the group chat (MUC) actions. All network work runs on one worker
 * thread; results are reported through Data's listeners.
 */
public class ChatEngine {

    private static final String LOG_TAG = "ChatEngine";

    /**
     * Result of an action that talks to the server.
     */
    public interface ResultListener {
        void onResult(boolean success);
    }

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final LinkedHashMap<String, Chat> mChats = new LinkedHashMap<>();
    private volatile AbstractXMPPConnection mConnection = null;

    ////////////////////////////////////////////////////////////////////////
    // connection
    ////////////////////////////////////////////////////////////////////////

    /**
     * Logs in with the IM account; the second IM host is tried when the first fails.
     */
    public void connect() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    return;
                }
                for (String host : new String[]{ServerInfo.getIMHost(), ServerInfo.getIMHost2()}) {
                    if (host == null || host.isEmpty()) {
                        continue;
                    }
                    try {
                        login(host);
                        return;
                    } catch (Exception e) {
                        ClientLog.e(LOG_TAG, "connect to " + host + " failed: " + e.getMessage());
                        closeConnection();
                    }
                }
            }
        });
    }

    private void login(String host) throws Exception {
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(ServerInfo.getIMDomain())
                .setHost(host)
                .setPort(ServerInfo.getIMPort())
                .setUsernameAndPassword(ServerInfo.getIMUser(), ServerInfo.getIMPassword())
                .setResource(UserInfo.getIMResource())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                .build();
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        connection.connect();

        Roster roster = Roster.getInstanceFor(connection);
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        roster.addSubscribeListener(mSubscribeListener);
        roster.addRosterListener(mRosterListener);
        ChatManager.getInstanceFor(connection).addIncomingListener(mIncomingListener);
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener(mInvitationListener);

        connection.login();
        mConnection = connection;
        ClientLog.i(LOG_TAG, "logged in at " + host + " as " + connection.getUser());
        updatePeers(roster);
    }

    public void disconnect() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection();
                Data.getChatPeers().clear();
            }
        });
    }

    private void closeConnection() {
        AbstractXMPPConnection connection = mConnection;
        mConnection = null;
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
    }

    public boolean isConnected() {
        AbstractXMPPConnection connection = mConnection;
        return connection != null && connection.isAuthenticated();
    }

    ////////////////////////////////////////////////////////////////////////
    // chats and messages
    ////////////////////////////////////////////////////////////////////////

    public synchronized List<Chat> getChats() {
        return new ArrayList<>(mChats.values());
    }

    /**
     * The chat with the jabber id, created on first use with the address book contact (or a bare
     * contact for an unknown id).
     */
    public Chat getChat(String jabberId) {
        Chat chat;
        synchronized (this) {
            chat = mChats.get(jabberId);
            if (chat != null) {
                return chat;
            }
            Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
            if (contact == null) {
                contact = new Contact(localPart(jabberId), jabberId);
                contact.userId = localPart(jabberId);
            }
            chat = new Chat(contact);
            mChats.put(jabberId, chat);
        }
        Data.onChatChanged(chat);
        return chat;
    }

    /**
     * Sends a text; it is added to the chat at once and sent on the worker thread.
     */
    public void sendMessage(final Chat chat, final String text) {
        final ChatMessage message = new ChatMessage(UUID.randomUUID().toString(), UserInfo.getJabberId(),
                text, System.currentTimeMillis(), true);
        chat.addMessage(message);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                AbstractXMPPConnection connection = mConnection;
                if (connection == null) {
                    ClientLog.e(LOG_TAG, "sendMessage: not connected");
                    return;
                }
                try {
                    EntityBareJid jid = JidCreate.entityBareFrom(chat.getJabberId());
                    if (chat.isGroupChat()) {
                        MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(jid).sendMessage(text);
                    } else {
                        ChatManager.getInstanceFor(connection).chatWith(jid).send(text);
                    }
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "sendMessage failed: " + e.getMessage());
                }
            }
        });
    }

    private final IncomingChatMessageListener mIncomingListener = new IncomingChatMessageListener() {
        @Override
        public void newIncomingMessage(EntityBareJid from, Message message, org.jivesoftware.smack.chat2.Chat xmppChat) {
            if (message.getBody() == null) {
                return;
            }
            Chat chat = getChat(from.toString());
            chat.addMessage(new ChatMessage(messageId(message), from.toString(), message.getBody(),
                    System.currentTimeMillis(), false));
        }
    };

    ////////////////////////////////////////////////////////////////////////
    // subscriptions
    ////////////////////////////////////////////////////////////////////////

    /**
     * Asks the peer to accept a chat subscription.
     */
    public void subscribe(final String jabberId, final ResultListener listener) {
        run(listener, new Action() {
            @Override
            public void run(AbstractXMPPConnection connection) throws Exception {
                BareJid jid = JidCreate.bareFrom(jabberId);
                Roster.getInstanceFor(connection).createItemAndRequestSubscription(jid, localPart(jabberId), null);
                Data.getChatPeers().setSubscriptionState(jabberId, ChatPeers.SubscriptionState.SUBSCRIBE_SENT);
            }
        });
    }

    /**
     * Answers a received subscription request; accepting also subscribes to the peer.
     */
    public void answerSubscription(final String jabberId, final boolean accept, final ResultListener listener) {
        run(listener, new Action() {
            @Override
            public void run(AbstractXMPPConnection connection) throws Exception {
                Jid jid = JidCreate.bareFrom(jabberId);
                Presence answer = connection.getStanzaFactory().buildPresenceStanza()
                        .ofType(accept ? Presence.Type.subscribed : Presence.Type.unsubscribed).to(jid).build();
                connection.sendStanza(answer);
                if (accept) {
                    Roster.getInstanceFor(connection).createItemAndRequestSubscription(jid.asBareJid(), localPart(jabberId), null);
                    Data.getChatPeers().setSubscriptionState(jabberId, ChatPeers.SubscriptionState.SUBSCRIBED);
                } else {
                    Data.getChatPeers().setSubscriptionState(jabberId, ChatPeers.SubscriptionState.NONE);
                }
            }
        });
    }

    /**
     * Ends the subscription with the peer (removes it from the roster).
     *
     * @return false when not connected
     */
    public boolean unsubscribe(final String jabberId) {
        if (!isConnected()) {
            return false;
        }
        run(null, new Action() {
            @Override
            public void run(AbstractXMPPConnection connection) throws Exception {
                Roster roster = Roster.getInstanceFor(connection);
                RosterEntry entry = roster.getEntry(JidCreate.bareFrom(jabberId));
                if (entry != null) {
                    roster.removeEntry(entry);
                }
                Data.getChatPeers().setSubscriptionState(jabberId, ChatPeers.SubscriptionState.UNSUBSCRIBE_SENT);
            }
        });
        return true;
    }

    /**
     * Requests stay open until the user answers them (ChatSubscription).
     */
    private final SubscribeListener mSubscribeListener = new SubscribeListener() {
        @Override
        public SubscribeAnswer processSubscribe(Jid from, Presence subscribeRequest) {
            String jabberId = from.asBareJid().toString();
            if (Data.getChatPeers().getSubscriptionState(jabberId) == ChatPeers.SubscriptionState.SUBSCRIBE_SENT) {
                // we asked first: accept
                Data.getChatPeers().setSubscriptionState(jabberId, ChatPeers.SubscriptionState.SUBSCRIBED);
                return SubscribeAnswer.Approve;
            }
            Data.getChatPeers().setSubscriptionState(jabberId, ChatPeers.SubscriptionState.SUBSCRIBE_RECEIVED);
            return null;
        }
    };

    private final RosterListener mRosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<Jid> addresses) {
            updatePeers(Roster.getInstanceFor(mConnection));
        }

        @Override
        public void entriesUpdated(Collection<Jid> addresses) {
            updatePeers(Roster.getInstanceFor(mConnection));
        }

        @Override
        public void entriesDeleted(Collection<Jid> addresses) {
            for (Jid jid : addresses) {
                String jabberId = jid.asBareJid().toString();
                Data.getChatPeers().setSubscriptionState(jabberId, ChatPeers.SubscriptionState.UNSUBSCRIBE_RECEIVED);
                Data.getChatPeers().setOnline(jabberId, false);
            }
        }

        @Override
        public void presenceChanged(Presence presence) {
            Data.getChatPeers().setOnline(presence.getFrom().asBareJid().toString(), presence.isAvailable());
        }
    };

    /**
     * Roster item type to subscription state: both directions is SUBSCRIBED, a pending request of
     * ours is SUBSCRIBE_SENT.
     */
    private void updatePeers(Roster roster) {
        if (roster == null) {
            return;
        }
        ChatPeers peers = Data.getChatPeers();
        for (RosterEntry entry : roster.getEntries()) {
            String jabberId = entry.getJid().toString();
            switch (entry.getType()) {
                case both:
                    peers.setSubscriptionState(jabberId, ChatPeers.SubscriptionState.SUBSCRIBED);
                    break;
                case to:
                case none:
                case from:
                    if (entry.isSubscriptionPending()) {
                        peers.setSubscriptionState(jabberId, ChatPeers.SubscriptionState.SUBSCRIBE_SENT);
                    }
                    break;
                default:
                    break;
            }
            peers.setOnline(jabberId, roster.getPresence(entry.getJid()).isAvailable());
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // group chats
    ////////////////////////////////////////////////////////////////////////

    private final InvitationListener mInvitationListener = new InvitationListener() {
        @Override
        public void invitationReceived(org.jivesoftware.smack.XMPPConnection conn, MultiUserChat muc, EntityJid inviter,
                                       String reason, String password, Message message, MUCUser.Invite invitation) {
            try {
                joinRoom(muc, ChatRoom.Role.MEMBER);
            } catch (Exception e) {
                ClientLog.e(LOG_TAG, "joining " + muc.getRoom() + " failed: " + e.getMessage());
            }
        }
    };

    private MucChat joinRoom(final MultiUserChat muc, ChatRoom.Role myRole) throws Exception {
        final String roomJid = muc.getRoom().toString();
        if (!muc.isJoined()) {
            muc.join(Resourcepart.from(localPart(UserInfo.getJabberId())));
        }
        MucChat chat;
        synchronized (this) {
            Chat existing = mChats.get(roomJid);
            if (existing instanceof MucChat) {
                return (MucChat) existing;
            }
            String name = muc.getSubject() != null && !muc.getSubject().isEmpty() ? muc.getSubject() : localPart(roomJid);
            ChatRoom room = new ChatRoom(roomJid, name, new Date());
            room.setRole(UserInfo.getJabberId(), myRole);
            chat = new MucChat(new Contact(name, roomJid), room);
            mChats.put(roomJid, chat);
        }
        final MucChat mucChat = chat;
        final String myNick = localPart(UserInfo.getJabberId());
        muc.addMessageListener(new MessageListener() {
            @Override
            public void processMessage(Message message) {
                if (message.getBody() == null) {
                    return;
                }
                String nick = message.getFrom().getResourceOrEmpty().toString();
                if (nick.equals(myNick)) {
                    return; // our own message, already in the chat
                }
                mucChat.addMessage(new ChatMessage(messageId(message), nick + "@" + ServerInfo.getIMDomain(),
                        message.getBody(), System.currentTimeMillis(), false));
            }
        });
        Data.onChatChanged(mucChat);
        return mucChat;
    }

    public void renameRoom(final MucChat chat, final String name, ResultListener listener) {
        run(listener, new Action() {
            @Override
            public void run(AbstractXMPPConnection connection) throws Exception {
                muc(connection, chat).changeSubject(name);
                chat.getChatRoom().setName(name);
                Data.onChatChanged(chat);
            }
        });
    }

    public void inviteToRoom(final MucChat chat, final String jabberId, ResultListener listener) {
        run(listener, new Action() {
            @Override
            public void run(AbstractXMPPConnection connection) throws Exception {
                MultiUserChat muc = muc(connection, chat);
                muc.grantMembership(JidCreate.bareFrom(jabberId));
                muc.invite(JidCreate.entityBareFrom(jabberId), "");
                chat.getChatRoom().setRole(jabberId, ChatRoom.Role.MEMBER);
                Data.onChatChanged(chat);
            }
        });
    }

    public void uninviteFromRoom(final MucChat chat, final String jabberId, ResultListener listener) {
        run(listener, new Action() {
            @Override
            public void run(AbstractXMPPConnection connection) throws Exception {
                muc(connection, chat).revokeMembership(JidCreate.bareFrom(jabberId));
                chat.getChatRoom().setRole(jabberId, ChatRoom.Role.NONE);
                Data.onChatChanged(chat);
            }
        });
    }

    public void leaveRoom(final MucChat chat, ResultListener listener) {
        run(listener, new Action() {
            @Override
            public void run(AbstractXMPPConnection connection) throws Exception {
                muc(connection, chat).leave();
                chat.getChatRoom().setRole(UserInfo.getJabberId(), ChatRoom.Role.LEFT);
                removeChat(chat);
            }
        });
    }

    public void deleteRoom(final MucChat chat, ResultListener listener) {
        run(listener, new Action() {
            @Override
            public void run(AbstractXMPPConnection connection) throws Exception {
                muc(connection, chat).destroy("", null);
                removeChat(chat);
            }
        });
    }

    private void removeChat(Chat chat) {
        synchronized (this) {
            mChats.remove(chat.getJabberId());
        }
        Data.onChatChanged(chat);
    }

    private MultiUserChat muc(AbstractXMPPConnection connection, MucChat chat) throws Exception {
        return MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(chat.getJabberId()));
    }

    ////////////////////////////////////////////////////////////////////////
    // internal
    ////////////////////////////////////////////////////////////////////////

    private interface Action {
        void run(AbstractXMPPConnection connection) throws Exception;
    }

    /**
     * Runs a server action on the worker thread and reports its outcome.
     */
    private void run(final ResultListener listener, final Action action) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                AbstractXMPPConnection connection = mConnection;
                if (connection == null) {
                    ClientLog.e(LOG_TAG, "not connected");
                } else {
                    try {
                        action.run(connection);
                        success = true;
                    } catch (Exception e) {
                        ClientLog.e(LOG_TAG, "chat action failed: " + e.getMessage());
                    }
                }
                if (listener != null) {
                    listener.onResult(success);
                }
            }
        });
    }

    private static String messageId(Message message) {
        String id = message.getStanzaId();
        return id != null ? id : UUID.randomUUID().toString();
    }

    static String localPart(String jabberId) {
        int at = jabberId.indexOf('@');
        return at > 0 ? jabberId.substring(0, at) : jabberId;
    }
}
