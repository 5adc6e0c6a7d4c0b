/*
 * Shows the settings screen for one mode, taken from the "mode" intent extra: title art, two
 * notification switches, three shared sound switches, a language picker and version info. onCreate
 * fonts the whole view tree, restores each switch from preferences, applies the saved language
 * before initViews loads the strings, then starts JsonLoadingTask. Language buttons save the
 * choice and recreate the activity, so onCreate runs again and rebuilds everything under the new
 * locale. Each switch's tag is its preference key, and onclickSw reads it to save the state and,
 * for the two mode switches, to update BelnoVexManager.
 */
package kr.co.prileno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.belnovex.android.BelnoVexManager;

import java.util.Locale;

import kr.co.prileno.utils.CommonUtils;

import org.json.JSONObject;

/**
 * Settings screen for one app mode (the "mode" intent extra). Every exit returns RESULT_OK to
 * the caller, whether by the menu button or by back.
 */
public class Setting extends Activity {

    ImageButton btnEng, btnCh, btnJap, btnKo;
    Context context;
    /**
     * Prefixes the preference keys and BelnoVexManager values of the two notification switches, so
     * each mode keeps its own pair while Sound, Vibe and Mute are shared by all modes.
     */
    String mode;
    boolean isGlobal;

    //프레퍼런스
    Switch swQa, swPersonal, swSound, swVibe, swMute;

    //다국어 처리
    TextView tvSetting, tvChooseLanguage, tvAlarm, tvQaMobileAlarm, tvPersonalNotice, tvInAppSound, tvVibe, tvAppInfo, tvInstalled, tvLastest, tvUpdate;
    ImageButton btnUpdate;

    //폰트
    Typeface mTypeface = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        context = this;

        mode = getIntent().getStringExtra("mode");

        //폰트 설정
        if (mTypeface == null) {
            // The regular font is applied first so that the bold font set on tvSetting just below
            // overrides it for the title only.
            mTypeface = Typeface.createFromAsset(getAssets(), "font/regular.ttf");
        }
        setGlobalFont(getWindow().getDecorView());

        Typeface boldFont = Typeface.createFromAsset(getAssets(), "font/bold.ttf");
        TextView textView = (TextView) findViewById(R.id.tvSetting);

        textView.setTypeface(boldFont);


        FrameLayout bgTitle = (FrameLayout) findViewById(R.id.bgTitle);
        ImageView ivTitle = (ImageView) findViewById(R.id.ivTitle);

        btnEng = (ImageButton) findViewById(R.id.btnEng);
        btnCh = (ImageButton) findViewById(R.id.btnCh);
        btnJap = (ImageButton) findViewById(R.id.btnJap);
        btnKo = (ImageButton) findViewById(R.id.btnKo);

        swQa = (Switch) findViewById(R.id.swQa);
        // The tag doubles as the preference key that onclickSw writes; for mode "global" the keys
        // are "globalqna" and "globalnotice".
        swQa.setTag(mode + "qna");
        swPersonal = (Switch) findViewById(R.id.swPersonal);
        swPersonal.setTag(mode + "notice");
        swSound = (Switch) findViewById(R.id.swSound);
        swSound.setTag("Sound");
        swVibe = (Switch) findViewById(R.id.swVibe);
        swVibe.setTag("Vibe");
        swMute = (Switch) findViewById(R.id.swMute);
        swMute.setTag("Mute");


        // Only a stored "N" unchecks a switch; any other stored value leaves the switch as the
        // layout defines it.
        if (CommonUtils.getPref(context, mode+"qna").equals("N"))
            swQa.setChecked(false);

        if (CommonUtils.getPref(context, mode+"notice").equals("N"))
            swPersonal.setChecked(false);

        if (CommonUtils.getPref(context, "Sound").equals("N"))
            swSound.setChecked(false);

        if (CommonUtils.getPref(context, "Vibe").equals("N"))
            swVibe.setChecked(false);

