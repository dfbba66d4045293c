package unnamed;

public final class FatVolume
{

    private FatVolumeInfo bootSector;

    private FileHandle[] openFiles;

    /** Time field that is updated when a file is written or closed. */
    private static int timeToStamp = DosDirectoryEntry.timeWrite;


    private DeviceIo device;
    
    private byte[] bootRecord = null;

    public final void setDevice(DeviceIo device)
    {
        this.device = device;
    }
    
    FatVolume()
    {
        bootSector = new FatVolumeInfo();
        openFiles = new FileHandle[16];

        for (int i = 0; i < openFiles.length; i++)
        {
            openFiles[i] = new FileHandle();
        }
    }

    private long totalSize = 0;

    public final long getTotalSize()
    {
        return totalSize;
    }

    public final FatVolumeInfo getBootSector()
    {
        return bootSector;
    }

    public final FatVolumeInfo format(long size)
    {
        bootSector.fatType = 2;
        bootSector.jumpBoot[0] = (byte) 0xEB;
        bootSector.jumpBoot[1] = (byte) 0x3E;
        bootSector.jumpBoot[2] = (byte) 0x90;

        BufferUtil.putString(
            "MSWIN4.1",
            bootSector.fileSystemName,
            bootSector.fileSystemName.length);

        bootSector.reservedSectors = 512;

        bootSector.sectorsPerCluster = 0;

        if (bootSector.fatType == 3)
        {
            bootSector.rootEntryCount = 32;
        } else
        {
            bootSector.rootEntryCount = 1;
        }

        bootSector.numFats = 1;

        if (bootSector.fatType == 3)
        {
            bootSector.totalSectors16 = 0;
        } else
        {
            bootSector.totalSectors16 = 512;
        }

        if (bootSector.fatType == 3)
        {
            bootSector.hiddenSectors = 0;
            bootSector.fatSize16 = 0;
        }

        bootSector.driveNumber = (byte) 0xf8; // 0xf8 for hard disk.

        bootSector.fatSize32 = 0x3f;
        bootSector.rootCluster = 0xff;
        bootSector.fsInfoSector = 0x3f;
        bootSector.sectorsPerTrack = 0;

        if (bootSector.fatType == 3)
        {
            BufferUtil.putString(
                bootSector.fat32Tag,
                bootSector.oemName,
                bootSector.oemName.length);
        } else
        {
            BufferUtil.putString(
                bootSector.fat16Tag,
                bootSector.oemName,
                bootSector.oemName.length);
        }
        bootSector.bootSignature = (byte) 0x80;
        bootSector.volumeIdFlags = 0;
        bootSector.reservedByte = 0x29;
        bootSector.dataStartSector = 0;

        for (int i = 0; i < bootSector.volumeLabel.length; i++)
        {
            bootSector.volumeLabel[i] = 0x20;
        }

        bootSector.numFats = 0x01;

        String label = "NO NAME";

        for (int i = label.length(); i < bootSector.volumeLabel.length; i++)
        {
            label += " ";
        }

        BufferUtil.putString(
            label,
            bootSector.volumeLabel,
            bootSector.volumeLabel.length);

        //
        // Fill in the geometry information
        //
        bootSector.reservedSectors = 512;

        bootSector.sectorsPerCluster =
            (byte) bootSector.clusterSizeFor(size, bootSector.reservedSectors);

        int totalSectors = (int) (size / bootSector.reservedSectors);

        // set up the number of sectors on the disk
        if (totalSectors < (1 << 16))
        {
            bootSector.fatSize16 = totalSectors;
            bootSector.sectorsPerTrack = 0;
            bootSector.totalSectors = bootSector.fatSize16;
        } else
        {
            bootSector.fatSize16 = 0;
            bootSector.sectorsPerTrack = totalSectors;
            bootSector.totalSectors = bootSector.sectorsPerTrack;
        }

        // calculate size of the root directory
        int rootDirBytes = (bootSector.totalSectors16 << 5);
        int rootDirSecs =
            (rootDirBytes + (bootSector.reservedSectors - 1))
                / bootSector.reservedSectors;

        // calculate the space used by the volume
        int tmpVal1 = totalSectors - (bootSector.rootEntryCount + rootDirSecs);
        int tmpVal2 = (256 * bootSector.sectorsPerCluster) + bootSector.numFats;

        bootSector.sectorsPerFat = (tmpVal1 + (tmpVal2 - 1)) / tmpVal2;

        if (bootSector.fatType != 3)
        {
            bootSector.hiddenSectors = (short) bootSector.sectorsPerFat;
        }
        computeLayout();
        this.totalSize = size;
        return bootSector;
    }

