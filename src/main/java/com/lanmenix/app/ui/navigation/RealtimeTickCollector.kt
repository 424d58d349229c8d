package com.lanmenix.app.ui.navigation

import androidx.compose.runtime.MutableIntState
import com.lanmenix.app.data.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

/** Collects realtime events for the composition: each event raises the tick. */
internal class RealtimeTickCollector(
    private val realtimeTick: MutableIntState,
) : FlowCollector<RealtimeEvent> {
    /**
     * Event content is ignored. Each emission only raises the tick by one, so observers see a
     * changed value.
     */
    override suspend fun emit(value: RealtimeEvent) {
        realtimeTick.intValue += 1
    }
}