        if (CommonUtils.getPref(context, "Mute").equals("N"))
            swMute.setChecked(false);

        swQa.setOnClickListener(onclickSw);
        swPersonal.setOnClickListener(onclickSw);
        swSound.setOnClickListener(onclickSw);
        swVibe.setOnClickListener(onclickSw);
        swMute.setOnClickListener(onclickSw);

        if (CommonUtils.getPref(this, "languageType").equals("ja")) {
            //日本語
            btnEng.setImageResource(R.drawable.btn_eng);
            btnCh.setImageResource(R.drawable.btn_ch);
            btnJap.setImageResource(R.drawable.btn_jap_ov);
            btnKo.setImageResource(R.drawable.btn_ko);

            // Passed false because this already runs inside onCreate; recreating here would start
            // onCreate again, which would recreate again on every pass.
            updateLocale(this, Locale.JAPAN, false);
        } else if (CommonUtils.getPref(this, "languageType").equals("zh")) {
            //中国語
            btnEng.setImageResource(R.drawable.btn_eng);
            btnCh.setImageResource(R.drawable.btn_ch_ov);
            btnJap.setImageResource(R.drawable.btn_jap);
            btnKo.setImageResource(R.drawable.btn_ko);

            updateLocale(this, Locale.CHINA, false);
        } else if (CommonUtils.getPref(this, "languageType").equals("ko")) {
            //한국어
            btnEng.setImageResource(R.drawable.btn_eng);
            btnCh.setImageResource(R.drawable.btn_ch);
            btnJap.setImageResource(R.drawable.btn_jap);
            btnKo.setImageResource(R.drawable.btn_ko_ov);

            updateLocale(this, Locale.KOREA, false);
        } else {
            //英語 デフォ選択
            btnEng.setImageResource(R.drawable.btn_eng_ov);
            btnCh.setImageResource(R.drawable.btn_ch);
            btnJap.setImageResource(R.drawable.btn_jap);
            btnKo.setImageResource(R.drawable.btn_ko);

            updateLocale(this, Locale.ENGLISH, false);
        }

        // Runs after the locale is applied so every getString and setText in initViews resolves
        // against the chosen language.
        initViews();

        // The task's result is handled on the UI thread after onCreate returns, so the views it
        // fills already exist.
        new JsonLoadingTask().execute();

        ImageButton btnMenu = (ImageButton) findViewById(R.id.btnMenu);

