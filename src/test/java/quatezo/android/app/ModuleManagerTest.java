/*
 * Checks that ModuleManager's feature and app interfaces share one set of transaction ids: an id
 * added through the feature interface is found through the app interface, and once removed through
 * the app interface it is gone from the feature one.
 */
package quatezo.android.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs with the app's own MobileClientApp, as AppUtility needs it. */
@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {

    @Test
    public void theFeatureScreensAwaitTheAppsTransactions() {
        ModuleManager manager = ModuleManager.getModuleManager();
        // A fresh id from Home, so the check does not depend on ids added elsewhere.
        long transId = Home.getTransactionId();

        manager.getFeatureInterface().addTransIds(transId);
        assertTrue(manager.getAppInterface().containsTransIds(transId));

        manager.getAppInterface().removeTransIds(transId);
        assertTrue(!manager.getFeatureInterface().containsTransIds(transId));
    }
}
