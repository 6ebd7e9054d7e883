package ads.binder.client;

public final class ChunkedSplitter extends CharSequenceSplitter {
    public ChunkedSplitter(SplitterConfig splitterConfig, SplitterIterator splitterIterator, CharSequence charSequence, int i) {
        super(splitterIterator, charSequence);
    }

    // Splits into pieces of 4000 characters; -1 once the rest fits in one piece.
    @Override
    public final int nextBreakpoint(int i) {
        CharSequence charSequence = this.sequence;
        // Strict less-than keeps a remainder of exactly 4000 whole. Length 9000 breaks at 4000 and
        // 8000, then returns -1.
        if (i + 4000 < charSequence.length()) {
            return i + 4000;
        }
        return -1;
    }

    @Override
    public final int toStartOffset(int i) {
        // The next piece starts exactly at the break; no characters are skipped.
        return i;
    }
}
