/*
 * Holds two static helpers. One recursively copies an asset file or folder tree to local storage.
 * The other picks the camera size whose aspect ratio best fits a view, with a height-based
 * fallback.
 */
package com.netease.nis.ocr.report;

import android.content.Context;
import android.hardware.Camera;

import com.netease.nis.basesdk.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class OcrUtils {

    /**
     * copy assets to local file
     *
     * @param context    application context
     * @param assetsPath asset path
     */
    public static void copyAssets(Context context, String assetsPath, String localPath) {
        try {
            // A non-empty listing is treated as a folder and copied entry by entry; an empty
            // listing is treated as a file and streamed.
            String[] list = context.getAssets().list(assetsPath);
            if (list.length > 0) {
                File file = new File(localPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                for (String s : list) {
                    // Each recursive call has its own catch, so a failing entry is logged and its
                    // siblings are still copied.
                    copyAssets(context, assetsPath + File.separator + s, localPath + File.separator + s);
                }
            } else {
                // Try-with-resources closes both streams, even when a read or write fails.
                try (InputStream is = context.getAssets().open(assetsPath);
                     FileOutputStream fos = new FileOutputStream(new File(localPath))) {
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    while ((byteCount = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("OCR", "复制文件失败:" + e.toString());
        }
    }

    public static Camera.Size chooseOptimalSize(final List<Camera.Size> sizes, boolean compareWidth, int width, int height) {
        if (sizes == null) {
            return null;
        }
        Camera.Size result = null;
        // Sorts the caller's list in place, largest area first.
        Collections.sort(sizes, (size1, size2) -> size2.width * size2.height - size1.width * size1.height);
        for (Camera.Size size : sizes) {
            Logger.i("CameraPreview", "camera support size width:" + size.width + " height:" + size.height);
        }
        // with compareWidth the view's sides are swapped against the camera's
        int targetWidth;
        int targetHeight;
        if (compareWidth) {
            targetWidth = height;
            targetHeight = width;
        } else {
            targetWidth = width;
            targetHeight = height;
        }
        //宽高比
        double ratio = (double) targetWidth / targetHeight;
        double minRatioDiff = 0.35;
        for (Camera.Size size : sizes) {
            // Because sizes go largest first, the loop stops at the first size below 640*270 =
            // 172800 pixels. Only a strictly smaller ratio difference replaces the current pick,
            // so ties keep the larger size.
            if (size.width * size.height < 640 * 270) {
                break;
            }
            double sizeRatio = (double) size.width / size.height;
            double delta = sizeRatio - ratio;
            if (delta == 0) {
                return size;
            }
            if (Math.abs(delta) < minRatioDiff) {
                minRatioDiff = Math.abs(delta);
                result = size;
            }
        }
        double minHeightDiff = Double.MAX_VALUE;
        // When no size qualified, the fallback scans the whole list, small sizes included, for the
        // height nearest targetHeight, and an earlier, larger size wins ties. An empty list
        // returns null.
        if (result == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minHeightDiff) {
                    result = size;
                    minHeightDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return result;
    }

}
