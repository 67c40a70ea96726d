/*
 * Base fragment that builds its view through xUtils injection and calls initView once the view
 * exists. It also keeps a Bundle holder and offers string helpers over the private "pdfmaker"
 * SharedPreferences file. The preference helpers need an attached activity: when getActivity() is
 * null, the getter returns null and the setter and remover do nothing.
 */
package com.example.pdfmaker.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.xutils.x;

public class BaseFragment extends Fragment {
	/**
	 * Plain field filled by setMyArgs; unlike Fragment arguments, nothing in this class saves it
	 * across fragment recreation.
	 */
	protected Bundle myArgs;
	protected View mView;
	
	/**
	 * 获取出入的数据
	 * @return
	 */
	public Bundle getMyArgs() {
		return myArgs;
	}

	public String getSharedPreferences(String key){
		// Returns null both when detached and when the key is absent.
		if(getActivity()!=null)
			return getActivity().getSharedPreferences("pdfmaker", Activity.MODE_PRIVATE).getString(key, null);
		else
			return null;
	}

	public void initView(){}

	public void initData(){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// xUtils reads the subclass's @ContentView layout and fills its @ViewInject fields, so the
		// returned view comes from those annotations.
		return x.view().inject(this, inflater, container);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initView runs after injection, so annotated fields are already set; initData is not
		// called from this class.
		initView();
	}

	public void removeSharedPreferences(String key){
		if(getActivity()!=null){
			SharedPreferences preferences = getActivity().getSharedPreferences("pdfmaker", Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();
			edit.remove(key);
			// commit writes synchronously, so the change is stored before this method returns.
			edit.commit();
		}
	}
	
	/**
	 * 携带入参
	 * @param myArgs
	 */
	public void setMyArgs(Bundle myArgs) {
		this.myArgs = myArgs;
	}

	public void setSharedPreferences(String key,String content){
		if(getActivity()!=null){
			SharedPreferences preferences = getActivity().getSharedPreferences("pdfmaker", Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString(key, content);
			edit.commit();
		}
	}
}
