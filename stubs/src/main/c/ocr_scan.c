/*
 * Stand-in for the native OCR engine (libocr_scan.so with libMNN.so and libc++_shared.so), which
 * cannot be had here. It recognises nothing: it accepts a frame when the card area (the mask
 * rectangle the Java side passes, mapped from view to frame coordinates) is clearly brighter than
 * the rest of the frame, and then leaves that area as a greyscale image (binary PGM data) under the
 * name the Java side reports: frontal.jpg for the front side, back.jpg for the back.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

static char save_dir[4096];
static int ready;

static int is_dir(JNIEnv *env, jstring path, char *copy, size_t size) {
    struct stat st;
    const char *chars;
    int ok;
    if (path == NULL) {
        return 0;
    }
    chars = (*env)->GetStringUTFChars(env, path, NULL);
    ok = stat(chars, &st) == 0 && S_ISDIR(st.st_mode);
    if (copy != NULL) {
        snprintf(copy, size, "%s", chars);
    }
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_netease_nis_ocr_OcrEngine_init(JNIEnv *env, jclass cls,
                                                                   jstring model_dir, jstring image_dir) {
    ready = is_dir(env, model_dir, NULL, 0) && is_dir(env, image_dir, save_dir, sizeof save_dir);
    return ready ? JNI_TRUE : JNI_FALSE;
}

/* points: {left, right, top, bottom, view width, view height} of the mask in view pixels */
JNIEXPORT jboolean JNICALL Java_com_netease_nis_ocr_OcrEngine_ocrScan(JNIEnv *env, jclass cls,
        jbyteArray nv21, jint w, jint h, jintArray points, jboolean front) {
    jint p[6];
    jbyte *y;
    long in_sum = 0, out_sum = 0, in_n = 0, out_n = 0;
    int left, right, top, bottom, row, col, found = 0;
    char path[4200];
    FILE *file;

    if (!ready || nv21 == NULL || points == NULL || w <= 0 || h <= 0
            || (*env)->GetArrayLength(env, nv21) < w * h * 3 / 2 || (*env)->GetArrayLength(env, points) < 6) {
        return JNI_FALSE;
    }
    (*env)->GetIntArrayRegion(env, points, 0, 6, p);
    if (p[4] <= 0 || p[5] <= 0) {
        return JNI_FALSE;
    }
    left = p[0] * w / p[4];
    right = p[1] * w / p[4];
    top = p[2] * h / p[5];
    bottom = p[3] * h / p[5];
    if (left < 0 || top < 0 || right > w || bottom > h || right <= left || bottom <= top) {
        return JNI_FALSE;
    }
    y = (*env)->GetByteArrayElements(env, nv21, NULL);
    for (row = 0; row < h; row++) {
        for (col = 0; col < w; col++) {
            int luma = (unsigned char) y[row * w + col];
            if (row >= top && row < bottom && col >= left && col < right) {
                in_sum += luma;
                in_n++;
            } else {
                out_sum += luma;
                out_n++;
            }
        }
    }
    if (out_n > 0 && in_sum / in_n > out_sum / out_n + 40) {
        snprintf(path, sizeof path, "%s/%s", save_dir, front ? "frontal.jpg" : "back.jpg");
        file = fopen(path, "wb");
        if (file != NULL) {
            fprintf(file, "P5\n%d %d\n255\n", right - left, bottom - top);
            for (row = top; row < bottom; row++) {
                fwrite(y + row * w + left, 1, right - left, file);
            }
            found = fclose(file) == 0;
        }
    }
    (*env)->ReleaseByteArrayElements(env, nv21, y, JNI_ABORT);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_netease_nis_ocr_OcrEngine_destroy(JNIEnv *env, jclass cls) {
    ready = 0;
}
