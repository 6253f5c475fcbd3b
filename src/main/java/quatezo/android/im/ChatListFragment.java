/*
 * Shows the chat engine's chats in a list and keeps the list current while the fragment is
 * resumed. onCreateView builds the list and its adapter. onResume registers a data listener and
 * fills the list, and onPause removes that listener, so changes made during a pause are picked up
 * only by the refresh in the next onResume. Chat and message changes are posted to the activity's
 * UI thread before refresh replaces the adapter's rows and shows or hides the empty text.
 */
package quatezo.android.im;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.GenericDataListener;

/**
 * The list of chats, each with its name and last message; a tap opens the chat.
 */
public class ChatListFragment extends Fragment {

    /**
     * Serves both as the log tag and as the tag under which the data listener is added and
     * removed.
     */
    private static final String LOG_TAG = ChatListFragment.class.getSimpleName();

    private ChatListAdapter mAdapter;
    private TextView mEmptyText;

    public ChatListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_list_fragment, container, false);
        ListView list = (ListView) view.findViewById(R.id.chatList);
        mEmptyText = (TextView) view.findViewById(R.id.chatListEmpty);
        // The adapter is created here and starts empty; refresh depends on it existing, which
        // holds because onCreateView runs before onResume.
        mAdapter = new ChatListAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes the adapter's current contents, which are the list last set by
                // refresh.
                Chat chat = mAdapter.getItem(position);
                ClientLog.d(LOG_TAG, "open chat " + chat.getJabberId());
                MobileClientApp.openChat(chat.getContact(), getFragmentManager());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered on each resume and dropped in onPause, so the list reacts
        // only while it is visible.
        Data.addListener(LOG_TAG, new GenericDataListener() {
            @Override
            public void onChatChange(Chat chat) {
                refreshOnUiThread();
            }

            @Override
            public void onChatElementChange(Chat chat, ChatMessage message) {
                refreshOnUiThread();
            }
        });
        // Fills the list at once, because changes made during the pause were not heard.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        Data.removeListener(LOG_TAG);
    }

    private void refreshOnUiThread() {
        // This is null once the fragment is detached, and then the change is dropped; the next
        // onResume refreshes the list anyway.
        Activity activity = getActivity();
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
        ChatEngine engine = MobileClientApp.getChatEngine();
        // Without a chat engine the list is emptied and the empty text is shown.
        List<Chat> chats = engine != null ? engine.getChats() : new ArrayList<Chat>();
        // clear followed by addAll replaces every row, and the rows keep the order in which the
        // engine returns the chats.
        mAdapter.clear();
        mAdapter.addAll(chats);
        mEmptyText.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class ChatListAdapter extends ArrayAdapter<Chat> {
        ChatListAdapter() {
            // getActivity is read here, when onCreateView builds the adapter.
            super(getActivity(), R.layout.chat_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one; otherwise a new row is inflated.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.chat_list_item, parent, false);
            Chat chat = getItem(position);
            TextView name = (TextView) row.findViewById(R.id.chatListName);
            name.setText(chat.getContact().getFullName());
            // Unread chats are bold. The NORMAL branch also resets a recycled row that was bold
            // before.
            name.setTypeface(null, chat.isUnread() ? Typeface.BOLD : Typeface.NORMAL);
            List<ChatMessage> messages = chat.getMessages();
            // The last message is the final element of the list, or null when the chat has no
            // messages, which leaves the line empty. A message with a file shows the file name
            // instead of its text.
            ChatMessage last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
            ((TextView) row.findViewById(R.id.chatListLastMessage)).setText(last == null ? ""
                    : last.hasFile() ? last.getFile().getFileName() : last.getText());
            return row;
        }
    }
}
