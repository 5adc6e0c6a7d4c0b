/*
 * Shows a campaign message as a card that slides down from the top of the screen, with the title,
 * text, optional image and colours taken from the arguments bundle. After the first layout, the
 * window is moved above the screen and slid back in, and a main-thread handler hides it 3000 ms
 * after the slide-in ends unless a touch cancels that. The card's touch listener moves the window
 * with the finger. A drag past 30 percent of the card height dismisses the card; anything shorter
 * counts as a tap that reports the message and calls the listener, and either way the card slides
 * up and is dismissed. Touches outside the card pass to the window behind.
 */
package com.belnovex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.belnovex.android.interfaces.OnCampaignClickListener;

import org.json.JSONObject;

/**
 * 상단에서 내려오는 푸시 스타일 팝업
 */
public class FPPushStylePopup extends DialogFragment {
    // 노출 애니메이션 시간
    private final int animShowDuration = 300;

    // 닫힘 애니메이션 시간
    private final int hideDuration = 100;

    // Dialog 원상복귀 애니메이션 시간
    private final int snapDuration = 200;

    /**
     * Card that holds the content. Its height sets how far up the window must move to leave the
     * screen.
     */
    private CardView container;

    // 3초뒤 사라지는 메시지 이벤트 번호
    private final int autoHideWhat = 1000;

    // 3초뒤 사라지는 시간
    private final long autoHideDelay = 3000;

    // dialog가 드래그된 정보
    private float dragProgress;

    /**
     * Offset between the card's y and the finger at ACTION_DOWN, so the window follows the finger
     * without jumping.
     */
    private float touchOffsetY;
    private OnCampaignClickListener listener;

    // dialog터치 이벤트
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchOffsetY = v.getY() - event.getRawY();
                    // Touching stops the pending auto-hide, so the card stays while it is held.
                    handler.removeMessages(autoHideWhat);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float y = event.getRawY() + touchOffsetY;
                    // dragProgress is the drag distance as a share of the card height. For
                    // example, a y of -80 on a 200 px card gives 0.4.
                    dragProgress = Math.abs(y / v.getHeight());

