package quatezo.android.service;

import quatezo.android.app.ClientLog;
import quatezo.android.im.ChatEngine;

/**
 * The chat service, started, published and stopped by the ServiceManager: owns the chat engine.
 */
public class ChatService {

    private static final String LOG_TAG = "ChatService";

    private final ChatEngine mChatEngine = new ChatEngine();

    /**
     * Started by the ServiceManager after the PBX attach: logs in to the chat server at once.
     */
    public ChatService() {
        ClientLog.i(LOG_TAG, "created");
        chatAttach();
    }

    public ChatEngine getChatEngine() {
        return mChatEngine;
    }

    /**
     * Logs in to the chat server (after the PBX attach).
     */
    public void chatAttach() {
        ClientLog.i(LOG_TAG, "chatAttach");
        mChatEngine.connect();
    }

    /**
     * Logs out of the chat server; the service is then stopped by the caller.
     */
    public void chatDetach() {
        ClientLog.i(LOG_TAG, "chatDetach");
        mChatEngine.disconnect();
    }
}
