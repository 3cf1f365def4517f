/*
 * Runs GameLibraryManager scans against a GameServiceStandIn with two installed packages, one of
 * them a game, and checks what is stored and what is asked. Each test resets the manager and
 * initializes it with the application. Then scan starts a scan with a FinishCallback and idles the
 * main looper until onFinish. The service records the package lists it is asked about, which tests
 * read back through getRequests, and one test stops the service to see that a failed scan stores
 * nothing.
 */
package com.valsalor.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.model.AppInfo;
import gameservice.GameServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class GameScanTest {
    private GameServiceStandIn service;

    @Before
    public void setUp() throws Exception {
        GameLibraryTestSupport.resetManager();
        // Kept in a field because a test may stop and replace it; tearDown stops whichever
        // instance is current.
        service = GameServiceStandIn.start(RuntimeEnvironment.getApplication(), 0);
        GameLibraryTestSupport.install("com.example.racer", "Racer", true);
        GameLibraryTestSupport.install("com.example.notes", "Notes", false);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void scan() throws InterruptedException {
        GameLibraryTestSupport.FinishCallback callback = new GameLibraryTestSupport.FinishCallback();
        // startScan returns at once; the scan counts as done only when the callback's finished
        // flag is set, polled by idleUntil for up to a minute.
        GameLibraryManager.startScan(callback);
        GameLibraryTestSupport.idleUntil(() -> callback.finished);
    }

    @Test
    public void aScanStoresGamesAndNonGamesAndARemovedGameLeavesTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every test calls ensureInitialized before startScan or any query.
        GameLibraryManager.ensureInitialized(app);

        scan();

        // The expected AppInfo is built from the package name alone, so the label is checked
        // separately on the next line.
        assertEquals(Collections.singletonList(new AppInfo("com.example.racer")), GameLibraryManager.getGameList());
        assertEquals("Racer", GameLibraryManager.getGameList().get(0).getLabel());
        assertTrue(GameLibraryManager.getStorage().getNotGames().contains(new AppInfo("com.example.notes")));

        // The list must be empty with no further scan, so getGameList reflects the packages
        // installed at the time it is read.
        shadowOf(app.getPackageManager()).removePackage("com.example.racer");

        assertTrue(GameLibraryManager.getGameList().isEmpty());
    }

    @Test
    public void aSecondScanAsksOnlyAboutWhatIsNew() throws Exception {
        GameLibraryManager.ensureInitialized(RuntimeEnvironment.getApplication());
        scan();
        // Installed after the first scan, so only chess is new to the second.
        GameLibraryTestSupport.install("com.example.chess", "Chess", true);

        scan();

        List<List<String>> requests = service.getRequests();
        // Only the last request is checked. It must hold chess alone, because the first scan
        // already settled racer and notes.
        assertEquals(Collections.singletonList("com.example.chess"), requests.get(requests.size() - 1));
        // The expected order puts the newly found chess before racer.
        assertEquals(Arrays.asList(new AppInfo("com.example.chess"), new AppInfo("com.example.racer")),
                GameLibraryManager.getGameList());
    }

    @Test
    public void aSinglePackageQueryTellsAGameFromAnApp() throws Exception {
        GameLibraryManager.ensureInitialized(RuntimeEnvironment.getApplication());
        // A ConcurrentHashMap, since the answers may be written from another thread while the test
        // thread reads the size.
        Map<String, Boolean> answers = new ConcurrentHashMap<>();

        GameLibraryManager.queryPackageAsync("com.example.racer", game -> answers.put("com.example.racer", game));
        GameLibraryManager.queryPackageAsync("com.example.notes", game -> answers.put("com.example.notes", game));
        // Waits for both callbacks, because the two queries finish in no set order.
        GameLibraryTestSupport.idleUntil(() -> answers.size() == 2);

        assertTrue(answers.get("com.example.racer"));
        assertFalse(answers.get("com.example.notes"));
    }

    @Test
    public void aScanThatCannotReachTheServiceStoresNothingAndTheNextScanAsksAgain() throws Exception {
        GameLibraryManager.ensureInitialized(RuntimeEnvironment.getApplication());
        // Stopped before scanning so the scan cannot reach it. scan() still has to return, so even
        // this failed scan must end in onFinish.
        service.stop();

        scan();

        // Both counts stay at 0, so nothing is recorded as installed or as not a game, and the
        // next scan has to ask about racer again.
        assertEquals(0, GameLibraryManager.getStorage().getInstalledCount());
        assertEquals(0, GameLibraryManager.getStorage().getNotGamesCount());

        // The new service replaces the field so that tearDown stops this one.
        service = GameServiceStandIn.start(RuntimeEnvironment.getApplication(), 0);
        scan();

        assertEquals(Collections.singletonList(new AppInfo("com.example.racer")), GameLibraryManager.getGameList());
    }
}
