package com.jalrelia.gaia.dal.entities;

import java.io.Serializable;

/** Stand-in for the maker's framework class, written from its callers in gaiaxmpp: the root of
 * every entity the brokers write.
 */
public abstract class BaseEntity implements Serializable {
	private static final long serialVersionUID = 1L;
}
