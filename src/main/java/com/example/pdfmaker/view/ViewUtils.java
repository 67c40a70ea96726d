/*
 * Static helpers that open the app's dialogs and popups, show an interstitial ad around
 * navigation, and open store pages. Each show method builds a new dialog or popup on the given
 * context and passes its arguments and callback straight through. A few return the popup so the
 * caller can keep hold of it. showCropTip and showRewardRemoveWatermarkTip check SpUtils flags
 * before showing anything. showFullAdsAndNav reads and clears the shared
 * GlobalSetting.isFirstShowFullAds flag and then drives the IOnAdsBeforeCallback methods in a
 * fixed order, while openMarket and navThisGooglePlay try the Play Store app first and fall back
 * to a plain view intent.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.PopupVipTips;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageAntiTheftConfigModel;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfConfigModel;
import com.example.pdfmaker.vo.PdfFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no fields of its own; the only shared state it touches is the GlobalSetting flags read and
 * written by showFullAdsAndNav, and the dialogs themselves decide what their arguments mean.
 */
public class ViewUtils {
    /**
     * The step value is handed to the dialog unchanged; this helper does no range check on it.
     */
    public static void showRateUsFeedback(Context context, int step) {
        DialogRateUsFeedback dialog = new DialogRateUsFeedback(context);
        dialog.showDialogView(step);
    }

    public static void showSignatureDiscard(Context context, BaseDialogView.IOnClickedCallback callback) {
        DialogSignatureExit dialogSignatureExit = new DialogSignatureExit(context);
        dialogSignatureExit.showDialogView(callback);
    }

    public static void showEnterFileFolderPwd(Context context, BaseDialogView.IOnClickedWithParamCallback callback) {
        DialogEnterFileFolderPwd dialogEnterFileFolderPwd = new DialogEnterFileFolderPwd(context);
        dialogEnterFileFolderPwd.showDialogView(callback);
    }

    public static void showEmailToSelf(Context context, String initValue, ArrayList<ImageFile> selectedList,
                                       BaseDialogView.IOnClickedWithParamCallback callback) {
        DialogEmailToSelf dialogEmailToSelf = new DialogEmailToSelf(context);
        dialogEmailToSelf.showDialogView(initValue, selectedList, callback);
    }

    public static void showChooseEmailType(Context context, String type, String details, ArrayList<ImageFile> selectedList,
                                           BaseDialogView.IOnClickedWithParamCallback callback) {
        DialogChooseEmailType dialogChooseEmailType = new DialogChooseEmailType(context);
        dialogChooseEmailType.showDialogView(type, details, selectedList, callback);
    }

    public static void showConvertSuccess(Context context, String type, String details) {
        DialogConvertSuccess dialogConvertSuccess = new DialogConvertSuccess(context);
        dialogConvertSuccess.showDialogView(type, details);
    }

    public static void showClearDoodle(Context context, BaseDialogView.IOnClickedCallback callback) {
        DialogClearDoodle dialogClearDoodle = new DialogClearDoodle(context);
        dialogClearDoodle.showDialogView(callback);
    }

    public static void showColorChoose(Context context, DialogColorChoose.IOnColorChoosedCallback callback) {
        DialogColorChoose dialogColorChoose = new DialogColorChoose(context);
        dialogColorChoose.showDialogView(callback);
    }

    /**
     * Returns the popup after showing it so the caller can keep a reference to it, for example to
     * dismiss it later or query it.
     */
    public static PopupSignature showPopupSignDialog(Context context, View view) {
        PopupSignature popup = new PopupSignature(context);
        popup.showDialogView(view);
        return popup;
    }

    public static PopupMarkupMenu showPopupMarkMenu(Context context, View view, ImageFile imageFile) {
        PopupMarkupMenu popup = new PopupMarkupMenu(context);
        popup.showDialogView(view, imageFile);
        return popup;
    }

    /**
     * The anchor view parameter is accepted but not used; the popup is shown through the
     * no-argument showDialogView.
     */
    public static void showPopupImportGuider(Context context, View view) {
        PopupImportGuider popupImportGuider = new PopupImportGuider(context);
        popupImportGuider.showDialogView();
    }