    /**
     * Mount a FAT volume from the device: reads the boot sector, rebuilds the
     * layout and loads the FAT and the root directory.
     */
    public final FatVolumeInfo mount(boolean saveData)
    {
        int numRead = 0;

        /*
         * Bootstrap: Read the first 1024 bytes, they describe the volume.
         */
        bootSector.reservedSectors = 1024;
        byte[] buffer = new byte[bootSector.reservedSectors];

        device.readBlockInto(0, buffer, 0);
        numRead++;

        int pos;

        pos = 0;
        System.arraycopy(
            buffer,
            pos,
            bootSector.jumpBoot,
            0,
            bootSector.jumpBoot.length);
        pos += bootSector.jumpBoot.length;

        System.arraycopy(
            buffer,
            pos,
            bootSector.fileSystemName,
            0,
            bootSector.fileSystemName.length);
        pos += bootSector.fileSystemName.length;

        bootSector.reservedSectors = (int) BufferUtil.readShort(buffer, pos);
        pos += 2;

        bootSector.sectorsPerCluster = buffer[pos];
        pos += 1;

        bootSector.rootEntryCount = (int) BufferUtil.readShort(buffer, pos);
        pos += 2;

        bootSector.numFats = buffer[pos];
        pos += 1;

        bootSector.totalSectors16 = (int) BufferUtil.readShort(buffer, pos);
        pos += 2;

        bootSector.fatSize16 = (int) BufferUtil.readShort(buffer, pos);
        pos += 2;

        bootSector.driveNumber = buffer[pos];
        pos += 1;

        bootSector.hiddenSectors = BufferUtil.readShort(buffer, pos);
        pos += 2;

        bootSector.fatSize32 = (int) BufferUtil.readShort(buffer, pos);
        pos += 2;

        bootSector.rootCluster = (int) BufferUtil.readShort(buffer, pos);
        pos += 2;

        bootSector.fsInfoSector = (int) BufferUtil.readInt(buffer, pos);
        pos += 4;

        bootSector.sectorsPerTrack = (int) BufferUtil.readInt(buffer, pos);
        pos += 4;

        /* the geometry must describe a usable volume */
        if (bootSector.reservedSectors <= 0
            || bootSector.sectorsPerCluster <= 0
            || bootSector.totalSectors16 < 0)
            return null;

        /* calculate some values */
        int rootDirSectors =
            ((bootSector.totalSectors16 * 32)
                + (bootSector.reservedSectors - 1))
                / bootSector.reservedSectors;
        bootSector.totalSectors =
            Math.max(bootSector.fatSize16, bootSector.sectorsPerTrack);

        int dataSectors =
            (bootSector.totalSectors
                - (bootSector.rootEntryCount
                    + (bootSector.numFats * bootSector.hiddenSectors) + rootDirSectors));
        int clusterCount = dataSectors / (int) bootSector.sectorsPerCluster;

        if (clusterCount < 0x0FF5) // 4085
        {
            bootSector.fatType = 1;
        } else if (clusterCount >= 0xFFF5) // 65525
        {
            bootSector.fatType = 3;
        } else
        {
            bootSector.fatType = 2;
        }

        if (bootSector.fatType == 1 || bootSector.fatType == 2)
        {
            bootSector.sectorsPerFat = bootSector.hiddenSectors;

            bootSector.bootSignature = buffer[pos];
            pos += 1;

            bootSector.volumeIdFlags = buffer[pos];
            pos += 1;

            bootSector.reservedByte = buffer[pos];
            pos += 1;

            bootSector.dataStartSector = BufferUtil.readInt(buffer, pos);
            pos += 4;

            /* Get the volume label */
            System.arraycopy(
                buffer,
                pos,
                bootSector.volumeLabel,
                0,
                bootSector.volumeLabel.length);
            pos += bootSector.volumeLabel.length;

            /* Get the OEM name */
            System.arraycopy(
                buffer,
                pos,
                bootSector.oemName,
                0,
                bootSector.oemName.length);
            pos += bootSector.oemName.length;

        }

        if (bootSector.sectorsPerFat <= 0)
            return null;

        /* Rebuild the boot record */
        bootRecord = this.buildBootSector();
        this.totalSize = bootSector.totalSectors * bootSector.reservedSectors;

        /*
         * Now calculate some values needed for offset and cluster
         */
        computeLayout();
        /* Now it is time to init the FATs */
        this.initFatTables();

        int sectorIndex = numRead;
        int sectorLen = bootSector.reservedSectors;

        /* Read the FAT table - all total sectors */
        for (int i = 0; i < bootSector.sectorsPerFat; i++)
        {
            device.readBlockInto(sectorIndex, fat, (i * sectorLen));
            sectorIndex++;
        }

        sectorIndex +=
            bootSector.sectorsPerFat * (bootSector.numFats - 1);

        /* Read the root directory */
        this.initRootDir();

        for (int i = 0; i < rootDirSectors; i++)
        {
            device.readBlockInto(sectorIndex, rootDir, (i * sectorLen));
            sectorIndex++;
        }

        /* Hand the backup FAT to the device */
        if (saveData)
            device.setData(this.fatBackup);
        /*
         * Initialize the volume boundaries
         */
        
        bootSectors = bootRecord.length / bootSector.reservedSectors;
        fatEnd =
            bootSectors
                + (fat.length / bootSector.reservedSectors)
                    * bootSector.numFats;
        rootDirEnd = fatEnd + rootDir.length / bootSector.reservedSectors;

        return bootSector;
    }

    /** create the boot sector and cache it */
    private byte[] buildBootSector()
    {
        if (bootRecord == null)
            bootRecord = new byte[512];
        
        FatVolumeInfo bs = this.bootSector;
        byte[] boot = bootRecord;
        int pos = 0;

        if (boot.length < 512)
            return boot;
        System.arraycopy(bs.jumpBoot, 0, boot, pos, bs.jumpBoot.length);
        pos += bs.jumpBoot.length;

        System.arraycopy(
            bs.fileSystemName,
            0,
            boot,
            pos,
            bs.fileSystemName.length);
        pos += bs.fileSystemName.length;

        BufferUtil.writeShort(boot, pos, bs.reservedSectors);
        pos += 2;

        boot[pos] = (byte) bs.sectorsPerCluster;
        pos += 1;

        BufferUtil.writeShort(boot, pos, bs.rootEntryCount);
        pos += 2;

        boot[pos] = (byte) bs.numFats;
        pos += 1;

        BufferUtil.writeShort(boot, pos, bs.totalSectors16);
        pos += 2;

        BufferUtil.writeShort(boot, pos, bs.fatSize16);
        pos += 2;

        boot[pos] = (byte) bs.driveNumber;
        pos += 1;

        BufferUtil.writeShort(boot, pos, bs.hiddenSectors);
        pos += 2;

        BufferUtil.writeShort(boot, pos, bs.fatSize32);
        pos += 2;

        BufferUtil.writeShort(boot, pos, bs.rootCluster);
        pos += 2;

        BufferUtil.writeInt(boot, pos, bs.fsInfoSector);
        pos += 4;

        BufferUtil.writeInt(boot, pos, bs.sectorsPerTrack);
        pos += 4;

        if (bs.fatType == 1 || bs.fatType == 2)
        {
            boot[pos] = (byte) bs.bootSignature;
            pos += 1;

            boot[pos] = (byte) bs.volumeIdFlags;
            pos += 1;

            boot[pos] = (byte) bs.reservedByte;
            pos += 1;

            BufferUtil.writeInt(boot, pos, (int) bs.dataStartSector);
            pos += 4;

            System.arraycopy(bs.volumeLabel, 0, boot, pos, bs.volumeLabel.length);
            pos += bs.volumeLabel.length;

            System.arraycopy(bs.oemName, 0, boot, pos, bs.oemName.length);
            pos += bs.oemName.length;
        }

        // pad the rest of the boot sector and write the "bootable sector
        // flag"
        for (int i = pos; i < 512; i++)
        {
            boot[pos] = (byte) 0;
        }

        boot[510] = (byte) 0x55;
        boot[511] = (byte) 0xaa;

        return boot;
    }

