/**
 * Runs the season menus and the timed splash. dispatch turns a code into the page to show, update
 * reacts to that page's input, tick counts down the splash phases, and render draws the splash,
 * the active page, or both. While tableIndex is -1, codes come straight from input. Otherwise each
 * dispatch takes the next code from a row of sequences, so a season is a fixed chain of pages with
 * tableStep as the cursor. Season state lives in static fields, so it outlives the instance.
 * saveProgress and loadProgress store that state under "IRSSt", while saveState and loadState keep
 * settings and best records under "IRSSc".
 */
public final class SeasonScreen extends GameScreen {
    /**
     * Engine captured at construction. Every bank, text, save and draw call in the instance
     * methods goes through it.
     */
    private GameEngine channel;
    /**
     * Static, so it persists across instances; render marks it with an asterisk.
     */
    public static boolean cheatUnlocked = false;
    /**
     * The page that update polls and render draws. It is null during the splash and after codes
     * 100 and 202, which is what lets tick advance the splash.
     */
    private GameMenu currentPage;
    /**
     * Code of the page last built by dispatch, or -1 when none was built. update branches on it to
     * read input, and tick counts down only while it is -1.
     */
    private int currentOp;
    /**
     * Splash image bank handles, -1 meaning not open. releaseHandles closes every open one at the
     * start of each dispatch.
     */
    private int firstHandle = -1;
    private int secondHandle = -1;
    private int thirdHandle = -1;
    /**
     * Any value other than -1 makes render draw the five-line text block instead of splash
     * graphics.
     */
    private int iconBase = -1;
    /**
     * Ticks left in the current splash step.
     */
    private int countdown;
    /**
     * Splash step from 0 to 4; reaching 5 ends the splash.
     */
    private int phase;
    /**
     * Together with savedIndex, savedPage and savedOp, this holds tableIndex, tableStep, the page
     * and its code as they were when the pause menu opened, so resuming restores them. Only
     * savedMode is static.
     */
    private static int savedMode;
    private int savedIndex;
    private GameMenu savedPage;
    private int savedOp;
    /**
     * Passed to requestScreen at code 100 and reset to 0 after. It is set to 1 when a stored
     * season's leading flag is false.
     */
    private int exitCode = 0;
    private int backHandle = -1;
    /**
     * Holds bank 20 opened in open; onExit closes it.
     */
    private int statusHandle = -1;
    /**
     * Row chosen by orderIndex. teamCount compares rows by reference with tournamentTeamsD, row 3
     * here.
     */
    public static final byte[][] orderTable = {
        GameData.tournamentTeamsC, GameData.tournamentTeamsA,
        GameData.tournamentTeamsE, GameData.tournamentTeamsD, GameData.tournamentTeamsB
    };
    /**
     * The third entries 21, 22, 15, 3, 1 and 200 equal codes that dispatch handles: the two
     * sequence starts, records, options, help and the quit prompt.
     */
    private static final short[][] mainMenuTable = {
        {0, 10, 21, 0, 0, 0}, {0, 11, 22, 0, 0, 0},
        {0, 18, 15, 0, 0, 0}, {0, 49, 3, 0, 0, 0},
        {0, 8, 1, 0, 0, 0}, {0, 9, 200, 0, 0, 0}
    };
    private static final short[][] optionsTable = {
        {3, -1, 15, 15, 17, 1}, {3, -1, 2, 1, 2, 1}, {3, -1, 4, 3, 4, 1}
    };
    /**
     * Row 2's text id is rewritten on every visit to page 19.
     */
    private static final short[][] pauseTable = {
        {0, 48, 999, 0, 0, 0}, {0, 61, 999, 0, 0, 0}, {0, 5, 999, 0, 0, 0}
    };
    /**
     * Shared by the resume prompt (code 18) and the quit confirmation (codes 200 and 201). Its
     * third entries 999 and 998 are the two values update handles specially.
     */
    public static final short[][] quitTable = {
        {0, 46, 999, 0, 0, 0}, {0, 47, 998, 0, 0, 0}
    };
    /**
     * Rows 0 and 4 receive 82 plus a team id each time page 5 is built.
     */
    private static final short[][] scheduleTable = {
        {3, -1, 82, 82, 110, 1}, {1, -1, 0, 0, 0, 0},
        {1, 43, 0, 0, 0, 0}, {1, -1, 0, 0, 0, 0},
        {3, -1, 82, 82, 110, 1}
    };
    private static final short[][] singleTable = {
        {3, -1, 82, 82, 110, 1}
    };
    /**
     * Rows 0 and 4 are overwritten at code 8 with the two selected teams, offset by 82.
     */
    private static final short[][] weekTable = {
        {1, 82, 0, 0, 0, 0}, {1, -1, 0, 0, 0, 0}, {1, 43, 0, 0, 0, 0},
        {1, -1, 0, 0, 0, 0}, {1, 82, 0, 0, 0, 0}
    };
    /**
     * On each build of page 9, items rows 0 and 2 receive each team's code and score.
     */
    private static final short[][] resultTable = {
        {2, 82, 0, 0, 0, 0}, {1, -1, 0, 0, 0, 0}, {2, 82, 0, 0, 0, 0}
    };
    /**
     * A row's index becomes orderIndex through setOrder. opponentCode reads column 1 of the chosen
     * row.
     */
    private static final short[][] opponentTable = {
        {0, 55, 999, 0, 0, 0}, {0, 58, 999, 0, 0, 0},
        {0, 56, 999, 0, 0, 0}, {0, 57, 999, 0, 0, 0}, {0, 59, 999, 0, 0, 0}
    };
    /**
     * Column 1 of each row is refilled per round at codes 10 and 11.
     */
    private static final short[][] matchTable = {
        {4, 82, 0, 0, 0, 0}, {4, 82, 1, 0, 0, 0},
        {4, 82, 2, 0, 0, 0}, {4, 82, 3, 0, 0, 0}, {4, 82, 4, 0, 0, 0}
    };
    private static final short[][] summaryTable = {
        {1, 23, 0, 0, 0, 0}, {1, -1, 0, 0, 0, 0},
        {4, 55, 1, 0, 0, 0}, {4, 58, 2, 0, 0, 0},
        {4, 56, 3, 0, 0, 0}, {4, 57, 4, 0, 0, 0}, {4, 59, 5, 0, 0, 0}
    };
    /**
     * The third entries lead to the scrolling text codes 28 to 33; back from those pages returns
     * to code 1.
     */
    public static final short[][] helpTable = {
        {0, 69, 28, 0, 0, 0}, {0, 70, 29, 0, 0, 0}, {0, 71, 30, 0, 0, 0},
        {0, 72, 31, 0, 0, 0}, {0, 74, 33, 0, 0, 0}
    };
    // screen codes stepped through in order for each table mode
    private final short[][] sequences = {
        {5, 4, 8, 100, 9, 0},
        {6, 2, 10, 4, 8, 100, 9, 11, 0}
    };
    /**
     * Persisted by saveState after the four single settings. Its length also sets the save buffer
     * size, so changing it changes the stored layout.
     */
    public static byte[] settingsBytes = {0, 22, 31, 27, 1, 9, 2};
    public static byte trainingFlag = 0;
    public static byte sound = 1;
    public static byte speed = 1;
    public static final int[] timeLimits = new int[]{180, 360, 840};
    public static byte matchLength = 0;
    /**
     * Team ids picked on pages 5 and 6. Index 0 is also used in every match of row 1 and is
     * skipped by setOrder. Persisted with the settings.
     */
    private static byte[] startValues = new byte[]{4, 14};
    /**
     * Holds one opponent team id per round, filled by setOrder and read by round index.
     */
    private static byte[] roundOutcomes = new byte[5];
    /**
     * Per round, [0] is the score of selectedTeams[0] and [1] that of the other team, copied from
     * roundScores on the result page.
     */
    public static int[][] scores = new int[5][2];
    /**
     * The two teams of the next match, set at code 4 (and at code 10), before computeDigits reads
     * them.
     */
    public static int[] selectedTeams = new int[2];
    /**
     * Score of the current match. It is zeroed at codes 8, 10 and 11 and read by the result page.
     */
    public static int[] roundScores = new int[2];
    public static int[] roundCounts = new int[2];
    /**
     * ranks and the six digit rows are filled by computeDigits for the two selected teams and
     * persisted by saveProgress.
     */
    public static byte[] ranks = new byte[2];
    public static byte[][] digit100kRow = new byte[2][7];
    public static byte[][] digit10kRow = new byte[2][7];
    public static byte[][] digit1kRow = new byte[2][7];
    public static byte[][] digit100Row = new byte[2][7];
    public static byte[][] digit10Row = new byte[2][7];
    public static byte[][] digit1Row = new byte[2][7];
    /**
     * True from showing the result page until it is left.
     */
    public static boolean playoffStarted = false;
    /**
     * Best win count per orderTable row, -1 meaning none stored yet. It is shown on page 15 and
     * raised at code 11.
     */
    public static byte[] bestRecords = new byte[]{-1, -1, -1, -1, -1};
    /**
     * -1 means free navigation; 0 or 1 selects the row of sequences that dispatch steps through.
     */
    public static int tableIndex = -1;
    /**
     * Index of the next code to take. Once a page is shown it points one past that page's code.
     */
    public static int tableStep = 0;
    /**
     * Row of orderTable and opponentTable chosen on page 2. teamCount, opponentCode and
     * bestRecords index by it, so it must be set before they run.
     */
    public static int orderIndex = -1;
    /**
     * Round being played, 0-based. It is reset by setOrder and advanced once per stored result.
     */
    public static int roundIndex = 0;

