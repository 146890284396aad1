package com.jalrelia.xmpp.extension;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Stand-in for the maker's XMPP extension provider, written from its callers in gaiaxmpp.
 *
 * <p>Parses {@code link} in {@code urn:xmpp:link} into an element that writes itself back as
 * it came, so a link passes through the group relay.</p>
 */
public class LinkExtensionProvider extends ExtensionElementProvider<ExtensionElement> {
	public static final String ELEMENT = "link";
	public static final String NAMESPACE = "urn:xmpp:link";

	@Override
	public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
		final CharSequence xml = PacketParserUtils.parseElement(parser);
		return new ExtensionElement() {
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
				return xml;
			}
		};
	}
}
