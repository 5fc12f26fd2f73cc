/*
 * Replays a PlayVideoTask after its stop: StopCallback posts it, and it calls playVideo with the
 * task's saved arguments.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

class PlayDelayedTask implements Runnable {

    final StopCallback stop;

    PlayDelayedTask(StopCallback stopCallback) {
        this.stop = stopCallback;
    }

    @Override
    public void run() {
        PlayVideoTask task = stop.task;
        task.manager.playVideo(task.mediaInfo, task.startTime, task.endTime, task.mode);
    }

}
