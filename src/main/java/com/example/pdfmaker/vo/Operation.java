package com.example.pdfmaker.vo;

import android.os.Bundle;

/**
 * One entry of BaseActivity's back stack: the code of the screen left and the arguments it had.
 */
public class Operation {
    private int code;
    private Bundle bundle;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
