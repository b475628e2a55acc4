/*
 * Handles a tap in the picture field's option dialog by comparing the tapped item with the three
 * labels it was given, so the order and number of items in the list don't matter.
 */
package com.melvovio.app.modules.forms;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Does what the chosen item of the picture dialog says: take a picture, open the gallery or
 * delete the picture.
 */
class PictureOptionListener implements DialogInterface.OnClickListener {

    final FormView.PictureField field;
    final String takePicture;
    final String openGallery;
    final String delete;

    PictureOptionListener(FormView.PictureField field, String takePicture, String openGallery, String delete) {
        this.field = field;
        this.takePicture = takePicture;
        this.openGallery = openGallery;
        this.delete = delete;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Object item = ((AlertDialog) dialog).getListView().getItemAtPosition(which);
        // Compared with equals on the label strings; an item that matches none of the three does
        // nothing.
        if (takePicture.equals(item)) {
            field.checkCameraPermission();
        } else if (openGallery.equals(item)) {
            field.checkGalleryPermission();
        } else if (delete.equals(item)) {
            field.clearPicture();
        }
    }
}
