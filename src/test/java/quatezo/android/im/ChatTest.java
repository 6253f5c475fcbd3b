/*
 * End-to-end Robolectric tests of the app's chat features against a local XMPP server. Setup
 * empties both accounts' rosters, keeps bob's connection open with a listener that collects
 * alice's messages into mBobReceived, then attaches the app and waits until its ChatEngine is
 * connected. Each test drives the app's screens, action menu and dialogs, then checks the outcome
 * in the app's state, its chat database and the stanzas bob receives. Checks that depend on the
 * server go through StandIn.waitFor polling, while purely local UI steps only need StandIn.idle.
 * The helpers at the end lay out lists, find rows by label and scan received messages.
 */
package quatezo.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.contacts.ContactDetailsFragment;
import quatezo.android.contacts.ContactsFragment;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MucChat;
import quatezo.android.datamodel.dao.chat.ChatEntity;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.recents.CallLogFragment;
import quatezo.android.testing.StandIn;

/**
 * The chat screens against the XMPP server of the README (prosody on loopback): the app logs in as
 * alice through the stand-in's provisioning; bob answers from a second connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Every JID in the tests is built on this domain, while connect reaches the server as
     * localhost on port 5222.
     */
    private static final String DOMAIN = "im.pbx.example";
    /**
     * Bare JID under which the app keys bob's chat, as in getChat(BOB) and the database lookup
     * findById(BOB).
     */
    private static final String BOB = "bob@" + DOMAIN;

    /**
     * Bob's own session, opened in setup and closed in disconnect. Tests use it to send to alice,
     * answer subscriptions and own group rooms.
     */
    private XMPPTCPConnection mBob;
    /**
     * Filled from the connection's listener thread while waitFor polls read it on the test thread,
     * so it needs a list that tolerates concurrent adds and iteration.
     */
    private final List<Message> mBobReceived = new CopyOnWriteArrayList<>();
    /**
     * Only valid after startChatService, because setup fetches it from the app once the service is
     * started.
     */
    private ChatEngine mEngine;

    @Before
    public void attachAndConnect() throws Exception {
        // the accounts start without subscriptions
        XMPPTCPConnection alice = connect("alice", "alice-im-token");
        // Alice's direct session exists only to clear her roster, and it is closed before the app
        // logs in as alice itself.
        removeRoster(alice);
        alice.disconnect();
        mBob = connect("bob", "bob-im-token");
        removeRoster(mBob);
        // With accept_all, bob's roster approves alice's subscription requests without any answer
        // from the test, which the invite in the first test and subscribeBoth depend on.
        Roster.getInstanceFor(mBob).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // The filter admits only Message stanzas whose sender starts with alice, so the cast
        // cannot fail. Group messages come from the room's JID instead, which is why
        // groupChatActions adds its own room listener.
        mBob.addAsyncStanzaListener(stanza -> mBobReceived.add((Message) stanza),
                stanza -> stanza instanceof Message && stanza.getFrom() != null
                        && stanza.getFrom().toString().startsWith("alice"));

        assertEquals(7, StandIn.attach());
        StandIn.openMainScreen();
        MobileClientApp.startChatService();
        mEngine = MobileClientApp.getChatEngine();
        // Tests assume the app is online, so bob's first message cannot reach alice before her
        // session exists.
        StandIn.waitFor(() -> mEngine.isConnected());
    }

    /**
     * Each connection gets a nanoTime resource, so two sessions of the same user get distinct full
     * JIDs. TLS is switched off for the loopback server.
     */
    private static XMPPTCPConnection connect(String user, String token) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(DOMAIN).setHost("localhost").setPort(5222).setUsernameAndPassword(user, token)
                .setResource("test" + System.nanoTime()).setSecurityMode(org.jivesoftware.smack.ConnectionConfiguration.SecurityMode.disabled)
                .build());
        connection.connect().login();
        return connection;
    }

    private static void removeRoster(XMPPTCPConnection connection) throws Exception {
        Roster roster = Roster.getInstanceFor(connection);
        // reloadAndWait blocks until the server's roster has arrived. Without it getEntries could
        // be empty and leave subscriptions from earlier runs in place.
        roster.reloadAndWait();
        for (org.jivesoftware.smack.roster.RosterEntry entry : roster.getEntries()) {
            roster.removeEntry(entry);
        }
    }

    @After
    public void disconnect() {
        // The app's service is stopped first. mBob is still null when setup failed before bob
        // connected.
        MobileClientApp.stopChatService();
        if (mBob != null) {
            mBob.disconnect();
        }
    }

    @Test
    public void conversationFromListWithSubscriptionAndReadConfirmations() throws Exception {
        // a message from bob puts the chat into the list (the main screen's chat page), unread
        MainPhoneActivity main = (MainPhoneActivity) MobileClientApp.sMainActivity;
        // Pages are found by the tag page_ followed by the tab name.
        main.showPage(UserInfo.Tab.CHAT);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("page_CHAT") instanceof ChatListFragment);
        ChatManager.getInstanceFor(mBob).chatWith(JidCreate.entityBareFrom("alice@" + DOMAIN)).send("hello alice");
        ListView list = main.findViewById(R.id.chatList);
        // The row is null until the list has been laid out with the new chat, so both conditions
        // are polled together.
        StandIn.waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0) != null);
        assertEquals("hello alice", ((TextView) row(list, 0).findViewById(R.id.chatListLastMessage)).getText().toString());
        // Bold name marks the chat as unread.
        assertEquals(Typeface.BOLD, ((TextView) row(list, 0).findViewById(R.id.chatListName)).getTypeface().getStyle());

        // a tap opens the conversation (MobileClientApp.openChat on a phone)
        shadowOf(list).performItemClick(0);
        // Robolectric only records the started intent, so the conversation activity is built by
        // hand from it.
        Intent intent = shadowOf(MobileClientApp.sMainActivity).getNextStartedActivity();
        assertEquals(HelperActivity.CHAT, intent.getIntExtra("fragment", 0));
        HelperActivity chatActivity = Robolectric.buildActivity(HelperActivity.class, intent).setup().get();
        ListView messages = chatActivity.findViewById(R.id.chatMessages);
        StandIn.waitFor(() -> messages.getAdapter().getCount() == 1);
        assertEquals("hello alice", text(messages, 0));

        // reading it confirms it to bob and stores the time in the chat database
        Chat chat = mEngine.getChat(BOB);
        // The stored read-confirmation time must equal the message's own timestamp, not the time
        // it was read.
        long received = chat.getMessages().get(0).getTimestamp();
        StandIn.waitFor(() -> marker(mBobReceived) != null);
        ChatEntity stored = Data.getChatDatabase().chatDao().findById(BOB);
        assertEquals(received, stored.getLastReadConfirmationSent().getTime());
        assertFalse(chat.isUnread());

        // nothing is sent while bob is no chat peer; an empty message is never sent
        EditText input = chatActivity.findViewById(R.id.chatInput);
        // Whitespace-only text is never sent, and real text is refused while bob is not yet a chat
        // peer. A count that stays at 1, bob's message, shows that neither was added.
        input.setText("   ");
        chatActivity.findViewById(R.id.chatSend).performClick();
        input.setText("too early");
        chatActivity.findViewById(R.id.chatSend).performClick();
        StandIn.idle();
        assertEquals(1, chat.getMessages().size());

        // the subscription invite of the action menu; bob accepts and subscribes back
        clickAction(actions(chatActivity), chat.getContact().getChatSubscribeResourceId());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once alice's invite reaches him, bob's roster holds alice through accept_all. His own
        // request back completes the two-way subscription that canISend waits for.
        org.jxmpp.jid.BareJid alice = JidCreate.bareFrom("alice@" + DOMAIN);
        StandIn.waitFor(() -> Roster.getInstanceFor(mBob).getEntry(alice) != null);
        Roster.getInstanceFor(mBob).createItemAndRequestSubscription(alice, "alice", null);
        StandIn.waitFor(() -> chat.canISend());

        input.setText("hi bob");
        chatActivity.findViewById(R.id.chatSend).performClick();
        StandIn.waitFor(() -> body(mBobReceived, "hi bob"));
        // A successful send clears the input field.
        assertEquals("", input.getText().toString());
        StandIn.waitFor(() -> messages.getAdapter().getCount() == 2);
        assertEquals("hi bob", text(messages, 1));

        // bob's read confirmation is kept with the time of alice's message
        Message marker = mBob.getStanzaFactory().buildMessageStanza().ofType(Message.Type.chat)
                .to(JidCreate.entityBareFrom("alice@" + DOMAIN))
                .addExtension(StandardExtensionElement.builder("displayed", "urn:xmpp:chat-markers:0")
                        .addAttribute("id", "x").build()).build();
        // The marker's id is not matched against any message here. The expected confirmation time
        // is still that of alice's last sent message.
        mBob.sendStanza(marker);
        long sent = chat.getLastMessageSent().getTimestamp();
        // The confirmation must reach both the database row and the in-memory chat.
        StandIn.waitFor(() -> Data.getChatDatabase().chatDao().findById(BOB).getLastReadConfirmationReceived().getTime() == sent);
        assertEquals(sent, chat.getLastReadConfirmationReceived());

        // revoking ends the chat
        clickAction(actions(chatActivity), R.string.chat_action_revoke_subscription);
        // The screen closes at once, but canISend only turns false after the server round trip,
        // hence the wait.
        assertTrue(chatActivity.isFinishing());
        StandIn.waitFor(() -> !chat.canISend());
    }

    @Test
    public void pictureSentAndReceivedIsShownAndShared() throws Exception {
        // Both directions of subscription are needed before either side can send.
        subscribeBoth();
        HelperActivity activity = helper(HelperActivity.CHAT, BOB);
        ChatFragment fragment = (ChatFragment) fragment(activity);

        // alice picks a file: it goes up to the file transfer service and bob gets its address
        File picked = File.createTempFile("photo", ".png");
        // The result handler is called directly with request code 1 and a file URI, skipping the
        // system picker.
        Files.write(picked.toPath(), "not really a png".getBytes("UTF-8"));
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Bob only gets the file element after the upload, so its url can then be fetched and must
        // return exactly the bytes written.
        StandIn.waitFor(() -> fileOf(mBobReceived) != null);
        StandardExtensionElement file = fileOf(mBobReceived);
        assertEquals(picked.getName(), file.getAttributeValue("name"));
        try (InputStream in = new URL(file.getAttributeValue("url")).openStream()) {
            assertEquals("not really a png", new String(in.readAllBytes(), "UTF-8"));
        }

        // bob sends it back: alice downloads it into the chat's file cache
        Message back = mBob.getStanzaFactory().buildMessageStanza().ofType(Message.Type.chat)
                .to(JidCreate.entityBareFrom("alice@" + DOMAIN)).setBody(file.getAttributeValue("url"))
                .addExtension(StandardExtensionElement.builder("file", "urn:quatezo:chat:file:0")
                        .addAttribute("key", "k2").addAttribute("name", "back.png").addAttribute("size", "16")
                        .addAttribute("type", "image/png").addAttribute("url", file.getAttributeValue("url")).build())
                .build();
        // Key and name together form the cached file name, as the later content URI ending
        // k2_back.png shows.
        mBob.sendStanza(back);
        Chat chat = mEngine.getChat(BOB);
        // The second message appears before its download finishes, so the message count and the
        // downloaded flag are polled together.
        StandIn.waitFor(() -> chat.getMessages().size() == 2 && chat.getMessages().get(1).getFile().isFileDownloaded());
        ChatMessage received = chat.getMessages().get(1);
        // Received files are cached under an IM directory, which the FileProvider URI mirrors as
        // IM, then the JID, then key_name.
        assertTrue(received.getFile().getFile().getPath().contains("/IM/"));
        ListView messages = activity.findViewById(R.id.chatMessages);
        // A file message's row shows the file name as its text.
        StandIn.waitFor(() -> messages.getAdapter().getCount() == 2 && "back.png".equals(text(messages, 1)));

        // a tap shows it in the image viewer; sharing opens it through the FileProvider, and the
        // viewer closes when that returns
        shadowOf(messages).performItemClick(1);
        StandIn.idle();
        Fragment viewer = fragment(activity);
        assertTrue(viewer instanceof ChatImageFragment);
        assertEquals(View.GONE, viewer.getView().findViewById(R.id.progress_bar).getVisibility());
        // Share is triggered through onOptionsItemSelected with a fake menu item rather than a
        // real menu tap.
        viewer.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1147));
        // Started for a result, so the viewer can react when the viewing app returns.
        Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://quatezo.android.app.fileprovider/IM/" + BOB + "/k2_back.png", view.getData().toString());
        // Even a cancelled result closes the viewer and brings back the ChatFragment.
        shadowOf(activity).receiveResult(view, Activity.RESULT_CANCELED, null);
        StandIn.idle();
        assertTrue(fragment(activity) instanceof ChatFragment);

        // the action menu removes the chat's cached files
        clickAction(actions(activity), R.string.chat_action_remove_files);
        // Removing files deletes the cached copy from disk, not just the listing.
        assertFalse(received.getFile().getFile().exists());
    }

    @Test
    public void chatOpenedFromAContactAndFromARecentsRowDialsAndShowsTheContact() throws Exception {
        // the chat with bob begins before the address book arrives
        subscribeBoth();
        MainPhoneActivity main = (MainPhoneActivity) MobileClientApp.sMainActivity;
        // The contacts' modified time is reset to 0 before the page opens, and the test then waits
        // for three contacts to load.
        ServerInfo.setContactsModifiedOn(0);
        main.showPage(UserInfo.Tab.CONTACTS);
        ContactsFragment contacts = (ContactsFragment) main.getSupportFragmentManager().findFragmentByTag("page_CONTACTS");
        StandIn.waitFor(() -> contacts.getAdapter().getItemCount() == 3);

        // the chat action of bob's details
        row(contacts.getRecyclerView(), "Baker, Bob").performClick();
        // Tapping a contact shows its details in details_container, whose chat button is pressed
        // next.
        StandIn.idle();
        main.getSupportFragmentManager().findFragmentById(R.id.details_container).getView()
                .findViewById(R.id.button_chat).performClick();
        // The intent is kept so the chat can later be opened as if from the contact.
        Intent fromContact = assertChatWithBobStarted(main);

        // the chat button of bob's call in the recents
        main.showPage(UserInfo.Tab.RECENTS);
        StandIn.idle();
        // The recents page holds the call log in a child fragment inside R.id.frame.
        CallLogFragment recents = (CallLogFragment) main.getSupportFragmentManager().findFragmentByTag("page_RECENTS")
                .getChildFragmentManager().findFragmentById(R.id.frame);
        // onRefresh is called by hand to load the four calls.
        recents.onRefresh();
        RecyclerView calls = recents.getView().findViewById(R.id.calllog_list);
        StandIn.waitFor(() -> calls.getAdapter().getItemCount() == 4);
        // The call row shows Bob Baker while the contacts list shows Baker, Bob. Both must lead to
        // contact c1.
        row(calls, "Bob Baker").findViewById(R.id.button_chat).performClick();
        assertChatWithBobStarted(main);

        // the conversation opened from his details: its actions show bob's details over the chat,
        // then call his default number (his favourite, the mobile)
        HelperActivity activity = Robolectric.buildActivity(HelperActivity.class, fromContact).setup().get();
        // This conversation was opened from the contact, so its actions know contact c1.
        StandIn.idle();
        clickAction(actions(activity), R.string.chat_action_open_contact);
        // The details replace the chat in the same container, and popping the back stack returns
        // to the chat before the dial action.
        assertTrue(fragment(activity) instanceof ContactDetailsFragment);
        assertEquals("c1", fragment(activity).getArguments().getString("bookId"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        clickAction(actions(activity), R.string.chat_action_dial);
        // Dialling uses bob's default number, here his mobile.
        assertEquals("+491701234567", UserInfo.getLastDialedNumber());
    }

    /**
     * getNextStartedActivity consumes the recorded start, so each call checks the next activity
     * that was launched.
     */
    private static Intent assertChatWithBobStarted(Activity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelperActivity.CHAT, intent.getIntExtra("fragment", 0));
        assertEquals("c1", intent.getStringExtra("contact_id"));
        assertEquals(BOB, intent.getStringExtra("jabber_id"));
        return intent;
    }

    @Test
    public void groupChatActions() throws Exception {
        // Bob creates and owns the room. Granting alice ownership should show her owner actions,
        // and after the invite the room appears as her only chat.
        MultiUserChat room = room("team");
        room.grantOwnership(JidCreate.bareFrom("alice@" + DOMAIN));
        room.invite(JidCreate.entityBareFrom("alice@" + DOMAIN), "join us");
        String roomJid = room.getRoom().toString();
        StandIn.waitFor(() -> mEngine.getChats().size() == 1);
        MucChat chat = mEngine.getChats().get(0).getMucChat();
        assertNotNull(chat);
        assertTrue(chat.isMeOwner());
        // Two members counted, bob and alice.
        assertEquals(2, chat.getChatRoom().getMembersCount());

        HelperActivity activity = helper(HelperActivity.CHAT, roomJid);
        ListView actions = actions(activity);
        // As an owner alice can remove members but has no leave action.
        assertNull(actionRow(actions, R.string.chat_action_leave_group));
        assertNotNull(actionRow(actions, R.string.chat_action_remove_from_group));

        clickAction(actions, R.string.chat_action_rename_group);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's text field is found by walking its view tree.
        editText(dialog.getWindow().getDecorView()).setText("Team");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Renaming sets the room subject on the server, which bob's room object reports, and the
        // app's room name follows.
        StandIn.waitFor(() -> "Team".equals(room.getSubject()));
        assertEquals("Team", chat.getChatRoom().getName());

        // alice writes to the group; bob's read confirmation shows when she taps her message
        room.addMessageListener(message -> mBobReceived.add(message));
        // Room messages carry the room's JID as sender, so the connection filter misses them. This
        // listener feeds them into the same list.
        EditText input = activity.findViewById(R.id.chatInput);
        input.setText("hi team");
        activity.findViewById(R.id.chatSend).performClick();
        StandIn.waitFor(() -> body(mBobReceived, "hi team"));
        // Bob's displayed marker goes to the room. The app records it per member against the time
        // of alice's last sent message.
        room.sendMessage(mBob.getStanzaFactory().buildMessageStanza().addExtension(
                StandardExtensionElement.builder("displayed", "urn:xmpp:chat-markers:0").addAttribute("id", "x").build()));
        StandIn.waitFor(() -> chat.getLocalizedReadContactList(chat.getLastMessageSent().getTimestamp()).contains(BOB));
        ListView messages = activity.findViewById(R.id.chatMessages);
        // Tapping alice's last message opens a dialog listing the members who read it.
        shadowOf(messages).performItemClick(messages.getAdapter().getCount() - 1);
        assertEquals("Read by:\n" + BOB, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // invite carol, then remove her again: the room's member list follows
        String carol = "carol@" + DOMAIN;
        clickAction(actions(activity), R.string.chat_action_add_to_group);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(carol);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait covers both the server's member list and the app's count, which rises to 3.
        StandIn.waitFor(() -> members(room).contains(carol) && chat.getChatRoom().getMembersCount() == 3);
        clickAction(actions(activity), R.string.chat_action_remove_from_group);
        ListView choice = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choice.getAdapter().getCount());   // bob and carol, not alice herself
        // The choice list's order is not fixed, so carol's index is looked up rather than assumed.
        int index = carol.equals(choice.getAdapter().getItem(0).toString()) ? 0 : 1;
        choice.performItemClick(null, index, 0);
        StandIn.waitFor(() -> !members(room).contains(carol) && chat.getChatRoom().getMembersCount() == 2);

        clickAction(actions(activity), R.string.chat_action_group_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming delete finishes the screen and drops the room from the engine's chats.
        StandIn.waitFor(() -> activity.isFinishing());
        assertTrue(mEngine.getChats().isEmpty());

        // in bob's other room alice is a member: she may leave it, not delete it
        MultiUserChat other = room("other");
        // Alice only gets membership here, not ownership, so the member actions apply.
        other.grantMembership(JidCreate.bareFrom("alice@" + DOMAIN));
        other.invite(JidCreate.entityBareFrom("alice@" + DOMAIN), "join us");
        // Two occupants means alice has really joined before her screen is opened.
        StandIn.waitFor(() -> mEngine.getChats().size() == 1 && other.getOccupantsCount() == 2);
        MucChat member = mEngine.getChats().get(0).getMucChat();
        HelperActivity otherActivity = helper(HelperActivity.CHAT, other.getRoom().toString());
        actions = actions(otherActivity);
        // A plain member has leave but no delete.
        assertNull(actionRow(actions, R.string.chat_action_group_delete));
        clickAction(actions, R.string.chat_action_leave_group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving drops the room locally and leaves bob as its only occupant.
        StandIn.waitFor(() -> mEngine.getChats().isEmpty() && other.getOccupantsCount() == 1);
    }

    @Test
    public void logoutEndsTheChatConnection() {
        // as the account screen's logout does
        quatezo.android.app.ModuleManager.getModuleManager().getAppInterface().logout(null);
        // Logout disconnects the engine and clears the app's chat service reference.
        StandIn.waitFor(() -> !mEngine.isConnected());
        assertNull(MobileClientApp.getChatService());
    }

    // ---- helpers

    private void subscribeBoth() throws Exception {
        // Bob asks to subscribe to alice. Once the app records SUBSCRIBE_RECEIVED, alice accepts
        // through the engine. Bob's accept_all then completes the reverse direction, and canISend
        // turns true.
        Roster.getInstanceFor(mBob).createItemAndRequestSubscription(JidCreate.bareFrom("alice@" + DOMAIN), "alice", null);
        StandIn.waitFor(() -> Data.getChatPeers().getSubscriptionState(BOB)
                == quatezo.android.datamodel.ChatPeers.SubscriptionState.SUBSCRIBE_RECEIVED);
        mEngine.answerSubscription(BOB, true, null);
        StandIn.waitFor(() -> mEngine.getChat(BOB).canISend());
    }

    private MultiUserChat room(String name) throws Exception {
        MultiUserChat room = MultiUserChatManager.getInstanceFor(mBob)
                .getMultiUserChat(JidCreate.entityBareFrom(name + System.nanoTime() + "@conference." + DOMAIN));
        // makeInstant accepts the default configuration, so the room opens to others right away.
        room.create(Resourcepart.from("bob")).makeInstant();
        return room;
    }

    private static List<String> members(MultiUserChat room) {
        // Returns the JIDs with member affiliation. Any query failure becomes an AssertionError,
        // so the helper can be called inside lambdas without a throws clause.
        List<String> jids = new java.util.ArrayList<>();
        try {
            for (org.jivesoftware.smackx.muc.Affiliate member : room.getMembers()) {
                jids.add(member.getJid().toString());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return jids;
    }

    /** Opens the conversation's action menu from its toolbar item. */
    private static ListView actions(HelperActivity activity) {
        shadowOf(activity).clickMenuItem(1148);
        ListView actions = activity.findViewById(R.id.chatActions);
        // The action list only counts as open once it is visible.
        assertEquals(View.VISIBLE, actions.getVisibility());
        return actions;
    }

    private static HelperActivity helper(int fragment, String jabberId) {
        // Opens the conversation screen for a JID the same way the app's own intents do, with the
        // fragment type and jabber_id extras.
        Intent intent = new Intent(MobileClientApp.getInstance(), HelperActivity.class)
                .putExtra("fragment", fragment).putExtra("jabber_id", jabberId);
        HelperActivity activity = Robolectric.buildActivity(HelperActivity.class, intent).setup().get();
        StandIn.idle();
        return activity;
    }

    private static Fragment fragment(FragmentActivity activity) {
        // Screens swap their main fragment in R.id.drawerItem, so this returns whichever one is
        // current.
        return activity.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
    }

    private static View row(ListView list, int position) {
        // A ListView creates child views only during layout. measure(0, 0) is an unspecified
        // measure, the fixed 1000 by 2000 layout creates the rows, and getChildAt returns null for
        // a position without a row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    private static View row(RecyclerView list, String name) {
        // An exact 480 by 4000 size makes the RecyclerView create rows, which are then matched by
        // their name text.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(ListView list, int position) {
        // The row is built from the adapter, so this works for positions that were never laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.chatMessageText)).getText().toString();
    }

    private static View actionRow(ListView actions, int stringId) {
        // Actions are matched by label rather than position, because the set of actions changes
        // with the chat and the user's role.
        String label = actions.getContext().getString(stringId);
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            View row = actions.getAdapter().getView(i, null, actions);
            if (label.equals(((TextView) row.findViewById(R.id.action_text)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static void clickAction(ListView actions, int stringId) {
        View row = actionRow(actions, stringId);
        assertNotNull(actions.getContext().getString(stringId), row);
        actions.getOnItemClickListener().onItemClick(actions, row, 0, 0);
        // idle lets the action's follow-up work, such as dialogs or fragment changes, finish
        // before the caller checks.
        StandIn.idle();
    }

    private static EditText editText(View view) {
        // Depth-first search that returns the first EditText found, or null if there is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean body(List<Message> received, String body) {
        for (Message message : received) {
            // An exact body match, so a substring does not count.
            if (body.equals(message.getBody())) {
                return true;
            }
        }
        return false;
    }

    private static Object marker(List<Message> received) {
        for (Message message : received) {
            // Returns the first message carrying a displayed chat marker, or null.
            if (message.getExtension("displayed", "urn:xmpp:chat-markers:0") != null) {
                return message;
            }
        }
        return null;
    }

    private static StandardExtensionElement fileOf(List<Message> received) {
        for (Message message : received) {
            Object file = message.getExtension("file", "urn:quatezo:chat:file:0");
            // Only the generic StandardExtensionElement form exposes the attributes that the test
            // reads.
            if (file instanceof StandardExtensionElement) {
                return (StandardExtensionElement) file;
            }
        }
        return null;
    }
}
