package com.jalrelia.gaia.dal.intl;

import org.apache.ibatis.session.SqlSession;

/** Stand-in for the maker's framework interface, written from its callers in gaiaxmpp. */
public interface ISqlSessionProvider {
	/** the calling thread's open session (no auto-commit). */
	SqlSession getSqlSession();

	/** closes the calling thread's session, if it has one. */
	void closeSqlSession();
}
