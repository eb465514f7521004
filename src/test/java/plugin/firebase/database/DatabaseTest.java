/*
 * Tests the database calls of the plugin.firebase Lua module by running Lua in an ExampleHost
 * under Robolectric. setUp loads the module and defines Lua helpers, and check clears the global
 * table r, runs the calls, then evaluates Lua expressions and compares them with expected Java
 * values. Some tests first seed data through the root reference db or through DatabaseUtils.
 * Scores, prices and counts come back as strings and table lengths as doubles, so the expected
 * values use those types.
 */
package plugin.firebase.database;

import static org.junit.Assert.assertArrayEquals;

import com.fenlaro.example.ExampleHost;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

// Reads the seed data (example/data/database.json); every write goes under ids starting with "dbtest".
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
    private ExampleHost host;

    @Before
    public void setUp() {
        host = ExampleHost.start();
        // on(k) builds a listener that stores its event in r[k]. find returns the first entry of a
        // list with the given songId, or nil, and indexing that nil makes the expression fail.
        host.run("fb = require 'plugin.firebase' "
                + "function on(k) return function(e) r[k] = e end end "
                + "function find(t, id) for _, s in ipairs(t) do if s.songId == id then return s end end end");
    }

    // Runs the calls (listener on'k' keeps its event in r.k), lets the results arrive, then checks the values.
    private void check(String calls, String values, Object... expected) {
        host.run("r = {} " + calls);
        // host.run returns the Lua results as an Object array, so a Lua number is compared as a
        // Double (1.0, not 1) and a missing value as null.
        assertArrayEquals(expected, host.run("return " + values));
    }

    @Test
    public void getUserInfoByIdGivesUserPurchasedSongsAndRecords() {
        check("fb.getUserInfoById('uidAnna', on'u')",
                "r.u.result.user.displayName, table.concat(r.u.result.user.purchasedSongs, ','), "
                        + "#r.u.result.records, r.u.result.records[1].easyScore, r.u.result.records[1].mediumScore",
                "Anna", "canon,furelise", 1.0, "9200", "7600");
    }

    @Test
    public void getFriendInfoFindsUserThroughIdReference() {
        check("fb.getFriendInfo({id = 'g2002'}, on'f')", "r.f.result.user.uid, r.f.result.user.email",
                "uidBen", "ben@example.com");
    }

    @Test
    public void getAllSongPathAndGetSongListListTheSongs() {
        check("fb.getAllSongPath(on'a') fb.getSongList(on'l')",
                "r.a.isError, r.a.result.furelise.filePath, r.a.result.furelise.price, r.a.result.entertainer.isReward, "
                        + "find(r.l.result, 'furelise').title, table.concat(find(r.l.result, 'furelise').categories, ',')",
                false, "Songs/furelise/furelise", "50", "true", "Fur Elise", "Classical,Pop");
    }

    @Test
    public void getLinkSoundFontGivesTheLink() {
        check("fb.getLinkSoundFont(on's')", "r.s.isError, r.s.url", false, "https://example.com/soundfonts/TimGM6mb.sf2");
    }

    @Test
    public void updateScoreKeepsOnlyHigherScoresUnderTheCleanedSongId() {
        // difficult 2 reads mediumScore here and 3 reads hardScore below. The record key cleans
        // the '.' and '#' in the songId, yet the songId field keeps them.
        String update = "fb.updateScore({uid = 'dbtest-scorer', songId = 'dbtest.score#1', difficult = 2, score = %d}, on's')";
        check(String.format(update, 500), "r.s.isNewRecord", true);
        // The lower 300 is not a new record, and the read below still gives 500.
        check(String.format(update, 300), "r.s.isNewRecord", false);
        check("fb.getSongRecords({songId = 'dbtest.score#1', difficult = 2}, on'g')",
                "#r.g.result, r.g.result[1].mediumScore, r.g.result[1].songId", 1.0, "500", "dbtest.score#1");
    }

    @Test
    public void getSongRecordsGivesThe50HighestInAscendingOrderWithNames() {
        Map<String, Object> data = new HashMap<>();
        // hardScore runs from 10 to 550 and easyScore the other way, so the order must follow the
        // asked difficulty. The 50 highest are p6 to p55, so the first entry is P6 with 60.
        for (int i = 1; i <= 55; i++) {
            data.put("Records/dbtest-board/dbtest-p" + i + "/hardScore", i * 10);
            data.put("Records/dbtest-board/dbtest-p" + i + "/easyScore", 1000 - i);
            data.put("Users/dbtest-p" + i + "/displayName", "P" + i);
        }
        db.updateChildren(data);
        check("fb.getSongRecords({songId = 'dbtest-board', difficult = 3}, on'g')",
                "#r.g.result, r.g.result[1].hardScore, r.g.result[1].displayName, r.g.result[50].hardScore, "
                        + "(function(t) for i = 2, #t do if tonumber(t[i].hardScore) <= tonumber(t[i - 1].hardScore) "
                        + "then return false end end return true end)(r.g.result)",
                50.0, "60", "P6", "550", true);
    }

    @Test
    public void updateExpAndUpdateRubyStoreTheTotalButNoRubyBelowZero() {
        Map<String, Object> user = new HashMap<>();
        user.put("ruby", 10);
        user.put("exp", 5);
        // setValue replaces the whole user node, so ruby starts at 10 and exp at 5.
        db.child("Users/dbtest-wallet").setValue(user);
        String both = "fb.updateExp({uid = 'dbtest-wallet', amount = %d}, on'e') "
                + "fb.updateRuby({uid = 'dbtest-wallet', amount = %d}, on'r')";
        // First run: exp 5 + 20 = 25 and ruby 10 - 4 = 6.
        check(String.format(both, 20, -4), "r.e.isError, r.e.exp, r.r.isError, r.r.ruby", false, 25.0, false, 6.0);
        // Ruby 6 - 50 is reported as -44, but the zero amounts on the next line read back 6, so
        // the negative total was not stored.
        check(String.format(both, 0, -50), "r.r.ruby", -44.0);
        check(String.format(both, 0, 0), "r.e.exp, r.r.ruby", 25.0, 6.0);
    }

    @Test
    public void addSongToUserReportsSuccessAndStoresTheSong() {
        check("fb.addSongToUser({uid = 'dbtest-buyer', songId = 'furelise'}, on'a')", "r.a.success", true);
        check("fb.getUserInfoById('dbtest-buyer', on'u')", "r.u.result.user.purchasedSongs[1]", "furelise");
    }

    @Test
    public void addSongToDatabaseStoresTheSongUnderTheCleanedSongId() {
        HashMap<String, Object> song = new HashMap<>();
        song.put("songId", "dbtest.song#1");
        song.put("filePath", "Songs/dbtest/song");
        // Called from Java, the song is listed under the key dbtest_song_1 while its songId field
        // keeps the original text.
        DatabaseUtils.addSongToDatabase(song);
        check("fb.getAllSongPath(on'a')", "r.a.result.dbtest_song_1.songId", "dbtest.song#1");
    }

    @Test
    public void getCategoryListGivesNameAndIndex() {
        check("fb.getCategoryList(on'c')", "#r.c.result, r.c.result[2].name, r.c.result[2].index", 3.0, "Jazz", 2.0);
    }

    @Test
    public void getTopHitSonglistCountsRecordsOfTheLastTwoDays() {
        // An old play 3 * 86400000 ms (three days) before now falls outside the two-day window.
        // Only the two fresh plays below count, giving playCount "2".
        db.child("Records/dbtest-hit/dbtest-old/updatedAt").setValue(System.currentTimeMillis() - 3 * 86400000L);
        host.run("for i = 1, 2 do fb.updateScore({uid = 'dbtest-hitter' .. i, songId = 'dbtest-hit', difficult = 1, "
                + "score = 10}, function() end) end");
        check("fb.getTopHitSonglist(on't')", "find(r.t.result, 'dbtest-hit').playCount", "2");
    }

    @Test
    public void getLastUserForDeviceGivesTheUserPutForIt() {
        // putDeviceId takes no listener. On success isError is absent, so it reads as null rather
        // than false.
        check("fb.putDeviceId({deviceId = 'dbtest-device', uid = 'uidBen'}) fb.getLastUserForDevice('dbtest-device', on'd')",
                "r.d.isError, r.d.result.displayName", null, "Ben");
    }

    @Test
    public void missingUserOrDeviceGivesIsError() {
        // Each call names an unknown user, id or device, and each one, the two updates included,
        // reports isError true.
        check("fb.getUserInfoById('dbtest-nobody', on'u') fb.getFriendInfo({id = 'dbtest-noid'}, on'f') "
                        + "fb.updateExp({uid = 'dbtest-nobody', amount = 1}, on'e') "
                        + "fb.updateRuby({uid = 'dbtest-nobody', amount = 1}, on'r') "
                        + "fb.getLastUserForDevice('dbtest-nodevice', on'd')",
                "r.u.isError, r.f.isError, r.e.isError, r.r.isError, r.d.isError", true, true, true, true, true);
    }
}
