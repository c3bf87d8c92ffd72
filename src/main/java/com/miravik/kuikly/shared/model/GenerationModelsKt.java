package com.miravik.kuikly.shared.model;

public abstract class GenerationModelsKt {

    public static final int generationTaskTypeForSubTask(int subTask) {
        // Only 97 and 98 yield 49; every other value, unknown ones included, yields 48.
        return subTask != 97 && subTask != 98 ? 48: 49;
    }

    public static final int generationSourceForSubTask(int subTask) {
        return subTask != 96 && subTask != 98 && subTask != 121 ? 0: 1;
    }

    public static final int generationRequestSubTask(int subTask) {
        switch(subTask) {
            case 97:
            case 98:
            case 120:
            case 121:
                return subTask;
            default:
                return 100;
        }
    }

    /**
     * (49, 1) gives 98, which the first two functions map back to 49 and 1.
     */
    public static final int generationDefaultSubTask(int taskType, int source) {
        return taskType == 49
                ? source == 1 ? 98: 97
                : (source == 1 ? 96: 95);
    }
}
