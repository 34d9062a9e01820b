/*
 * Holds one external mod entry as Gson reads it, with each field bound to a snake_case JSON key by
 * @SerializedName. Absent keys leave fields null; only isRequired turns a null into a definite
 * false.
 */
package org.braretec.downloadbypass.config;

import com.google.gson.annotations.SerializedName;

public class ModDependency {
    @SerializedName("name")
    private String name;

    @SerializedName("slug")
    private String slug;

    @SerializedName("curseforge_id")
    private Integer curseforgeId;

    @SerializedName("version")
    private String version;

    @SerializedName("required")
    private Boolean required;

    @SerializedName("reason")
    private String reason;

    // Optional: explicit file id to download (if you want to pin a file)
    @SerializedName("file_id")
    private Integer fileId;

    // Optional verification hashes
    @SerializedName("md5_hash")
    private String md5Hash;

    @SerializedName("sha256_hash")
    private String sha256Hash;

    // Optional expected size in bytes for quick verification
    @SerializedName("size_bytes")
    private Long sizeBytes;

    public String getName() { return name; }
    public String getSlug() { return slug; }
    public Integer getCurseforgeId() { return curseforgeId; }
    public String getVersion() { return version; }
    /**
     * A missing "required" key yields false, so declining such a mod skips it instead of stopping
     * the game.
     */
    public boolean isRequired() { return required != null && required; }
    public String getReason() { return reason; }
    /**
     * The installer resolves a download only when both this and curseforgeId are non-null.
     */
    public Integer getFileId() { return fileId; }
    public String getMd5Hash() { return md5Hash; }
    public String getSha256Hash() { return sha256Hash; }
    /**
     * This size feeds both download verification and the disk-space preflight, where it takes
     * precedence over the API's reported length.
     */
    public Long getSizeBytes() { return sizeBytes; }
    
}
