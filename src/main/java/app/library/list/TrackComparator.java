/*
 * Orders Audio tracks by one field chosen by sortKey: title, size, year or modification date. Each
 * order is ascending through Kotlin's compareValues, which places null before any non-null value.
 */
package app.library.list;

import app.library.list.model.Audio;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class TrackComparator implements Comparator<Audio> {
    // 0-3 are used for the audio list, 4-7 for the folder list
    public final int sortKey;

    @Override // java.util.Comparator
    public final int compare(Audio a, Audio b) {
        // Keys 4 to 7 compare the same fields as keys 0 to 3, so both pages order alike; for
        // example, keys 2 and 6 both compare year.
        switch (this.sortKey) {
            case 0:
                return ComparisonsKt.compareValues(a.title, b.title);
            case 1:
                return ComparisonsKt.compareValues(a.size, b.size);
            case 2:
                return ComparisonsKt.compareValues(a.year, b.year);
            case 3:
                // The modification date is compared as the text MediaStore gave, like the string
                // fields.
                return ComparisonsKt.compareValues(a.dateMod, b.dateMod);
            case 4:
                return ComparisonsKt.compareValues(a.title, b.title);
            case 5:
                return ComparisonsKt.compareValues(a.size, b.size);
            case 6:
                return ComparisonsKt.compareValues(a.year, b.year);
            case 7:
                return ComparisonsKt.compareValues(a.dateMod, b.dateMod);
            // An unknown key throws only when a comparison runs, which the dialog reaches only for
            // lists of two or more items.
            default:
                throw null;
        }
    }

    public TrackComparator(int sortKey) {
        this.sortKey = sortKey;
    }
}