    private void computeLayout()
    {
        /* calculate some values: sectors of the Root Directory */
        this.rootDirSectors =
            ((this.bootSector.totalSectors16 * 32)
                + (this.bootSector.reservedSectors - 1))
                / this.bootSector.reservedSectors;

        this.dataSectors =
            (this.bootSector.totalSectors
                - (this.bootSector.rootEntryCount
                    + (this.bootSector.numFats * this.bootSector.sectorsPerFat) + this.rootDirSectors));

        /* And now calculate the number of clusters in the data region */
        this.clusterCount = this.dataSectors / this.bootSector.sectorsPerCluster;

        /*
         * This number determines the FAT type (1, 2 or 3 = 12, 16, 32 bits/FAT
         * entry)
         */
        if (this.clusterCount < 0x0FF5) // 4085
        {
            this.bootSector.fatType = 1;
        } else if (this.clusterCount >= 0x0FFF5) // 65525
        {
            this.bootSector.fatType = 3;
        } else
        {
            this.bootSector.fatType = 2;
        }

        /* The FAT area starts at this sector */
        this.reservedSectors = this.bootSector.rootEntryCount;

        /* This is where the root directory starts */
        this.rootDirStart =
            this.bootSector.rootEntryCount
                + (this.bootSector.numFats * this.bootSector.sectorsPerFat);

        /* ...followed by the data area */
        this.dataStart = this.rootDirStart + this.rootDirSectors;

        /* A cluster on this filesystem is this many bytes */
        this.clusterSize =
            this.bootSector.reservedSectors * this.bootSector.sectorsPerCluster;

    }

    /**
     * Return the cluster number for the sector, or 0 if the sector lies before
     * the data area.
     */
    final int clusterForOffset(long sector)
    {
        if (sector < this.dataStart)
            return 0;

        int cluster =
            (int) ((sector - this.dataStart) / (long) this.bootSector.sectorsPerCluster
                + 2);

        if (cluster < 0)
            cluster = 0;

        return (int) cluster;
    }

    /**
     * Provides the inverse of clusterForOffset. Returns the start sector of the
     * specified cluster.
     */
    final int clusterOffset(int clusterID)
    {
        return (int) (this.dataStart + ((clusterID - 2) * this.bootSector.sectorsPerCluster));
    }

    final int offsetWithinCluster(int sectorID)
    {
        return (int) ((sectorID - this.dataStart) % this.bootSector.sectorsPerCluster);
    }

    /*
     * The FAT and the root directory are kept in memory; sectors of the data
     * area are read from and written to the device.
     */

    byte[] fat;

    /** Backup copy of the FAT. */
    private byte[] fatBackup;

    private byte[] rootDir;

    int rootDirSectors;

    private int dataSectors;

    /** number of clusters in the data area */
    private int clusterCount;

    private int reservedSectors;

    int rootDirStart;

    private int dataStart;

    int clusterSize;

    /**
     * Read a logical FAT sector. Sector 0 is the boot sector; sectors of the
     * FAT area and of the root directory come from the in-memory arrays, all
     * others from the block device.
     */
    private byte[] readSector(int sectorNo)
    {
        byte[] sectorBuffer;

        if (sectorNo == 0x0)
        {
            sectorBuffer = this.buildBootSector();
        }

        else if (sectorNo < this.rootDirStart)
        {
            sectorBuffer = new byte[bootSector.reservedSectors];

            int fatSector =
                (sectorNo - this.reservedSectors) % bootSector.sectorsPerFat;
            int idx = fatSector * bootSector.reservedSectors;
            System.arraycopy(fat, idx, sectorBuffer, 0, bootSector.reservedSectors);
        }

        else if (sectorNo < this.dataStart)
        {
            sectorBuffer = new byte[bootSector.reservedSectors];

            int nsector = (sectorNo - this.rootDirStart);
            int pos = (nsector * bootSector.reservedSectors);

            System.arraycopy(rootDir, pos, sectorBuffer, 0, bootSector.reservedSectors);
        } else
        {
            sectorBuffer = this.device.readBlock(sectorNo);
        }
        return sectorBuffer;

    }

    /** Write a logical sector. */
    private int writeSector(int sectorNo, byte[] sectorBuffer)
    {
        if (sectorNo == 0x0)
            return -1; // the boot sector is not written here
        else if (sectorNo < this.rootDirStart)
        {
            // write to FAT area
            int fatSector =
                (sectorNo - this.reservedSectors) % bootSector.sectorsPerFat;
            int index = (fatSector * bootSector.reservedSectors);

            System.arraycopy(
                sectorBuffer,
                0,
                fat,
                index,
                bootSector.reservedSectors);

            return 0;
        } else if (sectorNo < this.dataStart)
        {
            // write to rootDir area
            int index =
                (sectorNo - this.rootDirStart) * bootSector.reservedSectors;
            System.arraycopy(
                sectorBuffer,
                0,
                rootDir,
                index,
                bootSector.reservedSectors);
            return 0;
        }

        // we have a data offset to write to plain data block device
        this.device.sendBlock(sectorNo, sectorBuffer, 0);

        return 0;
    }

