/*
 * Plain record of a photo tied to an entry, with its URLs and pixel size.
 */
package com.cynevo.android.model;

public class Photo {
    public int entryId;
    public String name;
    public String publicUrl;
    public String storageUrl;
    public int width;
    public int height;
}
