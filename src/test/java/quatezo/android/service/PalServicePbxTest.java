/*
 * Drives PalService through a real attach against an in-process PbxServer and checks two of its
 * answers to failure. A normalisation the server refuses hands the input back, and a command sent
 * after detach is answered with NOT_ATTACHED. The Recorder listener collects callbacks from
 * whichever thread delivers them, and the test thread blocks in next until a callback with the
 * expected name has arrived.
 */
package quatezo.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pbx.PbxServer;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;

/** PalService's own answers to failures, through the SDK against the stand-in PBX (stubs/pbx). */
@RunWith(RobolectricTestRunner.class)
public class PalServicePbxTest {
	/** Records each callback as {name, value}. */
	static class Recorder extends PalServiceListener {
		/**
		 * The list is in arrival order and is shared between the callback threads and the test
		 * thread. It is touched only inside the synchronized put and next.
		 */
		private final List<Object[]> calls = new ArrayList<Object[]>();

		synchronized void put(Object... call) {
			calls.add(call);
			// Wakes a next call that is waiting for a callback.
			notifyAll();
		}

		/** Takes the first call of that name, waiting for it. */
		synchronized Object next(String name) throws InterruptedException {
			// Allows 10 s in total across all wake-ups, not 10 s per wait.
			long end = System.currentTimeMillis() + 10000;
			for (;;) {
				for (Object[] call : calls) {
					if (call[0].equals(name)) {
						// The method returns right after the removal, so the for-each loop never
						// goes on over the changed list.
						calls.remove(call);
						// Callbacks recorded with a name only, such as "detach", give null.
						return call.length > 1 ? call[1] : null;
					}
				}
				if (System.currentTimeMillis() >= end)
					throw new AssertionError("no " + name);
				// The wait releases the monitor so that put can add a callback. The loop then
				// scans the list again and checks the deadline.
				wait(end - System.currentTimeMillis());
			}
		}

		public void onAttachResponse(ResponseData r, ResponseDataList f) {
			// Only the final attach answer is recorded, so progress answers cannot satisfy
			// next("attach").
			if (r.isFinal())
				put("attach", r);
		}
		public void onDetachResponse() { put("detach"); }
		public void onQueryCallQueues(ResponseDataList l) { put("queues", l); }
		public void onNormalizeNumber(String n) { put("normalized", n); }
	}

	@Test
	public void aRefusedNormalisationGivesTheInputBackAndCommandsAfterDetachAreNotAttached() throws Exception {
		// a password with XML's special characters
		Path data = Files.createTempFile("pbx-data", ".json");
		data.toFile().deleteOnExit();
		// Copies the seed data to a temporary file with the seed user's password replaced by one
		// containing <, > and &.
		Files.write(data, new String(Files.readAllBytes(Paths.get(PbxServer.DEFAULT_DATA)), UTF_8)
				.replace("alice-secret", "a<b>&amp;").getBytes(UTF_8));
		// Port 0 lets the server take a free port, which getPort then reports for building the
		// addresses below.
		PbxServer server = PbxServer.start(0, data.toString());
		String base = "http://127.0.0.1:" + server.getPort();
		ServerInfo.setServerIPAddress("127.0.0.1");
		ServerInfo.setServerRestUri(base + "/SIPManagement/rest/v1");
		ServerInfo.setServerSOAPUri(base + "/SIPManagement/C5Provisioning");
		UserInfo.setUsername("alice@pbx.example");
		UserInfo.setPassword("a<b>&amp;");
		PalService pal = new PalService();
		Recorder rec = new Recorder();
		pal.palAttach(rec);
		// The attach succeeds even though the password contains these characters.
		assertTrue(((ResponseData) rec.next("attach")).isSuccess());
		pal.palNormalizeNumber("call me", rec);
		// The listener receives the unchanged input text as the normalised number.
		assertEquals("call me", rec.next("normalized"));

		pal.palDetach(rec);
		// Waiting for the detach callback ensures the next command is sent only after the detach
		// has finished.
		rec.next("detach");
		pal.palQueryCallQueues(rec);
		assertEquals("NOT_ATTACHED", ((ResponseDataList) rec.next("queues")).result);
		server.stop();
	}
}
