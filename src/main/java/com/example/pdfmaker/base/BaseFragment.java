/*
 * Base fragment that gives subclasses a context, a progress dialog helper and a fixed setup order:
 * setView inflates the root in onCreateView, then onViewCreated calls initControl followed by
 * initData. Subclasses annotated with BindEventBus are registered with the default EventBus while
 * their view exists. isOnShow is true only between onResume and onPause.
 */
package com.example.pdfmaker.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.pdfmaker.utils.BindEventBus;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends Fragment {
    public Context mCtx;

    protected ProgressDlg mProgressDlg;
    protected View view;
    protected boolean isOnShow = false;

    public abstract String getTitle();

    public abstract void initControl(View view);

    public abstract void initData(View view);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mCtx is the host activity; ProgressDlg later casts its context to Activity when showing
        // or dismissing.
        mCtx = getActivity();
        mProgressDlg = new ProgressDlg(mCtx);
        // Registration depends on the concrete subclass carrying BindEventBus. onDestroyView
        // unregisters, and onCreateView registers again when the view is rebuilt.
        if (getClass().isAnnotationPresent(BindEventBus.class)) {
            EventBus.getDefault().register(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = setView(inflater);
        // The isRegistered check skips a second register when onCreate has already registered for
        // the first view, since EventBus throws on a duplicate registration.
        if (getClass().isAnnotationPresent(BindEventBus.class)
                && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (getClass().isAnnotationPresent(BindEventBus.class)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        isOnShow = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isOnShow = true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    }

    public abstract View setView(LayoutInflater inflater);

    public void onSelected() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initControl runs before initData, so views looked up there are ready when data is loaded
        // into them.
        initControl(view);
        initData(view);
    }
}
