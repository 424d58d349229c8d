package com.lanmenix.app.ui.navigation

import androidx.compose.runtime.MutableIntState
import com.lanmenix.app.data.realtime.RealtimeEvent
import kotlinx.coroutines.flow.FlowCollector

/** Collector compose-scope: ogni evento realtime incrementa il tick. */
internal class RealtimeTickCollector(
    private val realtimeTick: MutableIntState,
) : FlowCollector<RealtimeEvent> {
    /**
     * Event content is ignored. Each emission only raises the tick by one, so observers see a
     * changed value.
     */
    override suspend fun emit(value: RealtimeEvent) {
        setRealtimeTick(realtimeTick, getRealtimeTick(realtimeTick) + 1)
    }
}

private fun getRealtimeTick(state: MutableIntState): Int = state.intValue

private fun setRealtimeTick(state: MutableIntState, value: Int) {
    state.intValue = value
}
