package com.gallavio.client.controller;

/** Callbacks of a background task. */
public interface TaskListener {

    /** Outcome of a completed task. */
    class Result {
        private final Object value;

        public Result(Object value) {
            this.value = value;
        }

        /**
         * Whatever the task produced. Its type is up to the task, and it may be null.
         */
        public Object getValue() {
            return value;
        }
    }

    void onTaskStarted();

    void onTaskCompleted(Result result);

    void onTaskFailed();
}
