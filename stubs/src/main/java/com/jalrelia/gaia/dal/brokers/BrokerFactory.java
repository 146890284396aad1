package com.jalrelia.gaia.dal.brokers;

import org.apache.ibatis.session.SqlSession;

/** Stand-in for the maker's framework class, written from its callers in gaiaxmpp. */
public class BrokerFactory {
	private static final BrokerFactory INSTANCE = new BrokerFactory();
	private static final String SUFFIX = "Broker";

	public static BrokerFactory getInstance() {
		return INSTANCE;
	}

	/** a DefaultBroker for entity Xxx when the name is XxxBroker, else null. */
	public AbstractBroker getBroker(SqlSession session, String brokerName) {
		if (brokerName == null || !brokerName.endsWith(SUFFIX) || brokerName.equals(SUFFIX)) {
			return null;
		}
		return new DefaultBroker(session, brokerName.substring(0, brokerName.length() - SUFFIX.length()));
	}
}
