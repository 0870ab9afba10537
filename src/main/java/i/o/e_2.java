package i.o;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

/**
 * Maps a range of positions to the text between them, inclusive at both ends.
 */
public final class e_2 extends kotlin.jvm.internal.Lambda<String> implements Function1<IntRange, String> {
    public final CharSequence f;

    @Override // kotlin.jvm.functions.Function1
    public String invoke(IntRange obj) {
        IntProgression range = (IntRange) obj;
        Intrinsics.checkNotNullParameter(range, "it");
        CharSequence text = this.f;
        Intrinsics.checkNotNullParameter(text, "$this$substring");
        Intrinsics.checkNotNullParameter(range, "range");
        // The end bound is inclusive, so one is added for subSequence; a range from 2 to 4 yields
        // three characters.
        return text.subSequence(Integer.valueOf(range.getFirst()), Integer.valueOf(range.getLast()).intValue() + 1).toString();
    }

    public e_2(CharSequence charSequence) {
        super(1);
        this.f = charSequence;
    }
}
