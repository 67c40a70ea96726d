/*
 * Shows the main tab screen with tab index 2 selected after every resume.
 */
package com.example.pdfmaker.activity;

public class NewTabMainToToolsActivity extends NewTabMainActivity {
    @Override
    protected void onResume() {
        super.onResume();
        setSelectIndex(2);
    }
}
