/*
 * Receives push messages through the BelnoVexFcmListener callback and turns each one into a system
 * notification that opens MainActivity. onMessage sends every message to showNotification. That
 * method URL-decodes the text and link, builds a per-tag channel on Android O and later, and posts
 * the notification. Both the channel and the notification follow the "Vibe" and "Sound"
 * preferences read through CommonUtils. createNotificationChannel is a second path that builds and
 * shows the notification through FingerNotification on one fixed channel.
 */
package kr.co.prileno;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.belnovex.android.FingerNotification;
import com.belnovex.android.BelnoVexFcmListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import kr.co.prileno.utils.CommonUtils;

public class IntentService extends BelnoVexFcmListener {
    @Override
    public void onMessage(Context context, Bundle message) {
        // showNotification builds and posts it; createNotificationChannel is not called from here.
        showNotification(message);
    }

    /**
     * Posts the message itself through FingerNotification. Its intent carries no "url" extra, so
     * tapping it always opens MainActivity with no link.
     */
    private void createNotificationChannel(Bundle message){
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            // The current time in milliseconds, cast to int, serves as the request code, so each
            // PendingIntent gets its own request code. Android 12 (S) and later require a
            // mutability flag, which is why FLAG_IMMUTABLE is added there.
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else  {
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        FingerNotification noti = new FingerNotification(this);
        noti.setIcon(R.mipmap.ic_launcher_);
        noti.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_));

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            noti.setColor(Color.rgb(0, 114, 162));//노티에 배경색 설정
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            noti.createChannel("channel_id", "channel_name");            // 해당 채널의 이름이 보여집니다.
        }
        // Vibration is turned off only when "Vibe" is set to something other than "Y". For
        // example, "N" gives {0}, while "Y" or an unset empty value gives the pattern.
        if (!CommonUtils.getPref(getApplicationContext(), "Vibe").equals("Y") && !CommonUtils.getPref(getApplicationContext(), "Vibe").equals("")) {
            noti.setVibrate(new long[]{0}); //진동 끄기
        } else {
            noti.setVibrate(new long[]{0, 500, 600, 1000});//진동 패턴
        }

        if (CommonUtils.getPref(getApplicationContext(), "Sound").equals("N")) {
            noti.setSound(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.mute));//mute 파일이 해당 이름으로 존재해야 함
        }

        noti.setLights(Color.parseColor("#ffff00ff"), 500, 500);
        noti.showNotification(message, pendingIntent);
    }

    //FCM 알림 처리
    private void showNotification(Bundle message){

        // multiLine starts as the raw text and inlink as "", so if decoding throws, the
        // notification still shows the undecoded message and no link. Decoding also turns '+' into
        // a space and %0A into a line break.
        String multiLine = message.getString("data.message");
        String inlink = "";
        try {
            //멀티라인 & 특수문자(&) decode 처리
            multiLine = URLDecoder.decode(message.getString("data.message"), "utf-8");

            if(!CommonUtils.isEmpty(message.getString("data.inlink"))) {
                inlink = URLDecoder.decode(message.getString("data.inlink"), "utf-8");
            }

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        // The msgTag value is appended to the channel id and name, so each distinct tag gets its
        // own channel. A missing tag gives "channel_idnull".
        String notificationId = message.getString("data.msgTag");
        NotificationChannel mChannel = null;
        // Oreo API 이상부터 채널 생성 필요.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mChannel = new NotificationChannel("channel_id"+notificationId, "channel_name"+notificationId, NotificationManager.IMPORTANCE_DEFAULT); //채널 ID, 채널 이름, 중요도
            mChannel.setDescription("channel description"); //채널의 설명 또는 Description
            mChannel.enableLights(true); //노티가 올 때 불빛을 설정
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(true);

            // Same rule as in createNotificationChannel: only a non-empty value other than "Y"
            // silences the channel. Android keeps a channel's sound and vibration once it is
            // created, so a changed preference only reaches channels created after the change.
            if (!CommonUtils.getPref(getApplicationContext(), "Vibe").equals("Y") && !CommonUtils.getPref(getApplicationContext(), "Vibe").equals("")) {
                mChannel.setVibrationPattern(new long[]{0}); //진동 끄기
            } else {
                mChannel.setVibrationPattern(new long[]{1000, 1000}); //진동 켜기
            }
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);//잠금화면 표시 모드 설정

            if (CommonUtils.getPref(getApplicationContext(), "Sound").equals("N")) {
                mChannel.setSound(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.mute), null);//mute 파일이 해당 이름으로 존재해야 함
            }

            notificationManager.createNotificationChannel(mChannel);

        }

        Intent intent = new Intent(this, MainActivity.class);
        // The "url" extra is added whenever data.inlink is non-empty, even if decoding failed. In
        // that case the extra is "".
        if(!CommonUtils.isEmpty(message.getString("data.inlink"))) {
            intent.putExtra("url", inlink);
        }
        // CLEAR_TASK together with the flags set on this intent restarts MainActivity in a fresh
        // task, so it receives the url through its launch intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else  {
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }


        Uri defaultSoundUri;
        // Only an exact "N" swaps in the bundled mute sound. Any other value, including empty,
        // uses the device's default notification sound.
        if(CommonUtils.getPref(getApplicationContext(),"Sound").equals("N")) {
            defaultSoundUri= Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.mute); //mute 파일이 해당 이름으로 존재해야 함.
        }else{
            defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        long[] default_vibration = { 1000, 1000 };

        // This check differs from the channel's. Only "N" disables vibration here, so a value such
        // as "X" silences the channel but keeps {1000, 1000} on the builder.
        if(CommonUtils.getPref(getApplicationContext(),"Vibe").equals("N")) {
            default_vibration = new long[]{0};
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher_)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(message.getString("data.title"))
                .setContentText(multiLine)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)                    // 알림 소리
                .setVibrate(default_vibration)                //진동 설정
                .setLights(Color.BLUE, 1, 1)        // 알림 led 불빛
                .setContentIntent(pendingIntent);

        // mChannel is non-null only under this same O-or-later condition, so the call cannot
        // dereference null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(mChannel.getId());
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is random in 0 to 999, so notifications normally stack instead of replacing each
        // other. Two that happen to draw the same id replace one another.
        notificationManager.notify(new Random().nextInt(1000), notificationBuilder.build());

    }
}
