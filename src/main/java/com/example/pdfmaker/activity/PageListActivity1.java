package com.example.pdfmaker.activity;

/**
 * The page list as the entry for a PDF shared to the app (PDF to images); BaseActivity tells the entries apart by class.
 */
public class PageListActivity1 extends PageListActivity {
}
