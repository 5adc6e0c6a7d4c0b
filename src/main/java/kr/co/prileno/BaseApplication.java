/*
 * Passes the app key and secret, read from string resources, to BelnoVexManager once when the
 * application process starts.
 */
package kr.co.prileno;

import android.app.Application;

import com.belnovex.android.BelnoVexManager;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        BelnoVexManager.setAppKey(getString(R.string.fp_app_key));
        BelnoVexManager.setAppSecret(getString(R.string.fp_secret_key));
    }

}
