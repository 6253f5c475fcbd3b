/*
 * Checks the Devices collection and Device's call-mode choice under feature flags held in static
 * ServerInfo and UserInfo settings. setUp switches on mobile office, callback and call through,
 * and switches off the communicator licence and VoIP. tearDown resets several of these flags and
 * empties the fallback list, because static values persist into later tests. Each test adds
 * devices to a Devices and marks one with setThis before asking for modes.
 */
package quatezo.android.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DevicesTest {

    @Before
    public void setUp() {
        new Data(RuntimeEnvironment.getApplication());
        ServerInfo.setMobileOfficeLicenseAvailability(true);
        ServerInfo.setShowCallBack(true);
        ServerInfo.setShowCallThrough(true);
        ServerInfo.setMobileCommunicatorLicenseAvailability(false);
        ServerInfo.setShowVoIP(false);
    }

    @After
    public void tearDown() {
        ServerInfo.setMobileOfficeLicenseAvailability(false);
        ServerInfo.setShowCallBack(false);
        ServerInfo.setShowCallThrough(false);
        UserInfo.setFallbackModes(new ArrayList<Integer>());
    }

    /** Without a VoIP licence this phone defaults to call through; a desk phone without CTI to callback. */
    @Test
    public void defaultCallModeFollowsDeviceAndServer() {
        Devices devices = new Devices();
        Device phone = new Device("", "Android phone", "0171", "", Device.TYPE_MOBILE, false);
        Device desk = new Device("d1", "Desk", "100", "", Device.TYPE_USER, true);
        devices.add(phone);
        devices.add(desk);
        devices.setThis(phone);

        // Both defaults are computed after setThis(phone), so the phone is treated as this device
        // and the desk phone is not.
        phone.setDefaultCallMode();
        desk.setDefaultCallMode();
        assertEquals(CallMode.Type.CALLTHROUGH, phone.getCallMode());
        assertEquals(CallMode.Type.CALLBACK, desk.getCallMode());

        // With call through and callback both off, the phone is expected to fall to DIRECTCALL,
        // while the desk phone has no mode left and gets INVALID.
        ServerInfo.setShowCallThrough(false);
        ServerInfo.setShowCallBack(false);
        phone.setDefaultCallMode();
        assertEquals(CallMode.Type.DIRECTCALL, phone.getCallMode());
        desk.setDefaultCallMode();
        assertEquals(CallMode.Type.INVALID, desk.getCallMode());
    }

    /** Fallback walks the user's list after the current mode and skips modes the device cannot use. */
    @Test
    public void fallbackTakesNextUsableModeOfTheList() {
        // The fallback order, as UserInfo codes, is VoIP, call through, call through DTMF,
        // callback.
        UserInfo.setFallbackModes(new ArrayList<>(Arrays.asList(UserInfo.CALLMODE_VOIP, UserInfo.CALLMODE_CALLTHROUGH,
                UserInfo.CALLMODE_CALLTHROUGH_DTMF, UserInfo.CALLMODE_CALLBACK)));
        Device other = new Device("m2", "Tablet", "0172", "", Device.TYPE_MOBILE_APP, false);
        Device phone = new Device("", "Phone", "0171", "", Device.TYPE_MOBILE, false);
        Devices devices = new Devices();
        devices.add(phone);
        devices.add(other);
        devices.setThis(phone);

        // From VOIP the next usable entry is CALLTHROUGH, and from CALLTHROUGH it is
        // CALLTHROUGH_DTMF. CALLBACK is the last entry, so nothing follows it and the result is
        // INVALID.
        assertEquals(CallMode.Type.CALLTHROUGH, phone.getNextAvailableFallBackCallMode(CallMode.Type.VOIP));
        assertEquals(CallMode.Type.CALLTHROUGH_DTMF, phone.getNextAvailableFallBackCallMode(CallMode.Type.CALLTHROUGH));
        assertEquals(CallMode.Type.INVALID, phone.getNextAvailableFallBackCallMode(CallMode.Type.CALLBACK));
        // not this phone: call through is not possible, callback is
        assertEquals(CallMode.Type.CALLBACK, other.getNextAvailableFallBackCallMode(CallMode.Type.VOIP));
        // a mode outside the list starts at the top
        assertEquals(CallMode.Type.CALLTHROUGH, phone.getNextAvailableFallBackCallMode(CallMode.Type.DIRECTCALL));
    }

    @Test
    public void lookupsAndSingleThisDevice() {
        Devices devices = new Devices();
        Device desk = new Device("d1", "Desk", "100", "", Device.TYPE_USER, true);
        Device app = new Device("d2", "App", "0171", "", Device.TYPE_MOBILE_APP, false);
        devices.add(desk);
        devices.add(app);

        assertSame(desk, devices.getByDeviceId("d1"));
        // An empty id is expected to find nothing.
        assertNull(devices.getByDeviceId(""));
        assertSame(app, devices.getMobileByNumber("0171"));
        // "100" belongs to the TYPE_USER desk, so the mobile lookup is expected to ignore it and
        // return null.
        assertNull(devices.getMobileByNumber("100"));
        assertSame(desk, devices.getByNumberWithoutPhoneId("100"));
        // Only desk is expected here, the device built with true as its last argument.
        assertEquals(Arrays.asList(desk), devices.getDnDDevices());
        assertEquals(2, devices.getForCallModeSelection().size());

        // Calling setThis twice leaves only the last device marked, so at most one device counts
        // as this one.
        devices.setThis(desk);
        devices.setThis(app);
        assertSame(app, devices.getThis());
        assertFalse(desk.isThisDevice());
    }
}
