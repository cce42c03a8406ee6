package com.netease.nis.ocr;

/**
 * OCR检测结果回调接口。
 */
public interface OcrCropListener {
    /**
     * 检测成功
     */
    void onSuccess(String filePath);


    /**
     * 检测出错
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    void onError(int code, String msg);


    /**
     * 扫描超时
     */
    void onOverTime();
}
