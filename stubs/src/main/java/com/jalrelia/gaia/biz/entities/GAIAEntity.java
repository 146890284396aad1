package com.jalrelia.gaia.biz.entities;

import com.jalrelia.gaia.dal.entities.BaseEntity;

/** Stand-in for the maker's framework class, written from its callers in gaiaxmpp.
 *
 * <p>dirty flag: 0 new (the default), 1 clean (write skipped), 2 changed, 9 removed.</p>
 */
public class GAIAEntity extends BaseEntity {
	private static final long serialVersionUID = 1L;
	private int dirty = 0;

	public int getDirty() {
		return dirty;
	}

	public void setDirty(int dirty) {
		this.dirty = dirty;
	}
}