                    // 상태바가 가려지지 않도록 조정
                    float finalY = y - FPUtility.getInstance().getStatusBarHeight(getContext());
                    // While finalY is above -79, the window stays pinned at its resting position
                    // and progress resets, so the card can never be pulled downward. Example: with
                    // a status bar of 63, a y of -10 gives -73 and the card stays pinned at -63,
                    // while a y of -40 gives -103 and the window moves there.
                    if (finalY > -79.0F) {
                        finalY = -FPUtility.getInstance().getStatusBarHeight(getContext());
                        dragProgress = 0;
                    }
                    // A duration of 0 moves the window instantly with each MOVE event.
                    getDecorView().animate()
                            .y(finalY)
                            .setDuration(0)
                            .start();
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // Above 0.3 the gesture counts as a swipe: all handler messages are dropped
                    // and no click is reported. A progress of exactly 0.3 still counts as a tap.
                    if (Math.abs(dragProgress) > 0.3) {
                        // 드래그 중이었으니 3초뒤 사라지는 메시지 지움
                        handler.removeCallbacksAndMessages(null);
                    } else {
                        // dialog 원상 복귀
                        getDecorView().animate()
                                .y(-FPUtility.getInstance().getStatusBarHeight(getContext()))
                                .setDuration(snapDuration)
                                .start();

                        // 클릭 처리
                        if (listener != null) {
                            // The message is checked and onClick is called only when a listener is
                            // set; without one, a tap just closes the card.
                            checkMessage();
                            JSONObject object = FPUtility.getInstance().bundleToJson(getArguments());
                            listener.onClick(object);
                        }
                    }
                    // Both branches end here, so every finger lift closes the card.
                    hidePopup();
                    break;
            }

            // Not consuming the event relies on the card being clickable, which makes it accept
            // ACTION_DOWN so that later MOVE and UP events still arrive.
            return false;
        }
    };
    /**
     * Records the entry for m_idx, then sends a check for c_idx and m_idx through BelnoVexManager;
     * both outcomes are only logged.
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
     * Back is handled on key-up: auto-hide is cancelled and the card slides away before
     * dismissing. Returning true stops the dialog's own back handling from closing it at once.
     */
    private boolean handleKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            handler.removeCallbacksAndMessages(null);
            hidePopup();
            return true;
        }

        return false;
    }


    /**
     * Moves the window fully above the screen, by the card height plus the status bar, in 100 ms,
     * and dismisses when the animation ends.
     */
    private void hidePopup() {
        getDecorView().animate()
                .y(-(container.getHeight() + FPUtility.getInstance().getStatusBarHeight(getContext())))
                .setDuration(hideDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        dismiss();
                    }
                })
                .start();
    }

    /**
     * Valid only while the dialog exists. All window movement goes through this view.
     */
    private View getDecorView() {
        return getDialog().getWindow().getDecorView();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // With no title bar, the window holds only the card.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 팝업 밖의 터치는 뒤쪽 창으로 전달
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // Without dimming, the screen behind stays as it was.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // 배경 없애기
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        // Top gravity anchors the window to the top edge, so the y values are measured from there.
        dialog.getWindow().setGravity(Gravity.TOP);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fp_push_style_layout, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops the pending auto-hide while paused; onResume queues a new one.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The window width is set here to the smaller window dimension, so portrait and landscape
        // use the same card width.
        getDialog().getWindow().setLayout(
                FPUtility.getInstance().getSmallerWindowDimension(getActivity()),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Queues an auto-hide only when none is pending. showPopup later replaces it with one
        // timed from the end of the slide-in.
        if (handler != null && !handler.hasMessages(autoHideWhat)) {
            handler.sendEmptyMessageDelayed(autoHideWhat, autoHideDelay);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Routes back presses to handleKey.
        getDialog().setOnKeyListener(this::handleKey);

        container = view.findViewById(R.id.container);

        TextView txtvTitle = view.findViewById(R.id.txtv_title);
        TextView txtvMessage = view.findViewById(R.id.txtv_message);
        ImageView imgvImage = view.findViewById(R.id.imgv_image);

        container.setClickable(true);
        container.setOnTouchListener(touchListener);
        // Posted so the card has a measured height. The window first jumps above the screen by
        // that height plus the status bar, and then showPopup slides it in.
        container.post(new Runnable() {
            @Override
            public void run() {
                int statusBarHeight = FPUtility.getInstance().getStatusBarHeight(getContext());

                // dialog가 화면위에 안 보이도록 처리
                getDecorView().animate()
                        .y(-(container.getHeight() + statusBarHeight))
                        .setDuration(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                showPopup(); // 뷰가 그려진 후 팝업 보여주기 코드 실행
                            }
                        })
                        .start();
            }
        });

        // Without arguments, the card keeps the layout's text and colours and nothing is marked
        // read.
        if (getArguments() != null) {
            String cfontcolor = getArguments().getString("m_fontcolor");

            String cbgcolor = getArguments().getString("m_bgcolor");
            String img_link = getArguments().getString("m_img_link");

            // The title and message pass through unescapeHtml before they are displayed.
            String title = FPUtility.initInstance(getContext()).unescapeHtml(getArguments().getString("m_title"));
            String message = FPUtility.initInstance(getContext()).unescapeHtml(getArguments().getString("m_msg"));

            txtvTitle.setText(title);
            txtvMessage.setText(message);

            if (!TextUtils.isEmpty(cfontcolor)) {
                // Color.parseColor throws on a string it cannot parse; the layout's colour stays.
                try {
                    txtvTitle.setTextColor(Color.parseColor(cfontcolor));
                    txtvMessage.setTextColor(Color.parseColor(cfontcolor));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(cbgcolor)) {
                try {
                    container.setCardBackgroundColor(Color.parseColor(cbgcolor));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // 이미지 메시지
            if (!TextUtils.isEmpty(img_link)) {
                // On success the bitmap fills the image view. On error the view goes GONE, so the
                // card keeps only the text.
                BelnoVexManager.getInstance(getContext()).getAttachedImageURL(img_link, new NetworkUtility.NetworkBitmapListener() {
                    @Override
                    public void onComplete(String resultCode, String resultMessage, Bitmap result) {
                        imgvImage.setImageBitmap(result);
                    }

                    @Override
                    public void onError(String resultCode, String resultMessage) {
                        imgvImage.setVisibility(View.GONE);
                    }
                });
            } else {
                imgvImage.setVisibility(View.GONE);
            }
            // Showing the card marks the message read and records the m_idx entry. A tap records
            // the entry again through checkMessage.
            markMessageRead();
            FPUtility.getInstance().recordCampaignEntry(getArguments().getString("m_idx"));
        }

    }

    private void markMessageRead() {
        if (getArguments() != null) {
            BelnoVexManager.getInstance(getContext()).setCampaignMessageRead(getArguments().getString("c_idx"), getArguments().getString("m_idx"),new NetworkUtility.ObjectListener() {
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
     * Slides the window to -statusBarHeight, its resting position, in 300 ms.
     */
    private void showPopup() {
        getDecorView().animate()
                .y( -FPUtility.getInstance().getStatusBarHeight(getContext()))
                .setDuration(animShowDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The decor view's animator keeps its listener for later animations, so
                        // clearing it stops this end handler from firing again on drag moves.
                        getDecorView().animate().setListener(null);
                        // Auto-hide runs 3000 ms after the slide-in ends, in place of the one
                        // onResume queued.
                        handler.removeMessages(autoHideWhat);
                        handler.sendEmptyMessageDelayed(autoHideWhat, autoHideDelay);
                    }
                })
                .start();
    }

    /**
     * Runs on the main looper, so hidePopup animates on the UI thread. Only autoHideWhat is acted
     * on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case autoHideWhat: {
                    hidePopup();
                    break;
                }
            }
        }
    };

    /**
     * The listener is held only in this field, so a recreated popup has none and a tap on it only
     * closes the card.
     */
    public void setCampaignListener(OnCampaignClickListener listener) {
        this.listener = listener;
    }

}
