/**
 * <p>The ball in flight. Moves it along a heading with a parabolic
 * height arc and handles bounces.</p>
 */
public final class Projectile extends Scene {
    /**
     * Ball position; draw shifts the result of Trig.toPixels right by 8, and height is the lift
     * above the ground. -100000 serves throughout as the unset value of lockedX.
     */
    public static int posX, posY, height, tempX, tempY, tempZ, heading, lockedX = -100000;
    /**
     * -10000 means no previous frame is recorded; clearLast restores this state.
     */
    public static int lastX = -10000, lastY = -10000, lastZ = -10000;
    /**
     * phase picks sprite frames 6 to 9. Each physics step adds phaseStep to it and masks the sum
     * to 0 to 3.
     */
    private static int phase = 0, phaseStep = 0;
    /**
     * Parameters of the current arc, set by startRide. elapsed is the arc time, advanced by 25 on
     * each update.
     */
    private static int startX, startY, startZ, duration, span, elapsed, maxSpeed, dirX, dirY;
    private static boolean grounded = true;
    private static int bounces;
    private static boolean bounced = false;
    public static boolean finished = false;
    private static boolean wasGrounded = true;
    private static boolean wasFinished = false;
    private static boolean bouncedNow = false;
    public static short moveType = 0;
    /**
     * Slot [0] holds the current point; slots [1] and [2] are predictions 25 and 50 time units
     * ahead, filled by recordHistory.
     */
    public static int[] historyX = new int[3];
    public static int[] historyY = new int[3];
    public static int[] historyZ = new int[3];
    // Heading after glancing off a post, indexed by direction sector
    public static int[] headingTable = new int[]{ 128, 96, 192, 32, 0, 224, 64, 160 };

    /**
     * The stream carries no tags, so the write order here must match load exactly. The was* flags,
     * bouncedNow and the history arrays are not stored.
     */
    public final void save() {
        canvas.writeInt(posX);
        canvas.writeInt(posY);
        canvas.writeInt(height);
        canvas.writeInt(heading);
        canvas.writeInt(lastX);
        canvas.writeInt(lastY);
        canvas.writeInt(lastZ);
        canvas.writeInt(lockedX);
        canvas.writeInt(startX);
        canvas.writeInt(startY);
        canvas.writeInt(startZ);
        canvas.writeInt(duration);
        canvas.writeInt(span);
        canvas.writeInt(elapsed);
        canvas.writeInt(maxSpeed);
        canvas.writeInt(dirX);
        canvas.writeInt(dirY);
        canvas.writeBoolean(grounded);
        canvas.writeInt(bounces);
        canvas.writeBoolean(bounced);
        canvas.writeBoolean(finished);
        canvas.writeShort(moveType);
        canvas.writeInt(phase);
        canvas.writeInt(phaseStep);
    }

    public final void load() {
        posX = canvas.readInt();
        posY = canvas.readInt();
        height = canvas.readInt();
        heading = canvas.readInt();
        lastX = canvas.readInt();
        lastY = canvas.readInt();
        lastZ = canvas.readInt();
        lockedX = canvas.readInt();
        startX = canvas.readInt();
        startY = canvas.readInt();
        startZ = canvas.readInt();
        duration = canvas.readInt();
        span = canvas.readInt();
        elapsed = canvas.readInt();
        maxSpeed = canvas.readInt();
        dirX = canvas.readInt();
        dirY = canvas.readInt();
        grounded = canvas.readBoolean();
        bounces = canvas.readInt();
        bounced = canvas.readBoolean();
        finished = canvas.readBoolean();
        moveType = canvas.readShort();
        phase = canvas.readInt();
        phaseStep = canvas.readInt();
    }

    public Projectile() {
        setPosition(43776, 53760, 0);
        setHeadingIndex(0);
    }

    public final int getLayer() {
        return posY;
    }

