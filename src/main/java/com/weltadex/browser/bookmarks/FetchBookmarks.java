/*
 * Seeds the default bookmarks by reading a JSON array from a bundled asset on a background thread.
 * Each entry becomes a BookmarkModel, and the whole list is saved as one JSON string in TinyDB
 * under bookmarks_list. init must run first, since it sets the shared instance and the TinyDB that
 * putBookmarkList writes through. Nothing here reads the stored list back.
 */
package com.weltadex.browser.bookmarks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.weltadex.common.util.TinyDB;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchBookmarks {

    private static final String TAG = "FetchBookmarks";

    private static final String BOOKMARKS_FILE = "default_bookmarks.json";

    private Context mContext;

    private static FetchBookmarks mInstance;
    private static boolean isInit = false;
    private static TinyDB tinyDB;
    /**
     * This list is static and shared across init calls; each load appends to it, and the whole
     * list is then written.
     */
    private static final ArrayList<BookmarkModel> defaultBookmarks = new ArrayList<>();

    public static FetchBookmarks getInstance() {
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        mInstance = this;
        tinyDB = new TinyDB(mContext);

        new fetchFromAssets(mContext).execute();
    }

    private static void loadFromAssets(Context context) throws IOException {
        InputStream ins = context.getAssets().open(BOOKMARKS_FILE);
        BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        ins.close();

        try {
            Log.d(TAG, "finished finding local bookmarks file");
            // Each element needs the string fields pageTitle, pageURL and base64Image. If one is
            // missing, the catch below logs the error and nothing is written to TinyDB, though
            // entries parsed before it stay in defaultBookmarks.
            JSONArray arr = new JSONArray(sb.toString());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);

                BookmarkModel bookmarkModel = new BookmarkModel(obj.getString("pageTitle"),
                        obj.getString("pageURL"),
                        obj.getString("base64Image"));
                defaultBookmarks.add(bookmarkModel);
            }
            putBookmarkList("bookmarks_list", defaultBookmarks);
            Log.d(TAG, "finished parsing bookmarks");

        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

    }

    private static void putBookmarkList(String key, ArrayList<BookmarkModel> bookmarks) {
        Gson gson = new Gson();
        // Gson serializes BookmarkModel by its field names, so renaming a field changes the keys
        // in the stored JSON.
        String json = gson.toJson(bookmarks);
        tinyDB.putString(key, json);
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
