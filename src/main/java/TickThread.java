// Refreshes the display every 100 ms until the scene becomes active
final class TickThread extends Thread {
    private final FishingCanvas engine;

    TickThread(FishingCanvas engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        long lastTime = System.currentTimeMillis();
        while (true) {
            // Stops once the scene is active, dropping loader and loaderState and asking for a full
            // repaint.
            if (engine.scene != null && engine.scene.active) {
                engine.loader = null;
                engine.loaderState = null;
                engine.pendingFullRepaint = true;
                return;
            }
            if (System.currentTimeMillis() - lastTime >= 100L) {
                lastTime = System.currentTimeMillis();
                engine.repaintPending = true;
                // screenState 1 keeps Screen.run idling while this thread drives refreshes.
                engine.screenState = 1;
                engine.refresh(true);
            } else {
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }
        }
    }
}
