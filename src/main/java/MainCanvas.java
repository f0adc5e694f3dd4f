/**
 * Plugs the game into the engine's lifecycle callbacks. onInit loads saved settings, sound and
 * tables, then requests screen 0. onUpdate and drawEmpty pass each frame to the current
 * GameScreen, and onPause saves settings and any running game before closing it. createScreen
 * builds a SeasonScreen for id 0 and a Match for id 1, and returns null for other ids. A resumed
 * Match reads the "IRSSt" record in a fixed order and then deletes it, so each save can be resumed
 * once.
 */
public final class MainCanvas extends GameEngine {
    public static int screenWidth;
    public static int screenHeight;

    private int[] soundDurations = { 1, 2, 3 };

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

        if (getSoundStatus() == 1)
            loadSounds(new int[] { 33, 34, 35 }, soundDurations);
    }

    public final void onPause() {
        SeasonScreen.saveState();

        if (GameScreen.current != null)
            GameScreen.current.saveGame();

        GameScreen.closeCurrent();
    }

    public final boolean onUpdate() {
        GameScreen.updateCurrent();
        return (GameScreen.current != null);
    }

    public final void drawEmpty() {
        GameScreen.renderCurrent();
    }

    public static final GameScreen createScreen(int screenId, int fromSaved) {
        Match match;
        SeasonScreen season;

        switch (screenId) {
          case 0:
            (season = new SeasonScreen()).open();
            season.dispatch(fromSaved);
            getInstance().setScreen(-1, -1);
            return season;
          case 1:
            (match = new Match()).setUp();

            // If continuing game, read saved state
            if (fromSaved == 1) {
                getInstance().loadSaveData("IRSSt");
                // The boolean read here is discarded; the read only moves the position past the
                // first field so the reads below line up.
                getInstance().readBoolean();

                SeasonScreen.loadProgress();
                match.readState();

                getInstance().clearSaveBuffer();

                // Saved data is no longer required once loaded
                getInstance().deleteSaveData("IRSSt");
                Match.updateScoreText();
            }

            match.prepareSides();
            getInstance().setScreen(-1, -1);
            return match;
          default:
            return null;
        }
    }
}
