/*
 * Base class for the XMPP business services. Each subclass names its broker, and every session
 * comes from the provider registered under the shared provider key. updateEntity looks up that
 * broker and calls the before hook. It then does the broker update, calls the after hook and
 * commits, all in one session. Subclasses override the hooks to make related writes in the same
 * transaction.
 */
package com.jalrelia.gaiaxmpp.services;

import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.dal.brokers.BrokerFactory;
import com.jalrelia.gaia.dal.brokers.DefaultBroker;
import com.jalrelia.gaia.dal.entities.BaseEntity;
import com.jalrelia.gaia.dal.intl.ISqlSessionProvider;
import com.jalrelia.gaia.dal.services.AbstractCommonService;
import com.jalrelia.gaia.dal.services.SqlSessionPool;
import com.jalrelia.gaiaxmpp.constants.GAIAXMPPBizConstants;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

/**
 * common service for xmpp provider.
 * 		the broker update is only done for GAIA extend objects (classes
 * 		extending GAIAEntity); objects whose dirty flag marks them as
 * 		clean (1) are skipped.
 *
 */
public class GAIAXMPPBizCommonService extends AbstractCommonService {

	private static Logger logger = Logger.getLogger(GAIAXMPPBizCommonService.class);

	public boolean updateEntity(BaseEntity ent) throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			DefaultBroker broker = (DefaultBroker)BrokerFactory.getInstance().getBroker(session, this.getBrokerName());
			// A missing broker is thrown as an exception inside the try, so the catch rolls back
			// the session that was already opened.
			if(null == broker){
				throw new Exception(String.format("Broker '%s' doesn't exists!", this.getBrokerName()));
			}
			// The hooks run for every entity, even when the broker update below is skipped.
			this.beforeUpdateEntity(session, broker, ent);
			if(ent instanceof GAIAEntity) {
				if(1 ==((GAIAEntity)ent).getDirty()) {
					logger.debug("ignore cleanDirty object update operation.");
				}else {
					broker.updateEntity(ent);
				}
			}
			this.afterUpdateEntity(session, broker, ent);
			// The commit comes after the after hook, so writes made by a subclass hook are
			// committed or rolled back together with the main update.
			session.commit();
			return true;
		} catch (Exception e) {
			// session is null only when getSqlSession itself failed. In that case nothing is
			// rolled back and the original exception is rethrown.
			if(session!=null){
				session.rollback();
			}
			throw e;
		}finally{
			// Closing goes through the provider, not the session object, on both the success path
			// and the failure path.
			this.getSessionProvider().closeSqlSession();
		}
	}
	public GAIAXMPPBizCommonService(String brokerName) {
		super(brokerName);
	}

	public
	ISqlSessionProvider getSessionProvider() {
		// The provider is fetched from the pool on every call rather than kept in a field.
		return SqlSessionPool.getInstance().queryProvider(GAIAXMPPBizConstants.PROVIDER_GAIAXMPP_BIZ);
	}

}
