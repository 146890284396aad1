/*
 * Drives the web app's servlets over HTTP. start boots an embedded Jetty with the webapp folder
 * and a BASIC login realm, and call sends authenticated requests. Each answer is JSON with
 * success, message and params, and each params value is itself JSON text that param parses a
 * second time. The tests cover the group create, read, update and delete calls, joinable groups,
 * offline file upload and download, chat history search, an unknown target and the temp upload
 * move.
 */
package com.jalrelia.gaiaxmpp.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrelia.gaia.biz.entities.UploadItemInfo;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.gaiaxmpp.services.XmppChatHistoryService;
import com.jalrelia.gaiaxmpp.web.utils.AttachmentUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.ibatis.session.SqlSession;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

/** HTTP jobs against the war as its web.xml joins it, signed in with BASIC. */
public class WebJobsTest {
	/**
	 * Shared with GroupRelayTest, which starts, stops and restarts this same app.
	 */
	static WebAppContext app;
	static String base;
	/**
	 * Content-Disposition header of the latest call. It is overwritten on every call, so read it
	 * right after the call it belongs to.
	 */
	static String disposition;
	private final String tag = UUID.randomUUID().toString();

	/** starts the web app once for all test classes. */
	@BeforeClass
	public static synchronized void start() throws Exception {
		// Together with synchronized, this check makes a second test class reuse the running
		// server instead of booting another.
		if (app != null) {
			return;
		}
		// Port 0 lets the system pick a free port; base is then built from the port that was
		// actually bound.
		Server server = new Server(0);
		app = new WebAppContext("src/main/webapp", "/");
		// Loads classes parent first, so the app uses the test classpath's classes, the same
		// service singletons the tests call directly.
		app.setParentLoaderPriority(true);
		app.getSecurityHandler().setLoginService(new HashLoginService("gaiaxmpp", "../stubs/realm.properties"));
		server.setHandler(app);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** calls path as user (password user + "pw") and answers the body. */
	static String call(String method, String user, String path, String type, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setRequestMethod(method);
		// Sends BASIC credentials up front instead of waiting for a challenge. For alice this is
		// the base64 of "alice:alicepw".
		conn.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + user + "pw").getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			// Output is enabled and a content type set only when a body is given; GET and DELETE
			// calls send none.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			conn.getOutputStream().write(body);
		}
		disposition = conn.getHeaderField("Content-Disposition");
		// getInputStream throws IOException on an HTTP error status, so such an answer fails the
		// test instead of returning a body.
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	/** a param of the answer, which the servlets write as JSON text. */
	static JsonElement param(JsonObject answer, String name) {
		assertTrue(answer.toString(), answer.get("success").getAsBoolean());
		// A JSON null string parses to JsonNull, which is what a deleted group reads back as.
		return JsonParser.parseString(answer.getAsJsonObject("params").get(name).getAsString());
	}

	static JsonObject putGroup(String user, String target, String entity) throws IOException {
		// The entity travels URL-encoded in the query string, with an empty text/plain body.
		return json(call("POST", user, "/groupChat?target=" + target + "&entity="
				+ URLEncoder.encode(entity, StandardCharsets.UTF_8), "text/plain", new byte[0]));
	}

	static JsonElement group(String groupAccount) throws IOException {
		return param(json(call("GET", "alice", "/groupChat?target=getGroupInfo&groupAccount=" + groupAccount, null, null)),
				"entity");
	}

	static String members(JsonObject group) {
		StringBuilder jids = new StringBuilder();
		for (JsonElement member : group.getAsJsonArray("members")) {
			jids.append(member.getAsJsonObject().get("groupMember").getAsString()).append(' ');
		}
		// JIDs joined by single spaces in stored order, with the trailing space trimmed.
		return jids.toString().trim();
	}

	private JsonObject createGroup() throws IOException {
		// alice creates the group with herself and a tagged bob as members; the entity param is
		// the stored group.
		return param(putGroup("alice", "createGroup", "{creator:'alice@localhost',members:[{groupMember:'alice@localhost'},"
				+ "{groupMember:'bob-" + tag + "@localhost'}]}"), "entity").getAsJsonObject();
	}

