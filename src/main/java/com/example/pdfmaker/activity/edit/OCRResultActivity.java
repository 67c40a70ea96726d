/*
 * Shows the text passed in the "text" extra in an editable field and copies it to the clipboard
 * when the button is tapped. onBaseCreate reads the extra, and initControl fills the field from
 * it.
 */
package com.example.pdfmaker.activity.edit;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_ocr_result)
public class OCRResultActivity extends BaseFragmentActivity {

    @ViewInject(R.id.btn_copy)
    Button btn_copy;
    @ViewInject(R.id.et_content)
    EditText et_content;

    /**
     * The copy button copies this stored text, not later edits made in the field.
     */
    String mszText = "";

    private void copy(String content) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, content));
        Toast.makeText(this, "Copy Successful!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the screen with the given text in the "text" extra.
     */
    public static void navThis(Context context, String szContent) {
        Intent it = new Intent(context, OCRResultActivity.class);
        it.putExtra("text", szContent);
        context.startActivity(it);
    }

    @Override
    public void initControl() {
        et_content.setText(mszText);
        btn_copy.setOnClickListener(view -> {
            copy(mszText);
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void onBaseCreate() {
        // Null if the extra is absent.
        mszText = mIntent.getStringExtra("text");
    }
}