    final int getFatEntry(int fatOffset)
    {
        short fatEntry = 0;
        fatEntry =
            (short) BufferUtil.readShort(
                fat,
                (fatOffset * bootSector.getFatType()));
        int entry = fatEntry & 0xFFFF;
        // end-of-chain marks
        if (entry >= 0xFFF8 && entry <= 0xFFFF)
            return -1;
        else
            return entry;
    }

    private int nextFreeHint = 0;

    private int allocateCluster(int hintCluster)
    {
        // Use the allocation hint first.
        if (this.nextFreeHint == 0)
            this.nextFreeHint = hintCluster;
        // Now iterate to find a free FAT entry.
        for (int c = this.nextFreeHint; c < (((bootSector.reservedSectors * bootSector.sectorsPerFat) / bootSector.getFatType())); c++)
        {

            if (BufferUtil.readShort(fat, ((c) << 1)) == 0)
            {
                // Found.
                BufferUtil.writeShort(
                    fat,
                    (c * bootSector.getFatType()),
                    0xFFFF);
                // Store the starting point hint.
                this.nextFreeHint = c;
                // Mark the old cluster as associated with the new free cluster
                if (hintCluster != 0)
                {
                    BufferUtil.writeShort(
                        fat,
                        (hintCluster * bootSector.getFatType()),
                        nextFreeHint);
                }
                // Record the previous cluster (or end-of-chain) for the new
                // cluster in the backup FAT
                if (hintCluster != 0)
                {
                    BufferUtil.writeShort(
                        fatBackup,
                        (c * bootSector.getFatType()),
                        hintCluster);
                } else
                {
                    BufferUtil.writeShort(
                        fatBackup,
                        (c * bootSector.getFatType()),
                        0xFFFF);
                }

                return this.nextFreeHint; // hand the free cluster to the FS
            }
        }
        // Hint did not work, search again from the start of the table.
        for (int i = bootSector.getFatType(); i < (((bootSector.reservedSectors * bootSector.sectorsPerFat) / bootSector.getFatType())); i++)
        {

            if (BufferUtil.readShort(fat, (i << 1)) == 0)
            {
                // Found:
                BufferUtil.writeShort(
                    fat,
                    (i * bootSector.getFatType()),
                    0xFFFF);
                // store the start point
                this.nextFreeHint = i;
                // Mark the old cluster as associated with the new free cluster
                if (hintCluster != 0)
                    BufferUtil.writeShort(
                        fat,
                        (hintCluster * bootSector.getFatType()),
                        this.nextFreeHint);
                // hand the free cluster to the FS
                return this.nextFreeHint;
            }
        }
        // No free space.
        return -1;
    }

    private int initFatTables()
    {
        if (bootSector == null)
            return -1;

        this.fat = new byte[bootSector.sectorsPerFat * bootSector.reservedSectors];
        this.fatBackup = new byte[this.fat.length];
        
        int sectorLen = bootSector.reservedSectors;

        // Mark every cluster as free.
        for (int i = 0; i < this.bootSector.sectorsPerFat; i++)
            BufferUtil.fill(fat, i * sectorLen, sectorLen, 0);

        return 0;
    }

    private int initRootDir()
    {
        if (bootSector == null)
            return -1;

        rootDir = new byte[this.rootDirSectors * bootSector.reservedSectors];

        // We simulate a empty root directory by writing
        // all zeros.
        BufferUtil.fill(rootDir, 0, rootDir.length, 0);

        // Now set the appropriate values for the root directory
        // in the FAT table.
        BufferUtil.writeShort(fat, 0, 0xFFF8);
        BufferUtil.writeShort(fat, 2, 0xFFFF);

        BufferUtil.writeShort(fatBackup, 0, 0xFFFF);
        BufferUtil.writeShort(fatBackup, 2, 0xFFFF);
        return 0;
    }

    /**
     * Searches one directory sector for the given name. Returns the first
     * sector of the matching entry's cluster, -1 if nothing matched, or -2 if
     * the sector starts with an end-of-directory mark.
     */
    private int searchCluster(
        int cluster,
        String path,
        FileHandle fileHandle,
        DosDirectoryEntry rv)
    {
        int entryNumber = 1;

        byte[] sectorBuffer = this.readSector(cluster);

        // Read the first entry
        int status = rv.readEntry(sectorBuffer, 0);
        if (rv.shortName[0] == 0x0)
            return -2; // end-of-directory

        // Iterate over the 32 byte entries of the sector
        while ((rv.shortName[0] != 0x0)
            && (entryNumber < (bootSector.reservedSectors / 32)))
        {
            if (status == DosDirectoryEntry.statusFound)
            {
                if (rv.matchesName(path))
                {
                    // remember where the entry was found
                    if (fileHandle != null)
                    {
                        fileHandle.dirSector = cluster;
                        fileHandle.entryIndex = entryNumber - 1;
                        fileHandle.entry = rv;
                    }

                    return clusterOffset(rv.clusterLow);
                } else
                {
                    rv.reset();
                }

            }
            status = rv.readEntry(sectorBuffer, (entryNumber << 5));
            entryNumber++;
        }

        // check if the last entry still may contain matches
        //
        if (status == DosDirectoryEntry.statusFound)
        {

            if (rv.matchesName(path))
            {
                // remember where the entry was found
                if (fileHandle != null)
                {
                    fileHandle.dirSector = cluster;
                    fileHandle.entryIndex = entryNumber - 1;
                    fileHandle.entry = rv;
                }

                return clusterOffset(rv.clusterLow);
            } else
            {
                rv.reset();
            }

        }

        // nothing found yet
        return -1;

    }

