package com.mivorio.dev476632.app660591;

/** Null-safe comparison of playlist fields. */
final class PlaylistComparator {

    private PlaylistComparator() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
