package i.o;

import i.j.a.Function1;
import i.j.b.Intrinsics;
import i.l.IntProgression;
import i.l.IntRange;

/**
 * Maps a range of positions to the text between them, inclusive at both ends.
 */
public final class e_2 extends i.j.b.Lambda implements Function1<IntRange, String> {
    public final CharSequence f;

    @Override // i.j.a.Function1
    public Object e(Object obj) {
        IntProgression range = (IntRange) obj;
        Intrinsics.d(range, "it");
        CharSequence text = this.f;
        Intrinsics.d(text, "$this$substring");
        Intrinsics.d(range, "range");
        // The end bound is inclusive, so one is added for subSequence; a range from 2 to 4 yields
        // three characters.
        return text.subSequence(Integer.valueOf(range.e), Integer.valueOf(range.f).intValue() + 1).toString();
    }

    public e_2(CharSequence charSequence) {
        super(1);
        this.f = charSequence;
    }
}