    /** Resolve a filename to a volume sector */
    private int resolvePath(String path, FileHandle fileHandle)
    {
        DosDirectoryEntry rv;

        // parse all segments of the fully qualified path. We start
        // *behind* the leading "\\" always found in full-qualified paths...
        //
        int cluster = this.rootDirStart;
        int currentSector;
        int startSegment = 0;
        int endSegment = 1;

        // segments are separated by backslashes
        do
        {
            if (endSegment >= path.length())
                return cluster;

            String segment = null;

            if ((startSegment = path.indexOf('\\', endSegment)) > 0)
            {
                // we are NOT at the last segment:
                segment = path.substring(endSegment, startSegment);
                endSegment = startSegment + 1;
            } else
            {
                // this should be the last segment
                segment = path.substring(endSegment);
                endSegment = path.length();
            }

            rv = new DosDirectoryEntry();
            currentSector = -1;

            if (cluster == rootDirStart)
            {
                int rootDirEntries =
                    (bootSector.totalSectors16 << 5)
                        / (bootSector.reservedSectors);

                for (int i = 0; i < rootDirEntries; i++)
                {
                    int result =
                        this.searchCluster(cluster++, segment, fileHandle, rv);

                    if (result >= 0)
                    {
                        currentSector = result;
                        break;
                    } else
                    {
                        if (result == -2)
                            break;
                    }
                }
            } else
            {
                int fatCluster = this.clusterForOffset(cluster);
                search:
                while (fatCluster != -1)
                {
                    for (int i = 0; i < bootSector.sectorsPerCluster; i++)
                    {

                        int result =
                            this.searchCluster(
                                cluster++,
                                segment,
                                fileHandle,
                                rv);

                        if (result >= 0)
                        {
                            currentSector = result;
                            break search;
                        } else
                        {
                            if (result == -2)
                                break;
                        }
                    }
                    fatCluster = getFatEntry(fatCluster);
                    cluster = clusterOffset(fatCluster);
                }

            }

            // continue with the next segment inside the found entry
            cluster = currentSector;
        } while (currentSector != -1);

        return -1;
    }

    /**
     * Creates an empty entry for the specified fully qualified path. The
     * parent directory must already exist.
     */
    private FileHandle createEntry(String path, byte flags)
    {
        return allocateEntry(path, flags, DosDirectoryEntry.timeCreate, 0, 0L);

    }

    private String cachedPath;

    private int cachedCluster;

    private FileHandle allocateEntry(
        String path,
        byte flags,
        int when,
        int size,
        long dateVal)
    {
        // Initialize the data if necessary:
        FileHandle fileHandle = new FileHandle();
        DosDirectoryEntry de;
        String tn = DosDirectoryEntry.getParentPath(path);
        int cluster;

        if (cachedPath != null && cachedPath.equals(tn))
        {
            cluster = cachedCluster;
        }

        else if ((cluster = resolvePath(tn, null)) != -1)
        {
            // update cache
            cachedPath = tn;
            cachedCluster = cluster;
        } else
            return null;

        // Find the first free or deleted entry in the parent directory.
        int err;
        int c = 0;

        search:
        if (cluster == rootDirStart)
        {
            de = new DosDirectoryEntry();

            c = rootDirStart;

            int count = (bootSector.totalSectors16 << 5);
            int numSectors = count / bootSector.reservedSectors;
            // Now search for free entries and also for zero entries.

            for (int i = 0; i < numSectors; i++)
            {

                int base = i * (bootSector.reservedSectors);

                for (int pos = base; pos < (base + (bootSector.reservedSectors)); pos += 32)
                {
                    int status = de.readEntry(rootDir, pos);

                    // Now check if the entry is really free or "empty":
                    if (de.shortName[0] == 0x0 || de.shortName[0] == (byte) 0xE5)
                    {
                        if (fileHandle != null)
                        {
                            fileHandle.dirSector = c;
                            fileHandle.entryIndex = (pos - base) / 32;
                            fileHandle.entry = de;
                        }
                        err = 0;
                        break search;
                    }

                    if (status == DosDirectoryEntry.statusFound)
                        de.reset();
                }

                c++;
            }

            err = -3;
            
        } else
        {
            int prevCLuster = 0;
            c = cluster;
            de = new DosDirectoryEntry();
            int fatCluster = clusterForOffset(c);
            
            /* Now search the directory */
            while (fatCluster != -1)
            {
                for (int i = 0; i < bootSector.sectorsPerCluster ; i++)
                {
                    byte[] sectorBuffer = this.readSector(c);

                    for (int pos = 0; pos < bootSector.reservedSectors; pos += 32)
                    {
                        int status = de.readEntry(sectorBuffer, pos);

                        // Now check if the entry is really free or "empty":
                        if (de.shortName[0] == 0x0 || de.shortName[0] == (byte) 0xE5)
                        {
                            if (fileHandle != null)
                            {
                                fileHandle.dirSector = c;
                                fileHandle.entryIndex = (pos) / 32;
                                fileHandle.entry = de;
                            }
                            err = 0; // we have a free slot ...
                            break search;
                        }
                        if (status == DosDirectoryEntry.statusFound)
                            de.reset();
                    }
                    c++;
                }
                prevCLuster = fatCluster;
                fatCluster = getFatEntry(fatCluster);
                c = clusterOffset(fatCluster);
            }
            
            // we ran out of clusters,
            // let's allocate a new one.
            if ((fatCluster = allocateCluster(prevCLuster)) == -1)
                // No free space.
                err = 4;
            else
            {
                if (fileHandle != null)
                {
                    fileHandle.dirSector = clusterOffset(fatCluster);
                    fileHandle.entryIndex = 0;
                    fileHandle.entry = de;
                }
                err = 0;
            }
        }

        // Initialize the new entry:
        if (err != 0)
            return null;

        // allocate a single cluster to our new file:
        int bStartCluster;
        if ((bStartCluster = allocateCluster(0)) == -1)
            return null;

        if (fileHandle.entry == null)
            fileHandle.entry = new DosDirectoryEntry();

        de = fileHandle.entry;
        de.setName(DosDirectoryEntry.getBaseName(path));

        de.attributes = flags;
        de.setTime(DosDirectoryEntry.timeCreate, dateVal);
        de.setTime(when, dateVal);
        de.fileSize = size;

        int baseSector = fileHandle.dirSector;
        int pos = fileHandle.entryIndex << 5;

        do
        {
            byte[] buffer = this.readSector(baseSector);
            de.clusterLow = bStartCluster;

            // the parent directory's cluster
            de.parentCluster = this.clusterForOffset(cluster);
            int status = de.writeEntries(buffer, pos);
            this.writeSector(baseSector, buffer);
            if (status != DosDirectoryEntry.statusError)
                break;

            // the entry did not fit, continue in the next sector
            long cOffset = clusterForOffset(baseSector);
            long nextCOffset = clusterForOffset(baseSector + 1);
            if (cOffset != nextCOffset)
                baseSector = clusterOffset(allocateCluster((int) cOffset));
            else
                baseSector++;

            pos = 0;

        } while (true);

        return fileHandle;
    }

