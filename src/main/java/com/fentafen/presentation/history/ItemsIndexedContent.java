package com.fentafen.presentation.history;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.fentafen.domain.model.Track;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

/**
 * Row content for the timeline list: draws one entry and opens playback of the filtered list at
 * that entry.
 */
public final class ItemsIndexedContent<T> implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<T> items;
    private final List<TimelineHistoryEntry> filteredItems;
    private final Function2<? super List<Track>, ? super Integer, Unit> onTrackListClick;

    public ItemsIndexedContent(List<T> items, List<TimelineHistoryEntry> filteredItems,
            Function2<? super List<Track>, ? super Integer, Unit> onTrackListClick) {
        this.items = items;
        this.filteredItems = filteredItems;
        this.onTrackListClick = onTrackListClick;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer flags) {
        invoke(scope, index.intValue(), composer, flags.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        int flags = changed;
        // Bits 0x6 describe scope and bits 0x30 the index; when the caller has not set them, they
        // are worked out here.
        if ((changed & 0x6) == 0) {
            flags |= composer.changed(scope) ? 0x4 : 0x2;
        }
        if ((changed & 0x30) == 0) {
            flags |= composer.changed(index) ? 0x20 : 0x10;
        }
        // With both arguments unchanged (flags & 0x93 == 0x92) the row may be skipped.
        if (composer.shouldExecute((flags & 0x93) != 0x92, flags & 0x1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2039820996, flags, -1,
                        "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)");
            }
            // The cast assumes items holds only TimelineHistoryEntry values.
            TimelineHistoryEntry entry = (TimelineHistoryEntry) items.get(index);
            composer.startReplaceGroup(-91443476);
            // The click handler is remembered until the list, the entry or the callback changes.
            boolean invalid = composer.changedInstance(filteredItems) | composer.changed(entry)
                    | composer.changed(onTrackListClick);
            Object onClick = composer.rememberedValue();
            if (invalid || onClick == Composer.Companion.getEmpty()) {
                onClick = (Function0<Unit>) () -> {
                    // The queue is built when clicked, so it follows filteredItems as captured
                    // when the handler was last remembered.
                    List<Track> queue = new ArrayList<>(filteredItems.size());
                    for (TimelineHistoryEntry item : filteredItems) {
                        queue.add(item.getTrack());
                    }
                    // indexOf returns -1 when the track is missing, and that is clamped to 0 so
                    // playback starts at the front; for a repeated track the first match wins.
                    onTrackListClick.invoke(queue, Math.max(queue.indexOf(entry.getTrack()), 0));
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(onClick);
            }
            @SuppressWarnings("unchecked")
            Function0<Unit> onClickHandler = (Function0<Unit>) onClick;
            HistoryScreenKt.TimelineTrackRow(entry, onClickHandler, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }
}
