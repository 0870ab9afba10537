/*
 * Function object that cuts the text given at construction down to the characters an IntRange
 * covers, both ends included.
 */
package com.quatetia.player;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class RangeSubstring extends kotlin.jvm.internal.Lambda<String> implements Function1<IntRange, String> {
    public final CharSequence text;

    @Override // kotlin.jvm.functions.Function1
    public String invoke(IntRange range) {
        Intrinsics.checkNotNullParameter(range, "it");
        // IntRange's last is inclusive but subSequence's end is exclusive, so 2..4 becomes
        // subSequence(2, 5).
        return this.text.subSequence(range.getFirst(), range.getLast() + 1).toString();
    }

    public RangeSubstring(CharSequence text) {
        super(1);
        this.text = text;
    }
}
