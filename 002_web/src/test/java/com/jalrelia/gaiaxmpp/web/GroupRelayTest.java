/*
 * Tests the group relay end to end. prosody.sh registers XMPP accounts, the web app from
 * WebJobsTest is started, and alice, bob and carol log in with listeners that queue every incoming
 * message. A group only relays after a reload job has run and its account has logged in, so
 * sendUntil keeps pinging until the wanted message turns up. The inboxes are shared across tests,
 * so every wait skips messages that do not match.
 */
package com.jalrelia.gaiaxmpp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrelia.util.jobs.IJob;
import com.jalrelia.util.jobs.JobsManagement;
import com.jalrelia.xmpp.extension.packet.GroupChatExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.commons.codec.digest.DigestUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;

/** The group relay against the XMPP server on 127.0.0.1:5222 (xmpp/prosody.sh), with the web app
 * started from its web.xml.
 */
public class GroupRelayTest {
	/**
	 * Only alice's connection is kept, because she is the one who sends; bob and carol only
	 * receive.
	 */
	static XMPPTCPConnection alice;
	static BlockingQueue<Message> aliceInbox = new LinkedBlockingQueue<Message>();
	static BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<Message>();
	static BlockingQueue<Message> carolInbox = new LinkedBlockingQueue<Message>();

	@BeforeClass
	public static void start() throws Exception {
		// Each account's password is its user name plus "pw", which is what connect logs in with.
		prosody("alice", "alicepw", "bob", "bobpw", "carol", "carolpw");
		WebJobsTest.start();
		alice = connect("alice", aliceInbox);
		connect("bob", bobInbox);
		connect("carol", carolInbox);
	}

	static void prosody(String... accounts) throws Exception {
		List<String> command = new ArrayList<String>(List.of("bash", "../xmpp/prosody.sh"));
		command.addAll(List.of(accounts));
		// Runs the script from the sibling xmpp folder and fails the setup unless it exits with
		// status 0.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	static XMPPTCPConnection connect(String user, BlockingQueue<Message> inbox) throws Exception {
		XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(user, user + "pw").setServiceName("localhost").setHost("127.0.0.1").setPort(5222)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
		// Queues every message stanza, bounces included. The listener runs asynchronously, so
		// callers poll with timeouts.
		conn.addAsyncStanzaListener(stanza -> inbox.add((Message) stanza), new StanzaTypeFilter(Message.class));
		conn.connect();
		conn.login();
		return conn;
	}

	/** alice sends the group numbered messages until one in the inbox matches; answers it. */
	static Message sendUntil(String groupJid, BlockingQueue<Message> inbox, Predicate<Message> wanted) throws Exception {
		// Up to 60 rounds. Each round sends one numbered ping, waits 1 s for a first message and
		// then 200 ms for each further one, and discards messages that do not match. Giving up
		// takes at least a minute.
		for (int i = 0; i < 60; i++) {
			Message ping = new Message(groupJid, Message.Type.chat);
			ping.setBody("ping " + i);
			alice.sendStanza(ping);
			for (Message msg = inbox.poll(1, TimeUnit.SECONDS); msg != null; msg = inbox.poll(200, TimeUnit.MILLISECONDS)) {
				if (wanted.test(msg)) {
					return msg;
				}
			}
		}
		throw new AssertionError("no message came from " + groupJid);
	}

	static Predicate<Message> relayFrom(String groupJid) {
		// A relayed copy is a non-error message from the group JID followed by "/" and a resource.
		return msg -> msg.getType() != Message.Type.error && msg.getFrom().startsWith(groupJid + "/");
	}

	static Predicate<Message> bounceFrom(String account) {
		// While the group account is offline, the server returns pings to alice as error messages
		// from that account.
		return msg -> msg.getType() == Message.Type.error && msg.getFrom().startsWith(account);
	}

	/** waits until the jobs added before, such as group reloads, have run. */
	static void awaitJobs() throws InterruptedException {
		CountDownLatch ran = new CountDownLatch(1);
		JobsManagement.getInstance().addJob(new IJob() {
			public void doJob() {
				ran.countDown();
			}
			public boolean isDone() {
				return true;
			}
		});
		// Waits with no timeout, so the test hangs if the marker job never runs.
		ran.await();
	}

