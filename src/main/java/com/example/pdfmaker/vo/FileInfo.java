/*
 * Pairs a File with a checked flag and an int index.
 */
package com.example.pdfmaker.vo;

import java.io.File;
import java.io.Serializable;

public class FileInfo implements Serializable {

    public File file;
    public boolean isChecked;
    public int index;

}
