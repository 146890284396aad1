/*
 * Exercises the group, member and chat-history services against the real database. newGroup writes
 * a group through XmppChatGroupsService, and storedMembers reads it back by account. History rows
 * are inserted with raw SQL in the service's own session and then listed through
 * XmppChatHistoryService. A random tag in every account and JID keeps rows from different tests
 * and runs apart.
 */
package com.jalrelia.gaiaxmpp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrelia.gaiaxmpp.entities.XmppChatGroupsEntity;
import com.jalrelia.gaiaxmpp.entities.XmppChatHistory;
import com.jalrelia.gaiaxmpp.entities.XmppGroupMemberEntity;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.junit.Test;

/** The services against the real MyBatis configuration, mapper and H2 schema: the rules and the
 * calls the servlets do not make (WebJobsTest calls the others through the servlets).
 */
public class ServicesTest {
	/**
	 * JUnit 4 creates a new instance for each test method, so each test gets its own group account
	 * and JIDs.
	 */
	private final String tag = UUID.randomUUID().toString();
	private final XmppChatGroupsService groups = XmppChatGroupsService.getInstance();

	/**
	 * The dirty value follows GAIAEntity's flag: 0 marks the member as new.
	 */
	private static XmppGroupMemberEntity member(String jid, int dirty) {
		XmppGroupMemberEntity member = new XmppGroupMemberEntity();
		member.setGroupMember(jid);
		member.setDirty(dirty);
		return member;
	}

	private XmppChatGroupsEntity newGroup(XmppGroupMemberEntity... members) throws Exception {
		XmppChatGroupsEntity group = new XmppChatGroupsEntity();
		group.setGroupAccount("group-" + tag);
		group.setCreator("alice-" + tag + "@localhost");
		group.setMembers(new ArrayList<XmppGroupMemberEntity>(Arrays.asList(members)));
		// Later tests read group.getId(), so this write must set the generated id on the group.
		groups.updateEntity(group);
		return group;
	}

	private List<String> storedMembers() throws Exception {
		List<String> jids = new ArrayList<String>();
		XmppChatGroupsEntity group = (XmppChatGroupsEntity) groups.getEntity("group-" + tag);
		for (XmppGroupMemberEntity member : group.getMembers()) {
			assertEquals(group.getId(), member.getGroupId());
			jids.add(member.getGroupMember());
		}
		return jids;
	}

	@Test
	public void nullMemberListLeavesTheMembers() throws Exception {
		XmppChatGroupsEntity group = newGroup(member("a@localhost", 0), member("b@localhost", 0));
		// Dirty 2 marks the group as changed. With members null, the stored members must survive
		// rather than be deleted.
		group.setDirty(2);
		group.setMembers(null);
		groups.updateEntity(group);
		assertEquals(Arrays.asList("a@localhost", "b@localhost"), storedMembers());
	}

	@Test
	public void cleanGroupSkipsItsWriteButMembersCommit() throws Exception {
		XmppChatGroupsEntity group = newGroup(member("a@localhost", 0));
		// Dirty 1 marks the group as clean, so its row is not rewritten and the new creator is
		// lost. The member list is still replaced: afterwards only d is stored.
		group.setDirty(1);
		group.setCreator("someone-else@localhost");
		group.setMembers(Arrays.asList(member("d@localhost", 0)));
		groups.updateEntity(group);
		assertEquals("alice-" + tag + "@localhost", ((XmppChatGroupsEntity) groups.getEntity("group-" + tag)).getCreator());
		assertEquals(Arrays.asList("d@localhost"), storedMembers());
	}

	@Test
	public void failingMemberWriteRollsTheGroupBack() throws Exception {
		try {
			// The second member has no JID, so its write fails. The whole group write, the group
			// row included, must then be rolled back.
			newGroup(member("a@localhost", 0), member(null, 0));
			fail("a member without JID must not be stored");
		} catch (Exception expected) {
		}
		assertNull(groups.getEntity("group-" + tag));
	}

	@Test
	public void memberServiceSavesAndRemovesARow() throws Exception {
		XmppChatGroupsEntity group = newGroup();
		XmppGroupMemberEntity member = member("e@localhost", 0);
		// The member service is called directly, so the group id has to be set by hand.
		member.setGroupId(group.getId());
		XmppGroupMemberService.getInstance().updateEntity(member);
		assertEquals(Arrays.asList("e@localhost"), storedMembers());
		XmppGroupMemberService.getInstance().removeEntity(member);
		assertTrue(storedMembers().isEmpty());
	}

	private void archive(String from, String to, String body, long minute) throws Exception {
		// Uses the service's per-thread session so the insert and the commit share one connection.
		// The finally closes it so later service calls on this thread get a fresh one.
		SqlSession session = groups.getSessionProvider().getSqlSession();
		try (PreparedStatement st = session.getConnection().prepareStatement(
				"INSERT INTO xmpp_chat_history (from_jid, to_jid, body, sent_time) VALUES (?, ?, ?, ?)")) {
			st.setString(1, from);
			st.setString(2, to);
			st.setString(3, body);
			// The send time is a fixed base plus the minute argument, so m0 is the oldest and m59
			// the newest, whatever the insert order.
			st.setTimestamp(4, new Timestamp(1700000000000L + minute * 60000));
			st.executeUpdate();
			session.commit(true);
		} finally {
			groups.getSessionProvider().closeSqlSession();
		}
	}

	private static List<String> bodies(List<XmppChatHistory> messages) {
		List<String> bodies = new ArrayList<String>();
		for (XmppChatHistory message : messages) {
			bodies.add(message.getBody());
		}
		return bodies;
	}

	@Test
	public void chatHistoryBetweenTwoIsListedOldestFirst() throws Exception {
		String a = "a-" + tag + "@localhost";
		String b = "b-" + tag + "@localhost";
		// Inserted newest first, so the listing has to sort by time, not by insertion order. Even
		// i goes from a to b, odd i from b to a.
		for (int i = 59; i >= 0; i--) {
			archive(i % 2 == 0 ? a : b, i % 2 == 0 ? b : a, "m" + i, i);
		}
		// A message to a third user, which must not appear in the a–b listing.
		archive(a, "c-" + tag + "@localhost", "to c", 100);
		XmppChatHistoryService history = XmppChatHistoryService.getInstance();

		// With null bounds the call returns a first page of 50 of the 60 messages, oldest first.
		// Passing (b, a) still matches both directions.
		List<XmppChatHistory> first = history.listUserChatHistory(b, a, null);
		assertEquals(50, first.size());
		assertEquals("m0", first.get(0).getBody());
		assertEquals(a, first.get(0).getFrom());
		assertEquals("m1", first.get(1).getBody());
		assertEquals(a, first.get(1).getTo());
		// RowBounds(55, 2) skips 55 rows and takes 2, which yields m55 and m56.
		assertEquals(Arrays.asList("m55", "m56"), bodies(history.listUserChatHistory(a, b, new RowBounds(55, 2))));
	}
}