    /**
     * Writes four single settings, then settingsBytes, bestRecords and startValues, one byte each,
     * and stores them under "IRSSc". loadState must read them back in exactly this order.
     */
    public static final void saveState() {
        GameEngine engine = GameEngine.getInstance();
        engine.initSaveBuffer(8 + settingsBytes.length + bestRecords.length + startValues.length);
        engine.writeByte(trainingFlag);
        engine.writeByte(sound);
        engine.writeByte(speed);
        engine.writeByte(matchLength);
        for (int index = 0; index < settingsBytes.length; index++) {
            engine.writeByte(settingsBytes[index]);
        }
        for (int index = 0; index < bestRecords.length; index++) {
            engine.writeByte(bestRecords[index]);
        }
        for (int index = 0; index < startValues.length; index++) {
            engine.writeByte(startValues[index]);
        }
        engine.writeSaveData("IRSSc");
        engine.clearSaveBuffer();
    }

    /**
     * Reads fields back in saveState's order only when the record loads; otherwise every field
     * keeps its current value. The buffer is cleared either way.
     */
    public static final void loadState() {
        GameEngine engine = GameEngine.getInstance();
        if (engine.loadSaveData("IRSSc")) {
            trainingFlag = engine.readByte();
            sound = engine.readByte();
            speed = engine.readByte();
            matchLength = engine.readByte();
            for (int index = 0; index < settingsBytes.length; index++) {
                settingsBytes[index] = engine.readByte();
            }
            for (int index = 0; index < bestRecords.length; index++) {
                bestRecords[index] = engine.readByte();
            }
            for (int index = 0; index < startValues.length; index++) {
                startValues[index] = engine.readByte();
            }
        }
        engine.clearSaveBuffer();
    }