    public static void showPopupImportMore(Context context, View view, BaseDialogView.IOnClickedWithParamCallback callback) {
        PopupImportMore popupImportMore = new PopupImportMore(context);
        popupImportMore.showDialogView(view, callback);
    }

    public static void showCameraNoteTip(Context context, BaseDialogView.IOnClickedWithParamCallback callback) {
        DialogCameraNoteTip dialogCameraNoteTip = new DialogCameraNoteTip(context);
        dialogCameraNoteTip.showDialogView(callback);
    }



    /**
     * The third argument is fixed here, so callers of this helper can only set the view and the
     * initial name.
     */
    public static void showOcrExportMenu(Context context, View view, String initiateName) {
        PopupOcrExportMenu popup = new PopupOcrExportMenu(context);
        popup.showDialogView(view, initiateName, "");
    }

    /**
     * Returns the shown popup, like the signature and markup helpers, so the caller can manage it
     * after it appears.
     */
    public static PopupVipTips showVipTips(Context context, View view,
                                           PopupVipTips.IOnPopTipsCallback callback) {
        PopupVipTips popupVipTips = new PopupVipTips(context);
        popupVipTips.showDialogView(view, callback);
        return popupVipTips;
    }

    public static void showMergeMethodMenu(Context context, View view,
                                           ArrayList<PdfFile> inputPdfList) {
        PopupMergeMethodMenu popup = new PopupMergeMethodMenu(context);
        popup.showDialogView(view, inputPdfList);
    }



    public static void showWhyNeedPermission(Context context, View view, String initiateValue, BaseDialogView.IOnClickedWithParamCallback callback) {
        PopupWhyNeedPermission popupWhyNeedPermission = new PopupWhyNeedPermission(context);
        popupWhyNeedPermission.showDialogView(view, initiateValue, callback);
    }

    /**
     * Whichever branch runs, the listener gets a path forward: either the dialog calls it later,
     * or onClear is called right away when the tip is not allowed.
     */
    public static void showCropTip(Context context, CropTipDialog.CropTipDialogListener listener) {
        if (SpUtils.canShowCropTip()) {
            CropTipDialog dialog = new CropTipDialog(context);
            dialog.showDialogView(listener);
        } else {
            // Calling onClear synchronously means the caller's follow-up code runs before this
            // method returns whenever SpUtils reports the tip can't be shown.
            listener.onClear();
        }
    }

    public static void showFileFolderLockTip(Context context) {
        DialogFileFolderLockTip dialogPdfLockTip = new DialogFileFolderLockTip(context);
        dialogPdfLockTip.showDialogView();
    }

    public static void showResetPwdTips(Context context, BaseDialogView.IOnClickedWithParamCallback callback) {
        DialogResetPasswordTips dialogResetPasswordTips = new DialogResetPasswordTips(context);
        dialogResetPasswordTips.showDialogView(callback);
    }

    public static void showResetPwd(Context context, BaseDialogView.IOnClickedWithParamCallback callback) {
        DialogResetPassword dialogResetPassword = new DialogResetPassword(context);
        dialogResetPassword.showDialogView(callback);
    }

    public static void showCreateAPassword(Context context, BaseDialogView.IOnClickedWithParamCallback callback) {
        DialogCreateAPassword dialogCreateAPassword = new DialogCreateAPassword(context);
        dialogCreateAPassword.showDialogView(callback);
    }

    public static void showAddNewTag(Context context, BaseDialogView.IOnClickedWithObjectParamCallback callback) {
        DialogAddTag dialogAddTag = new DialogAddTag(context);
        dialogAddTag.showDialogView(callback);
    }

    /**
     * Takes DialogDeletePage's callback type rather than one of its own, so tag deletion and page
     * deletion share the same callback shape.
     */
    public static void showDeleteTag(Context context, DialogDeletePage.IOnPageOperCallback callback) {
        DialogDeleteTag dialogDeleteTag = new DialogDeleteTag(context);
        dialogDeleteTag.showDialogView(callback);
    }

    public static void showTooManyPictures(Context context, BaseDialogView.IOnClickedWithParamCallback callback) {
        DialogTooManyPictures dialog = new DialogTooManyPictures(context);
        dialog.showDialogView(callback);
    }

