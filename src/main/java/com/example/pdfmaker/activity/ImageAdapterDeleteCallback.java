/*
 * Handles the delete-page dialog's actions for one page. Delete drops the page from the activity
 * list, queues it in mArrayImageFileForDelete, broadcasts ACTION_DELETE_IMAGE carrying the page,
 * and refreshes the list. Retake presses the activity's retake button.
 */
package com.example.pdfmaker.activity;

import android.content.Intent;

import com.elvishew.xlog.XLog;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.view.DialogDeletePage;
import com.example.pdfmaker.vo.ImageFile;

class ImageAdapterDeleteCallback implements DialogDeletePage.IOnPageOperCallback{
    final MulPageListEditActivity.ImageAdapter adapter;
    final ImageFile imageFile;

    ImageAdapterDeleteCallback(MulPageListEditActivity.ImageAdapter adapter, ImageFile imageFile) {
        this.adapter = adapter;
        this.imageFile = imageFile;
    }

    @Override
    public void onDelete() {
        FirebaseUtils.logEvent("CROPBATCH_DELETE_TAP");

        // The banner index is read before the removal so refreshList2 gets the position the user
        // was on.
        int currentIndex = adapter.activity.banner.getCurrentItem();
        XLog.i("-->currentIndex = " + currentIndex);
        adapter.activity.mArrayDatas.remove(imageFile);
        adapter.activity.mArrayImageFileForDelete.add(imageFile);

        Intent intentDelete = new Intent();
        intentDelete.setAction("ACTION_DELETE_IMAGE");
        intentDelete.putExtra("imageFile", imageFile);
        adapter.activity.mCtx.sendBroadcast(intentDelete);

        adapter.activity.refreshList2(currentIndex);
    }

    @Override
    public void onRetake() {
        ((MulPageListEditActivity) adapter.activity.mCtx).ll_retake.performClick();
    }
}
