/*
 * Holds three string constants tagged maker, reader and scanner types.
 */
package com.example.pdfmaker.common;

public interface Constants {
    String TYPE_MAKER = "altascanner";
    String TYPE_READER = "reader";
    String TYPE_SCANNER = "scanner";
}
