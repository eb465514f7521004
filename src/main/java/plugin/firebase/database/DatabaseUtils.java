/*
 * Wraps the Firebase Realtime Database for a game client. Every method reads or writes nodes under
 * one shared root reference, mDatabase, in the trees Users, IdReference, DeviceIdReference,
 * Records, Songs, Categories, DownloadLink and AllChallengeSong. Reads use one-shot listeners, so
 * results arrive later through a FirebaseCallbackManager as queryCallback or stringCallback, and
 * most failed or cancelled reads answer null. Some methods chain reads, as getUserInfoById does
 * through getRecord. Others start one child query per item and use CountData counters to call the
 * caller back once, when every reply is in. Most song ids are passed through removeInvalidSymbol
 * before they are used as path keys.
 */
package plugin.firebase.database;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import plugin.firebase.FirebaseCallbackManager;
import plugin.firebase.FirebaseUtils;
import plugin.firebase.model.Record;
import plugin.firebase.model.Song;
import plugin.firebase.model.User;
import plugin.firebase.storage.StorageUtils;

/**
 * Static-only helper; getUid, getLongFromParams, getPlayLevelKeyname, removeInvalidSymbol,
 * pushDataSnapshotToMap and topHitTimeRange are used unqualified, so they come from FirebaseUtils.
 */
public class DatabaseUtils extends FirebaseUtils {
    private static final String TAG = "Firebase";

    /**
     * Root of the database, fetched once when the class loads and shared by every method; every
     * path is built from it with child().
     */
    private static DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();


    /* UPDATE schema data into database
     * _________________________
     * Update data
     */
    //  update user to database (by using response from login)
    public static void updateBaseInfoToUser() {
        // Copies the signed-in account into the User singleton and then into the database; when
        // nobody is signed in, nothing past this log line runs.
        Log.d(TAG, "updateBaseInfoToUser");

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = mAuth.getCurrentUser();

        if (firebaseUser != null) {
            String uid = firebaseUser.getUid();
            String displayName = firebaseUser.getDisplayName();
            // photoURL stays null when the account has no photo, so the log line below prints null
            // instead of calling toString on a missing URL.
            String photoURL = null;
            if (firebaseUser.getPhotoUrl() != null)
                photoURL = firebaseUser.getPhotoUrl().toString();
            String email = firebaseUser.getEmail();
            Log.d(TAG, "uid = " + uid + " " + displayName + " " + email + " " + photoURL);

            // add uid reference
            final User user = User.getInstance();
            // The uid goes onto the shared User instance first, because that same instance is
            // turned into the map written in the listener below.
            user.addFirebaseId(uid);

            // Each linked social id is mapped to this uid under IdReference, which is what
            // getIdReference reads back; an id the singleton does not hold yet is skipped.
            if (user.facebookId != null) {
                mDatabase.child("IdReference").child(user.facebookId).setValue(uid);
            }
            if (user.googleId != null) {
                mDatabase.child("IdReference").child(user.googleId).setValue(uid);
            }

            // user reference
            final DatabaseReference userRef = mDatabase.child("Users").child(uid);
            // Reads the user node once before writing, so a node with no ruby child gets user.ruby
            // set to 100 before the map is built; the write happens only inside this callback.
            userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.hasChild("ruby"))
                        user.ruby = 100;

                    HashMap<String, Object> userMap = user.toMap();
                    // updateChildren merges only the keys in userMap, so other children of the
                    // user node, such as recordList or purchasedSongs, are kept; a write error is
                    // only logged.
                    userRef.updateChildren(userMap, new DatabaseReference.CompletionListener() {
                        public void onComplete(DatabaseError error, DatabaseReference ref) {
                            if (error != null) {
                                Log.d(TAG, "DatabaseUtils: onComplete: error: getDetails: " + error.getDetails());
                                Log.d(TAG, "DatabaseUtils: onComplete: error: getMessage: " + error.getMessage());
                            } else {
                                Log.d(TAG, "update base info success " + ref.getKey());
                            }
                        }
                    });
                }

                // A cancelled read skips the write entirely and nobody is told.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }


