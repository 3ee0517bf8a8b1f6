/*
 * Value object for one folder: its media-store bucket id, its display name and the video path used
 * as its thumbnail.
 */
package com.fenrevel.splitvideo.multyvideooutput;

public class Mul_CustomList_Bucket {

    public String bucketName;
    public int bucketId;
    public String bucketUrl = null;
    boolean flag;
    Object obj;

    public Mul_CustomList_Bucket(int bucketId, String bucketName, String bucketUrl, boolean b) {
        this.bucketId = bucketId;
        this.bucketName = ensureNotNull(bucketName);
        this.bucketUrl = bucketUrl;
        flag = b;
    }

    /**
     * This form sets only obj and flag, leaving the id 0 and the name and path null.
     */
    public Mul_CustomList_Bucket(Object obj, boolean b) {
        this.obj = obj;
        flag = b;
    }

    public Object getObj() {
        return this.obj;
    }
    public boolean getFlag() {
        return this.flag;
    }
    /**
     * Equality and hash use only the bucket id, so two rows from the same folder count as
     * duplicates in list lookups.
     */
    public int hashCode() {
        return this.bucketId;
    }
    public boolean equals(Object obj) {
        if(obj instanceof Mul_CustomList_Bucket) {
            Mul_CustomList_Bucket other = (Mul_CustomList_Bucket)obj;
            return this.bucketId == other.bucketId;
        } else {
            return false;
        }
    }

    /**
     * Maps null to an empty string, so names set by the first constructor are never null.
     */
    public static String ensureNotNull(String in) {
        return in==null ? "" : in;
    }
}