	@Test
	public void createdGroupIsReadBackWithItsMembers() throws Exception {
		JsonObject created = createGroup();
		String account = created.get("groupAccount").getAsString();
		// The server generates the account with a "group-" prefix and assigns a positive id.
		assertTrue(account.startsWith("group-") && created.get("id").getAsInt() > 0);
		JsonObject stored = group(account).getAsJsonObject();
		assertEquals(created.get("id"), stored.get("id"));
		assertEquals("alice@localhost bob-" + tag + "@localhost", members(stored));
	}

	@Test
	public void updateRewritesTheMembers() throws Exception {
		JsonObject group = createGroup();
		// Dirty 2 on the group marks it changed. Among the members, 2 keeps alice, 9 removes the
		// tagged bob, and carol, who has no flag, is added.
		group.addProperty("dirty", 2);
		group.add("members", JsonParser.parseString("[{groupMember:'alice@localhost',dirty:2},"
				+ "{groupMember:'bob-" + tag + "@localhost',dirty:9},{groupMember:'carol@localhost'}]"));
		// bob is not the creator, so his update is refused.
		assertFalse(putGroup("bob", "updateGroup", group.toString()).get("success").getAsBoolean());
		assertTrue(putGroup("alice", "updateGroup", group.toString()).get("success").getAsBoolean());
		assertEquals("alice@localhost carol@localhost", members(group(group.get("groupAccount").getAsString()).getAsJsonObject()));
	}

	@Test
	public void groupsTheUserCouldJoinHoldTheUser() throws Exception {
		String account = createGroup().get("groupAccount").getAsString();
		// alice, a member, finds the group among those she could join; carol, who is not a member,
		// does not.
		assertTrue(param(json(call("GET", "alice", "/groupChat/list?target=listGroupCouldJoin", null, null)), "list")
				.toString().contains(account));
		assertFalse(param(json(call("GET", "carol", "/groupChat/list?target=listGroupCouldJoin", null, null)), "list")
				.toString().contains(account));
	}

	@Test
	public void onlyTheCreatorRemovesAGroup() throws Exception {
		String account = createGroup().get("groupAccount").getAsString();
		// The answer to bob's delete is ignored; that both members remain shows it removed
		// nothing.
		call("DELETE", "bob", "/groupChat?groupAccount=" + account, null, null);
		assertEquals(2, group(account).getAsJsonObject().getAsJsonArray("members").size());
		assertTrue(json(call("DELETE", "alice", "/groupChat?groupAccount=" + account, null, null)).get("success").getAsBoolean());
		assertTrue(group(account).isJsonNull());
	}

	@Test
	public void offlineFileIsUploadedDescribedAndDownloaded() throws Exception {
		byte[] content = ("offline " + tag).getBytes(StandardCharsets.UTF_8);
		// A hand-built multipart body with boundary XX. The filename is percent-encoded and must
		// come back decoded as "notes 1.txt".
		byte[] body = ("--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes%201.txt\"\r\n\r\n"
				+ new String(content, StandardCharsets.UTF_8) + "\r\n--XX--\r\n").getBytes(StandardCharsets.UTF_8);
		// The item param is the new row's id, used as fileId below.
		String id = param(json(call("POST", "alice", "/offlineFile?fromUser=alice@localhost&toUser=bob@localhost&validDays=7&remark=r1",
				"multipart/form-data; boundary=XX", body)), "item").getAsString();

		JsonObject row = param(json(call("GET", "bob", "/offlineFile?target=getOfflineFile&fileId=" + id, null, null)), "item")
				.getAsJsonObject();
		assertEquals("notes 1.txt", row.get("fileName").getAsString());
		assertEquals(content.length, row.get("fileSize").getAsInt());
		assertEquals(DigestUtils.md5Hex(content), row.get("fileHash").getAsString());
		File stored = new File(row.get("serverPath").getAsString());
		// The file is stored under a folder named by the receiver's JID, with @ encoded as %40,
		// and then by storeName.
		assertEquals(new File("target/gaiaxmpp/offline/bob%40localhost", row.get("storeName").getAsString()), stored);
		assertEquals("alice@localhost bob@localhost 7 r1", row.get("sender").getAsString() + " " + row.get("receive").getAsString()
				+ " " + row.get("validDays").getAsInt() + " " + row.get("remark").getAsString());

		assertEquals(new String(content, StandardCharsets.UTF_8),
				call("GET", "bob", "/offlineFile?target=downloadOfflineFile&fileId=" + id, null, null));
		// The download header form-encodes the name, so the space becomes +.
		assertEquals("attachment; filename=notes+1.txt", disposition);
		for (String target : new String[] {"getOfflineFile", "downloadOfflineFile"}) {
			// carol is neither the sender nor the receiver, so both reading the row and
			// downloading are refused.
			assertFalse(json(call("GET", "carol", "/offlineFile?target=" + target + "&fileId=" + id, null, null)).get("success").getAsBoolean());
		}

		// With the file gone from disk, the download must answer failure.
		Files.delete(stored.toPath());
		JsonObject gone = json(call("GET", "bob", "/offlineFile?target=downloadOfflineFile&fileId=" + id, null, null));
		assertFalse(gone.get("success").getAsBoolean());
	}