        // Any mode other than "global", a null extra included, gets the travel background and
        // title; the literal comes first so a null mode does not throw.
        if ("global".equals(mode)) {
            isGlobal = true;
            bgTitle.setBackgroundResource(R.drawable.bg_global);
            ivTitle.setImageResource(R.drawable.title_global2);

        } else {
            isGlobal = false;
            bgTitle.setBackgroundResource(R.drawable.bg_travel);
            ivTitle.setImageResource(R.drawable.title_travel2);
        }
        TextView tvEmail=(TextView)findViewById(R.id.tvEmail);
        tvEmail.setText(CommonUtils.email);

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both exits, this button and onBackPressed, report RESULT_OK, so the caller
                // cannot tell them apart.
                setResult(RESULT_OK);
                finish();
            }
        });


        // Each of the four language buttons highlights itself with its _ov image and plain images
        // for the other three, saves its code and recreates the screen. Example: tapping btnKo
        // stores "ko", recreate runs onCreate, and the "ko" branch there picks Locale.KOREA and
        // btn_ko_ov again.
        findViewById(R.id.btnKo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnEng.setImageResource(R.drawable.btn_eng);
                btnCh.setImageResource(R.drawable.btn_ch);
                btnJap.setImageResource(R.drawable.btn_jap);
                btnKo.setImageResource(R.drawable.btn_ko_ov);
                // The preference must be saved before updateLocale, since the recreated activity
                // decides its language from this stored value, not from the current configuration.
                CommonUtils.setPref(Setting.this, "languageType", "ko");
                updateLocale(context, Locale.KOREA, true);
            }
        });

        findViewById(R.id.btnEng).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnEng.setImageResource(R.drawable.btn_eng_ov);
                btnCh.setImageResource(R.drawable.btn_ch);
                btnJap.setImageResource(R.drawable.btn_jap);
                btnKo.setImageResource(R.drawable.btn_ko);
                CommonUtils.setPref(Setting.this, "languageType", "en");
                updateLocale(context, Locale.ENGLISH, true);
            }
        });

        findViewById(R.id.btnCh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnEng.setImageResource(R.drawable.btn_eng);
                btnCh.setImageResource(R.drawable.btn_ch_ov);
                btnJap.setImageResource(R.drawable.btn_jap);
                btnKo.setImageResource(R.drawable.btn_ko);
                CommonUtils.setPref(Setting.this, "languageType", "zh");
                updateLocale(context, Locale.CHINA, true);

            }
        });

        findViewById(R.id.btnJap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnEng.setImageResource(R.drawable.btn_eng);
                btnCh.setImageResource(R.drawable.btn_ch);
                btnJap.setImageResource(R.drawable.btn_jap_ov);
                btnKo.setImageResource(R.drawable.btn_ko);
                CommonUtils.setPref(Setting.this, "languageType", "ja");
                updateLocale(context, Locale.JAPAN, true);
            }
        });

        findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A market URI for this app's own package name, handed to whichever installed app
                // handles ACTION_VIEW for it.
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            }
        });

    }

    private void initViews() {  // 다국어 필드별 텍스트 설정

        // tvSetting is looked up again here because onCreate only held it in a local variable to
        // set the bold font.
        tvSetting = (TextView) findViewById(R.id.tvSetting);
        tvSetting.setText(getString(R.string.setting));

        tvChooseLanguage = (TextView) findViewById(R.id.tvChooseLanguage);
        tvChooseLanguage.setText(R.string.language);

        tvAlarm = (TextView) findViewById(R.id.tvAlarm);
        tvAlarm.setText(R.string.notifications);

        tvQaMobileAlarm = (TextView) findViewById(R.id.tvQaMobileAlarm);
        tvQaMobileAlarm.setText(R.string.QA);

        tvPersonalNotice = (TextView) findViewById(R.id.tvPersonalNotice);
        tvPersonalNotice.setText(R.string.PersonalNotice);

        tvInAppSound = (TextView) findViewById(R.id.tvInAppSound);
        tvInAppSound.setText(R.string.InAppSounds);

        tvVibe = (TextView) findViewById(R.id.tvVibe);
        tvVibe.setText(R.string.InAppVibe);

        tvAppInfo = (TextView) findViewById(R.id.tvAppInfo);
        tvAppInfo.setText(R.string.ApplicationInfo);

        tvInstalled = (TextView) findViewById(R.id.tvInstalled);
        tvInstalled.setText(R.string.installedVersion);

        tvLastest = (TextView) findViewById(R.id.tvLastest);
        tvLastest.setText(R.string.LastestVersion);

        tvUpdate = (TextView) findViewById(R.id.tvUpdate);
        tvUpdate.setText(R.string.Update);

    }

    /**
     * Changes the locale of the shared Resources and the JVM default. When recreateActivity is
     * true, the activity is rebuilt so that every view picks up the new strings.
     */
    private void updateLocale(Context context, Locale locale, boolean recreateActivity) {  // 로케일 적용, recreateActivity 이면 화면 재생성

        // Every call passes this activity, since the context field is set to this, and recreate
        // always acts on this activity whatever context is given.
        Resources resources = context.getResources();

        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // The Configuration object from Resources is changed in place and then pushed back with
        // updateConfiguration.
        config.locale = locale;
        resources.updateConfiguration(config, dm);
        // Also changes the JVM default locale, which affects locale-sensitive formatting
        // everywhere in the process, not just this screen.
        Locale.setDefault(locale);
        if (recreateActivity)
            recreate();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shared by all five switches; the tag tells them apart, and Sound, Vibe and Mute only store Y
     * or N.
     */
    View.OnClickListener onclickSw = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is a String set in onCreate; appending "" turns it into one without a cast.
            String tag = v.getTag() + "";
            // Checked here is the state after the click has toggled it, so checked means the user
            // just turned the switch on.
            if (((Switch) v).isChecked()) {
                CommonUtils.setPref(context, tag, "Y");
                if( tag.equals(mode+"qna") ) {
                    // On and off both call setIdentity, only with different values: for mode
                    // "global" and idx 7, on sends "global7" and off sends "global-7".
                    BelnoVexManager.getInstance(context).setIdentity(mode+CommonUtils.idx, null);
                    Log.d("테스트 태그 on1", mode+CommonUtils.idx+"");
                } else if( tag.equals(mode+"notice") ){
                    // The notice switch adds or removes one tag named mode + "notice" instead of
                    // changing the identity.
                    BelnoVexManager.getInstance(context).setTag(mode+"notice", null);
                    Log.d("테스트 태그 on2", mode+"notice");
                }
            }
            else {
                CommonUtils.setPref(context, tag, "N");

                if( tag.equals(mode+"qna") ) {
                    BelnoVexManager.getInstance(context).setIdentity(mode+"-"+CommonUtils.idx, null);
                    Log.d("테스트 태그 off3", mode+"-"+CommonUtils.idx+"");
                } else if( tag.equals(mode+"notice") ){
                    BelnoVexManager.getInstance(context).removeTag(mode + "notice", null);
                    Log.d("테스트 태그 off4", mode+"notice");
                }
            }
        }
    };


    /**
     * Walks the tree depth first and recurses into every child; the root itself is never checked,
     * only its children. Buttons and Switches extend TextView, so they get the font too, while
     * ImageButtons do not.
     */
    private void setGlobalFont(View view) {
        if (view != null) {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                int vgCnt = vg.getChildCount();
                for (int i = 0; i < vgCnt; i++) {
                    View v = vg.getChildAt(i);
                    if (v instanceof TextView) {
                        ((TextView) v).setTypeface(mTypeface);
                    }
                    setGlobalFont(v);
                }
            }
        }
    }

    // 설치 버전과 최신 버전 표시
    private class JsonLoadingTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... voids) {
            // Fetched off the main thread, since doInBackground runs on a worker thread; the raw
            // body is passed unchanged to onPostExecute.
            String str = "http://global-app.travel.example/inc/version.json";
            return CommonUtils.getStringFromUrl(str);
        }

        @Override
        protected void onPostExecute(String value) {
            try{
                String installedV = "";
                String  store = "";
                String versionName = "";
                PackageInfo pInfo = null;

                // The installed version comes from this package's own PackageInfo, so it is known
                // even when the download fails.
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
                installedV = versionName;

                // Expects a body shaped like {"android":{"versionName":"1.3.0"}}; that value is
                // shown as the latest version.
                JSONObject json = new JSONObject(value);
                JSONObject ver = json.getJSONObject("android");
                store = ver.getString("versionName");

                TextView tvInstalled, tvLastest;

                tvInstalled = (TextView) findViewById(R.id.tvInstalled);
                // The label comes from getResources(), so it follows the locale set in onCreate;
                // for installed "1.2.0" the view shows the installedVersion string followed by
                // "(1.2.0)".
                tvInstalled.setText( getResources().getString(R.string.installedVersion)+"("+installedV+")" );

                tvLastest = (TextView) findViewById(R.id.tvLastest);
                tvLastest.setText( getResources().getString(R.string.LastestVersion)+"("+store+")" );

            }catch (Exception e){
                // A parse failure, a missing key or a missing package name lands here before
                // either setText runs, so both labels keep the plain text from initViews with no
                // version numbers.
                e.printStackTrace();
            }
        }
    }
}
