/*
 * Shows one instant-messaging chat and lets the user write in it. onCreateView resolves the jabber
 * id from the arguments, falling back to an address-book contact, then fetches the Chat from the
 * app's ChatEngine and wires a MessageAdapter, the send button and the optional invite dialog. If
 * either the engine or the id is missing, mChat stays null and the later hooks skip their work.
 * Between onResume and onPause a Data listener reloads the list whenever this chat changes, and
 * each reload while resumed also sends a read confirmation. Text goes out through send and picked
 * files through onActivityResult, while the ChatActionList callbacks close, replace or cover this
 * fragment.
 */
package quatezo.android.im;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.contacts.ContactDetailsFragment;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.filecache.InstantMessagingFileCache;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.util.Utilities;

/**
 * One chat: its messages, a line to write, and the chat action menu (ChatActionList). Arguments:
 * "argJabberId" (or "argContactId", a book id), "argWithInviteDialog" to ask for a subscription at
 * once, "hasTitleBar".
 */
public class ChatFragment extends Fragment implements ChatActionList.EventListener {

    /**
     * Tag for logging, and also the key under which the data listener is added in onResume and
     * removed in onPause.
     */
    private static final String LOG_TAG = ChatFragment.class.getSimpleName();

    /**
     * Menu item ids, matched in onOptionsItemSelected.
     */
    private static final int MENU_ACTIONS = 1148;
    private static final int MENU_ATTACH = 1149;
    /**
     * Request code for the file picker started from the attach item; onActivityResult ignores any
     * other code.
     */
    private static final int REQUEST_FILE = 1;

    /**
     * Set by the host before the view is built; when it is null, the chat name goes into the
     * layout's own title view.
     */
    private ActionBar mActionBar;
    /**
     * Null when onCreateView could not resolve a chat; onResume and onCreateOptionsMenu test it
     * and then do nothing.
     */
    private Chat mChat;
    /**
     * Per-contact file cache, created for the same jabber id as the chat and passed to the action
     * list and the image viewer.
     */
    private InstantMessagingFileCache mFileCache;
    private ArrayAdapter<ChatMessage> mAdapter;
    private ListView mMessageList;
    private ListView mActionList;
    private EditText mInput;

    public ChatFragment() {
    }

