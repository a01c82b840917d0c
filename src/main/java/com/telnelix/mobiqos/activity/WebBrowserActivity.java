package com.telnelix.mobiqos.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.telnelix.mobiqos.R;

import java.io.File;

/**
 * This class opens a simple web browser
 */
public class WebBrowserActivity extends AppCompatActivity
{
    WebView webView;
    String fileName;
    String fileType;//URL OR FILE

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_web_browser);

        this.webView = (WebView) findViewById(R.id.webBrowser);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle bundle = getIntent().getExtras();

        // Without extras the WebView stays empty and fileName and fileType stay null, so only the
        // up arrow is set up.
        if (bundle == null) return;

        getSupportActionBar().setTitle(bundle.getString("Title"));

        fileName = bundle.getString("FileName");
        fileType = bundle.getString("Type");

        // Wide viewport and zoom apply to every page. The fixscreen extra, whatever its value,
        // adds overview mode, zoom controls, JavaScript and single-column layout.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);

        if (bundle.containsKey("fixscreen")) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }

        if (fileType.equalsIgnoreCase("File"))
            webView.loadUrl("file://" + fileName);
        else
            webView.loadUrl(fileName);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        try
        {
            // A "File" target is deleted when the activity is closed for good, so each file is
            // shown once; a turn of the phone keeps it for the recreated activity. Any failure
            // here is swallowed.
            if (isFinishing() && fileType.equalsIgnoreCase("File"))
            {
                File f = new File(fileName);

                if (f.exists()) f.delete();
            }
        } catch (Exception e) { }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // For the up button the activity finishes, and the call then falls through to the
        // superclass, whose result is returned.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
