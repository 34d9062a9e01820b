package org.braretec.downloadbypass.downloader;

/**
 * A resolved mod file: its name in the mods folder, where to download it, and its length in bytes
 * (-1 when unknown).
 */
public class ModFile {
    private final String fileName;
    private final String downloadUrl;
    private final long fileLength;

    public ModFile(String fileName, String downloadUrl, long fileLength) {
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.fileLength = fileLength;
    }

    public String getFileName() { return fileName; }
    public String getDownloadUrl() { return downloadUrl; }
    public long getFileLength() { return fileLength; }
}
