package com.brivofen.android.ottplayer

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

/**
 * Keeps one Trace per key for the whole process. The map has no synchronisation.
 */
object TraceHelper {
    private val traces = HashMap<String, Trace>()

    fun addNewTrace(key: String, startTrace: Boolean = false) {
        val existingTrace = traces[key]
        // An existing key keeps its trace unless it is to be started: a trace starts only once, so
        // starting takes a new one. The trace is started only if startTrace is true.
        if (existingTrace != null) {
            if (!startTrace)
                return
        }
        val trace = FirebasePerformance.getInstance().newTrace(key)
        traces[key] = trace
        if (startTrace) trace.start()
    }

    fun stopTrace(key: String) {
        // Unknown keys are ignored silently.
        traces[key]?.stop()
    }

    fun startTrace(key: String) {
        if (traces.containsKey(key)) addNewTrace(key, true)
    }

    fun getTrace(key: String) : Trace? {
        return traces[key]
    }
}
