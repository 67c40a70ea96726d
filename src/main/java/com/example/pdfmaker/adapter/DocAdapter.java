/*
 * Binds a list of PdfFile records to RecyclerView rows and picks one of three layouts from each
 * record's type: folder, "mydevice" entry, or document. Each row is then set up according to
 * mszFrom, the screen-context string given at construction. The integer checked field on every
 * PdfFile drives the selection and edit controls, and isCheckedModel scans it across the whole
 * list to decide whether selection mode is active. A row tap goes from ViewHolder.onClick, through
 * an optional folder-lock password dialog, to onPdfItemClicked. That method either toggles
 * selection or loads the record's page images from DBService and opens a tool activity. Deletions
 * and folder taps go back through IOnItemClickedCallback, "doc" selection changes go to
 * mFragmentDoc, and onMove reorders the shared list in place for drag sorting.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.activity.tools.AntiWatermarkActivity;
import com.example.pdfmaker.activity.tools.ImageFileAdjustmentActivity;
import com.example.pdfmaker.activity.tools.PdfExtractSelectedActivity;
import com.example.pdfmaker.activity.tools.PdfFileListActivity;
import com.example.pdfmaker.activity.tools.PdfLongImageViewerActivity;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.fragment.FragmentDoc;
import com.example.pdfmaker.recyclehelper.MyItemTouchCallback;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.PopupFolderMoreMenu;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.extend.FlowLayout;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.example.pdfmaker.vo.TagModel;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DocAdapter extends RecyclerView.Adapter<DocAdapter.ViewHolder> implements MyItemTouchCallback.ItemTouchAdapter {
    private static final String TAG = PdfListAdapter.class.getName();
    /**
     * Held by reference from the constructor, so folder deletion and onMove change the caller's
     * list directly. getPdfFileList casts it to ArrayList, so callers are expected to pass an
     * ArrayList.
     */
    public List<PdfFile> pdfFileList; // 数据集
    private Context mContext;
    private FileService fileService;
    /**
     * Screen-context string such as "doc", "subFolder", "docSort", "moveCopy", "pdfMerge" or
     * "pdfPassword". It decides which row controls are shown and what a tap does.
     */
    private String mszFrom;
    /**
     * Tags loaded once in the constructor and replaced only by reloadTag. addTag matches each
     * file's tagIds against this list.
     */
    private List<TagModel> mArrayTagModels = null;
    /**
     * Set from outside. In "doc" mode, checkbox toggles and long presses are reported to it; while
     * it is null they are not reported.
     */
    public FragmentDoc mFragmentDoc = null;
    private IOnItemClickedCallback mOnItemClickedCallback;
    /**
     * Lets the caller force selection mode even when no item has checked == 2; see isCheckedModel.
     */
    private boolean mIsSelectMode = false;

    /**
     * 条目点击的时候调用
     */
    public interface IOnItemClickedCallback {
        /**
         * Receives folder taps, "subFolder" checkbox taps and "pdfMerge" selection toggles.
         */
        void onItemClicked(PdfFile file);
        /**
         * Receives the remove-icon tap and folders deleted from the folder more-menu, after the
         * adapter has already removed them.
         */
        void onDelete(PdfFile file);
    }

    /**
     * The callback may be null, and every call site checks it first. The tag list is read from
     * DBService here, on the calling thread.
     */
    public DocAdapter(Context context, List<PdfFile> data, String szFrom, IOnItemClickedCallback onItemClickedCallback) {
        pdfFileList = data;
        mContext = context;
        fileService = new FileService();
        mszFrom = szFrom;
        mOnItemClickedCallback = onItemClickedCallback;

        mArrayTagModels = DBService.getInstance().getAllTags();
    }

    /**
     * Without a callback, folder taps and removals only change local state.
     */
    public DocAdapter(Context context, List<PdfFile> data, String szFrom) {
        this(context, data, szFrom, null);
    }

    @Override // 当创建ViewHolder的时候调用这个方法
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // View types come from getItemViewType: 0 is a folder, 1 is the "mydevice" entry, and
        // anything else uses the document layout. Layouts lack some views, which is why ViewHolder
        // fields are null-checked in places.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_list_folder, parent, false);
        }
        else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_device, parent, false);
        }
        else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_list, parent, false);
        }
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    /**
     * 每个条目被填充数据的时候调用的，滑动的时候需要注意
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PdfFile file = pdfFileList.get(position);

        // "mydevice" rows get no binding; their only action is the file-manager click wired in the
        // ViewHolder constructor.
        if ("mydevice".equals(file.type)) {
            return;
        }

        // The bound PdfFile is stored as a view tag so the listeners, created once per holder,
        // read the current item after the holder is recycled.
        holder.img_share.setTag(file);
        holder.img_checked.setTag(file);
        // checked values: 0 or less hides the checkbox; 1 shows it unselected; 2 shows it selected
        // with a highlighted background; 3 shows the remove button; 4 shows the drag handle. Any
        // other positive value keeps the checkbox visible with whatever image it had.
        if (file.checked > 0) {
            holder.img_checked.setVisibility(View.VISIBLE);
            if (file.checked == 1) {
                holder.img_checked.setImageResource(R.mipmap.ic_circle_uncheck);
                holder.sl_container.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            else if (file.checked == 2) {
                holder.img_checked.setImageResource(R.mipmap.ic_circle_checked);
                holder.sl_container.setBackgroundColor(Color.parseColor("#EAF2FD"));
            }
            else if (file.checked == 3) {
                holder.img_checked.setVisibility(View.GONE);
                holder.img_drag.setVisibility(View.GONE);
                if (holder.img_remove != null) {
                    holder.img_remove.setVisibility(View.VISIBLE);
                }
            }
            else if (file.checked == 4) {
                if (holder.img_drag != null) {
                    holder.img_drag.setImageResource(R.mipmap.ic_sort_black);
                    holder.img_drag.setVisibility(View.VISIBLE);
                }
                holder.img_checked.setVisibility(View.GONE);
                if (holder.img_remove != null) {
                    holder.img_remove.setVisibility(View.GONE);
                }
            }
        } else {
            if (holder.img_checked != null) {
                holder.img_checked.setVisibility(View.INVISIBLE);
            }
        }

        holder.fileNameView.setText(file.fileName);
        holder.fileNameView.setTag(file);

        // For folders, pageNum is reused as the folder's item count, taken from DBService and
        // cached on the object. A count of 0 is stored as -1 so that later binds skip the query.
        // An empty folder goes 0, then a query returning 0, then -1, and its count is later hidden
        // because the visibility test needs pageNum > 0.
        if ("folder".equals(file.type)) {
            if (file.pageNum == 0) {
                file.pageNum  = DBService.getInstance().getPdfFolderCount(file.id);
            }

            if (file.pageNum == 0) {
                file.pageNum = -1;
            }
        }
        holder.pageNumView.setText("" + file.pageNum);

        if (holder.img_remove != null) {
            holder.img_remove.setTag(file);
        }

        if (holder.img_pin != null) {
            // A negative sort value marks the item as pinned.
            if (file.sort < 0) {
                holder.img_pin.setVisibility(View.VISIBLE);
            } else {
                holder.img_pin.setVisibility(View.INVISIBLE);
            }
        }

        if (!"folder".equals(file.type)) {
            String szDate = "";
            // A null or non-positive timestamp, or a formatting exception, leaves the date text
            // empty.
            if (file.lastModified != null && file.lastModified > 0) {
                try {
                    szDate = StringUtil.DateFormat("MM/dd/yyyy HH:mm", file.lastModified);// "MM/dd/yyyy HH:mm"
                }
                catch (Exception ee) {

                }
            }
            holder.lastModifiedView.setText(szDate);
            // Memory and disk caching are off, so a file rewritten at the same path is decoded
            // again; the image is loaded at 200x200.
            if (file.thumbPath != null) {
                Glide.with(mContext)
                        .load(new File(file.thumbPath))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .override(200, 200)
                        .centerCrop()
                        .into(holder.thumbView);
            } else {
                // Without a stored thumbnail, the first page image from the database is used. If
                // the file has no pages, nothing is loaded into thumbView here.
                List<ImageFile> arrayResult = DBService.getInstance().getImageFileLists(file.id);
                if (arrayResult != null && arrayResult.size() > 0) {
                    ImageFile imageF = arrayResult.get(0);
                    Glide.with(mContext)
                            .load(imageF.getViewImagePath())
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .centerCrop()
                            .override(200, 200)
                            .into(holder.thumbView);
                }
            }
        }
        else {
            Glide.with(mContext)
                    .load(R.mipmap.ic_folder)
                    .into(holder.thumbView);

            // Opacity is reset on every bind because holders are recycled. Folders are then dimmed
            // to 0.4 while selection mode is active in "doc" or "subFolder".
            holder.itemView.setAlpha(1);
            if (("subFolder".equals(mszFrom) || "doc".equals(mszFrom)) && isCheckedModel()) {
                holder.itemView.setAlpha((float)0.4);
            }
        }

        if ("doc".equals(mszFrom) || "subFolder".equals(mszFrom)) {
            if ("folder".equals(file.type)) {
                holder.moreView.setVisibility(View.VISIBLE);
            }
            // Reassigned on each bind and reads the file from the view tag. In "doc" it toggles
            // checked between 1 and 2 (any value other than 2 becomes 2) and notifies the
            // fragment; in "subFolder" the callback receives the file.
            holder.img_checked.setOnClickListener(view -> {
                PdfFile tmpFile = (PdfFile)view.getTag();
                if ("doc".equals(mszFrom)) {
                    if (tmpFile.checked == 2) {
                        tmpFile.checked = 1;
                    } else {
                        tmpFile.checked = 2;
                    }
                    if (mFragmentDoc != null) {
                        mFragmentDoc.getCurrentTagModel();
                        mFragmentDoc.onCheckedClicked(tmpFile);
                    }
                }
                else if("subFolder".equals(mszFrom)) {
                    if (mOnItemClickedCallback != null) {
                        mOnItemClickedCallback.onItemClicked(tmpFile);
                    }
                }
            });

            // Tag chips are rebuilt on each bind because the container may hold chips from a
            // previously bound item.
            addTag(holder, file);
        }
        else if ("docSort".equals(mszFrom)) {
            // do sort
            holder.img_drag.setVisibility(View.VISIBLE);
        }
        else if("subFolder".equals(mszFrom)) {
            addTag(holder, file);
        }
        else if ("moveCopy".equals(mszFrom)) {
            holder.moreView.setVisibility(View.INVISIBLE);
            // In "moveCopy", checked value 9 dims the row; any other value restores full opacity.
            if (9 == file.checked) {
                holder.itemView.setAlpha((float)0.4);
            } else {
                holder.itemView.setAlpha(1);
            }
        }
        else {
            holder.moreView.setVisibility(View.INVISIBLE);
        }

        // An innerPwd of "true" marks a locked item. Locked documents hide the thumbnail and page
        // count behind view_background and the lock icon. The whole branch is skipped for layouts
        // without view_background.
        if ("true".equals(Utility.getSafeString(file.innerPwd))) {
            if (holder.view_background != null) {
                if ("folder".equals(file.type)) {
                    holder.pageNumView.setVisibility(View.INVISIBLE);
                    holder.img_locked.setVisibility(View.VISIBLE);
                } else {
                    holder.view_background.setVisibility(View.VISIBLE);
                    holder.img_locked.setVisibility(View.VISIBLE);
                    holder.thumbView.setVisibility(View.INVISIBLE);
                    holder.rl_image.setBackgroundResource(0);
                    holder.pageNumView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if ("folder".equals(file.type)) {
                // The count shows only when positive, so a folder cached as -1 and a zero-page
                // document both hide it.
                holder.pageNumView.setVisibility(file.pageNum > 0 ? View.VISIBLE : View.GONE);
                holder.img_locked.setVisibility(View.INVISIBLE);
            } else {
                if (holder.view_background != null) {
                    holder.view_background.setVisibility(View.INVISIBLE);
                    holder.img_locked.setVisibility(View.INVISIBLE);
                    holder.thumbView.setVisibility(View.VISIBLE);
                    // Restores the background and thumbnail that the locked branch cleared; a
                    // recycled holder may have been bound to a locked item before.
                    holder.rl_image.setBackgroundResource(R.drawable.shape_main_item);
                    holder.pageNumView.setVisibility(file.pageNum > 0 ? View.VISIBLE : View.GONE);
                }
            }
        }
    }


    /**
     * Saves the new password to the database and to the in-memory object. The next tap then sees a
     * non-empty password and opens the reset-tips dialog instead of the first-time dialog.
     */
    private void resetPasswordSuccess(String szPwd, PdfFile pdf) {
        DBService.getInstance().updatePwd(szPwd, pdf.id);
        pdf.password = szPwd;
        Utility.toastMakeSuccess(mContext, mContext.getResources().getString(R.string.password_reset_success));
    }

    /**
     * Uses integer division at each step. For example, 3,500,000 bytes gives 3417 KB, which is
     * 1024 or more, so the result is "3MB". 500,000 bytes gives "488KB", and anything under 1024
     * bytes gives "0KB".
     */
    private String getSize(Long length) {
        String szLength = "";
        Long tmp  = (length / 1024);
        if (tmp / 1024 > 0) {
            szLength = (tmp / 1024) + "MB";
        } else {
            szLength = tmp + "KB";
        }

        return szLength;
    }

    /**
     * Listeners are attached once per holder. Each one looks up the current item through
     * fileNameView's tag, which onBindViewHolder sets.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        private TextView fileNameView;
        private TextView lastModifiedView;
        private TextView lengthView;
        private RoundedImageView thumbView;
        private View moreView;
        private View sl_container;
        private TextView pageNumView;
        private ImageView img_share;
        private ImageView img_checked;
        private ImageView img_drag;
        private ImageView img_remove;
        private LinearLayout ll_file_manager, ll_more_container;
        private FlowLayout ll_tag_container;
        private TextView tv_dot;
        private ImageView img_pin;
        View view_background;
        ImageView img_locked;
        RelativeLayout rl_image;

        /**
         * findViewById returns null for views missing from the inflated layout, so each field may
         * be null depending on the view type.
         */
        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            ll_more_container = view.findViewById(R.id.ll_more_container);
            sl_container = view.findViewById(R.id.sl_container);
            fileNameView = view.findViewById(R.id.fileNameView);
            lastModifiedView = view.findViewById(R.id.lastModifiedView);
            lengthView = view.findViewById(R.id.lengthView);
            thumbView = view.findViewById(R.id.thumbView);
            moreView = view.findViewById(R.id.moreView);
            pageNumView = view.findViewById(R.id.pageNumView);
            img_share = view.findViewById(R.id.img_share);
            img_checked = view.findViewById(R.id.img_checked);
            img_drag = view.findViewById(R.id.img_drag);
            img_remove = view.findViewById(R.id.img_remove);
            ll_file_manager = view.findViewById(R.id.ll_file_manager);
            ll_tag_container = view.findViewById(R.id.ll_tag_container);
            tv_dot = view.findViewById(R.id.tv_dot);
            img_pin = view.findViewById(R.id.img_pin);
            view_background = view.findViewById(R.id.view_background);
            img_locked = view.findViewById(R.id.img_locked);
            rl_image = view.findViewById(R.id.rl_image);

            if (ll_file_manager != null) {
                // Every mode opens PdfFileListActivity with mszFrom; only "pdfToLongImage" logs an
                // event first.
                ll_file_manager.setOnClickListener(view1 -> {
                    if ("pdfToLongImage".equals(mszFrom)) {
                        FirebaseUtils.logEvent("PDFCHOOSE2_MYDEVICE_TAP");
                    }
                    else if ("pdfPassword".equals(mszFrom)) {
                    }
                    else if ("pdfMerge".equals(mszFrom)) {
                    }
                    else if ("pdfExtract".equals(mszFrom)) {
                    }

                    PdfFileListActivity.navThis(mContext, mszFrom);
                });
            }

            if (moreView != null) {
                moreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        // While selection mode is active in "subFolder", the more button does
                        // nothing.
                        if ("subFolder".equals(mszFrom) && isCheckedModel()) {
                            return;
                        }

                        FirebaseUtils.logEvent("DOCS_FOLDER_MORE_TAP");
                        PdfFile pdf = (PdfFile) fileNameView.getTag();
                        // Folders get the folder menu: rename and refresh only rebind, and delete
                        // removes the item from the list before telling the callback. Documents
                        // get FileService's popup, which is given this adapter.
                        if ("folder".equals(pdf.type)) {
                            ViewUtils.showFolderMoreMenu(mContext, view1, pdf, false, new PopupFolderMoreMenu.IOnPopFolderMoreMenuCallback() {
                                @Override
                                public void onRename(PdfFile pdf) {
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onDelete(PdfFile pdf) {
                                    pdfFileList.remove(pdf);
                                    notifyDataSetChanged();

                                    if (mOnItemClickedCallback != null) {
                                        mOnItemClickedCallback.onDelete(pdf);
                                    }
                                }

                                @Override
                                public void onOther(Object szFlag) {
                                    if ("refresh".equals(szFlag)) {
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        else {
                            fileService.showFilePopwindow(mContext, pdf, DocAdapter.this);
                        }
                    }
                });
            }

            if (img_share != null) {
                img_share.setOnClickListener(view1 -> {
                    FirebaseUtils.logEvent("DOC_FILESHARE_TAP");
                    PdfFile tmpFile = (PdfFile) fileNameView.getTag();
                    DBService dbService = DBService.getInstance();
                    List<ImageFile> arrayImageFiles = dbService.getImageFileLists(tmpFile.id);
                    // Sharing needs at least one page image. The file's lastModified is set to now
                    // and saved before the share screen opens; otherwise a tip toast is shown.
                    if (arrayImageFiles != null && arrayImageFiles.size() > 0) {
                        tmpFile.lastModified = new Date().getTime();
                        DBService.getInstance().saveOrUpdate(tmpFile);
                        // goto fileshare
                        EditShareActivity.navThis(mContext, (ArrayList<ImageFile>) arrayImageFiles, tmpFile);
                    } else {
                        Toast.makeText(mContext, R.string.tip6, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            if (img_remove != null) {
                img_remove.setOnClickListener(view2 -> {
                    if (mOnItemClickedCallback != null) {
                        PdfFile tmpFile = (PdfFile) img_remove.getTag();
                        mOnItemClickedCallback.onDelete(tmpFile);
                    }
                });
            }
        }

        /**
         * Dispatches on mszFrom. Most branches load the file's page images and open the matching
         * activity, and the casts assume DBService returns an ArrayList. In "doc" or "subFolder"
         * during selection mode, the tap triggers the checkbox's click so the same toggle logic
         * runs.
         */
        private void onPdfItemClicked(PdfFile pdf) {
            if ("doc".equals(mszFrom) || "subFolder".equals(mszFrom)) {
                if (isCheckedModel()) {
                    img_checked.performClick();
                } else {
                    List<ImageFile> tmpListImageFile = DBService.getInstance().getImageFileLists(pdf.id);
                    PageListActivity.navThis(mContext, "", pdf, (ArrayList<ImageFile>)tmpListImageFile);
                }
            }
            else if ("pdfToLongImage".equals(mszFrom)) {
                List<ImageFile> tmpListImageFile = DBService.getInstance().getImageFileLists(pdf.id);
                PdfLongImageViewerActivity.navThis(mContext, mszFrom, pdf, tmpListImageFile);
            }
            else if ("pdfMerge".equals(mszFrom)) {
                // Toggles between 1 and 2. Any value other than 1, including 0, becomes 1, so an
                // item starting at 0 needs two taps to become selected.
                if (pdf.checked == 1) {
                    pdf.checked = 2;
                } else {
                    pdf.checked = 1;
                }
                if (mOnItemClickedCallback != null) {
                    mOnItemClickedCallback.onItemClicked(pdf);
                }
                // The position is found by equality; lastIndexOf returns the last match, or -1 if
                // the item is absent.
                notifyItemChanged(pdfFileList.lastIndexOf(pdf));
            }
            else if ("pdfExtract".equals(mszFrom)) {
                List<ImageFile> tmpListImageFile = DBService.getInstance().getImageFileLists(pdf.id);
                PdfExtractSelectedActivity.navThis(mContext, mszFrom, pdf.fileName, (ArrayList<ImageFile>)tmpListImageFile);
            }
            else if ("pdfAntiWatermark".equals(mszFrom)) {
                List<ImageFile> tmpListImageFile = DBService.getInstance().getImageFileLists(pdf.id);
                AntiWatermarkActivity.navThis(mContext, mszFrom, pdf, tmpListImageFile, false);
            }
            else if ("pdfAdjustment".equals(mszFrom)) {
                List<ImageFile> tmpListImageFile = DBService.getInstance().getImageFileLists(pdf.id);
                ImageFileAdjustmentActivity.navThis(mContext, mszFrom, pdf.fileName, pdf, (ArrayList<ImageFile>)tmpListImageFile);
            }
            else if ("importFiles".equals(mszFrom)) {
                List<ImageFile> tmpListImageFile = DBService.getInstance().getImageFileLists(pdf.id);
                PageListActivity.navThis(mContext, mszFrom, pdf, (ArrayList<ImageFile>)tmpListImageFile);
            }
            else if ("subFolder".equals(mszFrom)) {
                if (mOnItemClickedCallback != null) {
                    mOnItemClickedCallback.onItemClicked(pdf);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Folders always go to the callback, whatever the mode. "pdfPassword" opens the
            // first-time or reset dialog depending on whether a password is stored. A selected
            // merge item skips the lock prompt, so deselecting it asks for no password.
            PdfFile pdf = (PdfFile) fileNameView.getTag();
            if ("folder".equals(pdf.type)) {
                if (mOnItemClickedCallback != null) {
                    mOnItemClickedCallback.onItemClicked(pdf);
                }
            }
            else if ("pdfPassword".equals(mszFrom)) {
                // enter password
                if (Utility.isNullOrEmpty(pdf.password)) {
                    // first time
                    ViewUtils.showResetPwd(mContext, new BaseDialogView.IOnClickedWithParamCallback() {
                        @Override
                        public void onOk(String szParam) {
                            resetPasswordSuccess(szParam, pdf);
                        }
                    });
                }
                else {
                    ViewUtils.showResetPwdTips(mContext, new BaseDialogView.IOnClickedWithParamCallback() {
                        @Override
                        public void onOk(String szParam) {
                            resetPasswordSuccess(szParam, pdf);
                        }
                    });
                }
            }
            else if ("pdfMerge".equals(mszFrom) && pdf.checked == 2) {
                onPdfItemClicked(pdf);
            }
            else {
                // Locked items prompt only when the folder-lock setting is on, and
                // onPdfItemClicked runs only from the dialog's onOk.
                if ("true".equals(pdf.innerPwd) && SpUtils.getUseFileFolderLock()) {
                    ViewUtils.showEnterFileFolderPwd(mContext, new BaseDialogView.IOnClickedWithParamCallback() {
                        @Override
                        public void onOk(String szParam) {
                            onPdfItemClicked(pdf);
                        }
                    });
                } else {
                    onPdfItemClicked(pdf);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Long press sets every item to 1 and the pressed one to 2, which starts selection
            // with a single item. Nothing is re-notified here; in "doc" the fragment is told.
            // Returning true consumes the event so onClick does not also fire.
            for (PdfFile pdf1 : pdfFileList) {
                pdf1.checked = 1;
            }
            PdfFile file = (PdfFile) fileNameView.getTag();
            file.checked = 2;
            if ("doc".equals(mszFrom)) {
                if (mFragmentDoc != null) {
                    mFragmentDoc.getCurrentTagModel();
                    mFragmentDoc.onCheckedClicked(file);
                }
            }
            return true;
        }
    }

    public void setIsCheckMode(boolean isSelectMode) {
        mIsSelectMode = isSelectMode;
    }

    /**
     * True if any item has checked == 2; otherwise the explicit flag decides. It scans the whole
     * list on each call, and onBindViewHolder calls it for every folder row in "doc" or
     * "subFolder" mode.
     */
    public boolean isCheckedModel() {
        for (PdfFile file1: pdfFileList) {
            if (file1.checked == 2) {
                return true;
            }
        }
        return mIsSelectMode;
    }

    /**
     * 用来获取数据集的数量
     */
    @Override // 告诉外界Adapter里有多少条数据
    public int getItemCount() {
        // A null list is treated as empty.
        if (pdfFileList == null) {
            return 0;
        }
        return pdfFileList.size();
    }

    /**
     * Adjacent swaps shift the items in between by one place. Moving index 1 to 3 in [A,B,C,D]:
     * swap(1,2) gives A,C,B,D, then swap(2,3) gives A,C,D,B. This matches the single
     * notifyItemMoved call.
     */
    @Override
    public void onMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(pdfFileList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(pdfFileList, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onSwiped(int position) {

    }

    public ArrayList<PdfFile> getPdfFileList() {
        return (ArrayList<PdfFile>)pdfFileList;
    }

    /**
     * Clears old chips, then walks the comma-separated tagIds and adds a chip for each id that
     * matches a cached tag. A repeated id produces a repeated chip.
     */
    private void addTag(ViewHolder holder, PdfFile pdf) {
        if (holder.tv_dot != null) {
            holder.tv_dot.setVisibility(View.GONE);
        }

        if (holder.ll_tag_container != null) {
            holder.ll_tag_container.removeAll();
        }
        if (mArrayTagModels != null) {
            int nPadding = Utility.dip2px(mContext, 4);
            float fTagTotalWidth = 0.0f;
            boolean bTooMuch = false;
            // Width budget is the screen width minus 120dp. For example, 1080px at density 3
            // leaves 720px.
            int nScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels - Utility.dip2px(mContext, 120);
            String[] szTemp = Utility.getSafeString(pdf.tagIds).split(",");
            for (int i = 0; i < szTemp.length && !bTooMuch; ++i) {
                int nTagId = Utility.getSafeInt32(szTemp[i]);
                for (TagModel tagModel : mArrayTagModels) {
                    if (nTagId == tagModel.tagId) {
                        TextView tv = new TextView(mContext);
                        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Utility.dip2px(mContext, 16));
                        tv.setPadding(nPadding, 0, nPadding, 0);
                        tv.setLayoutParams(layoutParams);
                        tv.setGravity(Gravity.CENTER);
                        tv.setText(tagModel.tagName);
                        tv.setTag(tagModel);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                        tv.setTextColor(Color.parseColor("#525C66"));
                        // The chip background follows the item's selected state, matching the row
                        // highlight.
                        if (pdf.checked == 2) {
                            tv.setBackgroundResource(R.drawable.shape_tag_small_selected);
                        } else {
                            tv.setBackgroundResource(R.drawable.shape_tag_small_normal);
                        }

                        float w = tv.getPaint().measureText(tv.getText().toString());
                        // Each chip adds its measured text width plus a fixed 16dp to the running
                        // total.
                        fTagTotalWidth += w + Utility.dip2px(mContext, 16);
                        if (fTagTotalWidth < nScreenWidth) {
                            if (holder.ll_tag_container != null) {
                                holder.ll_tag_container.addView(tv);
                            }
                        }
                        else {
                            // The first chip that would reach the budget is dropped and the dot is
                            // shown. break ends the tag loop and bTooMuch ends the id loop.
                            holder.tv_dot.setVisibility(View.VISIBLE);
                            bTooMuch = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay in step with onCreateViewHolder's layout choice: 0 folder, 1 "mydevice", 2
        // everything else.
        PdfFile pdf = pdfFileList.get(position);
        if ("folder".equals(pdf.type)) {
            return 0;
        }
        else if ("mydevice".equals(pdf.type)) {
            return 1;
        }
        else {
            return 2;
        }
    }

    /**
     * Reloads the cached tags. Rows already on screen keep their old chips until they are bound
     * again.
     */
    public void reloadTag() {
        mArrayTagModels = DBService.getInstance().getAllTags();
    }
}
