/*
 * Millisecond stopwatch with a timeout: start() records the time, isExpired() tests against it.
 */
package com.solvidex.ymodem;

class Timer {

    private long startTime = 0L;
    private long stopTime = 0L;
    private long timeout = 0L;

    public Timer(long timeout) {
        this.timeout = timeout;
    }

    /**
     * start() returns this so a call such as readByte(timer.start()) can start and pass the timer
     * in one step. Calling it again restarts the timeout window.
     */
    public Timer start() {
        this.startTime = System.currentTimeMillis();
        this.stopTime = 0L;
        return this;
    }

    public void stop() {
        this.stopTime = System.currentTimeMillis();
    }

    public boolean isExpired() {
        // The comparison is strict: with a 1000 ms timeout started at t, the timer expires only
        // after t + 1000.
        return System.currentTimeMillis() > startTime + timeout;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    /**
     * This is meaningful only after stop(); before that, stopTime is 0 and the result is negative.
     */
    public long getTotalTime() {
        return stopTime - startTime;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean isWorking() {
        return startTime != 0L && stopTime == 0L;
    }
}