    public static void showSignaturePrompt(Context context) {
        DialogSignaturePrompt dialog = new DialogSignaturePrompt(context);
        dialog.showDialogView();
    }
    public static void showPdfSetPrompt(Context context) {
        DialogPdfSetPrompt dialog = new DialogPdfSetPrompt(context);
        dialog.showDialogView();
    }

    public static void showDeleteOnePage(Context context, String tips, BaseDialogView.IOnClickedCallback callback) {
        DialogDeleteOnePage dialog = new DialogDeleteOnePage(context);
        dialog.showDialogView(tips, callback);
    }

    public static void showDeletePage(Context context, DialogDeletePage.IOnPageOperCallback callback) {
        DialogDeletePage dialogDeletePage = new DialogDeletePage(context);
        dialogDeletePage.showDialogView(callback);
    }

    public static void showPageListMore(Context context, View view, PdfFile pdfFile,
                                        PopupPageListMore.IOnPopupPageListMoreCallback callback) {
        PopupPageListMore popupPageListMore = new PopupPageListMore(context);
        popupPageListMore.showDialogView(view, pdfFile, callback);
    }

    public static void showPageListMoreNew(Context context, View view, PdfFile pdfFile,
                                           PopupPageListMoreNew.IOnMenuClickedCallback callback) {
        PopupPageListMoreNew popupPageListMore = new PopupPageListMoreNew(context);
        popupPageListMore.showDialogView(view, pdfFile, callback);
    }

    /**
     * Unlike the other popup helpers, this one calls showAsDropDown and also passes the
     * lockerManager flag along with the file.
     */
    public static void showFolderMoreMenu(Context context, View view, PdfFile pdfFile,
                                          boolean lockerManager,
                                          PopupFolderMoreMenu.IOnPopFolderMoreMenuCallback callback) {
        PopupFolderMoreMenu popupFolderMoreMenu = new PopupFolderMoreMenu(context);
        popupFolderMoreMenu.showAsDropDown(view, pdfFile, lockerManager, callback);
    }

    public static void showMoveOrCopyMenu(Context context, View view,
                                          ArrayList<PdfFile> data,
                                          BaseDialogView.IOnClickedWithParamCallback callback) {
        PopupMoveCopyMenu popupMoveCopyMenu = new PopupMoveCopyMenu(context);
        popupMoveCopyMenu.showDialogView(view, data, callback);
    }

    public static void showDocSelectMenu(Context context, View view,
                                         ArrayList<PdfFile> data,
                                         BaseDialogView.IOnClickedWithObjectParamCallback callback) {
        PopupDocSelectMenuMore popupDocSelectMenuMore = new PopupDocSelectMenuMore(context);
        popupDocSelectMenuMore.showDialogView(view, data, callback);
    }

    public static void showCompressMenu(Context context, View view, int defValue, List<Bitmap> images,
                                        PopupCompressMenu.IOnSelectedCompressCallback callback) {
        PopupCompressMenu popup = new PopupCompressMenu(context);
        popup.showDialogView(view, defValue, images, callback);
    }

    public static void showFileManagerMenu(Context context, View view, BaseDialogView.IOnClickedWithParamCallback callback) {
        PopupFileManagerMenu popup = new PopupFileManagerMenu(context);
        popup.showDialogView(view, callback);
    }

    public static void showNewFolder(Context context, DialogNewFolder.IOnNewFolderCallback callback) {
        DialogNewFolder dialogNewFolder = new DialogNewFolder(context);
        dialogNewFolder.showDialogView(callback);
    }

    /**
     * DialogImageSort is given DialogFileSort's callback type, so image sorting and file sorting
     * report their result through the same interface.
     */
    public static void showImageSort(Context context, DialogFileSort.IOnSortCallback callback) {
        DialogImageSort dialog = new DialogImageSort(context);
        dialog.showDialogView(callback);
    }

    public static void showFileSort(Context context, DialogFileSort.IOnSortCallback callback) {
        DialogFileSort dialog = new DialogFileSort(context);
        dialog.showDialogView(callback);
    }

    public static void showRateUs(Context context, int step) {
        DialogRateUs dialogRateUs = new DialogRateUs(context);
        dialogRateUs.showDialogView(step);
    }

