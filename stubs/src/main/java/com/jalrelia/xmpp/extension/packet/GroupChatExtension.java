package com.jalrelia.xmpp.extension.packet;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/** Stand-in for the maker's XMPP extension, written from its callers in gaiaxmpp.
 *
 * <p>Added by the group relay to each forwarded message, naming the member who spoke:
 * {@code <speak xmlns="urn:xmpp:speak"><jid>..</jid><name>..</name></speak>}. The relay does
 * not forward a message that carries it, so a relayed message is not relayed again.</p>
 */
public class GroupChatExtension implements ExtensionElement {
	public static final String ELEMENT = "speak";
	public static final String NAMESPACE = "urn:xmpp:speak";
	private final String jid;
	private final String name;

	public GroupChatExtension(String jid, String name) {
		this.jid = jid;
		this.name = name;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this).rightAngleBracket();
		xml.optElement("jid", jid).optElement("name", name);
		return xml.closeElement(this);
	}
}
