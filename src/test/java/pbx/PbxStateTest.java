package pbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;

import java.nio.file.Paths;

import org.junit.Test;

/** The stand-in's login rules that the app cannot vary: device count and sessions. */
public class PbxStateTest {
	private static JsonObject login(String hash) {
		JsonObject req = new JsonObject();
		req.addProperty("username", "bob");
		req.addProperty("password", "bob-secret");
		req.addProperty("devicehash", hash);
		return req;
	}

	private static String refusal(PbxState state, JsonObject req) {
		try {
			state.login(req, new String[1]);
			fail("login accepted");
		}
		catch (PbxState.Refused refused) {
			return refused.error;
		}
		return null;
	}

	@Test
	public void tooManyDevicesAndCommandsWithoutSession() throws Exception {
		PbxState state = PbxState.load(Paths.get(PbxServer.DEFAULT_DATA));
		String[] cookie = new String[1];
		state.login(login("h1"), cookie);
		state.login(login("h2"), cookie);
		state.login(login("h1"), cookie);
		assertEquals("TOO_MANY_DEVICES", refusal(state, login("h3")));

		String session = cookie[0].substring(cookie[0].indexOf('=') + 1);
		assertEquals("away", state.command(session, "queryUserPresence", new JsonObject()).get("activity").getAsString());
		state.logout(session);
		try {
			state.command(session, "queryUserPresence", new JsonObject());
			fail("command without a session");
		}
		catch (PbxState.Refused refused) {
			assertEquals(401, refused.status);
		}
	}
}
