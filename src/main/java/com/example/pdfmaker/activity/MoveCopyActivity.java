/*
 * Lets the user browse folders and copy or move a list of PdfFile records into the chosen one.
 * onBaseCreate reads the pending list and the operation type from the intent. initData loads the
 * folders under the open folder mPdfFile (null means the root) into mArrayDatas, which DocAdapter
 * displays, and tapping a folder row sets mPdfFile and reloads. The confirm button runs
 * thread_copy or thread_move in the progress dialog's background callback; both then return
 * RESULT_OK with the chosen folder and finish. Most taps also log an analytics event whose name is
 * picked from nType and bIsFolder.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FileUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DialogNewFolder;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_move_copy)
public class MoveCopyActivity extends BaseFragmentActivity {

	/**
	 * Values of the "type" extra; nType is compared against them to choose the button label, the
	 * event names and the confirm action.
	 */
	public static final int OPERATOR_TYPE_COPY_1 = 1;
	public static final int OPERATOR_TYPE_MOVE_2 = 2;

	int						MOVE_FOLDER		= 3;
	int						COPY_FOLDER		= 4;

	@ViewInject(R.id.tv_title)
	TextView				tv_title;
	@ViewInject(R.id.img_new_folder)
	ImageView				img_new_folder;

	@ViewInject(R.id.pdfRecyclerView)
	private RecyclerView	pdfRecyclerView;
	DocAdapter				mAdapterDoc;
	/**
	 * Folder currently open as the destination; null means the root, and it is handed back to the
	 * caller as the "pdfFile" result extra.
	 */
	PdfFile					mPdfFile;

	/**
	 * Backing list shared with mAdapterDoc; thread_query clears and refills it and the new-folder
	 * callback inserts into it, each followed by notifyDataSetChanged.
	 */
	ArrayList<PdfFile>		mArrayDatas			= new ArrayList<PdfFile>();
	/**
	 * Items to copy or move, read from the intent in onBaseCreate; stays null if the extra is
	 * absent, which initData checks before setting the button label.
	 */
	ArrayList<PdfFile>		mArrayWaitCopyDatas	= null;

	@ViewInject(R.id.tv_cancel)
	TextView				tv_cancel;
	@ViewInject(R.id.tv_copy)
	TextView				tv_copy;
	@ViewInject(R.id.tv_subtitle)
	TextView				tv_subtitle;

	@ViewInject(R.id.ll_no_folder)
	LinearLayout			ll_no_folder;

	/**
	 * ctx must be an Activity because of the cast below; the caller gets the result in
	 * onActivityResult under ConstValue.RQ_MOVE_COPY. The list travels as a Serializable extra,
	 * matching getSerializableExtra in onBaseCreate.
	 */
	public static void navThis(Context ctx, int type, ArrayList<PdfFile> arrayPdfFiles) {
		Intent it = new Intent(ctx, MoveCopyActivity.class);
		it.putExtra("type", type);
		it.putExtra("arrayPdfFiles", arrayPdfFiles);
		((Activity) ctx).startActivityForResult(it, ConstValue.RQ_MOVE_COPY);
	}

	@Override
	public void onBackClick(View view) {
		// super runs first, then the back event is logged; a type of 0 logs nothing.
		super.onBackClick(view);
		if (nType == OPERATOR_TYPE_MOVE_2) {
			if (bIsFolder) {
				FirebaseUtils.logEvent("MOVEFOLDER_BACK_TAP");
			} else {
				FirebaseUtils.logEvent("MOVEFILE_BACK_TAP");
			}
		} else if (nType == OPERATOR_TYPE_COPY_1) {
			if (bIsFolder) {
				FirebaseUtils.logEvent("COPYFOLDER_BACK_TAP");
			} else {
				FirebaseUtils.logEvent("COPYFILE_BACK_TAP");
			}
		}
	}

	@Override
	public void onBaseCreate() {
		mArrayWaitCopyDatas = (ArrayList<PdfFile>) mIntent.getSerializableExtra("arrayPdfFiles");
		// Defaults to 0 when the extra is missing, which matches neither constant, so the confirm
		// button then neither copies nor moves.
		nType = mIntent.getIntExtra("type", 0);
	}

	/**
	 * 保存PDF文件及其图片记录
	 * 
	 * @param pdfFile
	 * @param arrayFiles
	 */
	private void savePdfFile(PdfFile pdfFile, ArrayList<ImageFile> arrayFiles) {
		pdfFile.filePath = "";
		pdfFile.lastModified = new Date().getTime();
		pdfFile.length = 0L;
		pdfFile.checked = 1;
		pdfFile.pageNum = arrayFiles.size();
		int i = 0;
		for (ImageFile mImageFile : arrayFiles) {
			mImageFile.pdfId = pdfFile.id;
			if (mImageFile.isAddMark())
				continue;
			mImageFile.imagePath = mImageFile.getViewImagePath(); // 覆盖原图
			if (!Utility.isNullOrEmpty(mImageFile.szOriginImagePath))
				mImageFile.imageTmpPath = mImageFile.szOriginImagePath;
			if (mImageFile.cropRealPoints != null) {
				String strPoints = "";
				for (int j = 0; j < mImageFile.cropRealPoints.length; j++) {
					strPoints += mImageFile.cropRealPoints[j] + ",";
				}
				mImageFile.imageFilterPath = strPoints.substring(0, strPoints.length() - 1);
			}

			mImageFile.cropRealPoints = null;
			mImageFile.sort = i;
			pdfFile.length += FileUtils.getFileLength(mImageFile.imagePath);
			DBService.getInstance().saveOrUpdate(mImageFile);
			i++;
		}

		pdfFile.thumbPath = arrayFiles.get(0).getViewImagePath();
		DBService.getInstance().saveOrUpdate(pdfFile);
	}

	// 操作类型：复制或移动
	int		nType		= 0;

	// 是否为文件夹操作
	boolean	bIsFolder	= false;

	// 图片复制
	private void thread_copy() {
		mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... params) {
				// Each pending record is reused as the copy: its id is replaced with a new GUID so
				// it is saved under a new id, while the old id, kept in pdfId, is still used to
				// load the source images.
				for (PdfFile pdfFile : mArrayWaitCopyDatas) {
					String pdfId = pdfFile.id;
					pdfFile.id = Utility.getGUID();

					// An empty pid places the copy at the root level.
					pdfFile.pid = mPdfFile != null ? mPdfFile.id : "";

					// The copy gets a fresh default name and timestamp rather than the source's
					// name.
					pdfFile.fileName = PdfFile.getDefaultFileName();
					pdfFile.lastModified = new java.util.Date().getTime();
					List<ImageFile> arrayFiles = DBService.getInstance().getImageFileLists(pdfId);
					for (ImageFile imageFile : arrayFiles) {
						// Cleared along with the per-image filter and crop state, so the saved
						// copy does not reuse the source row's id; an existing temp image is
						// copied below.
						imageFile.id = 0;
						imageFile.pdfId = pdfFile.id;
						imageFile.filterType = -1;
						imageFile.imageFilterPath = "";
						// Must be read before the field is blanked on the next line, because the
						// temp image copy further down needs the source path.
						String strTmpPath = imageFile.imageTmpPath;
						imageFile.imageTmpPath = "";
						imageFile.cropRealPoints = null;

						// 复制图片
						String strPath = com.blankj.utilcode.util.FileUtils.getDirName(imageFile.imagePath);
						strPath += File.separator + Utility.getStrDateByCurrentDate() + "."
								+ com.blankj.utilcode.util.FileUtils.getFileExtension(imageFile.imagePath);
						com.blankj.utilcode.util.FileUtils.copy(imageFile.imagePath, strPath);
						imageFile.imagePath = strPath;

						// 复制ResultImage
						if (com.blankj.utilcode.util.FileUtils.isFileExists(imageFile.imageResultPath)) {
							strPath = com.blankj.utilcode.util.FileUtils.getDirName(imageFile.imageResultPath);
							strPath += File.separator + Utility.getStrDateByCurrentDate() + "."
									+ com.blankj.utilcode.util.FileUtils.getFileExtension(imageFile.imageResultPath);
							com.blankj.utilcode.util.FileUtils.copy(imageFile.imageResultPath, strPath);
							imageFile.imageResultPath = strPath;
						}

						if (com.blankj.utilcode.util.FileUtils.isFileExists(strTmpPath)) {
							strPath = com.blankj.utilcode.util.FileUtils.getDirName(strTmpPath);
							strPath += File.separator + Utility.getStrDateByCurrentDate() + "."
									+ com.blankj.utilcode.util.FileUtils.getFileExtension(strTmpPath);
							com.blankj.utilcode.util.FileUtils.copy(strTmpPath, strPath);
							imageFile.imageTmpPath = strPath;
						}
						DBService.getInstance().saveOrUpdate(imageFile);
					}

					// With no images the copy keeps its existing thumbPath.
					if (arrayFiles.size() > 0)
						pdfFile.thumbPath = arrayFiles.get(0).getViewImagePath();
					DBService.getInstance().saveOrUpdate(pdfFile);
				}
				return null;
			}

			@Override
			public void onMainExecute(Object result) {
				// 直接返回
				Intent intent = new Intent();
				// mPdfFile is null when the copy went to the root, so the caller then receives a
				// null "pdfFile" extra.
				intent.putExtra("pdfFile", mPdfFile);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	// 移动文件
	private void thread_move() {
		mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... params) {
				String strNewPid = "";
				if (mPdfFile != null) {
					strNewPid = mPdfFile.id;
				}

				// 修改
				for (PdfFile pdfFile : mArrayWaitCopyDatas) {
					// Moving only rewrites the pid and lastModified columns of each record by id;
					// no image files are touched and the ids stay the same.
					DBService.getInstance().updateField("pid", strNewPid, pdfFile.id);
					DBService.getInstance().updatePdfIntgerField("lastModified", new Date().getTime(), pdfFile.id);
				}
				return null;
			}

			@Override
			public void onMainExecute(Object result) {
				// 直接返回
				Intent intent = new Intent();
				intent.putExtra("pdfFile", mPdfFile);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void initControl() {
		if (nType == OPERATOR_TYPE_MOVE_2) {
			if (bIsFolder) {
				FirebaseUtils.logEvent("MOVEFOLDER_DISPLAY");
			} else {
				FirebaseUtils.logEvent("MOVEFILE_DISPLAY");
			}
		} else if (nType == OPERATOR_TYPE_COPY_1) {
			if (bIsFolder) {
				FirebaseUtils.logEvent("COPYFOLDER_DISPLAY");
			} else {
				FirebaseUtils.logEvent("COPYFILE_DISPLAY");
			}
		}

		// Starts on the root title; it is replaced with a folder's name when that folder is
		// opened.
		tv_title.setText(R.string.all_doc);

		pdfRecyclerView.setHasFixedSize(false);
		pdfRecyclerView.setLayoutManager(new LinearLayoutManager(mCtx));
		mAdapterDoc = new DocAdapter(mCtx, mArrayDatas, "moveCopy", new DocAdapter.IOnItemClickedCallback() {

			@Override
			public void onItemClicked(PdfFile pPdfFile) {
				if ("folder".equals(pPdfFile.type)) {
					// checked == 9 is set by thread_query in move mode on rows matching a pending
					// item or its current parent, so tapping those rows does nothing and they
					// cannot be opened as the destination.
					if (pPdfFile.checked == 9)
						return;
					// mPdfFile must be set before thread_query, because the query reads it as the
					// parent id.
					mPdfFile = pPdfFile;
					tv_title.setText(pPdfFile.fileName);
					thread_query();
				}
			}

			@Override
			public void onDelete(PdfFile pPdfFile) {

			}
		});

		pdfRecyclerView.setAdapter(mAdapterDoc);
		// 新建文件夹
		img_new_folder.setOnClickListener(v -> {
			if (nType == OPERATOR_TYPE_MOVE_2) {
				if (bIsFolder) {
					FirebaseUtils.logEvent("MOVEFOLDER_ADDFOLDER_TAP");
				} else {
					FirebaseUtils.logEvent("MOVEFILE_ADDFOLDER_TAP");
				}
			} else if (nType == OPERATOR_TYPE_COPY_1) {
				if (bIsFolder) {
					FirebaseUtils.logEvent("COPYFOLDER_ADDFOLDER_TAP");
				} else {
					FirebaseUtils.logEvent("COPYFILE_ADDFOLDER_TAP");
				}
			}
			ViewUtils.showNewFolder(mCtx, new DialogNewFolder.IOnNewFolderCallback() {

				@Override
				public void onNewFolder(String fileName) {
					if (nType == OPERATOR_TYPE_MOVE_2) {
						if (bIsFolder) {
							FirebaseUtils.logEvent("MOVEFOLDER_ADDFOLDER_OK");
						} else {
							FirebaseUtils.logEvent("MOVEFILE_ADDFOLDER_OK");
						}
					} else if (nType == OPERATOR_TYPE_COPY_1) {
						if (bIsFolder) {
							FirebaseUtils.logEvent("COPYFOLDER_ADDFOLDER_OK");
						} else {
							FirebaseUtils.logEvent("COPYFILE_ADDFOLDER_OK");
						}
					}
					// New empty folder record whose creation and modification times are the same
					// instant.
					PdfFile mAddPdfFile = new PdfFile();
					mAddPdfFile.id = Utility.getGUID();
					mAddPdfFile.fileName = fileName;
					mAddPdfFile.createTime = new Date().getTime();
					mAddPdfFile.lastModified = mAddPdfFile.createTime;
					mAddPdfFile.length = 0L;
					mAddPdfFile.fileCount = 0;

					// pid is set only when a folder is open; at the root it is left as
					// constructed.
					if (mPdfFile != null) {
						mAddPdfFile.pid = mPdfFile.id;
					}
					mAddPdfFile.type = "folder";
					DBService.getInstance().saveOrUpdate(mAddPdfFile);

					// Inserted at the top of the local list without a new query, so it appears at
					// once and can be opened as the destination.
					mArrayDatas.add(0, mAddPdfFile); // 插入到上面
					mAdapterDoc.notifyDataSetChanged();
				}
			});
		});

		tv_cancel.setOnClickListener(v -> {
			if (nType == OPERATOR_TYPE_MOVE_2) {
				if (bIsFolder) {
					FirebaseUtils.logEvent("MOVEFOLDER_CANCEL_TAP");
				} else {
					FirebaseUtils.logEvent("MOVEFILE_CANCEL_TAP");
				}
			} else if (nType == OPERATOR_TYPE_COPY_1) {
				if (bIsFolder) {
					FirebaseUtils.logEvent("COPYFOLDER_CANCEL_TAP");
				} else {
					FirebaseUtils.logEvent("COPYFILE_CANCEL_TAP");
				}
			}
			// Cancel finishes without setting a result.
			finish();
		});
		// 复制到当前目录下
		tv_copy.setOnClickListener(v -> {
			if (nType == OPERATOR_TYPE_MOVE_2) {
				if (bIsFolder) {
					FirebaseUtils.logEvent("MOVEFOLDER_MOVE_TAP");
				} else {
					FirebaseUtils.logEvent("MOVEFILE_MOVE_TAP");
				}

			} else if (nType == OPERATOR_TYPE_COPY_1) {
				if (bIsFolder) {
					FirebaseUtils.logEvent("COPYFOLDER_COPY_TAP");
				} else {
					FirebaseUtils.logEvent("COPYFILE_MOVE_TAP");
				}

			}
			// Same nType split as the label in initData: type 1 copies, type 2 moves.
			if (nType == OPERATOR_TYPE_COPY_1) {
				thread_copy(); // 复制图片，复制PDF文件内容
			} else if (nType == OPERATOR_TYPE_MOVE_2) {
				thread_move(); // 移动文件到当前目录
			}
		});
	}

	@Override
	public void initData() {
		// thread_query works asynchronously; the label below is set without waiting for it.
		// Example: moving 3 items shows the move string followed by "(3)".
		thread_query();
		if (mArrayWaitCopyDatas != null) {
			if(nType == OPERATOR_TYPE_MOVE_2) {
				tv_copy.setText(String.format("%s(%d)", getString(R.string.move), mArrayWaitCopyDatas.size()));
			}else {
				tv_copy.setText(String.format("%s(%d)", getString(R.string.copy), mArrayWaitCopyDatas.size()));
			}
		}

	}

	private void thread_query() {
		// Returns without loading when the progress dialog is not yet available, leaving the list
		// empty.
		if (mProgressDlg == null)
			return;
		mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... params) {
				String pid = ""; // 所有目录下的目录
				if (mPdfFile != null) {
					pid = mPdfFile.id;
				}

				// Only folders are listed, those whose parent is pid; with the empty pid that is
				// the root level.
				List<PdfFile> results = DBService.getInstance().searchPdfFolder("", pid);
				return results;
			}

			@Override
			public void onMainExecute(Object result) {
				// Replaces the whole list each time, so opening a folder shows only its children.
				if (result instanceof List) {
					mArrayDatas.clear();
					List<PdfFile> array = (List<PdfFile>) result;
					mArrayDatas.addAll(array);

					// 两个都屏蔽
					if (nType == OPERATOR_TYPE_MOVE_2 && mArrayWaitCopyDatas != null && mArrayWaitCopyDatas.size() > 0) {
						// Every pending item is checked. The folder being moved and its current
						// parent both match, but the inner loop stops at the first match, so at
						// most one row per pending item gets checked = 9. The loop variable shadows
						// the field mPdfFile, and the open folder is not changed here.
						for (PdfFile pdfFile : mArrayWaitCopyDatas) {
							for (PdfFile mPdfFile : mArrayDatas) {
								if (mPdfFile.id.equals(pdfFile.pid) || mPdfFile.id.equals(pdfFile.id))// 如果自己
								{
									mPdfFile.checked = 9;
									break;
								}
							}
						}
					}

					mAdapterDoc.notifyDataSetChanged();
					// INVISIBLE hides the empty-state view but keeps its layout space.
					if (mArrayDatas.size() == 0) {
						ll_no_folder.setVisibility(View.VISIBLE);
					} else {
						ll_no_folder.setVisibility(View.INVISIBLE);
					}
				}
			}
		}, false);
	}
}
