/*
 * Runs the chat's XMPP side with Smack. Connect tries the first and then the second IM host,
 * adding roster, subscription, message, read-marker and invitation listeners before login, and
 * stores the finished connection in a volatile field that each later action reads once. Public
 * actions queue work on one worker thread, most of them through run, which reports success to a
 * ResultListener, so server actions run one at a time in call order. Chats live in a map keyed by
 * bare jabber id and guarded by the object's lock. getChat creates one-to-one chats on demand and
 * joinRoom creates group chats. Files travel through HTTP upload slots and are announced with a
 * custom message extension.
 */
package quatezo.android.im;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.parsing.StandardExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.SubscribeListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.ChatPeers;
import quatezo.android.datamodel.ChatRoom;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MucChat;
import quatezo.android.filecache.InstantMessagingFileCache;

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

    /**
     * A single thread runs queued tasks in submission order. Smack listener callbacks arrive on
     * Smack's own threads, so access to mChats is synchronized.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Insertion order is kept, so getChats lists chats in the order they were created.
     */
    private final LinkedHashMap<String, Chat> mChats = new LinkedHashMap<>();
    /**
     * Null while logged out. Readers copy it to a local first, so closeConnection on another
     * thread cannot null it between the check and its use.
     */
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
                // A connect queued after a successful login does nothing.
                if (isConnected()) {
                    return;
                }
                // Hosts are tried in order, and null or empty hosts are skipped. The first
                // successful login ends the loop. A failure clears any stored connection before
                // the next host is tried. If both hosts fail, the only report is the log.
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
        // Account data comes from ServerInfo and UserInfo. The ifpossible mode uses TLS when the
        // server offers it and continues unencrypted otherwise.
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

        // Listeners are registered after connect but before login so that roster pushes, requests
        // and messages sent right after login are not missed. Manual mode leaves each subscription
        // request to mSubscribeListener.
        Roster roster = Roster.getInstanceFor(connection);
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        roster.addSubscribeListener(mSubscribeListener);
        roster.addRosterListener(mRosterListener);
        ChatManager.getInstanceFor(connection).addIncomingListener(mIncomingListener);
        // Receives only chat-type messages carrying a displayed element in the chat-markers
        // namespace. Markers in group chats are handled by each room's listener in joinRoom.
        connection.addAsyncStanzaListener(mReadConfirmationListener, new AndFilter(MessageTypeFilter.CHAT,
                new StanzaExtensionFilter(MARKER_DISPLAYED, MARKERS_NAMESPACE)));
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener(mInvitationListener);

        connection.login();
        // Stored only after login succeeds, so isConnected and the actions never see a connection
        // that is still logging in.
        mConnection = connection;
        ClientLog.i(LOG_TAG, "logged in at " + host + " as " + connection.getUser());
        // Initial sync of every roster entry's subscription and online state into ChatPeers.
        updatePeers(roster);
    }

    public void disconnect() {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection();
                // Peer states are cleared so no stale online state remains. The chats in mChats
                // stay.
                Data.getChatPeers().clear();
            }
        });
    }

    private void closeConnection() {
        // The field is cleared before disconnecting so other threads stop using this connection
        // first.
        AbstractXMPPConnection connection = mConnection;
        mConnection = null;
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
    }

    public boolean isConnected() {
        AbstractXMPPConnection connection = mConnection;
        // Requires an authenticated connection; connected but not logged in counts as offline.
        return connection != null && connection.isAuthenticated();
    }

    ////////////////////////////////////////////////////////////////////////
    // chats and messages
    ////////////////////////////////////////////////////////////////////////

    public synchronized List<Chat> getChats() {
        // Copied under the lock so callers can iterate while listener threads add chats.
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
            // A group chat, or a chat whose contact already has a non-empty bookId, is returned
            // without an address book lookup.
            if (chat != null && (chat.isGroupChat() || !chat.getContact().bookId.isEmpty())) {
                return chat;
            }
            Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
            if (chat != null) {
                // a chat begun before the address book arrived takes the contact once it is there
                if (contact != null) {
                    chat.getContact().copy(contact);
                }
                return chat;
            }
            if (contact == null) {
                // An unknown id gets a bare contact named by its local part; "user7@host" gives
                // name and userId "user7".
                contact = new Contact(localPart(jabberId), jabberId);
                contact.userId = localPart(jabberId);
            }
            chat = new Chat(contact);
            chat.read();
            mChats.put(jabberId, chat);
        }
        // Listeners are told after the lock is released, so their code runs without holding the
        // engine's lock.
        Data.onChatChanged(chat);
        return chat;
    }

    /**
     * Sends a text; it is added to the chat at once and sent on the worker thread.
     */
    public void sendMessage(final Chat chat, final String text) {
        // The id is a random UUID and the time is local. The message is shown at once, and a
        // failed send is only logged, so it stays in the chat.
        final ChatMessage message = new ChatMessage(UUID.randomUUID().toString(), text, System.currentTimeMillis(), true);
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
                    // Group chats send through the room object, one-to-one chats through Smack's
                    // chat2 API.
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
            // Body-less messages such as chat markers are not added as messages;
            // mReadConfirmationListener handles markers.
            if (message.getBody() == null) {
                return;
            }
            Chat chat = getChat(from.toString());
            chat.addMessage(incoming(chat, message));
        }
    };

    /**
     * A peer's read confirmation (chat marker "displayed", sent without a body) covers the newest
     * message this user sent.
     */
    private final StanzaListener mReadConfirmationListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            // getChat may create a chat for the sender. The marker's id attribute is not used: the
            // confirmation is set to the timestamp of the newest message this user sent.
            Chat chat = getChat(stanza.getFrom().asBareJid().toString());
            ChatMessage lastSent = chat.getLastMessageSent();
            if (lastSent != null) {
                chat.setLastReadConfirmationReceived(lastSent.getTimestamp());
                chat.write();
                Data.onChatChanged(chat);
            }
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
                // The state becomes SUBSCRIBE_SENT only after the roster request returns without
                // an exception.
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
                // Answers with a subscribed or unsubscribed presence addressed to the bare id.
                Presence answer = connection.getStanzaFactory().buildPresenceStanza()
                        .ofType(accept ? Presence.Type.subscribed : Presence.Type.unsubscribed).to(jid).build();
                connection.sendStanza(answer);
                if (accept) {
                    // Accepting also requests the reverse subscription, so both directions exist
                    // and updatePeers later sees the roster type both.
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
        // Checked on the caller's thread. If the connection drops before the queued action runs,
        // the failure is only logged, since no listener is given.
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
            // A request from a peer we already asked is approved at once. Otherwise null sends no
            // answer, and the state stays SUBSCRIBE_RECEIVED until answerSubscription replies.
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
            // Resynchronises every roster entry, not just the changed ones, using the connection
            // current at callback time.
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
                // A removed entry counts as the peer ending the subscription, and the peer is
                // shown offline.
                Data.getChatPeers().setSubscriptionState(jabberId, ChatPeers.SubscriptionState.UNSUBSCRIBE_RECEIVED);
                Data.getChatPeers().setOnline(jabberId, false);
            }
        }

        @Override
        public void presenceChanged(Presence presence) {
            // Online means an available presence; an unavailable presence or an error presence
            // shows the peer offline.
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
            // both becomes SUBSCRIBED. The other types become SUBSCRIBE_SENT while our request is
            // pending. Otherwise a peer that ChatPeers reports as subscribed falls back to NONE,
            // and any other state is left as it is.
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
                    } else if (peers.isSubscribed(jabberId)) {
                        peers.setSubscriptionState(jabberId, ChatPeers.SubscriptionState.NONE);
                    }
                    break;
                default:
                    break;
            }
            // The online state comes from the roster's current presence for the entry.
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
                // Every invitation is accepted automatically with the role MEMBER. A failed join
                // is only logged.
                joinRoom(muc, ChatRoom.Role.MEMBER);
            } catch (Exception e) {
                ClientLog.e(LOG_TAG, "joining " + muc.getRoom() + " failed: " + e.getMessage());
            }
        }
    };

    private MucChat joinRoom(final MultiUserChat muc, ChatRoom.Role myRole) throws Exception {
        final String roomJid = muc.getRoom().toString();
        if (!muc.isJoined()) {
            // The nickname is the local part of our own jabber id; other methods map nicknames
            // back to ids on that basis.
            muc.join(Resourcepart.from(localPart(UserInfo.getJabberId())));
        }
        // Smack enters the occupants (our own presence last) on its listener thread, after join returns
        EntityFullJid me = JidCreate.entityFullFrom(muc.getRoom(), muc.getNickname());
        // Waits up to 100 × 20 ms, about two seconds, for our own occupant entry. After that it
        // goes on without it.
        for (int i = 0; i < 100 && muc.getOccupant(me) == null; i++) {
            Thread.sleep(20);
        }
        MucChat chat;
        synchronized (this) {
            Chat existing = mChats.get(roomJid);
            // A room already in the map is returned as it is, and no second message listener is
            // added.
            if (existing instanceof MucChat) {
                return (MucChat) existing;
            }
            // The chat is named by the room subject, or by the room's local part when there is no
            // subject.
            String name = muc.getSubject() != null && !muc.getSubject().isEmpty() ? muc.getSubject() : localPart(roomJid);
            ChatRoom room = new ChatRoom(roomJid, name, new Date());
            room.setRole(UserInfo.getJabberId(), myRole);
            for (EntityFullJid occupantJid : muc.getOccupants()) {
                Occupant occupant = muc.getOccupant(occupantJid);
                // owner maps to OWNER and member maps to MEMBER. Any other affiliation, or a
                // missing occupant, is skipped.
                ChatRoom.Role role = occupant == null ? null : occupant.getAffiliation() == MUCAffiliation.owner
                        ? ChatRoom.Role.OWNER : occupant.getAffiliation() == MUCAffiliation.member ? ChatRoom.Role.MEMBER : null;
                if (role == null) {
                    continue;
                }
                String nick = occupantJid.getResourceOrEmpty().toString();
                // A nickname becomes nickname@IM domain, except our own nickname, which maps to
                // our full jabber id; "user7" becomes "user7@" plus ServerInfo.getIMDomain().
                room.setRole(nick.equals(localPart(UserInfo.getJabberId())) ? UserInfo.getJabberId()
                        : nick + "@" + ServerInfo.getIMDomain(), role);
            }
            chat = new MucChat(new Contact(name, roomJid), room);
            chat.read();
            mChats.put(roomJid, chat);
        }
        final MucChat mucChat = chat;
        final String myNick = localPart(UserInfo.getJabberId());
        muc.addMessageListener(new MessageListener() {
            @Override
            public void processMessage(Message message) {
                String nick = message.getFrom().getResourceOrEmpty().toString();
                if (nick.equals(myNick)) {
                    // Own messages are dropped because sendMessage already added them locally.
                    return; // our own message, already in the chat
                }
                String sender = nick + "@" + ServerInfo.getIMDomain();
                // A marker is recorded for its sender. Processing continues, so a marker that also
                // carries a body is added as a message too.
                if (message.getExtension(MARKER_DISPLAYED, MARKERS_NAMESPACE) != null) {
                    mucChat.setLastReadConfirmationReceived(sender);
                    mucChat.write();
                    Data.onChatChanged(mucChat);
                }
                if (message.getBody() == null) {
                    return;
                }
                mucChat.addMessage(incoming(mucChat, message));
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
                // The local name changes only after the server accepts the new subject; a refusal
                // throws, and run reports failure.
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
                // Membership is granted before the invitation, so the invitee is a member when it
                // joins.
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
                // The role LEFT is set before the chat is dropped from the map and listeners are
                // told.
                chat.getChatRoom().setRole(UserInfo.getJabberId(), ChatRoom.Role.LEFT);
                removeChat(chat);
            }
        });
    }

    public void deleteRoom(final MucChat chat, ResultListener listener) {
        run(listener, new Action() {
            @Override
            public void run(AbstractXMPPConnection connection) throws Exception {
                // Destroys the room with an empty reason and no alternative room.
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
    // read confirmations and files
    ////////////////////////////////////////////////////////////////////////

    private static final String MARKERS_NAMESPACE = "urn:xmpp:chat-markers:0";
    private static final String MARKER_DISPLAYED = "displayed";
    private static final String UPLOAD_NAMESPACE = "urn:xmpp:http:upload:0";
    private static final String FILE_ELEMENT = "file";
    private static final String FILE_NAMESPACE = "urn:quatezo:chat:file:0";

    /**
     * Confirms to the peer (or the room) that the newest received message was read; stores the
     * time in the chat database. Does nothing when there is nothing new to confirm.
     */
    public void sendReadConfirmation(final Chat chat) {
        // Finds the newest incoming message. With >=, the later of two messages with equal
        // timestamps in iteration order wins. id stays null when there is no incoming message.
        long newest = 0;
        String id = null;
        for (ChatMessage message : chat.getMessages()) {
            if (!message.isOutgoing() && message.getTimestamp() >= newest) {
                newest = message.getTimestamp();
                id = message.getId();
            }
        }
        // Nothing is sent unless the newest incoming message is later than the last confirmation.
        if (id == null || newest <= chat.getLastReadConfirmationSent()) {
            return;
        }
        // Set on the caller's thread before queueing, so a second call made before the worker runs
        // finds nothing new and sends nothing twice.
        chat.setLastReadConfirmationSent(newest);
        final String messageId = id;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                // The time is stored and listeners are told even without a connection, in which
                // case the marker itself is never sent.
                chat.write();
                Data.onChatChanged(chat);
                AbstractXMPPConnection connection = mConnection;
                if (connection == null) {
                    return;
                }
                try {
                    Message marker = connection.getStanzaFactory().buildMessageStanza()
                            .ofType(chat.isGroupChat() ? Message.Type.groupchat : Message.Type.chat)
                            .to(JidCreate.entityBareFrom(chat.getJabberId()))
                            .addExtension(StandardExtensionElement.builder(MARKER_DISPLAYED, MARKERS_NAMESPACE)
                                    .addAttribute("id", messageId).build())
                            .build();
                    connection.sendStanza(marker);
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "read confirmation failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends a file: it is moved into the chat's file cache and shown at once, uploaded to a slot
     * of the file transfer service (IM_FILE_TRANSFER_SERVICE) and announced to the peer with its
     * download address.
     */
    public void sendFile(final Chat chat, final File source, final String fileName, final String contentType) {
        // One UUID serves as both the message id and the file key sent in the extension.
        final String key = UUID.randomUUID().toString();
        final ChatMessageFile file = new ChatMessageFile(fileCache(chat), key, fileName, source.length(), contentType);
        final ChatMessage message = new ChatMessage(key, "", System.currentTimeMillis(), true);
        message.setFile(file);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Moving is tried first; if the rename fails, the file is copied and the
                    // source stays where it was.
                    if (!source.renameTo(file.getFile())) {
                        copy(new FileInputStream(source), new FileOutputStream(file.getFile()));
                    }
                    // The message is added only after the file is in the cache. If moving or
                    // copying throws, the message never appears.
                    chat.addMessage(message);
                    AbstractXMPPConnection connection = mConnection;
                    if (connection == null) {
                        throw new IllegalStateException("not connected");
                    }
                    // The download address is both the message body and the url attribute of the
                    // file extension.
                    String url = upload(connection, file);
                    StandardExtensionElement element = StandardExtensionElement.builder(FILE_ELEMENT, FILE_NAMESPACE)
                            .addAttribute("key", key).addAttribute("name", fileName)
                            .addAttribute("size", String.valueOf(file.getFileSize()))
                            .addAttribute("type", contentType).addAttribute("url", url).build();
                    Message stanza = connection.getStanzaFactory().buildMessageStanza()
                            .ofType(chat.isGroupChat() ? Message.Type.groupchat : Message.Type.chat)
                            .to(JidCreate.entityBareFrom(chat.getJabberId())).setBody(url).addExtension(element).build();
                    connection.sendStanza(stanza);
                } catch (Exception e) {
                    ClientLog.e(LOG_TAG, "sendFile failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Asks the file transfer service for an upload slot and puts the file there; returns the
     * download address.
     */
    private String upload(AbstractXMPPConnection connection, final ChatMessageFile file) throws Exception {
        // A slot request of the HTTP File Upload protocol, sent as an empty request element
        // carrying the file's name, size and type.
        IQ request = new IQ("request", UPLOAD_NAMESPACE) {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.attribute("filename", file.getFileName());
                xml.attribute("size", String.valueOf(file.getFileSize()));
                xml.attribute("content-type", file.getContentType());
                xml.setEmptyElement();
                return xml;
            }
        };
        request.setType(IQ.Type.get);
        request.setTo(JidCreate.from(ServerInfo.getIMFileTransferService()));
        // Blocks the worker until the service answers; an error answer or a timeout throws, and
        // sendFile logs it.
        IQ answer = connection.createStanzaCollectorAndSend(request).nextResultOrThrow();
        // The answer is read as raw XML and parsed into a generic element tree whose put child
        // holds the upload address and whose get child holds the download address.
        StandardExtensionElement slot = StandardExtensionElementProvider.INSTANCE
                .parse(PacketParserUtils.getParserFor(((UnparsedIQ) answer).getContent().toString()));
        StandardExtensionElement putSlot = slot.getFirstElement("put");
        HttpURLConnection put = (HttpURLConnection) new URL(putSlot.getAttributeValue("url")).openConnection();
        put.setRequestMethod("PUT");
        // Every header the slot lists is copied into the PUT request.
        for (StandardExtensionElement header : putSlot.getElements("header")) {
            put.setRequestProperty(header.getAttributeValue("name"), header.getText());
        }
        put.setDoOutput(true);
        // Fixed-length streaming announces the file size, so the bytes written must match that
        // size.
        put.setFixedLengthStreamingMode(file.getFileSize());
        put.setRequestProperty("Content-Type", file.getContentType());
        copy(new FileInputStream(file.getFile()), put.getOutputStream());
        // Any status outside 2xx throws: 201 passes and 413 fails.
        if (put.getResponseCode() / 100 != 2) {
            throw new IllegalStateException("upload refused: " + put.getResponseCode());
        }
        return slot.getFirstElement("get").getAttributeValue("url");
    }

    /**
     * The received message; a file it announces is downloaded into the chat's file cache.
     */
    private ChatMessage incoming(final Chat chat, Message stanza) {
        // The timestamp is the local time of receipt, not the sender's.
        ChatMessage message = new ChatMessage(messageId(stanza), stanza.getBody(), System.currentTimeMillis(), false);
        ExtensionElement extension = stanza.getExtension(FILE_ELEMENT, FILE_NAMESPACE);
        if (extension instanceof StandardExtensionElement) {
            final StandardExtensionElement element = (StandardExtensionElement) extension;
            final ChatMessageFile file = new ChatMessageFile(fileCache(chat), element.getAttributeValue("key"),
                    element.getAttributeValue("name"), Long.parseLong(element.getAttributeValue("size")),
                    element.getAttributeValue("type"));
            // A file message gets empty text instead of the body, which holds the download
            // address.
            message = new ChatMessage(message.getId(), "", message.getTimestamp(), false);
            message.setFile(file);
            // Pending until the download attempt ends. It is cleared even when the download fails,
            // so a failed file looks finished.
            file.setDownloadPending(true);
            mWorker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The download runs on the worker thread, queued behind any earlier work.
                        copy(new URL(element.getAttributeValue("url")).openStream(), new FileOutputStream(file.getFile()));
                    } catch (Exception e) {
                        ClientLog.e(LOG_TAG, "download failed: " + e.getMessage());
                    }
                    file.setDownloadPending(false);
                    Data.onChatChanged(chat);
                }
            });
        }
        return message;
    }

    private static InstantMessagingFileCache fileCache(Chat chat) {
        // Each chat has its own cache, keyed by the chat's jabber id.
        return new InstantMessagingFileCache(MobileClientApp.getInstance(), chat.getJabberId());
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Stops when read returns -1 at end of stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed in the finally block, on success and on failure.
            in.close();
            out.close();
        }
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
                // Success only when the action completes without an exception. The listener is
                // called on the worker thread in every case, including when offline.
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
        // Stanzas without an id get a random UUID so each message still has one.
        return id != null ? id : UUID.randomUUID().toString();
    }

    static String localPart(String jabberId) {
        int at = jabberId.indexOf('@');
        // at > 0 returns an id without '@', or one that begins with '@', unchanged; "user7@host"
        // gives "user7".
        return at > 0 ? jabberId.substring(0, at) : jabberId;
    }
}
