package unnamed;

import app.library.list.model.Audio;
import kotlin.comparisons.ComparisonsKt;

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
                return ComparisonsKt.compareValues(((Audio) t).title, ((Audio) t2).title);
            case 1:
                return ComparisonsKt.compareValues(((Audio) t).size, ((Audio) t2).size);
            case 2:
                return ComparisonsKt.compareValues(((Audio) t).year, ((Audio) t2).year);
            case 3:
                // The modification date is compared as the text MediaStore gave, like the string
                // fields.
                return ComparisonsKt.compareValues(((Audio) t).dateMod, ((Audio) t2).dateMod);
            case 4:
                return ComparisonsKt.compareValues(((Audio) t).title, ((Audio) t2).title);
            case 5:
                return ComparisonsKt.compareValues(((Audio) t).size, ((Audio) t2).size);
            case 6:
                return ComparisonsKt.compareValues(((Audio) t).year, ((Audio) t2).year);
            case 7:
                return ComparisonsKt.compareValues(((Audio) t).dateMod, ((Audio) t2).dateMod);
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
