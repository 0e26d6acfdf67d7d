/*
 * Keeps a list of top sites, each with a URL, name and image, parsed from a JSON array. init
 * chooses the source: a copy downloaded earlier into the app cache directory if one exists,
 * otherwise the bundled asset. That source is parsed on a background thread into the static
 * topSitesList, which is also saved as JSON in TinyDB under topsites_list. Alongside, a Volley GET
 * checks the same file on the server, and on success a background task downloads it and overwrites
 * the cached copy. The new copy is read only on the next init, and isIsInit turns true once a
 * parse completes.
 */
package com.weltadex.browser.bookmarks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.weltadex.common.util.TinyDB;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchPlist {

    private static final String TAG = "FetchPlist";

    // update the file if there is a more current version of the file
    private static final String BASE_CONTENT_URL = "https://content.example/resources/AVV/";
    private static final String CONTENT_CONFIG_FILE = "top_sites.json";
    /**
     * Both constants name the same file, so a download lands at exactly the path that init checks
     * for and loadFromLocal reads.
     */
    private static final String PLIST_FILE = "top_sites.json";

    private RequestQueue requestQueue;
    private Context mContext;

    private static FetchPlist mInstance;
    private static boolean isInit = false;
    /**
     * init sets this before starting any task, and putTopSitesList writes through it from
     * background threads.
     */
    private static TinyDB tinyDB;
    /**
     * The list is static, so it outlives an instance and each parse appends to it. The whole
     * accumulated list is what gets saved.
     */
    private static final ArrayList<TopSitesModel> topSitesList = new ArrayList<>();

    public static FetchPlist getInstance() {
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        mInstance = this;
        tinyDB = new TinyDB(mContext);

        // check if there is a local file if not grab from assets folder
        boolean fromAssets = true;
        try {
            // If this existence check throws, fromAssets stays true and the bundled asset is used.
            fromAssets = !new File(mContext.getCacheDir().toString() + "/" + PLIST_FILE).exists();
        } catch (Exception e) {
            android.util.Log.e(TAG, e.toString());
        }

        if (fromAssets) {
            // use local plist file
            Log.d(TAG, "reading plist file from assets folder");
            new fetchFromAssets(mContext).execute();
        } else {
            // use previous plist from cache
            Log.d(TAG, "reading ad block list from saved cache file");
            new fetchFromLocal(mContext).execute();
        }

        // loads the current content configuration file
        StringRequest configRequest = new StringRequest(Request.Method.GET, BASE_CONTENT_URL + CONTENT_CONFIG_FILE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The Volley response body is not used; success only starts
                        // updateFromServer, which fetches the same file a second time and writes
                        // it to the cache.
                        try {
                            // update local file
                            updateFromServer updatePlist = new updateFromServer(mContext, CONTENT_CONFIG_FILE);
                            updatePlist.execute();
                        } catch (Exception e) {
                            android.util.Log.e(TAG, e.toString());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged, and the cached or bundled list already loading
                // stays in use.
                android.util.Log.e(TAG, error.toString());
            }
        });
        // The tag lets this request be cancelled by the name config through the queue's cancelAll.
        addToRequestQueue(configRequest, "config");
    }

    private RequestQueue getRequestQueue() {
        // The queue is created on first use and reused for later requests from this instance.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(mContext);
        }
        return requestQueue;
    }

    private <T> void addToRequestQueue(Request<T> req, String name) {
        req.setTag(name);
        getRequestQueue().add(req);
    }

    private static void loadFromLocal(Context context) throws IOException {
        // local updated file
        try {
            String filePath = context.getCacheDir().toString() + "/" + PLIST_FILE;
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            try {
                // parsePlistFile catches its own errors, so a bad file shows up only as isInit
                // still being false when the check below runs.
                parsePlistFile(sb.toString());
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            // a cached file that does not parse (a download cut short) gives way to the bundled one
            if (!isInit) {
                loadFromAssets(context);
            }
        } catch (Exception e) {
            // Reached when the cached file cannot be opened or read, or when the asset fallback
            // itself throws. In either case isInit stays false.
            android.util.Log.e(TAG, "Error in loading updated list from local");
            android.util.Log.e(TAG, e.toString());
        }
    }

    public ArrayList<TopSitesModel> getTopSitesList() {
        return topSitesList;
    }

    public boolean isIsInit() {
        return isInit;
    }

    private static void loadFromAssets(Context context) throws IOException {
        InputStream ins = context.getAssets().open(PLIST_FILE);
        BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        ins.close();
        // The parse runs on the same background thread, and isInit is set inside parsePlistFile
        // only when the whole array parses.
        parsePlistFile(sb.toString());
    }

    private static void parsePlistFile(String text) {
       try {
            Log.d(TAG, "finished finding local plist file");
            // Each element needs the string fields url, name and image. For a three-element array
            // whose second entry lacks name, the first entry is added, then the parse throws. As a
            // result, nothing is saved and isInit stays false.
            JSONArray arr = new JSONArray(text);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);

                TopSitesModel topSitesModel = new TopSitesModel(obj.getString("url"),
                        obj.getString("name"),
                        obj.getString("image"));
                topSitesList.add(topSitesModel);
            }
            putTopSitesList("topsites_list", topSitesList);
            // This is set after the list is saved, so a true isIsInit means TinyDB holds the
            // parsed list.
            isInit = true;
            Log.d(TAG, "finished parsing plist : " + topSitesList.size());
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    private static void putTopSitesList(String key, ArrayList<TopSitesModel> sites) {
        Gson gson = new Gson();
        // The whole list is stored as a single JSON string under the given key.
        String json = gson.toJson(sites);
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

    static class fetchFromLocal extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> contextRef;

        fetchFromLocal(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                loadFromLocal(contextRef.get());
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
            return null;
        }
    }

    /**
     * Downloads BASE_CONTENT_URL plus the given file name into the cache directory under that same
     * name.
     */
    static class updateFromServer extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> contextRef;
        private String filename;

        updateFromServer(Context context, String file) {
            contextRef = new WeakReference<>(context);
            filename = file;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // update the local file

            String fileURL = BASE_CONTENT_URL + filename;
            Log.d(TAG, "updating file from server: " + fileURL);
            try {
                URL url = new URL(fileURL);
                URLConnection connection = url.openConnection();
                // The body is read line by line, and a newline follows each line written, so the
                // cached copy keeps its line breaks; loadFromLocal later joins lines without
                // separators, which still parses as JSON.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                // Now create the file
                File outFile = new File(contextRef.get().getCacheDir().toString() + "/" + filename);
                if (!outFile.exists()) {
                    outFile.createNewFile();
                }

                // FileWriter opened without append mode truncates, so each download replaces the
                // cached content instead of adding to it.
                FileWriter fw = new FileWriter(outFile);
                try {
                    while ((inputLine = in.readLine()) != null) {
                        fw.append(inputLine);
                        fw.append("\n");
                    }
                } finally {
                    // Both streams close even when reading fails midway, but the file then holds
                    // only the lines written so far. If those do not parse, loadFromLocal falls
                    // back to the asset.
                    fw.close();
                    in.close();
                }
                Log.d(TAG, "Saved local file " + filename);
                Log.d(TAG, "file path: " + outFile.getAbsolutePath());
            } catch (Exception e) {
                Log.e(TAG, "exception in reading file from server:");
                Log.e(TAG, e.toString());
            }
            return null;
        }
    }
}
