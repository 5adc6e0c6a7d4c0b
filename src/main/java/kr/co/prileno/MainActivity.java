package kr.co.prileno;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.prileno.utils.CommonUtils;

/**
 * The site in a WebView: the "url" extra (a push message's in-app link) when there is one, else
 * the start page.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When CommonUtils.isEmpty says the extra is empty, the start page loads. Otherwise the
        // extra is loaded exactly as given.
        String url = getIntent().getStringExtra("url");
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl(CommonUtils.isEmpty(url) ? "http://global-app.travel.example/" : url);
    }
}
