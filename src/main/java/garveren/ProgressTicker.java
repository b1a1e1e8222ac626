package garveren;

/**
 * Class <code>ProgressTicker</code> advances the progress while
 * viewing.
 *
 */
final class ProgressTicker implements Runnable {

    private final TagEditorCanvas canvas;

    ProgressTicker(TagEditorCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Advances the progress while the loading screen shows and repaints.
     */
    public final void run() {
        // Loops until another thread changes the screen state away from APP_LOADING. The state is
        // read again on each pass.
        while (TagEditorCanvas.getScreenState(canvas) == TagEditorCanvas.APP_LOADING) {
            // The main menu is shown when progress reaches 100. The loop still ticks until the
            // state changes.
            if (TagEditorCanvas.getProgress(canvas) == 100) {
                canvas.showMainMenu();
            }

            TagEditorCanvas.nextProgress(canvas);

            try {
                // Splits the delay into 100 steps, so a full bar takes about the delay. For
                // example, a delay of 3000 gives 30 ms per tick.
                Thread.sleep(TagEditorCanvas.getDelay(canvas) / 100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            canvas.repaint();
        }
    }
}