    /**
     * The caller owns the buffer: it must initialise it before this call, then write and clear it
     * after, as saveGame does. The flag goes first and is the one value loadProgress does not
     * read.
     */
    public static final void saveProgress(boolean flag) {
        GameEngine engine = GameEngine.getInstance();
        engine.writeBoolean(flag);
        engine.writeBoolean(playoffStarted);
        engine.writeInt(tableIndex);
        engine.writeInt(tableStep);
        engine.writeInt(orderIndex);
        engine.writeInt(roundIndex);
        // Each round's opponent byte and its two scores are interleaved, and loadProgress reads
        // them in the same order.
        for (int index = 0; index < 5; index++) {
            engine.writeByte(roundOutcomes[index]);
            engine.writeInt(scores[index][0]);
            engine.writeInt(scores[index][1]);
        }
        for (int index = 0; index < 2; index++) {
            engine.writeInt(selectedTeams[index]);
            engine.writeInt(roundScores[index]);
            engine.writeInt(roundCounts[index]);
        }
        for (int index = 0; index < 2; index++) {
            engine.writeByte(ranks[index]);
            // The six digit rows go in this mixed order rather than by magnitude. loadProgress
            // mirrors it field by field, so both must change together.
            for (int col = 0; col < 7; col++) {
                engine.writeByte(digit1kRow[index][col]);
                engine.writeByte(digit1Row[index][col]);
                engine.writeByte(digit100kRow[index][col]);
                engine.writeByte(digit10kRow[index][col]);
                engine.writeByte(digit10Row[index][col]);
                engine.writeByte(digit100Row[index][col]);
            }
        }
    }

    /**
     * Expects the buffer to be loaded already and its leading flag already consumed, as the resume
     * handler in update does with readBoolean before calling this.
     */
    public static final void loadProgress() {
        GameEngine engine = GameEngine.getInstance();
        playoffStarted = engine.readBoolean();
        tableIndex = engine.readInt();
        tableStep = engine.readInt();
        orderIndex = engine.readInt();
        roundIndex = engine.readInt();
        for (int index = 0; index < 5; index++) {
            roundOutcomes[index] = engine.readByte();
            scores[index][0] = engine.readInt();
            scores[index][1] = engine.readInt();
        }
        for (int index = 0; index < 2; index++) {
            selectedTeams[index] = engine.readInt();
            roundScores[index] = engine.readInt();
            roundCounts[index] = engine.readInt();
        }
        for (int index = 0; index < 2; index++) {
            ranks[index] = engine.readByte();
            for (int col = 0; col < 7; col++) {
                digit1kRow[index][col] = engine.readByte();
                digit1Row[index][col] = engine.readByte();
                digit100kRow[index][col] = engine.readByte();
                digit10kRow[index][col] = engine.readByte();
                digit10Row[index][col] = engine.readByte();
                digit100Row[index][col] = engine.readByte();
            }
        }
    }

    public SeasonScreen() {
        this.channel = GameEngine.getInstance();
        this.currentPage = null;
        this.currentOp = -1;
        this.countdown = 0;
        this.phase = 0;
        this.exitCode = 0;
    }

    /**
     * Opens bank 20 as statusHandle and loads short arrays 21 to 23.
     */
    public final void open() {
        this.statusHandle = this.channel.openImageBank(20);
        GameEngine.getInstance().loadShortArray(21);
        GameEngine.getInstance().loadShortArray(22);
        GameEngine.getInstance().loadShortArray(23);
    }

