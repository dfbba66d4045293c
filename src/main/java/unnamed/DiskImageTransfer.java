/*
 * Turns a local directory tree into a volume image and answers block reads for it. saveImage,
 * loadImage and syncImage each format the volume through resetCache, attach a device object, walk
 * the tree with walkDirectory and save the volume. Of the three, saveImage alone copies file
 * contents in; the other two record only each file's length and time. readBlock then serves blocks
 * from the device when it holds them. It reads other blocks straight from the local files, using a
 * cursor (currentHandle, lastCluster) and the single RandomAccessFile that readFromFile keeps
 * open.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Builds a volume image from a local directory tree and serves its
 * blocks, reading file contents from disk on demand.
 */
public final class DiskImageTransfer {

    FatVolume volume = new FatVolume();
    /**
     * Boot sector data, read back after each format and save; readBlock takes its block size from
     * reservedSectors and its cluster length from sectorsPerCluster.
     */
    FatVolumeInfo info;
    DeviceIo device;
    /**
     * Set by each image method; readBlock and readFromFile later use it for the method code and
     * the root path of the local files.
     */
    ImageOperation operation;
    /**
     * Optional; while it is null no progress events are sent.
     */
    PanelListener listener = null;

    /**
     * Entries counted by sizeOfDirectory, directories included; syncImage reports it to the
     * listener as the total.
     */
    private int fileCount = 0;
    /**
     * Entries visited by walkDirectory since the current image method started.
     */
    private int progress = 0;

    /**
     * Formats the volume for size bytes, loads its layout and refreshes info; every image method
     * calls it before attaching a device.
     */
    private void resetCache(long size) {
        volume.format(size);
        volume.loadLayout();
        this.info = volume.getBootSector();
    }

    /**
     * Uses the size requested by the last operation only when there is no volume.
     */
    public final long volumeSize() {
        long size;
        if (this.volume == null) {
            size = this.operation.getSize();
        } else {
            size = this.volume.getTotalSize();
        }
        return size;
    }

