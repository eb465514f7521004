// Stand-in of Firebase Storage's OnPausedListener for this project.
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {
    void onPaused(ProgressT snapshot);
}