    public static void showRenameDialog(Context context, String initView, DialogRename.IOnRenameCallback callback) {
        DialogRename renameDialog = new DialogRename(context);
        renameDialog.showDialogView(initView, callback);
    }

    public static void showFeedback(Context context) {
        DialogFeedback dialogFeedback = new DialogFeedback(context);
        dialogFeedback.showDialogView();
    }

    public static void showDialogUpdate(Context context, boolean isForce) {
        DialogUpdate dialogUpdate = new DialogUpdate(context);
        dialogUpdate.showDialogView(isForce);
    }

    /**
     * Shorthand overload that fixes isFolderLock to false and delegates to the four-argument
     * version.
     */
    public static void showPdfQuality(Context context, PdfConfigModel pdfConfigModel,
                                      BaseDialogView.IOnClickedWithObjectParamCallback callback) {
        showPdfQuality(context, pdfConfigModel, false, callback);
    }

    public static void showPdfQuality(Context context, PdfConfigModel pdfConfigModel, boolean isFolderLock,
                                      BaseDialogView.IOnClickedWithObjectParamCallback callback) {
        DialogPdfQuality dialogPdfQuality = new DialogPdfQuality(context);
        dialogPdfQuality.showDialogView(pdfConfigModel, isFolderLock, callback);
    }

    public static void showPdfNumber(Context context, PdfConfigModel pdfConfigModel, BaseDialogView.IOnClickedWithObjectParamCallback callback) {
        DialogPdfNumber dialogPdfNumber = new DialogPdfNumber(context);
        dialogPdfNumber.showDialogView(pdfConfigModel, callback);
    }

    public static void showAddImageAntiTheft(Context context, ImageAntiTheftConfigModel imageAntiTheftConfigModel,
                                             DialogAddImageAntiTheft.IOnAddImageAntiThefeCallback callback) {
        DialogAddImageAntiTheft dialogAddImageAntiTheft = new DialogAddImageAntiTheft(context);
        dialogAddImageAntiTheft.showDialogView(imageAntiTheftConfigModel, callback);
    }

    public static void showPdfDirection(Context context, PdfConfigModel pdfFile, BaseDialogView.IOnClickedWithObjectParamCallback callback) {
        DialogPdfDirection dialogPdfDirection = new DialogPdfDirection(context);
        dialogPdfDirection.showDialogView(pdfFile, callback);
    }

    public static void showSubscribeSuccess(Context context, String initValue) {
        DialogSubscribeSuccess dialogSubscribeSuccess = new DialogSubscribeSuccess(context);
        dialogSubscribeSuccess.showDialogView(initValue);
    }

    public static void showDialogPermissionDenyTip(Context context, String tip) {
        DialogPermissionDenyTip dialogPermissionDenyTip = new DialogPermissionDenyTip(context);
        dialogPermissionDenyTip.showDialogView(tip);
    }

    /**
     * Needs an Activity rather than a Context, and returns the shown menu so the caller can keep a
     * reference to it.
     */
    public static PopupShareMenu showShareMenu(Activity activity,
                                               View anchorView,
                                               PdfFile pdfFile,
                                               ArrayList<ImageFile> imageFileList,
                                               PopupShareMenu.IOnShareMenuCallback callback) {
        PopupShareMenu popupShareMenu = new PopupShareMenu(activity);
        popupShareMenu.showDialogView(anchorView, pdfFile, imageFileList, callback);
        return popupShareMenu;
    }

