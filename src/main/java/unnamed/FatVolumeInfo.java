/*
 * Holds FAT volume parameters as plain fields and two helpers. getFatType turns the internal
 * fatType code into a result (2 gives 2, 3 gives 4, anything else including the default 4 gives
 * 0). clusterSizeFor picks an entry of clusterSizes by where size / unit falls in
 * clusterThresholds.
 */
package unnamed;

public final class FatVolumeInfo {
	int fatType;
	byte numFats;
	byte sectorsPerCluster;
	int reservedSectors;
	int rootEntryCount;
	int totalSectors16;
	int fatSize16;
	int sectorsPerTrack;
	int totalSectors;
	int hiddenSectors;
	int sectorsPerFat;
	byte volumeLabel[] = new byte[11];
	byte oemName[] = new byte[8];
	byte fileSystemName[] = new byte[8];
	String fat16Tag = "FAT16   ";
	String fat32Tag = "FAT32   ";
	byte driveNumber;
	int fatSize32;
	int rootCluster;
	int fsInfoSector;
	byte bootSignature;
	byte volumeIdFlags;
	byte reservedByte;
	int dataStartSector;
	byte jumpBoot[] = new byte[3];

	FatVolumeInfo() {
		fatType = 4;
	}

	public final int getFatType() {
		if (fatType == 2)
			return 2;
		if (fatType == 3)
			return 4;
		else
			return 0;
	}

	// picks the cluster size from the threshold table for the given size/unit ratio
	public final byte clusterSizeFor(long l, int i) {
		// i must not be zero. For example, 16,000,000 / 512 = 31250 passes 8400, stops at 32680 (k
		// = 1) and returns 2; a ratio over 0x400000 reaches the -1 sentinel at k = 7 and returns
		// 0.
		int j = (int) (l / (long) i);
		int k;
		for (k = 0; clusterThresholds[k] < j && clusterThresholds[k] != -1; k++)
			;
		return clusterSizes[k];
	}

	private int clusterThresholds[] = {
			8400, 32680, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000, -1
	};
	private byte clusterSizes[] = {
			0, 2, 4, 8, 16, 32, 64, 0
	};

}
