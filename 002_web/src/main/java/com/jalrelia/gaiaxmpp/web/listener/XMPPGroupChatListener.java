/*
 * Runs one background thread per chat group stored in the database. Each thread logs into the XMPP
 * server as the group's account and relays every chat message it receives to all of the group's
 * members. contextInitialized publishes this object as the "group.notification" servlet attribute,
 * reads the app.setting attribute, and calls reloadGroups. reloadGroups stops and joins every
 * running thread, then starts fresh ones for the current groups, and notify triggers the same full
 * reload. Each thread polls a volatile stop flag and disconnects in its finally block, so stopping
 * a group means setting the flag and then joining its host thread.
 */
package com.jalrelia.gaiaxmpp.web.listener;

import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.gaiaxmpp.entities.XmppChatGroupsEntity;
import com.jalrelia.gaiaxmpp.entities.XmppGroupMemberEntity;
import com.jalrelia.gaiaxmpp.services.XmppChatGroupsService;
import com.jalrelia.util.EncryptionUtility;
import com.jalrelia.xmpp.extension.LinkExtensionProvider;
import com.jalrelia.xmpp.extension.packet.GroupChatExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/** 群组聊天处理.
 *
 * <p><code>XMPPGroupChatListener</code>为每个群组创建一个线程,以群组用户
 * 登录xmpp服务器,这些群组用户代表整个群组,如果有消息发到这些群组,
 * 消息将转发到组内成员.</p>
 */
public class XMPPGroupChatListener implements ServletContextListener,IGroupChangeNotification {
	static final Logger logger = Logger.getLogger(XMPPGroupChatListener.class);
	/**
	 * Filled from the "app.setting" context attribute in contextInitialized; it must be set before
	 * reloadGroups starts threads, because run reads the XMPP domain, address and port from it.
	 */
	private Setting setting = null;

	/** thread to handle group chat.
	 */
	class GroupChatThread implements Runnable {
		/**
		 * Volatile so that the value written by stop() on another thread is seen by the 500 ms
		 * polling loop in run.
		 */
		private volatile boolean stop = false;
		/** group account name.
		 */
		String groupAccount = null;
		/** group entity.
		 */
		XmppChatGroupsEntity groupEnt = null;
		/** connection to xmpp server.
		 */
		private AbstractXMPPConnection xmppConn = null;
		/** the thread hosting the group chat processor.
		 */
		private Thread hostThread = null;
		/**
		 * Holds one chat per group member and is rebuilt on every connect; sendToGroupMember
		 * iterates it to fan a message out, and connectionClosed closes every entry.
		 */
		List<Chat> listOfChat = new ArrayList<>();

		public GroupChatThread(final XmppChatGroupsEntity groupEnt) {
			this.groupEnt = groupEnt;
		}

