/**
 * Runs a match between two squads: setUp loads data, builds both SquadControllers, the ball,
 * viewport and posts, then resetMatch starts the first kick-off. Each frame, update handles keys
 * and the in-game menu, tick advances timers, the clock and half or full time and then moves
 * squads, ball and camera, and render draws the layer-sorted scene and score overlays. Nearly all
 * state is static and shared. Each restart helper ends in resetSequence. readState and writeState
 * must keep one field order. onExit closes the image banks and nulls the shared objects, so setUp
 * must run again before any helper touches sides.
 */
public final class Match extends GameScreen {

    private GameEngine engine = GameEngine.getInstance();
    
    // match length; the clock runs up to ten times this value
    public static int tickLength;
    /**
     * Set by setUp as tickLength >> 1, so an odd length rounds down: tickLength 9 gives 4, and
     * half time falls at elapsed 40 rather than 45.
     */
    public static int halfTickLength;

    /**
     * The single ball, updated and recorded once per tick in tick and drawn among the sorted
     * renderables; many helpers also set Projectile's static fields, such as moveType.
     */
    public static Projectile ball;
    // show the match
    public static Viewport viewport;
    /**
     * Both posts share x 43776, the same x as the kick-off spot in beginRound, and sit at opposite
     * ends in y.
     */
    public static WorldObject bottomPosts;
    public static WorldObject topPosts;
    // 0 home, 1 away
    public static SquadController[] sides = new SquadController[2];
    /**
     * 0 means none; startTurn sets 1, launchPass with action 31 sets 2, and resetSequence clears
     * it. phaseCode turns it into a message code.
     */
    private static int phase = 0;
    public static int receiverX = 0;
    public static int receiverY = 0;
    // used for match clock
    public static int elapsed = 0;
    // countdown after full time before leaving the match
    public static int remaining;
    // holds the clock at half and full time until the ball leaves zone 2
    public static boolean armed;
    // the clock only runs while this is set
    public static boolean ready = false;
    public static int activeLane = -1;
    /**
     * Index into sides that decides which side's isComputer flag limits the warning pull in tick,
     * and which side getActiveHeading reads.
     */
    public static int activeSide = -1;
    public static int gain;
    /**
     * While running, each tick turns the ball by 2 toward a zero shakeOffset and ends early once
     * the offset reaches zero.
     */
    public static int shakeTimer;
    /**
     * While counting down, tick pushes the ball forward using energy, which is spent 256 at a
     * time.
     */
    public static int warningTimer;
    public static int shakeOffset;
    public static int energy;
    public static boolean pending = false;
    public static boolean timeUp = false;
    // counts down before timeUp is set
    public static int resetTimer = 0;
    // who needs to kick off
    public static int currentSide;
    /**
     * Restart kind set by the helpers: 1 by beginRound, 2 by startKick, 3 or 6 by launchPass (4
     * for action 31), and 7 by launchShot; tick binds reserves in states 7 and 8.
     */
    public static int state;
    /**
     * Restart spot in 8.8 fixed-point world units; startX and startY get the same values, and tick
     * puts the ball there when a message ends during a break.
     */
    public static int targetPos;
    public static int targetHeight;
    /**
     * Angles here run 0..255 for a full turn; heading is the target and facing is where
     * steerToward starts from.
     */
    public static int heading;
    public static int offset;
    public static int facing;
    public static int recordedDirection;
    public static int startX = 0;
    public static int startY = 0;
    /**
     * Signed turn per tick in 8.8 fixed point, computed by steerToward.
     */
    public static int turnRate = 0;
    public static boolean reverse = false;
    public static int idleTicks = 0;
    /**
     * While true, update sends no keys to the squads; tick clears it once the restart has settled.
     */
    public static boolean active = true;
    public static int tickCount = 0;
    /**
     * busy marks the half-time break and finishing the end of the match; while either is set the
     * clock does not run and isIdle returns false.
     */
    public static boolean busy = false;
    public static boolean finishing = false;
    /**
     * Ticks left to show the two score lines; beginRound sets 50 on every kick-off.
     */
    public static int flashTimer = 0;
    /**
     * messageTimer counts down the ticks a message is shown and starts equal to its code, so
     * message 34 lasts 34 ticks; messageStage 1 makes the first counted tick play playCelebration.
     */
    public static int messageTimer;
    public static int messageType;
    public static int messageStage = 0;
    /**
     * Side that kicks off after half time; resetMatch sets it to 1.
     */
    private static int secondHalfSide = 0;
    /**
     * -1 for none, otherwise the index of the side credited with the last score or the match.
     */
    public static int winner = -1;
    /**
     * Counts ticks while hasStalled is set; startKick sets it back to zero.
     */
    public static int idleFrames = 0;
    public static boolean hasStalled = false;
    public static int bonusCounter = 0;
    /**
     * Slot that resetSequence last gave the restarting side; it is saved with the match.
     */
    public static int pendingMode = 0;
    /**
     * Full team name and score for each side, rebuilt by updateScoreText whenever a score changes
     * and drawn by drawScoreTexts while flashTimer runs.
     */
    private static StringBuffer[] scoreTexts = new StringBuffer[2];
    // in-game menu, null while playing
    public static GameMenu screen;
    // menu
    public static int screenState;
    /**
     * Handle from openImageBank, or -1 while no pitch bank is open; onExit closes it.
     */
    public static int pitchBank = -1;
    public static byte[] bytes;
    // palette entries compared within each block of 16 colours
    private static final int[] offsets = {3, 7, 11, 13};
    // this is used to temporarily store scene objects before rendering
    private static Scene[] renderables = new Scene[17];

