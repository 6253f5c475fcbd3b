package quatezo.android.app;

/**
 * Receives the result of AttachHelper.doAttach: 0 on success, else one of AttachHelper's
 * ATTACH_ERROR_* codes.
 */
public interface AttachHelperListener {

    void onAttachComplete(int result);
}
