/*
 * Lets the user page through scanned images and apply a contrast or gray-scale filter with
 * PhotoEditor, then builds a PDF from the images. onResume calls initData, which takes the image
 * list, an optional existing PdfFile and a "from" tag from the intent, then removes those extras.
 * The next-step button saves the filtered current image to a temp file, swaps its path into
 * mImagePaths and imageFileList, and calls createPdf. createPdf picks a timestamped name and hands
 * the options to CreatePdf. The onPDFCreated callback writes the PdfFile row and its ImageFile
 * rows to the database, then opens CreateSuccessActivity.
 */
package com.example.pdfmaker.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.pdfmaker.R;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import ja.burhanrashid52.photoeditor2.PhotoEditor;
import ja.burhanrashid52.photoeditor2.PhotoEditorView;
import ja.burhanrashid52.photoeditor2.PhotoFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class QualityActivity extends BaseActivity implements OnPDFCreatedInterface {

    @ViewInject(R.id.enhanceAllView)
    private RelativeLayout enhanceAllView;

    @ViewInject(R.id.grayAllView)
    private RelativeLayout grayAllView;

    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;

    @ViewInject(R.id.nextStepTextView)
    private TextView nextStepTextView;

    @ViewInject(R.id.leftView)
    private LinearLayout leftView;

    @ViewInject(R.id.rightView)
    private LinearLayout rightView;

    @ViewInject(R.id.numView)
    private TextView numView;

    @ViewInject(R.id.photoEditorView)
    private PhotoEditorView photoEditorView;

    @ViewInject(R.id.backView)
    private ImageView backView;

    private PhotoEditor mPhotoEditor;

    /**
     * Working image paths in page order. A filtered copy can replace an entry, while imageFileList
     * keeps the path from the intent until the save succeeds.
     */
    private ArrayList<String> mImagePaths;
    private int mDisplaySize;
    /**
     * Zero-based index of the image shown. numView displays it plus one over mDisplaySize, e.g.
     * "2/5" for index 1 of 5.
     */
    private int mCurrentImage;
    private ImageToPDFOptions mPdfOptions;
    private String mHomePath;

    private String mFilterName;

    private List<ImageFile> imageFileList;
    private PdfFile pdfFile;
    private String from = null;
    /**
     * Page navigation works only while this is true; otherwise the tip5 toast is shown.
     */
    private boolean mClicked = true;
    /**
     * True after a filter other than NONE has been applied. saveC uses it to decide whether the
     * current image must be saved.
     */
    private boolean mClickedFilter = false;

    /**
     * Set to false while saveCurrentImage runs. Each success, failure and exception path sets it
     * back to true.
     */
    private boolean saveSuccess = true;

    /**
     * Filled by save with every page path handed to CreatePdf. onPDFCreated reads it for the
     * thumbnail and page count before resetValues clears it.
     */
    private ArrayList<String> mImagesUri = new ArrayList<>();

    /**
     * Name of the last filter button tapped, used only to pick the analytics event on the
     * next-step tap.
     */
    private String effect = null;


    private void applyFilter(PhotoFilter type) {
        try {
            // Each filter tap builds a new PhotoEditor that replaces the one from initView. The
            // filter applies to the bitmap currently in photoEditorView.
            mPhotoEditor = new PhotoEditor.Builder(QualityActivity.this, photoEditorView)
                    .setPinchTextScalable(true)
                    .build();
            mPhotoEditor.setFilterEffect(type);
            mFilterName = type.name();
            mClickedFilter = type != PhotoFilter.NONE;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changeAndShowImageCount(int count) {
        // Out-of-range indexes are ignored and the view stays put. Because of this check, the
        // modulo below never changes the value.
        if (count < 0 || count >= mDisplaySize)
            return;
        mCurrentImage = count % mDisplaySize;
        Bitmap imageBitmap = BitmapFactory.decodeFile(mImagePaths.get(mCurrentImage));
        photoEditorView.getSource().setImageBitmap(imageBitmap);
        numView.setText(String.format("%d/%d", mCurrentImage + 1, mDisplaySize));
    }

    private void createPdf() {

        // A 14-digit time stamp to the second is used as the base file name.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        File file = new File(getExternalFilesDir("pdf").getPath() + File.separator + timeStamp + ".pdf");
        int i = 0;
        String fileName = timeStamp;
        // Renaming is tried only for a new document (pdfFile null). Suffixes pile up: base_0, then
        // base_0_1, for at most five tries. After that the last name is used even if that file
        // exists.
        while (pdfFile == null && file.exists() && i < 5) {
            fileName = fileName + "_" + i;
            file = new File(getExternalFilesDir("pdf").getPath() + File.separator + fileName + ".pdf");
            i++;
        }

        // With a null password, password protection stays as resetValues left it.
        this.save(fileName, null);

    }

    private void nextImg() {
        if (mClicked) {
            // Wraps from the last image to the first: with 3 images, index 2 goes to 0.
            changeAndShowImageCount((mCurrentImage + 1) % mDisplaySize);
        } else {
            Toast.makeText(this, getString(R.string.tip5), Toast.LENGTH_SHORT).show();
        }
    }

    private void previousImg() {
        if (mClicked) {
            // % binds tighter than -, so this computes mCurrentImage - (1 % mDisplaySize). From
            // index 2 it gives 1; from 0 it gives -1, which changeAndShowImageCount ignores, so
            // there is no backward wrap. With one image, 1 % 1 is 0 and the index does not move.
            changeAndShowImageCount(mCurrentImage - 1 % mDisplaySize);
        } else {
            Toast.makeText(this, getString(R.string.tip5), Toast.LENGTH_SHORT).show();
        }
    }

    private void resetCurrent() {
        mClicked = true;
        // Puts back the path from imageFileList, dropping any filtered copy of the current image,
        // then clears the editor's views.
        String imagePath = imageFileList.get(mCurrentImage).imagePath;
        mImagePaths.set(mCurrentImage, imagePath);
        Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);
        photoEditorView.getSource().setImageBitmap(imageBitmap);
        mPhotoEditor.clearAllViews();
        mPhotoEditor.undo();
    }

    private void resetValues() {
        // Defaults for the next PDF: no border, quality "30", A4, no password, no watermark, zero
        // margins and an empty image list.
        mPdfOptions.setBorderWidth(0);
        mPdfOptions.setQualityString("30");
        mPdfOptions.setPageSize("A4");
        mPdfOptions.setPasswordProtected(false);
        mPdfOptions.setWatermarkAdded(false);
        mImagesUri.clear();
        mPdfOptions.setMargins(0, 0, 0, 0);
    }

    private void save(String outFileName, String password) {
        mImagesUri.clear();
        // Pages from PageListActivity's static list go first, all but its last entry. With 4
        // entries there, indexes 0 to 2 are added, then every image from this screen.
        if (PageListActivity.imageFileList != null && PageListActivity.imageFileList.size() > 1) {
            for (int i = 0; i < PageListActivity.imageFileList.size() - 1; i++) {
                ImageFile imageFile = PageListActivity.imageFileList.get(i);
                mImagesUri.add(imageFile.imagePath);
            }
        }

        for (int i = 0; i < imageFileList.size(); i++) {
            ImageFile imageFile = imageFileList.get(i);
            mImagesUri.add(imageFile.imagePath);
        }

        File file = getExternalFilesDir("pdf");
        if (!file.exists())
            file.mkdirs();

        mHomePath = file.getPath() + File.separator;
        mPdfOptions.setImagesUri(mImagesUri);
        // Page size and scale type are set here on every save, so they override the values from
        // resetValues.
        mPdfOptions.setPageSize("A4");
        mPdfOptions.setImageScaleType("maintain_aspect_ratio");
        mPdfOptions.setPageNumStyle(null);
        // A fixed owner password string is always set. The user password below is added only when
        // it is non-empty.
        mPdfOptions.setMasterPwd("PDF Maker");
        mPdfOptions.setPageColor(0xFFFFFFFF);
        mPdfOptions.setOutFileName(outFileName);
        if (!StringUtil.isEmpty(password)) {
            mPdfOptions.setPassword(password);
            mPdfOptions.setPasswordProtected(true);
        }

        try {
            // This activity is the listener, so onPDFCreated reports the result. Only errors
            // thrown while building or starting the task are caught here, and they show the tip10
            // toast.
            new CreatePdf(mPdfOptions, mHomePath, pdfFile, this).execute();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.tip10), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.tip10), Toast.LENGTH_SHORT).show();
        }
    }

    private void saveC() {
        mClicked = true;
        // The current image is saved only when a non-NONE filter is in effect, and the flag is
        // then cleared.
        if (mClickedFilter) {
            saveCurrentImage();
            mClickedFilter = false;
        }
    }

    /**
     * 保存滤镜之后的Image
     */
    private void saveCurrentImage() {
        try {
            saveSuccess = false;
            String fileName = this.getExternalFilesDir("temp").getPath() + File.separator + "filter";
            File file = new File(fileName);
            if (!file.exists())
                file.mkdirs();

            // The temp name is the current millis plus mFilterName. If no filter has been applied
            // yet, mFilterName is null and the name contains "null".
            fileName = String.valueOf(System.currentTimeMillis()) + "_" + mFilterName + ".jpg";

            String filepath = new File(file, fileName).getAbsolutePath();
            // saveAsFile runs whether or not a filter was chosen. The saved file's path then
            // replaces the current page in both lists before the PDF is built.
            mPhotoEditor.saveAsFile(filepath, new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(String imagePath) {
                    // Removing and then adding at the same index replaces the current path in
                    // place.
                    mImagePaths.remove(mCurrentImage);
                    mImagePaths.add(mCurrentImage, imagePath);
                    Bitmap imageBitmap = BitmapFactory.decodeFile(mImagePaths.get(mCurrentImage));
                    photoEditorView.getSource().setImageBitmap(imageBitmap);
                    saveSuccess = true;
                    if (!saveSuccess) {
                        Toast.makeText(QualityActivity.this, getString(R.string.tip20), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Copies every working path back into imageFileList by index, so the PDF and
                    // the database rows use the filtered files. Both lists were built from the
                    // same source, so their sizes match.
                    for (int i = 0; i < imageFileList.size(); i++) {
                        ImageFile ImageFile = imageFileList.get(i);
                        ImageFile.imagePath = mImagePaths.get(i);
                    }

                    createPdf();
                }

                @Override
                public void onFailure(Exception exception) {
                    saveSuccess = true;
                    // Hides the loading dialog opened by the next-step tap, since no PDF will be
                    // created.
                    hideLoadingDialog();
                    exception.printStackTrace();
                    Toast.makeText(QualityActivity.this, getString(R.string.tip20), Toast.LENGTH_SHORT).show();

                }
            });
        } catch (SecurityException e) {
            saveSuccess = true;
            hideLoadingDialog();
            e.printStackTrace();
            Toast.makeText(QualityActivity.this, getString(R.string.tip20), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void initData() {
        // Runs on every resume. After the first pass the extras are removed, so later resumes skip
        // this block unless onNewIntent brings new extras.
        List<ImageFile> fileList = (List<ImageFile>) getIntent().getSerializableExtra("imageFileList");
        PdfFile file = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        if (fileList != null) {
            pdfFile = file;
            imageFileList = fileList;

            Intent intent = getIntent();
            if (intent.getStringExtra("from") != null) {
                from = intent.getStringExtra("from");
            }

            mImagePaths = new ArrayList<>();

            for (int i = 0; i < imageFileList.size(); i++) {
                ImageFile imageFile = imageFileList.get(i);
                mImagePaths.add(imageFile.imagePath);
            }

            mDisplaySize = imageFileList.size();
            // Shows the first path, so the list must not be empty. mCurrentImage is still 0 at
            // that point on the first pass.
            Bitmap imageBitmap = BitmapFactory.decodeFile(mImagePaths.get(0));
            photoEditorView.getSource().setImageBitmap(imageBitmap);
            numView.setText(String.format("%d/%d", mCurrentImage + 1, mDisplaySize));


            resetValues();
            // Removing the extras keeps a later onResume from reloading the list and discarding
            // filter edits.
            getIntent().removeExtra("imageFileList");
            getIntent().removeExtra("pdfFile");
            getIntent().removeExtra("from");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        LauncherUtil.addAcvivity(this);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousImg();
            }
        });

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextImg();
            }
        });

        enhanceAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilter(PhotoFilter.CONTRAST);
                effect = PhotoFilter.CONTRAST.name();
            }
        });

        grayAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilter(PhotoFilter.GRAY_SCALE);

                effect = PhotoFilter.GRAY_SCALE.name();
            }
        });

        nextStepTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The analytics event depends only on the last filter button tapped, not on the
                // filter actually in effect.
                if (effect == null) {
                    mFirebaseAnalytics.logEvent("SCANNER_ENHANCE_NEXTCLICKED_NULL", null);
                } else {
                    if (PhotoFilter.CONTRAST.name().equals(effect)) {
                        mFirebaseAnalytics.logEvent("SCANNER_ENHANCE_NEXTCLICKED_ENHANCE", null);
                    } else if (PhotoFilter.GRAY_SCALE.name().equals(effect)) {
                        mFirebaseAnalytics.logEvent("SCANNER_ENHANCE_NEXTCLICKED_BW", null);
                    }
                }

                showLoadingDialog(R.string.tip9, false);
                // The whole save-and-build chain starts here. createPdf runs only from the save
                // success callback.
                saveCurrentImage();
            }
        });

        // The first editor has brush drawing off; applyFilter replaces it later.
        mPhotoEditor = new PhotoEditor.Builder(QualityActivity.this, photoEditorView)
                .setPinchTextScalable(true)
                .build();
        mPhotoEditor.setBrushSize(30);
        mPhotoEditor.setBrushDrawingMode(false);


        // mPdfOptions is created here in onCreate, before onResume runs initData, whose
        // resetValues call needs it.
        mPdfOptions = new ImageToPDFOptions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_quality);
        // Only the view setup runs in onCreate; loading the data is left to onResume.
        initView();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The back key finishes the screen without saving anything.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finish();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets the initData call in the following onResume read the new
        // extras.
        setIntent(intent);
    }

    @Override
    public void onPDFCreated(boolean success, String path) {
        hideLoadingDialog();
        if (!success) {
            Toast.makeText(this, getString(R.string.tip10), Toast.LENGTH_SHORT).show();
            return;
        } else {
            File file = new File(path);
            if (file.exists()) {
                PdfFile pdf = new PdfFile();
                // The display name is the file name up to its last dot.
                pdf.fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
                pdf.filePath = file.getAbsolutePath();
                pdf.lastModified = file.lastModified();
                pdf.length = file.length();
                // The thumbnail is the first path in mImagesUri, which may come from
                // PageListActivity's list rather than this screen's images.
                pdf.thumbPath = mImagesUri != null && mImagesUri.size() > 0 ? mImagesUri.get(0) : null;
                pdf.pageNum = mImagesUri.size();
                pdf.password = mPdfOptions.getPassword();
                // An existing document keeps its id, and its old ImageFile rows are deleted before
                // the current ones are written.
                if (pdfFile != null) {
                    pdf.id = pdfFile.id;
                    DBService.getInstance().deleteByRef(ImageFile.class, "pdfId", pdfFile.id);
                }
                boolean save = DBService.getInstance().saveOrUpdate(pdf);

                if (save) {
                    for (int i = 0; i < imageFileList.size(); i++) {
                        ImageFile ImageFile = imageFileList.get(i);
                        File imageFile = new File(ImageFile.imagePath);
                        ImageFile.pdfId = pdf.id;
                        // id is set to 0 before each saveOrUpdate. Only this screen's images are
                        // stored against the new pdf id.
                        ImageFile.id = 0;
                        ImageFile.lastModified = imageFile.lastModified();
                        DBService.getInstance().saveOrUpdate(ImageFile);
                    }
                }

                Toast.makeText(this, getString(R.string.tip11), Toast.LENGTH_SHORT).show();

                // Clears mImagesUri and restores the option defaults after they have been used for
                // the record above.
                resetValues();
                Intent intent = new Intent();
                intent.setClass(this, CreateSuccessActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("pdfFile", pdf);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                Toast.makeText(this, getString(R.string.tip10), Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void onPDFCreationStarted() {

    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }
}