		@Override
		public void run() {
			final String serverName = setting.getXmppDomain();
			final String serverAddress = setting.getAllProperties().getProperty("xmpp.server.address");
			//登录服务器端口
			int serverPort = 5222;
			// Full JID used as the sender of relayed messages; for example, account group-x on
			// domain d gives group-x@d.
			groupAccount = String.format("%s@%s",groupEnt.getGroupAccount(),serverName);
			try {
				// The port comes from xmpp.robot.port, with "5222" used when the key is absent; a
				// non-numeric value such as "abc" throws NumberFormatException and the catch falls
				// back to 5222.
				serverPort = Integer.valueOf(setting.getAllProperties().getProperty("xmpp.robot.port","5222"));
			}
			catch( NumberFormatException ex ) {
				logger.warn("服务器端口设置有误，采用默认端口5222",ex);
				serverPort = 5222;
			}
			try {
				// Logs in with the bare group account as the user name and a password of "g"
				// followed by EncryptionUtility.getMD5Str of the account bytes; the resource is
				// the domain name and the security mode is disabled.
				XMPPTCPConnectionConfiguration config =
					XMPPTCPConnectionConfiguration.builder()
						.setUsernameAndPassword(groupEnt.getGroupAccount()
								,String.format("g%s",EncryptionUtility.getMD5Str(groupEnt.getGroupAccount().getBytes())))
						.setServiceName(serverName)
						.setHost(serverAddress)
						.setResource(serverName)
						.setPort(serverPort)
						.setDebuggerEnabled(false)
						//disable ssl
						.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
						.build();

				xmppConn = new XMPPTCPConnection(config);
				// The listener is attached before connect(), so its connected callback fires for
				// the first connection as well as for later ones, and the member chats are built
				// each time.
				xmppConn.addConnectionListener(new ConnectionListener() {
					@Override
					public void authenticated(XMPPConnection conn,boolean resumed) {
						logger.info("loginto xmpp server: " + resumed);
					}
					@Override
					public void connected(XMPPConnection xmppConn) {
						//创建会话
						createGroupChat(xmppConn);
					}
					@Override
					public void connectionClosed() {
						for( Chat chat : listOfChat) {
							chat.close();
						}
					}
					@Override
					public void connectionClosedOnError(Exception e) {
						logger.error(e);
					}
					@Override
					public void reconnectingIn(int seconds) {
						logger.info("reconnecting to xmpp server");
					}
					@Override
					public void reconnectionFailed(Exception e) {
						logger.error(e);
					}
					@Override
					public void reconnectionSuccessful() {
						logger.info("reconnection successful");
					}

					/** create a chat to every group member.
					 */
					private void createGroupChat(XMPPConnection xmppConn) {
						//connected again after a reconnect: drop the chats made before
						listOfChat.clear();
						// Members stored without a domain get the server domain appended, while a
						// value already containing '@' is used as is: "u1" becomes "u1@d", but
						// "u1@e" stays unchanged.
						for ( XmppGroupMemberEntity member : groupEnt.getMembers() ) {
							String memberJid = member.getGroupMember();
							if( memberJid.indexOf("@") == -1 )
							   memberJid = String.format("%s@%s",member.getGroupMember(),serverName);
							logger.info(String.format("create chat to %s",memberJid));
							Chat chat = ChatManager.getInstanceFor(xmppConn).createChat(memberJid);
							//add listener to deal with message
							chat.addMessageListener(new ChatMessageListener() {
								@Override
								public void processMessage(Chat chat, Message msg) {
									try {
										// Messages carrying the speak extension in urn:xmpp:speak
										// are not relayed; any exception while relaying is logged
										// and not rethrown from the listener.
										if(msg.hasExtension("speak", "urn:xmpp:speak"))return;
										sendToGroupMember(chat,msg);
									}
									catch(Exception ex) {
										logger.error(ex);
									}
								}
							});
							//add to collection
							listOfChat.add(chat);
						}
					}

					/** send received message to every group member.
					 *
					 * @param chat
					 * @param msg
					 * @throws SmackException.NotConnectedException
					 * @throws CloneNotSupportedException
					 */
					final void sendToGroupMember(Chat chat,Message msg)
							throws SmackException.NotConnectedException, CloneNotSupportedException {
						// Every chat in listOfChat gets its own copy, including the chat of the
						// member who sent it; each copy keeps the body and extensions, adds a
						// GroupChatExtension naming the original participant, and is sent from the
						// group JID.
						for ( Chat memberChat : listOfChat ) {
							Message transMsg = new Message();
							transMsg.setBody(msg.getBody());
							transMsg.addExtensions(msg.getExtensions());
							transMsg.addExtension(
									new GroupChatExtension(chat.getParticipant(),chat.getParticipant()));
							transMsg.setTo(memberChat.getParticipant());
							transMsg.setFrom(groupAccount);
							//send to
							logger.debug(transMsg);
							memberChat.sendMessage(transMsg);
						}
					}
				});
				// connect() runs before login(); a failure in either lands in the catch blocks
				// below, and doFinish still runs in the finally block.
				xmppConn.connect();
				xmppConn.login();
				//loop until stop
				try {
					// Idles until stop() sets the flag, checking every 500 ms, and an interrupt
					// also ends the wait; meanwhile incoming messages are handled through the
					// listeners registered above.
					while( !stop ) {
						Thread.sleep(500);
					}
				}
				catch( InterruptedException ex) {
					logger.error(ex);
				}
			}
			catch(SmackException ex ) {
				logger.error(ex);
			}
			catch(IOException ex ) {
				logger.error(ex);
			}
			catch(XMPPException ex ) {
				logger.error(ex);
			}
			finally {
				// Reached after the loop ends and after any caught Smack, IO or XMPP failure, so
				// the connection is disconnected on each of those exit paths.
				doFinish();
			}
		}