    /**
     * Points an external id at the uid from getUid; calling again with the same id overwrites the
     * earlier uid.
     */
    public static void updateIdReference(String id) {
        String uid = getUid();
        mDatabase.child("IdReference").child(id).setValue(uid);
    }

    /**
     * Same read-then-merge as updateBaseInfoToUser, but with a map supplied by the caller, which
     * is changed in place when ruby is added. Example: a user node with no ruby and a map
     * {displayName: A} is written as {displayName: A, ruby: 100}; a node that already has ruby
     * gets just {displayName: A}.
     */
    public static void updateUserInfoToDatabase(final HashMap<String, Object> userMap) {
        String uid = getUid();

        final DatabaseReference userRef = mDatabase.child("Users").child(uid);
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.hasChild("ruby"))
                            userMap.put("ruby", 100);
                        userRef.updateChildren(userMap);
                    }

                    // No write happens if the read is cancelled, and the caller gets no signal
                    // either way.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

    }

    /**
     * Only fills the User singleton; nothing is written to the database here. A later
     * updateBaseInfoToUser reads facebookId from the singleton to write its IdReference entry.
     */
    public static void addFacebookAccountInfo(String facebookId) {
        User user = User.getInstance();
        user.facebookId = facebookId;

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = mAuth.getCurrentUser();

        // Email and display name are copied only when someone is signed in; otherwise the
        // singleton keeps the values it had.
        if (firebaseUser != null) {
            user.email = firebaseUser.getEmail();
            user.displayName = firebaseUser.getDisplayName();
        }

    }

    /**
     * Two separate setValue calls write songId and songTitle under AllChallengeSong/songIdKey;
     * songIdKey is used as given, without removeInvalidSymbol.
     */
    public static void runTest(String songIdKey, String songId, String songTitle) {
        mDatabase.child("AllChallengeSong").child(songIdKey).child("songId").setValue(songId);
        mDatabase.child("AllChallengeSong").child(songIdKey).child("songTitle").setValue(songTitle);
    }

    /**
     * Keeps the best score per song, user and difficulty under Records/songKey/uid. The callback
     * gets true when a new best is stored and false when it is not, or when the read is cancelled.
     */
    public static void updateScore(final Hashtable params, final FirebaseCallbackManager callbackManager) {
        long difficult = getLongFromParams(params.get("difficult"));
        String playLevel = getPlayLevelKeyname(difficult);
        // Each difficulty has its own score field in the same record node: if getPlayLevelKeyname
        // returns easy, the field is easyScore.
        final String scoreKey = playLevel + "Score";
        String uid = (String) params.get("uid");
        final String songId = (String) params.get("songId");
        // The cleaned key is used in paths, while the raw songId is what gets stored as the
        // record's songId value on a first write.
        final String songIdKey = removeInvalidSymbol(songId);
        final long score = getLongFromParams(params.get("score"));

        final DatabaseReference ref = mDatabase.child("Records").child(songIdKey).child(uid);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing field reads as null, which is how a first score for this difficulty is
                // told apart from an earlier one.
                Object prevScore = dataSnapshot.child(scoreKey).getValue();

                if (prevScore != null) {
                    // Only a strictly higher score replaces the stored one. Example: stored 900,
                    // new 900 gives false; new 901 writes 901 plus a server timestamp and gives
                    // true. The cast expects the stored score to be a whole number, which the
                    // database returns as Long.
                    if ((long) prevScore < score) {
                        Log.d(TAG, "score is new record");
                        ref.child(scoreKey).setValue(score);
                        ref.child("updatedAt").setValue(ServerValue.TIMESTAMP);
                        // The callback fires as soon as the writes are queued, without waiting for
                        // them to finish.
                        callbackManager.queryCallback(true);
                    } else {
                        Log.d(TAG, "score is not record");
                        callbackManager.queryCallback(false);
                    }
                } else {
                    // First score for this difficulty. This branch also runs when another
                    // difficulty already has a score, in which case the songKey entry in
                    // recordList is just set to true again.
                    Log.d(TAG, "set new value");
                    ref.child(scoreKey).setValue(score);
                    ref.child("songId").setValue(songId);
                    ref.child("updatedAt").setValue(ServerValue.TIMESTAMP);

                    // The recordList entry, songKey: true, is what getRecord later walks to find
                    // this record.
                    HashMap<String, Object> userRecord = new HashMap<>();
                    userRecord.put(songIdKey, true);
                    mDatabase.child("Users").child(uid).child("recordList").updateChildren(userRecord);

                    callbackManager.queryCallback(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: " + databaseError);
                // A cancelled read reports false, the same as a score that is not a new best.
                callbackManager.queryCallback(false);
            }
        });
    }

    /* Get user information */
    public static void getUserInfoById(String uid, final FirebaseCallbackManager callbackManager) {
        // Reads the whole user node, then fetches that user's records through getRecord, and only
        // then calls back with {user: fields, records: list}.
        final DatabaseReference ref = mDatabase.child("Users").child(uid);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    HashMap<String, Object> userData = new HashMap<>();

                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        Log.d(TAG, "put child " + child.getKey());

                        // purchasedSongs is stored as a map of song key to true, as addSongToUser
                        // writes it; only the keys are kept, so the caller gets a list of song
                        // keys.
                        if (child.getKey().equals("purchasedSongs")) {
                            List<String> purchasedSongs = new ArrayList<>();
                            for (DataSnapshot purchasedList : child.getChildren()) {
                                purchasedSongs.add(purchasedList.getKey());
                            }
                            userData.put(child.getKey(), purchasedSongs);
                        } else {
                            // Other children keep the types the database returns for them, such as
                            // Long, Double, String, Boolean or a nested Map.
                            userData.put(child.getKey(), child.getValue());
                        }

                    }

                    // The caller's callback fires only once getRecord finishes, not when the user
                    // node arrives.
                    getRecord(uid, new FirebaseCallbackManager() {
                        @Override
                        public void queryCallback(Object object) {
                            HashMap<String, Object> result = new HashMap<>();
                            result.put("user", userData);
                            result.put("records", object);

                            // A failed record read fails the whole lookup.
                            callbackManager.queryCallback(object == null ? null : result);
                        }
                    });

                } else {
                    Log.d(TAG, "getUserInfoById: user not exists in database???");
                    // A missing user and a cancelled read both answer null, so the caller cannot
                    // tell them apart.
                    callbackManager.queryCallback((Object) null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: " + databaseError);
                callbackManager.queryCallback((Object) null);
            }
        });
    }

    // Loads each record listed under the user's recordList, one query per song
    public static void getRecord(String uid, final FirebaseCallbackManager callbackManager) {
        // Each key under recordList is a song key, and its record lives at Records/songKey/uid.
        DatabaseReference ref = mDatabase.child("Users").child(uid).child("recordList");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                final List<HashMap<String, Object>> result = new ArrayList<>();

                // A missing recordList node gives an empty list rather than null; null is kept for
                // a failed read of the list itself.
                if (!snapshot.exists()) {
                    callbackManager.queryCallback(result);
                    return;
                }

                // Number of record queries to wait for. Each reply, whether found, missing or
                // cancelled, bumps countData once, and the callback fires when the count reaches
                // this total. Example: three songs listed and one record gone gives a list of two
                // maps, sent after the third reply.
                final long numberRecord = snapshot.getChildrenCount();
                final CountData countData = new CountData();
                countData.resetCount();

                // if no record, callback immediately
                if (numberRecord == 0) {
                    callbackManager.queryCallback(result);
                    return;
                }

                for (DataSnapshot recordList : snapshot.getChildren()) {
                    Log.d(TAG, "songId = " + recordList.getKey());
                    String songId = recordList.getKey();

                    // The queries are all started in this loop and answer in any order, so the
                    // order of the list need not follow recordList.
                    mDatabase.child("Records").child(songId).child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A missing record node is skipped but still counted, so a stale
                            // recordList entry shortens the list without stalling it.
                            if (dataSnapshot.exists()) {
                                Record record = dataSnapshot.getValue(Record.class);
                                HashMap<String, Object> recordMap = record.toMap();
                                result.add(recordMap);
                            }

                            countData.addCount();
                            Log.d(TAG, "numberRecord = " + numberRecord + ", count = " + countData.getCount());
                            // Each reply adds exactly one, so the count reaches numberRecord on
                            // the last reply and the callback fires once.
                            if (countData.getCount() >= numberRecord) {
                                callbackManager.queryCallback(result);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.d(TAG, "read record data failed");
                            countData.addCount();
                            if (countData.getCount() >= numberRecord) {
                                callbackManager.queryCallback(result);
                            }
                        }
                    });
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "read recordList failed");
                // A failed recordList read is the only case that answers null, and getUserInfoById
                // turns that into a null overall result.
                callbackManager.queryCallback((Object) null);
            }
        });
    }

    /* Update Ruby or Exp */

    // params: uid (String) , amount (Double)
    public static void updateRuby(final Hashtable params, final FirebaseCallbackManager callbackManager) {
        // Adds amount, which may be negative, to the user's ruby, with a missing ruby child
        // counted as 0. Example: ruby 30 and amount -50 give -20, so nothing is written, but -20
        // is still passed to the callback. The cast expects ruby to be stored as a whole number.
        String uid = (String) params.get("uid");
        final long amount = getLongFromParams(params.get("amount"));

        // The read and the later setValue are two separate steps rather than a database
        // transaction.
        final DatabaseReference ref = mDatabase.child("Users").child(uid);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A user node that does not exist answers null and writes nothing.
                if (!dataSnapshot.exists()) {
                    callbackManager.queryCallback((Object) null);
                } else {

                    long targetRuby = amount;
                    if (dataSnapshot.hasChild("ruby")) {
                        targetRuby += (long) dataSnapshot.child("ruby").getValue();
                    }

                    // DONT Subtract ruby if target will < 0
                    if (targetRuby >= 0)
                        ref.child("ruby").setValue(targetRuby);

                    callbackManager.queryCallback(targetRuby);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: " + databaseError);
                callbackManager.queryCallback((Object) null);
            }
        });
    }

    public static void updateExp(final Hashtable params, final FirebaseCallbackManager callbackManager) {
        String uid = (String) params.get("uid");
        final long amount = getLongFromParams(params.get("amount"));

        final DatabaseReference ref = mDatabase.child("Users").child(uid);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    callbackManager.queryCallback((Object) null);
                } else {

                    // Same read-then-add as updateRuby, but the exp sum is written whatever its
                    // sign.
                    long targetExp = amount;
                    if (dataSnapshot.hasChild("exp")) {
                        targetExp += (long) dataSnapshot.child("exp").getValue();
                    }

                    ref.child("exp").setValue(targetExp);

                    callbackManager.queryCallback(targetExp);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: " + databaseError);
                callbackManager.queryCallback((Object) null);
            }
        });
    }


    /**
     * Merges song metadata under Songs/songKey. Null paths are left out of the map, so an existing
     * filePath or coverPath is kept. title and artist are put even when null, and a null value in
     * updateChildren removes that child.
     */
    public static void setSongPathToDownload(String songId, String filePath, String coverPath, String title, String artist) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("songId", songId);
        map.put("title", title);
        map.put("artist", artist);

        if (filePath != null)
            map.put("filePath", filePath);

        if (coverPath != null)
            map.put("coverPath", coverPath);

        mDatabase.child("Songs").child(removeInvalidSymbol(songId)).updateChildren(map, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error != null) {
                    Log.d(TAG, "DatabaseUtils: onComplete: error: getDetails: " + error.getDetails());
                    Log.d(TAG, "DatabaseUtils: onComplete: error: getMessage: " + error.getMessage());
                } else {
                    Log.d(TAG, "update base info success " + ref.getKey());
                }
            }
        });
    }

    /**
     * Reads one child of the song node, named by instrument, and passes its value on as text; the
     * result is null when the child is missing or the read is cancelled.
     */
    public static void getPathForSongFile(String songId, String instrument, final FirebaseCallbackManager callbackManager) {
        DatabaseReference ref = mDatabase.child("Songs").child(removeInvalidSymbol(songId)).child(instrument);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String s = null;
                if (dataSnapshot.exists())
                    s = dataSnapshot.getValue().toString();

                Log.d(TAG, "onDataChange: getPathForSongFile: " + s);
                callbackManager.stringCallback(s);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.stringCallback(null);
            }
        });
    }

    /**
     * Passes the raw Songs snapshot through for the caller to parse; a cancelled read gives null.
     */
    public static void getAllSongPath(final FirebaseCallbackManager callbackManager) {
        DatabaseReference ref = mDatabase.child("Songs");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                callbackManager.queryCallback(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.queryCallback(null);
            }
        });
    }

    /**
     * The value is cast to String, so the Soundfont entry has to be stored as text; a missing node
     * gives null.
     */
    public static void getLinkSoundfont(final FirebaseCallbackManager callbackManager) {
        mDatabase.child("DownloadLink").child("Soundfont").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                callbackManager.stringCallback((String) dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.stringCallback(null);
            }
        });
    }


    /**
     * Looks up the uid stored by updateBaseInfoToUser or updateIdReference for an external id; the
     * result is null when none is stored or the read fails.
     */
    public static void getIdReference(String id, final FirebaseCallbackManager callbackManager) {
        mDatabase.child("IdReference").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    callbackManager.stringCallback(dataSnapshot.getValue().toString());
                } else {
                    callbackManager.stringCallback(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.stringCallback(null);
            }
        });
    }

    /**
     * Same read as getAllSongPath: the whole Songs snapshot, or null on cancel.
     */
    public static void getSongList(final FirebaseCallbackManager callbackManager) {
        mDatabase.child("Songs").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                callbackManager.queryCallback(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.queryCallback(null);
            }
        });
    }

    // Song
    // ...path (filePath, coverPath)
    // ...URL (fileURL, coverURL)
    public static void getSongPathAndURL(final FirebaseCallbackManager callbackManager) {
        // Reads every song and turns each into a map with Song.toMap. Each stored filePath and
        // coverPath is resolved to a URL through StorageUtils.getFileURLByPath, and the caller
        // gets the full list once, when the last lookup returns.
        mDatabase.child("Songs").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // result is filled right away in this loop, while the URL fields are added to each
                // map later by the lookup callbacks; the list goes to the caller only after the
                // counts match.
                final List<HashMap<String, Object>> result = new ArrayList<>();
                final CountData count = new CountData();
                count.resetCount();

                // urlCount counts finished lookups plus songs that have no file. Example: song A
                // with a file and a cover, song B with neither. count becomes 3 and urlCount is 1
                // after the loop (from B). A's two lookups bring it to 2 and then 3, and the third
                // one fires the callback.
                final CountData urlCount = new CountData();
                urlCount.resetCount();

                for (DataSnapshot song : dataSnapshot.getChildren()) {
                    count.addCount();

                    String filePath = null;
                    if (song.child("filePath").exists())
                        filePath = song.child("filePath").getValue().toString();
                    String coverPath = null;
                    if (song.child("coverPath").exists())
                        coverPath = song.child("coverPath").getValue().toString();

                    Log.d(TAG, "onDataChange: " + song.getKey());
                    // Song.toMap supplies the base fields; coverPath is put again from the raw
                    // snapshot only when it exists.
                    Song mSong = song.getValue(Song.class);
                    final HashMap<String, Object> songMap = mSong.toMap();
                    result.add(songMap);

                    if (coverPath != null) {
                        // count holds every lookup started: one per song, plus one per cover.
                        count.addCount();
                        songMap.put("coverPath", coverPath);
                        StorageUtils.getFileURLByPath(coverPath, new FirebaseCallbackManager() {
                            @Override
                            public void stringCallback(String data) {
                                songMap.put("coverURL", data);

                                urlCount.addCount();
                                if (urlCount.getCount() == count.getCount()) {
                                    callbackManager.queryCallback(result);
                                }
                            }
                        });
                    }

                    // A song with no file has nothing to look up, so its lookup counts as done.
                    if (filePath == null) {
                        urlCount.addCount();
                        continue;
                    }

                    StorageUtils.getFileURLByPath(filePath, new FirebaseCallbackManager() {
                        @Override
                        public void stringCallback(String url) {
                            songMap.put("fileURL", url);

                            urlCount.addCount();
                            if (urlCount.getCount() == count.getCount()) {
                                callbackManager.queryCallback(result);
                            }
                        }
                    });

                }

                // Lookups report later on the main thread, so this holds only when none is left:
                // no songs, or none with a file or cover.
                if (urlCount.getCount() == count.getCount()) {
                    callbackManager.queryCallback(result);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.queryCallback((Object) null);
            }
        });
    }

    // params: uid, songId
    public static void addSongToUser(Hashtable params, final FirebaseCallbackManager callbackManager) {
        // Marks a song as bought by merging songKey: true under purchasedSongs, the map that
        // getUserInfoById turns into a list. The callback gets true once the write completes and
        // false on an error. uid and songId must be present, because toString is called on both.
        String uid = params.get("uid").toString();
        String songId = removeInvalidSymbol(params.get("songId").toString());
        HashMap<String, Object> map = new HashMap<>();
        map.put(songId, true);

        mDatabase.child("Users").child(uid).child("purchasedSongs").updateChildren(map, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    // error
                    callbackManager.queryCallback(false);
                } else {
                    // success
                    callbackManager.queryCallback(true);
                }
            }
        });
    }

    /**
     * Builds a leaderboard for one song and difficulty: up to 50 records ranked by that level's
     * score field, each joined with profile fields from the player's user node.
     */
    public static void getSongRecords(Hashtable params, final FirebaseCallbackManager callbackManager) {
        String songId = params.get("songId").toString();
        long difficult = getLongFromParams(params.get("difficult"));
        String level = getPlayLevelKeyname(difficult);
        String scoreKey = level + "Score";
        String validSongId = removeInvalidSymbol(songId);

        final List<HashMap<String, String>> result = new ArrayList<>();

        final CountData countData = new CountData();
        countData.resetCount();
        // orderByChild with limitToLast(50) keeps the 50 highest scores, and records without this
        // score field sort first, so they are the first to be cut. Children come back in ascending
        // score order, so result is in that order too.
        mDatabase.child("Records").child(validSongId).orderByChild(scoreKey).limitToLast(50)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot allDataSnapshot) {
                        if (!allDataSnapshot.exists()) {
                            callbackManager.queryCallback(result);
                        } else {
                            for (DataSnapshot record : allDataSnapshot.getChildren()) {
                                String uid = record.getKey();

                                // The record's own fields go in now; profile fields are added to
                                // the same map when the user lookup returns, so each entry is
                                // filled in place after it is already in result.
                                final HashMap<String, String> playRecord = pushDataSnapshotToMap(record);
                                result.add(playRecord);

                                // one user lookup per record
                                mDatabase.child("Users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Only the listed profile fields are copied, each as text
                                        // and only if present; a missing user leaves the record
                                        // map as it was.
                                        if (dataSnapshot.exists()) {
                                            if (dataSnapshot.hasChild("uid"))
                                                playRecord.put("uid", dataSnapshot.child("uid").getValue().toString());
                                            if (dataSnapshot.hasChild("displayName"))
                                                playRecord.put("displayName", dataSnapshot.child("displayName").getValue().toString());
                                            if (dataSnapshot.hasChild("facebookId"))
                                                playRecord.put("facebookId", dataSnapshot.child("facebookId").getValue().toString());
                                            if (dataSnapshot.hasChild("googleId"))
                                                playRecord.put("googleId", dataSnapshot.child("googleId").getValue().toString());
                                            if (dataSnapshot.hasChild("photoURL"))
                                                playRecord.put("photoURL", dataSnapshot.child("photoURL").getValue().toString());
                                        }
                                        // Each user reply, cancelled ones included, adds one, and
                                        // result goes back when the count equals the number of
                                        // records read. An empty Records node never gets here,
                                        // because exists() is false and the empty list is sent
                                        // above.
                                        countData.addCount();

                                        if (countData.getCount() == allDataSnapshot.getChildrenCount()) {
                                            callbackManager.queryCallback(result);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        countData.addCount();
                                        if (countData.getCount() == allDataSnapshot.getChildrenCount()) {
                                            callbackManager.queryCallback(result);
                                        }
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callbackManager.queryCallback((Object) null);
                    }
                });
    }

    /**
     * Hands back the raw Categories snapshot, or null on cancel.
     */
    public static void getCategoryList(final FirebaseCallbackManager callbackManager) {
        mDatabase.child("Categories").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                callbackManager.queryCallback(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.queryCallback(null);
            }
        });
    }

    /**
     * Raw user snapshot. A missing user still gives a snapshot, with exists() false; null comes
     * only from a cancelled read.
     */
    public static void queryUserInfo(String uid, final FirebaseCallbackManager callbackManager) {
        mDatabase.child("Users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                callbackManager.queryCallback(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "onCancelled: " + databaseError);
                callbackManager.queryCallback(null);
            }
        });
    }

    /**
     * Reads all users and treats each one with neither facebookId nor googleId as a guest. For
     * each guest it runs a Records query with equalTo on the user key and logs the snapshot it
     * gets back.
     */
    public static void deleteGuestUser() {
        mDatabase.child("Users").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot user : dataSnapshot.getChildren()) {
                    if (!user.hasChild("facebookId") && !user.hasChild("googleId")) {
                        Log.d(TAG, "remove user: " + user.getKey());

                        mDatabase.child("Records").equalTo(user.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Log.d(TAG, "remove record: " + dataSnapshot);
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });

                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * For each song key under Records, counts the user records whose updatedAt falls within
     * topHitTimeRange before the device clock. Songs with at least one such play are returned as
     * {songId, playCount} entries.
     */
    public static void getTopHitSonglist(final FirebaseCallbackManager callbackManager) {
        mDatabase.child("Records").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Entries follow Records key order; the list is not sorted by playCount here.
                    List<Hashtable> result = new ArrayList<>();

                    // counts records updated within the last two days per song
                    for (DataSnapshot song : dataSnapshot.getChildren()) {
                        long count = 0;
                        for (DataSnapshot record : song.getChildren()) {
                            if (record.hasChild("updatedAt")) {
                                // updatedAt is a server timestamp in milliseconds, but it is
                                // compared with the device clock, so a record counts when
                                // updatedAt > now - topHitTimeRange on this device.
                                long updatedTime = (long) record.child("updatedAt").getValue();
                                if (updatedTime > System.currentTimeMillis() - topHitTimeRange) {
                                    count++;
                                }

                            }
                        }
                        // Songs with no recent plays are left out. An existing Records node with
                        // no recent plays gives an empty list, while a missing Records node gives
                        // null.
                        if (count > 0) {
                            Hashtable data = new Hashtable();
                            data.put("songId", song.getKey());
                            data.put("playCount", count);
                            result.add(data);
                        }
                    }
                    callbackManager.queryCallback(result);
                } else {
                    callbackManager.queryCallback((Object) null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.queryCallback((Object) null);
            }
        });
    }


    /**
     * Maps a device id to the uid in params, overwriting whichever user was stored for that device
     * before; getLastUserForDevice reads it back.
     */
    public static void putDeviceId(Hashtable params) {
        mDatabase.child("DeviceIdReference").child(params.get("deviceId").toString()).setValue(params.get("uid"));
    }

    public static void getLastUserForDevice(String deviceId, final FirebaseCallbackManager callbackManager) {
        // get uid
        Log.d(TAG, "getLastUserForDevice: ");
        // Two reads in a row: device id to uid, then queryUserInfo, so the caller gets the user
        // snapshot from the second read. No entry, or a failed first read, gives null.
        mDatabase.child("DeviceIdReference").child(deviceId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "onDataChange: " + dataSnapshot);
                if (dataSnapshot.exists()) {
                    String uid = dataSnapshot.getValue().toString();
                    queryUserInfo(uid, callbackManager);
                } else {
                    callbackManager.queryCallback(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.queryCallback(null);
            }
        });

    }

    /**
     * Unlike setSongPathToDownload, setValue replaces the whole song node with map, dropping any
     * child that is not in it. The map must hold songId, and the completion listener only logs.
     */
    public static void addSongToDatabase(HashMap<String, Object> map) {
        final String songId = map.get("songId").toString();
        mDatabase.child("Songs").child(removeInvalidSymbol(songId)).setValue(map, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                Log.d(TAG, "onComplete: songId = " + songId + ", error = " + databaseError);
            }
        });
    }
}
