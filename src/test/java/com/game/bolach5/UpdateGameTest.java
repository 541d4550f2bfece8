/*
 * Runs UpdateGame against a local HTTP server that serves a cdn folder holding
 * res/signature.res.json and the listed files. Each run waits for UpdateGame to start an activity.
 * It then checks the files copied into the app's files directory, the progress bar and its text,
 * and the per-path state in updateJson.json. The cases are a full first download, a second run
 * that fetches only the path whose check changed, a path that would land outside the files
 * directory, and an unreachable server.
 */
package com.game.bolach5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.game.bolach5.stubs.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateGameTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File cdn;
    private File filesDir;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        cdn = temp.newFolder("cdn");
        server = Page.serve(cdn.toPath());
        filesDir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartDownloadsEveryFileThenOnlyTheChangedOne() throws Exception {
        // Binary content, compared byte for byte after the download.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xFF, '\r', '\n', 0x1A};
        put("glory.max_run.js", "run()".getBytes());
        put("js/a.js", "a1".getBytes());
        put("js/b.js", "b1".getBytes());
        put("img/c.png", png);
        sign("1.0", "glory.max_run.js", "1", "js/a.js", "1", "js/b.js", "1", "img/c.png", "1");

        UpdateGame update = start();
        Intent play = awaitPlayGame(update);

        assertEquals(PlayGame.class.getName(), play.getComponent().getClassName());
        // start() passes Player, yet PlayGame is expected to get player; the version extra comes
        // from the signature.
        assertEquals("player", play.getStringExtra("username"));
        assertEquals("tok", play.getStringExtra("token"));
        assertEquals("home", play.getStringExtra("typeLogin"));
        assertEquals("1.0", play.getStringExtra("version"));
        assertArrayEquals("run()".getBytes(), read("glory.max_run.js"));
        assertArrayEquals("a1".getBytes(), read("js/a.js"));
        assertArrayEquals("b1".getBytes(), read("js/b.js"));
        assertArrayEquals(png, read("img/c.png"));
        // The bar counts bytes: 5 + 2 + 2 + 9 = 18, the sum of the signed sizes, and it ends full.
        int total = 5 + 2 + 2 + png.length;
        ProgressBar bar = update.findViewById(R.id.bar);
        assertEquals(total, bar.getMax());
        assertEquals(total, bar.getProgress());
        assertEquals(UpdateGame.formatSize(total) + "/" + UpdateGame.formatSize(total),
                ((TextView) update.findViewById(R.id.textBar)).getText().toString());
        // A fetched path is marked dowload true in the saved state.
        assertTrue(updateState().getJSONObject("js/b.js").getBoolean("dowload"));

        put("js/a.js", "a2!".getBytes());
        // b.js is changed on the device only and its check stays 1, so the second run must keep
        // the local bytes.
        Files.write(new File(filesDir, "js/b.js").toPath(), "local".getBytes());
        sign("1.1", "glory.max_run.js", "1", "js/a.js", "2", "js/b.js", "1", "img/c.png", "1");

        UpdateGame second = start();
        assertEquals("1.1", awaitPlayGame(second).getStringExtra("version"));
        assertArrayEquals("a2!".getBytes(), read("js/a.js"));
        assertArrayEquals("local".getBytes(), read("js/b.js"));
        // Only a.js is fetched now, so the bar's maximum is its 3 bytes.
        assertEquals(3, ((ProgressBar) second.findViewById(R.id.bar)).getMax());
    }

    @Test
    public void pathOutsideFilesDirIsNotWrittenAndStaysNotDownloaded() throws Exception {
        put("evil.js", "x".getBytes());
        // The signed path climbs out of the files directory.
        sign("1.0", "../evil.js", "1");

        awaitPlayGame(start());

        // Nothing is written beside the files directory, the run still ends by starting an
        // activity, and the path stays dowload false.
        assertFalse(new File(filesDir.getParentFile(), "evil.js").exists());
        assertFalse(updateState().getJSONObject("../evil.js").getBoolean("dowload"));
    }

    @Test
    public void unreachableCdnStartsPlayGameAtOnce() {
        server.stop();

        // With the server stopped, PlayGame still starts with the extras.
        Intent play = awaitPlayGame(start());

        assertEquals(PlayGame.class.getName(), play.getComponent().getClassName());
        assertEquals("player", play.getStringExtra("username"));
    }

    private UpdateGame start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateGame.class)
                .putExtra("username", "Player").putExtra("token", "tok").putExtra("typeLogin", "home");
        return Robolectric.buildActivity(UpdateGame.class, intent).setup().get();
    }

    private static Intent awaitPlayGame(UpdateGame update) {
        // Polls until UpdateGame has started an activity, running the main looper in between.
        return Page.await(() -> shadowOf(update).getNextStartedActivity());
    }

    private void put(String path, byte[] bytes) throws Exception {
        File file = new File(cdn, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    // The CDN's signature: each path with its check and its size
    private void sign(String version, String... pathsAndChecks) throws Exception {
        JSONObject data = new JSONObject();
        for (int i = 0; i < pathsAndChecks.length; i += 2) {
            // Sizes are read from the cdn files, so sign must follow put; File.length gives 0 for
            // a path with no file.
            int size = (int) new File(cdn, pathsAndChecks[i]).length();
            data.put(pathsAndChecks[i], new JSONObject().put("check", pathsAndChecks[i + 1]).put("size", size));
        }
        // The signature carries the version and a data object keyed by path.
        put("res/signature.res.json", new JSONObject().put("version", version).put("data", data).toString().getBytes());
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(filesDir, path).toPath());
    }

    private JSONObject updateState() throws Exception {
        // updateJson.json in the files directory holds UpdateGame's record for each path.
        return new JSONObject(new String(read("updateJson.json"), StandardCharsets.UTF_8));
    }
}
