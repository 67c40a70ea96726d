/*
 * Lists image folders in a RecyclerView, with each row showing the folder name, its image count
 * and a thumbnail, and colors the text of a folder marked selected. Each bind stores the row's
 * position in the name view's tag. A tap reads that tag back and passes it to
 * ImportActivity.changeImageFolder, so the adapter must be created with an ImportActivity as its
 * context.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.vo.ImageFolder;

import java.io.File;
import java.util.List;

public class ImageFolderAdapter extends RecyclerView.Adapter<ImageFolderAdapter.ViewHolder> {
    private static final String TAG = ImageFolderAdapter.class.getName();

    /**
     * Public and read on each bind, so replacing or editing it takes effect once the adapter is
     * notified.
     */
    public List<ImageFolder> imageFolderList;
    private Context mContext;

    public ImageFolderAdapter(List<ImageFolder> imageFolderList, Context context) {
        this.imageFolderList = imageFolderList;
        this.mContext = context;
    }

    @Override
    public int getItemCount() {
        return imageFolderList == null ? 0 : imageFolderList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageFolder imageFolder = imageFolderList.get(position);
        holder.folderNameView.setText(imageFolder.name);
        holder.folderNameView.setTag(position);
        // A folder with a null image list shows a count of 0 and, further down, the placeholder
        // drawable.
        holder.countView.setText(""+(imageFolder.imageFileList == null ? 0 : imageFolder.imageFileList.size()));
        String imagePath = null;
        if(imageFolder.imageFileList != null && imageFolder.imageFileList.size() > 0)
            imagePath = imageFolder.imageFileList.get(0).imagePath;
        // Only the first row switches to the second image, and only when there are at least two:
        // position 0 with three images shows index 1, with one image it shows index 0, and any
        // other row uses index 0.
        if(position == 0 && imageFolder.imageFileList != null && imageFolder.imageFileList.size() > 1) {
            imagePath = imageFolder.imageFileList.get(1).imagePath;
        }
        int wh = 58;
        if(imagePath != null) {
            Glide.with(mContext).load(new File(imagePath)).override(wh, wh).into(holder.thumbView);
        }
        else {
            Glide.with(mContext).load(R.drawable.mk_shape_corner1).override(wh, wh).into(holder.thumbView);
        }

        // Colors are set on every bind so recycled rows drop a previous highlight; selected
        // folders use one color for both texts.
        if(imageFolder.isSelected) {
            holder.folderNameView.setTextColor(Color.parseColor("#287EE5"));
            holder.countView.setTextColor(Color.parseColor("#287EE5"));
        }
        else {
            holder.folderNameView.setTextColor(Color.parseColor("#24324F"));
            holder.countView.setTextColor(Color.parseColor("#65718A"));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mk_adapter_grallery_folder_list, parent, false);
        return new ViewHolder(itemView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView thumbView;
        private TextView folderNameView;
        private TextView countView;


        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            countView = itemView.findViewById(R.id.countView);
            folderNameView = itemView.findViewById(R.id.folderNameView);
            thumbView = itemView.findViewById(R.id.thumbView);
        }

        @Override
        public void onClick(View view) {
            // The tag holds the position from the latest bind, so the click refers to the folder
            // now shown in this row.
            int tag = (int)folderNameView.getTag();
            ((ImportActivity)mContext).changeImageFolder(tag);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so it does not also fire the click.
            return true;
        }
    }
}
