/*
 * Checks that MyNumbers.addNumber and deleteNumber work against the list stored in Data. A result
 * of 0 means the number was stored; any other result is a string resource id that names why it was
 * refused. The test adds a number, finds it by its spaceless form, has a duplicate refused and
 * then deletes it.
 */
package quatezo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.MyNumber;

/** Runs with the app's own MobileClientApp. */
@RunWith(RobolectricTestRunner.class)
public class MyNumbersTest {

    @Test
    public void aNumberNeedsBothFieldsAndIsStoredOnce() {
        assertEquals(R.string.mynumbers_fields_empty, MyNumbers.addNumber(" ", "Office"));
        assertEquals(R.string.mynumbers_fields_empty, MyNumbers.addNumber("+49301234", "  "));

        // Spaces in the number are dropped and the description is trimmed, so "+49 30 1234" is
        // found as "+49301234" with the description "Office".
        assertEquals(0, MyNumbers.addNumber("+49 30 1234", " Office "));
        MyNumber stored = Data.getMyNumberFromNumber("+49301234");
        assertNotNull(stored);
        assertEquals("Office", stored.getDescription());

        assertEquals(R.string.mynumbers_number_exists, MyNumbers.addNumber("+49301234", "Again"));

        MyNumbers.deleteNumber(stored);
        assertNull(Data.getMyNumberFromNumber("+49301234"));
    }
}
