/*
 * Checks how getEvent reduces connectivity broadcasts to state-machine events through its static
 * fields previousState, netWorkType and ipaddrsMC. It returns an event when the state, network
 * type or address has changed and null for a repeat. The fields are reset before each test, since
 * being static they would carry over between tests.
 */
package quatezo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import quatezo.android.app.AppStateMachine.Event;

public class ConnectionStatusBroadcastReceiverTest {

    @Before
    public void reset() {
        // as AppUtility.uninitialize leaves it
        ConnectionStatusBroadcastReceiver.previousState = "";
        ConnectionStatusBroadcastReceiver.netWorkType = "";
        ConnectionStatusBroadcastReceiver.ipaddrsMC = 0;
    }

    @Test
    public void sendsAnEventOnlyWhenTheNetworkChanges() {
        // Trace: WIFI/42 connects, the same again gives null, address 43 and then MOBILE each
        // connect again, the loss disconnects, a repeat gives null, and previousState ends as
        // "DISCONNECTED".
        assertEquals(Event.NETWORK_CONNECTED, ConnectionStatusBroadcastReceiver.getEvent(true, "WIFI", 42));
        assertNull(ConnectionStatusBroadcastReceiver.getEvent(true, "WIFI", 42));
        // new Wi-Fi address or another network type: connected again, over the new network
        assertEquals(Event.NETWORK_CONNECTED, ConnectionStatusBroadcastReceiver.getEvent(true, "WIFI", 43));
        assertEquals(Event.NETWORK_CONNECTED, ConnectionStatusBroadcastReceiver.getEvent(true, "MOBILE", 0));
        assertEquals(Event.NETWORK_DISCONNECTED, ConnectionStatusBroadcastReceiver.getEvent(false, "", 0));
        assertNull(ConnectionStatusBroadcastReceiver.getEvent(false, "", 0));
        assertEquals("DISCONNECTED", ConnectionStatusBroadcastReceiver.previousState);
    }

    @Test
    public void firstBroadcastAfterResetIsAlwaysSent() {
        assertEquals(Event.NETWORK_DISCONNECTED, ConnectionStatusBroadcastReceiver.getEvent(false, "", 0));
        assertEquals("DISCONNECTED", ConnectionStatusBroadcastReceiver.previousState);
        // After a reset the stored state is empty, so the first broadcast differs from it and is
        // sent; the network type is recorded too.
        reset();
        assertEquals(Event.NETWORK_CONNECTED, ConnectionStatusBroadcastReceiver.getEvent(true, "MOBILE", 0));
        assertEquals("MOBILE", ConnectionStatusBroadcastReceiver.netWorkType);
    }
}
