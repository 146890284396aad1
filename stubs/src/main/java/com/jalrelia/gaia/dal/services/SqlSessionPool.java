package com.jalrelia.gaia.dal.services;

import com.jalrelia.gaia.dal.intl.ISqlSessionProvider;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/** Stand-in for the maker's framework class, written from its callers in gaiaxmpp.
 *
 * <p>The provider named N is built on first use from the MyBatis configuration N.xml on the
 * classpath; it keeps one open session a thread.</p>
 */
public class SqlSessionPool {
	private static final SqlSessionPool INSTANCE = new SqlSessionPool();
	private final Map<String, ISqlSessionProvider> providers = new HashMap<String, ISqlSessionProvider>();

	public static SqlSessionPool getInstance() {
		return INSTANCE;
	}

	public synchronized ISqlSessionProvider queryProvider(String name) {
		ISqlSessionProvider provider = providers.get(name);
		if (provider == null) {
			try (Reader reader = Resources.getResourceAsReader(name + ".xml")) {
				provider = new ThreadSqlSessionProvider(new SqlSessionFactoryBuilder().build(reader));
			} catch (IOException ex) {
				throw new IllegalStateException("no MyBatis configuration for provider " + name, ex);
			}
			providers.put(name, provider);
		}
		return provider;
	}

	private static class ThreadSqlSessionProvider implements ISqlSessionProvider {
		private final SqlSessionFactory factory;
		private final ThreadLocal<SqlSession> sessions = new ThreadLocal<SqlSession>();

		ThreadSqlSessionProvider(SqlSessionFactory factory) {
			this.factory = factory;
		}

		@Override
		public SqlSession getSqlSession() {
			SqlSession session = sessions.get();
			if (session == null) {
				session = factory.openSession(false);
				sessions.set(session);
			}
			return session;
		}

		@Override
		public void closeSqlSession() {
			SqlSession session = sessions.get();
			if (session != null) {
				sessions.remove();
				session.close();
			}
		}
	}
}
