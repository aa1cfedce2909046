/*
 * Main-thread step that runs the DelayedRunner's stored actions against its view through the
 * shared runner.
 */
package app.actions;

class PostedRunner implements Runnable {
    final DelayedRunner delayed;
    PostedRunner(DelayedRunner delayed){
        this.delayed = delayed;
    }
    @Override
    public void run() {
        delayed.runner.executeActions(delayed.actions, delayed.view);
    }
}