    public Match() {
    }

    public static final boolean isPhaseOne() {
        if (phase == 1) {
            return true;
        }

        return false;
    }

    public static final boolean isPhaseActive() {
        if (phase != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static final void resetPhase() {
        phase = 0;
    }

    /**
     * Maps phase 1 to 36, phase 2 to 39 and anything else to 37; beginRound treats exactly these
     * three codes as scoring kick-offs that set winner.
     */
    public static final int phaseCode() {
        int i;

        switch (phase) {
            case 1:
                i = 36;
                break;

            case 2:
                i = 39;
                break;
            default:
                i = 37;
                break;
        }

        return i;
    }

    // largest difference of the three colour channels of two palette entries
    private static int blockDifference(short aword0[], int i, short aword1[], int j) {
        short word0 = aword0[i];
        short word1 = aword1[j];
        // Each entry packs three 4-bit channels; each shift moves one nibble into the 0xf0
        // position, so a channel difference is 0..240 in steps of 16. For example 0x0F00 against
        // 0x0800 gives 240 - 128 = 112 on the first channel.
        int k = Math.abs((word0 >> 4 & 0xf0) - (word1 >> 4 & 0xf0));
        int l = Math.abs((word0 & 0xf0) - (word1 & 0xf0));
        int i1 = Math.abs((word0 << 4 & 0xf0) - (word1 << 4 & 0xf0));
        return Math.max(k, Math.max(l, i1));
    }

    // compare two blocks of 16 colours from the palette
    public static final boolean isSimilarBlock(
            short colors1[],
            short colors2[],
            int count,
            int field) {
        // Any exception, such as an index past the array end, reports the blocks as similar; a
        // null second array reports them as different.
        try {
            if (colors2 == null) {
                return false;
            }

            // 16 colours in each block
            count <<= 4;
            field <<= 4;
            int it = 0;
            int diff = 0;
            int diff2 = 0;



            // Each sampled entry adds 1 past a difference of 48 and another past 96, so the total
            // runs 0 to 8. One entry at 112 scores 2 and still counts as similar; another at 64
            // would make 3 and count as different.
            for (int i = 0; i < offsets.length; i++) {

                it = blockDifference(colors1, count + offsets[i], colors1, field + offsets[i]);
                if (it > 48) {
                    diff++;
                }

                if (it > 96) {
                    diff++;
                }
            }

            return diff <= 2;
        } catch (Exception exception) {
            return true;
        }
    }

    /**
     * Must run before any other member that touches sides, ball, viewport or the posts; resetMatch
     * comes last because it places the units and starts the first kick-off.
     */
    public final void setUp() {
        bytes = engine.loadByteArray(11);
        tickLength = SeasonScreen.timeLimits[SeasonScreen.matchLength];
        halfTickLength = tickLength >> 1;

        // Each side gets its own round count from the season; partners and each of the seven
        // units' opponents are linked both ways so every unit can reach the other squad.
        sides[1] = new SquadController(1, 0, true, false, SeasonScreen.roundCounts[1]);
        sides[0] = new SquadController(0, 1, false, true, SeasonScreen.roundCounts[0]);

        sides[0].partner = sides[1];
        sides[1].partner = sides[0];

        for (int i = 0; i < 7; i++) {
            sides[0].units[i].opponent = sides[1];
            sides[1].units[i].opponent = sides[0];
        }

        viewport = new Viewport(MainCanvas.screenWidth, MainCanvas.screenHeight);

        ball = new Projectile();
        bottomPosts = new WorldObject(43776, 91904);
        topPosts = new WorldObject(43776, 15360);

        resetMatch();
    }

    /**
     * Home kits are remapped with palette 21; the away side switches to palette 22 when its block
     * in palette 22 is judged similar to the home block, so the two kits differ on screen.
     */
    public final void prepareSides() {
        // getting colours from home team and compare to away
        int count = 0;
        int homeBank = engine.openImageBankRemap(
                0,
                23,
                21,
                SeasonScreen.selectedTeams[0]);
        sides[0].kitBank = homeBank;
        short aword0[] = GameEngine.getInstance().loadShortArray(21);
        short aword1[] = GameEngine.getInstance().loadShortArray(22);
        GameEngine.getInstance().loadShortArray(23);
        boolean awayShortChange = isSimilarBlock(
                aword0,
                aword1,
                SeasonScreen.selectedTeams[0],
                SeasonScreen.selectedTeams[1]);
        int awayBank = engine.openImageBankRemap(
                0,
                23,
                !awayShortChange ? 21 : 22,
                SeasonScreen.selectedTeams[1]);
        sides[1].kitBank = awayBank;

        pitchBank = engine.openImageBank(2);
    }

    /**
     * Reads back exactly what writeState wrote, in the same order, so any field added to one must
     * be added to the other at the same position. idleTicks is not stored and restarts at zero.
     */
    public final void readState() {
        elapsed = engine.readInt();
        remaining = engine.readInt();
        armed = engine.readBoolean();
        ready = engine.readBoolean();
        activeLane = engine.readInt();
        activeSide = engine.readInt();
        gain = engine.readInt();
        shakeTimer = engine.readInt();
        warningTimer = engine.readInt();
        shakeOffset = engine.readInt();
        energy = engine.readInt();
        pending = engine.readBoolean();
        timeUp = engine.readBoolean();
        resetTimer = engine.readInt();
        currentSide = engine.readInt();
        state = engine.readInt();
        targetPos = engine.readInt();
        targetHeight = engine.readInt();
        heading = engine.readInt();
        offset = engine.readInt();
        facing = engine.readInt();
        startX = engine.readInt();
        startY = engine.readInt();
        turnRate = engine.readInt();
        reverse = engine.readBoolean();
        active = engine.readBoolean();
        tickCount = engine.readInt();
        busy = engine.readBoolean();
        finishing = engine.readBoolean();
        flashTimer = engine.readInt();
        messageTimer = engine.readInt();
        messageType = engine.readInt();
        secondHalfSide = engine.readInt();
        winner = engine.readInt();
        idleFrames = engine.readInt();
        hasStalled = engine.readBoolean();
        recordedDirection = engine.readInt();
        messageStage = engine.readInt();
        receiverX = engine.readInt();
        receiverY = engine.readInt();
        phase = engine.readInt();
        pendingMode = engine.readInt();
        // The ball, viewport and squads follow the scalar fields, with side 1 before side 0 as in
        // writeState.
        ball.load();
        viewport.loadState();
        sides[1].readState();
        sides[0].readState();
        idleTicks = 0;
    }

    /**
     * saveGame calls this after SeasonScreen.saveProgress into a sized buffer; the order here
     * defines the saved layout that readState depends on.
     */
    public final void writeState() {
        engine.writeInt(elapsed);
        engine.writeInt(remaining);
        engine.writeBoolean(armed);
        engine.writeBoolean(ready);
        engine.writeInt(activeLane);
        engine.writeInt(activeSide);
        engine.writeInt(gain);
        engine.writeInt(shakeTimer);
        engine.writeInt(warningTimer);
        engine.writeInt(shakeOffset);
        engine.writeInt(energy);
        engine.writeBoolean(pending);
        engine.writeBoolean(timeUp);
        engine.writeInt(resetTimer);
        engine.writeInt(currentSide);
        engine.writeInt(state);
        engine.writeInt(targetPos);
        engine.writeInt(targetHeight);
        engine.writeInt(heading);
        engine.writeInt(offset);
        engine.writeInt(facing);
        engine.writeInt(startX);
        engine.writeInt(startY);
        engine.writeInt(turnRate);
        engine.writeBoolean(reverse);
        engine.writeBoolean(active);
        engine.writeInt(tickCount);
        engine.writeBoolean(busy);
        engine.writeBoolean(finishing);
        engine.writeInt(flashTimer);
        engine.writeInt(messageTimer);
        engine.writeInt(messageType);
        engine.writeInt(secondHalfSide);
        engine.writeInt(winner);
        engine.writeInt(idleFrames);
        engine.writeBoolean(hasStalled);
        engine.writeInt(recordedDirection);
        engine.writeInt(messageStage);
        engine.writeInt(receiverX);
        engine.writeInt(receiverY);
        engine.writeInt(phase);
        engine.writeInt(pendingMode);
        ball.save();
        viewport.saveState();
        sides[1].writeState();
        sides[0].writeState();

    }

    public static final boolean isInputBlocked() {
        // Input is free only in state 1 with no message, or with message 33 or 34, the codes tick
        // passes to beginRound at full and half time.
        if (state == 1 && (messageType == 0 || messageType == 33 || messageType == 34)) {
            return false;
        }

        return true;
    }

    /**
     * Closes the pitch bank and both kit banks, then drops the shared objects; releaseEffect runs
     * before the viewport is nulled.
     */
    public final void onExit() {
        engine.closeImageBank(pitchBank);
        pitchBank = -1;

        engine.closeImageBank(sides[0].kitBank);
        engine.closeImageBank(sides[1].kitBank);

        sides[1] = null;
        sides[0] = null;
        ball = null;
        viewport.releaseEffect();
        viewport = null;
        bottomPosts = null;
        topPosts = null;
        screen = null;
        bytes = null;
    }

    // set all the variables to start a match
    public static final void resetMatch() {
        screen = null;
        remaining = 0;
        winner = -1;
        Viewport.cooldown = 0;
        armed = false;
        sides[1].gain = 0;
        sides[0].gain = 0;
        sides[1].pendingAction = 0;
        sides[0].pendingAction = 0;
        elapsed = 0;
        busy = false;
        finishing = false;
        SeasonScreen.roundScores[0] = 0;
        SeasonScreen.roundScores[1] = 0;
        resetMessage();
        updateScoreText();

        for (int i = 0; i < 7; i++) {
            // + binds tighter than <<, so unit 3 lands at x 27 << 8 = 6912; units sit 2304 apart,
            // side 1 on one line and side 0 on another, all with direction 64.
            sides[1].units[i].setPosition(0 + i * 9 << 8, 51968);
            sides[0].units[i].setPosition(0 + i * 9 << 8, 56064);
            sides[1].units[i].setDirection(64);
            sides[0].units[i].setDirection(64);
        }

        // The drawn value is ignored.
        GameEngine.getInstance().nextRandom(100);
        // Side 0 kicks off with no message and no points; secondHalfSide is set afterwards for the
        // half-time kick-off.
        beginRound(0, 0, 0);

        secondHalfSide = 1;
    }

    // update the scores
    public static final void updateScoreText() {
        // Text id 82 plus the team index gives the name shown above the score; the outer
        // StringBuffer lets the line be read back with toString.
        scoreTexts[0] = new StringBuffer(new StringBuffer(String.valueOf(GameEngine.getInstance().getText(82 + SeasonScreen.selectedTeams[0]))).append(" ").append(SeasonScreen.roundScores[0]).toString());
        scoreTexts[1] = new StringBuffer(new StringBuffer(String.valueOf(GameEngine.getInstance().getText(82 + SeasonScreen.selectedTeams[1]))).append(" ").append(SeasonScreen.roundScores[1]).toString());
    }

    // adds score for given side and clears the message
    private static void addScore(int side, int goalCode) {
        // Any side other than 0 scores for index 1.
        if (side == 0) {
            SeasonScreen.roundScores[0] += goalCode;
        } else {
            SeasonScreen.roundScores[1] += goalCode;
        }

        updateScoreText();
        resetMessage();
    }

    public static final void beginRound(
            int side,
            int goalCode,
            int points) {
        // For example, side 0 kicking off with 5 points credits roundScores[1].
        if (points != 0) {
            // The points go to the side that is not kicking off.
            addScore(!(side == 0) ? 0 : 1, points);
        }

        SquadController controller1 = sides[side];
        // Every kick-off shows the score with the full names until the kicker plays on.
        flashTimer = 50;
        state = 1;
        // The kick-off spot becomes both the target and the start point, so tick puts the ball
        // here when the message ends during a break.
        startX = (targetPos = 43776);
        startY = (targetHeight = 53504);
        offset = 0;
        heading = controller1.baseAngle;
        // random spread around the side's base angle
        facing = heading - 42 + GameEngine.getInstance().nextRandom(84) & 0xff;
        Projectile.moveType = 3;
        // Only the codes phaseCode can return count as a score; the side not kicking off is marked
        // as winner, matching where the points went.
        if (goalCode == 36 || goalCode == 37 || goalCode == 39) {
            Viewport.cooldown = 15;
            if (side == 0) {
                winner = 1;
            } else {
                winner = 0;
            }
        }
        // ownerId is used as an index into sides inside resetSequence, so it must be 0 or 1; slot
        // 0 goes to the kicking side.
        resetSequence(
                controller1.ownerId,
                true,
                goalCode,
                0);
    }

    public static final void startTurn(
            int side,
            int eventCode,
            int points,
            int targetX) {
        // Unlike beginRound, the points go to the given side itself.
        if (points != 0) {
            addScore(side, points);
        }

        // The target y depends on which way the side plays, set by isRight.
        int targetY = 75008;
        if (sides[side].isRight) {
            targetY = 32256;
        }

        // Passed as a low pass with action 32; launchPass ends in resetSequence, which clears
        // phase and sets moveType 1, so phase and moveType are set only after it returns.
        launchPass(side, targetX, targetY, true, 32);
        winner = side;
        Viewport.cooldown = 15;

        phase = 1;
        Projectile.moveType = 2;
    }

    private static void resetMessage() {
        messageTimer = 0;
        messageType = 0;
    }

    public static final void launchShot(
            int side,
            int targetX,
            int targetY,
            int actionId) {
        // Clamps the y into 19200..88064; for example 15000 becomes 19200.
        if (targetY < 19200) {
            targetY = 19200;
        }

        if (targetY > 88064) {
            targetY = 88064;
        }

        Projectile.moveType = 5;
        SquadController controller1;
        heading = (controller1 = sides[side]).baseAngle;
        offset = 0;

        // choose heading based on which half of the play area the kick originates from
        if (targetX > 43776) {
            reverse = false;
            heading = 192;
        } else {
            reverse = true;
            heading = 64;
        }

        // state is set after resetSequence; the later steerToward call runs with facing equal to
        // heading, so the turn rate becomes 0.
        resetSequence(side, true, actionId, 3);
        state = 7;
        startX = targetX;
        startY = targetY;
        Match.targetPos = targetX;
        Match.targetHeight = targetY;
        facing = heading;
        // Both squads release their reserve slots before the new restart binds them again in tick.
        sides[0].resetReserve();
        sides[1].resetReserve();
        steerToward(20, heading);
    }

    public static final void launchPass(
            int side,
            int targetX,
            int targetY,
            boolean lowPass,
            int actionId) {
        Projectile.moveType = 1;
        SquadController controller1;
        heading = (controller1 = sides[side]).baseAngle;
        offset = 0;
        heading = controller1.baseAngle;
        // A low pass gives state 6 and any other pass state 3; action 31 then overrides to state 4
        // and phase 2, which must follow resetSequence because it clears phase.
        if (lowPass) {
            state = 6;
        } else {
            state = 3;
        }

        resetSequence(
                side,
                true,
                actionId,
                0);
        if (actionId == 31) {
            state = 4;
            phase = 2;
        }

        Match.targetPos = targetX;
        Match.targetHeight = targetY;
        startX = targetX;
        startY = targetY;
        // The first unit aims at the target; a result of -1 falls back to a random angle between
        // the small bounds for lane 0.
        facing = controller1.units[0].aimAndFire(true, targetX, targetY, false);

        if (facing == -1) {
            facing = computeTableAngle(Match.targetPos, Match.targetHeight, side, 0, Viewport.boundsSmall, 1);
        }

        steerToward(20, heading);
    }

    public static final void startKick(
            int side,
            boolean isSharp,
            int distance,
            int kickY) {
        // With a pass in flight (moveType 1 from launchPass) the kick goes to the other side;
        // otherwise a locked x, when not the -100000 marker and visible for activeSide, replaces
        // kickY.
        if (Projectile.moveType == 1) {
            side = !(side == 0) ? 0 : 1;
        } else {
            if (Projectile.lockedX != -100000) {
                if (Viewport.isVisibleFor(activeSide, Projectile.lockedX)) {
                    kickY = Projectile.lockedX;
                }
            }
        }

        state = 2;
        idleFrames = 0;
        reverse = isSharp;
        Match.targetPos = distance;
        Match.targetHeight = kickY;
        startX = distance;
        startY = kickY;
        offset = 3072;
        // isSharp picks a heading of 69 or 59 and shifts the target 1024 left; otherwise 187 or
        // 197 and 1024 right; isRight chooses within each pair.
        if (isSharp) {

            if (sides[side].isRight) {
                heading = 69;
            } else {
                heading = 59;
            }

            Match.targetPos -= 1024;
        } else {
            if (sides[side].isRight) {
                heading = 187;
            } else {
                heading = 197;
            }

            Match.targetPos += 1024;
        }

        facing = heading;
        Projectile.moveType = 6;
        // Message code 17 has its own text in drawMessage; slot 6 goes to the kicking side.
        resetSequence(side, true, 17, 6);
    }

    private static void resetSequence(
            int side,
            boolean isFreeKick,
            int goalCode,
            int slot) {
        // Shared by every restart: clears the phase, the ball's lock (-100000 marks no lock) and
        // any message, deselects both squads, then gives only the restarting side the requested
        // slot.
        phase = 0;
        Projectile.lockedX = -100000;
        Projectile.clearLast();
        hasStalled = false;
        resetMessage();
        currentSide = side;
        active = true;
        sides[1].resetState();
        sides[0].resetState();
        sides[1].selectSlot(-1, false);
        sides[0].selectSlot(-1, false);
        sides[side].selectSlot(slot, false);
        pendingMode = slot;
        // The clock stays stopped until ready is set again, and timeUp stays false until
        // resetTimer runs out.
        ready = false;
        timeUp = false;
        // tick sets timeUp once this counts down, 10 ticks later.
        resetTimer = 10;
        // A zero code leaves the message cleared, so no text shows and no celebration plays.
        if (goalCode != 0) {
            messageTimer = goalCode;
            messageType = goalCode;
            messageStage = 1;
        }

        pending = true;
        steerToward(20, heading);
    }

    // turn rate needed to go from facing to the given angle in the given number of ticks
    public static final void steerToward(
            int duration,
            int angle) {
        turnRate = 0;
        // Angles run 0..255 for a full turn, and angle is the target. This takes the shorter
        // arc, so the delta is never more than 128.
        int absDelta = angle - facing & 255;
        if (absDelta > 128) {
            absDelta = 256 - absDelta;
        }
        // This is the turn per tick in 8.8 fixed point. duration must be non-zero, and every call
        // here passes 20. For example, facing 250 and angle 10 give a delta of 16 and 16 * 256 /
        // 20 = 204.
        turnRate = (absDelta << 8) / duration;
        // turnRate stays positive only when facing equals angle plus the delta mod 256: facing 10
        // and angle 250 keep +204, while facing 250 and angle 10 give -204. A zero delta leaves 0.
        int l = absDelta + angle & 255;
        if (l != facing) {
            turnRate = -turnRate;
        }
    }

    // random angle between the directions to the two bounds
    private static int computeAngle(
            int x,
            int y,
            int bound1X,
            int bound1Y,
            int bound2X,
            int bound2Y) {
        int i = Trig.angleOf(bound1X - x, bound1Y - y);
        int j = Trig.angleOf(bound2X - x, bound2Y - y);
        // For example i 200 and j 20 give k 76, so a draw of 60 yields 260 & 0xff = 4; i 20 and j
        // 200 give k 180, and a draw of 30 yields 246.
        int k = j - i & 0xff;

        int ret;
        // k is the sweep from the first bound's angle to the second, taken mod 256. Under 128 the
        // random angle is taken forward from i; otherwise it goes backward by up to 256 - k.
        if (k < 128) {
            ret = i + GameEngine.getInstance().nextRandom(k + 1) & 0xff;
        } else {
            ret = i - GameEngine.getInstance().nextRandom(257 - k) & 0xff;
        }
        return ret;
    }

    public static final int computeAimAngle(
            int x,
            int y,
            int teamNumber,
            int playerNumber) {
        int i = 0;
        // Each side has four bound entries, two x,y points, so side 1 starts at index 4.
        if (teamNumber == 1) {
            i++;
        }
        i <<= 2;


        return computeAngle(
                x,
                y,

                Viewport.boundsLarge[i + 0] + SeasonScreen.digit100Row[teamNumber][playerNumber] * 2 << 8,
                Viewport.boundsLarge[i + 1],

                Viewport.boundsLarge[i + 2] - SeasonScreen.digit100Row[teamNumber][playerNumber] * 2 << 8,
                Viewport.boundsLarge[i + 3]);
    }

    private static int computeTableAngle(
            int x,
            int y,
            int side,
            int lane,
            int[] bounds,
            int scale) {
        // Same layout as computeAimAngle, but the narrowing uses digit1Row for the lane and the
        // given scale.
        int i = 0;
        if (side == 1) {
            i = 4;
        }

        return computeAngle(
                x,
                y,
                bounds[i + 0] + SeasonScreen.digit1Row[side][lane] * scale << 8,
                bounds[i + 1],
                bounds[i + 2] - SeasonScreen.digit1Row[side][lane] * scale << 8,
                bounds[i + 3]);
    }

    
    public final void update() {
        boolean resumed = engine.resumed;
        // Nothing happens unless a key was pressed or the game was just resumed.
        if (resumed || engine.anyKeyPressed) {
            // screens
            if (screen != null) {
                int ret;
                // settings
                if (screenState == 0) {
                    // pollInput returns 999 when an item is chosen and 998 for back.
                    ret = screen.pollInput();
                    // has selected an item
                    if (ret == 999) {
                        // openMenu stores this as sound + 1, and a setting of zero turns sound off.
                        SeasonScreen.sound = (byte) (screen.items[4][2] - 1);
                        engine.setSoundEnabled(SeasonScreen.sound != 0);
                        // selected follows the first four rows built by openMenu.
                        switch (screen.selected) {
                            case 0:
                                screen = null;
                                break;
                            case 1:
                                // Opens the quit confirmation with item 1 preselected.
                                screen = new OptionPicker(9, SeasonScreen.quitTable, 0, -1, 19);
                                screen.selected = 1;
                                screenState = 3;
                                break;
                            case 2:
                                screen = null;
                                // Leaves the match without saving; tableIndex is reset to -1.
                                requestScreen(0, 0);
                                engine.setScreen(68, Trig.textFont);
                                SeasonScreen.tableIndex = -1;
                                break;
                            case 3:
                                screen = new OptionPicker(8, SeasonScreen.helpTable, 0, 21, 19);
                                screenState = 1;
                                break;
                        }
                    }
                 // view the league standings
                } else if (screenState == 1) {
                    ret = screen.pollInput();
                    // has selected BACK
                    if (ret == 998) {
                        openMenu();
                    } else if (ret != -1) {
                        // The list's return values start at 28, so 30 opens row 2, which uses
                        // texts 71 and 147.
                        int tableRow = ret - 28;
                        screen = new ScrollingTextBox(69 + tableRow, 145 + tableRow, 0, 21, -1);
                        screenState = 2;
                    }
                } else if (screenState == 2) {
                    ret = screen.pollInput();
                    // has selected Back, return to league table
                    if (ret == 998) {
                        screen = new OptionPicker(8, SeasonScreen.helpTable, 0, 21, 19);
                        screenState = 1;
                    }

                    // confirm quit game
                } else if (screenState == 3) {
                    ret = screen.pollInput();
                    // has selected back
                    if (ret == 998) {
                        openMenu();
                    } else if (ret == 999) {
                        // Confirming quit saves the match before closing the screen.
                        saveGame();
                        GameScreen.closeCurrent();
                    }
                }

            } else {
                // open menu from match
                if (engine.isKeyJustPressed(10) || resumed) {
                    openMenu();
                } else if (engine.isKeyJustPressed(11)) {
                    if (SeasonScreen.cheatUnlocked) {
                        // One tick short of full time, so the next tick that advances the clock
                        // lands exactly on the full-time check.
                        elapsed = tickLength * 10 - 1;
                    }
                } else {
                    // Keys reach the squads only after tick has cleared active.
                    if (!active) {
                        sides[1].updateKeys();
                        sides[0].updateKeys();
                    }
                }
            }

        }
    }

    // open in game menu for match actions
    public static final void openMenu() {
        
        // Rows 0 to 3 each hold a text id at [1] and return 999 at [2]; row 4 holds the sound
        // setting, written at [2] below.
        short[][] menus = new short[5][];
        short[] first = new short[6];
        first[1] = 48;
        first[2] = 999;
        menus[0] = first;
        short[] second = new short[6];
        second[1] = 61;
        second[2] = 999;
        menus[1] = second;
        short[] third = new short[6];
        third[1] = 5;
        third[2] = 999;
        menus[2] = third;
        short[] fourth = new short[6];
        fourth[1] = 8;
        fourth[2] = 999;
        menus[3] = fourth;
        menus[4] = new short[]{3, -1, 2, 1, 2, 1};
        
        
        short[][] menuItems = menus;
        // The text on row 2 depends on tableIndex: 62 for 0, 63 otherwise.
        if (SeasonScreen.tableIndex == 0) {
            menuItems[2][1] = 62;
        } else {
            menuItems[2][1] = 63;
        }

        screen = new OptionPicker(53, menuItems, 0, -1, 19);
        // Stores sound + 1; update subtracts 1 when an item is chosen.
        screen.items[4][2] = (short) (SeasonScreen.sound + 1);
        screenState = 0;
    }

    public final void playCelebration() {
        int aud = -1;
        // Sound 27 plays for states 1, 2, 3, 4 and 6; states 7 and 8 play nothing.
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                aud = 27;
                break;
        }

        if (aud != -1) {
            engine.playSoundId(aud);
        }
    }

    public final void tick() {
        // nothing moves while a menu is showing
        if (screen == null) {
            tickCount++;
            idleTicks = 0;
            // Counts down the 30-tick delay set at full time.
            if (remaining > 0) {
                remaining--;
            }

            if (hasStalled) {
                idleFrames++;
            }

            // Once the clock reaches full time these stop, so the full-time message and score
            // lines stay up until the match is left.
            if (messageTimer > 0 && elapsed < tickLength * 10) {
                messageTimer--;
                if (messageStage > 0) {
                    messageStage--;
                    if (messageStage == 0) {
                        playCelebration();
                    }
                }
            }

            
            if (messageTimer == 0) {
                // During a break the ball is put back on the restart spot when the message ends,
                // then the break flags clear. After half time this lets the clock run again.
                if (!isIdle()) {
                    Projectile.setPosition(startX, startY, 0);
                }

                busy = false;
                finishing = false;
            }

            // tick the flash timer showing new scores
            if (flashTimer > 0 && elapsed < tickLength * 10) {
                flashTimer--;
            }

            if (resetTimer > 0) {
                resetTimer--;
                if (resetTimer == 0) {
                    timeUp = true;
                }
            }

            // A squad lock fades out; at zero its direction is cleared to -1.
            if (SquadController.lockStrength > 0) {
                SquadController.lockStrength--;
                if (SquadController.lockStrength == 0) {
                    SquadController.lockDirection = -1;
                }

            }

            if (shakeTimer > 0) {
                shakeTimer--;
                if (shakeOffset != 0) {
                    if (shakeOffset > 0) {
                        Projectile.turn(2);
                        shakeOffset--;
                    } else {
                        Projectile.turn(-2);
                        shakeOffset++;
                    }

                    if (shakeOffset == 0) {
                        shakeTimer = 0;
                    }

                }

            }

            if (warningTimer > 0) {
                warningTimer--;
                boolean mayPull = false;

                // The pull depends on which side activeSide names.
                if (activeSide == 1 && sides[1].isComputer || activeSide == 0 && sides[0].isComputer) {
                    // A computer side is pulled only in its last 11 ticks, while the player's side
                    // is pulled every tick.
                    if (warningTimer < 12) {
                        mayPull = true;
                    }

                } else {
                    mayPull = true;
                }

                if (mayPull) {
                    // Each pull advances the ball by 512 and spends 256: energy 600 gives pulls at
                    // 600, 344 and 88, then the next tick sets it to 0.
                    if (energy > 0) {
                        Projectile.advance(512);
                        energy -= 256;
                    } else {
                        energy = 0;
                    }
                }
            }

            // handle ending a match
            if (finishing && remaining == 0) {
                requestScreen(0, 97);
                engine.setScreen(68, Trig.textFont);
            }
            else if (ready && !busy && !finishing) {
                
                // While armed, the clock is held on the boundary value, so the check below repeats
                // each tick.
                if (!armed) {
                    elapsed++;
                }
                
                // half or full time
                if (elapsed == tickLength * 10 || elapsed == halfTickLength * 10) {
                    // The clock waits on the boundary until classifyZone reports zone 2 for the
                    // ball's y.
                    if (Viewport.classifyZone(Projectile.posY) != 2) {
                        armed = true;
                    } else {
                        armed = false;

                        if (elapsed == halfTickLength * 10){
                            busy = true;
                            // The kick-off after half time goes to secondHalfSide, which resetMatch
                            // sets to 1.
                            beginRound(secondHalfSide, 34, 0);
                            engine.playSoundId(28);
                        }
                        else if (elapsed == tickLength * 10){
                            // The home side wins unless it trails; a draw keeps winner 0 but sets
                            // cooldown 0. For example 2-2 gives cooldown 0, and 1-3 gives winner
                            // 1.
                            sides[1].selectSlot(-1, false);
                            sides[0].selectSlot(-1, false);                    
                            Viewport.cooldown = 15;
                            winner = 0;
                            if (SeasonScreen.roundScores[0] < SeasonScreen.roundScores[1]) {
                                winner = 1;                // Away wins
                            } else if (SeasonScreen.roundScores[0] == SeasonScreen.roundScores[1]) {
                                Viewport.cooldown = 0;
                            }
                            
                            finishing = true;
                            remaining = 30;
                            // finishing must be set first; the message 33 then stays up because
                            // message timers stop at full time.
                            beginRound(1, 33, 0);
                            engine.playSoundId(28);
                        }
                        else if (elapsed > halfTickLength * 10) {
                            busy = false;
                        }
                    }
                }
                else {
                    armed = false;
                }
            }

            // Squads think first, then the ball moves and records history, then units update, and
            // the camera comes last so it follows this tick's positions.
            sides[1].refreshUnits();
            sides[0].refreshUnits();
            sides[1].tick();
            sides[0].tick();

            // world
            ball.update();
            ball.recordHistory();

            sides[1].updateUnits();
            sides[0].updateUnits();
            // Slots 4 to 6 bind only while a scrum forms and is fed; resetReserve lets them go.
            if (state == 7 || state == 8) {
                sides[1].setReserveState();
                sides[0].setReserveState();
            }

            viewport.updateCamera();

            // Hands control to the squads once the restart has settled and the restarting side is
            // active; both stored keys are set to -123456 and any lock direction is cleared.
            if (active && idleTicks > 12 && timeUp) {
                boolean flag = false;
                if (currentSide == 0) {
                    flag = sides[0].isActive;
                } else {
                    flag = sides[1].isActive;
                }

                if (flag) {
                    SquadController.primaryKey = -123456;
                    SquadController.secondaryKey = -123456;
                    SquadController.lockDirection = -1;
                    active = false;
                }
            }
        }
    }

    public static final boolean isIdle() {
        if (!finishing && !busy) {
            return true;
        } else {
            return false;
        }
    }

    private void drawScoreboard() {
        engine.setImageBank(Trig.scoreFont);
        // Maps the clock onto 14 minutes: with tickLength 6 and elapsed 30, 30 * 256 * 840 / 10 =
        // 645120, / 6 = 107520, >> 8 = 420 seconds, shown as 07:00.
        int timeSec = (elapsed * 256 * 14 * 60 / 10) / SeasonScreen.timeLimits[SeasonScreen.matchLength] >> 8;
        int mins = timeSec / 60;
        int seconds = timeSec % 60;

        // Minutes and seconds are padded to two digits.
        String timeDigits = new StringBuffer(
                String.valueOf(mins < 10 ? "0" : ""))
                .append(mins)
                .append(":")
                .append(seconds < 10 ? "0" : "")
                .append(seconds)
                .toString();

        int timeAreaWidth = engine.stringWidth(timeDigits) + 1;

        int textHeight = engine.fontHeight;
        // The clock box is right-aligned; the bar to its left holds both teams' texts from id 111
        // and their scores.
        int timeAreaX = MainCanvas.screenWidth - timeAreaWidth;
        engine.setColor(0x80ff);
        engine.fillRect(0, 0, timeAreaX, textHeight + 1);
        engine.setColor(0xff8000);
        engine.fillRect(timeAreaX, 0, timeAreaWidth, textHeight + 1);
        engine.drawStringAt(
                MainCanvas.screenWidth - timeAreaWidth,
                1,
                timeDigits);

        String score = new StringBuffer(String.valueOf(engine.getText(111 + SeasonScreen.selectedTeams[0]))).append(" ").append(SeasonScreen.roundScores[0]).append(" ").append(engine.getText(111 + SeasonScreen.selectedTeams[1])).append(" ").append(SeasonScreen.roundScores[1]).toString();
        engine.drawStringAt(1, 1, score);
    }

    private void drawScoreTexts() {
        if (flashTimer == 0) {
            return;
        }

        engine.setImageBank(Trig.textFont);
        int lineHeight = engine.fontHeight + 1;

        // two lines above the bottom of the screen
        int teamY = MainCanvas.screenHeight - 2 * lineHeight;

        // draw team names
        for (int i = 0; i < 2; i++) {
            String txt = scoreTexts[i].toString();
            int fx = (MainCanvas.screenWidth / 2) - (engine.stringWidth(txt) / 2);
            engine.drawStringAt(fx, teamY, txt);
            teamY += lineHeight;
        }
    }

    private void drawMessage() {
        if (messageTimer == 0) {
            return;
        }

        // fx is the vertical position: the top line is placed below the menu labels, and the
        // second line one message-font height lower in the title font.
        int fx = GameMenu.labels.length + 5;
        int top = -1;
        int middle = -1;
        switch (messageType) {
            case 28:
                top = 37;
                break;
            case 29:
                top = 31;
                break;
            case 31:
                top = 29;
                middle = 30;
                break;
            case 32:
                top = 26;
                middle = 27;
                break;
            case 33:
                top = 38;
                break;
            case 34:
                top = 39;
                break;
            case 35:
                top = 24;
                middle = 25;
                break;
            case 36:
                top = 27;
                middle = 34;
                break;
            case 37:
                top = 35;
                break;
            case 38:
                top = 32;
                break;
            case 39:
                top = 36;
                break;
            case 17:
                top = 33;
                break;
            // An unlisted type draws nothing.
            default:
                new StringBuffer("Match.renderText - unhandled type ").append(messageType).toString();
                break;
        }

        if (top != -1 || middle != -1) {
            engine.setImageBank(Trig.messageFont);
            if (top != -1) {
                engine.drawStringCentered(fx, engine.getText(top));
            }

            if (middle != -1) {
                fx += engine.fontHeight;
                engine.setImageBank(Trig.titleFont);
                engine.drawStringCentered(fx, engine.getText(middle));
            }
        }
    }

    public final void render() {
        try {

            // The pitch and players are drawn only with no menu open.
            if (screen == null && screenState == 0) {
                viewport.drawBackdropGrid();
                bottomPosts.drawOutline();
                topPosts.drawOutline();
                ball.drawMarker();
                int ind = 0;
                renderables[ind++] = bottomPosts;
                renderables[ind++] = ball;
                
                // The 17 slots hold the two goal posts, the ball and seven players per side.
                for (int i = 0; i < 7; i++) {
                    renderables[ind++] = sides[1].units[i];
                    renderables[ind++] = sides[0].units[i];
                }
                renderables[ind++] = topPosts;

                // Bubble sort leaves equal layers in insertion order, so ties fall back to bottom
                // posts, ball, units alternating side 1 and side 0, then top posts.
                boolean ordered = false;
                // bubble sort by layer, lowest drawn first
                while (!ordered) {
                    ordered = true;
                    
                    for (int k = 0; k < ind - 1; k++) {
                        
                        if (renderables[k].getLayer() > renderables[k + 1].getLayer()) {
                            
                            Scene scene = renderables[k];
                            renderables[k] = renderables[k + 1];
                            renderables[k + 1] = scene;
                            ordered = false;
                        }

                    }
                }

                // draw and remove from stack
                for (int i1 = 0; i1 < ind; i1++) {
                    renderables[i1].draw();
                    // Slots are cleared after drawing so the array holds no objects between
                    // frames.
                    renderables[i1] = null;

                }

            }

            // draw menu over match
            if (screen != null) {
                engine.resetClip();
                engine.setColor(0x707020);
                engine.fillClip();
                int idx = Trig.titleFont;

                if (screenState == 2) {
                    idx = Trig.textFont;
                }

                screen.draw(
                        idx,
                        idx);
                // Returning here keeps the selection, scoreboard and messages off the menu.
                return;
            }

            // Overlays go on top of the scene: selection marks, scoreboard, score lines, then the
            // message.
            sides[1].drawSelection();
            sides[0].drawSelection();
            drawScoreboard();
            drawScoreTexts();
            drawMessage();
        } catch (Exception exception) {
            new StringBuffer("Match.render - exception ").append(exception.getMessage()).toString();
        }
    }

    // saves match state to the record store
    public final void saveGame() {
        // Season progress is written before the match fields, so loading must read them in the
        // same order.
        engine.initSaveBuffer(2700);
        SeasonScreen.saveProgress(false);
        writeState();
        engine.writeSaveData("IRSSt");
        engine.clearSaveBuffer();
    }

    public static final int getActiveHeading() {
        // Reads the anchor id of the side that activeSide names.
        return sides[activeSide].anchorId;
    }

    public static final boolean anySideFlagged() {
        if (sides[1].isActive || sides[0].isActive) {
            return true;
        }

        return false;
    }

}
