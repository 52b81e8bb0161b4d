/*
 * Displays photos full screen on two matrix-scaled ImageViews inside a ViewFlipper, with a bottom
 * control bar that hides itself. Decoding goes to one PhotoDecoder shared by all instances;
 * queueDecode queues a request carrying decodeHandler, and showBitmap hands a bitmap to the UI
 * thread. computeFitMatrix, reachable from helper classes through fitBitmap, builds a centered fit
 * matrix. applyTransform layers scale and translate values from a MatrixInfo on top of baseMatrix
 * for the image in activeSlot. Hiding or detaching the view cancels the hide timer and clears both
 * images and matrices.
 */
package com.gartalin.airshow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.gartalin.airshare.MatrixInfo;
import com.gartalin.airshare.TrackInfo;
import com.gartalin.lib.PhotoDecoder;
import com.gartalin.smartstream.nativedmrlib;

public class ASPhotoView extends RelativeLayout implements View.OnClickListener {

    /**
     * Static, so each inflated instance overwrites the values every instance sees.
     */
    static int screenWidth;
    static int screenHeight;

    static int SLOT_FRONT = 0;
    static int SLOT_BACK = 1;
    static int SLOT_NONE = -1;

    /**
     * Shared by every instance; decoderStarted makes sure only the first constructor sets the
     * dispatch mode and starts it.
     */
    public static PhotoDecoder decoder = new PhotoDecoder("PhotoDecode");
    public static boolean decoderStarted = false;

    ImageView frontImage;
    ImageView backImage;

    private View progressView;
    View overlayView;
    private View bottomBar;
    nativedmrlib nativeLib;
    private boolean controlsVisible;

    ViewFlipper flipper;

    Matrix baseMatrix = new Matrix();
    private final Matrix currentMatrix = new Matrix();

    /**
     * Chooses which ImageView applyTransform updates; any value other than SLOT_FRONT, including
     * SLOT_NONE, selects the back image.
     */
    int activeSlot = SLOT_NONE;

    private final float[] matrixValues = new float[9];

    private Runnable hideControlsTask = new PhotoHideRunnable(this);
    private Handler mHandler = new Handler();

    // Lets the helper classes of this view fit a bitmap into it.
    static void fitBitmap(ASPhotoView view, Bitmap bitmap, Matrix matrix) {
        view.computeFitMatrix(bitmap, matrix);
    }

    public ASPhotoView(Context context) {
        this(context, null);
    }

