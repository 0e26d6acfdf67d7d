/*
 * Receives the OkHttp response for an image download and reports the outcome through
 * ImageSaveCallback. A failed call or a non-success status reports failure at once. Otherwise the
 * body is streamed into a file under the external storage Pictures directory and checked to be a
 * decodable image. The file is then added to the gallery before success is reported. Every failure
 * path calls onImageSaveFailed once and returns.
 */
package com.draratix.android.sdk.activity;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.hyprmx.Call;
import okhttp3.hyprmx.Callback;
import okhttp3.hyprmx.Response;

final class ImageDownloadCallback implements Callback {
    final DraraTixMraidViewController controller;
    final DraraTixMraidViewController.ImageSaveCallback callback;

    ImageDownloadCallback(DraraTixMraidViewController draraTixMraidViewController, DraraTixMraidViewController.ImageSaveCallback callback) {
        this.controller = draraTixMraidViewController;
        this.callback = callback;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        DraraTixLog.d("onFailure");
        callback.onImageSaveFailed();
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        if (!response.isSuccessful()) {
            response.close();
            callback.onImageSaveFailed();
            return;
        }
        InputStream inputStream = response.body().byteStream();

        // The mkdirs result is ignored because it is also false when the directory already exists.
        File path = new File(Environment.getExternalStorageDirectory(), "Pictures");
        //noinspection ResultOfMethodCallIgnored
        path.mkdirs();

        // The name comes from the Content-Disposition header when present, else from the URL. For
        // example, a URL ending in /banner.png gives banner.png.
        File file = new File(path, URLUtil.guessFileName(call.request().url().toString(), response.header("Content-Disposition"), null));
        try {
            Utils.copyInputStreamToFile(inputStream, file);
        } catch (IOException e) {
            DraraTixLog.e("Error storing picture to external storage.", e);
            callback.onImageSaveFailed();
            return;
        }

        // Sanity check
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Only the image header is read, so no pixel memory is allocated. An unreadable file
        // leaves both dimensions non-positive, and the file is then deleted.
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bitmapOptions);
        if (bitmapOptions.outWidth <= 0 && bitmapOptions.outHeight <= 0) {
            DraraTixLog.e("Picture passed to storePicture cannot be decoded as a Bitmap.");
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            callback.onImageSaveFailed();
            return;
        }

        Utils.galleryAddPic(controller.activity.getBaseContext(), file.getAbsolutePath());
        callback.onImageSaved();
        if (response.body() != null) {
            response.body().close(); // Try and clean up after ourselves.
        }
    }
}
