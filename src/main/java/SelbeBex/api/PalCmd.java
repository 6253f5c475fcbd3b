package SelbeBex.api;

/**
 * A command for invokeCommand: the command name and its parameters as an XML fragment, e.g.
 * transaction("deleteMeeting", "&lt;meetingId&gt;7&lt;/meetingId&gt;"). A &lt;stack&gt; element
 * in the parameters (REST, SOAP or VoIP, any case) selects where the command is carried out.
 */
public class PalCmd {
	private final String method;
	private final String parameters;

	private PalCmd(String method, String parameters) {
		this.method = method;
		this.parameters = (parameters != null) ? parameters : "";
	}

	/** A command without parameters. */
	public static PalCmd transaction(String method) {
		return new PalCmd(method, "");
	}

	public static PalCmd transaction(String method, String xmlParams) {
		return new PalCmd(method, xmlParams);
	}

	public String getMethod() {
		return method;
	}

	/** The XML fragment, "" when there are no parameters. */
	public String getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return method + "(" + parameters + ")";
	}
}
