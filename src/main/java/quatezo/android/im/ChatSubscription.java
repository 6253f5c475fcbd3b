/*
 * Static helpers that drive chat subscriptions through the chat engine from user actions.
 * handleUserAction reads the contact's subscription state from the shared data model and shows a
 * dialog whose buttons call answerSubscription or subscribe. revoke calls unsubscribe at once
 * without asking. Engine outcomes appear only as a failure toast from ToastOnFailure, and callers
 * get no callback.
 */
package quatezo.android.im;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.datamodel.ChatPeers;
import quatezo.android.datamodel.Data;
import quatezo.android.util.Utilities;

/**
 * The user's side of chat subscriptions: inviting a contact to chat, answering an invitation, and
 * revoking a subscription.
 */
public class ChatSubscription {

    private static final String LOG_TAG = "ChatSubscription";

    /**
     * Asks what fits the subscription state: accept or decline a received invitation, or send an
     * invitation (again, when one is pending).
     */
    public static void handleUserAction(Context context, final String jabberId) {
        final ChatEngine engine = MobileClientApp.getChatEngine();
        // Checked before the state is read, so no dialog appears while there is no connection.
        if (engine == null || !engine.isConnected()) {
            Utilities.showToast(R.string.chat_not_connected);
            return;
        }
        ChatPeers.SubscriptionState state = Data.getChatPeers().getSubscriptionState(jabberId);
        ClientLog.d(LOG_TAG, "handleUserAction " + jabberId + " state=" + state);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AppUtility.getDialogTheme());
        // Only a received invitation offers accept and decline. Closing the dialog without a
        // button answers nothing.
        if (state == ChatPeers.SubscriptionState.SUBSCRIBE_RECEIVED) {
            builder.setMessage(context.getString(R.string.chat_subscription_received, jabberId));
            builder.setPositiveButton(R.string.chat_subscription_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    engine.answerSubscription(jabberId, true, new ToastOnFailure());
                }
            });
            builder.setNegativeButton(R.string.chat_subscription_decline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    engine.answerSubscription(jabberId, false, new ToastOnFailure());
                }
            });
        } else {
            // Every other state, null included, offers to send a request. The text says the
            // request is pending when one was already sent, and otherwise it invites.
            builder.setMessage(context.getString(state == ChatPeers.SubscriptionState.SUBSCRIBE_SENT
                    ? R.string.chat_subscription_pending : R.string.chat_subscription_invite, jabberId));
            builder.setPositiveButton(R.string.chat_subscription_send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    engine.subscribe(jabberId, new ToastOnFailure());
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * @return true when the revocation was sent
     */
    public static boolean revoke(String jabberId) {
        ChatEngine engine = MobileClientApp.getChatEngine();
        // A missing engine and an unsubscribe that returns false are both reported as not
        // connected. The server's answer is not awaited.
        if (engine == null || !engine.unsubscribe(jabberId)) {
            Utilities.showToast(R.string.chat_not_connected);
            return false;
        }
        return true;
    }

    /**
     * Used where nothing waits for the outcome: success stays silent, and a failure shows a
     * generic toast.
     */
    private static class ToastOnFailure implements ChatEngine.ResultListener {
        @Override
        public void onResult(boolean success) {
            if (!success) {
                Utilities.showToast(R.string.chat_action_failed);
            }
        }
    }
}
