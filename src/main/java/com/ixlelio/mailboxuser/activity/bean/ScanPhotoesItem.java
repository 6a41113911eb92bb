/*
 * Pair of strings for one grid cell. The index is text, so a caller needing a number must parse
 * it, and neither field is checked here.
 */
package com.ixlelio.mailboxuser.activity.bean;


/**
 * A scanned page shown in the detail grid: its image path and its 1-based index.
 */
public class ScanPhotoesItem {

    private String imagePath;
    private String imageIndex;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(String imageIndex) {
        this.imageIndex = imageIndex;
    }

}