    public final DosDirectoryEntry getEntry(String path)
    {
        FileHandle fileHandle;

        if ((fileHandle = this.createEntry(path, (byte) 16)) != null
            && (fileHandle.entry != null))
        {

            DosDirectoryEntry e = fileHandle.entry;

            // Instantiate the required .. and . links.
            int cluster = this.clusterOffset(e.clusterLow);
            byte[] sectorBuffer;

            if ((sectorBuffer = this.readSector(cluster)) == null)
                return null;

            DosDirectoryEntry parent =
                DosDirectoryEntry.getDotEntry();
            DosDirectoryEntry dotdot =
                DosDirectoryEntry.getDotDotEntry();

            // setup all required directory entries and write them
            parent.clusterLow = e.clusterLow;
            dotdot.clusterLow = e.parentCluster;
            parent.writeEntries(sectorBuffer, 0);
            dotdot.writeEntries(sectorBuffer, 32);

            this.writeSector(cluster, sectorBuffer);

            this.flush();

            return e;
        }

        return null;
    }

    public final int setLength(String path, int length, long val)
    {
        int clusters = length / this.clusterSize;

        if (length % this.clusterSize > 0)
            ++clusters;

        FileHandle fileHandle;

        if ((fileHandle =
            this.allocateEntry(
                path,
                (byte) 32,
                timeToStamp,
                length,
                val)) != null
            && (fileHandle.entry != null))
        {

            DosDirectoryEntry e = fileHandle.entry;

            BufferUtil.writeShort(
                this.fatBackup,
                (e.clusterLow * bootSector.getFatType()),
                e.parentCluster);

            // now allocate as many clusters as wanted, each one linked
            // to the one allocated before
            int fatOffset = e.clusterLow;
            for (int i = 1; i < clusters; i++)
            {
                if ((fatOffset = allocateCluster(fatOffset)) < 0)
                    return -2;
            }

            this.flush();

            return 0;

        }
        return -2;
    }

    /**
     * Create an empty file and get a handle to it for later writing.
     * Intermediate directories are not created.
     */
    public final int open(String path)
    {
        FileHandle fileHandle;

        if ((fileHandle =
            this.createEntry(path, (byte) 32)) != null
            && (fileHandle.entry != null))
        {

            DosDirectoryEntry e = fileHandle.entry;

            BufferUtil.writeShort(
                this.fatBackup,
                (e.clusterLow * bootSector.getFatType()),
                e.parentCluster);

            this.flush();

            FileHandle fh = null;
            int i = 0;

            // Search for a free file handle
            for (i = 0; i < openFiles.length; i++)
            {
                if (openFiles[i].state == 0)
                {
                    fh = openFiles[i];
                    break;
                }
            }
            if (fh == null)
                return -1;

            int nCluster;
            // Now search for the starting cluster of the given path
            if ((nCluster = this.resolvePath(path, fh)) == -1)
                return -2;

            fh.startCluster = nCluster;
            fh.currentCluster = fh.startCluster;
            fh.offsetInCluster = 0;
            fh.offset = 0;
            fh.state = 1;
            fh.timeToStamp = timeToStamp;
            return i;

        }

        return -2;
    }

    /**
     * Close the file handle and write its directory entry back.
     */
    final int close(int fileHandle)
    {
        // sanity check
        if ((0 <= fileHandle) && (fileHandle < openFiles.length))
        {
            FileHandle fh = openFiles[fileHandle];

            // Update the entry's time stamp
            fh.entry.setTime(fh.timeToStamp, 0L);

            byte[] buf;
            // Now write the updated directory
            if ((buf = this.readSector(fh.dirSector)) == null)
                return -2;

            fh.entry.writeEntry(buf, fh.entryIndex << 5);

            this.writeSector(fh.dirSector, buf);
            flush();

            // Now release the file handle
            openFiles[fileHandle].state = 0;
        } else
        {
            return -1;
        }

        return 0;
    }

