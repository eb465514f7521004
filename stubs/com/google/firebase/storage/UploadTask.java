// Stand-in of Firebase Storage's UploadTask for this project: later on the main thread, copies the
// file into the bucket in chunks, reporting progress, then success or failure.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadTask {
    private final File source;
    private final String path;
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();

    UploadTask(File source, String path) {
        this.source = source;
        this.path = path;
        new Handler(Looper.getMainLooper()).post(this::run);
    }

    /**
     * Runs once, so a listener added after this has run is never called in this stub, whereas
     * Firebase still calls a listener added to a task that has already finished.
     */
    private void run() {
        long done = 0;
        try (InputStream in = new FileInputStream(source)) {
            File target = FirebaseStorage.fileAt(path);
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    for (OnProgressListener<? super TaskSnapshot> l : progressListeners) {
                        l.onProgress(new TaskSnapshot(done));
                    }
                }
            }
        } catch (IOException e) {
            for (OnFailureListener l : failureListeners) {
                l.onFailure(e);
            }
            return;
        }
        for (OnSuccessListener<? super TaskSnapshot> l : successListeners) {
            l.onSuccess(new TaskSnapshot(done));
        }
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    // Nothing here pauses an upload, so paused listeners are never called.
    public UploadTask addOnPausedListener(OnPausedListener<? super TaskSnapshot> listener) {
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        successListeners.add(listener);
        return this;
    }

    public class TaskSnapshot {
        private final long bytesTransferred;

        TaskSnapshot(long bytesTransferred) {
            this.bytesTransferred = bytesTransferred;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return source.length();
        }

        public StorageMetadata getMetadata() {
            return new StorageMetadata(path);
        }
    }
}
