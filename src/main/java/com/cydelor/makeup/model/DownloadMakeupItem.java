/*
 * Adds the zip URL to a pack entry from the download catalog; MakeupManager.startDownload
 * downloads from it and unpacks at the item's path.
 */
package com.cydelor.makeup.model;

import android.content.Context;

/** A pack in the download catalog; its path is where it is unpacked. */
public class DownloadMakeupItem extends MakeupItem {
    private final String downloadUrl;

    public DownloadMakeupItem(Context context, String path, String downloadUrl) {
        super(context, path);
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