    public ASPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ASPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!decoderStarted) {
            decoder.setDispatchMode(1);
            decoder.start();
            decoderStarted = true;
        }
    }

    private Handler decodeHandler = new PhotoHandler(this);

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        flipper = (ViewFlipper) findViewById(R.id.vf_photo_nav);
        frontImage = (ImageView) findViewById(R.id.photo_front);
        backImage = (ImageView) findViewById(R.id.photo_back);
        frontImage.setScaleType(ImageView.ScaleType.MATRIX);
        backImage.setScaleType(ImageView.ScaleType.MATRIX);
        progressView = findViewById(R.id.progress_view);
        overlayView = findViewById(R.id.overlay_view);
        bottomBar = findViewById(R.id.control_bar);
        bottomBar.setOnClickListener(this);
        findViewById(R.id.btn_back_touch).setOnClickListener(this);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
        flipper.setOnSystemUiVisibilityChangeListener(new PhotoUiVisibilityListener(this));
        updateSystemUi(false);
        flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (changedView == this && visibility == View.GONE) {
            resetState();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        resetState();
        super.onDetachedFromWindow();
    }

    /**
     * Cancels the pending hide, hides the bar and drops both bitmaps and matrices, so a reused
     * view starts blank.
     */
    private void resetState() {
        scheduleHideControls(false);
        setControlsVisible(false);
        baseMatrix.reset();
        currentMatrix.reset();
        backImage.setImageBitmap(null);
        frontImage.setImageBitmap(null);
    }

    /**
     * A request is added only when the decoder does not already contain an equal task, so repeated
     * calls for the same photo queue it once. Source 0 also notifies nativeLib.
     */
    public void queueDecode(int source, TrackInfo item) {
        PhotoDecodeTask task = new PhotoDecodeTask(item.data, item.path, decodeHandler);
        if (!decoder.contains(task)) {
            decoder.addRequest(task);
        }
        if (source == 0) {
            nativeLib.SetActFinish();
        }
        // With no decoded data yet, the loading state is posted. Progress 101 is at least 100, so
        // updateProgressBar hides the percent panel.
        if (item.data == null) {
            setLoadingState(true);
            updateProgressBar(101, false);
        }
    }

    public void showProgress(int progress, boolean show) {
        setLoadingState(false);
        updateProgressBar(progress, show);
    }

    /**
     * Skipped for a null info or a new picture. Example: scaleX 2 and transXRatio 0.1 on a 1000 px
     * wide view scale by 2, then shift 100 px, applied after baseMatrix.
     */
    public void applyTransform(MatrixInfo matrixInfo) {
        if (matrixInfo != null && !matrixInfo.newPicture) {
            currentMatrix.reset();
            Matrix transMatrix = new Matrix();
            transMatrix.postScale(matrixInfo.scaleX, matrixInfo.scaleY);
            transMatrix.postTranslate(matrixInfo.transXRatio * getWidth(), matrixInfo.transYRatio * getHeight());
            currentMatrix.set(baseMatrix);
            currentMatrix.postConcat(transMatrix);
            if (activeSlot == SLOT_FRONT) {
                frontImage.setImageMatrix(currentMatrix);
            } else {
                backImage.setImageMatrix(currentMatrix);
            }
        }
    }

    /**
     * Scales uniformly by the smaller axis ratio, capped at 2, then centers. Example: a 640x480
     * bitmap in a 1280x720 view gives ratios 2 and 1.5, scale 1.5, size 960x720 and offset (160,
     * 0); a 320x240 bitmap is capped at 2 and offset (320, 120).
     */
    private void computeFitMatrix(Bitmap bitmap, Matrix matrix) {
        float containerWidth = getWidth();
        float containerHeight = getHeight();
        float imageWidth = bitmap.getWidth();
        float imageHeight = bitmap.getHeight();

        matrix.reset();

        float widthRatio = containerWidth / imageWidth;
        float heightRatio = containerHeight / imageHeight;
        float scale = Math.min(Math.min(widthRatio, 2f), Math.min(heightRatio, 2f));
        matrix.postScale(scale, scale);
        matrix.postTranslate((containerWidth - imageWidth * scale) / 2f,
                (containerHeight - imageHeight * scale) / 2f);
    }

    /**
     * Full-screen layout flags are used unless both the hide_systembar property and the
     * dismiss_allow setting are on. In that case only VISIBLE or LOW_PROFILE is applied.
     */
    private void updateSystemUi(boolean showSystemUi) {
        int uiFlags = showSystemUi ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LOW_PROFILE;
        boolean hideSystemBar = SystemProperties.getBoolean("ro.wmt.hide_systembar", false);
        boolean dismissAllowed = Settings.System.getInt(getContext().getContentResolver(),
                "dismiss_allow", 0) == 0 ? false : true;
        if (!hideSystemBar || !dismissAllowed) {
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            if (!showSystemUi) {
                uiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }
        flipper.setSystemUiVisibility(uiFlags);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.control_bar:
                MediaTopbar.goBack(getContext());
                break;
            case R.id.btn_back_touch:
                if (!controlsVisible) {
                    setControlsVisible(true);
                } else {
                    setControlsVisible(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removing first keeps at most one hide task pending, so each show restarts the full 5 second
     * countdown.
     */
    private void scheduleHideControls(boolean show) {
        if (show) {
            mHandler.removeCallbacks(hideControlsTask);
            mHandler.postDelayed(hideControlsTask, 5000L);
        } else {
            mHandler.removeCallbacks(hideControlsTask);
        }
    }

    /**
     * Before inflation bottomBar is null and only the flag changes. Hiding also reapplies the
     * hidden system UI flags.
     */
    final void setControlsVisible(boolean show) {
        controlsVisible = show;
        if (bottomBar != null) {
            if (show) {
                bottomBar.setVisibility(View.VISIBLE);
                scheduleHideControls(true);
                findViewById(R.id.btn_back_touch).setFocusable(false);
            } else {
                bottomBar.setVisibility(View.INVISIBLE);
                scheduleHideControls(false);
                updateSystemUi(false);
                findViewById(R.id.btn_back_touch).setFocusable(true);
            }
        }
    }

    final void setLoadingState(boolean show) {
        post(new LoadingOverlayRunnable(this, show));
    }

    /**
     * Values below 100 show "n%", with the indeterminate bar when isLocal is true and the
     * determinate bar otherwise. 100 or more hides the panel.
     */
    private void updateProgressBar(int progress, boolean isLocal) {
        if (progress < 100) {
            progressView.setVisibility(View.VISIBLE);
            ((TextView) progressView.findViewById(R.id.progress_percent))
                    .setText(progress + "%");
            ProgressBar indeterminate = (ProgressBar) progressView
                    .findViewById(R.id.progress_bar_indeter);
            ProgressBar determinate = (ProgressBar) progressView
                    .findViewById(R.id.progress_bar_deter);
            if (isLocal) {
                indeterminate.setVisibility(View.VISIBLE);
                determinate.setVisibility(View.GONE);
            } else {
                indeterminate.setVisibility(View.GONE);
                determinate.setVisibility(View.VISIBLE);
            }
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * getContext() must be an Activity or the cast throws; this lets decoder callbacks on other
     * threads deliver bitmaps.
     */
    final void showBitmap(Bitmap bitmap) {
        ((Activity)getContext()).runOnUiThread(new PhotoBitmapUpdater(this, bitmap));
    }
}
