// Stand-in of Firebase Storage's StorageMetadata for this project: the stored object's path.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String path;

    StorageMetadata(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
