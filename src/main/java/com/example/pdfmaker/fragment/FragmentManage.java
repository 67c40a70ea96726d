/*
 * Static constants for page indexes, switch indexes and slide or animation modes, plus a shared
 * viewMap of BaseFragment instances keyed by the index as a string. getView evicts a cached
 * fragment whose activity is finishing and, when autoCache is set and nothing is cached, stores
 * the key with a null value. Every path returns null.
 */
package com.example.pdfmaker.fragment;

import com.example.pdfmaker.common.LRUCache;

public class FragmentManage {
	//索引 列表
	public static final int INDEX_PDF_LIST = 0;

	public static final int SWITCHINDEX_0 = 0;
	public static final int SWITCHINDEX_1 = 1;
	public static final int SWITCHINDEX_2 = 2;
	
	//滑动方向 左
	public static final int DERECTION_LEFT = 0;	
	//滑动方向 右
	public static final int DERECTION_RIGHT = 1;
	//滑动方向 fade / scale / 没有
	public static final int FADE = 2;
	public static final int SCALE = 3;
	public static final int DERECTION_NO = 4;
	
	public static LRUCache<String,BaseFragment> viewMap = new LRUCache<String,BaseFragment>(5);

	public static void clearModelViewMap(){
	}
	

	public static void clearViewMap(){
		viewMap.clear();
	}
	
	public static BaseFragment getView(int index , boolean autoCache) {
		BaseFragment view=viewMap.get(""+index);

		// Example: index 3 looks up "3"; if that fragment's activity is finishing, the entry is
		// removed so it is not handed out again.
		if(view!=null && view.getActivity() != null && view.getActivity().isFinishing() ){
			viewMap.remove(""+index);
			view = null;
		}
		
		int key = index/10;
		
		if(view==null){
			if(autoCache){
				try{
					viewMap.put(""+index, null);
				}catch(Exception e){
					e.printStackTrace();
				}catch(OutOfMemoryError e){
					e.printStackTrace();
					// On OutOfMemoryError the whole cache is dropped and a collection is requested
					// before the method returns.
					clearViewMap();
					System.gc();
				}
			}
		}
		return null;
	}
	
}
