/*
 * Decides whether a WebView request should be blocked, through a singleton whose lists live in
 * static sets. init loads the lists on background tasks, taking them from the app cache when both
 * list files exist and otherwise from a bundled asset. It also fetches a JSON config over Volley,
 * which replaces the saved regex and offsite list and downloads fresh gzipped list files into the
 * cache. isAd lets everything through until a load sets isAdListsReady, then blocks on an offsite
 * referer, a regex match, a URL-list match, or a match on the host or any parent domain.
 */
package com.weltadex.adblock;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.weltadex.common.util.TinyDB;
import com.weltadex.dash.actclient.ActAPI;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;

import org.json.JSONObject;


public class AdBlocker {
    private static final String TAG = "ADBLOCKER";

    private static final String BASE_CONTENT_URL = "https://content.resource-host.example/content-resources/";
    private static final String AD_HOSTS_FILE = "ad_host_list.txt";
    private static final String AD_DOMAINS_FILE = "ad_domain_list.txt";
    private static final String CONTENT_CONFIG_FILE = "adblock_config.json";
    /**
     * Entries are only ever added and never cleared, so a second load merges into what is already
     * here.
     */
    private static final Set<String> AD_HOSTS = new HashSet<>();
    /**
     * Filled only from the cached domains file; the asset path leaves it empty.
     */
    private static final Set<String> URL_LIST = new HashSet<>();
    /**
     * Written by a loader on a worker thread and read by isAd; requests pass while it is false.
     */
    private static boolean isAdListsReady;
    /**
     * Set by init, so getInstance returns null until init has run.
     */
    private static AdBlocker mInstance;
    private TinyDB tinyDB;

    private ArrayList<String> EXCEPTIONS_LIST = new ArrayList<>();
    /**
     * Raw config entries, each still wrapped in one character at both ends, which the matchers
     * strip.
     */
    private ArrayList<String> OFFSITE_LIST    = new ArrayList<>();

    private Context mContext;

    private RequestQueue requestQueue;

    private String REGEX_PATTERN;
    Pattern regexPattern;

    /**
     * Restores the last saved regex and offsite list first, so that matching works before the
     * network answers, then starts the list loads and queues the config request.
     */
    public void init(Context app){
        tinyDB = new TinyDB(app);
        mContext = app;
        mInstance = this;

        isAdListsReady = false;

        REGEX_PATTERN = tinyDB.getString("saved_regex_pattern");
        OFFSITE_LIST  = tinyDB.getListString("saved_offsite_list");

        if(!REGEX_PATTERN.equalsIgnoreCase("")) {
            regexPattern = Pattern.compile(REGEX_PATTERN);
        }

        boolean isInitialInstall = true;
        try{
            // The cache is used only when both files exist; otherwise, or if this check throws,
            // the bundled hosts asset is read.
            isInitialInstall = !new File(mContext.getCacheDir().toString() + "/" + AD_HOSTS_FILE).exists()
                    || !new File(mContext.getCacheDir().toString() + "/" + AD_DOMAINS_FILE).exists();
        }catch (Exception e){
            Log.e(TAG, e.toString());
            isInitialInstall = true;
        }
        if(isInitialInstall) {
            Log.d(TAG, "reading ad block list from assets folder");
            new fetchFromAssets(mContext).execute();
        }else{
            Log.d(TAG, "reading ad block list from saved cache file");
            // Type 0 reads hosts and type 1 reads URL entries; only the type 1 task marks the
            // lists ready.
            new fetchFromLocal(mContext,0).execute();
            new fetchFromLocal(mContext,1).execute();
        }

        StringRequest configRequest = new StringRequest(Request.Method.GET, BASE_CONTENT_URL + CONTENT_CONFIG_FILE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        try{
                            JSONObject config = new JSONObject(response);
                            REGEX_PATTERN  = config.getString("URLRegEx");
                            // OffsiteHostArray arrives as one string; its first and last
                            // characters are cut off and the rest is split on commas, so
                            // ["a.com","b.com"] gives "a.com" and "b.com" with their quotes still
                            // on.
                            OFFSITE_LIST = new ArrayList<>(Arrays.asList(config.getString("OffsiteHostArray").substring(1, config.getString("OffsiteHostArray").length() - 1).split(",")));

                            // A pattern that fails to compile throws here, before anything is
                            // saved or downloaded.
                            regexPattern = Pattern.compile(REGEX_PATTERN);

                            tinyDB.putString("saved_regex_pattern", REGEX_PATTERN);
                            tinyDB.putListString("saved_offsite_list",OFFSITE_LIST);

                            // The downloads only write cache files; the in-memory sets are not
                            // reloaded from them until the next init.
                            new updateFromServer(mContext, config.getString("HostsFile")).execute();
                            new updateFromServer(mContext, config.getString("DomainsFile")).execute();

                            Log.d(TAG, "AdBlock Config Retrieved from Server");
                        }catch (Exception e){
                            Log.e(TAG, e.toString());
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                }
        );
        addToRequestQueue(configRequest, "config");
    }

