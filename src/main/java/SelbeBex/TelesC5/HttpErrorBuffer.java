package SelbeBex.TelesC5;

import SelbeBex.common.Association;
import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.HttpLog;

import org.luaj.vm2.LuaValue;

/**
 * A failed request or a lost connection. The header holds the status line and headers of an HTTP
 * error ("HTTP/1.1 401 Unauthorized\r\n...") or a single word such as ConnectionError, the
 * content the error body; without a header the connection was lost. Processing builds the table
 * method, resultCode ERROR, error and the decoded body (result, or plainTextResult), ends the
 * transaction and runs the script's on_error.
 */
public class HttpErrorBuffer extends TransportBuffer {
	private final static String LUALIB = "teles_c5";
	static final String CONNECTION_ERROR = "ConnectionError";

	private String method = null;

	public HttpErrorBuffer(Transaction trans, String methodname) {
		super(trans.getAssociation(), trans, null, null);
		method = methodname;
	}
	public HttpErrorBuffer(TransportBuffer template) {
		super(template);
		method = (template instanceof HttpErrorBuffer)? ((HttpErrorBuffer)template).method: null;
	}
	public void processBuffer(Association assoc, Transaction trans) {
		HttpLog log = HttpLog.getInstance();
		String methodname = ((method != null)? method: trans.getMethod()) + "Response";
		String error = errorOf(getHeader());
		LuaXmlTable result = new LuaXmlTable();
		result.replaceChild(result.newElement("method", methodname));
		result.replaceChild(result.newElement("resultCode", "ERROR"));
		String content = getContent();
		if(content != null && !content.trim().isEmpty()) {
			if(LuaJsonTable.decodeJson(result, "result", content) > 0) {
				// The server names the error in the body: {"error":"WEB_ACCOUNT_LOCKED"}.
				LuaXmlTable body = result.getChild("result");
				if(body != null && !body.getChildValue("error").isEmpty())
					error = body.getChildValue("error");
			}
			else
				result.appendChild(result.newElement("plainTextResult", content));
		}
		log.info("HttpErrorBuffer::process: " + methodname + " failed: " + error);
		result.replaceChild(result.newElement("error", error));
		trans.set(LuaValue.valueOf("response"), result);
		setContent(null);
		trans.setResponseTemplate(null);
		trans.script(LUALIB, "on_error", result, true);
	}
	/**
	 * "HTTP/1.1 401 Unauthorized" gives "401 Unauthorized"; another first line is the error
	 * itself; no header is a lost connection.
	 */
	private static String errorOf(String header) {
		if(header == null || header.trim().isEmpty())
			return CONNECTION_ERROR;
		String line = header.split("\r?\n", 2)[0].trim();
		if(line.startsWith("HTTP/")) {
			int sp = line.indexOf(' ');
			return (sp > 0)? line.substring(sp + 1).trim(): line;
		}
		return line;
	}
}
