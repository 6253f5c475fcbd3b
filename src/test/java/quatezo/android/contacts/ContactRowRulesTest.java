/*
 * Checks two rules of a contact row that need no server. Binding a recycled row resets its picture
 * to the default until the contact's own picture is loaded. The initials circles spread over all
 * six backgrounds.
 */
package quatezo.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.testing.StandIn;

/** Rules of the contact rows: the picture of a recycled row and the colour of the initials. */
@RunWith(RobolectricTestRunner.class)
public class ContactRowRulesTest {

    @Test
    public void recycledRowDropsThePreviousContactsPicture() {
        Contact bob = new Contact();
        bob.bookId = "c1";
        bob.firstName = "Bob";
        bob.lastName = "Baker";
        // The pictureId has no picture in the store yet, so the bound row must show the default
        // image.
        bob.pictureId = "p1";   // a picture that is not loaded yet
        List<Contact> list = new ArrayList<>();
        list.add(bob);
        ContactsRecyclerViewAdapter adapter = new ContactsRecyclerViewAdapter(MobileClientApp.getInstance(), list,
                new GenericListViewOptions(), null);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(MobileClientApp.getInstance()), 0);
        ImageView picture = holder.itemView.findViewById(R.id.contactListImage);
        // This bitmap stands for the picture left in the row by its earlier contact, and it must
        // not survive the bind.
        picture.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));   // the row's last contact

        adapter.onBindViewHolder(holder, 0);
        // Idling lets any picture task started by the bind finish before the drawable is checked.
        StandIn.idle();
        assertEquals(R.drawable.user_profile_image, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void initialsColoursReachAllSixCircles() {
        Set<Integer> circles = new HashSet<>();
        for (char c = 'a'; c <= 'z'; c++) {
            Contact contact = new Contact();
            contact.lastName = "N" + c;
            // The last names Na to Nz differ only in their second letter. Across these 26 contacts
            // the resources must cover all six circles, circle_contact6 among them.
            circles.add(contact.getInititialsBackgroundResource());
        }
        assertEquals(6, circles.size());
        assertTrue(circles.contains(R.drawable.circle_contact6));
    }
}
