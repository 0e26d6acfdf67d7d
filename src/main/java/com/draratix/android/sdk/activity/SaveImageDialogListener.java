/*
 * Handles a press on the save-image dialog. It closes the dialog, then saves the image at url
 * through the controller at once when Utils reports that photos can be added to the gallery.
 * Otherwise it keeps the url on the controller and asks the activity for permission to write to
 * external storage.
 */
package com.draratix.android.sdk.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.draratix.android.sdk.utility.Utils;

final class SaveImageDialogListener implements DialogInterface.OnClickListener {
    final String url;
    final Context context;
    final DraraTixMraidViewController controller;

    SaveImageDialogListener(DraraTixMraidViewController draraTixMraidViewController, Context context, String url) {
        this.controller = draraTixMraidViewController;
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(@NonNull DialogInterface dialog, int which) {
        dialog.dismiss();
        if (Utils.canAddPhotoToGallery(context)) {
            controller.saveImage(url);
        } else {
            // Remember the image so it can be saved once the permission is granted.
            controller.pendingImageUrl = url;
            // The request code comes back to DraraTixOfferViewerActivity.onRequestPermissionsResult,
            // which hands it to the view controller.
            ActivityCompat.requestPermissions(controller.activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    DraraTixOfferViewerActivity.PERMISSIONS_REQUEST_EXTERNAL_STORAGE_MRAID_STORE_PICTURE);
        }
    }
}
