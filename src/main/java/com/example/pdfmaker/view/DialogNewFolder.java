/*
 * Asks for a new folder name and hands the chosen name to the callback after dismissing. An empty
 * field falls back to a generated default, which is also shown as the hint. A typed name that
 * DBService reports as existing shows an error toast and keeps the dialog open.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DialogNewFolder extends BaseDialogView {
    public DialogNewFolder(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_new_folder,null);
    }

    /**
     * Builds the localized new-folder label, an underscore and today's date as MM_dd_yyyy. If that
     * is taken, it tries suffixes (1), (2) and so on up to MAX_FILE_FOLDER_NUM minus one and stops
     * at the first free one. For example, with the base name and (1) both taken, the result ends
     * in (2). If none is free, the last candidate tried is returned.
     */
    private String getFolderName(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM_dd_yyyy");
        String szFloderName = mCtx.getResources().getString(R.string.new_folder) +"_"+ simpleDateFormat.format(new Date());
        if(DBService.getInstance().queryExistFileName(szFloderName,true)){
            for(int i =1; i<ConstValue.MAX_FILE_FOLDER_NUM; i++){
                szFloderName = mCtx.getResources().getString(R.string.new_folder) +"_"+ simpleDateFormat.format(new Date())+"("+i+")";
                if(!DBService.getInstance().queryExistFileName(szFloderName,true)){
                    break;
                }
            }
        }
        return szFloderName;
    }
    public interface IOnNewFolderCallback{
        public abstract void onNewFolder(String szFolderName);
    }

    public void showDialogView(IOnNewFolderCallback callback) {
        super.showDialogView();
        LinearLayout ll_container = mView.findViewById(R.id.ll_container);
        ll_container.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels*0.7f);

        TextView tv_cancel = mView.findViewById(R.id.tv_cancel);
        TextView tv_confirm = mView.findViewById(R.id.tv_confirm);
        EditText et_folder_name = mView.findViewById(R.id.et_folder_name);
        // The hint is computed once at showing; confirming with an empty field computes it again,
        // which can differ if folders changed meanwhile.
        et_folder_name.setHint(getFolderName());

        ImageView img_clear = mView.findViewById(R.id.img_clear);
        img_clear.setOnClickListener(v -> {
            et_folder_name.setText("");
        });

        tv_cancel.setOnClickListener(v -> {
            dismiss();
        });

        tv_confirm.setOnClickListener(v -> {
            String szFolderName = et_folder_name.getText().toString();
            // Only typed names are checked here; the generated default was already checked inside
            // getFolderName.
            if(!Utility.isNullOrEmpty(szFolderName)){
                //判断该文件夹是否存在 如果存在提示出来
                if(DBService.getInstance().queryExistFileName(szFolderName,true)){
                    Utility.toastMakeError(mCtx,mCtx.getResources().getString(R.string.folder_name_exist));
                    return;
                }
            }else{
                szFolderName = getFolderName();
            }
            dismiss();
            callback.onNewFolder(szFolderName);
        });
    }
}
