package com.jalrelia.util.jobs;

/** Stand-in for the maker's job interface, written from its callers in gaiaxmpp. */
public interface IJob {
	void doJob() throws Exception;

	/** false makes JobsManagement try the job again later. */
	boolean isDone();
}
