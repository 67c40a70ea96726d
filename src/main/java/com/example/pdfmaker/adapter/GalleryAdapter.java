/*
 * Feeds a grid of gallery images, using a second list of selected images to decide how each cell
 * marks selection. A cell whose imagePath is "camera" or "add" becomes an icon tile instead of a
 * photo. Every other cell loads its file as a thumbnail and, when found in the selected list,
 * shows either its 1-based position in that list or a check icon, depending on the item's
 * checkOrder. Cells reuse their views through a ViewHolder stored as the row tag.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.pdfmaker.R;
import com.example.pdfmaker.vo.ImageFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {
	
	
	private final Context mContext;
    private LayoutInflater mInflater;
    private List<ImageFile> imageFileList;
    /**
     * Matched against imageFileList by imagePath, not object identity, so a separate ImageFile
     * with the same path still counts as selected.
     */
    private List<ImageFile> selectedImageList;
    
    public GalleryAdapter(Context context, List<ImageFile> list, List<ImageFile> sList) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.imageFileList = list;
        this.selectedImageList = sList;
        
    }
    
    /**
     * Scans the selected list comparing paths and returns the first matching index, or -1 when
     * absent; getView uses the result both as the selected test and as the number shown.
     */
    private int indexOfSelectImageFile(ImageFile imageFile) {
    	for(int i=0; i<selectedImageList.size(); i++) {
    		if(selectedImageList.get(i).imagePath.equals(imageFile.imagePath)) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    public List<ImageFile> getAll() {
    	// Returns the same list the adapter draws from, so edits through it change what later
    	// binds show.
    	return this.imageFileList;
    }
    
    @Override
    public int getCount() {
        // A null list counts as zero cells.
        return this.imageFileList != null ? this.imageFileList.size() : 0;
    }
	
	@Override
	public Object getItem(int position) {
		return this.imageFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ImageFile imageFile = this.imageFileList.get(position);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.mk_adapter_gallery, parent, false);
            holder.photoView = (RelativeLayout)convertView.findViewById(R.id.photoView);
            holder.thumbView = (RoundedImageView)convertView.findViewById(R.id.thumbView);
            holder.coverView = (RoundedImageView)convertView.findViewById(R.id.coverView);
            holder.uncheckedView = (ImageView)convertView.findViewById(R.id.uncheckedView);
            holder.countView = (TextView) convertView.findViewById(R.id.countView);
            holder.cameraView = (RelativeLayout) convertView.findViewById(R.id.cameraView);
            holder.cameraImageView = (ImageView) convertView.findViewById(R.id.cameraImageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // The two sentinel paths share the icon tile and differ only in its image; they skip
        // thumbnail loading and selection marks.
        if("camera".equals(imageFile.imagePath)) {
        	holder.photoView.setVisibility(View.GONE);
        	holder.cameraView.setVisibility(View.VISIBLE);
        	holder.cameraImageView.setImageResource(R.mipmap.mk_icon_import_camera);
        }
        else if("add".equals(imageFile.imagePath)) {
        	holder.photoView.setVisibility(View.GONE);
        	holder.cameraView.setVisibility(View.VISIBLE);
        	holder.cameraImageView.setImageResource(R.mipmap.mk_icon_pdf_create_add);
        }
        else {
        	holder.photoView.setVisibility(View.VISIBLE);
        	holder.cameraView.setVisibility(View.GONE);
        int wh = 520;
        // Requests a 520 by 520 pixel target size, which bounds the memory each thumbnail takes in
        // the grid.
        Glide.with(mContext).load(new File(imageFile.imagePath)).override(wh, wh).into(holder.thumbView);
        // The cover carries the bound ImageFile so code holding the view can reach the item.
        holder.coverView.setTag(imageFile);
        int index = indexOfSelectImageFile(imageFile);
		if(index != -1) {
			// With checkOrder 0 the cover and number show; for example, the third entry of the
			// selected list displays "3". Any other checkOrder shows the check icon instead.
			if(imageFile.checkOrder==0) {
				holder.coverView.setVisibility(View.VISIBLE);
				holder.countView.setVisibility(View.VISIBLE);
				holder.countView.setText(""+(index +1));
				holder.uncheckedView.setVisibility(View.GONE);
			    // Tag 1 marks the cell as selected; the unselected branch resets it to null
			    // because recycled views keep their old tag.
			    holder.uncheckedView.setTag(1);
			} else {
				holder.coverView.setVisibility(View.GONE);
				holder.countView.setVisibility(View.GONE);
				holder.uncheckedView.setVisibility(View.VISIBLE);
				holder.uncheckedView.setImageResource(R.mipmap.mk_icon_pdf_create_check);
				holder.uncheckedView.setTag(1);
			}
		}
		else {
			holder.coverView.setVisibility(View.GONE);
			holder.countView.setVisibility(View.GONE);
			holder.uncheckedView.setVisibility(View.VISIBLE);
			holder.uncheckedView.setTag(null);
			holder.uncheckedView.setImageResource(R.mipmap.mk_icon_import_uncheck);
		}
        }

        return convertView;
	}

	class ViewHolder {
		RelativeLayout photoView;
        RoundedImageView thumbView;
        RoundedImageView coverView;
        ImageView uncheckedView;
        TextView countView;
        RelativeLayout cameraView;
        ImageView cameraImageView;
        ImageView addImageView;
    }
}
