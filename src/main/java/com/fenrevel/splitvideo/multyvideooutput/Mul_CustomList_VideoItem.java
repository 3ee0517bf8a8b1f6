/*
 * Value object for one video cell: its file path, a status flag, and the id and name of its folder
 * so that folder can be reloaded after a delete.
 */
package com.fenrevel.splitvideo.multyvideooutput;

public class Mul_CustomList_VideoItem {
    public String bucketName;
    public int bucketId;
    public String url = null;
    public boolean status = false;
    boolean flag;
    Object obj;

    public Mul_CustomList_VideoItem(String url,boolean status, boolean b,int bucketId,String bucketName) {
        this.url = url;
        this.status=status;
        this.flag = b;
        this.bucketId =bucketId;
        // A null folder name becomes an empty string.
        this.bucketName = ensureNotNull(bucketName);
    }

    /**
     * This form sets only obj and flag; url stays null and bucketId 0.
     */
    public Mul_CustomList_VideoItem(Object obj, boolean b) {
        this.obj = obj;
        flag = b;
    }

    public boolean getFlag() {
        return flag;
    }
    public Object getObj() {
        return obj;
    }

    public static String ensureNotNull(String in) {
        return in==null ? "" : in;
    }
}
