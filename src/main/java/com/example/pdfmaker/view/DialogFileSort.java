/*
 * Offers sort orders as rows whose view tags are sort keys such as "fileName asc". The dialog is
 * the click listener for all six rows. A click dismisses it, logs an event chosen by the tag,
 * saves the tag with SpUtils.saveSortType and passes it to the callback. On showing, the row whose
 * tag equals the saved sort type gets a check mark.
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

public class DialogFileSort extends BaseDialogView implements View.OnClickListener {
    public DialogFileSort(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_file_sort,null);
    }

    /**
     * Also used by DialogImageSort for its callback; the argument is the clicked row's tag string.
     */
    public interface IOnSortCallback{
        public abstract void onSort(String tag);
    }
    /**
     * Assigned in showDialogView; onClick passes every tag to it, including tags with no matching
     * event.
     */
    IOnSortCallback mOnSortCallback;

    @Override
    public void onClick(View v) {
        dismiss();
        // getSafeString turns the row tag into the key; a tag outside the six cases logs nothing
        // but is still saved and reported.
        String tag = Utility.getSafeString(v.getTag());
        switch (tag){
            case "lastModified desc":
                FirebaseUtils.logEvent("DOCS_SORT_TIME_NEW");
                break;
            case "lastModified asc":
                FirebaseUtils.logEvent("DOCS_SORT_TIME_OLD");
                break;
            case "fileName desc":
                FirebaseUtils.logEvent("DOCS_SORT_NAME_Z");
                break;
            case "fileName asc":
                FirebaseUtils.logEvent("DOCS_SORT_NAME_A");
                break;
            case "length asc":
                FirebaseUtils.logEvent("DOCS_SORT_SIZE_SMALL");
                break;
            case "length desc":
                FirebaseUtils.logEvent("DOCS_SORT_SIZE_BIG");
                break;
            default:
        }
        SpUtils.saveSortType(tag);
        mOnSortCallback.onSort(tag);
    }

    public void showDialogView(IOnSortCallback callback) {
        super.showDialogView();
        mOnSortCallback = callback;
        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        // The container is 70% of the screen width, e.g. 756 px on a 1080 px wide screen.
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

        String sortType = SpUtils.getSortType();
        // The saved key is matched against row tags; the child at index 2 of the matching row is
        // cast to ImageView and gets the check icon.
        LinearLayout selectView = mView.findViewWithTag(sortType);
        if (null != selectView){
            ImageView iv_checked = (ImageView) selectView.getChildAt(2);
            iv_checked.setImageResource(R.mipmap.ic_sort_checked);
        }
    }
}
