/*
 * Checks how Playlist moves between items: next with a COMPLETED or MANUAL trigger and previous,
 * under each repeat mode and in shuffle mode, looking both at the item returned and at the current
 * index left behind. Playlists come from playlist(), which builds asset items named track0.wav and
 * up, so items of different positions never compare equal. The shuffle test sets shuffleOrder
 * directly to fix the sequence it expects.
 */
package com.mivorio.dev476632.app660591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playlist rules the player rests on: moving at the ends under each repeat mode, and the shuffle order. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * A size of 0 gives a playlist with no items.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.items = new ArrayList<>();
        for (int idx = 0; idx < size; idx++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "track" + idx + ".wav";
            item.type = AudioItem.Type.ASSET;
            builder.items.add(item.build());
        }
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With OFF, moving past either end returns null and leaves the current index where it was.
        assertNull(off.next(Playlist.Trigger.COMPLETED));
        assertNull(off.next(Playlist.Trigger.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertNull(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK with COMPLETED returns the same item, even on the last track.
        assertEquals(one.getItem(2), one.next(Playlist.Trigger.COMPLETED));
        assertEquals(2, one.getCurrentIndex());
        // a manual next leaves the repeated track; at the end only ALL_TRACKS wraps
        one.setCurrentIndex(1);
        one.next(Playlist.Trigger.MANUAL);
        assertEquals(2, one.getCurrentIndex());
        assertNull(one.next(Playlist.Trigger.MANUAL));

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from 2 gives item 0, and previous from there goes back
        // to item 2.
        assertEquals(all.getItem(0), all.next(Playlist.Trigger.COMPLETED));
        assertEquals(all.getItem(2), all.previous());

        // without a current track both directions start at the first track; a bad index gives no item
        Playlist none = playlist(3, Playlist.RepeatMode.OFF);
        // A new playlist has no current index, so next starts at item 0.
        assertEquals(none.getItem(0), none.next(Playlist.Trigger.MANUAL));
        assertNull(none.getItem(3));
        // With no items, next returns null even when ALL_TRACKS would wrap.
        assertNull(playlist(0, Playlist.RepeatMode.ALL_TRACKS).next(Playlist.Trigger.MANUAL));
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist shuffled = playlist(3, Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order [2, 0, 1] lists item indices in play order; current item 2 sits at position 0,
        // next goes to item 0, then item 1, and past position 2 OFF gives null.
        shuffled.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        shuffled.setCurrentIndex(2);
        shuffled.next(Playlist.Trigger.MANUAL);
        assertEquals(0, shuffled.getCurrentIndex());
        shuffled.next(Playlist.Trigger.COMPLETED);
        assertEquals(1, shuffled.getCurrentIndex());
        assertNull(shuffled.next(Playlist.Trigger.COMPLETED));
        // previous walks the same order backwards: item 1, then 0, then 2, then null at position 0
        // until ALL_TRACKS wraps it to the last position, which holds item 1.
        shuffled.previous();
        assertEquals(0, shuffled.getCurrentIndex());
        shuffled.previous();
        assertEquals(2, shuffled.getCurrentIndex());
        assertNull(shuffled.previous());
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.previous();
        assertEquals(1, shuffled.getCurrentIndex());

        // an order that doesn't fit the items is made again: a permutation of all indices
        shuffled.shuffleOrder = new ArrayList<>(Arrays.asList(0));
        shuffled.next(Playlist.Trigger.MANUAL);
        List<Integer> order = shuffled.shuffleOrder;
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
        assertEquals(3, order.size());
    }
}
