package com.jalrelia.gaia.dal.services;

import com.jalrelia.gaia.dal.brokers.AbstractBroker;
import com.jalrelia.gaia.dal.brokers.BrokerFactory;
import com.jalrelia.gaia.dal.entities.BaseEntity;
import com.jalrelia.gaia.dal.intl.ISqlSessionProvider;

import java.util.List;

import org.apache.ibatis.session.SqlSession;

/** Stand-in for the maker's framework class, written from its callers in gaiaxmpp.
 *
 * <p>A service works on the entity its broker names (XxxBroker: entity Xxx) through the
 * statements GetXxx, SelectXxx and DeleteXxx. The hooks do nothing here.</p>
 */
public abstract class AbstractCommonService {
	private final String brokerName;

	public AbstractCommonService(String brokerName) {
		this.brokerName = brokerName;
	}

	public String getBrokerName() {
		return brokerName;
	}

	public abstract ISqlSessionProvider getSessionProvider();

	/** the entity GetXxx finds for key, or null. */
	public Object getEntity(Object key) throws Exception {
		try {
			SqlSession session = getSessionProvider().getSqlSession();
			return session.selectOne("Get" + broker(session).getEntityName(), key);
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/** the entities SelectXxx lists for param. */
	public List<Object> getAllObjects(Object param) throws Exception {
		try {
			SqlSession session = getSessionProvider().getSqlSession();
			return session.selectList("Select" + broker(session).getEntityName(), param);
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	/** runs beforeRemoveEntity then DeleteXxx in one session, and commits. */
	public boolean removeEntity(Object obj) throws Exception {
		SqlSession session = null;
		try {
			session = getSessionProvider().getSqlSession();
			AbstractBroker broker = broker(session);
			beforeRemoveEntity(session, broker, obj);
			broker.removeEntity(obj);
			session.commit();
			return true;
		} catch (Exception ex) {
			if (session != null) {
				session.rollback();
			}
			throw ex;
		} finally {
			getSessionProvider().closeSqlSession();
		}
	}

	private AbstractBroker broker(SqlSession session) throws Exception {
		AbstractBroker broker = BrokerFactory.getInstance().getBroker(session, brokerName);
		if (broker == null) {
			throw new Exception(String.format("Broker '%s' doesn't exists!", brokerName));
		}
		return broker;
	}

	protected void beforeUpdateEntity(SqlSession session, AbstractBroker broker, BaseEntity ent) throws Exception {
	}

	protected void afterUpdateEntity(SqlSession session, AbstractBroker broker, BaseEntity ent) throws Exception {
	}

	protected void beforeRemoveEntity(SqlSession session, AbstractBroker broker, Object obj) throws Exception {
	}
}
