/*
 * Tests Data's static listener registry and the shared stores reached through Data: tagged
 * listeners receiving change notifications, chat and presence events, the ageing of presence
 * entries, rich presence states keyed by activity, and call queue selection by agent state.
 * Recorder listeners append tagged strings to events, so the exact notification order can be
 * compared. setUp constructs Data anew before each test.
 */
package quatezo.android.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quatezo.android.contacts.PresenceInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataTest {

  /**
   * This is an instance field, so each test starts with an empty list.
   */
  private final List<String> events = new ArrayList<>();

  @Before
  public void setUp() {
    new Data(RuntimeEnvironment.getApplication());
  }

  /**
   * Prefixes each event with its name, so the expected list shows which listener saw which event,
   * in which order.
   */
  private class Recorder extends GenericDataListener {
    final String name;

    Recorder(String name) {
      this.name = name;
    }

    @Override
    public void onAddressBookChange(AddressBook addressBook) {
      // Records true when the book passed in is the one Data.getAddressBook returns.
      events.add(name + ":book:" + (addressBook == Data.getAddressBook()));
    }

    @Override
    public void onUserPresenceChange(String userId) {
      events.add(name + ":presence:" + userId);
    }

    @Override
    public void onCallLogsSeenChange() {
      events.add(name + ":seen");
    }

    @Override
    public void onChatElementChange(Chat chat, ChatMessage element) {
      events.add(name + ":element:" + element.getText());
    }
  }

  @Test
  public void notificationsReachEveryListenerUnderItsTagOnce() {
    Data.addListener("a", new Recorder("a"));
    Data.addListener("b", new Recorder("b"));
    // Tag "a" is already taken. The expected events show "a2" notified first and the old "a" never
    // notified.
    Data.addListener("a", new Recorder("a2"));   // same tag replaces

    Data.onAddressBookChanged();
    Data.userPresenceChanged("u1");
    Data.onCallLogsSeenChanged();

    // a replaced listener keeps the place of its tag
    assertEquals(Arrays.asList("a2:book:true", "b:book:true", "a2:presence:u1", "b:presence:u1", "a2:seen", "b:seen"),
        events);

    events.clear();
    // After removal by tag, only "a2" remains.
    Data.removeListener("b");
    Data.onCallLogsSeenChanged();
    assertEquals(Arrays.asList("a2:seen"), events);
  }

  @Test
  public void listenerMayRemoveItselfWhileBeingNotified() {
    // This listener removes itself inside its own callback. The expected list shows "other" still
    // notified in that same round, and alone in the second round.
    Data.addListener("self", new GenericDataListener() {
      @Override
      public void onCallLogsSeenChange() {
        events.add("self");
        Data.removeListener("self");
      }
    });
    Data.addListener("other", new Recorder("other"));

    Data.onCallLogsSeenChanged();
    Data.onCallLogsSeenChanged();
    assertEquals(Arrays.asList("self", "other:seen", "other:seen"), events);
  }

  @Test
  public void chatMessagesAndPresenceNotifyListeners() {
    Data.addListener("r", new Recorder("r"));
    Chat chat = new Chat(new Contact("Room", "room@conference.example"));
    // The expected events show each addMessage firing onChatElementChange in order.
    // getLastMessageSent returns "hello", the only message created with true.
    chat.addMessage(new ChatMessage("m1", "hello", 10L, true));
    chat.addMessage(new ChatMessage("m2", "hi", 20L, false));
    assertEquals("hello", chat.getLastMessageSent().getText());

    PresenceInfo info = new PresenceInfo();
    info.setUserId("u7");
    // Adding a PresenceInfo is expected to fire onUserPresenceChange with its user id.
    Data.getPresence().addPresenceUser(info);
    assertSame(info, Data.getPresence().getPresenceInfo("u7"));

    assertEquals(Arrays.asList("r:element:hello", "r:element:hi", "r:presence:u7"), events);
  }

  @Test
  public void presenceIsOutdatedWhenUnknownOrOld() {
    PresenceInfo fresh = new PresenceInfo();
    fresh.setUserId("fresh");
    PresenceInfo old = new PresenceInfo();
    old.setUserId("old");
    // lastUpdate is set 1000 ms beyond Presence.MAX_AGE_MS, so "old" counts as stale, while
    // "fresh" is expected to count as current.
    old.setLastUpdate(System.currentTimeMillis() - Presence.MAX_AGE_MS - 1000);
    Data.getPresence().addPresenceUser(fresh);
    Data.getPresence().addPresenceUser(old);

    // The result keeps the input order, reports an id with no stored presence as outdated, and
    // leaves out the empty id.
    assertEquals(Arrays.asList("old", "unknown"),
        Data.getPresence().getOutdatedPresenceUsers(Arrays.asList("fresh", "old", "", "unknown")));
  }

  @Test
  public void richPresenceStateOfAnActivityIsReplacedInPlace() {
    RichPresenceState away = new RichPresenceState("AWAY");
    Data.addRichPresenceState(new RichPresenceState("ONLINE"));
    Data.addRichPresenceState(away);
    RichPresenceState changed = new RichPresenceState("ONLINE");
    changed.cfuTarget = "123";

    // as AppUtility does: add while walking the list it got
    for (RichPresenceState state : Data.getRichPresenceStatesList()) {
      if (state.activity.equals("ONLINE")) {
        Data.addRichPresenceState(changed);
      }
    }
    List<RichPresenceState> list = Data.getRichPresenceStatesList();
    // There are still two states, with changed in the first slot, so a state for an existing
    // activity replaces the old one in place.
    assertEquals(2, list.size());
    assertSame(changed, list.get(0));
    assertSame(changed, Data.getRichPresenceState("ONLINE"));
    assertNull(Data.getRichPresenceState("BUSY"));
  }

  @Test
  public void callQueueSelectionRules() {
    CallQueues queues = Data.getCallQueues();
    queues.add(new CallQueue("q1", "", "id1", "", "", "", CallQueue.AgentState.LOGGED_IN, true, false, "", true));
    queues.add(new CallQueue("q2", "", "id2", "", "", "", CallQueue.AgentState.LOGGED_OUT, true, false, "", true));
    queues.add(new CallQueue("q3", "", "id3", "", "", "", CallQueue.AgentState.LOGGED_IN, false, false, "", false));

    // With false, only logged-in queues are listed, in insertion order; with true, all queues are
    // listed.
    assertEquals(Arrays.asList("q1", "q3"), queues.getCallQueueLoggedInNames(false));
    assertEquals(Arrays.asList("q1", "q2", "q3"), queues.getCallQueueLoggedInNames(true));
    assertEquals(Arrays.asList("id1", "id3"), queues.getCallQueueLoggedInQueueIds(false));
    assertEquals("q1", queues.getNamesLoggedInSelected());
    assertEquals(1, queues.getChangeableLoggedInCount());

    // After selecting LOGGED_OUT, only q3 is still listed, while the true variant keeps all three
    // ids. clear is expected to return an empty collection.
    queues.setSelectedState(CallQueue.AgentState.LOGGED_OUT);
    assertEquals(Arrays.asList("q3"), queues.getCallQueueLoggedInNames(false));
    assertEquals(3, queues.getCallQueueLoggedInQueueIds(true).size());
    assertEquals(0, queues.clear().size());
  }
}
