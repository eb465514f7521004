// Stand-in of Firebase Storage's OnProgressListener for this project.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
