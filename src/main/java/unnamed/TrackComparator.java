package unnamed;

import app.library.list.Audio;

import java.util.Comparator;

public final class TrackComparator<T> implements Comparator<T> {
    // 0-3 are used for the audio list, 4-7 for the folder list
    public final int sortKey;

    @Override // java.util.Comparator
    public final int compare(T t, T t2) {
        // Keys 0 to 3 and 4 to 7 compare the same fields in the same order; any other key fails
        // with a null throw.
        switch (this.sortKey) {
            case 0:
                return h.c.a.a.a.i(((Audio) t).title, ((Audio) t2).title);
            case 1:
                return h.c.a.a.a.i(((Audio) t).artist, ((Audio) t2).artist);
            case 2:
                return h.c.a.a.a.i(((Audio) t).album, ((Audio) t2).album);
            case 3:
                // Duration is compared with the same helper as the string fields, so the ordering
                // follows that helper's rules for this type.
                return h.c.a.a.a.i(((Audio) t).duration, ((Audio) t2).duration);
            case 4:
                return h.c.a.a.a.i(((Audio) t).title, ((Audio) t2).title);
            case 5:
                return h.c.a.a.a.i(((Audio) t).artist, ((Audio) t2).artist);
            case 6:
                return h.c.a.a.a.i(((Audio) t).album, ((Audio) t2).album);
            case 7:
                return h.c.a.a.a.i(((Audio) t).duration, ((Audio) t2).duration);
            default:
                throw null;
        }
    }

    /**
     * The key is fixed at construction; one comparator sorts by one field only.
     */
    public TrackComparator(int i) {
        this.sortKey = i;
    }
}
