package unnamed;

/**
 * An open file of a FatVolume, or (from getEntryAt) the host path and byte offset of a data cluster.
 */
final class FileHandle {
	/** 0 free, 1 open */
	int state;
	/** sector holding the directory entry and the entry's slot within it */
	int dirSector;
	int entryIndex;
	DosDirectoryEntry entry;
	/** first and current sector of the file */
	int startCluster;
	int currentCluster;
	/** byte offset within the current sector */
	int offsetInCluster;
	/** byte position in the file */
	long offset;
	/** which time of the entry is stamped on close */
	int timeToStamp;
	/** path of the file inside the volume, '\\' separated */
	String path;
	/** last block read through this handle */
	int cluster;
}