		/** disconnect from xmpp server.
		 */
		private void doFinish() {
			xmppConn.disconnect();
		}

		public void stop() {
			stop = true;
		}

		/** the thread hosting the group chat.
		 */
		public Thread getHostThread() {
			return hostThread;
		}

		public void setHostThread(Thread hostThread) {
			this.hostThread = hostThread;
		}
	}

	private List<GroupChatThread> listOfChatThread = new ArrayList<GroupChatThread>();

	/** stop all thread processor and wait for them.
	 */
	private void stopAllThread() {
		// Each thread's flag is set and then joined in turn, waiting for its loop to notice the
		// flag and disconnect; an interrupted join is only logged, and the list is cleared either
		// way.
		synchronized ( listOfChatThread) {
			for( GroupChatThread chatThreadProc : listOfChatThread) {
				chatThreadProc.stop();
				try {
					chatThreadProc.getHostThread().join();
				}
				catch( InterruptedException ex ) {
					logger.error(ex);
				}
			}//loop exist thread
			listOfChatThread.clear();
		}
	}

	/** 初始化群组用户,创建对应用户线程来查看群组聊天.
	 *
	 * @throws Exception
	 */
	private synchronized void reloadGroups() throws Exception {
		//stop and clear all exist threads.
		stopAllThread();
		//load all group from database.
		for( Object groupObj : XmppChatGroupsService.getInstance().getAllObjects(null) ) {
			// Creates one GroupChatThread and one host Thread per stored group. The host thread is
			// recorded on the processor before it starts, so stopAllThread can join it later.
			XmppChatGroupsEntity groupEnt = (XmppChatGroupsEntity) groupObj;
			//create group chat proc
			GroupChatThread chatThreadProc = new GroupChatThread(groupEnt);
			//create thread hosting proc
			Thread thread = new Thread(chatThreadProc);
			chatThreadProc.setHostThread(thread);
			listOfChatThread.add(chatThreadProc);
			//start thread.
			thread.start();
		}
	}

	@Override
	public synchronized void contextDestroyed(ServletContextEvent ev) {
		// Synchronized on this, like reloadGroups, so shutdown waits for any reload in progress
		// before stopping the threads that reload started.
		stopAllThread();
	}

	/** 初始化所有群组聊天处理.
	 */
	@Override
	public void contextInitialized(ServletContextEvent ev) {
		//register this as the group change notification.
		ev.getServletContext().setAttribute("group.notification",this);
		//load setting from servlet context
		setting = (Setting )ev.getServletContext().getAttribute("app.setting");
		//register the link extension
		ProviderManager.addExtensionProvider("link","urn:xmpp:link",new LinkExtensionProvider() );
		// By this point the provider for link elements in urn:xmpp:link is registered and setting
		// is loaded, and group threads need both once they connect; a failure is only logged,
		// which leaves any threads that had already started.
		try {
			reloadGroups();
		}
		catch( Exception ex ) {
			logger.error(ex);
		}
	}

	@Override
	public void notify(XmppChatGroupsEntity groupEnt) {
		// The passed entity is not used: any change, including a removal that passes null,
		// triggers a full stop-and-reload of all groups.
		try {
			reloadGroups();
		}
		catch( Exception ex ) {
			logger.error(ex);
		}
	}

}
