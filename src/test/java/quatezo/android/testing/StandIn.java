package quatezo.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.databinding.Observable;

import org.robolectric.Robolectric;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pbx.PbxServer;
import quatezo.android.app.AppStateMachine;
import quatezo.android.app.Login;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.service.PalService;

/**
 * Test harness: the stand-in PBX in-process, a real attach of its seed user through the app's own
 * classes (the stand-in refuses the licence), and the main screen opened as Login opens it once
 * the licence check is passed, without passing it.
 */
public final class StandIn {
    public static final String USER = "alice@pbx.example";
    public static final String PASSWORD = "alice-secret";

    private static PbxServer sPbx;
    private static String sDataFile = PbxServer.DEFAULT_DATA;

    private StandIn() {
    }

    /** The running stand-in; attach() starts a fresh one, seeded from its data file. */
    public static PbxServer pbx() {
        if (sPbx == null) {
            restart();
        }
        return sPbx;
    }

    /** Starts a fresh stand-in, seeded from its data file, without attaching to it. */
    public static PbxServer freshPbx() {
        restart();
        return sPbx;
    }

    private static void restart() {
        if (sPbx != null) {
            sPbx.stop();
        }
        try {
            sPbx = PbxServer.start(0, sDataFile);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in PBX did not start", e);
        }
    }

    /** The address a user types into the login screen. */
    public static String serverUri() {
        return "http://127.0.0.1:" + pbx().getPort();
    }

    /**
     * Starts a fresh stand-in, stores the seed user's login as Login does and attaches through the
     * app state machine; returns the attach result (7: no licence).
     */
    public static int attach() {
        saveLogin();
        AppStateMachine machine = MobileClientApp.getAppStateMachine();
        final int[] result = { -1 };
        Observable.OnPropertyChangedCallback callback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                if (propertyId == 1) {
                    result[0] = ((AppStateMachine) sender).getAttachResult();
                }
            }
        };
        machine.addOnPropertyChangedCallback(callback);
        // as Login's own attach, which it waits for in front
        Login.sIsVisible = true;
        try {
            machine.sendEvent(AppStateMachine.Event.ATTACH_REQUIRED);
            waitFor(() -> result[0] != -1);
        } finally {
            Login.sIsVisible = false;
            machine.removeOnPropertyChangedCallback(callback);
        }
        return result[0];
    }

    /** Starts a fresh stand-in and stores the seed user's login as Login does, without attaching. */
    public static void saveLogin() {
        // As in a fresh process, a new PalService publishes its PAL API to the new MobileClientApp;
        // the one an earlier test of the class started would otherwise be kept.
        MobileClientApp.getServiceManager().stopService(PalService.class);
        MobileClientApp.getServiceManager().startService(PalService.class);
        restart();
        UserInfo.setUsername(USER);
        UserInfo.setPassword(PASSWORD);
        UserInfo.setIsFirstLogin(true);
        UserInfo.makePersistant();
        ServerInfo.setServerUri(serverUri());
        ServerInfo.makePersistant();
    }

    /** As attach(), with a stand-in whose provisioning also holds these values (LDAP_HOST, ...). */
    public static int attach(Map<String, String> provisioning) throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get(PbxServer.DEFAULT_DATA)), StandardCharsets.UTF_8);
        JsonObject data = JsonParser.parseString(seed).getAsJsonObject();
        provisioning.forEach(data.getAsJsonObject("provisioning")::addProperty);
        Path file = Files.createTempFile("pbx-data", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        sDataFile = file.toString();
        try {
            return attach();
        } finally {
            sDataFile = PbxServer.DEFAULT_DATA;
        }
    }

    /** The directory of stubs/ldap/directory.ldif, served in-process on a free loopback port. */
    public static InMemoryDirectoryServer directory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=pbx,dc=example");
        config.addAdditionalBindCredentials("cn=reader", "reader-secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loopback",
                InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.importFromLDIF(true, "stubs/ldap/directory.ldif");
        directory.startListening();
        return directory;
    }

    /** As attach(), with a provisioning that names the directory. */
    public static int attach(InMemoryDirectoryServer directory) throws IOException {
        return attach(Map.of("LDAP_HOST", InetAddress.getLoopbackAddress().getHostAddress(),
                "LDAP_PORT", String.valueOf(directory.getListenPort()), "LDAP_BASEDN", "ou=people,dc=pbx,dc=example",
                "LDAP_USER", "cn=reader", "LDAP_PW", "reader-secret"));
    }

    /**
     * The main screen, opened as the app opens it once the licence check is passed: the state
     * machine is told the attach is done (as AttachHelper's success does), then Login's defaults
     * and extras.
     */
    public static MainPhoneActivity openMainScreen() {
        MobileClientApp.getAppStateMachine().sendEvent(AppStateMachine.Event.ATTACH_DONE);
        MobileClientApp app = MobileClientApp.getInstance();
        app.setAppDefaultValues();
        Intent intent = new Intent(app, MainPhoneActivity.class);
        intent.putExtra("parent", "Login");
        intent.putExtra("action", "default");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MainPhoneActivity activity = Robolectric.buildActivity(MainPhoneActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 20 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the screen shows this word (only views shown, with their parents, are searched). */
    public static boolean shows(Activity screen, int word) {
        return shows(screen.getWindow().getDecorView(), word);
    }

    /** Whether this view, e.g. a list's row, shows the word. */
    public static boolean shows(View view, int word) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, view.getContext().getString(word), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
