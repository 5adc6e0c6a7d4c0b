/*
 * Shows four language buttons. Tapping one saves the choice in preferences, switches the app's
 * locale, and opens MainActivity. Each button follows the same steps, differing only in the
 * language code and the Locale passed to updateLocale.
 */
package kr.co.prileno;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import kr.co.prileno.utils.CommonUtils;

public class Intro extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // One intent is shared by all four buttons. NEW_TASK with CLEAR_TASK starts MainActivity
        // in a new task and removes Intro, so Back does not return to this screen.
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        ImageView btn_kr = findViewById(R.id.btn_kr);
        btn_kr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "languageCheck" marks that a choice was made, and "languageType" holds the
                // two-letter code, here "ko". Both are saved before the locale changes and
                // MainActivity starts.
                CommonUtils.setPref(Intro.this, "languageCheck", "check");
                CommonUtils.setPref(Intro.this, "languageType", "ko");
                updateLocale(Intro.this, Locale.KOREA);
                startActivity(intent);
            }
        });

        ImageView btn_en = findViewById(R.id.btn_en);
        btn_en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.setPref(Intro.this, "languageCheck", "check");
                CommonUtils.setPref(Intro.this, "languageType", "en");
                updateLocale(Intro.this, Locale.ENGLISH);
                startActivity(intent);
            }
        });

        ImageView btn_cn = findViewById(R.id.btn_cn);
        btn_cn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.setPref(Intro.this, "languageCheck", "check");
                CommonUtils.setPref(Intro.this, "languageType", "zh");
                updateLocale(Intro.this, Locale.CHINA);
                startActivity(intent);
            }
        });

        ImageView btn_jp = findViewById(R.id.btn_jp);
        btn_jp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.setPref(Intro.this, "languageCheck", "check");
                CommonUtils.setPref(Intro.this, "languageType", "ja");
                updateLocale(Intro.this, Locale.JAPAN);
                startActivity(intent);
            }
        });
    }

    /**
     * Overwrites the locale in the shared resource Configuration and pushes it back with
     * updateConfiguration. The following strings from these resources then resolve in the chosen
     * language, and Locale.setDefault changes the process-wide default as well.
     */
    private void updateLocale(Context ctx, Locale locale) {
        Resources resources = ctx.getResources();

        final DisplayMetrics dm = resources.getDisplayMetrics();
        final Configuration config = resources.getConfiguration();

        config.locale = locale; // apply locale
        resources.updateConfiguration(config, dm); // update resources

        // set locale as default
        Locale.setDefault(locale);
    }
}
