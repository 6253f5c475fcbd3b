package quatezo.android.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.dialer.DialerUtility;
import quatezo.android.features.FeatureUtility;
import quatezo.android.voip.VoipUtility;

/** Runs with the app's own MobileClientApp, as AppUtility needs it. */
@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {

    @Test
    public void eachModuleIsItsOneImplementation() {
        ModuleManager manager = ModuleManager.getModuleManager();
        assertSame(manager, ModuleManager.getModuleManager());

        assertTrue(manager.getAppInterface() instanceof AppUtility);
        assertTrue(manager.getDialerInterface() instanceof DialerUtility);
        assertTrue(manager.getVoipInterface() instanceof VoipUtility);
        assertTrue(manager.getFeatureInterface() instanceof FeatureUtility);

        assertSame(manager.getAppInterface(), manager.getAppInterface());
        assertSame(manager.getDialerInterface(), manager.getDialerInterface());
        assertSame(manager.getVoipInterface(), manager.getVoipInterface());
        assertSame(manager.getFeatureInterface(), manager.getFeatureInterface());
    }

    @Test
    public void theFeatureScreensAwaitTheAppsTransactions() {
        ModuleManager manager = ModuleManager.getModuleManager();
        long transId = Home.getTransactionId();

        manager.getFeatureInterface().addTransIds(transId);
        assertTrue(manager.getAppInterface().containsTransIds(transId));

        manager.getAppInterface().removeTransIds(transId);
        assertTrue(!manager.getFeatureInterface().containsTransIds(transId));
    }
}
