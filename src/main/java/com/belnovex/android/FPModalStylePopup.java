/*
 * Shows a campaign image in a Material bottom sheet with close and not-today controls, and reports
 * each outcome to an OnCampaignClickListener. The caller passes the bitmap through setImage and
 * the listener through setCampaignListener. The arguments bundle supplies c_idx, m_idx and vmode,
 * and it is turned into JSON for every listener call. When the view is created, the image is
 * scaled to the window: in portrait right away to the smaller window dimension, and in landscape
 * after layout to the window height left over after the button container. Showing the sheet marks
 * the message read, and tapping the image reports it as checked before the sheet is dismissed.
 */
package com.belnovex.android;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import com.belnovex.android.interfaces.OnCampaignClickListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONObject;

/**
 * 하단에서 올라오는 메시지 노출용 BottomSheet 팝업
 */
public class FPModalStylePopup extends BottomSheetDialogFragment implements View.OnClickListener {

    // 이미지 메시지
    private Bitmap image;
    /**
     * Receives onClick, onClose and onNotToday with the arguments as JSON. It may be null, and
     * every call site checks before using it.
     */
    private OnCampaignClickListener listener;
    /**
     * The containers' heights feed adjustImageSize in landscape, and their widths are set to the
     * scaled image width in both orientations.
     */
    private View topContainer;
    private View bottomContainer;
    private ImageView imageView;
    /**
     * Records the entry for m_idx locally, then sends a check for c_idx and m_idx through
     * BelnoVexManager. Both outcomes are only logged, so a failed request leaves the popup
     * unchanged. Without arguments it does nothing.
     */
    private void checkMessage() {
        if (getArguments() != null) {
            FPUtility.getInstance().recordCampaignEntry(getArguments().getString("m_idx"));
            BelnoVexManager.getInstance(getContext()).checkCampaignMessage(getArguments().getString("c_idx"), getArguments().getString("m_idx"), new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String code, String message, JSONObject object) {
                    FPLogger.i("checkMsg onComplete", "code : " + code + " | message : " + message);
                }

                @Override
                public void onError(String code, String message) {
                    FPLogger.i("checkMsg onError", "code : " + code + " | message : " + message);
                }
            });
        }
    }

    /**
     * Fits the image to the window height minus containerHeight, which must already be measured;
     * it is only reached from the posted adjusters. Example: a window height of 1080 and a
     * container of 180 give 900, so a 600x450 bitmap scales by 2.0 to 1200x900 and the view and
     * both containers get width 1200.
     */
    private void adjustImageSize(int containerHeight) {
        int finalImageHeight = FPUtility.getInstance().getWindowHeight(getActivity()) - containerHeight;

        // The bitmap is rebuilt only when its height differs, and the scaled copy replaces the
        // field, so the size math below uses the new dimensions.
        if (finalImageHeight != image.getHeight()) {
            final float scale = (float) finalImageHeight / image.getHeight();
            int dstWidth = (int) (image.getWidth() * scale);
            int dstHeight = (int) (image.getHeight() * scale);
            image = Bitmap.createScaledBitmap(image, dstWidth, dstHeight, true);
        }

        // Width follows the target height by aspect ratio. After scaling it equals the bitmap
        // width, apart from rounding by the int casts above.
        int finalImageWidth = image.getWidth() * finalImageHeight / image.getHeight();
        imageView.getLayoutParams().width = finalImageWidth;
        imageView.getLayoutParams().height = image.getHeight();

        topContainer.getLayoutParams().width = image.getWidth();
        bottomContainer.getLayoutParams().width = image.getWidth();

        imageView.setImageBitmap(image);
    }

    /**
     * Handles the five views registered in onViewCreated. The JSON copy of the arguments is built
     * first, so each branch hands the listener the same data.
     */
    @Override
    public void onClick(View v) {
        JSONObject object = FPUtility.getInstance().bundleToJson(getArguments());

        int id = v.getId();
        if (id == R.id.txtv_today_close || id == R.id.btn_today_close) {
            // Not-today records the entry for m_idx before the listener is told, while a plain
            // close records nothing.
            FPUtility.getInstance().recordCampaignEntry(getArguments().getString("m_idx"));
            if (listener != null) {
                listener.onNotToday(object);
            }
        } else if (id == R.id.imgv_close || id == R.id.btn_close) {
            if (listener != null) {
                listener.onClose(object);
            }
        } else if (id == R.id.imgv_image) {
            // A tap on the image reports the message as checked before the listener's onClick
            // runs.
            checkMessage();
            if (listener != null) {
                listener.onClick(object);
            }
        }

        // Every tap on a registered view closes the sheet, whatever the listener did.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The sheet settings are applied in the show listener, where the Material
        // design_bottom_sheet view is looked up in the shown dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> {
            Dialog dialogM = (BottomSheetDialog) dialogInterface;
            View bottomSheetDialog = dialogM.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            // Clearing the sheet's own background lets the image's rounded top corners show
            // against what is behind.
            bottomSheetDialog.setBackgroundResource(android.R.color.transparent);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetDialog);
            // The sheet opens fully expanded. With skipCollapsed and hideable set, a downward drag
            // hides it instead of stopping at a collapsed height.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);
            behavior.setHideable(true);
            // A swipe or outside touch reports onClose here; the buttons' dismiss() clears this
            // listener before the dialog closes, so a tap is reported once.
            dialogM.setOnDismissListener(dialogInterface1 -> {
                // Builds the same JSON as onClick, so a swipe-away close carries the same data as
                // the close button.
                JSONObject object = FPUtility.getInstance().bundleToJson(getArguments());
                if (FPModalStylePopup.this.listener != null) {
                    FPModalStylePopup.this.listener.onClose(object);
                }
                dismiss();
            });
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fp_modal_style_layout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Wires the controls, rounds the image and sizes it for the current orientation. Without
     * arguments, the image sizing, the mode choice and the read marking are all skipped, and the
     * layout shows as inflated.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Group grpTop = view.findViewById(R.id.grp_top);
        Group grpBottom = view.findViewById(R.id.grp_bottom);
        View txtvTodayClose = view.findViewById(R.id.txtv_today_close);
        View imgvClose = view.findViewById(R.id.imgv_close);
        View btnTodayClose = view.findViewById(R.id.btn_today_close);
        View btnClose = view.findViewById(R.id.btn_close);

        topContainer = view.findViewById(R.id.rl_container);
        bottomContainer = view.findViewById(R.id.ll_container);
        imageView = view.findViewById(R.id.imgv_image);

        txtvTodayClose.setOnClickListener(this);
        imgvClose.setOnClickListener(this);
        btnTodayClose.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        imageView.setOnClickListener(this);

        // Outline clipping needs API 21; on older devices the image keeps square corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    int curveRadius = (int) getContext().getResources().getDimension(R.dimen.fp_24dp);
                    // The outline reaches curveRadius below the view's bottom, so only the two top
                    // corners fall inside the view and get rounded. With the 24dp radius, the rect
                    // runs from 0,0 to width by height plus 24dp.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + curveRadius, curveRadius);
                }
            });
            imageView.setClipToOutline(true);
        }

        if (getArguments() != null) {
            // A sheet recreated by the framework has no image, so it closes as FPCenterPopup does.
            if (image == null) {
                dismiss();
                return;
            }
            // A vmode of "ba" shows the top group; any other or missing value shows the bottom
            // group.
            if(isBannerMode()){
                grpTop.setVisibility(View.VISIBLE);
            }else{
                grpBottom.setVisibility(View.VISIBLE);
            }

            // Portrait can size from the window width at once, while landscape needs a container
            // height that is known only after layout.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Example: a smaller window dimension of 1080 and a 540x720 bitmap give a scale of
                // 2.0 and a 1080x1440 bitmap.
                int finalImageWidth = FPUtility.getInstance().getSmallerWindowDimension(getActivity());

                if (finalImageWidth != image.getWidth()) {
                    final float scale = (float) finalImageWidth / image.getWidth();
                    int dstWidth = (int) (image.getWidth() * scale);
                    int dstHeight = (int) (image.getHeight() * scale);
                    image = Bitmap.createScaledBitmap(image, dstWidth, dstHeight, true);
                }

                // The height is recomputed from the scaled bitmap by aspect ratio, so the view
                // height follows the bitmap even when the casts trimmed a pixel.
                int finalImageHeight = image.getHeight() * finalImageWidth / image.getWidth();
                imageView.getLayoutParams().width = image.getWidth();
                imageView.getLayoutParams().height = finalImageHeight;
                topContainer.getLayoutParams().width = image.getWidth();
                bottomContainer.getLayoutParams().width = image.getWidth();

                imageView.setImageBitmap(image);
            } else {
                if(isBannerMode()){
                    // Posted so that the container's getHeight() is read after the first layout
                    // pass rather than before it.
                    topContainer.post(() -> adjustTopContainer());
                }else{
                    bottomContainer.post(() -> adjustBottomContainer());
                }
            }
            // The message is marked read once per view creation, after sizing, and only when
            // arguments exist.
            markMessageRead();
        }
    }

    /**
     * Called only inside the argument check. equalsIgnoreCase on the literal treats a missing
     * vmode as not banner.
     */
    private boolean isBannerMode() {
        if("ba".equalsIgnoreCase(getArguments().getString("vmode"))){
            return true;
        }
        return false;
    }

    /**
     * The two adjusters differ only in which container's height is subtracted from the window
     * height.
     */
    private void adjustTopContainer() {
        adjustImageSize(topContainer.getHeight());
    }

    private void adjustBottomContainer() {
        adjustImageSize(bottomContainer.getHeight());
    }

    /**
     * Sends the read mark for c_idx and m_idx; both outcomes are only logged.
     */
    private void markMessageRead() {
        if (getArguments() != null) {
            BelnoVexManager.getInstance(getContext()).setCampaignMessageRead(getArguments().getString("c_idx"), getArguments().getString("m_idx"), new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String code, String message, JSONObject object) {
                    FPLogger.i("setReadMsg onComplete", "code : " + code + " | message : " + message);
                }

                @Override
                public void onError(String code, String message) {
                    FPLogger.i("setReadMsg onError", "code : " + code + " | message : " + message);
                }
            });
        }
    }

    /**
     * The listener is held only in this field, so a recreated sheet starts without one.
     */
    public void setCampaignListener(OnCampaignClickListener campaignListener) {
        listener = campaignListener;
    }

    /**
     * Must be called before the view is created, because the sizing code reads this field.
     */
    public void setImage(Bitmap image) {
        this.image = image;
    }

}
