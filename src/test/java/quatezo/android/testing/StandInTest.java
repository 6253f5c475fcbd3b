package quatezo.android.testing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class StandInTest {
    @Test
    public void attachEndsAtTheLicenceCheck() {
        assertEquals(7, StandIn.attach());
        assertEquals("Alice", UserInfo.getFirstName());
        StandIn.openMainScreen();
    }
}
