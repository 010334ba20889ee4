package id.veldato.orgentunggalterbaru;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Exercises AudioCacheMap with room for two entries and a removal callback that logs each removed
 * URL with its success flag.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> deleted = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));

    @Test
    public void addingPastTheSizeDropsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        File file = new File(map.getTempFilePath("http://h/a.ogg?x=1"));
        file.getParentFile().mkdirs();
        // A real file on disk, so the test can see the map delete it when its entry is dropped.
        assertTrue(file.createNewFile());
        // The temp path keeps the URL's .ogg extension even though the URL ends in a query.
        assertTrue(file.getName().endsWith(".ogg"));
        map.setFilePath("http://h/a.ogg?x=1", file.getPath());
        map.setItemFlag("http://h/a.ogg?x=1", true);
        map.setItemFlag("http://h/b", false);
        // Touching a makes it more recently used than b, so b is dropped when c arrives.
        map.getItem("http://h/a.ogg?x=1");

        map.setItemFlag("http://h/c", true);

        // A dropped or unknown URL yields an item with an empty url rather than null; b had no
        // file, and the callback stayed silent.
        assertEquals("", map.getItem("http://h/b").url);
        assertTrue(deleted.isEmpty());
        assertEquals("http://h/a.ogg?x=1", map.getFileUrl(file.getPath()));
        // a is now the less recently used of a and c, so adding d drops it, deletes its file,
        // reports success and forgets its path.
        map.setItemFlag("http://h/d", true);
        assertEquals(Arrays.asList("http://h/a.ogg?x=1 true"), deleted);
        assertFalse(file.exists());
        assertEquals("", map.getFileUrl(file.getPath()));
    }

    @Test
    public void mergeReplacesEntriesWithTheSameUrlAndBusyMeansQueuedOrDownloading() {
        List<CacheItem.CacheState> changes = new ArrayList<>();
        map.statusListener = (url, state) -> changes.add(state);
        map.setItemState("http://h/a", CacheItem.CacheState.QUEUED);
        // A second, identical QUEUED is no change, so the listener records only one.
        map.setItemState("http://h/a", CacheItem.CacheState.QUEUED);
        assertTrue(map.isBusy("http://h/a"));
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setItemSizeAndState("http://h/a", 10, CacheItem.CacheState.DOWNLOADED);

        // Merging replaces a's entry with other's size and state without notifying the listener,
        // and DOWNLOADED does not count as busy.
        map.mergeFrom(other);

        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState("http://h/a"));
        assertEquals(10, map.getItem("http://h/a").size);
        assertFalse(map.isBusy("http://h/a"));
        map.setItemState("http://h/a", CacheItem.CacheState.DOWNLOADING);
        assertTrue(map.isBusy("http://h/a"));
        // Only QUEUED and DOWNLOADING reached the listener.
        assertEquals(Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING), changes);
        assertEquals("", map.getItem("http://h/unknown").url);
    }
}
