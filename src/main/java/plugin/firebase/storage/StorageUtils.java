/*
 * Uploads a song file and an optional cover image to Firebase Storage, records their storage paths
 * through DatabaseUtils, and resolves download URLs for stored files. Results reach the caller
 * asynchronously through the FirebaseCallbackManager it passes in, and each method returns before
 * its storage task finishes. All methods resolve paths from one storage root reference shared by
 * the class.
 */
package plugin.firebase.storage;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.Hashtable;

import plugin.firebase.FirebaseCallbackManager;
import plugin.firebase.FirebaseUtils;
import plugin.firebase.database.DatabaseUtils;

public class StorageUtils extends FirebaseUtils {
    private static final String TAG = "Firebase";
    /**
     * Built once when the class loads; every path below is taken relative to the bucket root.
     */
    static StorageReference storageRef = FirebaseStorage.getInstance().getReference();

    /**
     * params must hold path and title: a missing title fails on toString, and a missing path fails
     * in new File, both before any upload starts. artist may be absent, and coverPath is optional.
     */
    public static void uploadFile(Hashtable params, FirebaseCallbackManager callbackManager) {
        final String path = (String)params.get("path");
        final String songId = (String)params.get("songId");
        final String artist = (String)params.get("artist");
        final String title = params.get("title").toString();
        final String coverPath = params.get("coverPath") != null ? params.get("coverPath").toString() : null;

        Uri file = Uri.fromFile(new File(path));
        Log.d(TAG, "uploadFile: begin upload " + path);
        // The song file is stored under its own id inside a folder of that id; for songId "s1" it
        // goes to Songs/s1/s1, and the cover goes to Songs/s1/s1_cover.jpg.
        UploadTask uploadTask = storageRef.child("Songs/" + songId + "/" + songId).putFile(file);
        // Register observers to listen for when the upload is done or if it fails
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
            }
        }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                Log.d(TAG, "Upload is paused");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.d(TAG, "onFailure: " + exception);
                Log.d(TAG, "getLocalizedMessage: " + exception.getLocalizedMessage());
                Log.d(TAG, "getMessage: " + exception.getMessage());
                Log.d(TAG, "getStackTrace: " + exception.getStackTrace());
                Log.d(TAG, "getCause: " + exception.getCause());
                // A failed song upload reports false, and nothing is written to the database.
                callbackManager.queryCallback(false);
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                String refPath = taskSnapshot.getMetadata().getPath();
                Log.d(TAG, "onSuccess: path: " + refPath);
                // Passes the song path with null in the cover slot; the cover upload below passes
                // them the other way round.
                DatabaseUtils.setSongPathToDownload(songId, refPath, null, title, artist);
                // true reports only the song file; the outcome of the cover upload never reaches
                // the caller.
                callbackManager.queryCallback(true);
            }
        });

        // The cover upload starts without waiting for the song upload, so the two database writes
        // may happen in either order.
        if(coverPath != null) {
            Uri coverFile = Uri.fromFile(new File(coverPath));
            UploadTask coverUploadTask = storageRef.child("Songs/" + songId + "/" + songId  + "_cover.jpg").putFile(coverFile);
            coverUploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    String refPath = taskSnapshot.getMetadata().getPath();
                    Log.d(TAG, "onSuccess: path: " + refPath);
                    DatabaseUtils.setSongPathToDownload(songId, null, refPath, title, artist);
                }
            });
        }

    }

    /**
     * Resolves a storage path to a download URL and passes it on as a string, or passes null when
     * the lookup fails, for example because no file exists at that path.
     */
    public static void getFileURLByPath(String path, final FirebaseCallbackManager callbackManager) {
        StorageReference pathReference = storageRef.child(path);

        pathReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri url) {
                callbackManager.stringCallback(url.toString());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                callbackManager.stringCallback(null);
            }
        });
    }

    /**
     * Looks up the stored path for the song and instrument, then chains into getFileURLByPath. The
     * caller receives null both when no path is found and when the URL lookup fails.
     */
    public static void getFileURLBySongId(String songId, String instrument, final FirebaseCallbackManager callbackManager) {
        Log.d(TAG, "getFileURLBySongId: " + songId + " " + instrument);
        DatabaseUtils.getPathForSongFile(songId, instrument,
                new FirebaseCallbackManager() {
                    @Override
                    public void stringCallback(String path) {
                        if(path != null) {
                            StorageUtils.getFileURLByPath(path, callbackManager);
                        } else {
                            callbackManager.stringCallback(null);
                        }
                    }
                }
        );

    }
}
