/*
 * Loads images into ImageView with Glide and picks the request by the kind of address. An empty
 * address gets the loading placeholder, ".mp4" goes to the video-cover loader, "http..." is loaded
 * as a Uri with disk caching, and anything else is loaded as a local File. For remote images a
 * comma-separated list of local thumbnails can be given. When the remote load fails, that list is
 * stored in the view's tag, and a message to the static handler reloads the first listed path if
 * that file exists. Most requests use the application context, while the resource and video
 * loaders use the view's own context.
 */
package com.example.pdfmaker.utils;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;

import java.io.File;

/**
 * 加载图片
 *
 */
public class ImageLoadingUtils {

	/**
	 * Passing "" as thumbnails means a failed remote load has no local fallback.
	 */
	public static void loadingImage(ImageView img, String szLocalUrl) {
		loadingImage(img, szLocalUrl, "");
	}

	/**
	 * 加载图片
	 *
	 * @param szUrl         图片地址(网络或本地)
	 * @param szLocalThumbs 本地缩略图
	 */
	public static void loadingImage(final ImageView imageView, String szUrl, final String szLocalThumbs) {
		if (TextUtils.isEmpty(szUrl)) {
			imageView.setImageResource(R.mipmap.image_loading);
			return;
		}
		// Checked before the http test, so a remote ".mp4" address also goes to the cover loader
		// rather than the Uri branch.
		if (szUrl.endsWith(".mp4")) { // 视频封面
			loadingImageWithVideoUrl(imageView, szUrl);
			return;
		}

		// "http" also matches "https"; any other non-empty string is taken as a file-system path.
		if (szUrl.startsWith("http")) {
			Uri uri = Uri.parse(szUrl);
			Glide.with(PdfApplication.getContext())
					.load(uri)
					.centerCrop()
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							// Returning false below leaves Glide's normal failure handling in
							// place; the fallback only runs later, when the handler receives the
							// message.
							if (!TextUtils.isEmpty(szLocalThumbs)) {
								// 用本地的封面
								Message msg = new Message();
								msg.obj = imageView;
								// The tag carries the thumbnail list to the handler, while the
								// message itself holds only the view.
								imageView.setTag(szLocalThumbs);
								mHandle.sendMessage(msg);
							}
							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							return false;
						}
					})
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.mipmap.image_loading)
					.into(imageView);
		} else {
			Glide.with(PdfApplication.getContext())
					.load(new File(szUrl))
					.centerCrop()
					.placeholder(R.mipmap.image_loading)
					.into(imageView);
		}
	}

	/**
	 * Created with the no-argument constructor, so it handles messages on the Looper of the thread
	 * that first initializes this class.
	 */
	static Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ImageView imageView = (ImageView) msg.obj;
			String szUrl = Utility.getSafeString(imageView.getTag());
			// Only the first entry is used, e.g. tag "/a/cover.jpg,/a/b.jpg" gives "/a/cover.jpg";
			// if that file does not exist nothing is loaded.
			String[] szLocalThumbs = szUrl.split("[,]");
			if (szLocalThumbs.length > 0) {
				szUrl = szLocalThumbs[0];
				if (FileUtils.isFileExists(szUrl)) {
					if (szUrl.endsWith(".mp4")) {
						loadingImageWithVideoUrl(imageView, szUrl);
					} else {
						// Reloads with an empty thumbnail list, so a failure here does not post
						// another message.
						loadingImage(imageView, szUrl, "");
					}
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 加载图片,不设置centerCrop,保持ImageView原有的scaleType
	 *
	 * @param szUrl 网络或本地地址
	 */
	public static void loadingImageWithOriScaleType(ImageView imageView, String szUrl) {

		// szUrl must be non-null here; there is no emptiness check and no placeholder is set.
		if (szUrl.startsWith("http")) {
			Uri uri = Uri.parse(szUrl);
			Glide.with(PdfApplication.getContext())
					.load(uri)
					.into(imageView);
		} else {
			Glide.with(PdfApplication.getContext())
					.load(new File(szUrl))
					.into(imageView);
		}
	}

	/**
	 * 加载图片(本地) 加载显示 异常捕捉
	 *
	 * @param resId 资源id
	 */
	public static void loadingImageWithRes(ImageView imageView, int resId) {
		// Exceptions thrown while building the request are printed and swallowed, leaving the view
		// unchanged.
		try {
			Glide.with(imageView.getContext())
					.load(resId)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.centerCrop()
					.placeholder(R.mipmap.image_loading)
					.error(R.mipmap.image_loading)
					.into(imageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载视频封面。
	 *
	 * @param url 视频地址
	 */
	public static void loadingImageWithVideoUrl(ImageView imageView, String url) {
		if (TextUtils.isEmpty(url)) {
			imageView.setImageResource(R.mipmap.image_loading);
			return;
		}
		try {
			// The video address string is handed to Glide as is; on failure the error drawable is
			// the same loading image as the placeholder.
			Glide.with(imageView.getContext())
					.load(url)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.centerCrop()    // scaleType为centerCrop
					.placeholder(R.mipmap.image_loading)
					.error(R.mipmap.image_loading)
					.into(imageView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