    /**
     * Drops the saved pause page and current page, and closes every bank this instance may hold.
     */
    public final void onExit() {
        this.savedPage = null;
        this.channel.closeImageBank(this.backHandle);
        this.backHandle = -1;
        this.channel.closeImageBank(this.statusHandle);
        this.statusHandle = -1;
        this.currentPage = null;
        releaseHandles();
    }

    /**
     * The value is passed as the first OptionPicker argument for the round list page. It needs
     * orderIndex set by setOrder.
     */
    private int opponentCode() {
        return opponentTable[orderIndex][1];
    }

    /**
     * Closes only the handles that are open and resets each to -1. Clearing iconBase too stops
     * render's splash branch from drawing.
     */
    private void releaseHandles() {
        if (this.firstHandle != -1) {
            this.channel.closeImageBank(this.firstHandle);
            this.firstHandle = -1;
        }
        if (this.secondHandle != -1) {
            this.channel.closeImageBank(this.secondHandle);
            this.secondHandle = -1;
        }
        if (this.thirdHandle != -1) {
            this.channel.closeImageBank(this.thirdHandle);
            this.thirdHandle = -1;
        }
        this.iconBase = -1;
    }

    /**
     * Codes 21 and 22 start sequence row 0 or 1 at step 0. While a sequence is active, op is
     * otherwise ignored and the next sequence code is used, so callers pass 97 just to advance.
     * Example: dispatch(21) yields code 5; a later dispatch(97) yields 4, which sets the teams and
     * recurses to 8.
     */
    public final void dispatch(int op) {
        releaseHandles();
        switch (op) {
            case 21:
                tableIndex = 0;
                tableStep = 0;
                break;
            case 22:
                tableIndex = 1;
                tableStep = 0;
                break;
            default:
                break;
        }
        int code;
        if (tableIndex == -1) {
            code = op;
        } else {
            // The post-increment leaves tableStep one past the page shown. The back handler
            // subtracts 2 and the save-on-quit path subtracts 1 on that basis.
            code = this.sequences[tableIndex][tableStep++];
        }
        switch (code) {
            // Splash step. It moves on through phases until one of them opens a bank or sets
            // iconBase, then shows it for 15 ticks.
            case -1:
                do {
                    releaseHandles();
                    System.gc();
                    switch (phase) {
                        case 0:
                            this.secondHandle = this.channel.openImageBank(4);
                            break;
                        case 1:
                            this.secondHandle = this.channel.openImageBank(5);
                            break;
                        // Phase 2 falls through into phase 3, so both phases open bank 6.
                        case 2:
                            this.secondHandle = -1;
                        case 3:
                            this.secondHandle = this.channel.openImageBank(6);
                            break;
                        case 4:
                            this.iconBase = 140;
                            break;
                        default:
                            break;
                    }
                    // A handle of -1 is taken as no bank, so the loop moves to the next phase and
                    // retries. Phase 4 sets iconBase, so a start at phase 4 or below ends there at
                    // the latest.
                    if (this.secondHandle == -1 && this.iconBase == -1) {
                        phase++;
                    }
                } while (this.secondHandle == -1 && this.iconBase == -1);
                this.countdown = 15;
                break;
            // Clearing tableIndex and orderIndex ends any sequence, so later codes come straight
            // from input.
            case 0:
                tableIndex = -1;
                orderIndex = -1;
                this.currentPage = new OptionPicker(5, mainMenuTable, 1024, -1, 19);
                break;
            case 1:
                this.currentPage = new OptionPicker(8, helpTable, 0, 21, 19);
                break;
            case 2:
                this.currentPage = new OptionPicker(12, opponentTable, 0, 21, 19);
                break;
            // Row 2 is replaced on every visit. The items hold sound + 1 and matchLength + 15, and
            // the back handler removes the same shifts when it stores them.
            case 3:
                optionsTable[2] = new short[]{1, -1, 0, 0, 0, 0};
                this.currentPage = new OptionPicker(49, optionsTable, 1024, 5, -1);
                this.currentPage.items[1][2] = 1 + sound;
                this.currentPage.items[0][2] = 15 + matchLength;
                break;
            // Sets the two teams for the next match without building a page: row 0 uses both
            // startValues, row 1 uses startValues[0] and the current round's opponent. It then
            // advances to the next sequence code, and that inner call sets currentOp.
            case 4:
                if (tableIndex == 0) {
                    selectedTeams[0] = startValues[0];
                    selectedTeams[1] = startValues[1];
                } else if (tableIndex == 1) {
                    selectedTeams[0] = startValues[0];
                    selectedTeams[1] = currentOutcome();
                }
                dispatch(97);
                return;
            case 5:
                // Pickers hold team ids plus 82, and update subtracts 82 on confirm. Example: a
                // startValues[0] of 4 shows as 86.
                scheduleTable[0][2] = (short) (82 + startValues[0]);
                scheduleTable[4][2] = (short) (82 + startValues[1]);
                this.currentPage = new OptionPicker(40, scheduleTable, 512, 21, 48);
                break;
            case 6:
                singleTable[0][2] = (short) (82 + startValues[0]);
                this.currentPage = new OptionPicker(40, singleTable, 0, 21, 48);
                break;
            // computeDigits reads selectedTeams, so code 4 must precede 8 in each sequence, as it
            // does. Row 0 skips the week page and goes straight on to code 100.
            case 8:
                computeDigits();
                roundScores[0] = 0;
                roundScores[1] = 0;
                if (tableIndex == 0) {
                    dispatch(97);
                    return;
                }
                weekTable[0][1] = (byte) (82 + selectedTeams[0]);
                weekTable[4][1] = (byte) (82 + selectedTeams[1]);
                this.currentPage = new OptionPicker(41, weekTable, 3136, 7, 6);
                break;
            case 9:
                if (tableIndex == 1 && !playoffStarted) {
                    scores[roundIndex][0] = roundScores[0];
                    scores[roundIndex][1] = roundScores[1];
                }
                // playoffStarted stays true until the result page is left. Showing this page
                // again, for example after a resumed save, therefore neither stores the score nor
                // advances roundIndex a second time.
                if (!playoffStarted && tableIndex == 1) {
                    advanceRound();
                }
                playoffStarted = true;
                int limit = 7;
                int spare = 0;
                if (tableIndex == 0) {
                    limit = -1;
                }
                this.currentPage = new OptionPicker(42, resultTable, 3136, limit, 48);
                // Rows 0 and 2 get each team's code (team id plus 82) and its score.
                this.currentPage.items[0][1] = 82 + selectedTeams[0];
                this.currentPage.items[0][2] = roundScores[0];
                this.currentPage.items[2][1] = 82 + selectedTeams[1];
                this.currentPage.items[2][2] = roundScores[1];
                break;
            // Code 10 opens the round list before each round in row 1, and code 11 shows it once
            // more at the end and records the best result.
            case 10:
            case 11:
                roundScores[0] = 0;
                roundScores[1] = 0;
                if (code == 10) {
                    selectedTeams[0] = startValues[0];
                    selectedTeams[1] = roundOutcomes[roundIndex];
                }
                int teams = teamCount();
                // Cleared first, so a four-round list leaves row 4 at -1 rather than a team from
                // an earlier list.
                matchTable[4][1] = -1;
                for (int t = 0; t < teams; t++) {
                    matchTable[t][1] = (short) (82 + roundOutcomes[t]);
                    // Past rounds show W, L or D with the score: scores {3,1} give "W 3-1" and
                    // {2,2} give "D 2-2". The current round shows text 22 and later rounds "-".
                    if (t < roundIndex) {
                        int scoreA = scores[t][0];
                        int scoreB = scores[t][1];
                        String result = "D";
                        if (scoreA > scoreB) {
                            result = "W";
                        } else if (scoreA < scoreB) {
                            result = "L";
                        }
                        GameMenu.labels[t] = new StringBuffer(String.valueOf(result)).append(" ").append(String.valueOf(scoreA))
                            .append("-").append(String.valueOf(scoreB)).toString();
                    } else if (t == roundIndex) {
                        GameMenu.labels[t] = channel.getText(22);
                    } else {
                        GameMenu.labels[t] = "-";
                    }
                }
                int opponent = opponentCode();
                this.currentPage = new OptionPicker(opponent, matchTable, 3136, code == 10 && roundIndex == 0 ? 21 : 7,
                    code == 10 ? 48 : 48);
                // Code 11 stores the win count when none is stored (-1) or when it beats the
                // stored one. Example: stored 2 with 3 wins stores 3; stored 3 with 3 wins keeps
                // 3; stored -1 with 0 wins stores 0.
                if (code == 11) {
                    int wins = countWins();
                    byte stored;
                    if ((stored = bestRecords[orderIndex]) >= 0 && wins <= stored) {
                        break;
                    }
                    bestRecords[orderIndex] = (byte) wins;
                }
                break;
            // Labels 1 to 5 show each orderTable row's best record, or "-" for -1.
            case 15:
                for (int t = 0; t < orderTable.length; t++) {
                    if (bestRecords[t] == -1) {
                        GameMenu.labels[t + 1] = "-";
                    } else {
                        GameMenu.labels[t + 1] = String.valueOf(bestRecords[t]);
                    }
                }
                this.currentPage = new OptionPicker(18, summaryTable, 10304, 21, -1);
                break;
            case 18:
                this.currentPage = new OptionPicker(64, quitTable, 1024, -1, 19);
                break;
            case 19:
                // Row 2's text is 62 when the paused sequence was row 0 and 63 otherwise.
                if (savedMode == 0) {
                    pauseTable[2][1] = 62;
                } else {
                    pauseTable[2][1] = 63;
                }
                this.currentPage = new OptionPicker(7, pauseTable, 0, -1, 19);
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                // Example: code 30 gives delta 2, showing text ids 71 and 147.
                int delta = code - 28;
                this.currentPage = new ScrollingTextBox(69 + delta, 145 + delta, 0, 21, -1);
                break;
            // Hands off to screen 1 with exitCode, then resets exitCode and drops the page, so
            // currentOp becomes -1.
            case 100:
                GameScreen.requestScreen(1, exitCode);
                this.channel.setScreen(68, Trig.textFont);
                exitCode = 0;
                this.currentPage = null;
                break;
            // Code 200 comes from the main menu and 201 from the pause menu. Both open the same
            // confirmation on its second item, and update tells them apart by code.
            case 200:
            case 201:
                this.currentPage = new OptionPicker(9, quitTable, 0, -1, 19);
                this.currentPage.selected = 1;
                break;
            case 202:
                GameScreen.closeCurrent();
                this.currentPage = null;
                break;
            default:
                break;
        }
        // Only a built page records its code; a code that builds no page leaves currentOp at -1.
        if (this.currentPage != null) {
            this.currentOp = code;
            return;
        }
        this.currentOp = -1;
    }