    /**
     * Only shows an ad when the caller asks for one, the user is not VIP, this is not the first
     * call after the first-show flag was set, and both GoogleAdsUtils checks pass; in every other
     * case the callbacks run at once.
     */
    public static void showFullAdsAndNav(final Activity activity,
                                         boolean preNeedShowAds,
                                         final IOnAdsBeforeCallback onAdsBeforeCallback) {
        // Example: isVip false and isFirstShowFullAds true gives preShow false, so this call shows
        // no ad; the flag is then cleared, so a later call with isVip still false gets preShow
        // true.
        boolean preShow = !GlobalSetting.isVip && !GlobalSetting.isFirstShowFullAds;

        // Cleared on every call, whether or not an ad is shown, so the suppression applies to only
        // one call after the flag is set true.
        GlobalSetting.isFirstShowFullAds = false;

        // The conditions are checked in order with short-circuiting, so the two GoogleAdsUtils
        // checks are only reached when the caller wants an ad and preShow is true.
        if (preNeedShowAds
                && preShow
                && GoogleAdsUtils.getInstance().canShowInterstitialAd()
                && GoogleAdsUtils.getInstance().canShowInterstitial()) {
            // onAdsBefore runs synchronously, before anything is scheduled, so the caller can
            // prepare its screen before the ad is requested.
            if (onAdsBeforeCallback != null) {
                onAdsBeforeCallback.onAdsBefore();
            }

            // The no-argument Handler binds to the calling thread's Looper, so this method has to
            // be called from a thread that has one, normally the main thread; both delayed
            // runnables then run on that thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The timing is onAdsBefore, then about 10 ms, then showFullAds, then about 50
                    // ms, then onAdsAfter; nothing here waits for the ad to be closed before
                    // onAdsAfter fires.
                    GoogleAdsUtils.getInstance().showFullAds(activity);
                    final Handler handler2 = new Handler();
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The null check is repeated inside the runnable because the callback
                            // is optional, and on this path onNoShowAds is never called.
                            if (onAdsBeforeCallback != null) {
                                onAdsBeforeCallback.onAdsAfter();
                            }
                        }
                    }, 50);
                }
            }, 10);
        } else { //不展示任何广告
            // When no ad is shown, all three callbacks run synchronously in the order onAdsBefore,
            // onAdsAfter, onNoShowAds, so code in before/after runs on both paths and only
            // onNoShowAds tells the caller that no ad was shown.
            if (onAdsBeforeCallback != null) {
                onAdsBeforeCallback.onAdsBefore();
                onAdsBeforeCallback.onAdsAfter();
                onAdsBeforeCallback.onNoShowAds();
            }
        }
    }

    /**
     * Implementers should expect onAdsBefore and onAdsAfter on both paths, with onNoShowAds added
     * only when no ad is shown.
     */
    public interface IOnAdsBeforeCallback {
        void onAdsBefore();  //在广告显示之前调用

        void onNoShowAds();  //不展示广告时调用

        void onAdsAfter();  //在广告显示之后调用
    }

    public static void showRewardRemoveWatermarkTip(Activity activity, boolean isForce, boolean isOverdueVip) {
        // isForce bypasses the SpUtils check; the display event is logged only when the dialog is
        // actually created and shown.
        if (SpUtils.canShowRewardRemoveWatermarkTip() || isForce) {
            RemoveWatermarkTipDialog dialog = new RemoveWatermarkTipDialog(activity, isOverdueVip);
            dialog.showDialogView();

            FirebaseUtils.logEvent("POPUP_REMOVEWATERMARK_DISPLAY");
        }
    }

    /**
     * 跳转到谷歌市场
     *
     * @param url
     */
    public static void openMarket(Context context, String url) {
        // A null or empty URL returns silently without starting anything.
        if (Utility.isNullOrEmpty(url)) {
            return;
        }

        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        if (Utility.isNullOrEmpty(query)) {
            // Without a query, the original URI is opened directly with no try/catch, so an
            // ActivityNotFoundException here reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query));
                // Restricting the intent to the Play Store package means startActivity throws
                // ActivityNotFoundException when that app is missing, which triggers the fallback
                // below.
                intent.setPackage("com.android.vending");
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * 跳转谷歌商店
     */
    public static void navThisGooglePlay(Context context, boolean homeView) {
        // The store lookup uses this app's own package name, so the page opened is always this
        // app's listing.
        String pname = context.getPackageName();

        try {
            //Intent.ACTION_VIEW = "android.intent.action.VIEW"
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pname));
            //com.android.vending = 谷歌商店包名
            intent.setPackage("com.android.vending");
            // Unlike openMarket, any Exception from this launch is caught, not just
            // ActivityNotFoundException.
            context.startActivity(intent);
        } catch (Exception ex) {
            // This is sometimes thrown when no Market is installed
            try {
                // The web page fallback uses the same package id; if this launch also fails the
                // method returns quietly, and the homeView parameter is not used.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pname)));
            } catch (Exception ex2) {
            }
        }
    }
}
