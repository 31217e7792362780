/*
 * Builds the pack list from bundled and downloaded folders, keeping only packs whose
 * material_pack.json has an ID, and turns catalog entries into download items under files/makeup.
 * startDownload fetches a zip into the cache through Downloader, unpacks it on success, and
 * forwards progress and results. The map of running downloads is filled by startDownload and
 * emptied only by removeDownloading.
 */
package com.cydelor.makeup.model;

import android.content.Context;
import android.util.Log;

import com.cydelor.common.util.Downloader;
import com.cydelor.makeup.widget.MakeListItemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Lists the bundled packs (assets/makeup) and the downloaded ones (files/makeup), reads the
 * download catalog (assets/makeup_catalog.json) and downloads and unpacks a pack.
 */
public class MakeupManager {
    private static final String TAG = "MakeupManager";
    private static final String PACK_DIR = "makeup";
    private static final String CATALOG = "makeup_catalog.json";

    private final Context context;
    /**
     * files/makeup: downloaded packs are unpacked here and read back by loadLocalItems.
     */
    private final File downloadDir;
    /** Downloads in progress by URL; touched on the main thread only. */
    private final Map<String, MakeupItem> downloading = new HashMap<>();

    public MakeupManager(Context context) {
        this.context = context;
        downloadDir = new File(context.getFilesDir(), PACK_DIR);
    }

    public List<MakeupItem> loadLocalItems(Context context) {
        // Keeps the first-seen order and drops duplicates: bundled packs come in asset order, then
        // downloaded ones sorted by name.
        Set<String> paths = new LinkedHashSet<>();
        try {
            // Some asset managers list the files below the folder too: only the first name counts.
            for (String name : context.getAssets().list(PACK_DIR)) paths.add(PACK_DIR + "/" + name.split("/")[0]);
        } catch (IOException e) {
            Log.w(TAG, "no bundled packs", e);
        }
        // Null while the folder does not exist, i.e. before the first download.
        String[] downloaded = downloadDir.list();
        if (downloaded != null) {
            Arrays.sort(downloaded);
            for (String name : downloaded) paths.add(new File(downloadDir, name).getPath());
        }
        List<MakeupItem> items = new ArrayList<>();
        for (String path : paths) {
            MakeupItem item = new MakeupItem(context, path);
            // Folders without a readable material_pack.json that has an ID are left out.
            if (item.isLoaded()) items.add(item);
        }
        return items;
    }

    public List<DownloadMakeupItem> getDownloadItems() {
        List<DownloadMakeupItem> items = new ArrayList<>();
        try (InputStream in = context.getAssets().open(CATALOG)) {
            JSONArray catalog = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject entry = catalog.getJSONObject(i);
                // E.g. folder "pink" maps to files/makeup/pink, the same path that loadLocalItems
                // later finds.
                String path = new File(downloadDir, entry.getString("folder")).getPath();
                items.add(new DownloadMakeupItem(context, path, entry.getString("url")));
            }
        } catch (IOException | JSONException e) {
            // A failure part-way through keeps the entries read before it.
            Log.w(TAG, "no download catalog", e);
        }
        return items;
    }

    /** Fetches the pack's zip and unpacks it at the item's path before reporting success. */
    public void startDownload(MakeListItemView view, MakeupItem item, final Downloader.DownloadListener listener) {
        // The item must be a DownloadMakeupItem; any other type throws ClassCastException here.
        String url = ((DownloadMakeupItem) item).getDownloadUrl();
        downloading.put(url, item);
        final File packDir = new File(item.getPath());
        // Cached under the folder's name, e.g. pink.zip.
        final File zip = new File(context.getCacheDir(), packDir.getName() + ".zip");
        Downloader.download(url, zip, new Downloader.DownloadListener() {
            @Override
            public void onSuccess() {
                try {
                    // Unpacks into files/makeup, the pack folder's parent, so the zip's entries
                    // must start with the folder name for the pack to land at the item's path.
                    // Downloader posts this callback on the main thread, so the unpacking runs
                    // there.
                    unzip(zip, packDir.getParentFile());
                    listener.onSuccess();
                } catch (IOException e) {
                    listener.onFailure(e.getMessage());
                } finally {
                    // The zip is deleted whether unpacking worked or not; after a failed download,
                    // Downloader has already removed it.
                    zip.delete();
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                listener.onFailure(errorMsg);
            }

            @Override
            public void onProgress(int progress) {
                listener.onProgress(progress);
            }
        });
    }

    private static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Entry names are resolved against dir, and existing files are overwritten.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creates the entry's folders even when the zip lists no directory entries.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
            }
        }
    }

    public void removeDownloading(String url) {
        downloading.remove(url);
    }

    public Collection<MakeupItem> getDownloadingItems() {
        // A live view of the map, not a copy.
        return downloading.values();
    }
}
