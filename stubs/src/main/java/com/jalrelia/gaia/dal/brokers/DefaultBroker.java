package com.jalrelia.gaia.dal.brokers;

import com.jalrelia.gaia.dal.entities.BaseEntity;

import java.util.Map;

import org.apache.ibatis.session.SqlSession;

/** Stand-in for the maker's framework class, written from its callers in gaiaxmpp. */
public class DefaultBroker extends AbstractBroker {

	public DefaultBroker(SqlSession session, String entityName) {
		super(session, entityName);
	}

	/** runs UpdateXxx, and InsertXxx (which sets the generated id) where that changed no row. */
	public void updateEntity(BaseEntity ent) {
		if (session.update("Update" + getEntityName(), ent) == 0) {
			session.insert("Insert" + getEntityName(), ent);
		}
	}

	/** runs DeleteXxx. */
	@Override
	public int removeEntity(Object obj) {
		return session.delete("Delete" + getEntityName(), obj);
	}

	/** runs the statement named. */
	public int removeEntity(String statementId, Map<String, String> params) {
		return session.delete(statementId, params);
	}
}
