/*
 * Binds PdfFile records, which are documents or folders, to rows showing name, date, page count, a
 * thumbnail and a lock state. The thumbnail comes from the record's thumbPath, or else from the
 * first stored page image that DBService returns for the record's id. Binding stores the row's
 * PdfFile as the tag of fileNameView. The holder's tap, share and more handlers read the record
 * back from that tag, so they act on whatever row was bound last. A tap opens PageListActivity,
 * after a password dialog when the item is locked and the folder-lock setting is on.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.callback.OnSharePdfCallback;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PdfListAdapter extends RecyclerView.Adapter<PdfListAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Public and read on every bind and count; a null list shows as empty.
     */
    public List<PdfFile> pdfFileList;
    private OnSharePdfCallback mOnSharePdfCallback;
    /**
     * Creates the popup that the more button opens, with this adapter passed along.
     */
    private FileService fileService;

    public PdfListAdapter(List<PdfFile> pdfFileList, Context mContext, OnSharePdfCallback mOnSharePdfCallback) {
        this.pdfFileList = pdfFileList;
        this.mContext = mContext;
        this.mOnSharePdfCallback = mOnSharePdfCallback;
        this.fileService = new FileService();
    }

    /**
     * Integer division at each step: 3,500,000 bytes gives 3417 KB and so "3MB", and 500,000 bytes
     * gives "488KB"; anything under 1024 bytes reads "0KB".
     */
    private String getSize(Long length) {
        Long len = length / 1024;
        return len/1024 > 0 ? len/1024 + "MB" : len + "KB";
    }

    @Override
    public int getItemCount() {
        return pdfFileList == null ? 0 : pdfFileList.size();
    }

    public ArrayList<PdfFile> getPdfFileList() {
        // The cast succeeds only if the list passed to the constructor is an ArrayList; otherwise
        // it throws ClassCastException.
        return (ArrayList<PdfFile>)pdfFileList;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        PdfFile item = pdfFileList.get(position);
        holder.fileNameView.setText(item.fileName);
        // The tag is how the holder's listeners find the record for this row.
        holder.fileNameView.setTag(item);
        // Set here for all rows, but the lock and folder branches below may override it.
        holder.pageNumView.setVisibility((item.pageNum) > 0 ? View.VISIBLE : View.GONE);
        holder.pageNumView.setText(item.pageNum + "");
        // lastModified is in epoch milliseconds, as the share handler writes it with
        // Date.getTime().
        holder.lastModifiedView.setText(StringUtil.DateFormat("MM/dd/yyyy HH:mm", item.lastModified));
        holder.img_share.setTag(item);
        if (item.thumbPath != null) {
            // Both caches are skipped, so a thumbnail file rewritten at the same path is read
            // fresh, decoded at 200x200.
            Glide.with(mContext).load(new File(item.thumbPath)).
                    diskCacheStrategy(DiskCacheStrategy.NONE).
                    skipMemoryCache(true).
                    override(200, 200).
                    centerCrop().into(holder.thumbView);
        } else {
            // Without a thumbnail path, the first page image of the record stands in.
            List<ImageFile> imgs = DBService.getInstance().getImageFileLists(item.id);
            if (imgs == null || imgs.size() <= 0) {
                // Clearing keeps a recycled row from showing the previous record's thumbnail.
                Glide.with(mContext).clear(holder.thumbView);
            } else {
                ImageFile img = imgs.get(0);
                Glide.with(mContext).
                        load(img.getViewImagePath()).
                        diskCacheStrategy(DiskCacheStrategy.NONE).
                        skipMemoryCache(true).
                        centerCrop().
                        override(200, 200).
                        into(holder.thumbView);
            }
        }

        // The lock state is the string "true" in innerPwd.
        if ("true".equals(Utility.getSafeString(item.innerPwd))) {
            // All lock styling needs view_background. Without it, the lock icon and thumbnail
            // visibility stay as a previous bind left them.
            if (holder.view_background != null) {
                // A locked folder keeps its thumbnail with the lock icon. A locked document hides
                // its thumbnail behind the background view. Both hide the page count.
                if ("folder".equals(item.type)) {
                    holder.pageNumView.setVisibility(View.INVISIBLE);
                    holder.img_locked.setVisibility(View.VISIBLE);
                    holder.view_background.setVisibility(View.INVISIBLE);
                    holder.thumbView.setVisibility(View.VISIBLE);
                    holder.rl_image.setBackgroundResource(R.drawable.shape_main_item);
                } else {
                    holder.view_background.setVisibility(View.VISIBLE);
                    holder.img_locked.setVisibility(View.VISIBLE);
                    holder.thumbView.setVisibility(View.INVISIBLE);
                    holder.rl_image.setBackgroundResource(0);
                    holder.pageNumView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Unlocked rows always hide the lock icon; only the folder branch does so even when
            // view_background is absent.
            if ("folder".equals(item.type)) {
                holder.pageNumView.setVisibility(item.pageNum > 0 ? View.VISIBLE : View.GONE);
                holder.img_locked.setVisibility(View.GONE);
                if (holder.view_background != null) {
                    holder.view_background.setVisibility(View.INVISIBLE);
                    holder.thumbView.setVisibility(View.VISIBLE);
                    holder.rl_image.setBackgroundResource(R.drawable.shape_main_item);
                }
            }  else {
                if (holder.view_background != null) {
                    holder.view_background.setVisibility(View.INVISIBLE);
                    holder.img_locked.setVisibility(View.GONE);
                    holder.thumbView.setVisibility(View.VISIBLE);
                    holder.rl_image.setBackgroundResource(R.drawable.shape_main_item);
                    holder.pageNumView.setVisibility(item.pageNum > 0 ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder gets the adapter's share callback at creation time.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_home_pdf_list, parent, false);
        final ViewHolder holder = new ViewHolder(view, mOnSharePdfCallback);
        return holder;
    }

    public void onShare(List<ImageFile> imgs, PdfFile p) {
        if (mOnSharePdfCallback != null) {
            mOnSharePdfCallback.onSharePdf(imgs, p);
        }
    }

    /**
     * Inner class so its handlers can reach the adapter's context and fileService.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView fileNameView, lengthView, lastModifiedView, pageNumView;
        private RoundedImageView thumbView;
        private ImageView moreView, img_share;
        private OnSharePdfCallback mOnSharePdfCallback;
        View view_background;
        ImageView img_locked;
        RelativeLayout rl_image;

        public ViewHolder(View view, OnSharePdfCallback mOnSharePdfCallback) {
            super(view);
            this.mOnSharePdfCallback = mOnSharePdfCallback;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            fileNameView = (TextView) view.findViewById(R.id.fileNameView);
            lastModifiedView = (TextView) view.findViewById(R.id.lastModifiedView);
            lengthView = (TextView) view.findViewById(R.id.lengthView);
            thumbView = (RoundedImageView) view.findViewById(R.id.thumbView);
            moreView = (ImageView) view.findViewById(R.id.moreView);
            pageNumView = (TextView) view.findViewById(R.id.pageNumView);
            img_share = (ImageView) view.findViewById(R.id.img_share);
            view_background = view.findViewById(R.id.view_background);
            img_locked = (ImageView) view.findViewById(R.id.img_locked);
            rl_image = (RelativeLayout) view.findViewById(R.id.rl_image);

            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseUtils.logEvent("HOME_FILEMORE_TAP");
                    // Reads the record set by the last bind of this holder.
                    PdfFile pdf = (PdfFile)fileNameView.getTag();
                    fileService.showFilePopwindow(mContext, pdf, PdfListAdapter.this);
                }
            });
            img_share.setOnClickListener(v -> {
                FirebaseUtils.logEvent("HOME_FILESHARE_TAP");
                PdfFile pdf = (PdfFile) fileNameView.getTag();
                List<ImageFile> imgs = DBService.getInstance().getImageFileLists(pdf.id);
                // A record with no stored pages shows a toast instead of sharing.
                if (imgs == null || imgs.size() <= 0) {
                    Toast.makeText(mContext, R.string.tip6, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stamps and saves the share time before the callback, so the stored record shows
                // it as the last modification.
                pdf.lastModified = new Date().getTime();
                DBService.getInstance().saveOrUpdate(pdf);
                if (mOnSharePdfCallback != null) {
                    mOnSharePdfCallback.onSharePdf(imgs, pdf);
                }
            });
        }

        @Override
        public void onClick(View v) {
            FirebaseUtils.logEvent("HOME_FILE_TAP");
            PdfFile pdf = (PdfFile)fileNameView.getTag();
            // A password is asked only when the item is locked and the folder-lock setting is on.
            // Otherwise a locked item opens directly.
            if ("true".equals(pdf.innerPwd) && SpUtils.getUseFileFolderLock()){//需要先输入密码才能看到
                ViewUtils.showEnterFileFolderPwd(mContext, new BaseDialogView.IOnClickedWithParamCallback() {
                    @Override
                    public void onOk(String str) {
                        List<ImageFile> imgs = DBService.getInstance().getImageFileLists(pdf.id);
                        // The pages are loaded only after the password dialog reports OK.
                        PageListActivity.navThis(mContext, "", pdf, (ArrayList<ImageFile>) imgs);
                    }
                });
            } else {
                List<ImageFile> imgs = DBService.getInstance().getImageFileLists(pdf.id);
                PageListActivity.navThis(mContext, "", pdf, (ArrayList<ImageFile>) imgs);
            }

        }

        @Override
        public boolean onLongClick(View v) {
            final PdfFile pdf = (PdfFile)fileNameView.getTag();
            // Returning true marks the long press as handled, so it does not also count as a tap.
            return true;
        }
    }
}
