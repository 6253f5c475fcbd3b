package SelbeBex.common;

/**
 * A piece of transport input (response header and body, an event, an error) for one transaction.
 * I/O threads only build and enqueue buffers; the association's worker runs processBuffer later,
 * in the order the buffers were queued. Concrete buffers are usually copies of a template the
 * transaction holds, so a copy carries the template's association and transaction.
 */
public abstract class TransportBuffer {
	private final Association association;
	private final Transaction transaction;
	private String header;
	private String content;

	public TransportBuffer(Association assoc, Transaction trans, String header, String content) {
		this.association = assoc;
		this.transaction = trans;
		this.header = header;
		this.content = content;
	}

	/** A copy of the template for the same association and transaction, with new header and content. */
	public TransportBuffer(TransportBuffer template, String header, String content) {
		this(template.association, template.transaction, header, content);
	}

	/** A copy of the template, header and content included. */
	public TransportBuffer(TransportBuffer template) {
		this(template.association, template.transaction, template.header, template.content);
	}

	public Association getAssociation() {
		return association;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	/** Header lines, each ending in CRLF; null when there are none. */
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/** Queues the buffer on the association's worker. */
	public void enqueue() {
		association.post(this);
	}

	/** Runs on the association's worker. */
	public abstract void processBuffer(Association assoc, Transaction trans);
}
