/*
 * Carries one REST response for a transaction. processBuffer turns it into a Lua table tagged with
 * the method name plus "Response" and a result code, then runs script callbacks. Header lines
 * supply the text/plain flag, cookies, location, server host and alternate-server hints; cookies
 * and the alternate-server hint each trigger a script call before on_response. The body is
 * JSON-decoded under "result" unless the stream already pre-decoded it. A partial buffer keeps the
 * transaction's response template for later chunks, while a final one clears it.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.Association;
import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.HttpLog;

import org.luaj.vm2.LuaValue;

public class RestResponseBuffer extends TransportBuffer {
	private final static String LUALIB = "teles_c5";

	String method = null;
	
	private LuaXmlTable predecoded = null;
	/**
	 * Set for pieces decoded early from a streamed array; such a buffer reports resultCode
	 * PARTIAL.
	 */
	private boolean ispartial = false;

	public RestResponseBuffer(Transaction trans, String methodname) {
		super(trans.getAssociation(), trans, null, null);
		method = methodname;
	}
	/**
	 * A template of another type defaults the method to GET, so a WebSocket handshake is reported
	 * as "GETResponse".
	 */
	public RestResponseBuffer(TransportBuffer other, String header, String content) {
		super(other, header, content);
		if(other instanceof RestResponseBuffer)
			method = ((RestResponseBuffer)other).method;
		else
			method = "GET";
	}
	public RestResponseBuffer(RestResponseBuffer other) {
		super(other);
		method = other.method;
	}
	public RestResponseBuffer(RestResponseBuffer tmpl, LuaXmlTable predecode, boolean isfinal) {
		super(tmpl);
		method = tmpl.method;
		predecoded = predecode;
		ispartial = (!isfinal);
	}
	public void processBuffer(Association assoc, Transaction trans) {
		HttpLog log = HttpLog.getInstance();
		String code = "result";
		String value;
		int decoded, altServer = 0;
		String methodname = method + "Response";
		// A pre-decoded table is reused, so header elements are added beside its decoded result.
		LuaXmlTable result = (predecoded != null)? predecoded : new LuaXmlTable();
		LuaXmlTable cookies = null, serverhost = null;
		result.replaceChild(result.newElement("method", methodname));
		result.replaceChild(result.newElement("resultCode", (ispartial? "PARTIAL": "SUCCESS")));
		boolean plaintext = false;
		if(getHeader() != null && getHeader().length() > 0) {
			// Splitting on LF alone can leave a trailing CR, which the trimmed values drop. Lines
			// of 10 characters or fewer are skipped.
			String[] headers = getHeader().split("\n");
			for(String header: headers) {
				log.deb("RestResponseBuffer::process: header line " + header);
				if(header.length() > 10) {
					switch(header.charAt(0)) {
					case 'C':
						if(header.startsWith("Content-Type: text/plain"))
							plaintext = true;
						break;
					case 'S':
						if (header.startsWith("Set-Cookie:")) {
							value = header.substring(11).trim();
							log.info("RestResponseBuffer::process: found cookie " + value);
							if(cookies == null)
								cookies = result.newElement("cookies");
							cookies.appendChild(cookies.newElement("cookie", value));
						}
						break;
					case 'L':
						if (header.startsWith("Location:")) {
							value = header.substring(9).trim();
							result.replaceChild(result.newElement("serverLocation", value));
						}
						break;
					case 'X':
						if (header.startsWith("X-PAL-ServerHost:")) {
							value = header.substring(17).trim();
							serverhost = result.newElement("serverHost", value);
							result.replaceChild(serverhost);
						}
						if (header.startsWith("X-PAL-AltServer:")) {
							value = header.substring(16).trim();
							try {
								// A value that is not a number is logged and leaves altServer at
								// 0.
								altServer = Integer.parseInt(value);
							}
							catch(Exception ex) {
								log.err("altServer:", ex);
							}
						}
						break;
					}
				}
			}
			if(cookies != null)
				trans.script(LUALIB, "on_set_cookie", cookies, false);
			// on_alt_server runs only for a value of at least 2 when a server host header was also
			// present.
			if(altServer >= 2 && serverhost != null)
				trans.script(LUALIB, "on_alt_server", serverhost, false);
		}
		value = getContent();
		if(value == null || value.isEmpty()) {
			if(predecoded != null) {
				log.info("RestResponseBuffer::process: predecoded.");
			}
			else {
				log.warn("RestResponseBuffer::process: no content!");
			}
		}
		else {
			log.warn("RestResponseBuffer::process: decoding ...");
			decoded = LuaJsonTable.decodeJson(result, code, value);
			// The plain text fallback needs an EINVAL result, a text/plain type and a body that
			// does not open with a brace or bracket.
			if(decoded == LuaJsonTable.EINVAL && plaintext == true && value.startsWith("{")==false && value.startsWith("[")==false) {
				result.appendChild(result.newElement("plainTextResult", value));
			}
		}
		// The table is stored on the transaction before any script runs, and the content is
		// dropped from this buffer.
		trans.set(LuaValue.valueOf("response"), result);
		setContent(null);
		predecoded = null;
		// After a final response the template is null, so further stream output for this
		// transaction is no longer queued.
		if(ispartial == false)
			trans.setResponseTemplate(null);
		log.info("RestResponseBuffer::process: calling script ...");
		trans.script(LUALIB, "on_response", result, true);
		log.info("RestResponseBuffer::process: done.");
	}
}
