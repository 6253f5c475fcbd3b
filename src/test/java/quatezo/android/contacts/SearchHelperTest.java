/*
 * Checks SearchHelper's query handling. normalize trims, lower-cases and collapses whitespace, and
 * getSubQueries splits the result into words. filterContacts keeps contacts that match every word
 * and puts exact matches first. A SearchHelper instance reports only changed normalized queries to
 * its listener. The contact helper builds each Contact directly through public fields.
 */
package quatezo.android.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.PhoneNumber;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchHelperTest {

    /**
     * A null number leaves numberList empty, so such a contact could match only on names or
     * company.
     */
    private static Contact contact(String first, String last, String company, String number) {
        Contact c = new Contact();
        c.firstName = first;
        c.lastName = last;
        c.company = company;
        if (number != null) {
            PhoneNumber pn = new PhoneNumber();
            pn.number = number;
            c.numberList.add(pn);
        }
        return c;
    }

    @Test
    public void queriesAreTrimmedFoldedAndSplit() {
        assertEquals("", SearchHelper.normalize(null));
        assertEquals("ann lee", SearchHelper.normalize("  Ann \t LEE "));
        assertArrayEquals(new String[]{"ann", "lee"}, SearchHelper.getSubQueries(" Ann  Lee"));
        assertEquals(0, SearchHelper.getSubQueries("   ").length);
    }

    @Test
    public void everyWordMustMatchAndExactMatchesComeFirst() {
        Contact annLee = contact("Ann", "Lee", "", "200");
        Contact joanne = contact("Joanne", "Smith", "Acme", "300");
        Contact bob = contact("Bob", "Ann", "", "400");
        List<Contact> all = Arrays.asList(annLee, joanne, bob);

        // "ann" matches Ann exactly, Joanne partly and Bob's last name exactly
        assertEquals(Arrays.asList(annLee, bob, joanne), SearchHelper.filterContacts(all, "ANN"));
        // both words have to match
        assertEquals(Arrays.asList(annLee), SearchHelper.filterContacts(all, "ann lee"));
        // numbers and company are searched too
        assertEquals(Arrays.asList(joanne), SearchHelper.filterContacts(all, "30"));
        // Company is compared without case, so "acme" finds "Acme".
        assertEquals(Arrays.asList(joanne), SearchHelper.filterContacts(all, "acme"));
        // A query that matches nothing gives an empty list, not null.
        assertEquals(new ArrayList<Contact>(), SearchHelper.filterContacts(all, "zed"));
        // an empty query keeps the whole list, as a copy
        List<Contact> copy = SearchHelper.filterContacts(all, " ");
        assertEquals(all, copy);
    }

    @Test
    public void listenerHearsOnlyChangedQueries() {
        final List<String> heard = new ArrayList<>();
        // The first two constructor arguments are null, so only the listener path of setQuery is
        // exercised.
        SearchHelper helper = new SearchHelper(null, null, new SearchHelper.SearchHelperListener() {
            @Override
            public void onQueryTextChanged(String query) {
                heard.add(query);
            }
        });
        helper.setQuery("Ann");
        // "ann " normalizes to "ann", the same as the previous query, so it is not reported.
        helper.setQuery("ann ");
        helper.setQuery("ann l");
        helper.setQuery("");
        // "" is reported because it differs from "ann l". null then normalizes to "", which equals
        // the last query, so it is dropped. The listener ends with three entries.
        helper.setQuery(null);
        assertEquals(Arrays.asList("ann", "ann l", ""), heard);
    }
}
