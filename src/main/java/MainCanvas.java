/**
 * Entry point for the engine callbacks. It owns the screen size and creates each screen by numeric
 * id.
 */
public final class MainCanvas extends GameEngine {
    public static int screenWidth;
    public static int screenHeight;

    private int[] menuKeys = { 1, 2, 3 };

    public final void onInit() {
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();
        // Saved state must be loaded first, because the sound setting below reads
        // SeasonScreen.sound.
        SeasonScreen.loadState();

        loadSoundPlayer();
        setSoundEnabled(SeasonScreen.sound != 0);

        Trig.loadTables();
        setScreen(68, Trig.textFont);

        SeasonScreen.tableIndex = -1;
        GameScreen.requestScreen(0, -1);

        int soundStatus;

        if ((soundStatus = getSoundStatus()) == 1)
            loadSounds(new int[] { 33, 34, 35 }, menuKeys);
    }

    public final void onPause() {
        SeasonScreen.saveState();

        if (GameScreen.current != null)
            GameScreen.current.saveGame();

        GameScreen.closeCurrent();
    }

    public final boolean onUpdate() {
        GameScreen.updateCurrent();
        // Returning false once no screen is current tells the engine to stop updating.
        return (GameScreen.current != null);
    }

    public final void drawEmpty() {
        GameScreen.renderCurrent();
    }

    /**
     * Id 0 builds a SeasonScreen and id 1 a Match; any other id returns null. For a Match,
     * fromSaved == 1 restores the saved game.
     */
    public static final GameScreen createScreen(int introScreenId, int fromSaved) {
        Match stateB;
        SeasonScreen stateC;

        switch (introScreenId) {
          case 0:
            (stateC = new SeasonScreen()).open();
            stateC.dispatch(fromSaved);
            getInstance().setScreen(-1, -1);
            return stateC;
          case 1:
            (stateB = new Match()).setUp();

            // If continuing game, read saved state
            if (fromSaved == 1) {
                getInstance().loadSaveData("IRSSt");
                getInstance().readBoolean();

                // The buffer is read in sequence, so these reads must keep this order.
                SeasonScreen.loadProgress();
                stateB.readState();

                getInstance().clearSaveBuffer();

                // Saved data is no longer required once loaded
                getInstance().deleteSaveData("IRSSt");
                Match.updateScoreText();
            }

            stateB.prepareSides();
            getInstance().setScreen(-1, -1);
            return stateB;
          default:
            return null;
        }
    }
}
