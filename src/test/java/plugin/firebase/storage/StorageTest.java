/*
 * Tests song and cover upload and URL lookup of the plugin.firebase Lua module, with the storage
 * bucket as a local folder named by the system property firebase.storage.bucket. upload and url
 * call the Lua functions with a listener that saves the event in a global, then read that global
 * back with a second host.run. urlOf builds the file URI a stored path is expected to have. Files
 * land at Songs/<id>/<id> and Songs/<id>/<id>_cover.jpg, and the host is exited after each test.
 */
package plugin.firebase.storage;

import static org.junit.Assert.*;

import android.net.Uri;

import com.fenlaro.example.ExampleHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import plugin.firebase.FirebaseCallbackManager;
import plugin.firebase.database.DatabaseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The property must be set, or new File throws NullPointerException.
     */
    private final File bucket = new File(System.getProperty("firebase.storage.bucket"));
    private ExampleHost host;

    @Before public void setUp() {
        host = ExampleHost.start();
        host.run("f = require 'plugin.firebase'");
    }

    @After public void tearDown() {
        host.exit();
    }

    private Object[] url(String fn, String arg) {
        // ev is cleared first so an event from an earlier call is never read as this one's.
        host.run("ev = nil f." + fn + "(" + arg + ", function(e) ev = e end)");
        return host.run("return ev.isError, ev.url");
    }

    private Object upload(File song, String id, String cover) {
        // cover is spliced in as a Lua expression: a quoted path or nil.
        host.run("ok = nil f.uploadToFirebase({path = '" + song + "', songId = '" + id
                + "', title = 'T', artist = 'A', coverPath = " + cover + "}, function(e) ok = e.isSuccess end)");
        return host.run("return ok")[0];
    }

    private String urlOf(String path) {
        return Uri.fromFile(new File(bucket, path)).toString();
    }

    @Test public void uploadStoresSongAndCoverAndWritesTheirPaths() throws Exception {
        File song = tmp.newFile("song.mid"), cover = tmp.newFile("cover.jpg");
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        Files.write(cover.toPath(), new byte[] {4, 5});
        assertEquals(true, upload(song, "stTest1", "'" + cover + "'"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(bucket, "Songs/stTest1/stTest1").toPath()));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(bucket, "Songs/stTest1/stTest1_cover.jpg").toPath()));
        assertArrayEquals(new Object[] {false, urlOf("Songs/stTest1/stTest1")},
                url("getFileURLBySongId", "{songId = 'stTest1', instrument = 'filePath'}"));
        assertArrayEquals(new Object[] {false, urlOf("Songs/stTest1/stTest1_cover.jpg")},
                url("getFileURLBySongId", "{songId = 'stTest1', instrument = 'coverPath'}"));

        // A song file that does not exist fails the upload and leaves no folder for the song.
        assertEquals(false, upload(new File(tmp.getRoot(), "none.mid"), "stTest2", "nil"));
        assertFalse(new File(bucket, "Songs/stTest2").exists());
    }

    @Test public void songPathsAndURLsListASongWithOnlyACover() throws Exception {
        File cover = tmp.newFile("cover.jpg");
        // The song is missing but the cover exists. The upload reports failure, yet the cover is
        // still listed with its URL below.
        assertEquals(false, upload(new File(tmp.getRoot(), "none.mid"), "stTest4", "'" + cover + "'"));
        List<Object> calls = new ArrayList<>();
        DatabaseUtils.getSongPathAndURL(new FirebaseCallbackManager() {
            @Override public void queryCallback(Object result) {
                calls.add(result);
            }
        });
        // pump runs the queued work so the callback has fired before it is counted.
        host.pump();
        assertEquals(1, calls.size());
        String coverURL = null;
        for (Map<String, Object> song : (List<Map<String, Object>>) calls.get(0)) {
            // Each song has a URL exactly when it has the matching path.
            assertEquals(song.containsKey("filePath"), song.containsKey("fileURL"));
            assertEquals(song.containsKey("coverPath"), song.containsKey("coverURL"));
            if (song.get("songId").equals("stTest4")) coverURL = (String) song.get("coverURL");
        }
        assertEquals(urlOf("Songs/stTest4/stTest4_cover.jpg"), coverURL);
    }

    @Test public void fileURLsOfStoredAndUnknownFiles() throws Exception {
        // Written straight into the bucket, bypassing upload, so getFileURLByPath is tested on its
        // own.
        File stored = new File(bucket, "Songs/stTest3/stTest3");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), new byte[] {7});
        assertArrayEquals(new Object[] {false, urlOf("Songs/stTest3/stTest3")}, url("getFileURLByPath", "'Songs/stTest3/stTest3'"));
        // A missing file or an unknown song gives isError true and a nil url.
        assertArrayEquals(new Object[] {true, null}, url("getFileURLByPath", "'Songs/stTest3/none'"));
        assertArrayEquals(new Object[] {true, null},
                url("getFileURLBySongId", "{songId = 'stNoSuchSong', instrument = 'filePath'}"));
    }
}