    /**
     * Copies a file into an open volume handle in chunks of up to 512 bytes, taking available() as
     * the count of bytes left. Returns 1 on success and -2 if the file cannot be read or a volume
     * write reports zero or fewer bytes. The handle is closed only on success; the input stream is
     * closed in every case.
     */
    private int uploadFile(int handle, File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int remaining = fis.available();
            byte[] buf = new byte[512];
            while (remaining > 0) {
                int toRead = Math.min(remaining, buf.length);
                fis.read(buf, 0, toRead);
                remaining = fis.available();
                if (this.volume.write(handle, buf, 0, toRead) <= 0) {
                    return -2;
                }
            }
            this.volume.close(handle);
            return 1;
        } catch (FileNotFoundException e) {
            return -2;
        } catch (IOException e) {
            return -2;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Visits every entry under basePath depth-first and mirrors it under volumePrefix. Returns -1
     * for an unlistable directory, passes up the first negative code met, and returns 0 when every
     * entry succeeds.
     */
    private int walkDirectory(String basePath, String volumePrefix, boolean upload) {
        File dir = new File(basePath);
        File[] entries;
        if ((entries = dir.listFiles()) == null) {
            return -1;
        }
        ByteUtil.pause(1);
        for (int i = 0; i < entries.length; i++) {
            this.progress++;
            // Fires on entries 1, 11, 21 and so on, so the listener sees every tenth step.
            if (this.listener != null && this.progress % 10 == 1) {
                this.listener.onPositionChange(this.progress);
            }
            String fullPath = entries[i].getPath();
            // Strips basePath and the separator after it: with basePath /home/u/d and an entry
            // /home/u/d/a.txt under prefix \, the volume path becomes \a.txt.
            int startPos = fullPath.indexOf(basePath) + basePath.length() + 1;
            String relativePath = fullPath.substring(startPos);
            String volumePath = new StringBuffer().append(volumePrefix).append(relativePath).toString();
            if (entries[i].isDirectory()) {
                // Subdirectories must already exist in the volume; a missing one ends the walk
                // with -2.
                if (this.volume.getEntry(volumePath) == null) {
                    return -2;
                }
                int result;
                if ((result = walkDirectory(fullPath, new StringBuffer().append(volumePath).append("\\").toString(), upload)) < 0) {
                    return result;
                }
            } else if (upload) {
                int fileResult;
                if ((fileResult = this.volume.open(volumePath)) < 0) {
                    return fileResult;
                }
                int uploadResult;
                if ((uploadResult = uploadFile(fileResult, entries[i])) < 0) {
                    return uploadResult;
                }
            } else {
                // Without upload, only the file's length, cast to int, and its modification time
                // are recorded.
                if (this.volume.setLength(volumePath, (int) entries[i].length(), entries[i].lastModified()) < 0) {
                    return -2;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the summed byte length of all files under basePath, kept in an int, and adds every
     * entry to fileCount. A directory that cannot be listed adds 0.
     */
    private int sizeOfDirectory(String basePath) {
        File dir = new File(basePath);
        File[] entries;
        if ((entries = dir.listFiles()) == null) {
            return 0;
        }
        ByteUtil.pause(1);
        int totalSize = 0;
        for (int i = 0; i < entries.length; i++) {
            this.fileCount++;
            String fullPath = entries[i].getPath();
            if (entries[i].isDirectory()) {
                totalSize += sizeOfDirectory(fullPath);
            } else {
                totalSize = (int) (totalSize + entries[i].length());
            }
        }
        return totalSize;
    }

    /**
     * Formats a volume of the operation's size on a DeviceIoFile named by the image name, then
     * copies each file's contents into it. Returns walkDirectory's result; the volume is saved
     * even when that result is negative.
     */
    public final int saveImage(ImageOperation op) {
        this.operation = op;
        resetCache(op.getSize());
        this.device = new DeviceIoFile();
        this.volume.setDevice(this.device);
        this.device.sendCommand(this.volume, this.operation.getImageName(), 2);
        this.progress = 0;
        if (this.listener != null) {
            this.listener.onSizeChange(0);
        }
        int result = walkDirectory(op.getPath(), "\\", true);
        if (this.listener != null) {
            this.listener.onClose();
        }
        this.volume.save();
        this.info = this.volume.getBootSector();
        return result;
    }

    /**
     * Same sequence as saveImage, but on a DeviceIoImpl and without copying contents, so only file
     * lengths and times reach the volume.
     */
    public final int loadImage(ImageOperation op) {
        this.operation = op;
        resetCache(op.getSize());
        this.device = new DeviceIoImpl();
        this.volume.setDevice(this.device);
        this.device.sendCommand(this.volume, this.operation.getImageName(), 2);
        this.progress = 0;
        if (this.listener != null) {
            this.listener.onSizeChange(0);
        }
        int result = walkDirectory(op.getPath(), "\\", false);
        if (this.listener != null) {
            this.listener.onClose();
        }
        this.volume.save();
        this.info = this.volume.getBootSector();
        return result;
    }

    public final int syncImage(ImageOperation op, boolean boot) {
        this.operation = op;
        long size = op.getSize();
        // Reset here because sizeOfDirectory runs only when no size is given; with a given size,
        // the listener is told a count of 0.
        this.fileCount = 0;
        long calculatedSize;
        // Without a given size, use 130% of the directory contents, at least 7 MiB
        if (size == 0L &&
            (size = (long) ((calculatedSize = sizeOfDirectory(op.getPath())) + calculatedSize * 0.3)) < 7340032L) {
            // For example, 10,000,000 bytes of files give 13,000,000, while 4,000,000 give
            // 5,200,000 and are raised to 7,340,032.
            size = 7340032L;
        }
        // Written back so the operation carries the size actually used.
        op.setSize(size);
        if (this.listener != null) {
            this.listener.onSizeChange(this.fileCount);
        }
        resetCache(size);
        this.device = new DeviceIoExtended();
        this.volume.setDevice(this.device);
        int deviceType = 2;
        if (boot) {
            // A boot image differs only in the device command type; neither case passes an image
            // name.
            deviceType = 3;
        }
        this.device.sendCommand(this.volume, null, deviceType);
        this.progress = 0;
        int result = walkDirectory(op.getPath(), "\\", false);
        if (this.listener != null) {
            this.listener.onClose();
        }
        if (this.listener != null) {
            this.listener.onClose();
        }
        this.volume.save();
        this.info = this.volume.getBootSector();
        return result;
    }

    /**
     * Cluster of the previous block served; together with currentHandle it forms a cursor that
     * lets sequential reads continue in the same file without a new lookup.
     */
    private int lastCluster = 0;

    private FileHandle currentHandle = null;

    /**
     * Returns one block of reservedSectors bytes. Method 7 reads only from the device. Otherwise
     * device blocks win; a block in the same cluster as the last one, or in the cluster that
     * follows it, continues the current file; any other cluster starts a fresh handle. Blocks with
     * no data come back zero-filled.
     */
    public final byte[] readBlock(int block) {
        if (this.operation.getMethod() == 7) {
            return this.device.getBlock(block);
        }
        // The block just past the volume's end is answered with zeros.
        if (block == this.volume.getTotalSize() / this.info.reservedSectors) {
            return new byte[this.info.reservedSectors];
        }
        int fatEntry = this.volume.clusterForOffset(block);
        byte[] blockData;
        if ((blockData = this.device.getBlock(block)) != null) {
            // A device block breaks the file cursor, so the next file block starts over.
            this.currentHandle = null;
            this.lastCluster = fatEntry;
            return blockData;
        }
        if (fatEntry == this.lastCluster) {
            if (this.currentHandle != null) {
                // Advances the file offset by the blocks skipped: with the handle at block 100, a
                // request for 102 and 512-byte blocks, the offset grows by 1024.
                this.currentHandle.offset += (long) ((block - this.currentHandle.cluster) * this.info.reservedSectors);
                this.currentHandle.cluster = block;
                byte[] clusterData;
                if ((clusterData = readFromFile(this.currentHandle, this.info.reservedSectors)) == null) {
                    return new byte[this.info.reservedSectors];
                }
                return clusterData;
            }
            return new byte[this.info.reservedSectors];
        }
        if (this.volume.getFatEntry(this.lastCluster) == fatEntry && this.currentHandle != null) {
            // First moves the offset to the end of the previous cluster, then adds the position
            // inside the new one. For example, with the previous cluster starting at block 96, 4
            // blocks per cluster, the handle at 99 and 512-byte blocks, the first step adds 512.
            int offsetDiff = (this.volume.clusterOffset(this.lastCluster) + this.info.sectorsPerCluster - this.currentHandle.cluster) * this.info.reservedSectors;
            this.currentHandle.offset += offsetDiff;
            int withinCluster = this.volume.offsetWithinCluster(block) * this.info.reservedSectors;
            this.currentHandle.offset += withinCluster;
            this.currentHandle.cluster = block;
            this.lastCluster = fatEntry;
            byte[] continuedData;
            if ((continuedData = readFromFile(this.currentHandle, this.info.reservedSectors)) == null) {
                return new byte[this.info.reservedSectors];
            }
            return continuedData;
        }
        // Any other cluster is looked up afresh; with no handle for it, the block is not file data
        // and reads as zeros.
        this.currentHandle = this.volume.getEntryAt(fatEntry);
        if (this.currentHandle == null) {
            return new byte[this.info.reservedSectors];
        }
        int offsetInCluster = this.volume.offsetWithinCluster(block);
        this.currentHandle.offset += offsetInCluster * this.info.reservedSectors;
        this.lastCluster = fatEntry;
        this.currentHandle.cluster = block;
        byte[] freshData;
        if ((freshData = readFromFile(this.currentHandle, this.info.reservedSectors)) == null) {
            return new byte[this.info.reservedSectors];
        }
        return freshData;
    }

    /**
     * Hands written blocks to the device; nothing here writes to the local files.
     */
    public final void writeBlock(int block, byte[] data, int offset) {
        this.device.fetchBlock(block, data, offset);
    }

    /**
     * Grown to the largest size requested and returned to callers without copying, so each read
     * overwrites the array returned by the last one.
     */
    private byte[] readBuffer = new byte[1];

    /**
     * Stays open across reads until a block from a different file is requested.
     */
    RandomAccessFile currentFile = null;

    private String currentPath = "";

    private long fileLength = 0L;

    /**
     * File position expected after the last read, so sequential reads need no seek.
     */
    private long filePosition = 0L;

    /**
     * Reads size bytes at handle.offset from a local file. The path is the operation's path plus
     * the handle's path, with backslashes turned into the platform separator. Only bytes up to the
     * end of the file are read, so the tail of the returned buffer keeps earlier contents. On any
     * exception the cached path and length are cleared and null is returned, which readBlock turns
     * into a zero block.
     */
    private byte[] readFromFile(FileHandle handle, int size) {
        String filePath = handle.path;
        String fullPath = new StringBuffer().append(this.operation.getPath()).append(filePath.replace('\\', File.separatorChar)).toString();
        try {
            if (!fullPath.equals(this.currentPath) && this.currentFile != null) {
                this.currentFile.close();
                this.currentFile = null;
            }
            if (this.currentFile == null) {
                this.currentFile = new RandomAccessFile(fullPath, "r");
                this.fileLength = this.currentFile.length();
                this.filePosition = 0L;
                this.currentPath = fullPath;
            }
            if (this.filePosition != handle.offset) {
                this.currentFile.seek(handle.offset);
            }
            this.filePosition = handle.offset + size;
            long bytesAvailable = Math.min(this.fileLength - handle.offset, size);
            byte[] buffer = this.readBuffer;
            // An offset past the end of the file returns the buffer as it stands.
            if (bytesAvailable < 0L) {
                return buffer;
            }
            if (buffer.length < size) {
                this.readBuffer = new byte[size];
                buffer = this.readBuffer;
            }
            this.currentFile.readFully(buffer, 0, (int) bytesAvailable);
            return buffer;
        } catch (Exception e) {
            this.currentPath = "";
            this.fileLength = 0L;
            this.filePosition = 0L;
            return null;
        }
    }

}
