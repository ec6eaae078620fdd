/*
 * Settings screen that hosts GeneralPrefernce in containerSettingsFragment and, on API 17 and
 * above, replaces its background with a blurred copy of an image downloaded from the URL in the
 * "settingsImages" extra. BlurBackgroundTask downloads and blurs off the main thread, then
 * onPostExecute applies the result to mContentLayout. onCreate looks up that layout before
 * starting the task, and the task reads mBgImage, which stays null when no extras were passed.
 */
package de.blinkt.openvpn.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Ui.BlurBuilder;
import de.blinkt.openvpn.fragment.GeneralPrefernce;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class SettingsActivity extends BaseActivity {
    String mBgImage;
    CoordinatorLayout mContentLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settigs_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Whether the screen is locked to portrait depends on the portrait_only boolean resource.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.mBgImage = extras.getString("settingsImages");
        }
        // This must be assigned before the task starts, since onPostExecute writes the background
        // to it.
        this.mContentLayout = (CoordinatorLayout) findViewById(R.id.containerSettings);
        GeneralPrefernce mPrefernce = new GeneralPrefernce();
        getFragmentManager().beginTransaction().replace(R.id.containerSettingsFragment, mPrefernce).commit();
        // doInBackground is marked as requiring JELLY_BEAN_MR1, so older devices skip the task and
        // keep the layout's own background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            new BlurBackgroundTask().execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled above.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public class BlurBackgroundTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Stays null unless download and blur both finish, and doInBackground returns it either
         * way.
         */
        Bitmap resultBmp;

        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        protected Bitmap doInBackground(Void... voids) {
            try {
                // A MalformedURLException or IOException is caught and printed, leaving resultBmp
                // null, so onPostExecute changes nothing.
                URL url = new URL(SettingsActivity.this.mBgImage);
                InputStream stream = url.openStream();
                Bitmap bit = BitmapFactory.decodeStream(stream);
                stream.close();
                this.resultBmp = BlurBuilder.blur(SettingsActivity.this, bit);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return this.resultBmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Without an image the layout keeps its own background.
            if (bitmap != null) {
                Drawable dr = new BitmapDrawable(bitmap);
                // Replaces whatever background the content layout had before.
                SettingsActivity.this.mContentLayout.setBackgroundDrawable(dr);
            }
        }
    }
}