	@Test
	public void offlineFileErrorPaths() throws Exception {
		// Integer.MAX_VALUE serves as an id no row has.
		assertEquals("离线文件已被删除或不存在.", json(call("GET", "bob", "/offlineFile?target=getOfflineFile&fileId=2147483647", null, null))
				.get("message").getAsString());
		// A POST that is not multipart must answer failure with a message.
		JsonObject notMultipart = json(call("POST", "alice", "/offlineFile?toUser=bob@localhost", "text/plain", new byte[1]));
		assertFalse(notMultipart.get("success").getAsBoolean());
		assertTrue(notMultipart.has("message"));
	}

	@Test
	public void chatHistoryIsSearched() throws Exception {
		String bob = "bob-" + tag + "@localhost";
		SqlSession session = XmppChatHistoryService.getInstance().getSessionProvider().getSqlSession();
		// Rows go in with raw SQL in the service's session and are committed before the servlet
		// reads them.
		try (PreparedStatement st = session.getConnection().prepareStatement(
				"INSERT INTO xmpp_chat_history (from_jid, to_jid, body) VALUES (?, 'alice@localhost', ?)")) {
			for (String text : new String[] {"see you at noon " + tag, "lunch?", "noon " + tag + " works"}) {
				st.setString(1, bob);
				st.setString(2, text);
				st.executeUpdate();
			}
			session.commit(true);
		} finally {
			XmppChatHistoryService.getInstance().getSessionProvider().closeSqlSession();
		}
		String search = "/chatHistory/list?target=searchChatHistory&fromJID=alice@localhost";
		// "noon <tag>" matches two of the three bodies, and the first one inserted comes first.
		JsonArray found = param(json(call("GET", "alice", search + "&keywords=noon%20" + tag, null, null)), "list").getAsJsonArray();
		assertEquals(2, found.size());
		assertEquals("see you at noon " + tag, found.get(0).getAsJsonObject().get("body").getAsString());
		// Without keywords, this message is returned instead of a list.
		assertEquals("查询参数不足", json(call("GET", "alice", search, null, null)).get("message").getAsString());
		// bob may not search alice's history.
		assertFalse(json(call("GET", "bob", search + "&keywords=noon", null, null)).get("success").getAsBoolean());
	}

	@Test
	public void unknownTargetGetsTheBaseAnswer() throws Exception {
		// A target that no servlet handles gets the base failure answer.
		JsonObject answer = json(call("GET", "bob", "/chatHistory/list?target=nothing", null, null));
		assertFalse(answer.get("success").getAsBoolean());
		assertTrue(answer.get("message").getAsString().startsWith("不支持的请求"));
	}

	@Test
	public void tempUploadMovesToTheUploadFolder() throws Exception {
		// The app publishes its Setting as the app.setting context attribute. The temp file's name
		// is the item's uuid appended straight to the temp upload path.
		Setting setting = (Setting) app.getServletContext().getAttribute("app.setting");
		UploadItemInfo item = new UploadItemInfo();
		item.setUuid(tag);
		File temp = new File(setting.getTempUploadPath() + tag);
		temp.getParentFile().mkdirs();
		Files.write(temp.toPath(), tag.getBytes(StandardCharsets.UTF_8));
		// Afterwards the temp file is gone, and a file with the same name and content sits in the
		// upload path.
		AttachmentUtil.moveTempFileToSolidPath(app.getServletContext(), item);
		assertFalse(temp.exists());
		assertEquals(tag, new String(Files.readAllBytes(new File(setting.getUploadPath(), tag).toPath()), StandardCharsets.UTF_8));
	}
}
