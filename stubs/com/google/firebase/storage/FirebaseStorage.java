// Stand-in of Firebase Storage's FirebaseStorage for this project: the bucket is the local folder
// named by the system property firebase.storage.bucket.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File fileAt(String path) {
        return new File(System.getProperty("firebase.storage.bucket"), path);
    }
}
