package com.example.pdfmaker.activity;

/**
 * The page list as the entry for images shared to the app (image to PDF); BaseActivity tells the entries apart by class.
 */
public class PageListActivity2 extends PageListActivity {
}
