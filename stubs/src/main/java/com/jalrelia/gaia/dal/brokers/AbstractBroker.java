package com.jalrelia.gaia.dal.brokers;

import org.apache.ibatis.session.SqlSession;

/** Stand-in for the maker's framework class, written from its callers in gaiaxmpp: a broker
 * writes one entity type through the statements named after it, in its caller's session.
 */
public abstract class AbstractBroker {
	protected final SqlSession session;
	private final String entityName;

	protected AbstractBroker(SqlSession session, String entityName) {
		this.session = session;
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public abstract int removeEntity(Object obj);
}