    /**
     * Write a definite number of elements to the file we have open.
     */
    final int write(int fileHandle, byte[] buf, int off, int len)
    {
        int leftBytes = len;
        int written = 0;
        int pos = 0;
        int srcPos = off;

        if ((0 <= fileHandle) && (fileHandle < openFiles.length))
        {

            FileHandle handle = openFiles[fileHandle];
            byte[] fbuf;
            int found = this.clusterForOffset(handle.currentCluster);

            // finish the current cluster first
            if ((handle.currentCluster - this.dataStart) % bootSector.sectorsPerCluster != 0)
                for (int i = (int) (handle.currentCluster - this.dataStart)
                    % bootSector.sectorsPerCluster; i < bootSector.sectorsPerCluster; i++)
                {

                    if ((fbuf = this.readSector(handle.currentCluster)) == null)
                        return 0;

                    pos = handle.offsetInCluster;

                    int toRead =
                        (bootSector.reservedSectors - handle.offsetInCluster) > (leftBytes - written)
                            ? (leftBytes - written)
                            : (bootSector.reservedSectors - handle.offsetInCluster);

                    System.arraycopy(buf, srcPos, fbuf, pos, toRead);

                    this.writeSector(handle.currentCluster, fbuf);
                    this.flush();

                    // account for the bytes written
                    written += toRead;
                    handle.offsetInCluster += toRead;
                    handle.offset += toRead;
                    srcPos += toRead;

                    handle.entry.fileSize += toRead;

                    if (handle.offsetInCluster == bootSector.reservedSectors)
                    {
                        if (i == bootSector.sectorsPerCluster - 1)
                        {
                            // move on to the next cluster of the chain,
                            // allocating one at its end
                            int nextCluster = found;
                            found = this.getFatEntry(found);
                            if (found != -1)
                                handle.currentCluster = this.clusterOffset(found);
                            else
                            {
                                found = this.allocateCluster(nextCluster);
                                if (found == -1)
                                    return 0;
                                handle.currentCluster = this.clusterOffset(found);
                            }
                        } else
                            handle.currentCluster++;

                        handle.offsetInCluster = 0;
                    }

                    if (written == len)
                        return len;
                }

            pos = 0;
            while (true)
            {
                for (int i = 0; i < bootSector.sectorsPerCluster; i++)
                {

                    if ((fbuf = this.readSector(handle.currentCluster)) == null)
                        return 0;

                    pos = handle.offsetInCluster;

                    int toRead =
                        (bootSector.reservedSectors - handle.offsetInCluster) > (leftBytes - written)
                            ? (leftBytes - written)
                            : (bootSector.reservedSectors - handle.offsetInCluster);

                    System.arraycopy(buf, srcPos, fbuf, pos, toRead);

                    this.writeSector(handle.currentCluster, fbuf);
                    this.flush();

                    // account for the bytes written
                    written += toRead;
                    handle.offsetInCluster += toRead;
                    handle.offset += toRead;
                    srcPos += toRead;

                    handle.entry.fileSize += toRead;

                    if (handle.offsetInCluster == bootSector.reservedSectors)
                    {
                        if (i == bootSector.sectorsPerCluster - 1)
                        {
                            // move on to the next cluster of the chain,
                            // allocating one at its end
                            int nextCluster = found;
                            found = this.getFatEntry(found);
                            if (found != -1)
                                handle.currentCluster = this.clusterOffset(found);
                            else
                            {
                                found = this.allocateCluster(nextCluster);
                                if (found == -1)
                                    return 0;
                                handle.currentCluster = this.clusterOffset(found);
                            }
                        } else
                            handle.currentCluster++;

                        handle.offsetInCluster = 0;
                    }

                    if (written == len)
                        break;
                }

                if (written == len)
                    return len;
            }
        }
        // invalid file handle
        return 0;
    }

    /** Sync the changes to the lowerlevel block device. */
    private int flush()
    {
        return this.device.flush();
    }

    /**
     * Load the structures and values for manipulating the filesystem. May fail
     * in case that element is not set.
     */
    public final int loadLayout()
    {
        if (this.bootSector == null)
            return -1;

        this.initFatTables();

        if (this.bootSector.fatType == 1 || this.bootSector.fatType == 2)
            this.initRootDir();

        this.buildBootSector();
        bootSectors = bootRecord.length / bootSector.reservedSectors;
        fatEnd =
            bootSectors
                + (fat.length / bootSector.reservedSectors)
                    * bootSector.numFats;
        rootDirEnd = fatEnd + rootDir.length / bootSector.reservedSectors;

        return 0;
    }

    /**
     * Write the virtual filesystem's structures to disk: the boot sector, the
     * FAT copies and the root directory, followed by the backup FAT.
     */
    public final int save()
    {
        int startSector = 0;

        byte[] bootRecord = this.buildBootSector();

        for (int i = 0, l = bootRecord.length; i < l; i += bootSector.reservedSectors)
        {
            device.receiveBlock(startSector, bootRecord, i);
            startSector++;
        }

        for (int n = 0; n < bootSector.numFats; n++)
            for (int i = 0, l = fat.length; i < l; i += bootSector.reservedSectors)
            {
                device.receiveBlock(startSector, fat, i);
                startSector++;
            }

        for (int i = 0, l = rootDir.length; i < l; i += bootSector.reservedSectors)
        {
            device.receiveBlock(startSector, rootDir, i);
            startSector++;
        }

        this.flush();

        this.device.setBytes(fatBackup, fatBackup.length);

        /* Flush the changes */
        this.flush();

        return 0;
    }

    // Region boundaries (in sectors): boot sector, FAT copies, root directory
    int bootSectors;

    int fatEnd;

    private int rootDirEnd;

    public final byte[] getRegion(int sector)
    {
        int type = this.getRegionType(sector);

        switch (type)
        {
            case 1 :
                return this.bootRecord;
            case 2 :
                return this.fat;
            case 3 :
                return this.rootDir;
            default :
                return null;
        }
    }