    /**
     * Acts only on frames where a key is down and a page is shown. pollInput returns -1 for no
     * choice. The values 998 and 999 are handled according to currentOp, and any other value is
     * dispatched as a code.
     */
    public final void update() {
        if (!this.channel.anyKeyPressed) {
            return;
        }
        if (this.currentPage != null) {
            // The cheat sequence counts only on page 15 (records) and only until cheatUnlocked is
            // set. Once the step count reaches the sequence length, cheatUnlocked stays true for
            // the rest of the run because it is static.
            if (this.currentOp == 15 && !cheatUnlocked) {
                GameMenu.cheatActive = true;
            } else {
                GameMenu.cheatActive = false;
                GameMenu.cheatStep = 0;
            }
            // Polling comes before the unlock check, so the step that completes the sequence is
            // seen on the same frame.
            int input = this.currentPage.pollInput();
            if (GameMenu.cheatStep == GameMenu.cheatSequence.length) {
                cheatUnlocked = true;
                GameMenu.cheatActive = false;
            }
            if (input != -1) {
                switch (input) {
                    // The branches are tried in order and the first match wins, so page-specific
                    // cases come before the pause and step-back fallbacks.
                    case 998:
                        // Backing out of the first round list restarts row 1 at step 1, and
                        // sequences[1][1] is 2, the opponent picker.
                        if (this.currentOp == 10 && roundIndex == 0) {
                            tableIndex = 1;
                            tableStep = 1;
                            dispatch(97);
                            return;
                        }
                        if (this.currentOp >= 28 && this.currentOp <= 32 || this.currentOp == 33) {
                            dispatch(1);
                            return;
                        }
                        if (this.currentOp == 3) {
                            sound = (byte) (this.currentPage.items[1][2] - 1);
                            // Sound is enabled whenever the stored setting is not 0.
                            channel.setSoundEnabled(sound != 0);
                            matchLength = (byte) (this.currentPage.items[0][2] - 15);
                            dispatch(0);
                            return;
                        }
                        // Declining the resume prompt deletes the stored season.
                        if (this.currentOp == 18) {
                            this.channel.deleteSaveData("IRSSt");
                            dispatch(0);
                            return;
                        }
                        if (this.currentOp == 200) {
                            dispatch(0);
                            return;
                        }
                        // Backing out of the quit confirmation reached from pause restores the
                        // paused page exactly as it was.
                        if (this.currentOp == 201) {
                            tableIndex = savedMode;
                            tableStep = savedIndex;
                            this.currentPage = savedPage;
                            savedPage = null;
                            this.currentOp = savedOp;
                            return;
                        }
                        // Takes the snapshot, then sets tableIndex to -1 so that dispatch(19)
                        // builds page 19 itself instead of taking a sequence code.
                        if (this.currentPage.leftTextId == 7) {
                            savedMode = tableIndex;
                            savedIndex = tableStep;
                            savedPage = this.currentPage;
                            savedOp = this.currentOp;
                            tableIndex = -1;
                            dispatch(19);
                            return;
                        }
                        if (tableIndex == -1) {
                            dispatch(0);
                            return;
                        }
                        // tableStep is one past the current page, so subtracting 2 selects the
                        // previous step. Example: on page 2 in row 1, tableStep 2 becomes 0 and
                        // code 6 is shown; on page 5 in row 0, tableStep 1 becomes -1 and the main
                        // menu opens.
                        tableStep -= 2;
                        if (tableStep < 0) {
                            tableIndex = -1;
                            dispatch(0);
                            return;
                        }
                        dispatch(97);
                        return;
                    case 999:
                        switch (this.currentOp) {
                            case 2:
                                // The selected row fixes orderIndex and fills roundOutcomes before
                                // the chain moves on.
                                setOrder(this.currentPage.selected);
                                dispatch(97);
                                return;
                            case 5:
                                // Removes the 82 offset added when page 5 or 6 was built.
                                startValues[0] = (byte) (this.currentPage.items[0][2] - 82);
                                startValues[1] = (byte) (this.currentPage.items[4][2] - 82);
                                dispatch(97);
                                return;
                            case 6:
                                startValues[0] = (byte) (this.currentPage.items[0][2] - 82);
                                dispatch(97);
                                return;
                            case 7:
                                dispatch(0);
                                return;
                            case 9:
                                // Leaving the result page lets the next result be stored. In row
                                // 1, before the last round, tableStep 2 loops back to the round
                                // list (code 10). Otherwise the chain continues to code 11.
                                // Example: with four rounds, a roundIndex of 4 is the last.
                                playoffStarted = false;
                                if (tableIndex == 1 && !isLastRound()) {
                                    tableStep = 2;
                                }
                                dispatch(97);
                                return;
                            case 18:
                                // The stored leading flag decides. A false flag sends exit code 1
                                // through code 100. A true one restores progress, deletes the save
                                // so it is used once, and shows the saved step again.
                                this.channel.loadSaveData("IRSSt");
                                if (!this.channel.readBoolean()) {
                                    this.channel.clearSaveBuffer();
                                    this.exitCode = 1;
                                    dispatch(100);
                                    return;
                                }
                                loadProgress();
                                this.channel.clearSaveBuffer();
                                this.channel.deleteSaveData("IRSSt");
                                dispatch(97);
                                return;
                            case 19:
                                // Selection 0 resumes the paused page, 1 opens the quit
                                // confirmation, and 2 abandons to the main menu with
                                // playoffStarted cleared.
                                switch (this.currentPage.selected) {
                                    case 0:
                                        tableIndex = savedMode;
                                        tableStep = savedIndex;
                                        this.currentPage = savedPage;
                                        savedPage = null;
                                        this.currentOp = savedOp;
                                        break;
                                    case 1:
                                        dispatch(201);
                                        break;
                                    case 2:
                                        playoffStarted = false;
                                        dispatch(0);
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 100:
                                dispatch(97);
                                return;
                            case 200:
                                dispatch(202);
                                return;
                            case 201:
                                // tableStep goes back by one so that after loading, the next
                                // dispatch(97) shows the same page that was paused. The season is
                                // then saved and the screen closed.
                                tableIndex = savedMode;
                                tableStep = savedIndex - 1;
                                saveGame();
                                GameScreen.closeCurrent();
                                return;
                            default:
                                dispatch(97);
                                return;
                        }
                    default:
                        // Leaving the result page by any other input also clears playoffStarted
                        // before that input is dispatched as a code.
                        if (this.currentOp == 9) {
                            playoffStarted = false;
                        }
                        dispatch(input);
                        break;
                }
                return;
            }
            return;
        }
    }

    /**
     * Runs only while no page is shown. Each splash phase counts down from the 15 set by
     * dispatch(-1). Phase 4 holds at 2 until isSupported() or a key press, then stops sound and
     * ends at once. After phase 4, a stored season under "IRSSt" leads to the resume prompt,
     * otherwise to the main menu.
     */
    public final void tick() {
        if (this.currentOp == -1 && this.countdown > 0) {
            if (this.phase == 4 && this.countdown == 2) {
                if (this.channel.isSupported() || this.channel.anyKeyPressed) {
                    this.channel.stopSound();
                    this.countdown = 0;
                }
            } else {
                this.countdown--;
            }
            if (this.countdown == 0) {
                this.phase++;
                if (this.phase >= 5) {
                    if (this.channel.loadSaveData("IRSSt")) {
                        dispatch(18);
                        return;
                    }
                    dispatch(0);
                    return;
                }
                dispatch(-1);
            }
        }
    }

    public final void clearScreen() {
        this.channel.resetClip();
        this.channel.setColor(7572645);
        this.channel.fillClip();
    }

    /**
     * The splash branch and the page branch are independent, so both may draw on the same frame.
     */
    public final void render() {
        if (this.secondHandle != -1 || this.iconBase != -1) {
            this.channel.resetClip();
            if (this.firstHandle == -1) { // CLEAR SCREEN
                // White backdrop in phases 0 and 1, a different colour from phase 2 on.
                int backdrop = 16777215;
                if (this.phase >= 2) {
                    backdrop = 565264;
                }
                this.channel.setColor(backdrop);
                this.channel.fillClip();
            } else {
                this.channel.useImageBank(this.firstHandle);
                this.channel.drawTiles(0, 0);
            }
            if (this.iconBase != -1) { // BACKGROUND BODY TEXT
                int i;
                this.channel.setImageBank(Trig.textFont);
                int cellHeight = this.channel.fontHeight;
                // Centres five text lines vertically inside a black band. Example: a height of 320
                // and fontHeight 16 give top = (320 - 80) / 2 = 120.
                int top = (MainCanvas.screenHeight - (5 * cellHeight)) / 2;
                this.channel.setColor(0);
                this.channel.fillRect(0, top, MainCanvas.screenWidth, 5 * cellHeight);
                for (i = 0; i < 5; i++) {
                    this.channel.drawStringCentered(top, this.channel.getText(140 + i));
                    top += cellHeight;
                }
            } else {
                if (this.thirdHandle == -1) {
                    this.channel.useImageBank(this.secondHandle);
                    this.channel.setFrame(0);
                } else {
                    this.channel.useImageBank(this.thirdHandle); // DRAW GFX
                    int frame3Height = this.channel.getFrameValue(0, 3);
                    this.channel.useImageBank(this.secondHandle);
                    int frame2Height = this.channel.getFrameValue(0, 3);
                    // Splits the leftover height into three equal gaps around two stacked frames,
                    // using frame value 3 as height and value 2 as width. Example: height 320 with
                    // frames 100 and 40 tall gives a gap of 60, the first frame at 60 and the
                    // second at 60 * 2 + 100 = 220.
                    int midSpace = (MainCanvas.screenHeight - (frame3Height + frame2Height)) / 3;
                    this.channel.drawFrame((MainCanvas.screenWidth - this.channel.getFrameValue(0, 2)) / 2, midSpace, 0);
                    this.channel.useImageBank(this.thirdHandle);
                    this.channel.drawFrame((MainCanvas.screenWidth - this.channel.getFrameValue(0, 2)) / 2, (midSpace * 2) + frame2Height, 0);
                }
            }
        }
        if (this.currentPage != null) {
            int font;
            int secondFont;
            clearScreen();
            this.channel.resetClip();
            this.channel.setImageBank(Trig.textFont);
            secondFont = Trig.textFont;
            font = secondFont;
            // Scrolling text pages (28 to 33) use textFont for both fonts. All other pages
            // switch to titleFont for the first one.
            if (this.currentOp < 28 || this.currentOp > 32) {
                if (this.currentOp != 33) {
                    this.channel.setImageBank(Trig.titleFont);
                    font = Trig.titleFont;
                }
            }
            GameMenu.setBanner(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            this.currentPage.draw(font, secondFont);
            if (cheatUnlocked) {
                this.channel.drawStringAt(0, 0, "*"); // the cheat is unlocked
            }
        }
    }

    /**
     * Splits each player's stats into six decimal digits. For example, 123456 gives 1,2,3,4,5,6.
     * Any digit above the hundred-thousands is dropped. ranks stores teamRanks minus 1.
     */
    public static final void computeDigits() {
        for (int side = 0; side <= 1; side++) {
            int teamId = selectedTeams[side];
            ranks[side] = (byte) (GameData.teamRanks[teamId] - 1);
            for (int player = 0; player < 7; player++) {
                int stats = GameData.playerStats[teamId][player];
                digit100kRow[side][player] = (byte) ((stats / 100000) % 10);
                digit10kRow[side][player] = (byte) ((stats / 10000) % 10);
                digit1kRow[side][player] = (byte) ((stats / 1000) % 10);
                digit100Row[side][player] = (byte) ((stats / 100) % 10);
                digit10Row[side][player] = (byte) ((stats / 10) % 10);
                digit1Row[side][player] = (byte) (stats % 10);
            }
        }
    }

    /**
     * Resets roundIndex, then fills roundOutcomes from the back with the row's team ids in
     * reverse, skipping startValues[0], until teamCount slots are filled. Example: row
     * {1,2,3,4,5}, startValues[0] of 3 and four slots give slot 3 = 5, slot 2 = 4, 3 skipped, slot
     * 1 = 2 and slot 0 = 1, so {1,2,4,5}.
     */
    public final void setOrder(int order) {
        orderIndex = order;
        roundIndex = 0;
        byte first = startValues[0];
        byte[] orderRow = orderTable[orderIndex];
        int pos = teamCount() - 1;
        for (int idx = orderRow.length - 1; idx >= 0; idx--) {
            byte value = orderRow[idx];
            if (value == first) {
                continue;
            } // SKIP TEAM ALREADY SELECTED
            roundOutcomes[pos] = value;
            pos--;
            if (pos < 0) {
                return;
            }
        }
    }

    private int teamCount() {
        // The test is reference identity with the tournamentTeamsD array, so only that row gives 5
        // rounds.
        if (orderTable[orderIndex] == GameData.tournamentTeamsD) {
            return 5;
        }
        return 4;
    }

    public final int currentOutcome() {
        return roundOutcomes[roundIndex];
    }

    /**
     * True once advanceRound has run for every round. It is checked on leaving the result page,
     * after roundIndex was already incremented.
     */
    public final boolean isLastRound() {
        if (roundIndex == teamCount()) {
            return true;
        }
        return false;
    }

    public final void advanceRound() {
        roundIndex++;
    }

    /**
     * Counts rounds where the first score is strictly higher; draws and losses add nothing.
     */
    public final int countWins() {
        int wins = 0;
        for (int team = 0; team < teamCount(); team++) {
            if (scores[team][0] > scores[team][1]) {
                wins++;
            }
        }
        return wins;
    }

    /**
     * Saves nothing outside a sequence. Otherwise it owns the buffer for saveProgress: sizes it,
     * fills it with a true leading flag, writes it under "IRSSt" and clears it.
     */
    public final void saveGame() {
        if (tableIndex == -1) {
            return;
        }
        this.channel.initSaveBuffer(675 * 4);
        saveProgress(true);
        this.channel.writeSaveData("IRSSt");
        this.channel.clearSaveBuffer();
    }
}