    public void setActionBar(ActionBar actionBar) {
        mActionBar = actionBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the host never calls onCreateOptionsMenu, so the action and attach items
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        mMessageList = (ListView) view.findViewById(R.id.chatMessages);
        mActionList = (ListView) view.findViewById(R.id.chatActions);
        mInput = (EditText) view.findViewById(R.id.chatInput);
        TextView title = (TextView) view.findViewById(R.id.chatTitle);

        // Missing arguments are treated as an empty bundle, so every lookup below falls back to
        // its default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String jabberId = args.getString("argJabberId");
        // A contact id is used only when no jabber id is given; an unknown contact leaves the id
        // empty.
        if (jabberId == null || jabberId.isEmpty()) {
            Contact contact = Data.getAddressBook().getContactByBookId(args.getString("argContactId", ""));
            jabberId = contact != null ? contact.getJabberId() : "";
        }
        ChatEngine engine = MobileClientApp.getChatEngine();
        // The early exit returns the bare layout with mChat, mAdapter and mFileCache left null.
        if (engine == null || jabberId.isEmpty()) {
            ClientLog.e(LOG_TAG, "no chat engine or jabber id");
            Utilities.showToast(R.string.chat_not_connected);
            return view;
        }
        mChat = engine.getChat(jabberId);
        mFileCache = new InstantMessagingFileCache(getContext(), jabberId);

        String name = mChat.getContact().getFullName();
        // hasTitleBar defaults to true, so with an action bar set the contact's full name goes
        // into the bar and the in-layout title is hidden; otherwise the in-layout title shows it.
        if (args.getBoolean("hasTitleBar", true) && mActionBar != null) {
            mActionBar.setTitle(name);
            title.setVisibility(View.GONE);
        } else {
            title.setText(name);
        }

        mAdapter = new MessageAdapter();
        mMessageList.setAdapter(mAdapter);
        // A tap on a message with a file opens it in ChatImageFragment, and a tap on one's own
        // text message in a group chat shows who has read it; other taps do nothing.
        mMessageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ChatMessage message = mAdapter.getItem(position);
                if (message.hasFile()) {
                    openImage(message);
                } else if (mChat.isGroupChat() && message.isOutgoing()) {
                    // who of the group has read it (MucChat keeps each member's read confirmation)
                    new AlertDialog.Builder(getActivity())
                            .setMessage(mChat.getMucChat().getLocalizedReadContactList(message.getTimestamp()))
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });
        view.findViewById(R.id.chatSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // Starts the subscription request right away when the caller asked for it.
        if (args.getBoolean("argWithInviteDialog", false)) {
            ChatSubscription.handleUserAction(getActivity(), jabberId);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // No chat was resolved, so there is nothing to listen to or show.
        if (mChat == null) {
            return;
        }
        // Both callbacks compare the chat by identity with mChat and reload only for this chat,
        // posting to the UI thread because refresh touches views.
        Data.addListener(LOG_TAG, new GenericDataListener() {
            @Override
            public void onChatElementChange(Chat chat, ChatMessage message) {
                if (chat == mChat) {
                    refreshOnUiThread();
                }
            }

            @Override
            public void onChatChange(Chat chat) {
                if (chat == mChat) {
                    refreshOnUiThread();
                }
            }
        });
        // Reloads once now, since changes made while paused were not delivered to a listener.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener by the same key it was added with, so change callbacks stop while
        // the fragment is paused.
        Data.removeListener(LOG_TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items are offered only when a chat exists, which keeps toggleActions and the file picker
        // from running without one.
        if (mChat != null) {
            menu.add(0, MENU_ACTIONS, 1, R.string.chat_actions).setIcon(R.drawable.ic_more_chat)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, MENU_ATTACH, 2, R.string.chat_attach_file).setIcon(android.R.drawable.ic_menu_upload)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ACTIONS) {
            toggleActions();
            return true;
        }
        if (item.getItemId() == MENU_ATTACH) {
            // Opens the system picker for any openable content; the result arrives in
            // onActivityResult with REQUEST_FILE.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), REQUEST_FILE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleActions() {
        // Acts as a toggle: a visible list is hidden, and a hidden list is rebuilt and shown.
        if (mActionList.getVisibility() == View.VISIBLE) {
            mActionList.setVisibility(View.GONE);
        } else {
            // built anew each time, so the rows follow the current state of the chat
            new ChatActionList(mActionList, mChat, mFileCache, getActivity(), this);
            mActionList.setVisibility(View.VISIBLE);
        }
    }

    private void send() {
        // Surrounding whitespace is dropped, so a message of only spaces is not sent.
        String text = mInput.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        ChatEngine engine = MobileClientApp.getChatEngine();
        // Checks run in order, connection first and then whether this chat allows sending, each
        // with its own toast.
        if (engine == null || !engine.isConnected()) {
            Utilities.showToast(R.string.chat_not_connected);
            return;
        }
        if (!mChat.canISend()) {
            Utilities.showToast(R.string.chat_cannot_send);
            return;
        }
        engine.sendMessage(mChat, text);
        // The input is cleared only after the message was handed to the engine, so rejected text
        // stays for another try.
        mInput.setText("");
    }

    /**
     * The picked picture or file: copied into the chat's file cache and sent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChatEngine engine = MobileClientApp.getChatEngine();
        // Cancelled picks, other request codes and results without a URI return silently.
        if (requestCode != REQUEST_FILE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (engine == null || !engine.isConnected() || !mChat.canISend()) {
            Utilities.showToast(R.string.chat_not_connected);
            return;
        }
        Uri uri = data.getData();
        // The last URI segment serves as the file name, or "file" when the URI has none; a missing
        // MIME type is sent as application/octet-stream.
        String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file";
        String type = getContext().getContentResolver().getType(uri);
        // The picked content is first copied into the chat's cache, and the engine is then given
        // that local file.
        File local = mFileCache.createLocalFile(name);
        try (InputStream in = getContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(local)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8192-byte blocks until read returns 0 or -1; for example, if each read
            // fills the buffer, a 20000-byte file is written as 8192, 8192 and 3616 bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "cannot read " + uri + ": " + e.getMessage());
            Utilities.showToast(R.string.chat_action_failed);
            return;
        }
        engine.sendFile(mChat, local, name, type != null ? type : "application/octet-stream");
    }

    private void openImage(ChatMessage message) {
        ChatImageFragment fragment = new ChatImageFragment();
        fragment.setChatMessageFile(message.getFile());
        fragment.setFileCache(mFileCache);
        showOver(fragment);
    }

    /**
     * Puts the fragment in place of this one; Back returns to the chat.
     */
    private void showOver(Fragment fragment) {
        FragmentActivity activity = getActivity();
        View view = getView();
        // Needs an attached activity and a view whose parent is a ViewGroup, because that parent's
        // id names the container to replace; otherwise nothing happens.
        if (activity == null || view == null || !(view.getParent() instanceof ViewGroup)) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction()
                .replace(((ViewGroup) view.getParent()).getId(), fragment)
                .addToBackStack(null).commit();
    }

    private void refreshOnUiThread() {
        Activity activity = getActivity();
        // Skipped when the fragment is no longer attached to an activity.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    private void refresh() {
        // The whole list is rebuilt from the chat's messages, then scrolled to the last row; with
        // 5 messages that is position 4.
        mAdapter.clear();
        mAdapter.addAll(mChat.getMessages());
        mMessageList.setSelection(mAdapter.getCount() - 1);
        ChatEngine engine = MobileClientApp.getChatEngine();
        // The isResumed check means a refresh that runs after a pause sends no read confirmation.
        if (isResumed() && engine != null) {
            engine.sendReadConfirmation(mChat);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // ChatActionList.EventListener
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void onChatTerminated() {
        Activity activity = getActivity();
        // Inside HelperActivity the whole activity is finished; in any other FragmentActivity only
        // this fragment is removed.
        if (activity instanceof HelperActivity) {
            activity.finish();
        } else if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onChatActionClose() {
        mActionList.setVisibility(View.GONE);
    }

    /**
     * Shows the contact details: in the detail pane on tablets, over this chat on phones.
     */
    @Override
    public void onContactDetailsSelected(Bundle bundle) {
        ContactDetailsFragment details = new ContactDetailsFragment();
        details.setArguments(bundle);
        // The tablet pane is used only when the app's main activity is a MainTabletActivity;
        // otherwise the details cover this chat with a back stack entry.
        if (AppUtility.isTablet() && MobileClientApp.sMainActivity instanceof MainTabletActivity) {
            ((MainTabletActivity) MobileClientApp.sMainActivity).showDetailFragment(details);
        } else {
            showOver(details);
        }
    }

    @Override
    public void onScreenSharingSelected() {
        // Screen sharing opens in a separate HelperActivity, selected by the "fragment" extra.
        Intent intent = new Intent(getActivity(), HelperActivity.class);
        intent.putExtra("fragment", HelperActivity.SCREEN_SHARING);
        startActivity(intent);
    }

    /**
     * Binds each ChatMessage to a chat_message_item row, reusing convertView when the list passes
     * one.
     */
    private class MessageAdapter extends ArrayAdapter<ChatMessage> {
        MessageAdapter() {
            super(getActivity(), R.layout.chat_message_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.chat_message_item, parent, false);
            ChatMessage message = getItem(position);
            TextView text = (TextView) row.findViewById(R.id.chatMessageText);
            TextView time = (TextView) row.findViewById(R.id.chatMessageTime);
            String body = message.getText();
            // For a file message the file name comes first: a file "a.png" with text "hi" shows
            // "a.png", a line break and "hi", and with empty text only "a.png".
            if (message.hasFile()) {
                body = message.getFile().getFileName() + (body.isEmpty() ? "" : "\n" + body);
            }
            text.setText(body);
            time.setText(Utilities.formatDateTime(message.getTimestamp()));
            // Own messages are aligned right and received ones left, for both the text and the
            // time.
            int gravity = message.isOutgoing() ? Gravity.RIGHT : Gravity.LEFT;
            text.setGravity(gravity);
            time.setGravity(gravity);
            return row;
        }
    }
}
