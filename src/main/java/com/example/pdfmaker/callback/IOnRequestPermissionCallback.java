/*
 * Single-method callback invoked on permission success, with no arguments passed.
 */
package com.example.pdfmaker.callback;

public interface IOnRequestPermissionCallback {
    void onPermissionSuccess();
}
