/*
 * Checks, under Robolectric with a plain Application, that the chat DAO's insertAll keeps one row
 * per id. A second insert with an existing id replaces that row's values, and a lookup of an id
 * never stored returns null. Each test opens ChatDatabase under DATABASE_NAME and closes it
 * afterwards.
 */
package quatezo.android.datamodel.dao.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatDatabaseTest {

  private ChatDatabase database;

  @Before
  public void setUp() {
    database = new ChatDatabase(RuntimeEnvironment.getApplication(), ChatDatabase.DATABASE_NAME);
  }

  @After
  public void tearDown() {
    database.close();
  }

  /**
   * Both times are epoch milliseconds, so the asserts can compare them with getTime() directly.
   */
  private static ChatEntity entity(String id, long sent, long received) {
    ChatEntity e = new ChatEntity(id);
    e.setLastReadConfirmationSent(new Date(sent));
    e.setLastReadConfirmationReceived(new Date(received));
    return e;
  }

  @Test
  public void insertAllStoresAndReplacesById() {
    database.chatDao().insertAll(Arrays.asList(entity("room@c/ann", 0, 100), entity("room@c/bob", 0, 200)));
    // Reuses ann's id with new times. The asserts expect both fields to become 5 and 300, while
    // bob keeps 200.
    database.chatDao().insertAll(Arrays.asList(entity("room@c/ann", 5, 300)));

    ChatEntity ann = database.chatDao().findById("room@c/ann");
    assertEquals(5, ann.getLastReadConfirmationSent().getTime());
    assertEquals(300, ann.getLastReadConfirmationReceived().getTime());
    assertEquals(200, database.chatDao().findById("room@c/bob").getLastReadConfirmationReceived().getTime());
    assertNull(database.chatDao().findById("room@c/carl"));
  }
}
