/*
 * Placeholder page for the base.BaseFragment contract, with a null title, no-op hooks and a bare
 * View built from the inherited mCtx.
 */
package com.example.pdfmaker.fragment;

import android.view.LayoutInflater;
import android.view.View;

public class FragmentEmpty extends com.example.pdfmaker.base.BaseFragment {
	
	
	@Override
	public void initData(View v) {
		
	}
	
	@Override
	public void initControl(View v) {
		
	}

	@Override
	public String getTitle() {
		return null;
	}
	
	@Override
	public View setView(LayoutInflater inflater) {
		return new View(mCtx);
	}
}
