/*
 * Works like DialogFileSort, with six rows, the same callback interface and a check mark on the
 * saved choice. The image choice is stored with SpUtils.saveImageSortType and read back with
 * getimageSortType. On a click, the tag is saved and handed to the callback before the analytics
 * event is chosen. So the event is logged after the caller has already reacted. A display event is
 * logged each time the dialog is shown with a view.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;

public class DialogImageSort extends BaseDialogView implements View.OnClickListener {
    public DialogImageSort(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_image_sort,null);
    }

    /**
     * Assigned in showDialogView and called on every row click whatever the tag.
     */
    DialogFileSort.IOnSortCallback mOnSortCallback;

    @Override
    public void onClick(View v) {
        dismiss();
        // The tag is saved and forwarded whatever its value; only the keys compared below produce
        // an event.
        String tag = Utility.getSafeString(v.getTag());
        SpUtils.saveImageSortType(tag);
        mOnSortCallback.onSort(tag);

        //添加图片修改时间/偏大优先的埋点
        if("lastModified desc".equals(tag)){
            FirebaseUtils.logEvent("POPUP_IMAGESORT_REVISENEW_CHOOSE");
        }else if("lastModified asc".equals(tag)){
            FirebaseUtils.logEvent("POPUP_IMAGESORT_REVISEOLD_CHOOSE");
        }else if("createTime desc".equals(tag)){
            //添加图片模块创建时间/偏大优先的埋点
            FirebaseUtils.logEvent("POPUP_IMAGESORT_CREATNEW_CHOOSE");
        }else if("createTime asc".equals(tag)){
            FirebaseUtils.logEvent("POPUP_IMAGESORT_CREATOLD_CHOOSE");
        }else if("fileName asc".equals(tag)){
            FirebaseUtils.logEvent("POPUP_IMAGESORT_NAMEUP_CHOOSE");
        }else if("fileName desc".equals(tag)){
            FirebaseUtils.logEvent("POPUP_IMAGESORT_NAMEDOWN_CHOOSE");
        }
    }

    public void showDialogView(DialogFileSort.IOnSortCallback callback) {
        super.showDialogView();
        // Returns before the display event and listener setup when the base class produced no
        // view.
        if (mView == null)
            return;
        //添加POPUP_IMAGESORT_DISPLAY埋点
        FirebaseUtils.logEvent("POPUP_IMAGESORT_DISPLAY");
        mOnSortCallback = callback;
        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        // Width is 70% of the screen, e.g. 756 px on a 1080 px wide screen.
        ll_container.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels*0.7f);

        LinearLayout ll_create_time_desc = mView.findViewById(R.id.ll_create_time_desc);
        LinearLayout ll_create_time_asc = mView.findViewById(R.id.ll_create_time_asc);
        LinearLayout ll_doc_asc = mView.findViewById(R.id.ll_doc_asc);
        LinearLayout ll_doc_desc= mView.findViewById(R.id.ll_doc_desc);
        LinearLayout ll_file_size_desc= mView.findViewById(R.id.ll_file_size_desc);
        LinearLayout ll_file_size_asc= mView.findViewById(R.id.ll_file_size_asc);

        ll_create_time_desc.setOnClickListener(this);
        ll_create_time_asc.setOnClickListener(this);
        ll_doc_asc.setOnClickListener(this);
        ll_doc_desc.setOnClickListener(this);
        ll_file_size_desc.setOnClickListener(this);
        ll_file_size_asc.setOnClickListener(this);

        String sortType = SpUtils.getimageSortType();
        // Matched by tag; the child at index 2 of the matching row is cast to ImageView and gets
        // the check icon.
        LinearLayout selectView = mView.findViewWithTag(sortType);
        if (null != selectView){
            ImageView iv_checked = (ImageView) selectView.getChildAt(2);
            iv_checked.setImageResource(R.mipmap.ic_sort_checked);
        }
    }
}
