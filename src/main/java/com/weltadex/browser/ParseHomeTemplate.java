/*
 * Reads a bundled HTML template from the app assets into a static string on a background thread.
 * init records this object as the shared instance and starts the read. Until the read finishes,
 * getHomePage returns null and isIsInit returns false. The two format strings hold [[LINK]],
 * [[IMAGE]] and [[TITLE]] placeholders for one tile: one takes inline base64 PNG data and the
 * other takes an image URL.
 */
package com.weltadex.browser;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.weltadex.common.util.TinyDB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class ParseHomeTemplate {

    private static final String HOME_FILE = "bookmarks_template.html";
    private static final String TAG = "ParseHome";

    public static final String BASE64_LINK_FORMAT =
            "<a href=\"[[LINK]]\"><img src=\"data:image/png;utf8;base64, [[IMAGE]]\"/><div>[[TITLE]]</div></a>";
    public static final String LINK_FORMAT =
            "<a href=\"[[LINK]]\"><img src=\"[[IMAGE]]\"/><div>[[TITLE]]</div></a>";

    private static ParseHomeTemplate mInstance;
    private Context mContext;
    private static boolean isInit = false;
    private static String HOME_HTML_STRING;
    private TinyDB tinyDB = null;

    public void init(Context context) {
        mContext = context;
        mInstance = this;
        new fetchFromAssets(mContext).execute();
    }

    public static ParseHomeTemplate getInstance() {
        return mInstance;
    }

    public String getHomePage() {
        return HOME_HTML_STRING;
    }

    public boolean isIsInit() {
        return isInit;
    }

    private static void loadFromAssets(Context context) throws IOException {
        InputStream ins = context.getAssets().open(HOME_FILE);
        BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // readLine strips line breaks, so the stored HTML is the file's lines joined with
            // nothing between them.
            sb.append(line);
        }
        reader.close();
        ins.close();
        HOME_HTML_STRING = sb.toString();
        // This is set only after the string is stored, so a true isIsInit means getHomePage has
        // content. If the read throws an IOException, it stays false.
        isInit = true;
    }

    static class fetchFromAssets extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> contextRef;

        fetchFromAssets(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                loadFromAssets(contextRef.get());
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
            return null;
        }
    }
}
