/*
 * Shows a centered campaign popup in an untitled dialog with a transparent window background, with
 * a bitmap and three tap targets. The caller hands over the bitmap through setImage before the
 * view is built, and the message ids through the arguments bundle. When arguments exist,
 * onViewCreated scales the bitmap to the popup width, shows it and reports the message as read. If
 * no bitmap was set, it dismisses the popup instead. Each tap passes the arguments, converted to
 * JSON, to the optional listener and then closes the popup.
 */
package com.belnovex.android;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belnovex.android.interfaces.OnCampaignClickListener;

import org.json.JSONObject;

public class FPCenterPopup extends DialogFragment implements View.OnClickListener {
    /**
     * Bitmap supplied by setImage; onViewCreated may replace it with a scaled copy that fits the
     * container width.
     */
    private Bitmap image;
    /**
     * Optional; every listener call is null-checked, so taps still dismiss the popup when it is
     * unset.
     */
    private OnCampaignClickListener campaignListener;

    public void setCampaignListener(OnCampaignClickListener listener) {
        campaignListener = listener;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without the transparent drawable the default dialog frame would show around the layout's
        // own background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fp_center_style_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dismissAllowingStateLoss does not throw when the fragment's state has already been
        // saved, which can be the case this late in the lifecycle.
        this.dismissAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        int width = FPUtility.getInstance().getSmallerWindowDimension(getActivity());
        // Runs on every resume, so the width is re-applied after the dialog is recreated. The
        // height fills the parent.
        this.getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View v_today_close = view.findViewById(R.id.btn_today_close);
        View close = view.findViewById(R.id.btn_close);
        View container = view.findViewById(R.id.container);
        ImageView imgv_image = view.findViewById(R.id.imgv_image);

        v_today_close.setOnClickListener(this);
        close.setOnClickListener(this);
        imgv_image.setOnClickListener(this);

        if(getArguments() != null) {
            String imageAddress = getArguments().getString("m_img_link");
            // The cast requires the container's parent to be a ConstraintLayout; any other parent
            // throws ClassCastException here.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
            int margin = 0;
            if(params != null) {
                margin = params.leftMargin + params.rightMargin;
            }
            // For example, a smaller window dimension of 1080 with left and right margins of 40
            // each gives a width of 1000.
            int width = FPUtility.getInstance().getSmallerWindowDimension(getActivity()) - margin;
            if(image == null) {
                // This early return also skips setReadMsg, so a popup without a bitmap is never
                // reported as read.
                dismiss();
                return;
            }
            else if(width != image.getWidth()){
                // For example, width 1000 and a 500x800 bitmap give a ratio of 2.0 and a 1000x1600
                // copy. Float casts truncate, so a non-integral ratio can leave the width a pixel
                // short.
                float adjustRatio = ((float)width / image.getWidth());
                int newWidth = (int) (image.getWidth() * adjustRatio);
                int newHeight = (int) (image.getHeight() * adjustRatio);
                image = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
            }

            // Keeps the aspect ratio at the target width with integer division. For the 1000x1600
            // example this gives 1600.
            final int adjustedHeight = (image.getHeight() * width) / image.getWidth();
            imgv_image.getLayoutParams().height = adjustedHeight;
            imgv_image.setImageBitmap(image);
            setReadMsg();
        }
    }

    @Override
    public void onClick(View view) {
        // Built once before the id check, so each listener method receives the same JSON form of
        // the arguments.
        JSONObject resObj = FPUtility.getInstance().bundleToJson(getArguments());

        int id = view.getId();
        if(id == R.id.btn_today_close) {
            if(getArguments() != null) {
                // Records the m_idx entry only; unlike an image tap, nothing is sent to the
                // server.
                FPUtility.getInstance().recordCampaignEntry(getArguments().getString("m_idx"));
            }
            if(campaignListener != null) {
                campaignListener.onNotToday(resObj);
            }
        }
        else if(id == R.id.btn_close) {
            if(campaignListener != null) {
                campaignListener.onClose(resObj);
            }
        }
        else if(id == R.id.imgv_image) {
            checkMsg();
            if(campaignListener != null) {
                campaignListener.onClick(resObj);
            }
        }
        // Every click dismisses, including one from a view whose id matches no branch.
        dismiss();
    }

    /**
     * Records the same m_idx entry as the not-today button, then reports the message as checked.
     * The server result is only logged.
     */
    private void checkMsg() {
        if(getArguments() != null) {
            FPUtility.getInstance().recordCampaignEntry(getArguments().getString("m_idx"));
            String c_idx = getArguments().getString("c_idx");
            String m_idx = getArguments().getString("m_idx");
            BelnoVexManager.getInstance(getContext()).checkCampaignMessage(c_idx, m_idx, new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String status, String message, JSONObject content) {
                    FPLogger.i("checkMsg onComplete", "code : " + status + " | message : " + message);
                }

                @Override
                public void onError(String status, String message) {
                    FPLogger.i("checkMsg onError", "code : " + status + " | message : " + message);
                }
            });
        }
    }

    /**
     * Server result is only logged. Bundle.getString returns null for a missing key, so absent ids
     * are passed on as null.
     */
    private void setReadMsg() {
        if(getArguments() != null) {
            String c_idx = getArguments().getString("c_idx");
            String m_idx = getArguments().getString("m_idx");
            BelnoVexManager.getInstance(getContext()).setCampaignMessageRead(c_idx, m_idx, new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String status, String message, JSONObject content) {
                    FPLogger.i("setReadMsg onComplete", "code : " + status + " | message : " + message);
                }

                @Override
                public void onError(String status, String message) {
                    FPLogger.i("setReadMsg onError", "code : " + status + " | message : " + message);
                }
            });
        }
    }

    /**
     * Must be called before the view is created; onViewCreated dismisses when no bitmap is
     * present.
     */
    public void setImage(Bitmap image) {
        this.image = image;
    }
}
