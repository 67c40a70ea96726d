/*
 * Runs the batch filter step of a multi-page editor: in the background it applies the activity's
 * mFilterType to each image in mArrayDatas that is not an add marker, then on the main thread
 * either continues to the next step or refreshes the lists.
 */
package com.example.pdfmaker.activity;

import android.os.Bundle;

import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.vo.ImageFile;

class MulEditPageActivity$7 implements ProgressDlg.EventsInProgressDlg {
    final MulEditPageActivity activity;

    public Object doInBackground(String... paramScanErrors) {
        for (ImageFile image : this.activity.mArrayDatas) {
            if (!image.isAddMark()) {
                // The third argument is -1 for every page in this batch.
                this.activity.filterImage(image, this.activity.mFilterType, -1);
                String filterValue = "orignal";
                // mIsFilterRecorded is an activity field set true after the first log, so one
                // event is sent per activity, not per page; it reads image.filterType after the
                // filter call, e.g. 3 logs "bw".
                if (!this.activity.mIsFilterRecorded) {
                switch (image.filterType) {
                    case 1:
                        filterValue = "no_shadow";
                        break;
                    case 2:
                        filterValue = "gray";
                        break;
                    case 3:
                        filterValue = "bw";
                        break;
                    case 4:
                        filterValue = "lighten";
                        break;
                    case 5:
                        filterValue = "magic";
                        break;
                    default:
                        filterValue = "orignal";
                        break;
                }
                Bundle bundle = new Bundle();
                bundle.putString("filter", filterValue);
                bundle.putString("Apply_to_all_pages", "yes");
                FirebaseUtils.logEvent("FILTERCHOICE_NEXT_TAP", bundle);
                
                this.activity.mIsFilterRecorded = true;
            
            }
        }
        }
        return null;
    }

    public void onMainExecute(Object result) {
        // Coming from "noShadow", the result goes straight to ll_next's click handler instead of
        // redrawing.
        if ("noShadow".equals(this.activity.mszFrom)) {
            this.activity.ll_next.performClick();
        } else {
            this.activity.mAdapterImage.notifyDataSetChanged();
            this.activity.adapter.notifyDataSetChanged();
        }
    }

    MulEditPageActivity$7(MulEditPageActivity mulEditPageActivity) {
        this.activity = mulEditPageActivity;
    }
}
