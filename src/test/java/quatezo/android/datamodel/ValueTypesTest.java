package quatezo.android.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import quatezo.android.database.CodecsTable;
import quatezo.android.database.FeaturesTable;
import quatezo.android.database.UmsTable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValueTypesTest {

    private static Cursor roundTrip(String table, ContentValues values, Runnable create, SQLiteDatabase db) {
        create.run();
        db.insert(table, null, values);
        Cursor c = db.query(table, null, null, null, null, null, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void codecsKeepServerOrderAndAppendMissingDisabled() {
        Codecs codecs = new Codecs();
        codecs.add(Codecs.getFromServerList("G722,PCMA,,PCMA".split("\\,", 0), Codec.NetworkType.WIFI));
        codecs.add(Codecs.getFromServerList("".split("\\,", 0), Codec.NetworkType.MOBILE));
        codecs.addAllMissing();

        List<Codec> wifi = codecs.getAsList(Codec.NetworkType.WIFI);
        assertEquals("G722", wifi.get(0).getPalName());
        assertEquals("PCMA", wifi.get(1).getPalName());
        assertTrue(wifi.get(0).isEnabled() && wifi.get(1).isEnabled());
        for (Codec codec : wifi.subList(2, wifi.size())) {
            assertFalse(codec.isEnabled());
        }
        assertEquals(wifi.size(), codecs.getAsList(Codec.NetworkType.MOBILE).size());
        assertFalse(codecs.getAsList(Codec.NetworkType.MOBILE).get(0).isEnabled());
        assertEquals("G722", codecs.get("g.722", Codec.NetworkType.WIFI).getPalName());
        assertNull(codecs.get("H264", Codec.NetworkType.WIFI));
        assertEquals("H.264", codecs.get("H264", Codec.NetworkType.VIDEO).getDisplayName());

        SQLiteDatabase db = SQLiteDatabase.create(null);
        Cursor c = roundTrip(CodecsTable.TABLE_NAME, wifi.get(0).toContentValues(0), () -> CodecsTable.onCreate(db), db);
        Codec read = Codec.fromCursor(c);
        assertEquals("G.722", read.getDisplayName());
        assertEquals(Codec.NetworkType.WIFI, read.getNetworkType());
        assertTrue(read.isEnabled());
        db.close();
    }

    @Test
    public void featureDataListsAndStringsSurviveTheTable() {
        Feature feature = new Feature("CENTRALDND", "ACTIVE");
        HashMap<String, Object> data = new HashMap<>();
        data.put("mode", "CLIENT");
        data.put("devId", Arrays.asList("d1", "d2"));
        feature.setFeatureData(data);
        feature.setFeatureCode("*26");

        assertTrue(feature.isActive());
        assertEquals("", feature.getFeatureData("devId"));
        assertEquals(Arrays.asList("CLIENT"), feature.getFeatureDataList("mode"));
        assertTrue(feature.getFeatureDataList("missing").isEmpty());

        SQLiteDatabase db = SQLiteDatabase.create(null);
        Cursor c = roundTrip(FeaturesTable.TABLE_NAME, feature.toContentValues(), () -> FeaturesTable.onCreate(db), db);
        Feature read = Feature.fromCursor(c);
        db.close();

        assertEquals("CENTRALDND", read.getFeatureName());
        assertEquals("*26", read.getFeatureCode());
        assertEquals("CLIENT", read.getFeatureData("mode"));
        assertEquals(Arrays.asList("d1", "d2"), read.getFeatureDataList("devId"));
        assertFalse(new Feature("X", "INACTIVE").isActive());
    }

    @Test
    public void umsMessageKindsAndSeenSurviveTheTable() {
        UmsMessage fax = new UmsMessage("m1", "fax", "incoming", "Ann", "sip:ann@x", 5L, 0, false);
        assertTrue(fax.isFax() && fax.isIncoming());
        assertFalse(fax.isVoicemail() || fax.isRecording());
        fax.setIsSeen();

        SQLiteDatabase db = SQLiteDatabase.create(null);
        Cursor c = roundTrip(UmsTable.TABLE_NAME, fax.toContentValues(), () -> UmsTable.onCreate(db), db);
        UmsMessage read = UmsMessage.fromCursor(c);
        db.close();
        assertTrue(read.isSeen());
        assertTrue(read.isFax());
        assertEquals("sip:ann@x", read.getPeerUri());
        assertEquals(5L, read.getCreatedOn());
    }

    @Test
    public void richPresenceValidUntilOnlyWithALimit() {
        RichPresenceState state = new RichPresenceState("away");
        assertEquals(0L, state.calculateValidUntil());
        state.validFor = 30;
        long before = System.currentTimeMillis();
        long until = state.calculateValidUntil();
        assertTrue(until >= before + 30 * 60000L && until <= System.currentTimeMillis() + 30 * 60000L);
    }

    @Test
    public void agentStateParsing() {
        assertEquals(CallQueue.AgentState.LOGGED_IN, CallQueue.AgentState.fromString("logged_in"));
        assertEquals(CallQueue.AgentState.UNKNOWN, CallQueue.AgentState.fromString("PAUSE"));
    }
}
