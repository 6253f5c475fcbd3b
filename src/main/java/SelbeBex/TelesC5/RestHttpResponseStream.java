/*
 * Collects an HTTP response body as raw bytes and turns it into RestResponseBuffer objects queued
 * to the transaction. With no chunk size, the body is decoded as JSON only on flush. With a chunk
 * size, each write that brings the buffer to that size does one of two things. It either decodes
 * the finished elements of a top-level JSON array early as a partial response, or, when a data
 * file name is given, streams the base64 string value of the named tag into that file and removes
 * it from the buffer. Lines given to writeHeader are attached to every queued response. flush is
 * the final step: it decodes what is left, falls back to the body as text when no JSON value was
 * decoded, and resets.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.logging.HttpLog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import org.luaj.vm2.LuaTable;

public class RestHttpResponseStream extends java.io.ByteArrayOutputStream {

	private final static String LUALIB = "teles_c5";
	private final static String CLASSNAME = "RestHttpResponseStream";
	private final static String FLUSH_FUNC = CLASSNAME + "::flush(): ";
	private final static byte UTF8_JSON_ARRAY_START = (byte)'[';
	private final static byte UTF8_JSON_OBJECT_START = (byte)'{';

	private LuaTable assoc = null;
	private Transaction trans = null;
	private int chunk_size = 0;
	private String method = null;
	private String data_tag = null;
	private String data_filename = null;
	/**
	 * Bytes written to the data file so far; once nonzero, the file is opened for appending and
	 * the buffer is compacted after each extraction.
	 */
	private int data_filesize = 0;
	private String headers = null;
	
	public RestHttpResponseStream(LuaTable a, Transaction t, String m) {
		assoc = a;
		trans = t;
		method = m;
		chunk_size = 0;
	}
	public RestHttpResponseStream(LuaTable a, Transaction t, String m, int size) {
		assoc = a;
		trans = t;
		method = m;
		chunk_size = size;
	}
	public RestHttpResponseStream (LuaTable a, Transaction t, String m, final String df, final String tag) {
		assoc = a;
		trans = t;
		method = m;
		data_filename = df;
		data_tag = tag;
		chunk_size = tag.length() + 3; // tag + colon + two quotes
	}
	public void writeHeader(final String name, final String value) {
		// A null name makes the value the whole line; every line ends with CRLF.
		String	header = (name != null)? (name + ": " + value): value;
		HttpLog log = HttpLog.getInstance();
		log.info("writeHeader: " + header);
		if(headers == null)
			headers = header + '\r' + '\n';
		else
			headers += header + '\r' + '\n';
	}
	public void write(byte[]b) {
		super.write(b,0,b.length);
		// The threshold is checked after every write, and data-file extraction takes priority over
		// partial array decoding.
		if(chunk_size > 0 && size() >= chunk_size) {
			if(data_filename != null)
				try_extract_datafile();
			else
				try_partial_decode();
		}
	}
	public void write(byte[]b, int offset, int length) {
		super.write(b,offset,length);
		if(chunk_size > 0 && size() >= chunk_size) {
			if(data_filename != null)
				try_extract_datafile();
			else
				try_partial_decode();
		}
	}
	/**
	 * A JSON value decoded from the start of the buffer is queued as a final, pre-decoded
	 * response. Undecoded trailing bytes stay for a later flush, e.g. 100 bytes with 80 decoded
	 * leaves 20 bytes moved to index 0 and count 20.
	 */
	public void flush() {
		HttpLog log = HttpLog.getInstance();
		final int rest = count;
		log.info(FLUSH_FUNC + "received " + rest + " bytes:", this);
		if(rest > 0) {
			int decoded = -1;
			LuaXmlTable result = null;
			try {
				result = new LuaXmlTable();
				decoded = LuaJsonTable.decodeJsonValue(result, "result", buf, 0, rest);
			}
			catch(Exception ex) {
				log.err(FLUSH_FUNC, ex);
			}
			if(decoded > 0 && trans.getResponseTemplate() != null) {
				log.info(FLUSH_FUNC + "decoded " + decoded + " of " + rest + " bytes");
				// The response template must be a RestResponseBuffer, or the cast throws.
				RestResponseBuffer tmpl = (RestResponseBuffer)trans.getResponseTemplate();
				RestResponseBuffer response = new RestResponseBuffer(tmpl, result, true);
				response.setHeader(headers);
				response.setContent(null);
				response.enqueue();
				int remaining = rest - decoded;
				if(remaining > 0) {
					log.deb(FLUSH_FUNC + "remaining " + remaining);
					System.arraycopy(this.buf, decoded, this.buf, 0, remaining);
					count = remaining;
				}
				else
					reset();
				return;
			}
			else
				log.err(FLUSH_FUNC + "decoded " + decoded + " of " + rest + " bytes");
		}
		// When no JSON value was decoded, the body is sent as UTF-8 text content instead and the
		// buffer is cleared.
		String content;
		int len = size();
		if(len > 0) {
			try {
				content = this.toString("UTF-8");
			}
			catch(Exception ex) {
				log.err(FLUSH_FUNC + "UTF-8 decoding exception: " + ex.toString());
				content = "";
			}
		}
		else
			content = "";
		log.warn(FLUSH_FUNC + "undecoded response length " + len);
		if(content != null && trans.getResponseTemplate() != null) {
			RestResponseBuffer tmpl = (RestResponseBuffer)trans.getResponseTemplate();
			RestResponseBuffer response = new RestResponseBuffer(tmpl);
			response.setHeader(headers);
			response.setContent(content);
			response.enqueue();
		}
		reset();
	}
	/**
	 * Acts only on a buffer that starts with '['. The backward scan finds the last '{', which may
	 * open an element still being received, and decodes only the array before it. After a success,
	 * the '[' stays at index 0 and the undecoded tail follows it, e.g. count 50 with 30 decoded
	 * moves 20 bytes to index 1 and sets count to 21.
	 */
	private void try_partial_decode() {
		if(buf[0] != UTF8_JSON_ARRAY_START)
			return;
		int last = count;
		// The scan stops at index 1, so with no '{' past the start, last becomes 1.
		while(last > 1 && buf[--last] != UTF8_JSON_OBJECT_START)
			;
		LuaXmlTable result = new LuaXmlTable();
		int decoded =  LuaJsonTable.decodeJsonArray(result, "result", buf, 0, last, true);
		if(decoded > 1 && trans.getResponseTemplate() != null) {
			RestResponseBuffer tmpl = (RestResponseBuffer)trans.getResponseTemplate();
			RestResponseBuffer response = new RestResponseBuffer(tmpl, result, false);
			response.setHeader(headers);
			response.setContent(null);
			response.enqueue();
			int remaining = count - decoded;
			System.arraycopy(this.buf, decoded, this.buf, 1, remaining);
			count = remaining + 1;
		}
	}

	// base64 characters decoded per block (a multiple of 4)
	private static final int B64_DECODING_BLOCK = 480;

	/**
	 * Finds the first quoted key equal to data_tag that is followed by a colon and an opening
	 * quote, and sets start just past that quote. Full 480-character blocks of the value are
	 * decoded into the file. A last short block is decoded only if the closing quote has arrived,
	 * and is otherwise kept for the next call. The written characters are then cut from the
	 * buffer.
	 */
	private void try_extract_datafile() {
		final int n = count;
		final HttpLog log = HttpLog.getInstance();
		byte c;
		int colon = -1;
		int prevquote = -1, quote = -1, end, start = 0;

		for(int i = 0; i < n; i++) {
			if((c = buf[i]) == ':')
				colon = i;
			else if(c == '"') {
				// A quote after a colon that lies past the previous quote means the two quotes
				// before the colon enclose a key. For example, in "abc":" the key check runs on
				// bytes 1 to 3, and start becomes 7.
				if(colon > quote && colon < i) {
					end = prevquote + 1;
					if(is_searched_tag(buf, end, quote)) {
						quote = i;
						start = quote + 1;
						break;
					}
				}
				prevquote = quote;
				quote = i;
			}
		}
		if(start > 0) {
			int i = start;
			for(; i < n && '"' != buf[i]; i++)
				;
			end = i;
			// An unterminated value shorter than one block is left to grow; a terminated short
			// value is decoded at once.
			if(end == n && start + B64_DECODING_BLOCK > end) {
				log.deb("try_extract_datafile: too few bytes "+((end < n)? end: (end-start)) + ", expect "+ B64_DECODING_BLOCK);
				return;
			}
			else {
				FileOutputStream file = null;
				try {
					// The file is truncated on the first write and appended to afterwards.
					file = new FileOutputStream(data_filename, data_filesize > 0);
				}
				catch(Exception ex) {
					log.err("opening file " + data_filename, ex);
				}
				if(file == null) {
					log.err("try_extract_datafile: cannot open file \"" + data_filename + "\"");
					return;
				}
				log.deb("try_extract_datafile: decode start " + start + ", stop "+ end + " to " + data_filename);
				try {
					for(i = start; i < end;) {
						int next = i + B64_DECODING_BLOCK;
						int bsize;
						byte[] data;
						if(next <= end) {
							bsize = B64_DECODING_BLOCK;
							data = Base64.decode(buf, i, bsize, Base64.DEFAULT);
						}
						else if(end == n) {
							log.deb("try_extract_datafile: keeping " + (bsize = end - i) + " bytes");
							end = i;
							break;
						}
						else {
							bsize = end - i;
							data = Base64.decode(buf, i, bsize, Base64.DEFAULT);
						}
						i = next;
						if(data != null && data.length > 0) {
							log.deb("try_extract_datafile: writing " + data.length + " bytes to \"" + data_filename + "\"");
							file.write(data);
							data_filesize += data.length;
						}
					}
					file.close();
				}
				catch(Exception ex) {
					log.err("try_extract_datafile: decoding",  ex);
				}
				// Compaction is skipped until some bytes have reached the file. In the example
				// above, 30 bytes move to index 10 and count becomes 40. With a closing quote, the
				// bytes from that quote onward follow the opening quote directly.
				if(data_filesize > 0) {
					if(end < n) {
						int rem = n - end;
						System.arraycopy(buf, end, buf, start, rem);
						count = start + rem;
					}
					else
						count = start;
				}
			}
		}
		else
			log.deb("try_extract_datafile: no data tag");
	}
	private boolean is_searched_tag(byte[]b, int start, int end) {
		boolean is_tag = false;
		HttpLog log = HttpLog.getInstance();
		try {
			// A decoding failure is logged and counts as no match.
			String key = new String(b, start, end - start, "UTF-8");
			log.deb("is_searched_tag: found \""+key+"\", searching for \"" + data_tag + "\"");
			is_tag = key.equals(data_tag);
		}
		catch(Exception ex) {
			log.err("is_searched_tag", ex);
		}
		return is_tag;
	}
	@Override
	public String toString() {
		try {
			// Returns the bytes as UTF-8 text, or the class name if decoding fails twice.
			return super.toString("UTF-8");
		}
		catch(Exception ex) {
			HttpLog log = HttpLog.getInstance();
			log.err(CLASSNAME + "::toString()", ex);
			try {
				return super.toString("UTF-8");
			}
			catch(Exception ex2) {
				log.err("ByteArrayOutputStream::toString()", ex2);
			}
		}
		return CLASSNAME;
	}
	public void propogateRuntimeError(String msg) {
		HttpLog log = HttpLog.getInstance();
		log.info("propogateRuntimeError(" + msg + ")");
		HttpErrorBuffer buffer = new HttpErrorBuffer(trans, method);
		String val;
		// Splits msg at its first blank line. For "HTTP/1.1 500 X\r\n\r\nbody", i is 14, the
		// header is "HTTP/1.1 500 X\r\n" and the loop strips the extra CRLF to leave "body". With
		// no blank line, or one at index 0, the whole msg is the header.
		int i = msg.indexOf("\r\n\r\n");
		if(i > 0) {
			buffer.setHeader(msg.substring(0, i+2));
			for(val = msg.substring(i+2); val.startsWith("\r\n"); val = msg.substring(i+2))
				i += 2;
			buffer.setContent(val);
		}
		else
			buffer.setHeader(msg);
		buffer.enqueue();
	}
}
