/*
 * Loads a saved cache map on the IntentService worker thread and reports the outcome by local
 * broadcast. registerCache is called before LOADED is sent, so a receiver of LOADED can look the
 * map up by its filename.
 */
package com.ixrorel.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no such file and ERROR when it can't be read.
 * Each broadcast carries FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.ixrorel.jordandev.extra.FILENAME");
        String action;
        try {
            // load runs in full before registerCache is reached. A missing file or a bad line
            // throws first, so no half-read map is ever registered.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            action = "com.ixrorel.jordandev.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.ixrorel.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            // Any other read failure, including a malformed line, ends up here as ERROR.
            e.printStackTrace();
            action = "com.ixrorel.jordandev.AudioCacheLoader.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.ixrorel.jordandev.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed through to receivers, with false when it is absent. This
        // service never acts on it.
        resultIntent.putExtra("com.ixrorel.jordandev.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ixrorel.jordandev.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
