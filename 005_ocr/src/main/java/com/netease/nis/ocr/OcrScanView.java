/*
 * Composite view holding the camera preview, a mask image that marks the scan area, and a tinted
 * mask drawn around it. The constructors inflate the layout into this view. start passes the
 * mask's position and the view size to the camera view before starting the preview, and stop ends
 * the preview.
 */
package com.netease.nis.ocr;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.nis.ocr.view.MaskRectView;

public class OcrScanView extends FrameLayout {

    /**
     * 相机预览容器
     */
    public CameraView cameraView;
    /**
     * mask蒙版
     */
    public ImageView maskImage;
    /**
     * mask蒙版颜色
     */
    public MaskRectView maskRectView;


    public OcrScanView(Context context) {
        this(context, null);
    }

    public OcrScanView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public OcrScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * 更新 maskView 布局。
     */
    private void updateMaskRect() {
        // Copies the mask image's bounds into the mask view's rectangle and redraws it. initViews
        // posts this call because those bounds are still zero before layout.
        RectF rect = maskRectView.maskBounds;
        rect.left = maskImage.getLeft();
        rect.top = maskImage.getTop();
        rect.right = maskImage.getRight();
        rect.bottom = maskImage.getBottom();
        maskRectView.invalidate();
    }

    public void start() {
        if (cameraView != null) {
            if (maskImage != null) {
                // The order is left, right, top, bottom, view width, view height. For example, a
                // mask from x 40 to 680 and y 200 to 600 in a 720 by 1280 view gives {40, 680,
                // 200, 600, 720, 1280}.
                int[] points = new int[6];
                points[0] = maskImage.getLeft();
                points[1] = maskImage.getRight();
                points[2] = maskImage.getTop();
                points[3] = maskImage.getBottom();
                points[4] = getWidth();
                points[5] = getHeight();
                cameraView.setPoints(points);
            }
            cameraView.startPreview();
        }
    }

    public void stop() {
        if (cameraView != null) {
            try {
                cameraView.stopPreview();
            } catch (Exception ignored) {
            }

        }
    }

    public void setMaskColor(String colorRGB) {
        if (maskRectView != null) {
            maskRectView.setColor(colorRGB);
        }
    }


    public final void initViews(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.yd_layout_view_ocr, this, true);
        cameraView = rootView.findViewById(R.id.yd_camera_view);
        maskImage = rootView.findViewById(R.id.iv_mask);
        maskRectView = rootView.findViewById(R.id.view_mask);
        maskImage.post(this::updateMaskRect);
        maskImage.bringToFront();

    }
}
