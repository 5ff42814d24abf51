package com.dravezo.aadhaarofflinekyc.utils;

import android.os.FileObserver;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * Hands each event in the watched folder on to the listener, with the event's file.
 */
public class DownloadFileObserver extends FileObserver {

    private final String path;
    private final EventListener listener;

    public DownloadFileObserver(String path, EventListener listener) {
        super(path);
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, @Nullable String file) {
        if (file != null) {
            listener.onEvent(event, new File(path, file));
        }
    }

    public interface EventListener {
        void onEvent(int event, File file);
    }
}
