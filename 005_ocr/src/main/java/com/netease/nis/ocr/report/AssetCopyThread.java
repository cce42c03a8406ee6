/*
 * Runs OcrUtils.copyAssets once started, copying the asset file or folder tree at assetPath to
 * targetPath on this separate thread.
 */
package com.netease.nis.ocr.report;

import android.content.Context;

public final class AssetCopyThread extends Thread {
    public final Context context;
    public final String assetPath;
    public final String targetPath;

    public AssetCopyThread(Context context, String assetPath, String targetPath) {
        this.context = context;
        this.assetPath = assetPath;
        this.targetPath = targetPath;
    }

    @Override
    public void run() {
        OcrUtils.copyAssets(context, assetPath, targetPath);
    }
}