    /**
     * Get the offset of the region type that we access
     */
    public final int getRegionOffset(int sector)
    {
        int type = this.getRegionType(sector);

        switch (type)
        {
            case 1 : // boot sector
                return (sector * bootSector.reservedSectors);
            case 2 : // FAT
                int off = (sector - this.reservedSectors) * bootSector.reservedSectors;
                if (off >= this.fat.length)
                    off -= this.fat.length;
                return off;
            case 3 : // root dir
                return (sector - this.rootDirStart) * bootSector.reservedSectors;
            case 4 : // Normal sector
            default :
                return 0;
        }
    }

    /**
     * Get the type of region that this sector is in: 1 boot sector, 2 FAT,
     * 3 root directory, 4 data.
     */
    public final int getRegionType(int sector)
    {

        if (sector < bootSectors)
            return 1;
        else if (sector < fatEnd)
            return 2;
        else if (sector < rootDirEnd)
            return 3;
        else
            return 4;
    }

    private String currentPath = null;

    private int currentCluster = -100;

    /**
     * Follow the chain of the given cluster in the backup FAT and return a
     * handle holding the path of the owning entry and the chain's size.
     */
    final FileHandle getEntryAt(int nCluster)
    {
        int totalBytes = 0;
        if (nCluster >= clusterCount)
            return null;
        FileHandle fileHandle = new FileHandle();

        // Now follow the FAT chain
        int fatCluster = ((nCluster));
        int lastClusterNo = 0;
        int cluster = 0;

        while (fatCluster != -1)
        {
            cluster = lastClusterNo;

            lastClusterNo = fatCluster;
            short fatEntry = 0;
            fatEntry =
                (short) BufferUtil.readShort(
                    fatBackup,
                    (lastClusterNo * bootSector.getFatType()));
            int val = fatEntry & (0xFFFF);

            if (val >= 0xFFF8 && val <= 0xFFFF)
                fatCluster = -1;
            else
                fatCluster = val;

            totalBytes += clusterSize;
        }
        int maxsize = clusterSize;
        int fileSize = totalBytes - (maxsize << 1);

        if (fileSize < 0)
            return null;

        if (this.currentCluster == (int) lastClusterNo)
        {
            // get the path and just append it to the current path
            fileHandle.path = buildPath(lastClusterNo, cluster, false);
            if (fileHandle.path == null)
                return null;

            if (fileHandle.path.startsWith("\\"))
                fileHandle.path = this.currentPath + fileHandle.path;
            else
                fileHandle.path = this.currentPath + "\\" + fileHandle.path;
        } else
        {
            // determine the absolute path and remember its directory
            fileHandle.path = buildPath(lastClusterNo, cluster, true);
            if (fileHandle.path == null)
                return null;
            this.currentCluster = lastClusterNo;
            int idx = fileHandle.path.lastIndexOf("\\");
            this.currentPath = fileHandle.path.substring(0, idx);
        }
        fileHandle.offset = fileSize;

        return fileHandle;
    }

    /**
     * Return the path of the entry in the directory at the given cluster that
     * points to child, by tracing back through the ".." entries. Cluster 0
     * stands for the root directory.
     */
    private String buildPath(int cluster, int child, boolean appendRoot)
    {
        DosDirectoryEntry trackBackEntry;
        String pathItem;

        int currentCluster = cluster;
        int parentReferrer = -1;

        trackBackEntry = new DosDirectoryEntry();

        while (true)
        {
            int firstSector;
            int count;
            if (currentCluster == 0)
            {
                firstSector = this.rootDirStart;
                count = this.rootDirSectors;
            } else
            {
                firstSector = this.clusterOffset(currentCluster);
                count = bootSector.sectorsPerCluster;
            }

            int pathRebuildReferrer = -1;
            int entriesPerSector = bootSector.reservedSectors / 32;

            search:
            {
                // iterate over the sectors of the cluster
                for (int k = 0; k < count; k++)
                {
                    byte[] buffer = this.readSector(k + firstSector);

                    int status = trackBackEntry.readEntry(buffer, 0);

                    if (trackBackEntry.shortName[0] == 0x0)
                        break; // end of directory

                    for (int entryIndex = 1;
                        (trackBackEntry.shortName[0] != 0x0)
                            && (entryIndex <= entriesPerSector);
                        entryIndex++)
                    {
                        if (status == DosDirectoryEntry.statusFound)
                        {
                            if (trackBackEntry.clusterLow == child)
                            {
                                // this is the entry to follow
                                trackBackEntry.parentCluster = pathRebuildReferrer;
                                break search;
                            }

                            if (trackBackEntry.matchesName(".."))
                            {
                                pathRebuildReferrer = trackBackEntry.clusterLow;
                            } else
                            {
                                trackBackEntry.reset();
                            }
                        }

                        // check if we reached the last entry already
                        if (entryIndex == entriesPerSector)
                            break;

                        status = trackBackEntry.readEntry(buffer, (entryIndex << 5));
                    }
                }

                // not found in this cluster
                trackBackEntry.clusterLow = -1;
                trackBackEntry.parentCluster = pathRebuildReferrer;
            }

            if (trackBackEntry.clusterLow > 0)
            {
                if (parentReferrer != -1)
                    trackBackEntry.parentCluster = parentReferrer;
            } else
            {
                if (trackBackEntry.parentCluster != -1)
                    parentReferrer = trackBackEntry.parentCluster;
                // continue with the next cluster of the directory
                if ((currentCluster = getFatEntry(currentCluster)) != -1)
                    continue;
            }

            // If we have an invalid entry, return null.
            if (trackBackEntry.clusterLow < 0)
                return null;

            pathItem = trackBackEntry.getName();

            if (trackBackEntry.parentCluster == -1)
                return "\\" + pathItem;

            if (!appendRoot)
                return pathItem;

            String tn = buildPath(trackBackEntry.parentCluster, cluster, true);
            return tn + "\\" + pathItem;
        }
    }

}
