/*
 * Maps a sub-task code to its task type, source and request sub-task; generationDefaultSubTask
 * maps back.
 */
package com.miravik.kuikly.shared.model

fun generationTaskTypeForSubTask(subTask: Int): Int {
    return if (subTask != 97 && subTask != 98) 48 else 49
}

fun generationSourceForSubTask(subTask: Int): Int {
    return if (subTask != 96 && subTask != 98 && subTask != 121) 0 else 1
}

fun generationRequestSubTask(subTask: Int): Int {
    return when (subTask) {
        97, 98, 120, 121 -> subTask
        else -> 100
    }
}

/**
 * Example: taskType 49 with source 1 gives 98, and the forward maps turn 98 back into 49 and 1.
 */
fun generationDefaultSubTask(taskType: Int, source: Int): Int {
    return if (taskType == 49) {
        if (source == 1) 98 else 97
    } else {
        if (source == 1) 96 else 95
    }
}
