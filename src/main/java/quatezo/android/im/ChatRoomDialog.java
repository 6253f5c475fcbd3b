/*
 * Builds and shows one group chat dialog, chosen by the Type given to the constructor. The caller
 * sets the chat with setMucChat and may set a listener with setListener, both of which return this
 * for chaining, and then calls show. show refuses with a toast when there is no connected engine
 * or no chat. Confirming calls the matching engine method with a new Result, which shows a toast
 * on failure and posts the outcome to the listener through the main looper. Cancelling only closes
 * the dialog, and the listener is not called.
 */
package quatezo.android.im;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import quatezo.android.app.AppUtility;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.MucChat;
import quatezo.android.util.Utilities;

/**
 * The dialogs of the group chat actions: rename, leave, invite a member, remove a member, delete.
 * Each asks the user, runs the action on the chat server and reports the outcome to the listener
 * (on the UI thread).
 */
public class ChatRoomDialog {

    /**
     * Selects the dialog that show builds.
     */
    public enum Type {
        ROOM_RENAME,
        ROOM_LEAVE,
        MEMBERS_INVITE,
        MEMBERS_UNINVITE,
        ROOM_DELETE
    }

    public interface Listener {
        /**
         * result is true when the server action succeeded. It is always delivered on the main
         * looper's thread.
         */
        void onComplete(MucChat mucChat, boolean result);
    }

    private final Type mType;
    private final Context mContext;
    /**
     * Must be set before show, which refuses when it is null. Result also reads it when reporting
     * back.
     */
    private MucChat mMucChat;
    /**
     * Optional. Result reads this field when the engine answers, not when the dialog is built.
     */
    private Listener mListener;

    public ChatRoomDialog(Type type, Context context) {
        mType = type;
        mContext = context;
    }

    public ChatRoomDialog setMucChat(MucChat mucChat) {
        mMucChat = mucChat;
        return this;
    }

    public ChatRoomDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        final ChatEngine engine = MobileClientApp.getChatEngine();
        // Checked only when the dialog opens. The engine captured here is the one used when the
        // user confirms later.
        if (engine == null || !engine.isConnected() || mMucChat == null) {
            Utilities.showToast(R.string.chat_not_connected);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AppUtility.getDialogTheme());
        // Every type gets a cancel button that only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        switch (mType) {
            case ROOM_RENAME: {
                final EditText input = new EditText(mContext);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // The field starts with the current room name so that it can be edited.
                input.setText(mMucChat.getChatRoom().getName());
                builder.setTitle(R.string.chat_action_rename_group).setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = input.getText().toString().trim();
                                // A blank or whitespace-only name is ignored silently: the engine
                                // is not called, and neither the toast nor the listener fires.
                                if (!name.isEmpty()) {
                                    engine.renameRoom(mMucChat, name, new Result());
                                }
                            }
                        });
                break;
            }
            case MEMBERS_INVITE: {
                final EditText input = new EditText(mContext);
                // Email-address input suits a Jabber ID, which has the user@domain form.
                input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                input.setHint(R.string.chat_room_invite_hint);
                builder.setTitle(R.string.chat_action_add_to_group).setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String jabberId = input.getText().toString().trim();
                                // As with rename, a blank entry is dropped without calling the
                                // engine. Otherwise the trimmed text is sent.
                                if (!jabberId.isEmpty()) {
                                    engine.inviteToRoom(mMucChat, jabberId, new Result());
                                }
                            }
                        });
                break;
            }
            case MEMBERS_UNINVITE: {
                // The member list is copied, so the removal below leaves the room's own list
                // untouched.
                final ArrayList<String> members = new ArrayList<>(mMucChat.getChatRoom().getMembersJabberIdList());
                // Leaves out the user's own Jabber ID so that it cannot be offered for removal.
                members.remove(UserInfo.getJabberId());
                builder.setTitle(R.string.chat_action_remove_from_group)
                        .setItems(members.toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row; for example, tapping row 1 of [a, b]
                                // removes b.
                                engine.uninviteFromRoom(mMucChat, members.get(which), new Result());
                            }
                        });
                break;
            }
            case ROOM_LEAVE:
                builder.setTitle(R.string.chat_action_leave_group).setMessage(R.string.chat_room_leave_question)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                engine.leaveRoom(mMucChat, new Result());
                            }
                        });
                break;
            case ROOM_DELETE:
                builder.setTitle(R.string.chat_action_group_delete).setMessage(R.string.chat_room_delete_question)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                engine.deleteRoom(mMucChat, new Result());
                            }
                        });
                break;
        }
        // show returns at once; the actions run later, in the button callbacks.
        builder.show();
    }

    /**
     * Hands the server's outcome to the listener on the UI thread; a failure is also shown.
     */
    private class Result implements ChatEngine.ResultListener {
        @Override
        public void onResult(final boolean success) {
            if (!success) {
                Utilities.showToast(R.string.chat_action_failed);
            }
            if (mListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onComplete(mMucChat, success);
                    }
                });
            }
        }
    }
}