	/** a group of alice and bob whose account is registered and logged in; answers its JSON. */
	static JsonObject onlineGroup() throws Exception {
		// alice creates the group over HTTP; her own member entry carries no domain. The entity
		// param is parsed back as the stored group.
		JsonObject group = WebJobsTest.param(WebJobsTest.putGroup("alice", "createGroup",
				"{creator:'alice@localhost',members:[{groupMember:'alice'},{groupMember:'bob@localhost'}]}"), "entity")
				.getAsJsonObject();
		String account = group.get("groupAccount").getAsString();
		// Registers the group's own XMPP account, with "g" plus the MD5 hex of the account name as
		// its password.
		prosody(account, "g" + DigestUtils.md5Hex(account));
		// Posts the group back unchanged; awaitJobs then waits for the reload this queues.
		WebJobsTest.putGroup("alice", "updateGroup", group.toString());
		awaitJobs();
		// A relayed ping reaching bob shows that the group account is online and relaying.
		sendUntil(account + "@localhost", bobInbox, relayFrom(account + "@localhost"));
		aliceInbox.clear(); // the bounces from before it logged in
		return group;
	}

	static Message awaitBody(BlockingQueue<Message> inbox, String body) throws InterruptedException {
		// Waits up to 20 s for each next message. It fails at once if the quiet message arrives,
		// since that one names bob as speaker and must not be relayed.
		for (Message msg = inbox.poll(20, TimeUnit.SECONDS); msg != null; msg = inbox.poll(20, TimeUnit.SECONDS)) {
			if ("quiet".equals(msg.getBody())) {
				fail("a message carrying speak was relayed");
			}
			if (body.equals(msg.getBody())) {
				return msg;
			}
		}
		throw new AssertionError("no message " + body);
	}

	@Test
	public void membersMessagesAreRelayedToEveryMember() throws Exception {
		String groupJid = onlineGroup().get("groupAccount").getAsString() + "@localhost";
		Message quiet = new Message(groupJid, Message.Type.chat);
		quiet.setBody("quiet");
		// The speaker extension names bob while alice is the sender. The relay must drop this
		// message, and awaitBody checks that it does.
		quiet.addExtension(new GroupChatExtension("bob@localhost", "bob@localhost"));
		alice.sendStanza(quiet);
		Message hello = new Message(groupJid, Message.Type.chat);
		hello.setBody("hello");
		// An extension the relay must pass through with its url value intact.
		DefaultExtensionElement link = new DefaultExtensionElement("link", "urn:xmpp:link");
		link.setValue("url", "http://localhost/doc?a=1");
		hello.addExtension(link);
		alice.sendStanza(hello);

		// Both bob and the sender alice must receive the relayed copy, each carrying a speaker
		// extension with alice's JID.
		for (BlockingQueue<Message> inbox : List.of(bobInbox, aliceInbox)) {
			Message got = awaitBody(inbox, "hello");
			assertTrue(got.getFrom(), got.getFrom().startsWith(groupJid + "/"));
			ExtensionElement speaker = got.getExtension(GroupChatExtension.ELEMENT, GroupChatExtension.NAMESPACE);
			assertTrue(speaker.toXML().toString().contains("<jid>alice@localhost</jid>"));
			assertTrue(got.getExtension("link", "urn:xmpp:link").toXML().toString()
					.contains("<url>http://localhost/doc?a=1</url>"));
		}
	}

	@Test
	public void changesReloadTheGroups() throws Exception {
		JsonObject group = onlineGroup();
		String account = group.get("groupAccount").getAsString();
		// Adds carol. No awaitJobs follows, so sendUntil keeps pinging until carol gets a copy
		// after the reload.
		group.add("members", JsonParser.parseString("[{groupMember:'alice'},{groupMember:'bob'},{groupMember:'carol'}]"));
		WebJobsTest.putGroup("alice", "updateGroup", group.toString());
		sendUntil(account + "@localhost", carolInbox, relayFrom(account + "@localhost"));

		// Once the group is deleted, pings must bounce back to alice with the service-unavailable
		// condition.
		WebJobsTest.call("DELETE", "alice", "/groupChat?groupAccount=" + account, null, null);
		Message bounce = sendUntil(account + "@localhost", aliceInbox, bounceFrom(account));
		assertEquals("service-unavailable", bounce.getError().getCondition().toString());
	}

	@Test
	public void stoppingTheAppLogsTheGroupsOut() throws Exception {
		String account = onlineGroup().get("groupAccount").getAsString();
		// Stopping the app must log the group account out, which a bounce shows. The finally
		// restarts the app so later tests still have it.
		WebJobsTest.app.stop();
		try {
			sendUntil(account + "@localhost", aliceInbox, bounceFrom(account));
		} finally {
			WebJobsTest.app.start();
		}
	}
}
