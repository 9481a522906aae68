// Stand-in for the content engine client API (com.filenet.api): CmBulkMoveContentJob.
package com.filenet.api.sweep;

import com.filenet.api.admin.StoragePolicy;

public interface CmBulkMoveContentJob extends CmSweepJob {
	Boolean get_CopyRetainedContent();
	Boolean get_EndReplicationAfterMove();
	void set_EndReplicationAfterMove(Boolean v);
	StoragePolicy get_StoragePolicy();
	void set_StoragePolicy(StoragePolicy v);
	Boolean get_UpdateStoragePolicy();
	void set_UpdateStoragePolicy(Boolean v);
}