    public static AdBlocker getInstance(){
        return mInstance;
    }


    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(mContext);
        }
        return requestQueue;
    }

    private void addToRequestQueue(Request req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }



    /**
     * Downloads one gzipped list named in the config and stores it, decompressed, in the cache
     * directory.
     */
    static class updateFromServer extends AsyncTask<Void, Void, Void>{

        private String filename;
        private WeakReference<Context> contextRef;

        updateFromServer(Context mContext, String filename){
            contextRef = new WeakReference<>(mContext);
            this.filename = filename;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String url= BASE_CONTENT_URL + filename;
            Log.d(TAG, "updating file from server: " + url);
            // For example, "ad_host_list.tz" is stored as "ad_host_list.txt", so the names in the
            // config must map onto the two file names that loadFromLocal reads.
            String fname = filename.replace(".tz", ".txt");
            try{
                File cacheDir = contextRef.get().getCacheDir();
                File file = new File(cacheDir, fname);
                String cachePath = cacheDir.getCanonicalPath() + File.separator;
                // Canonical paths are compared with a trailing separator, so a name that resolves
                // outside the cache directory, or into a sibling directory whose name shares the
                // prefix, is refused.
                if(!file.getCanonicalPath().startsWith(cachePath)){
                    throw new IOException("file name outside cache directory: " + fname);
                }
                URL urlGet = new URL(url);
                URLConnection urlConnection = urlGet.openConnection();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                        new GZIPInputStream(
                               urlConnection.getInputStream())));

                String line;

                FileWriter myOutWriter;
                if(!file.exists()){
                    file.createNewFile();
                }
                // FileWriter truncates any earlier content, and each line is written back with a
                // "\n" ending.
                myOutWriter = new FileWriter(file);
                try {
                    while((line = in.readLine())!= null){
                        myOutWriter.append(line);
                        myOutWriter.append("\n");
                    }
                } finally {
                    myOutWriter.close();
                    in.close();
                }


                Log.d(TAG, "Saved local file " + fname);
                Log.d(TAG, "file path: " + file.getAbsolutePath());

            }catch (Exception e){
                Log.e(TAG, "exception in reading file from server:");
                Log.e(TAG, e.toString());
            }
            return null;
        }
    }

    static class fetchFromAssets extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef;

        fetchFromAssets(Context mContext){
            contextRef = new WeakReference<>(mContext);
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
        int type;

        fetchFromLocal(Context mContext, int type){
            contextRef = new WeakReference<>(mContext);
            this.type = type;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                loadFromLocal(contextRef.get(), type);
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
            return null;
        }
    }

    /**
     * Reads one cached list into AD_HOSTS (type 0) or URL_LIST (any other type). The non-zero pass
     * adds two fixed hosts, sends the host array to ActAPI and sets the ready flag, so hosts from
     * a type 0 pass reach ActAPI only if that pass finished first. All errors are caught here, so
     * the declared IOException never escapes.
     */
    private static void loadFromLocal(Context mContext, int type) throws IOException {
        String file;

        try {
            file = mContext.getCacheDir().toString() + "/" + AD_HOSTS_FILE;
            if (type == 1)
                file = mContext.getCacheDir().toString() + "/" + AD_DOMAINS_FILE;

            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                if (type == 0)
                    AD_HOSTS.add(line);
                else
                    URL_LIST.add(line);
            }
            br.close();


            try {
                Log.d(TAG, "finished finding local list for adblock : " + type);
                if (type == 0)
                    Log.d(TAG, "Size of list: " + AD_HOSTS.size());
                else {
                    Log.d(TAG, "Size of list: " + AD_HOSTS.size());
                    AD_HOSTS.add("www.google-analytics.com");
                    AD_HOSTS.add("googleads.g.doubleclick.net");
                    Log.d(TAG, "" + ActAPI.actSetAdBlockArray(getAdHosts(), 0));
                    isAdListsReady = true;
                }
            }catch (Exception e){
                Log.d(TAG, e.toString());
            }
        }catch (Exception e){
            Log.e(TAG, "Error in loading updated list from local");
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Hands the bundled hosts to ActAPI and marks the lists ready while URL_LIST stays empty; an
     * IOException passes up to fetchFromAssets, which logs it and leaves the lists not ready.
     */
    private static void loadFromAssets(Context mContext) throws IOException {
        InputStream stream = mContext.getAssets().open(AD_HOSTS_FILE);
        BufferedReader reader;

        reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        while ((line = reader.readLine()) != null) {
            AD_HOSTS.add(line);
        }
        reader.close();
        stream.close();

        try{
            Log.d(TAG, "finished finding local hosts list for adblock");
            Log.d(TAG, "HOSTS: " + AD_HOSTS.size());

            Log.d(TAG, "" + ActAPI.actSetAdBlockArray(getAdHosts(), 0));

            isAdListsReady = true;
        }catch (Exception e){
            Log.d(TAG, e.toString());
        }

    }

    public boolean isAdBlockInit(){
        return isAdListsReady;
    }

    public boolean isAd(WebResourceRequest request) {


        if(!isAdListsReady){
            Log.d(TAG, "ad list is not ready");
            return false;
        }

        String url = request.getUrl().toString();

        // HttpUrl parses only http and https, so any other URL leaves the host empty and can match
        // only the offsite, regex and URL-list checks.
        HttpUrl parsedUrl = HttpUrl.parse(url);
        String host       = "";
        if(parsedUrl != null){
            host   = parsedUrl.host();
        }

        if (isOffsiteURL(request)) {
            Log.d(TAG, "matched offsite:" + url);
            return true;
        }else if (isMatchesRegex(url) || isInUrlList(url)) {
            return true;
        }else if(isAdHost(host)){
            Log.d(TAG, "matched adhost:" + url);
            return true;
        }



        Log.d(TAG, "allowed: " + url);

        return false;
    }



    private boolean isOffsiteURL(WebResourceRequest request){

        if(request.getRequestHeaders().containsKey("Referer")){

            String referer = request.getRequestHeaders().get("Referer");
            boolean isMatched = false;

            ArrayList<String> tempOffsiteList = new ArrayList<String>(OFFSITE_LIST);

            for(String host : tempOffsiteList){
                // an empty OffsiteHostArray ("[]") leaves one empty entry, which names no host
                if(host.length() < 2) continue;
                // Strips the wrapping characters left by the config split.
                String trimmedHost = host.substring(1, host.length() - 1);
                if(referer.contains(trimmedHost)) {
                    isMatched = true;
                    break;
                }
            }

            // Exempts requests whose own URL names any listed host.
            if(isMatched){
                for(String url : tempOffsiteList){
                    if(url.length() < 2) continue;
                    String trimmedUrl = url.substring(1, url.length() - 1);
                    if(request.getUrl().toString().contains(trimmedUrl)){
                        return false;
                    }
                }
            }

            return isMatched;
        }else{
            return false;
        }


    }

    private boolean isMatchesRegex(String url){
        if(!REGEX_PATTERN.equalsIgnoreCase("") && regexPattern != null) {
            // find() lets the pattern match anywhere in the URL rather than across the whole
            // string.
            boolean found = regexPattern.matcher(url).find();
            if(found)
                Log.d(TAG, "matched regex: " + url);

            return found;
        }else if(regexPattern == null){
            Log.e(TAG, "regex pattern is null");
        }
        return false;
    }

    //this list contains full URL instead of hosts e.g. "www.abc.com/banner"
    private boolean isInUrlList(String url){
        boolean isMatched = false;
        if(URL_LIST.size() == 0){
            return false;
        }

        // Each entry loses its first and last character, and the scan stops at the first entry
        // found inside the URL.
        for(String host : URL_LIST){
            String trimmedHost = host.substring(1, host.length() - 1);
            if(url.contains(trimmedHost)) {
                isMatched = true;
                break;
            }
        }

        if(isMatched)
            Log.d(TAG, "matched url list: " + url);

        return isMatched;
    }

    /**
     * Checks the host and then each suffix after a dot: "a.b.example.com" tries itself,
     * "b.example.com" and "example.com", then stops at "com", which has no dot and is never looked
     * up. A single-label host such as "localhost" never matches.
     */
    private boolean isAdHost(String host) {
        if (TextUtils.isEmpty(host)) {
            Log.e(TAG, "empty host file");
            return false;
        }
        int index = host.indexOf(".");
        if (index >= 0) {
            if(AD_HOSTS.contains(host)){
                return true;
            }
            if (index + 1 < host.length()) {
                return isAdHost(host.substring(index + 1));
            }
        }

        return false;
    }

    /**
     * An empty text/plain body that a WebView can be given in place of a blocked resource.
     */
    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    public String[] getExceptionsArray(){
        return new String[0];
    }

    /**
     * Copies the current hosts into the array that is passed to ActAPI.actSetAdBlockArray.
     */
    private static String[] getAdHosts(){
        return AD_HOSTS.toArray(new String[AD_HOSTS.size()]);
    }

    private static String[] getUrlList(){
        return URL_LIST.toArray(new String[URL_LIST.size()]);
    }
}
