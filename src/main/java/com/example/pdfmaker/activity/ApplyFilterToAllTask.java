/*
 * Applies the activity's current filter to every page in mArrayDatas as a ProgressDlg event
 * handler, logging the chosen filter name to Firebase. onMainExecute then either advances past the
 * list or redraws it. doInBackground always returns null, so onMainExecute ignores its argument.
 */
package com.example.pdfmaker.activity;

import android.os.Bundle;

import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.vo.ImageFile;

class ApplyFilterToAllTask implements ProgressDlg.EventsInProgressDlg{
    final MulPageListEditActivity activity;

    ApplyFilterToAllTask(MulPageListEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object doInBackground(String... arg) {
        for (ImageFile imageFile : activity.mArrayDatas) {
            // Entries flagged by isAddMark are skipped: they are never filtered and never trigger
            // the log.
            if (imageFile.isAddMark())
                continue;

            activity.filterImage(imageFile, activity.mFilterType, -1);
            // mIsFilterRecorded is set true after the first page that is not skipped, so at most
            // one event is sent per run, and none if the flag was already true.
            if (!activity.mIsFilterRecorded) {
                String filterName;
                // The name comes from the page's filterType as read after filtering. For example,
                // 3 logs "bw", and any value outside 1 to 5 logs "orignal", which is the logged
                // value as spelled.
                switch (imageFile.filterType) {
                    case 1:
                        filterName = "no_shadow";
                        break;
                    case 2:
                        filterName = "gray";
                        break;
                    case 3:
                        filterName = "bw";
                        break;
                    case 4:
                        filterName = "lighten";
                        break;
                    case 5:
                        filterName = "magic";
                        break;
                    default:
                        filterName = "orignal";
                        break;
                }

                Bundle bundle = new Bundle();
                bundle.putString("filter", filterName);
                bundle.putString("Apply_to_all_pages", "yes");
                FirebaseUtils.logEvent("FILTERCHOICE_NEXT_TAP", bundle);
            }
            activity.mIsFilterRecorded = true;
        }
        return null;
    }

    @Override
    public void onMainExecute(Object obj) {
        // When mszFrom is "noShadow", the next button is clicked for the user instead of showing
        // the refreshed list.
        if("noShadow".equals(activity.mszFrom)){
            activity.ll_next.performClick();
        }else{
            activity.mAdapterImage.notifyDataSetChanged();
        }
    }
}