    public static final void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        height = z;
    }

    public static final void turn(int delta) {
        // heading is an 8-bit angle. Because + binds tighter than &, the sum wraps to 0 to 255;
        // for example, 250 + 10 gives 4.
        setHeadingIndex(heading + delta & 0xFF);
    }

    /**
     * Only an airborne ball is stretched: delta 256 lengthens the arc by 256 and raises its peak
     * by 128. The direction lock is released whenever the active side is the player's.
     */
    public static final void advance(int delta) {
        if (!grounded) {
            duration += delta;
            span += delta / 2;
        }

        if (Match.activeSide == 1 && !Match.sides[1].isComputer || Match.activeSide == 0 && !Match.sides[0].isComputer) {
            SquadController.lockDirection = -1;
        }
    }

    public final void launch(int side, int newHeading, int lane, boolean noShake, int soundId, int range, int lift) {
        // range and lift are shifted left by 8 before use, and flight type 4 is passed. lockedX is
        // cleared after the launch.
        launchWithType(side, newHeading, lane, noShake, soundId, range << 8, lift << 8, (short)4);
        lockedX = -100000;
    }

    public final void launchWithType(int side, int newHeading, int lane, boolean noShake, int soundId, int range, int lift, short flightType) {
        int bounceCount = 5;
        canvas.playSoundId(soundId);
        // moveType changes only if the match is already in state 5 on entry; state is forced to 5
        // further down.
        if (Match.state == 5) {
            moveType = flightType;
        }

        Match.hasStalled = true;
        Match.activeLane = lane;
        Match.activeSide = side;
        Match.sides[side].units[lane].reloadTimer = 5;
        Match.sides[side].partner.setUnitSpeed(2);
        setHeadingIndex(newHeading);
        Match.ready = true;
        // Shake and warning each run for 12 ticks, unless noShake is set or the match is in state
        // 2.
        if (!noShake && Match.state != 2) {
            Match.shakeTimer = 12;
            Match.warningTimer = 12;
        } else {
            Match.shakeTimer = 0;
            Match.warningTimer = 0;
        }

        Match.state = 5;
        Match.gain = heading;
        Match.shakeOffset = 0;
        Match.energy = 0;
        SquadController.lockDirection = -1;
        // Types 6 and 5 override the range. Type 5 also switches to state 8 and sets the bounce
        // count to 0, so its arc ends at first ground contact.
        if (moveType == 6) {
            range = 7680;
        }

        if (moveType == 5) {
            range = 3840;
            Match.state = 8;
            bounceCount = 0;
        }

        // The bounce count is passed negated; stepPhysics makes it positive on the first landing
        // and picks a random spin direction then.
        startRide(newHeading, range, lift, 20480, -bounceCount);
    }

    public final void launchFollow(int side, int newHeading, int lane, boolean flag, boolean noShake, int range, int lift) {
        Match.sides[side].dirty = true;
        lockedX = posY;
        height = 0;
        launchWithType(side, newHeading, lane, noShake, 26, range, lift, (short)8);
        Match.energy = 768;
        Match.warningTimer = 12;
    }

    public final void launchTo(int side, int newHeading, int lane, int extra, boolean flag, boolean noShake, int range, int lift) {
        Match.sides[side].dirty = true;
        lockedX = posY;
        height = 0;
        launchWithType(side, newHeading, lane, noShake, 26, range, lift << 8, (short)0);
    }

    public final void moveTo(int side, int x1, int y1, int headingIndex, int lane, int spacing) {
        Match.activeLane = lane;
        Match.activeSide = side;
        moveType = 7;
        setHeadingIndex(headingIndex);
        // The offset multiplier is 3 on both axes, except x is 2 in sector 2 and both are 5 in
        // sector 7; spacing is added to each. x moves along sin and y along minus cos, matching
        // stepPhysics.
        int index = Trig.toTileIndex(headingIndex);
        int offX = 3;
        int offY = 3;
        switch (index) {
            case 2:
                offX = 2;
                break;
            case 7:
                offY = 5;
                offX = 5;
                break;
            default:
                break;
        }

        posX = x1 + (offX + spacing) * Trig.sinOf(headingIndex);
        posY = y1 + (offY + spacing) * -Trig.cosOf(headingIndex);
        height = 1536;
        // resetPath marks the ball grounded. Depending on the Match state, it may also replace the
        // position just set.
        resetPath();
        Match.gain = heading;
        lockedX = -100000;
        Match.shakeTimer = 0;
        Match.warningTimer = 0;
        Match.shakeOffset = 0;
        Match.energy = 0;
    }

    public static final void setHeadingIndex(int index) {
        // dirX and dirY cache the sin and cos of the heading for stepPhysics.
        heading = index & 255;
        dirX = Trig.sinOf(heading);
        dirY = Trig.cosOf(heading);
    }

    public static final void resetPath() {
        // When the match is not idle, the ball goes to the origin. When idle and not ready, it
        // goes to targetPos and targetHeight. When idle and ready, it stays where it is.
        if (!Match.isIdle()) {
            setPosition(0, 0, 0);
        } else if (!Match.ready) {
            setPosition(Match.targetPos, Match.targetHeight, 0);
        }

        grounded = true;
    }

    public static final boolean isGrounded() {
        return grounded;
    }

    public static final boolean checkEdgeReached() {
        // Acts only in state 5, and only when the ball is moving left at x 16128 or below, or
        // moving right at x 71168 or above. Between y 15360 and 91904 it returns false. There it
        // starts a kick from x 16896 or 70400 at the last y, or ends the ride if a phase is
        // active. Outside that y range it returns true, which clampAndRoute receives as its flag.
        if (Match.state == 5) {
            boolean left = false;
            if (posX <= 16128 && posX < lastX) {
                left = true;
            } else if (posX >= 71168 && posX > lastX) {
                left = false;
            } else {
                return false;
            }

            if (posY > 15360 && posY < 91904) {
                if (!Match.isPhaseActive()) {
                    int side = Match.getActiveHeading();
                    if (left) {
                        Match.startKick(side, true, 16896, lastY);
                    } else {
                        Match.startKick(side, false, 70400, lastY);
                    }

                    return false;
                } else {
                    finished = true;
                    endRide();
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public final void checkTurn() {
        int turn = 2;
        if (Match.state == 5 && !Match.sides[0].isActive && !Match.sides[1].isActive) {
            // turn 2 means no line was crossed. Crossing y 15360 upward gives 1 when x is inside
            // 40704 to 46848, the height now or last frame is at least 2304, and the active side
            // is right. Crossing y 91904 downward gives 0 under the same test, with the active
            // side not right. Any other crossing gives 3.
            if (lastY > 15360 && posY <= 15360) {
                if (posX > 40704 && posX < 46848 && Match.sides[Match.activeSide].isRight && (height >= 2304 || lastZ >= 2304)) {
                    turn = 1;
                } else {
                    turn = 3;
                }
            } else if (lastY < 91904 && posY >= 91904) {
                if (posX > 40704 && posX < 46848 && !Match.sides[Match.activeSide].isRight && (height >= 2304 || lastZ >= 2304)) {
                    turn = 0;
                } else {
                    turn = 3;
                }
            }

            if (turn == 3) {
                // For result 3, a ball inside one of the narrow x bands around 40704 and 46848,
                // now or last frame, is snapped to the nearer of those x values on the line it is
                // heading toward. Its heading then comes from headingTable, and a short arc
                // starts: length 3840, half the span, the same speed, bounce count -2.
                if (posX > 40192 && posX < 41216 || posX > 46336 && posX < 47360
                        || lastX > 40192 && lastX < 41216 || lastX > 46336 && lastX < 47360) {
                    boolean changed = false;
                    if (posY < 53504) {
                        if (posY < lastY) {
                            if (posX < 43776) {
                                posX = 40704;
                            } else {
                                posX = 46848;
                            }

                            posY = 15360;
                            changed = true;
                        }
                    } else if (posY > lastY) {
                        if (posX < 43776) {
                            posX = 40704;
                        } else {
                            posX = 46848;
                        }

                        posY = 91904;
                        changed = true;
                    }

                    if (changed) {
                        heading = headingTable[Trig.toTileIndex(heading)];
                        startRide(heading, 3840, span / 2, maxSpeed, -2);
                        // Runs one step of the new arc at once, so the ball leaves the snapped
                        // point during this same update.
                        restoreState();
                    }
                }
            } else if (turn != 2) {
                Match.beginRound(turn, Match.phaseCode(), Match.isPhaseOne() ? 2 : 3);
            }
        }
    }

    public static final void clampAndRoute(boolean flag) {
        boolean halt = false;
        if (posX < 0) {
            posX = 0;
            halt = true;
        }

        // Valid bounds are 0 to 87552 on x and 0 to 107520 on y. Leaving either clamps the ball,
        // grounds it and ends the ride.
        if (posX > 87552) {
            posX = 87552;
            halt = true;
        }

        if (posY < 0) {
            posY = 0;
            halt = true;
        }

        if (posY > 107520) {
            posY = 107520;
            halt = true;
        }

        if (halt) {
            resetPath();
            height = 0;
            finished = true;
            endRide();
        } else if (Match.state == 5) {
            // In state 5 the ball is left alone while y stays strictly between 3840 and 103680.
            // When flag is set, y must also stay between 15360 and 91904.
            if ((!flag || posY > 15360) && posY > 3840) {
                if ((!flag || posY < 91904) && posY < 103680) {
                    return;
                }

                // Past the high-y limit: an active phase ends the ride. Otherwise the active
                // side's isRight chooses a pass toward y 75008 or a shot toward y 88064, both at x
                // 43776. The low-y branch below mirrors this with 32256 and 19200.
                if (Match.isPhaseActive()) {
                    finished = true;
                    endRide();
                } else if (!Match.sides[Match.activeSide].isRight) {
                    Match.launchPass(Match.getActiveHeading(), 43776, 75008, false, 29);
                } else {
                    Match.launchShot(Match.getActiveHeading(), 43776, 88064, 38);
                }
            } else if (Match.isPhaseActive()) {
                finished = true;
                endRide();
            } else if (Match.sides[Match.activeSide].isRight) {
                Match.launchPass(Match.getActiveHeading(), 43776, 32256, false, 29);
            } else {
                Match.launchShot(Match.getActiveHeading(), 43776, 19200, 38);
            }
        }
    }

    public static final void clearLast() {
        lastX = -10000;
        lastY = -10000;
        lastZ = -10000;
    }

    /**
     * restoreState advances the arc first. The edge, bounds and line checks then compare the new
     * position with lastX, lastY and lastZ, which still hold the previous frame. Only after that
     * are they overwritten.
     */
    public final void update() {
        restoreState();
        boolean edgeFlag = checkEdgeReached();
        clampAndRoute(edgeFlag);
        checkTurn();
        lastX = posX;
        lastY = posY;
        lastZ = height;
    }

    public final void draw() {
        if (Match.pitchBank != -1) {
            int screenX = (Trig.toPixels(posX) >> 8) - Viewport.viewX;
            // Subtracting height draws a raised ball higher on screen.
            int screenY = (Trig.toPixels(posY - height) >> 8) - Viewport.viewY;
            canvas.useImageBank(Match.pitchBank);
            canvas.drawFrame(screenX, screenY, 6 + phase);
        }

    }

    public final void drawMarker() {
        if ((Match.state != 2 || !isGrounded()) && !Match.anySideFlagged() && Match.pitchBank != -1) {
            // The marker is offset down and right by a quarter of the height, so it drifts away
            // from the ball as it rises. It uses frame 10, placed 2 pixels right.
            int worldX = posX + (height >> 2);
            int worldY = posY + (height >> 2);
            int screenX = (Trig.toPixels(worldX) >> 8) - Viewport.viewX + 2;
            int screenY = (Trig.toPixels(worldY) >> 8) - Viewport.viewY;
            canvas.useImageBank(Match.pitchBank);
            canvas.drawFrame(screenX, screenY, 10);
        }

    }

    public final void recordHistory() {
        int time = elapsed;
        historyX[0] = posX;
        historyY[0] = posY;
        historyZ[0] = height;
        tempX = posX;
        tempY = posY;
        tempZ = height;
        wasGrounded = grounded;

        // Prediction runs stepPhysics with promoted false: it fills the temp fields and never
        // restarts the arc, though phase still advances. A predicted landing sets wasGrounded and
        // stops further steps, so the later slots repeat that point. A grounded ball fills every
        // slot with the current point.
        for(int i = 1; i < 3; ++i) {
            if (!wasGrounded) {
                time += 25;
                stepPhysics(time, false);
            }

            historyX[i] = tempX;
            historyY[i] = tempY;
            historyZ[i] = tempZ;
        }

    }

    public static final void endRide() {
        // Acts only when finished is set. In state 5, a phase-one ride gives a round to the other
        // side with code 28 before the phase resets. Both sides then lose dirty, and any side with
        // an active slot has it cleared along with holdTicks and moveCooldown.
        if (finished) {
            lockedX = -100000;
            if (Match.state == 5) {
                if (Match.isPhaseOne()) {
                    int side = Match.activeSide == 0 ? 1 : 0;
                    Match.beginRound(side, 28, 0);
                }

                Match.resetPhase();
            }

            for(int i = 0; i < 2; ++i) {
                Match.sides[i].dirty = false;
                if (Match.sides[i].activeSlot != -1) {
                    Match.sides[i].holdTicks = 0;
                    Match.sides[i].moveCooldown = 0;
                    Match.sides[i].activeSlot = -1;
                }
            }

        }
    }

    /**
     * stepPhysics writes only into the temp and was* fields; this method commits them. A landing
     * changes grounded, bounced takes bouncedNow, and a newly set finished calls endRide. Position
     * is copied from the temp fields last.
     */
    private static void restoreState() {
        tempX = posX;
        tempY = posY;
        tempZ = height;
        wasFinished = finished;
        wasGrounded = grounded;
        if (!grounded) {
            elapsed += 25;
            stepPhysics(elapsed, true);
        }

        if (grounded != wasGrounded) {
            if (wasGrounded && !Match.isIdle()) {
                setPosition(0, 0, 0);
            }

            grounded = wasGrounded;
        }

        bounced = bouncedNow;
        if (finished != wasFinished) {
            finished = wasFinished;
            if (finished) {
                endRide();
            }
        }

        posX = tempX;
        posY = tempY;
        height = tempZ;
    }

    /**
     * Starts an arc from the current position with time 0, and clears finished, grounded and
     * bounced. A negative bounceCount means the first landing has not happened yet.
     */
    private static void startRide(int newHeading, int newDuration, int newSpan, int speed, int bounceCount) {
        bounces = bounceCount;
        startX = posX;
        startY = posY;
        startZ = height;
        duration = newDuration;
        span = newSpan;
        elapsed = 0;
        maxSpeed = speed;
        dirX = Trig.sinOf(newHeading);
        dirY = Trig.cosOf(newHeading);
        heading = newHeading;
        finished = false;
        grounded = false;
        bounced = false;
    }

    private static void stepPhysics(int t, boolean promoted) {
        bouncedNow = false;
        wasFinished = false;
        if (!grounded) {
            if (duration <= 0) {
                tempZ = 0;
                wasFinished = true;
                wasGrounded = true;
                return;
            }

            // Distance is maxSpeed·t/256, applied along +sin for x and -cos for y, each divided by
            // 256. u is progress from 0 to 256, and h is a parabola that peaks at u 128 with
            // exactly span: 128·128·span/16384 = span. Example: maxSpeed 20480 and t 25 give a
            // distance of 2000; with duration 7680, u = 66; with span 1024, h = 66·190·1024/16384
            // = 783.
            int scaled = maxSpeed * t >> 8;
            tempX = startX + (scaled * dirX >> 8);
            tempY = startY - (scaled * dirY >> 8);
            int u = 256 * scaled / duration;
            int h = u * (256 - u) * span / 16384;
            int prevZ = tempZ;
            tempZ = startZ + h;
            // Set whenever the height fell during this step, that is, on the descending half.
            if (prevZ > tempZ) {
                bouncedNow = true;
            }

            phase = phase + phaseStep & 3;
            if (tempZ <= 0) {
                tempZ = 0;
                wasFinished = true;
                if (bounces == 0) {
                    phaseStep = 0;
                    wasGrounded = true;
                    return;
                }

                if (promoted) {
                    // Only the committed step bounces. The heading gets a random offset of
                    // nextRandom(40) minus 20, duration and span are quartered, and speed is
                    // halved. For example, a 7680 arc bounces into 1920; the next landing would
                    // give 480, which is below 1280, so it stops.
                    int newHeading = heading + (canvas.nextRandom(40) - 20) & 255;
                    int newDuration = duration >> 2;
                    int newSpan = span >> 2;
                    int newSpeed = maxSpeed >> 1;
                    if (newDuration < 1280 || bounces == 0) {
                        phaseStep = 0;
                        wasGrounded = true;
                        return;
                    }

                    // The first landing makes a negative count positive and picks a spin of -1 or
                    // +1 for phase; each later landing reverses the spin. bounces is decremented
                    // after startRide, so a count of 5 allows landings at 5, 4, 3, 2 and 1 before
                    // 0 stops the ball.
                    if (bounces < 0) {
                        bounces = -bounces;
                        phaseStep = canvas.nextRandom(2) == 0 ? -1 : 1;
                    } else {
                        phaseStep = -phaseStep;
                    }

                    startRide(newHeading, newDuration, newSpan, newSpeed, bounces);
                    --bounces;
                } else {
                    wasGrounded = true;
                }
            }

        }
    }
}
