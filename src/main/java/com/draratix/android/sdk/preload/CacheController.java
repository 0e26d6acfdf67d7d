/*
 * Keeps a preload cache of VAST video ads in two maps: offers keyed by preload id, and video
 * assets keyed by the MD5 of the video URL, each asset holding the set of offer ids that use it.
 * Directives arrive on the main thread and drive a chain of steps: the VAST XML is downloaded,
 * following wrappers until an inline ad; parseVast records its metadata; then a video download is
 * queued. All map reads and writes happen on the main thread. Journal load and save, cache
 * clearing, file lookup and asset removal run on a single disk thread, which posts results back
 * through mainHandler. loadCacheJournalFromDisk must complete before directives take effect, and
 * video downloads run one at a time.
 */
package com.draratix.android.sdk.preload;

import android.content.Context;
import android.os.Handler;

import com.draratix.android.sdk.analytics.ClientErrorControllerIf;
import com.draratix.android.sdk.api.data.AdToPreload;
import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.android.sdk.api.data.VastVideoTracking;
import com.draratix.android.sdk.utility.BaseThreadPoolExecutor;
import com.draratix.android.sdk.utility.CacheSerializer;
import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.PausableExecutor;
import com.draratix.android.sdk.utility.Utils;
import com.draratix.android.sdk.vast.VastVideoDownloadTask;
import com.draratix.android.sdk.vast.VastXMLContent;
import com.draratix.android.sdk.vast.VastXMLDownloadTask;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller to determine when and how many VAST videos that need to be cached to disk.
 * Maintains a hashmap of information about all VAST videos that need to be cached.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class CacheController implements CacheControllerIf {
    // Static, so every instance shares both executors; each constructor call replaces them with
    // new ones.
    private static ExecutorService vastDownloadExecutor;
    // One worker thread, so disk tasks run strictly in submission order; for example, a journal
    // save submitted before a clear task is written before the files are deleted.
    private static PausableExecutor diskIoExecutor;

    // Set when a video task is started directly. Cleared in onVastVideoDownloadPostExecute once
    // the pending queue is empty, and also by clearCache. While it is set, cacheVideoAsset queues
    // new tasks instead of starting them.
    private boolean vastDownloadRunning;
    // FIFO of video download tasks that are waiting their turn; touched only on the main thread.
    private Queue<VastVideoDownloadTask> pendingVastDownloads = new LinkedList<>();

    // Runnables posted here assert the main thread, so this handler must deliver to the main
    // looper.
    private final Handler mainHandler;

    // Each holds only the most recent submission of its kind of disk task; every new submission
    // overwrites the reference.
    Future<Boolean> loadJournalFuture;
    Future<Boolean> saveJournalFuture;
    Future<Boolean> initDiskFuture;
    Future<Boolean> clearCacheFuture;
    Future<Boolean> retrieveAssetFuture;
    Future<Boolean> removeAssetFuture;

    // Read and write the JSON journal files and turn the loaded JSON back into the typed maps.
    private final CacheSerializer<OfferCacheEntity> offerCacheSerializer;
    private final CacheSerializer<AssetCacheEntity> assetCacheSerializer;

    // True from the start of loadCacheJournalFromDisk until the loaded maps are installed on the
    // main thread; handleOfferToPreloadDIrective drops directives while it is set.
    boolean journalLoading;

    // Keyed by preload offer id. Insertion order is kept, so journals serialize offers in the
    // order they were added. The whole map is replaced once the journal loads.
    Map<String, OfferCacheEntity> offerCacheMap = new LinkedHashMap<>(0);
    // Keyed by Utils.convertToMD5 of the video URL, so offers whose XML resolves to the same video
    // share one entry.
    Map<String, AssetCacheEntity> assetCacheMap = new LinkedHashMap<>(0);

    ClientErrorControllerIf clientErrorController;
    private Context context;

    public CacheController(
            Handler mainHandler,
            CacheSerializer<OfferCacheEntity> offerCacheSerializer,
            CacheSerializer<AssetCacheEntity> assetCacheSerializer,
            ClientErrorControllerIf clientErrorController,
            Context context
    ) {
        // Construction must happen on the main thread, like every other map-touching method here.
        Utils.assertRunningOnMainThread();
        this.mainHandler = mainHandler;
        this.offerCacheSerializer = offerCacheSerializer;
        this.assetCacheSerializer = assetCacheSerializer;
        this.clientErrorController = clientErrorController;
        this.context = context;

        diskIoExecutor = new PausableExecutor("draratix_disk_io_thread", 1);
        vastDownloadExecutor =  BaseThreadPoolExecutor.newFixedThreadPool("draratix_vast_download_thread", 1);
    }

    /**
     * Reads the state of the Offer cache map and the Asset cache map from the previous
     * session through the cache serializers and saves them to the
     * offerCacheMap and assetCacheMap respectively.
     *
     * @param context the context of the caller
     * @param listener the listener to notify that the journal has been loaded
     */
    @Override
    public void loadCacheJournalFromDisk(final Context context, final CacheLoadListener listener) {
        Utils.assertRunningOnMainThread();
        // Set before the submit, so any directive arriving while the disk task runs is rejected.
        journalLoading = true;

        loadJournalFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return loadJournal();
            }

            private Boolean loadJournal()
            {
                // The disk cache is initialized on the disk thread before the journals are read,
                // so the DiskLruCacheHelper.getSize check below sees what is on disk.
                DiskLruCacheHelper.initDiskCache(context);

                JSONObject offerJournalJson = null;
                JSONObject assetJournalJson = null;

                try {
                    offerJournalJson = offerCacheSerializer.loadCacheJournalFromDisk(context);
                }
                catch (IOException e) {
                    DraraTixLog.e("IOException error in loading LinkedHashMap<String, OfferCacheEntity>.", e);
                }
                catch (JSONException e) {
                    DraraTixLog.e("JSONException error in loading LinkedHashMap<String, OfferCacheEntity>.", e);
                }

                try {
                    assetJournalJson = assetCacheSerializer.loadCacheJournalFromDisk(context);
                }
                catch (IOException e) {
                    DraraTixLog.e("IOException error in loading LinkedHashMap<String, AssetCacheEntity>.", e);
                }
                catch (JSONException e) {
                    DraraTixLog.e("JSONException error in loading LinkedHashMap<String, AssetCacheEntity>.", e);
                }

                // A journal that is missing or failed to parse is reported and replaced by an
                // empty JSONObject, so population below still runs and yields an empty map.
                if (offerJournalJson == null) {
                    DraraTixLog.e("Error loading offer cache state from disk.");
                    clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeFailureToLoad, "Error loading offer cache state from disk.", 2);

                    offerJournalJson = new JSONObject();
                }

                if (assetJournalJson == null) {
                    DraraTixLog.e("Error loading asset cache state from disk.");
                    clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeFailureToLoad, "Error loading asset cache state from disk.", 2);

                    assetJournalJson = new JSONObject();
                }

                // These empty defaults are kept if population throws.
                LinkedHashMap<String, OfferCacheEntity> offerCacheMap = new LinkedHashMap<>(0);
                LinkedHashMap<String, AssetCacheEntity> assetCacheMap = new LinkedHashMap<>(0);

                try {
                    offerCacheMap = offerCacheSerializer.populateOfferCacheJournal(offerJournalJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    assetCacheMap = assetCacheSerializer.populateAssetCacheJournal(assetJournalJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //If either journal is empty while the disk cache still has content, reset the DiskLruCache
                if ((offerCacheMap.size() == 0 || assetCacheMap.size() == 0) && DiskLruCacheHelper.getSize() > 0) {
                    // Example: three offers load but the asset journal fails while the disk holds
                    // files. Both maps are discarded and the disk wiped, so the maps and the files
                    // start out matching and empty.
                    DraraTixLog.e("Error loading cache state from disk. Clearing cache.");
                    DiskLruCacheHelper.clearAllCache();
                    // Initialized again after the wipe, as at the start of loadJournal, before any
                    // later disk task uses the cache.
                    DiskLruCacheHelper.initDiskCache(context);

                    offerCacheMap = new LinkedHashMap<>(0);
                    assetCacheMap = new LinkedHashMap<>(0);
                }

                final LinkedHashMap<String, OfferCacheEntity> finalOfferCacheMap = offerCacheMap;
                final LinkedHashMap<String, AssetCacheEntity> finalAssetCacheMap = assetCacheMap;

                // The maps are built on the disk thread but assigned only on the main thread,
                // keeping all field access there. The listener fires after the swap and after
                // journalLoading is cleared.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.assertRunningOnMainThread();
                        CacheController.this.offerCacheMap = finalOfferCacheMap;
                        CacheController.this.assetCacheMap = finalAssetCacheMap;

                        journalLoading = false;

                        if (listener != null) {
                            listener.onCacheJournalLoaded();
                        }
                    }
                });

                // Always returns true; failures surface only through the log and client errors.
                return true;
            }
        });
    }

    /**
     * Checks the directive for the preload offer object and calls the correct cache method.
     *
     * @param adToPreload the preload object to start process
     */
    @Override
    public void handleOfferToPreloadDIrective(AdToPreload adToPreload) {

        Utils.assertRunningOnMainThread();

        // Directives are dropped, not queued, so anything sent before onCacheJournalLoaded is
        // lost.
        if (journalLoading) {
            DraraTixLog.i("Loading Cache State: " + journalLoading);
            return;
        }

        // When the disk cache is not ready, an asynchronous init is submitted and this directive
        // is dropped. The error message reads isInitialized immediately, before the submitted init
        // has necessarily run.
        if (!DiskLruCacheHelper.isInitialized()) {
            initDiskFuture = diskIoExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return DiskLruCacheHelper.initDiskCache(context);
                }
            });

            String errorMessage = "DiskLruCache Init State: " + DiskLruCacheHelper.isInitialized();
            DraraTixLog.e(errorMessage);
            clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastCachingAssetError, errorMessage, 3);
        }
        else if (adToPreload.directive != null) {
            // Matching ignores case, so "CACHE" and "cache" behave the same.
            if ("cache".equalsIgnoreCase(adToPreload.directive)) {
                cacheNewOffer(adToPreload);
            }
            else if ("retain".equalsIgnoreCase(adToPreload.directive)) {
                Utils.assertRunningOnMainThread();

                DraraTixLog.d("RETAIN DIRECTIVE");
                // Retain resumes wherever the offer stopped. Unparsed means the XML is fetched
                // again. Parsed with no asset entry means the XML is fetched again. An incomplete
                // asset restarts the video. A complete asset needs no work.
                OfferCacheEntity offerCacheEntity = offerCacheMap.get(adToPreload.id);

                if (offerCacheEntity != null) {
                    applyPreloadSettings(adToPreload, offerCacheEntity);

                    if (!offerCacheEntity.parsed)
                    {
                        downloadVastXml(adToPreload.id);
                    } else {
                        AssetCacheEntity assetCacheEntity = assetCacheMap.get(offerCacheEntity.assetKey);

                        if (assetCacheEntity == null) {
                            downloadVastXml(adToPreload.id);
                        }
                        else {
                            if (!assetCacheEntity.cacheComplete) {
                                cacheVideoAsset(offerCacheEntity.assetKey, assetCacheEntity.assetUrl, adToPreload.id);
                            }
                        }
                    }
                } else {
                    // The id is unknown here, so removeOffer finds nothing to do and retain
                    // behaves like cache.
                    removeOffer(adToPreload.id);
                    cacheNewOffer(adToPreload);
                }

            }
            else if ("refresh".equalsIgnoreCase(adToPreload.directive)) {
                Utils.assertRunningOnMainThread();

                DraraTixLog.d("REFRESH DIRECTIVE");
                // Refresh resets the tag chain to one URL. Example: chain [A, W1, W2] with a valid
                // new tag B becomes [B]; with an invalid new tag it becomes [A]. downloadVastXml
                // runs even for an unknown id, and then does nothing because the lookup returns
                // null.
                OfferCacheEntity offerCacheEntity = offerCacheMap.get(adToPreload.id);

                if (offerCacheEntity != null) {

                    applyPreloadSettings(adToPreload, offerCacheEntity);

                    //Update OfferCacheEntity with new tag and status
                    offerCacheEntity.vastTagURIs.clear();
                    if (Utils.isValidUrl(adToPreload.vastTagUrl)) {
                        offerCacheEntity.url = adToPreload.vastTagUrl;
                    }

                    offerCacheEntity.vastTagURIs.add(offerCacheEntity.url);
                    offerCacheEntity.parsed = false;
                    // Re-putting under the same key keeps the offer's original position in the
                    // LinkedHashMap.
                    offerCacheMap.put(adToPreload.id, offerCacheEntity);

                    // Only the offer journal is written; tagDownloadFailures is not reset by
                    // refresh, only by parseVast.
                    saveCacheJournal(true, false);
                }

                downloadVastXml(adToPreload.id);
            }
            else if ("remove".equalsIgnoreCase(adToPreload.directive)) {
                removeOffer(adToPreload.id);
            }
        } else {
            DraraTixLog.e("Directive is null for offer: " + adToPreload.id);
        }
    }

    /**
     * Add an offer to the cache map and calls the Vast video parser to start caching process
     *
     * @param adToPreload the preload object to start process
     */
    private void cacheNewOffer(AdToPreload adToPreload) {
        Utils.assertRunningOnMainThread();

        DraraTixLog.d("CACHE DIRECTIVE");
        Utils.assertRunningOnMainThread();

        // A new offer always replaces any entry with the same id. Its chain starts with just the
        // tag URL, which downloadVastXml reads as the last element; an invalid URL makes it remove
        // the offer at once.
        OfferCacheEntity offerCacheEntity = new OfferCacheEntity();
        offerCacheEntity.url = adToPreload.vastTagUrl;
        offerCacheEntity.vastTagURIs.add(adToPreload.vastTagUrl);
        applyPreloadSettings(adToPreload, offerCacheEntity);

        getOfferCacheMap().put(adToPreload.id, offerCacheEntity);

        downloadVastXml(adToPreload.id);
    }

    /**
     * Remove offer from the cache map.
     *
     * @param preloadId the id of the offer
     */
    private void removeOffer(String preloadId) {
        Utils.assertRunningOnMainThread();

        DraraTixLog.d("REMOVE DIRECTIVE");
        // Unknown ids cause no release and no journal write.
        if (offerCacheMap.get(preloadId) != null) {
            offerCacheMap.remove(preloadId);
            // Passing a null trim key means nothing is deleted when assetCacheMap is empty.
            releaseAssetForOffer(preloadId, null);
            // Both journals are rewritten, because releasing can also drop asset entries.
            saveCacheJournal(true, true);
        }
    }

    /**
     * Apply options from AdToPreload object to the OfferCacheEntity
     *
     * @param adToPreload the preload object to use options from
     * @param existingEntity the current entity to apply toPreloadOffer options to
     */
    private static void applyPreloadSettings(AdToPreload adToPreload, OfferCacheEntity existingEntity) {
        // Overwrites the three flags on existing entities, so retain and refresh take the latest
        // values from the directive.
        existingEntity.reportCachedAssets = adToPreload.reportCachedAssets;
        existingEntity.relayForOffersAvailable = adToPreload.relayForOffersAvailable;
        existingEntity.relayForCatalogFrame = adToPreload.relayForCatalogFrame;
    }

    /**
     * Remove the preloadId from the AssetCacheEntity when the OfferCacheEntity is removed
     * The preloadId can exist in multiple AssetCacheEntity objects
     *
     * @param preloadOfferId the offer to remove key from
     * @param trimIncompleteAssetKey, asset that has to be trimmed
     */
    protected final void releaseAssetForOffer(String preloadOfferId, String trimIncompleteAssetKey) {
        Utils.assertRunningOnMainThread();

        // Example: asset X holds {o1, o2} and asset Y holds {o1}. Releasing o1 leaves X with {o2}
        // and removes Y, deleting its file under MD5(assetUrl), which matches the key
        // downloadVastXml stored it under.
        Iterator<AssetCacheEntity> iterator = assetCacheMap.values().iterator();

        if (assetCacheMap.size() > 0) {
            // Loop through to locate the preloadOfferId in all values
            while (iterator.hasNext()) {
                AssetCacheEntity assetEntity = iterator.next();
                if (assetEntity != null) {
                    Iterator<String> idIterator = assetEntity.offersToPreloadIdSet.iterator();
                    // Check whether or not the current values set contains the preloadOfferId and remove
                    while (idIterator.hasNext()) {
                        // Only the first matching id is removed from each asset's set.
                        if (idIterator.next().equals(preloadOfferId)) {
                            idIterator.remove();
                            break;
                        }
                    }

                    // Remove the AssetCacheEntity object if that preloadOfferId was the last on the set
                    if (assetEntity.offersToPreloadIdSet.size() == 0) {
                        // Removal goes through the iterator because removing from the map while
                        // looping over it any other way would throw
                        // ConcurrentModificationException.
                        iterator.remove();
                        removeAssetFromDisk(Utils.convertToMD5(assetEntity.assetUrl));
                    }
                }
            }
        } else if (trimIncompleteAssetKey != null) {
            removeAssetFromDisk(trimIncompleteAssetKey);
        }
    }

    // Scans assets in insertion order and returns the first whose offer set contains the id, or
    // null when none does.
    public AssetCacheEntity getAssetCacheEntityFromOfferId(String preloadOfferId) {
        Utils.assertRunningOnMainThread();

        // Loop through to locate the preloadOfferId in all values
        for (AssetCacheEntity assetEntity : assetCacheMap.values()) {
            // Check whether or not the current values set contains the preloadOfferId
            for (String id : assetEntity.offersToPreloadIdSet) {
                if (id.equals(preloadOfferId)) {
                    return assetEntity;
                }
            }
        }
        return null;
    }

    /**
     * Downloads the VAST XML at the offer's most recent tag url. Calls the Vast parser object
     * to handle Vast details extraction.
     *
     * @param offerCacheMapId the preload id and key of the offer cache map
     */
    protected final void downloadVastXml(final String offerCacheMapId) {
        Utils.assertRunningOnMainThread();
        // An id missing from offerCacheMap makes this a no-op; this also ends retries and wrapper
        // hops for offers removed in the meantime.
        final OfferCacheEntity offerCacheEntity = offerCacheMap.get(offerCacheMapId);

        if (offerCacheEntity != null) {
            // Always fetches the newest URI in the chain, which grows by one per wrapper. The list
            // must be non-empty; cacheNewOffer and refresh each add one before calling.
            final String url = offerCacheEntity.vastTagURIs.get(offerCacheEntity.vastTagURIs.size() - 1);
            if (url != null && Utils.isValidUrl(url)) {
                // The XML task runs on vastDownloadExecutor, the same single thread used for video
                // downloads. Its callbacks assert the main thread.
                new VastXMLDownloadTask(new VastXMLDownloadTask.VastXmlDownloadListener() {

                    @Override
                    public void onVastXmlDownloadComplete(final VastXMLContent vastXMLContent) {
                        Utils.assertRunningOnMainThread();

                        DraraTixLog.d("Vast xml download complete for url: " + offerCacheEntity.url);

                        // Keying the asset by MD5 of the video URL lets offers with the same video
                        // share one download and file.
                        String cacheKey = Utils.convertToMD5(vastXMLContent.getVideoURL());
                        parseVast(offerCacheEntity, cacheKey, vastXMLContent, offerCacheMapId);
                        // The parsed offer and its asset link are journaled before the video
                        // download starts.
                        saveCacheJournal(true, true);

                        // Returns immediately when the asset is already complete, for example for
                        // a second offer that shares a cached video.
                        cacheVideoAsset(cacheKey, vastXMLContent.getVideoURL(), offerCacheMapId);
                    }

                    @Override
                    public void onVastXmlDownloadFailure(String message) {
                        Utils.assertRunningOnMainThread();

                        DraraTixLog.d("Vast xml download failure for url: " + offerCacheEntity.url);

                        // Example: the first and second failures retry immediately, and the third
                        // saves the offer journal and stops. Because only parseVast resets the
                        // count, a refresh after three failures gets a single attempt.
                        offerCacheEntity.tagDownloadFailures = offerCacheEntity.tagDownloadFailures + 1;
                        //Retry download while there have been at most two failures
                        if (offerCacheEntity.tagDownloadFailures <= 2) {
                            downloadVastXml(offerCacheMapId);
                        } else {
                            saveCacheJournal(true, false);
                        }
                    }

                    @Override
                    public void onVastXmlParseFailure(String url, String failureMessage, int errorType) {
                        Utils.assertRunningOnMainThread();

                        // Parse failures are counted and reported but never retried. errorType 0
                        // maps to the no-data error at level 2; any other value maps to the tag
                        // error at level 4.
                        offerCacheEntity.tagParseFailures = offerCacheEntity.tagParseFailures + 1;

                        if (errorType == 0) {
                            clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeParsingStatusFailedWithNoData, failureMessage, 2);
                        } else {
                            clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastParsingVastTagError, failureMessage, 4);
                        }
                        saveCacheJournal(true, false);
                    }

                    @Override
                    public void onVastXmlWrapper(VastXMLContent vastXMLContent) {
                        Utils.assertRunningOnMainThread();

                        DraraTixLog.d("Vast wrapper for url: " + offerCacheEntity.url);

                        // Don't cache if the wrapper url exists in the url list - wrapper loop detected
                        if (offerCacheEntity.vastTagURIs.contains(vastXMLContent.getVastTagURI())) {

                            String errorMessage = "Detecting infinite Vast wrapper loop.";
                            DraraTixLog.e(errorMessage);

                            clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastParsingVastTagError, errorMessage, 4);
                            return;
                        }

                        // The two-argument call receives the tracking gathered so far together
                        // with this wrapper's pixels.
                        offerCacheEntity.vastVideoTracking = VastVideoTracking.getVastVideoTracking(offerCacheEntity.vastVideoTracking, vastXMLContent.getTrackingPixels());
                        offerCacheEntity.vastTagURIs.add(vastXMLContent.getVastTagURI());

                        // Recursing here fetches the URI appended on the line above.
                        downloadVastXml(offerCacheMapId);
                    }
                }, offerCacheMapId, context).executeOnExecutor(vastDownloadExecutor, url);
            } else {
                removeOffer(offerCacheMapId);
                DraraTixLog.e("OfferCacheEntity or offer url is null for key: " + offerCacheMapId);
            }
        }
    }

    /**
     * Save all of the metadata for the video in the vastXMLContent object to the OfferCacheEntity and AssetCacheEntity objects
     *
     * @param offerCacheEntity the entity to save the params to
     * @param cacheKey         the key to store for cache mapping
     * @param content          a vast video metadata container
     * @param offerCacheMapId  the individual preload offer key
     */
    private void parseVast(OfferCacheEntity offerCacheEntity, String cacheKey, VastXMLContent content, String offerCacheMapId) {
        Utils.assertRunningOnMainThread();

        // Callers pass the entity they read from offerCacheMap.
        if (offerCacheEntity != null) {
            offerCacheEntity.lastParseDate = Utils.getCurrentDateAsString();
            // The one-argument call builds tracking from the inline content's pixels and
            // overwrites the field.
            offerCacheEntity.vastVideoTracking = VastVideoTracking.getVastVideoTracking(content.getTrackingPixels());
            // assetKey always names the current video, while assetKeys keeps every key this offer
            // has ever parsed to.
            offerCacheEntity.assetKey = cacheKey;
            offerCacheEntity.assetKeys.add(cacheKey);
            // A successful parse resets both failure counters, re-enabling the two XML download
            // retries.
            offerCacheEntity.tagDownloadFailures = 0;
            offerCacheEntity.tagParseFailures = 0;
            offerCacheEntity.parsed = true;
            offerCacheEntity.skipOffset = content.getSkipOffset();
            offerCacheEntity.videoDuration = content.getVideoDuration();
            offerCacheEntity.clickThroughUrl = content.getClickThrough();

            offerCacheEntity.vastXmlTag = content.xmlString;

            // Add the preload id to the set of keys for the Asset
            AssetCacheEntity assetCacheEntity = assetCacheMap.get(cacheKey);
            // The first offer to reach a video URL creates its asset entry; later offers reuse it
            // and only add their id.
            if (assetCacheEntity == null) {
                assetCacheEntity = new AssetCacheEntity();
                assetCacheEntity.assetUrl = content.getVideoURL();
                assetCacheMap.put(cacheKey, assetCacheEntity);
            }
            // The id added is content.key, the key carried by the downloaded XML content.
            assetCacheEntity.offersToPreloadIdSet.add(content.key);

        } else {
            String errorMessage = "Cannot find vastCacheEntity inside the hashmap, something is wrong! PreloadOffer id: " + content.key;

            DraraTixLog.e(errorMessage);
            clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeUnspecified, errorMessage, 4);
        }
    }

    /**
     * Calls video cache and download background task to download video source to disk
     *
     * @param videoKey     unique key identifying the video to cache
     * @param videoUrl     the url of the video to cache
     * @param offerCacheMapId the individual preload offer key
     */
    protected final void cacheVideoAsset(final String videoKey, final String videoUrl, final String offerCacheMapId) {
        Utils.assertRunningOnMainThread();
        AssetCacheEntity assetCacheEntity = assetCacheMap.get(videoKey);

        // No entry or an already complete asset means no download is started.
        if (assetCacheEntity == null || assetCacheEntity.cacheComplete) {
            return;
        }

        VastVideoDownloadTask vastVideoDownloadTask = new VastVideoDownloadTask(context, new VastVideoDownloadTask.VastVideoDownloadTaskListener() {

            // Returns the asset only while both this listener's offer id and the given key are
            // still in the maps. Otherwise it releases that offer id from the assets, deleting the
            // file under keyToPurge if no assets remain, and returns null so the callback stops;
            // this covers offers removed during a download.
            private AssetCacheEntity resolveAsset(String keyToPurge) {
                Utils.assertRunningOnMainThread();

                if (!offerCacheMap.containsKey(offerCacheMapId)) {
                    releaseAssetForOffer(offerCacheMapId, keyToPurge);
                    return null;
                }

                AssetCacheEntity assetCacheEntity = assetCacheMap.get(keyToPurge);

                if (assetCacheEntity == null) {
                    releaseAssetForOffer(offerCacheMapId, keyToPurge);
                    return null;
                }

                return  assetCacheEntity;
            }

            @Override
            public void onVastVideoDownloadSuccess(String key, long assetLengthInBytes, boolean isPlayable) {
                Utils.assertRunningOnMainThread();

                AssetCacheEntity assetCacheEntity = resolveAsset(key);

                if (assetCacheEntity == null) {
                    return;
                }

                // A playable file marks the asset complete and resets its failure count. A
                // non-playable file is deleted and counted as a failure, with no retry.
                if (isPlayable) {
                    DraraTixLog.d("Video successfully cached for url: " + assetCacheEntity.assetUrl);
                    assetCacheEntity.offersToPreloadIdSet.add(offerCacheMapId);
                    assetCacheEntity.length = assetLengthInBytes;
                    assetCacheEntity.lastCacheDate = Utils.getCurrentDateAsString();
                    assetCacheEntity.assetCachingFailures = 0;
                    assetCacheEntity.cacheComplete = true;
                } else {
                    DraraTixLog.d("Video is not playable for url: " + assetCacheEntity.assetUrl);
                    removeAssetFromDisk(key);
                    assetCacheEntity.assetCachingFailures = assetCacheEntity.assetCachingFailures + 1;
                }

                // Only the asset journal changes here.
                saveCacheJournal(false, true);
            }

            @Override
            public void onVastVideoDownloadFailure(String key, boolean isPlayableCheckFail, boolean isLastAttemptFail) {
                Utils.assertRunningOnMainThread();

                AssetCacheEntity assetCacheEntity = resolveAsset(key);

                if (assetCacheEntity == null) {
                    return;
                }

                DraraTixLog.w("Error caching video for url: " + assetCacheEntity.assetUrl);
                assetCacheEntity.assetCachingFailures = assetCacheEntity.assetCachingFailures + 1;

                // Example: a playable-check failure deletes the file with no retry. Otherwise, a
                // failure count of 1 or 2 retries unless the task reports a last attempt, and a
                // count of 3 just saves. The retry goes through cacheVideoAsset and is started or
                // queued by the rule at its end.
                if (isPlayableCheckFail) {
                    removeAssetFromDisk(key);
                    saveCacheJournal(false, true);
                } else if (!isLastAttemptFail && assetCacheEntity.assetCachingFailures <= 2) {
                    cacheVideoAsset(key, videoUrl, offerCacheMapId);
                } else {
                    saveCacheJournal(false, true);
                }
            }

            @Override
            public void onVastVideoDownloadAlreadyCached(String key, long diskSizeInBytes) {
                Utils.assertRunningOnMainThread();

                AssetCacheEntity assetCacheEntity = resolveAsset(key);

                if (assetCacheEntity == null) {
                    return;
                }

                DraraTixLog.d("Video already cached for url: " + assetCacheEntity.assetUrl);

                // Only update the asset metadata if the asset has not already been cached successfully
                if (!assetCacheEntity.cacheComplete) {
                    assetCacheEntity.length = diskSizeInBytes;
                    assetCacheEntity.lastCacheDate = Utils.getCurrentDateAsString();
                    assetCacheEntity.assetCachingFailures = 0;
                    assetCacheEntity.cacheComplete = true;
                }

                assetCacheEntity.offersToPreloadIdSet.add(offerCacheMapId);

                saveCacheJournal(false, true);
            }

            @Override
            public void onVastVideoDownloadPostExecute() {
                Utils.assertRunningOnMainThread();

                DraraTixLog.d("onVastVideoDownloadPostExecute");

                boolean canStartNextTask = true;

                // Takes pending tasks in order, discarding those whose asset is gone or already
                // complete, and starts the first one still needed; only one is started per call.
                while (canStartNextTask) {
                    if (pendingVastDownloads.size() > 0) {
                        VastVideoDownloadTask pendingAdCacheDownload = pendingVastDownloads.remove();

                        // The pending task's asset is looked up by its key alone: this listener's
                        // own offer may be gone, and the pending task's listener checks its offer.
                        AssetCacheEntity assetCacheEntity = assetCacheMap.get(pendingAdCacheDownload.key);

                        if (assetCacheEntity == null || assetCacheEntity.cacheComplete) {
                            continue;
                        }
                        pendingAdCacheDownload.executeOnExecutor(vastDownloadExecutor);
                        canStartNextTask = false;
                    } else {
                        canStartNextTask = false;
                    }
                }

                // Example: queue [T2]. T2 is taken and started, the queue becomes empty, and the
                // flag is cleared while T2 runs; a new task then starts at once and waits behind
                // T2 on the single-thread executor.
                if (pendingVastDownloads.size() == 0) {
                    vastDownloadRunning = false;
                }
            }
        }, videoKey, videoUrl, clientErrorController);

        // A task starts immediately only when nothing is queued and none is running; otherwise it
        // joins the queue.
        if (pendingVastDownloads.size() == 0 && !vastDownloadRunning) {
            vastDownloadRunning = true;
            vastVideoDownloadTask.executeOnExecutor(vastDownloadExecutor);
        } else {
            pendingVastDownloads.add(vastVideoDownloadTask);
        }
    }

    /**
     * Mark an asset entity as incomplete and save the asset journal.
     *
     * @param assetCacheMapId the id of the asset to mark as incomplete
     */
    @Override
    public void setAssetIncomplete(String assetCacheMapId) {
        Utils.assertRunningOnMainThread();

        // Mark an asset incomplete and save the journal
        if (assetCacheMap != null) {
            AssetCacheEntity assetCacheEntity = assetCacheMap.get(assetCacheMapId);
            if (assetCacheEntity != null) {
                // The file is not deleted here; the next retain directive for an offer using this
                // asset restarts the video download.
                assetCacheEntity.cacheComplete = false;
                saveCacheJournal(false, true);
            }
        }
    }

    @Override
    public void clearCache(final Context context) {
        Utils.assertRunningOnMainThread();

        DraraTixLog.d("clearCache");

        Utils.assertRunningOnMainThread();

        // In-flight XML and video tasks are cancelled, and the queue emptied, before the maps are
        // cleared.
        VastXMLDownloadTask.cancelAllTasks();
        VastVideoDownloadTask.cancelAllTasks();

        pendingVastDownloads.clear();

        vastDownloadRunning = false;

        offerCacheMap.clear();
        assetCacheMap.clear();

        // The empty-journal save is submitted before the clear task, so on the single disk thread
        // the write happens first and the files are then deleted.
        saveCacheJournal(true, true);

        clearCacheFuture = diskIoExecutor.submit(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception {
                DiskLruCacheHelper.clearAllCache();

                boolean isInit = DiskLruCacheHelper.initDiskCache(context);

                if (!offerCacheSerializer.deleteCacheFile()) {
                    DraraTixLog.e("Error deleting file in internal storage");
                }

                if (!assetCacheSerializer.deleteCacheFile()) {
                    DraraTixLog.e("Error deleting file in internal storage");
                }

                // The future's result is whether the disk cache re-initialized after the wipe.
                return isInit;
            }
        });
    }

    /**
     * Writes the selected cache maps to stringified JSON files. The actual writing of the file is
     * done on a background thread spawned by a Future
     * <p>
     * Both files are saved to internal storage
     *
     */
    protected final void saveCacheJournal(final boolean saveOffers, final boolean saveAssets) {
        Utils.assertRunningOnMainThread();

        // Nothing is written while any XML download task is listed. The next save serializes the
        // full current maps, so skipped changes are written then.
        if (VastXMLDownloadTask.vastXMLDownloadTaskList.size() > 0)
            return;

        // JSON is built on the main thread from the live maps; the disk thread receives only
        // finished strings and never touches the maps.
        final String offerMapToJSONString;
        if (saveOffers) {
            Map<String, OfferCacheEntity> offerCacheMap = getOfferCacheMap();

            JSONObject offerJSONObject = new JSONObject();
            for (String key : offerCacheMap.keySet()) {
                try {
                    // An entity that fails to serialize is logged and left out of the journal; the
                    // others are still written.
                    offerJSONObject.put(key, OfferCacheEntity.toJson(offerCacheMap.get(key)));
                }
                catch (JSONException e) {
                    DraraTixLog.e("Exception attempting to serialize OfferCacheEntity to String", e);
                }
            }
            offerMapToJSONString = offerJSONObject.toString();
        }
        else {
            offerMapToJSONString = null;
        }

        final String assetMapToJSONString;
        if (saveAssets) {
            Map<String, AssetCacheEntity> assetCacheMap = getAssetCacheMap();

            JSONObject assetJSONObject = new JSONObject();
            for (String key : assetCacheMap.keySet()) {
                try {
                    assetJSONObject.put(key, AssetCacheEntity.toJson(assetCacheMap.get(key)));
                }
                catch (JSONException e) {
                    DraraTixLog.e("Exception attempting to serialize AssetCacheEntity to String", e);
                }
            }
            assetMapToJSONString = assetJSONObject.toString();
        }
        else {
            assetMapToJSONString = null;
        }

        // A null string is never written, because each write is guarded by the same flag that
        // chose whether to build it.
        saveJournalFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return saveJournal();
            }

            private Boolean saveJournal() throws Exception {
                // setThreadPriority affects the calling thread, so the disk worker stays at
                // background priority for every later task it runs.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    if (saveOffers) {
                        offerCacheSerializer.writeCacheJournalToInternalStorage(offerMapToJSONString);
                    }

                    if (saveAssets) {
                        assetCacheSerializer.writeCacheJournalToInternalStorage(assetMapToJSONString);
                    }

                    DraraTixLog.d("Cache Journal saved to file");

                    return true;
                } catch (Exception e) {
                    DraraTixLog.e("There was an error saving the cache journal", e);
                    clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastCachingVastTagError, "There was an error saving the cache journal", 4);
                }
                return false;
            }
        });
    }

    /**
     * Pause the disk executor and then pass the file path of the asset with the passed
     * in assetCacheMapId to the pauseFileListener.onResult callback.
     *
     * @param assetCacheMapId the offer id
     * @param pauseFileListener the listener that receives the file path, or null if not found
     * @param context the context used to resolve the file path
     */
    @Override
    public void pauseAndRetrieveAssetFilePath(final String assetCacheMapId, final RetrieveAssetFileListener pauseFileListener, final Context context) {
        Utils.assertRunningOnMainThread();
        retrieveAssetFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return retrieve();
            }

            private Boolean retrieve() {
                String filePath = null;
                try {
                    // The pause is requested from inside a disk task, before the lookup;
                    // resumeDiskIOExecutor is its counterpart.
                    pauseDiskIOExecutor();
                    // assetCacheMapId is used directly as the disk cache key, the same MD5 key the
                    // asset map uses.
                    if (DiskLruCacheHelper.containsKeyDiskCache(assetCacheMapId)) {
                        filePath = DiskLruCacheHelper.getFilePathDiskCache(assetCacheMapId, context);
                    }
                }
                finally {
                    // Because this is in a finally block, the listener is always answered on the
                    // main thread: with the path, or with null when the key is absent or the
                    // lookup throws.
                    final String finalFilePath = filePath;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pauseFileListener.onResult(finalFilePath);
                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * Removes the asset from the disk cache with the assetKey
     *
     * @param assetKey the id of the asset to remove
     */
    @Override
    public void removeAssetFromDisk(final String assetKey) {
        Utils.assertRunningOnMainThread();

        DraraTixLog.d("Removing asset from disk with key: " + assetKey);

        removeAssetFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return removeAsset();
            }

            // An IOException is reported and yields false; any other exception propagates into
            // removeAssetFuture.
            private Boolean removeAsset() throws Exception {
                try {
                    DiskLruCacheHelper.removeFromDiskCache(assetKey);

                    return true;
                } catch (IOException e) {
                    String errorMessage = "There was an error removing the asset with assetKey: " + assetKey;
                    DraraTixLog.e(errorMessage, e);
                    clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastCachingVastTagError, errorMessage, 4);
                }

                return false;
            }
        });
    }

    /**
     * Convenience method to construct an AdToPreload and
     * call handleOfferToPreloadDIrective.
     *
     * @param id the id of the offer
     * @param directive the directive for the offer
     * @param vastTagUrl the url of the vast tag
     */
    @Override
    public void startAdToPreload(@NotNull String id, @NotNull String directive, @NotNull String vastTagUrl) {
        // The AdToPreload constructor takes (id, vastTagUrl, directive), an order different from
        // this method's parameters.
        AdToPreload preload = new AdToPreload(id, vastTagUrl, directive);
        handleOfferToPreloadDIrective(preload);
    }

    @Override
    public Map<String, OfferCacheEntity> getOfferCacheMap() {
        return offerCacheMap;
    }

    @Override
    public Map<String, AssetCacheEntity> getAssetCacheMap() {
        return assetCacheMap;
    }


    @Override
    public void pauseDiskIOExecutor() {
        // Delegates to the PausableExecutor, affecting all disk tasks queued behind the current
        // one.
        diskIoExecutor.pause();
    }

    @Override
    public void resumeDiskIOExecutor() {
        diskIoExecutor.resume();
    }
}
