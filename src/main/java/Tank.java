/**
 * Drives one squad unit on a playfield, using fixed-point positions and 0..255 angles. Each tick,
 * update() counts down the timers, advances the mode sequences and moves the unit by speed along
 * direction. think() steers it toward a destination that computeDestination() builds from a
 * reference point and a per-lane offset table. decide(), updateOrders() and tryCommand() choose
 * actions: taking the ball through commitMove(), blocking or striking an opponent, or launching
 * passes and shots through Match.ball, Projectile and fireAtNeighbour(). shotTimer, thinkTimer and
 * savedDirection are static, so all units share them, and writeState() and readState() must keep
 * one field order.
 */
public final class Tank extends Scene {
    /**
     * Behaviour selector. update() runs advanceCountdown() for 1 and advanceSequence() for 2, 3, 4
     * and 10 to 14. think() proceeds only in 0, 5 and 9. draw() derives the sprite frame from it
     * and resets modes 6 to 8 back to 0.
     */
    public short mode = 0;
    /**
     * Walk-cycle counter kept in 0..5 by update(); draw() uses animFrame >> 1, so each of the
     * three walk frames lasts two steps.
     */
    private short animFrame;
    /**
     * Static, so every Tank decrements and resets the same countdown. updateOrders() fires a shot
     * when it reaches 0 and resetShotTimer() refills it to 50.
     */
    private static short shotTimer;
    /**
     * Static countdown shared by all units. Because each inactive unit decrements it in
     * updateOrders(), only the unit whose decrement takes it below zero gets the retreat check in
     * that cycle.
     */
    private static short thinkTimer;
    /**
     * The squad this unit belongs to. Its ownerId, isRight, isComputer and isActive flags steer
     * almost every decision, so it must be non-null before the constructor's beginWait() runs.
     */
    private SquadController owner;
    /**
     * The constructor does not set this field, but decide(), tryBlock(), tryStrike(), commitMove()
     * and the angle searches all dereference it. It must therefore be assigned before any of them
     * run.
     */
    public SquadController opponent;
    /**
     * Position in the same fixed-point units as Projectile.posX/posY. The field bounds used here,
     * such as 16896..70400 in x, are stated in those units.
     */
    public int posX;
    public int posY;
    /**
     * Per-tick speed. Outside readState() it is written only by applySpeedMode(). update() moves
     * by speed times the sine/cosine of direction, shifted right by 8.
     */
    private int speed;
    /**
     * Index 0..6 of this unit inside owner.units. It also selects the row of the per-lane offset
     * tables and the column of the SeasonScreen stat rows.
     */
    public int lane;
    /**
     * Angle in 0..255, kept in range by setDirection(). Trig.toTileIndex(direction) selects the
     * row of the 8-row offset tables DIR_OFFSETS, hitBoxes and hitBoxesAlt.
     */
    public short direction;

    /**
     * Serves as both an accelRamp index for speed mode 1 and a tick countdown for modes 1 to 4 and
     * 10 to 14. For example, mode 3 with speedLevel 10 ends after 10 update() ticks.
     */
    public short speedLevel;
    
    /**
     * Serializes the full unit state in a fixed order that readState() mirrors field for field, so
     * a field added to one must be added at the same place in the other.
     */
    public final void writeState() {
        canvas.writeShort(this.speedLevel);
        canvas.writeInt(this.posX);
        canvas.writeInt(this.posY);
        canvas.writeShort(this.direction);
        canvas.writeInt(this.speed);
        canvas.writeShort(this.waitTimer);
        canvas.writeShort(this.delay);
        canvas.writeShort(this.waitCount);
        canvas.writeShort(this.mode);
        canvas.writeShort(this.animFrame);
        // The static counters are written once per unit. When each unit is restored in turn, the
        // shared values end up as the ones read for the last unit.
        canvas.writeShort(Tank.shotTimer);
        canvas.writeInt(this.lane);
        canvas.writeInt(this.targetDistance);
        canvas.writeShort(this.angleToTarget);
        canvas.writeInt(this.nearestDistance);
        canvas.writeShort(this.nearestAngle);
        canvas.writeShort(this.nearestIndex);
        canvas.writeShort(Tank.thinkTimer);
        canvas.writeInt(Tank.savedDirection);
        canvas.writeInt(this.reloadTimer);
        canvas.writeInt(this.destX);
        canvas.writeInt(this.destY);
    }

    /**
     * Reads back exactly what writeState() wrote, in the same order.
     */
    public final void readState() {
        this.speedLevel = canvas.readShort();
        // Java evaluates arguments left to right, so the first readInt() becomes x and the second
        // y, matching the write order.
        setPosition(canvas.readInt(), canvas.readInt());
        this.direction = canvas.readShort();
        this.speed = canvas.readInt();
        this.waitTimer = canvas.readShort();
        this.delay = canvas.readShort();
        this.waitCount = canvas.readShort();
        this.mode = canvas.readShort();
        this.animFrame = canvas.readShort();
        Tank.shotTimer = canvas.readShort();
        this.lane = canvas.readInt();
        this.targetDistance = canvas.readInt();
        this.angleToTarget = canvas.readShort();
        this.nearestDistance = canvas.readInt();
        this.nearestAngle = canvas.readShort();
        this.nearestIndex = canvas.readShort();
        Tank.thinkTimer = canvas.readShort();
        Tank.savedDirection = canvas.readInt();
        this.reloadTimer = canvas.readInt();
        this.destX = canvas.readInt();
        this.destY = canvas.readInt();
    }

    /**
     * Masks to 0..255, so angle arithmetic may overflow freely. For example, setDirection(-32)
     * stores 224, and setDirection(300) stores 44.
     */
    public final void setDirection(int dir) {
        this.direction =(short)(dir & 255);
    }

    /**
     * Clamps to at least 1, so setMode() never starts a sequence with a level of 0 or below.
     * Callers that assign speedLevel directly bypass this clamp.
     */
    private void setSpeedLevel(short speedLevel) {
        if (speedLevel<=0) {
            speedLevel = 1;
        } 
        this.speedLevel = speedLevel;
    }
    
    /**
     * Starts the unit at the origin facing 192, stopped, with its counters cleared. beginWait()
     * reads owner.selectedIndex and SeasonScreen.ranks, so both must be ready before construction.
     */
    public Tank(SquadController owner, int ownerId, int lane) {
        this.owner = owner;
        this.lane = lane;
        setPosition(0, 0);
        setDirection(192);
        applySpeedMode(0);
        this.animFrame = 0;
        this.targetDistance = 0;
        this.angleToTarget = 0;
        this.nearestDistance = 0;
        this.nearestAngle = 0;
        this.waitTimer = 0;
        // beginWait() also sets delay and waitTimer to 18 minus the owner's rank. Because
        // waitTimer was zeroed just above, this call determines its starting value.
        beginWait(10, false);
        // Clears the delay that beginWait() just set, so think() computes a real destination on
        // the first tick. Only waitTimer keeps the initial wait.
        this.delay = 0;
        this.reloadTimer = 0;
    }
    
    public final void stop() {
        applySpeedMode(0);
    }

    /**
     * Speed is in 1/256 position units per tick. Modes 3 and 5 use the lane's digit10Row stat as a
     * column of speedTable, row 8 for the computer and row 1 for the player. Mode 1 reads
     * accelRamp, so speedLevel must be 0..7. Mode 4 and unknown modes give 0.
     */
    private void applySpeedMode(int speedMode) {
        int i = 0;
        switch (speedMode) {
            case 1:
                 i = Tank.accelRamp[this.speedLevel];
                 break;
            case 2:
                i = 256;
                break;
            case 3:
                if (owner.isComputer) {
                    i = Tank.speedTable[8][SeasonScreen.digit10Row[this.owner.ownerId][this.lane]];
                } else {
                    i = Tank.speedTable[1][SeasonScreen.digit10Row[this.owner.ownerId][this.lane]];
                }
                break;
            case 0:
                i = 0;
                break;
            case 6:
                // Mode 6 gives 1536 wherever the unit is; think() uses it for long approaches
                // outside state 5.
                i = posX < -4096 ? 1536 : 1536;
                break;
            case 8:
                // Outside state 5, mode 8 behaves like mode 6. Inside state 5 it reads speedTable
                // row 0 for the player and row 5 for the computer. With a digit10Row stat of 3,
                // both rows give 640.
                if (Match.state != 5) {
                    i = posX < -4096 ? 1536 : 1536;
                } else {
                    if (!owner.isComputer) {
                        i = Tank.speedTable[0][SeasonScreen.digit10Row[this.owner.ownerId][this.lane]];
                    } else {
                        i = Tank.speedTable[5][SeasonScreen.digit10Row[this.owner.ownerId][this.lane]];
                    }
                }
                break;
            case 5:
                if (owner.isComputer) {
                    i = Tank.speedTable[8][SeasonScreen.digit10Row[this.owner.ownerId][this.lane]];
                } else {
                    i = Tank.speedTable[1][SeasonScreen.digit10Row[this.owner.ownerId][this.lane]];
                }
                break;
            case 7:
                // 384 is also the threshold in update(): only speeds above 384 advance the walk
                // cycle by two steps, so mode 7 still animates at single step.
                i = 384;
                break;
            case 4:
        }
        this.speed = i;
    }

    public final int getLayer() {
        return this.posY;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Wait length is ticks + 8 - rank. At rank 3, a call with 10 gives 15 ticks. Also drops the
     * owner's selection if this tank was selected.
     */
    public final void beginWait(int ticks, boolean unused) {
        if (this.owner.selectedIndex == this.lane) {
            this.owner.selectSlot(-1, false);
        }
        applySpeedMode(0);
        this.delay = (short)(ticks + (8 - SeasonScreen.ranks[this.owner.ownerId]));
        this.waitTimer = (short)(ticks + (8 - SeasonScreen.ranks[this.owner.ownerId]));
        // decide() lets a computer unit turn again only once Match.tickCount reaches this value.
        // At rank 3, for example, that is two ticks from now.
        this.owner.nextTurnTick = (short)(Match.tickCount + (5 - SeasonScreen.ranks[this.owner.ownerId]));
    }

    /**
     * Scales an offset by a table factor. Positive factors use dx >> 5, and negative factors use
     * dx >> 6 times the magnitude. With dx 26624, a factor of 24 gives 832 * 24 = 19968, and -24
     * gives 416 * 24 = 9984.
     */
    private int scaleDelta(int dx, int factor) {
        if (factor < 0) {
            return (dx >> 6) * -factor;
        }
        return (dx >> 5) * factor;
    }

    /**
     * Target point written by computeDestination(), or by think() directly. tryAdvance() may jump
     * the unit straight onto it.
     */
    private int destX;
    private int destY;

    /**
     * Places the tank relative to a reference point (refX, refY) using its lane's row of
     * formula: [0] scales the horizontal offset and [1] the vertical one. The offset grows with
     * the room left between the point and the bound the tank moves toward.
     */
    private void computeDestination(int refX, int refY, int[][] formula) {
        int i = lane;
        // In states 2, 7 and 8 the left-side squad swaps the table rows of lanes 1 and 2 and of
        // lanes 4 and 5, so its flank lanes take each other's offsets.
        if (((Match.state == 7) || (Match.state == 8) || (Match.state == 2)) && (!this.owner.isRight)) {
            switch (i) {
                case 1:
                    i = 2;
                    break;
                case 2:
                    i = 1;
                    break;
                case 4:
                    i = 5;
                    break;
                case 5:
                    i = 4;
                    break;
				default:
				break;
            }
        }
        int a = formula[i][1];
        int b = formula[i][0];
        if (((Match.state == 2) || (Match.state == 7) || (Match.state == 8)) && (owner.isRight)) {
            b = -b;
        }
        int dx = 0;
        int dy = 0;
        // A zero horizontal factor leaves destX on the reference x, as for lane 0 of offsetsA.
        if (b != 0) {
            if (!owner.isRight) {
                b = -b;
            }
            // Example on the right side with b = 24 and refX = 43520: dx = -((43520 - 16896)
            // >> 5) * 24 = -832 * 24 = -19968, so destX = 23552.
            if (b > 0) {
                dx = -scaleDelta(refX - 16896, b);
            } else {
                // Negative factors push toward the upper bound 70400. The push is proportional to
                // the room remaining between refX and that bound.
                dx = scaleDelta(70400 - refX, -b);
            }
        }
        if (a != 0) {
            // Vertical push goes toward 103680 for the right side and toward 3840 for the left.
            // Example on the right with a = 4 and refY = 53760: (49920 >> 5) * 4 = 6240, so destY
            // = 60000.
            if (owner.isRight) dy = scaleDelta(103680 - refY, a);
            else dy = -scaleDelta(refY - 3840, a);
        }
        destX = (refX + dx);
        destY = (refY + dy);
        // Clamps the destination into the field box first. The tighter limits below then apply on
        // top.
        if (destY < 3840) destY = 3840;
        if (destY > 103680) destY = 103680;
        if (destX < 16896) destX = 16896;
        if (destX > 70400) destX = 70400;
        // States 3, 4 and 6 raise the lowest allowed y to 15360.
        if (((Match.state == 3) || (Match.state == 4) || (Match.state == 6)) && (destY < 15360)) {
            destY = 15360;
        }
        // In every state, y is capped at 91904, which is below the earlier 103680 cap, so that cap
        // only matters for values already under 91904.
        if (destY > 91904) {
            destY = 91904;
        }
    }
    
    public final void think() {
        // i5 is the radius used at the end to stop near a teammate. It is 30 by default, 10 in
        // mode 5, and 50 while delay is running. The test compares against i5 * i5 << 8, which is
        // 230400 for 30.
        int i5 = 30;
		if (Match.state != 5 && this.mode == 5) i5 = 10;
        // Outside state 5 a pending delay is dropped, so only in state 5 does delay freeze the
        // unit in place.
        if ((this.delay > 0) && (Match.state != 5)) {
            this.delay = 0;
        }
        // Stops the unit each tick before deciding. Unless a speed mode is reapplied below, the
        // unit stays still.
        applySpeedMode(0);
        if (this.mode == 5) {
            i5 = 10;
        }
        // Only modes 0, 5 and 9 steer here. Units in attack or recovery sequences keep whatever
        // update() does with them.
        if ((this.mode != 9) && (this.mode != 0) && (this.mode != 5)) {
            return;
        }
        if (Viewport.cooldown > 0) {
            return;
        }
        // With no delay, the reference point is the projectile history entry at nearestIndex. It
        // is overridden by the owner's active unit, or by Match.startX/startY before play is
        // ready, in state 8, or in phase one, which also forces table case 6.
        if (this.delay == 0) {
            int i = Match.state;
            int j = Projectile.historyX[this.nearestIndex];
            int k = Projectile.historyY[this.nearestIndex];
            if (this.owner.activeSlot != -1) {
                j = this.owner.units[this.owner.activeSlot].posX;
                k = this.owner.units[this.owner.activeSlot].posY;
            }
            if ((!Match.ready) || (Match.state == 8) || (Match.isPhaseOne())) {
                j = Match.startX;
                k = Match.startY;
                if (Match.isPhaseOne()) {
                    i = 6;
                }
            }
            // The first group of tables (A, C, E, G, routeTable1 and routeTable3) applies while
            // this squad is active, or while it is this side's turn outside state 5. The second
            // group (B, D, F, H, routeTable2 and routeTable4) applies otherwise.
            if (((this.owner.isActive) || ((Match.state != 5) && (Match.currentSide == this.owner.ownerId))) && (Match.state != 8)) {
                switch (i) {
                    case 3:
                    case 4:
                    case 1:
                        computeDestination(j, k, this.offsetsA);
                        break;
                    case 2:
                        if (Match.reverse) {
                            computeDestination(j, k, this.offsetsE);
                        } else {
                            computeDestination(j, k, this.offsetsG);
                        }
                        break;
                    case 5:
                        computeDestination(j, k, this.offsetsC);
                        break;
                    case 6:
                        computeDestination(j, k, this.offsetsA);
                        break;
                    case 7:
                    case 8:
                        if (Match.reverse) {
                            computeDestination(j, k, routeTable1);
                        } else {
                            computeDestination(j, k, routeTable3);
                        }
                        break;
                    default:
                        computeDestination(j, k, this.offsetsA);
                    }
            } else {
                switch (i) {
                    case 5:
                        computeDestination(j, k, this.offsetsD);
                        break;
                    case 3:
                    case 4:
                    case 1:
                        // In states 1, 3 and 4 the reference y is shifted by 16896, added on the
                        // right side and subtracted on the left, before the lane offsets apply.
                        if (this.owner.isRight) {
                            k += 16896;
                        } else {
                            k -= 16896;
                        }
                        computeDestination(j, k, this.offsetsB);
                        break;
                    // State 6 ignores the reference y and uses a fixed line, 95744 on the right
                    // side or 11520 on the left.
                    case 6: {
                        int i4;
                        if (this.owner.isRight)
                            i4 = 95744;
                        else
                            i4 = 11520;
                        computeDestination(j, i4, this.offsetsB);
                        break;
                    }
                    case 2:
                        if (Match.reverse) {
                            computeDestination(j, k, this.offsetsF);
                        } else {
                            computeDestination(j, k, this.offsetsH);
                        }
                        break;
                    case 7:
                    case 8:
                        if (Match.reverse) {
                            computeDestination(j, k, routeTable2);
                        } else {
                            computeDestination(j, k, routeTable4);
                        }
                        break;
                    default:
                        computeDestination(j, k, this.offsetsB);
                    }
            }
        } else {
            // During a delay the destination is the current position, so the distance test below
            // snaps in place and the unit faces the projectile.
            this.destX = this.posX;
            this.destY = this.posY;
        }
        // When finishing, when busy, or in mode 5, the unit lines up left of x 16896. Example for
        // lane 2: (50 + 8) << 8 = 14848, so destX = 2048. destY is 61952 for ownerId 0 and 45568
        // otherwise.
        if ((Match.finishing) || (Match.busy) || (mode == 5)) {
            destX = (16896 - (50 + (lane << 2) << 8));
            destY = (53760 + (owner.ownerId == 0 ? 8192 : -8192));
        }
        int i1 = this.destX - this.posX;
        int i2 = this.destY - this.posY;
        int i3;
        // Within a squared distance of 256 the unit lands exactly on the destination instead of
        // stepping past it.
        if ((i3 = Trig.distanceSquared(i1, i2)) <= 256) {
            this.posX = this.destX;
            this.posY = this.destY;
            // In state 8, lane 3 of the side whose turn it is starts the special pass once it
            // reaches its spot.
            if ((Match.state == 8) && (Match.currentSide == this.owner.ownerId) && 
                (this.lane == 3)) {
                fireSpecial();
            }
            applySpeedMode(0);
            // Counts arrivals made without a pending delay in Match.idleTicks.
            if (this.delay == 0) {
                Match.idleTicks += 1;
            }
            setDirection(Trig.angleOf(Projectile.posX - this.posX, Projectile.posY - this.posY));
        } else {
            // Between 256 and 20736 the unit uses the slow mode 2 (speed 256). Beyond that it uses
            // mode 6, or mode 8 in state 5.
            if (i3 <= 20736) {
                applySpeedMode(2);
            } else {
                if (Match.state != 5) {
                    applySpeedMode(6);
                } else {
                    applySpeedMode(8);
                }
            }
            setDirection(Trig.angleOf(i1, i2));
        }
        if (this.delay > 0) {
            i5 = 50;
        }
        int i6;
        // In state 5, once the ball is near and a selected teammate lies within 32 of the travel
        // angle and inside the radius, the unit stops and turns to nearestAngle. i6 is only
        // checked against -1.
        if ((this.nearestDistance < (i5 * i5 << 8)) && (Match.ready) && (Match.state == 5) && 
          ((i6 = distanceToUnit(Trig.angleOf(i1, i2), i5)) != -1)) {
          applySpeedMode(0);
          setDirection(this.nearestAngle);
        }
        // Runs last so that the destination just computed is what a teleport would use.
        tryAdvance();
    }

    /**
     * Picks which squad receives: the owner's weight sum plus a random offset from nextRandom(41)
     * - 10, compared with the partner's sum. Higher sends to ownerId, otherwise to anchorId.
     */
    private void fireSpecial() {
        int i;
        if (owner.sumWeights() + (canvas.nextRandom(41) - 10) > owner.partner.sumWeights()) {
            i = this.owner.ownerId;
        } else {
            i = this.owner.anchorId;
        }
        int j = 3;
        // j starts at 3 and becomes 1 or 2 for random results 0 or 1.
        switch (canvas.nextRandom(2)) {
            case 0:
                j = 1;
                break;
            case 1:
                j = 2;
                break;
        }
        Match.sides[i].targetIndex = j;
        Match.receiverX = Match.sides[i].units[j].posX;
        Match.receiverY = Match.sides[i].units[j].posY;
        // The pass angle is the receiver's angleToTarget shifted by 128, half the 0..255 range.
        // For example, 200 becomes 72.
        Match.sides[i].passAngle = (Match.sides[i].units[j].angleToTarget - 128 & 0xFF);
        Match.sides[i].selectSlot(j, true);
        // Forces the match into state 5 directly, before the launch.
        Match.state = 5;
        // Launch strength is the integer square root of the receiver's targetDistance >> 8.
        int k = Trig.integerSqrt(Match.sides[i].units[j].targetDistance >> 8);
        Match.ball.launch(Match.sides[i].ownerId, Match.sides[i].passAngle, Match.sides[i].units[j].lane, false, -1, k, 7);
        Match.activeLane = -1;
        // Both this squad and the opposing one reset their reserves after the pass.
        this.owner.resetReserve();
        this.opponent.resetReserve();
    }

    /**
     * Returns the larger of the two masked differences. With angle 10 and bounds 42 and 234, it
     * returns 224, since (10 - 42) & 255 = 224 and (10 - 234) & 255 = 32.
     */
    private int maxAngleDiff(int angle, int bound1, int bound2) {
        int i = angle - bound1 & 0xFF;
        int j = angle - bound2 & 0xFF;
        if (i > j) {
            return i;
        }
        return j;
    }

    /**
     * Jumps onto the destination only while input is blocked, both the current and target points
     * lie outside the view, and the unit is moving. It returns true when it jumped and stops the
     * unit.
     */
    private boolean tryAdvance() {
        if (
        		(!Match.isInputBlocked()) 
        		|| 
        		(Viewport.isInsideView(posX, posY)) 
        		|| 
        		(Viewport.isInsideView(destX, destY)) 
        		|| 
        		(this.speed == 0)
        		) {
        	return false;
        }
        setPosition(this.destX, this.destY);
        applySpeedMode(0);
        return true;
    }

    /**
     * Measures the squared distance from this unit to a fixed point, at y 51*256 on the right side
     * or 368*256 on the left. The point counts only within 28 of baseAngle. distanceIfClear()
     * returns -1 when it is off-angle, and -1 also passes the below-32256 test.
     */
    private boolean canReach() {
        int i;
        if (owner.isRight) {
            i = 51 * 256;
        } else {
            i = 368 * 256;
        }
        int j;
        // j++ only runs below the limit, so it cannot change the result of the test after it.
        if ((j = distanceIfClear(684 * 64, i, owner.baseAngle, 28, posX, posY)) < 126 * 256) {
            j++;
        }
        if (j < 126 * 256) {
            return true;
        }
        return false;
    }

    private int distanceIfClear(int x, int y, int angle, int threshold, int originX, int originY) {
        if (isAngleClear(Trig.angleOf(x - originX, y - originY) - angle, threshold)) {
            return Trig.distanceSquared(x - originX, y - originY);
        }
        return -1;
    }

    /**
     * True when the masked angle is within threshold of 0 on either side. With threshold 32, 20
     * and 240 are clear but 100 is not. A threshold of -1 makes every angle not clear.
     */
    private boolean isAngleClear(int angle, int threshold) {
        int i;
        if (((i = angle & 0xFF) < 256 - threshold) && (i > threshold)) {
            return false;
        }
        return true;
    }

    /**
     * Per-tick action choice. The order matters: attack sequences, then waiting on an opposing
     * attack, then the reset walk, then ball handling.
     */
    public final void decide() {
        // Modes 12 and 14 only keep the projectile pinned in front of the unit.
        if ((mode == 12) || (mode == 14)) {
            snapToTarget();
            return;
        }
        // While the opponent's selected unit is in mode 12 or 14, this unit does nothing.
        if ((opponent.selectedIndex != -1) && ((opponent.units[opponent.selectedIndex].mode == 14) || (opponent.units[opponent.selectedIndex].mode == 12))) {
            return;
        }
        // During a reset the unit walks to Match.targetPos/targetHeight and takes the ball on
        // arrival. While still en route it keeps resetTimer pinned at 10.
        if (Match.resetTimer > 0) {
            int a = Match.targetPos - posX;
            int b = Match.targetHeight - this.posY;
            int c = 6400;
			// 6400 is the same snap radius approachTarget() uses for the receiver point.
			if (Trig.distanceSquared(a, b) <= c) {
                posX = Match.targetPos;
                this.posY = Match.targetHeight;
                applySpeedMode(0);
                commitMove();
            } else {
                Match.resetTimer = 10;
                setDirection(Trig.angleOf(a, b));
                applySpeedMode(8);
            }
            return;
        }
        // Only state 5 or an idle unit decides further.
        if ((Match.state == 5) || (mode == 0)) {
            if (isInAction()) {
                // A unit in mode 1, 12 or 14 that is close enough in state 5 gives up the
                // selection and waits until Match.idleFrames reaches 5.
                if ((targetDistance <= 36864) && (Match.state == 5)) {
                    owner.selectSlot(-1, false);
                    if (Match.idleFrames < 5) {
                        return;
                    }
                    // If either squad is active, a unit that has not yet acted (waitCount 0) tries
                    // to strike the holder instead of collecting.
                    if ((opponent.isActive) || (owner.isActive)) {
                        if (waitCount >= 1) {
                            return;
                        }
                        tryStrike();
                        return;
                    }
                    // With nobody active, the projectile height gates collection. Once waitCount
                    // is 1 or more, heights below 1280 wait. With waitCount 0, heights above 1536
                    // wait.
                    if ((waitCount >= 1) && (Projectile.height < 1280)) {
                        return;
                    }
                    if ((waitCount == 0) && (Projectile.height > 1536)) {
                        return;
                    }
                    this.owner.selectSlot(this.lane, false);
                    
                    commitMove();
                    // commitMove() may have set mode 11; here it is moved on to 12 so that
                    // update() treats it as an attack sequence.
                    if (mode == 11) {
                        mode = 12;
                    }
                }
            } else if (!owner.isActive) {
                // The engage radius is 12544, reduced to 4096 for a computer squad while the
                // opponent has an active unit.
                int i = 12544;

                if ((owner.activeSlot != -1) && (!owner.isComputer)) {
                    i = 12544;
                }
                if ((opponent.activeSlot != -1) && (owner.isComputer)) {
                    i = 4096;
                }
                // Inside the radius, the unit blocks when reloaded. Otherwise it holds, or it
                // waits 10 ticks when the opponent has the ball. Outside the radius it closes in.
                if (targetDistance <= i) {
                    if (reloadTimer == 0) {
                        tryBlock();
                    } else if (!opponent.isActive) {
                        if (!opponent.isActive) {
                            holdOrMove();
                        } else {
                            approachTarget();
                        }
                    } else {
                        beginWait(10, false);
                    }
                } else {
                    approachTarget();
                }
            } else if ((speed != 0) && (targetDistance <= 2304))
            {
                // A moving active unit close to the projectile keeps it. For the computer, it may
                // first re-aim: i becomes 1 outside the central zone, or when heading within 31 of
                // baseAngle minus 128. With baseAngle 64 that window is 161..223.
                if (owner.isComputer) {
                    int i = 0;
                    if (isOutsideZone()) {
                        i = 1;
                    }
                    if (owner.isRight) {
                        if ((direction > (owner.baseAngle - 128 - 31 & 0xFF)) && (direction < (owner.baseAngle - 128 + 31 & 0xFF))) {
                            i = 1;
                        }
                    } else if ((direction > (owner.baseAngle - 128 - 31 & 0xFF)) && (direction < (owner.baseAngle - 128 + 31 & 0xFF))) {
                        i = 1;
                    }

                    int j;
                    // The computer re-aims when its turn tick has passed or it is forced, no
                    // attack zone applies, and either an opponent is ahead or it is forced.
                    if (((owner.nextTurnTick <= Match.tickCount) || (i != 0)) && (planAttack(true) == 0) && (((j = findNearestAngle(direction)) != -1) || (i != 0))) {
                        if (i != 0) {
                            if (findNearestAngle(owner.baseAngle) == -1) {
                                j = owner.baseAngle;
                            } else if (owner.nextTurnTick <= Match.tickCount) {
                                j = pickTargetAngle(-direction, owner.baseAngle);
                            }
                        } else {
                            j = pickTargetAngle(256, owner.baseAngle);
                        }
                        // A new heading arms the next turn 4 - rank ticks later.
                        if (j != direction) {
                            setDirection(j);
                            owner.nextTurnTick = ((short)(Match.tickCount + (4 - SeasonScreen.ranks[owner.ownerId])));
                        }
                    }
                }
                // Both player and computer units take or keep the ball here.
                commitMove();
            }
        }
    }

    /**
     * The active unit always commits. Others commit only when the projectile is at height 1536 or
     * lower, or grounded.
     */
    private void holdOrMove() {
        int j = 0;

        if (owner.activeSlot == lane) {
            commitMove();
            return;
        }
        if ((Projectile.height <= 1536) || (Projectile.isGrounded())) j = 1; else {
            j = 0;
        }
        if (j != 0) {
            commitMove();
        }
    }

    /**
     * Knocks the projectile one DIR_OFFSETS step in a random direction index 0..7 (32 angle units
     * each) and turns the given unit that way.
     */
    private void pickDirection3(int unitSlot)
    {

      // The right side shifts the roll down by one with wrap, so a roll of 0 gives 7. The left
      // side shifts it up by 3.
      int dir = canvas.nextRandom(3);
      if (owner.isRight==true)
        dir = dir - 1 & 0x7;
      else {
        dir += 3;
      }
      // Near the left edge (x < 20736), indices 5 to 7 are replaced by 2. Near the right edge (x >
      // 66560), indices 1 to 3 are replaced by 6, so the push points back into the field.
      if (Projectile.posX < 20736) {
        if ((dir == 7) || (dir == 6) || (dir == 5))
          dir = 2;
      }
      else if ((Projectile.posX > 66560) && ((dir == 1) || (dir == 2) || (dir == 3)))
      {
        dir = 6;
      }
      Projectile.setPosition(DIR_OFFSETS[dir][0] + Projectile.posX, DIR_OFFSETS[dir][1] + Projectile.posY, 0);
      if (unitSlot != -1) {
        // Index times 32 converts to an angle. Index 6 gives 192.
        owner.units[unitSlot].setDirection(dir * 32);
      }
    }

    private void pickDirection5(int unitSlot)
    {
      // Same scheme with a five-way roll: +2 on the right side, -2 with wrap on the left.
      int dir = canvas.nextRandom(5);
      if (owner.isRight==true)
        dir += 2;
      else {
        dir = dir - 2 & 0x7;
      }
      if (Projectile.posX < 20736) {
        if ((dir == 7) || (dir == 6) || (dir == 5))
          dir = 2;
      }
      else if ((Projectile.posX > 66560) && ((dir == 1) || (dir == 2) || (dir == 3)))
      {
        dir = 6;
      }
      Projectile.setPosition(DIR_OFFSETS[dir][0] + Projectile.posX, DIR_OFFSETS[dir][1] + Projectile.posY, 0);
      if (unitSlot != -1) {
        owner.units[unitSlot].setDirection(dir * 32);
      }
    }

    /**
     * Contest against the opponent's selected unit. It only applies while the opponent is active,
     * this unit is reloaded, and the opposing unit is below mode 11.
     */
    private boolean tryBlock() {
        int i;
		i = 0;
        if (opponent.selectedIndex != -1) {
            if ((opponent.isActive) && (reloadTimer == 0) && (opponent.units[opponent.selectedIndex].mode < 11)) {
                // A player squad needs a pending lockDirection to contest; a computer squad always
                // does.
                if (((!owner.isComputer) && (SquadController.lockDirection != -1)) || (owner.isComputer)) {
                    int j;
                    // The roll adds this lane's digit1kRow stat and subtracts the opponent's
                    // digit100Row. Any positive result knocks the ball loose.
                    if ((j = canvas.nextRandom(14) - 7 + SeasonScreen.digit1kRow[owner.ownerId][lane] - SeasonScreen.digit100Row[opponent.ownerId][opponent.selectedIndex]) > 0) {
                        if (opponent.isActive) {
                            opponent.units[opponent.selectedIndex].mode = 3;
                            i = opponent.selectedIndex;
                            opponent.units[opponent.selectedIndex].speedLevel = 10;
                            opponent.units[opponent.selectedIndex].pickDirection5(i);
                            opponent.units[opponent.selectedIndex].beginWait(10, true);
                        } else {
                            return false;
                        }
                        // These changes hit owner.units[owner.selectedIndex], which may be a
                        // different unit from this one. Mode 3 with speedLevel 5 is a 5-tick
                        // recovery.
                        this.owner.units[this.owner.selectedIndex].mode = 3;
                        this.owner.units[this.owner.selectedIndex].speedLevel = 5;
                        this.owner.units[this.owner.selectedIndex].beginWait(5, true);
                        return false;
                    }
                    // Failed roll: the same 5-tick recovery, but the method returns true.
                    this.owner.units[this.owner.selectedIndex].mode = 3;
                    this.owner.units[this.owner.selectedIndex].speedLevel = 5;
                    this.owner.units[this.owner.selectedIndex].beginWait(5, true);
                    return true;
                }
                this.owner.units[this.owner.selectedIndex].mode = 3;
                this.owner.units[this.owner.selectedIndex].speedLevel = 5;
                this.owner.units[this.owner.selectedIndex].beginWait(5, true);
                return true;
            }
            // With a selected opponent that cannot be contested, the unit holds only while the
            // opponent is inactive.
            if (!this.opponent.isActive) {
                holdOrMove();
            }
        } else if ((!this.opponent.isActive) || (!Match.ready)) {
            holdOrMove();
        }
        return false;
    }

    /**
     * Tackle on the opponent's selected unit. The first roll decides success, then a second roll
     * on digit100kRow decides the outcome j.
     */
    private boolean tryStrike() {
        if ((opponent.isActive) && (reloadTimer == 0) && (opponent.units[opponent.selectedIndex].mode < 11)) {
            int roll = canvas.nextRandom(15) - 7;
            int i;
            // A first-roll total of 1 or less puts this unit into mode 2 for 10 ticks and ends the
            // attempt.
            if ((i = roll + SeasonScreen.digit1kRow[owner.ownerId][lane] - SeasonScreen.digit100Row[opponent.ownerId][opponent.selectedIndex]) <= 1) {
                applySpeedMode(0);
                mode = 2;
                beginWait(10, false);
                speedLevel = 10;
                return false;
            }
            // diff is this lane's digit100kRow minus (opponent digit100Row + 1).
            byte b = SeasonScreen.digit100kRow[owner.ownerId][lane];
            int diff = b - (SeasonScreen.digit100Row[opponent.ownerId][opponent.selectedIndex] + 1);
            roll = canvas.nextRandom(6);
            int j;
			// diff above the roll gives j = 1, unless the previous result was already 1. diff
			// below minus the roll gives 2. Anything else, including diff 0, gives 0. Example:
			// diff 3 with roll 2 gives 1.
			if ((diff != 0) && ((diff < -roll) || (diff > roll))) {
                if (diff > roll) {
                    j = 1;
                    if (Match.bonusCounter == 1) {
                        j = 0;
                    }
                } else {
                    j = 2;
                }
            } else {
                j = 0;
            }
            // Stored so that two j = 1 results in a row cannot happen.
            Match.bonusCounter = j;
            if ((opponent.selectedIndex != -1) && (opponent.isActive)) {
                // The tackled unit enters a 20-tick mode 3 recovery. Its projectile path is
                // cleared, then moved by the chosen case.
                opponent.units[opponent.selectedIndex].mode = 3;
                opponent.units[opponent.selectedIndex].speedLevel = 20;
                opponent.units[opponent.selectedIndex].applySpeedMode(0);
                int k = opponent.selectedIndex;
                opponent.units[opponent.selectedIndex].beginWait(20, false);
                Projectile.resetPath();
                int m = Projectile.posY;
                switch (j) {
                    case 1:
                        opponent.units[k].pickDirection3(k);
                        Match.launchShot(owner.ownerId, Projectile.posX, Projectile.posY, 35);
                        break;
                    case 0:
                        opponent.units[k].pickDirection5(k);
                        break;
                    case 2:
                        // For j = 2, the pass target y is pulled inside 126*256..293*256 by up to
                        // 14 steps of 256, depending on which side the partner plays.
                        if (owner.partner.isRight) {
                            if (Projectile.posY < 126 * 256) {
                                m = 126 * 256  + (canvas.nextRandom(15) << 8);
                            }
                        } else if (Projectile.posY > 293 * 256) {
                            m = 293 * 256 - (canvas.nextRandom(15) << 8);
                        }
                        opponent.units[k].pickDirection5(k);
                        Match.launchPass(owner.partner.ownerId, Projectile.posX, m, false, 31);
                    }
                // The tackler then spends 10 ticks in mode 3, and true is returned even if the
                // opponent's selection has gone.
                speedLevel = 10;
                mode = 3;
                beginWait(10, false);
            }
            return true;
        }
        return false;
    }

    private boolean isOutsideZone() {
        if ((posX >= 22272) && (posX <= 65024) && (posY >= 26330) && (posY <= 80934)) {
            return false;
        }
        return true;
    }

    /**
     * Looks up a heading for the unit's grid cell. For a computer squad this happens only while
     * planAttack(true) is 0.
     */
    private int pickTargetAngle(int request, int fallback) {
        int i = 0;
        if ((!owner.isComputer) || (planAttack(true) == 0)) {
            // The grid has 5 columns of 10752 from x 16896 and 7 rows of 10970 from y 3840.
            // Example: (40000, 30000) gives k = 2 and m = 2, so cell 12.
            int k = (posX - 16896) / 10752;
            int m = (posY - 3840) / 10970;
            boolean bool = isOutsideZone();
            int n = 0;
            // Outside the 5x7 grid, fallback is returned. Match.bytes has four 35-cell blocks:
            // offsets 0 and 35 for the right side, 70 and 105 for the left, with the higher one
            // used outside the zone. Its values must be rows 0..19 of slotAngles.
            if ((k < 5) && (m < 7) && (k >= 0) && (m >= 0)) {
                i = m * 5 + k;
                if (owner.isRight) {
                    if (bool) {
                        i = Match.bytes[(35 + i)];
                    } else {
                        i = Match.bytes[i];
                    }
                }
                else if (bool) {
                    i = Match.bytes[(105 + i)];
                } else {
                    i = Match.bytes[(70 + i)];
                }
                // A request of 256 returns a random one of the cell's four angles.
                if (request == 256) {
                    n = canvas.nextRandom(4);
                    if (owner.isRight) {
                        return slotAngles[i][n];
                    }
                    return slotAngles[i][n];
                }
                int i1;
                // A negative request picks the cell angle with the smallest one-way difference
                // (request - angle) & 255 from the request's magnitude.
                if (request < 0) {
                    request = -request;
                    i1 = -1;
                    int i2 = 300;
                    for (int i3 = 0; i3 < 4; i3++) {
                        n = i3;
                        int i4;
                        if (owner.isRight) {
                            i4 = slotAngles[i][n];
                        } else {
                            i4 = slotAngles[i][n];
                        }
                        int i5;
                        if ((i5 = request - i4 & 0xFF) < i2) {
                            i1 = i4;
                            i2 = i5;
                        }
                    }
                    if (i1 == -1) {
                        return fallback;
                    }
                    return i1;
                }
                // Other requests take row n of slotAngles (not the cell's row) at column
                // orderTable[n][0]. The result is accepted within 32 of the request, or replaced
                // by maxAngleDiff() against request ± 32.
                n = canvas.nextRandom(4);
                i1 = orderTable[n][0];
                if (owner.isRight) {
                    i1 = slotAngles[n][i1];
                } else {
                    i1 = slotAngles[n][i1];
                }
                if (isAngleClear(request - i1, 32)) {
                    return i1;
                }
                return maxAngleDiff(i1, -request + 32 & 0xFF, -request - 32 & 0xFF);
            }
        }
        return fallback;
    }

    /**
     * One tick of unit simulation. Timers decrement to 0, the mode sequence advances, and then the
     * unit animates and moves unless the view is in cooldown.
     */
    public final void update() {
        if (reloadTimer > 0) {
            reloadTimer -= 1;
        }
        if (waitTimer > 0) {
            waitTimer -= 1;
        }
        if (delay > 0) {
            delay -= 1;
        }
        // The sequence handlers run before the cooldown check, so modes keep counting down during
        // a cooldown even though the unit does not move.
        switch (mode) {
            case 1:
                advanceCountdown();
                break;
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                advanceSequence();
                break;
        }
        if (Viewport.cooldown > 0) {
            return;
        }
        // Example: animFrame 5 with speed 512 steps by 2 to 7, which the wrap below turns into 1.
        if (this.speed != 0) {
            int i = 1;
            if (this.speed > 384) {
                i++;
            }
            this.animFrame = ((short)(this.animFrame + i));
            if (this.animFrame > 5) {
                this.animFrame -= 6;
            }
        } else {
            this.animFrame = 0;
        }
        if (this.speed != 0) {
            // Speed times the trig value is shifted right by 8, so speed 256 moves by exactly the
            // value sinOf/cosOf returns. y uses minus the cosine.
            this.posX += this.speed * Trig.sinOf((int)this.direction) >> 8;
            this.posY += this.speed * -Trig.cosOf((int)this.direction) >> 8;
        }
    }    

    /**
     * Refreshes targetDistance and angleToTarget toward the projectile, then chooses which of
     * three projectile history entries to chase.
     */
    public final void findNearestTarget() {
        int a = Projectile.posX - this.posX;
        int b = Projectile.posY - this.posY;
        this.targetDistance = Trig.distanceSquared(a, b);
        this.angleToTarget = (short)Trig.angleOf(a, b);
        // When grounded or far away (10240000 or more), entry 0 is used and the nearest values
        // copy the direct ones.
        if ((Projectile.isGrounded()) || (this.targetDistance >= 10240000)) {
            this.nearestIndex = 0;
            this.nearestDistance = this.targetDistance;
            this.nearestAngle = this.angleToTarget;
            return;
        }
        // Units other than the active holder weight each entry's squared distance by a lane stat
        // factor from speedTable row 2 (player) or row 4 (computer). They keep the lowest weighted
        // value, with ties going to the later entry.
        if ((this.owner.selectedIndex != this.lane) || (!this.owner.isActive)) {
            int j = 0;
            int k = 0;
            if (!this.owner.isComputer) {
                j = Tank.speedTable[2][SeasonScreen.digit10Row[this.owner.ownerId][this.lane]];
            } else {
                j = Tank.speedTable[4][SeasonScreen.digit10Row[this.owner.ownerId][this.lane]];
            }
            k = 9999999;
            this.nearestIndex = -1;
            for (short s1 = 0; s1 < 3; s1 = (short)(s1 + 1)) {
                int m = Trig.distanceSquared(Projectile.historyX[s1] - this.posX, Projectile.historyY[s1] - this.posY);
                int n = Trig.dotProduct(m, j);
                if (this.nearestIndex == -1) {
                    k = n;
                    this.nearestIndex = s1;
                } else if (n <= k) {
                    k = n;
                    this.nearestIndex = s1;
                }
            }
        } else {
            // The active holder always tracks entry 1.
            this.nearestIndex = 1;
        }
        int i = Projectile.historyX[this.nearestIndex] - this.posX;
        int j = Projectile.historyY[this.nearestIndex] - this.posY;
        this.nearestDistance = Trig.distanceSquared(i, j);
        this.nearestAngle = (short)Trig.angleOf(i, j);
    }

    /**
     * Modes 1, 12 and 14 count as in action.
     */
    public final boolean isInAction() {
        if ((this.mode != 1) && (this.mode != 12) && (this.mode != 14)) {
            return false;
        }
        return true;
    }    

    /**
     * Applies a player's direction key (1 to 4) and action key (6 to 9) to this unit. It returns
     * true when an action was taken.
     */
    public final boolean tryCommand(int directionKey, int actionKey) {
        boolean bool = false;
        // Player units already in action aim from the direction saved before their lunge.
        int i = this.direction;
        if ((isInAction()) && (this.owner.ownerId == 0)) {
            i = Tank.savedDirection;
        }
        // Only state 5 or an idle unit accepts commands.
        if ((Match.state != 5) && (this.mode != 0)) {
            return false;
        }
        if (Viewport.cooldown > 0) {
            return false;
        }
        int j = -1;
        // Maps the direction key to a column of the aim tables; other keys leave j at -1.
        switch (directionKey) {
            case 4:
                j = 2;
                break;
            case 2:
                j = 3;
                break;
            case 1:
                j = 1;
                break;
            case 3:
                j = 0;
                break;
        }
        int k = 0;
        if (j != -1) {
            // Rounds the heading to one of 8 sectors. For example, 100 becomes (116 >> 5) = 3.
            int m = (i + 16 & 0xFF) >> 5;
            k = aimTable[m][j];
            // States 1, 3 and 6 use aimTableAlt. States 2 and 7 ignore the tables and use 65, or
            // 193 when not reversed. Table values are angle plus 1, and the sign is dropped below.
            if ((Match.state == 1) || (Match.state == 6) || (Match.state == 3)) {
                k = aimTableAlt[m][j];
            } else if ((Match.state == 2) || (Match.state == 7)) {
                k = 65;
                if (!Match.reverse) {
                    k = 193;
                } else {
                    k = 65;
                }
            }
        }
        // A table value of 0 means that key does nothing in this sector.
        if (k == 0) {
            j = -1;
        }
        // In action, a key only sets owner.eventTimer to the absolute value minus 1. For example,
        // -129 gives 128.
        if (isInAction()) {
            if (j != -1) {
                if (k < 0) {
                    k = -k;
                }
                owner.eventTimer = k - 1;
            }
            return false;
        }
        // Defensive lunge: with the squad inactive, no active unit, and an action key in state 5,
        // the unit turns and enters mode 1.
        if ((!owner.isActive) && (Match.state == 5) && ((actionKey == 6) || (actionKey == 7) || ((!owner.isActive) && (
            (actionKey == 8) || (actionKey == 9)))) && (owner.activeSlot == -1)) {
            SquadController.secondaryKey = -123456;
            int m;
            // Folds the turn needed into 0..128. nearestAngle 10 and direction 250 give 16.
            if ((m = nearestAngle - direction & 0xFF) > 128) {
                m = 256 - m;
            }
            int n;
            // Past 32, the unit turns to whichever of angleToTarget ± 32 is closer to its heading.
            // Otherwise it turns straight to nearestAngle.
            if (m > 32) {
                int plusDiff;
                if ((plusDiff = (n = angleToTarget + 32 & 0xFF) - direction & 0xFF) > 128) {
                    plusDiff = 256 - plusDiff;
                }
                int i1;
                int minusDiff;
                if ((minusDiff = (i1 = angleToTarget - 32 & 0xFF) - direction & 0xFF) > 128) {
                    minusDiff = 256 - minusDiff;
                }
                if (plusDiff > minusDiff) {
                    n = i1;
                }
            }
            else
            {
              n = nearestAngle;
            }
            Tank.savedDirection = direction;
            setDirection(n);
            // setMode(1, 7) runs 7 ticks through advanceCountdown(), with speed falling down
            // accelRamp from 2304 to 256 before mode 2 takes over.
            setMode((short)1, (short)7);
            return true;
        }
        bool = false;
        // Direction keys turn the unit to the table value minus 1.
        if (j != -1) {
            int m;
            if ((m = k) < 0) {
                m = -k;
            }
            SquadController.primaryKey = -123456;
            // Before play is ready, the turn just moves the projectile with the unit.
            if (!Match.ready) {
                if (m-1 != direction) {
                    setDirection(m-1);
                    snapToTarget();
                    Match.flashTimer = 0;
                }
            } else if (owner.isActive) {
                if (m-1 != direction) {
                    Match.ball.moveTo(owner.ownerId, posX, posY, m-1, lane, 0);
                }
                setDirection(m-1);
                if (owner.isActive) {
                    snapToTarget();
                    applySpeedMode(5);
                } else {
                    applySpeedMode(8);
                }
            } else {
                setDirection(m-1);
            }
        }
        // Action keys near the end zones start an attack sequence based on getAttackMode(). 1
        // gives 12, -1 gives 14, and 2 or -2 depend on the key. Modes 11 and 13 are set directly,
        // bypassing setMode().
        if ((owner.isActive) && ((actionKey == 6) || (actionKey == 7) || (actionKey == 8) || (actionKey == 9))) {
            int m;
            if ((m = getAttackMode(mode)) != 0) {
                switch (m) {
                    case 1:
                        setMode((short)12, (short)7);
                        break;
                    case -2:
                        if ((actionKey == 6) || (actionKey == 7)) {
                            setMode((short)14, (short)7);
                        } else {
                            mode = 13;
                        }
                        break;
                    case 2:
                        if ((actionKey == 6) || (actionKey == 7)) {
                            if (owner.isActive) {
                                setMode((short)12, (short)7);
                            }
                        } else if (owner.isActive) {
                            mode = 11;
                        }
                        break;
                    case -1:
                        setMode((short)14, (short)7);
                }
                speedLevel = 7;
                SquadController.secondaryKey = -123456;
                return true;
            }
        }
        // Keys 6 and 7 shoot when the holder faces its target end: the right side at 65 or below,
        // or 191 or above; the left side between 63 and 193 exclusive. Facing the wrong way falls
        // through to a pass.
        if (((actionKey == 6) || (actionKey == 7))
        		&& 
        	owner.isActive
        		) {
            Match.flashTimer = 0;
            bool = true;
            if (
            		(owner.isRight) && ((direction <= 65) || (direction >= 191)) 
            			|| 
            		(!owner.isRight) && (direction > 63) && (direction < 193)
            		) {
                // Range is 75*256, or in states 1, 3, 4 and 6, 90*256 plus digit1Row*3 << 8. A
                // stat of 4 gives 23040 + 3072 = 26112.
                int m = 75 * 256;
                if ((Match.state == 1) || (Match.state == 3) || (Match.state == 6) || (Match.state == 4)) {
                    m = 90 * 256 + (SeasonScreen.digit1Row[owner.ownerId][lane] * 3 << 8);
                }
                Match.ball.launchTo(owner.ownerId, direction, lane, 9 + canvas.nextRandom(2), false, owner.isComputer, m, 10);
                beginWait(10, true);
                bool = false;
            }
            SquadController.secondaryKey = -123456;
            if (!bool) {
                return true;
            }
        }
        // Keys 8 and 9, or a shot turned into a pass, try a pass to a teammate, except in states
        // 1, 3 and 6.
        if (((actionKey == 8) || (actionKey == 9) || (bool)) && 
        	(owner.isActive)) {
            Match.flashTimer = 0;
            if ((Match.state != 6) && (Match.state != 1) && (Match.state != 3)) {
                findFireTarget(false, bool, direction, -1);
            }
            SquadController.secondaryKey = -123456;
            return true;
        }
        return false;
    }

    /**
     * Static. Maps cmdType 1 to 4 to base slot 7, 5, 4 or 6, offsets it by half the gain tile, and
     * reads a (shake, energy) pair from bonusA for even tiles or bonusB for odd ones.
     */
    public static final void applyAimBonus(int cmdType) {
        int i = -1;
        switch (cmdType) {
            case 3:
                i = 4;
                break;
            case 1:
                i = 7;
                break;
            case 2:
                i = 5;
                break;
            case 4:
                i = 6;
        }
        if (i != -1) {
            // The two tables hold 8 pairs, so i - j / 2 must stay in 0..7. Example: cmdType 3 with
            // tile 3 gives base 3 from bonusB, which is -4 and 3840.
            int j = Trig.toTileIndex(Match.gain);
            int base = i - j / 2;
            int k = 0;
            int m = 0;
            int i5;
            if ((j & 0x1) == 0) {
                k = Tank.bonusA[(i5 = base * 2)];
                m = Tank.bonusA[(i5 + 1)];
            }
            else {
                k = Tank.bonusB[(i5 = base * 2)];
                m = Tank.bonusB[(i5 + 1)];
            }
            // A non-zero shake value is scaled by the remaining shakeTimer over 3. With -4 and
            // shakeTimer 6, that gives -8.
            if ((Match.shakeTimer > 0) && (k != 0)) {
                Match.shakeOffset = (k * Match.shakeTimer / 3);
            }
            // Energy is doubled while warningTimer is above 7.
            if ((Match.warningTimer > 0) && (m != 0)) {
                if (12 - Match.warningTimer < 5) {
                    m *= 2;
                }
                Match.energy = m;
            }
        }
    }

    private int distToGoal() {
        return Trig.distanceSquared(this.owner.goalX - this.posX, this.owner.goalY - this.posY);
    }

    private int angleToGoal() {
        return Trig.angleOf(this.owner.goalX - this.posX, this.owner.goalY - this.posY);
    }

    /**
     * Inactive-squad lunge chance. The threshold falls with rank (55 down to 35) while the
     * opponent is active, and is 33 otherwise. A roll above it starts the mode 1 lunge.
     */
    private void maybeRetreat() {
        int j =0;
        if (this.opponent.isActive) {
            j = Tank.idleThresholds[SeasonScreen.ranks[this.owner.ownerId]];
        } else {
            j = 33;
        }
        if (canvas.nextRandom(100) > j) {
            this.setDirection((int)this.nearestAngle);
            setMode((short)1, (short)7);
        }
    }

    /**
     * Returns the opponent's idle unit (mode 0) with the smallest nearestDistance below 103680, or
     * -1. Ties keep the lower index.
     */
    public final int findIdleTank() {
        int i = 103680;
        int j = -1;
        for (int k = 0; k < 7; k++) {
            if ((this.opponent.units[k].mode == 0) && (this.opponent.units[k].nearestDistance < i)) {
                i = this.opponent.units[k].nearestDistance;
                j = k;
            }
        }
        return j;
    }

    /**
     * True only when every partner unit lies strictly beyond this unit's x, on the side given by
     * partner.isRight.
     */
    private boolean isRearmost() {
        for (int i = 0; i < 7; i++) {
            if (this.owner.partner.isRight) {
                if (this.owner.partner.units[i].posX <= this.posX) {
                    return false;
                }
            } else if (this.owner.partner.units[i].posX >= this.posX) {
                return false;
            }
        }
        return true;
    }

    /**
     * Classifies the projectile near an end. It returns 0 inside the middle band or outside x
     * 66..275 (times 256). Otherwise it returns ±1, or ±2 beyond 362/57, with the sign positive at
     * this side's attacking end.
     */
    public final int getAttackMode(short mode) {
        int i = 0;
        if ((mode != 0) || ((Projectile.posY <= 350 * 256) && (Projectile.posY >= 69 * 256)) || (Projectile.posX <= 66 * 256) || (Projectile.posX >= 275 * 256)) {
            return 0;
        }
        // In the edge strips 60..69 and 350..359 the unit must also face into the strip. Example:
        // on the right side at y 65*256, direction 30 passes, but direction 100 returns 0.
        if ((Projectile.posY <= 359 * 256) && (Projectile.posY >= 60 * 256)) {
            if (owner.isRight) {
                if (Projectile.posY < 69 * 256) {
                    if ((this.direction > 60) && (this.direction < 196)) {
                        return 0;
                    }
                } else if ((this.direction < 68) || (this.direction > 188)) {
                    return 0;
                }
            }
            else if (Projectile.posY > 350 * 256) {
                if ((this.direction < 68) || (this.direction > 188)) {
                    return 0;
                }
            } else if ((this.direction > 60) && (this.direction < 196)) {
                return 0;
            }
        }
        i = 1;
        if ((Projectile.posY > 362 * 256) || (Projectile.posY < 57 * 256)) {
            i = 2;
        }
        if (owner.isRight) {
            if (Projectile.posY < 69 * 256) {
                return i;
            }
            return -i;
        }
        if (Projectile.posY > 350 * 256) {
            return i;
        }
        return -i;
    }

    /**
     * Returns 0 while this tank is busy, or while the projectile is inside the band y 69..350 and
     * x strictly inside 66..275 (all times 256). With probeOnly it only reports 1, or 2 for the
     * far band beyond 359/60. Without it, it also sets mode and speedLevel, or turns toward the
     * goal and returns 3.
     */
    public final int planAttack(boolean probeOnly) {
        int i = 0;
        if ((mode != 0) || ((Projectile.posY <= 350 * 256) && (Projectile.posY >= 69 * 256)) || (Projectile.posX <= 66 * 256) || (Projectile.posX >= 275 * 256)) {
            return 0;
        }
        i = 1;
        if ((Projectile.posY > 359 * 256) || (Projectile.posY < 60 * 256)) {
            i = 2;
        }
        if (probeOnly) {
            return i;
        }
        // j is 1 when the unit is within 4096 of its goal.
        int j = distToGoal() <= 4096 ? 1 : 0;
        int k;
        // With no idle opponent and the goal far away, the unit just turns toward the goal and
        // reports 3.
        if (((k = findIdleTank()) == -1) && (j == 0)) {
            setDirection(angleToGoal());
            return 3;
        }
        // Between 50 and 369 and away from the goal, the unit starts mode 11 or 13 and returns 1,
        // even when i was 2.
        if ((Projectile.posY <= 369 * 256) && (Projectile.posY >= 50 * 256) && (j == 0)) {
            if (owner.isRight) {
                if (Projectile.posY < 69 * 256) {
                    mode = 11;
                } else {
                    mode = 13;
                }
            } else if (Projectile.posY > 350 * 256) {
                mode = 11;
            } else {
                mode = 13;
            }
            speedLevel = 7;
            return 1;
        }
        // Short-circuit order matters: when j is 1, opponent.units[k] is not read, so a k of -1 is
        // never used there.
        if (owner.isRight) {
            if (Projectile.posY < 69 * 256) {
                if ((j != 0) || (opponent.units[k].nearestDistance > 144 * 256)) {
                    mode = 11;
                    speedLevel = 7;
                    return i;
                }
                setDirection(angleToGoal());
                return 3;
            }
            // Mode 13 here is reapplied below together with speedLevel 7.
            mode = 13;
        }
        else if (Projectile.posY > 350 * 256) {
            if ((j != 0) || (opponent.units[k].nearestDistance > 144 * 256)) {
                mode = 11;
                speedLevel = 7;
                return i;
            }
            setDirection(angleToGoal());
            return 3;
        }
        mode = 13;
        speedLevel = 7;
        return i;
    }

    /**
     * Per-tick orders. Before play is ready it drives a kick-off-style script from
     * owner.idleTicks. Later it rolls lunges for inactive squads and shot or pass choices for the
     * active one.
     */
    public final void updateOrders() {
        if ((Match.state != 5) && (mode != 0)) {
            return;
        }
        if (Viewport.cooldown > 0) {
            return;
        }
        if (!Match.ready) {
            if (owner.idleTicks == 10) {
                // Tick 10 records the current direction in Match.recordedDirection.
                Match.recordedDirection = direction;
            }
            // From tick 22 the unit fires: aimAndFire() in state 4 within its own zone,
            // fireWithAim() in the listed states and zones, and fireSalvo() with range 90 << 8 =
            // 23040 otherwise.
            if (owner.idleTicks >= 22) {
                Match.flashTimer = 0;
                if ((Match.state == 3) || (Match.state == 6) || (Match.state == 4) || (Match.state == 1)) {
                    int i = Viewport.classifyZone(posY);
                    if ((Match.state == 4) && (i == owner.ownerId)) {
                        aimAndFire(false, posX, posY, true);
                        return;
                    }
                    if ((i == 2) || (i == owner.ownerId) || (Match.isPhaseOne()) || (Match.state == 1) || (Match.state == 4)) {
                        fireWithAim(Match.facing, 9, false, 105 * 256, 20 * 256);
                        return;
                    }
                }
                fireSalvo(Match.facing, 9, false, 90);
            } else if ((owner.idleTicks > 0) && (owner.idleTicks < 20)) {
                // Ticks 1 to 19 sweep the heading from Match.heading by turnRate * ticks >> 8 and
                // keep the projectile in front.
                setDirection(Match.heading + (Match.turnRate * owner.idleTicks >> 8));
                snapToTarget();
            } else {
                // From tick 20, a pending secondary key is consumed and the count steps back by 1
                // to 5, but never below 20. For example, 22 minus 5 gives 17, which becomes 20.
                if ((owner.idleTicks >= 20) && (SquadController.secondaryKey != -123456)) {
                    SquadController.secondaryKey = -123456;
                    owner.idleTicks -= (canvas.nextRandom(5) + 1);
                    if (owner.idleTicks < 21) {
                        owner.idleTicks = 20;
                    }
                }
            }
            return;
        }
        int i =0;
        // Inactive squads only check for a lunge, and only when the shared thinkTimer expires.
        if (!owner.isActive) {
            if (--thinkTimer < 0) {
                resetThinkTimer();
                // The radius comes from speedTable row 9 at index 7 minus digit1kRow. A stat of 7
                // gives 65536 and a stat of 0 gives 173056, so the stat must be 0..7.
                i = 7 - SeasonScreen.digit1kRow[owner.ownerId][lane];
                int j = Tank.speedTable[9][i];
                if ((mode == 0) && 
                		(nearestDistance <= j) && 
                			(opponent.isActive)
                			) {
					maybeRetreat();
                }
            }
            return;
        }
        // Result 1 advances 11 to 12 or 13 to 14 through setMode() with level 7. Results 2 and 3
        // end the turn, and 0 continues.
        switch (planAttack(false)) {
            case 1:
                mode += 1;
                setMode(mode, (short)7);
                return;
            case 2:
                return;
            case 3:
                return;
        }
        if ((mode == 11) || (mode == 13) || (mode == 12) || (mode == 14)) {
            return;
        }
        // Only units that are not rearmost look for passes and shots.
        if (!isRearmost()) {
            i = 0;
            int j;
            // If an opponent is within 32 of the heading and close, the unit first checks for an
            // open lane along baseAngle and turns to it when one is free.
            if ((j = findClearAngle(direction)) != -1) {
                int k;
                if ((k = findNearestAngle(owner.baseAngle)) == -1) {
                    setDirection(owner.baseAngle);
                    return;
                }
                // Roughly one call in five skips the pass checks. Otherwise the unit passes
                // straight ahead, or turns 32 either way to pass.
                if (
                		(canvas.nextRandom(5) == 0)
                		) {
                }
                else if (findFireTarget(true, false, direction, j) != -1) {
                	fireAtNeighbour();
                	return;
                }
                else if (findFireTarget(true, false, (short)(direction+32 & 0xFF), j) != -1) {
                    setDirection(direction+32 & 0xFF);
                    fireAtNeighbour();
                    return;
                }
                else if (findFireTarget(true, false, (short)(direction-32 & 0xFF), j) != -1) {
                    setDirection((direction-32) & 0xFF);
                    fireAtNeighbour();
                    return;
                }
                
                boolean bool;
                if (bool = canReach()) {
                    k = Match.computeAimAngle(posX, posY, owner.ownerId, lane);
                    // While in reach, the shared shotTimer counts down and the unit shoots along
                    // Match.computeAimAngle() when it expires.
                    shotTimer--;
                    if (shotTimer <= 0) {
                        resetShotTimer();
                        fireWithAim(k, 6, false, 105 * 256, 5120);
                        return;
                    }
                }
                // Out of reach, a further one-in-five roll fires aimAndFire() instead.
                if ((canvas.nextRandom(5) == 0) && (!bool)){
                	resetShotTimer();
                    aimAndFire(false, posX, posY, false);
                    return;
                }
            }
            // Units that get this far lose two more counts of the shared timer per call.
            shotTimer--;
        }
        // Every unit that reaches this line, rearmost ones included, decrements the shared
        // shotTimer once.
        shotTimer -= 1;
    }

    /**
     * Returns the aim angle toward the near or far end post, or -1 when the unit is on the wrong
     * side to aim. probeOnly only computes the angle without firing.
     */
    public final int aimAndFire(boolean probeOnly, int x, int y, boolean random) {
    	int dist;
    	int jit;
        int i = 105 * 256;
        int j = 20 * 256;
        // Random shots widen both values. Example: jit 10 with digit1Row 4 gives lift 6820 and
        // range (10 + 12) << 8 plus 26880, which is 32512.
        if (random) {
        	jit = GameEngine.getInstance().nextRandom(45);
            j = 5120 + jit * 170;
            i = jit + SeasonScreen.digit1Row[owner.ownerId][lane] * 3 << 8;
            i += 105 * 256;
        }
        if (owner.isRight) {
            // The right side aims only from y above 165*256, at x 16896 when left of 171*256 and
            // at 70400 otherwise, with up to 10 of random spread toward the outside.
            if (y > 165 * 256) {
                if (x < 171 * 256) {
                    dist = Trig.angleOf(16896 - x, 126 * 256 - y) - canvas.nextRandom(11) & 0xFF;
                }
                else {
                    dist = Trig.angleOf(70400 - x, 126 * 256 - y) + canvas.nextRandom(11) & 0xFF;
                }
                if (!probeOnly) {
                    fireWithAim(dist, 6, false, i, j);
                }
                return dist;
            }
            if (!probeOnly) {
                fireWithAim(Match.facing, 6, false, i, j);
            }
            return -1;
        }
        // The left side mirrors this below y 254*256, aiming at y 293*256.
        if (y < 254 * 256) {
            if (x < 171 * 256) {
                dist = Trig.angleOf(16896 - x, 293 * 256 - y) - canvas.nextRandom(11) & 0xFF;
            }
            else {
                dist = Trig.angleOf(70400 - x, 293 * 256 - y) + canvas.nextRandom(11) & 0xFF;
            }
            if (!probeOnly) {
                fireWithAim(dist, 6, false, i, j);
            }
            return dist;
        }
        if (!probeOnly) {
            fireWithAim(Match.facing, 6, false, i, j);
        }
        return -1;
    }

    /**
     * Only in state 2 does firing put the unit into mode 4 for a 2-tick sequence.
     */
    private void enterAttackMode()
    { if(Match.state!=2)return;
      mode = 4;speedLevel=2;
    }

    private void fireWithAim(int angle, int extra, boolean flag, int range, int lift) {
        enterAttackMode();
        Match.ball.launchFollow(owner.ownerId, angle, this.lane, flag, this.owner.isComputer, range, lift);
        beginWait(10, true);
    }

    /**
     * range is in whole units and shifted by 8. For example, 90 gives 23040.
     */
    private void fireSalvo(int angle, int extra, boolean flag, int range) {
        enterAttackMode();
        Match.ball.launchTo(this.owner.ownerId, angle, this.lane, extra + canvas.nextRandom(2), flag, this.owner.isComputer, range << 8, 10);
        beginWait(10, true);
    }

    /**
     * Passes to owner.targetIndex along owner.passAngle, which findFireTarget() must have set
     * first.
     */
    private void fireAtNeighbour() {
        enterAttackMode();
        int i = owner.targetIndex;
        int j = owner.passAngle;
        int k = 0;
        beginWait(5, true);
        // Launch strength is integerSqrt(targetDistance >> 8) of the receiver.
        if (i != -1) {
            owner.selectSlot(i, true);
            k = Trig.integerSqrt(owner.units[i].targetDistance >> 8);
            Match.ball.launch(owner.ownerId, j, lane, owner.isComputer, -1, k, 7);
        } else {
            // With no receiver, the ball is kicked forward with range 30*256. beginWait(2)
            // replaces the 5-tick wait with 10 - rank.
            int m = 30 * 256;
            Match.ball.launchTo(owner.ownerId, direction, lane, 9 + canvas.nextRandom(2), false, owner.isComputer, m, 5);
            beginWait(2, true);
        }
    }

    /**
     * Returns the squared distance to the owner's selected unit when it is off waitTimer and
     * within 32 of angle a. Otherwise it returns -1, or b * b << 8 when this unit is the one
     * selected.
     */
    private int distanceToUnit(int a, int b) {
        int i = -1;
        // The starting limit for b = 30 is 230400.
        int j = b * b << 8;
        if (owner.selectedIndex == -1)
        {
            return -1;
        }
        int k;
        if ((k = owner.selectedIndex) != lane)
        {
            int m;
            if (owner.units[k].waitTimer == 0)
            {
                int n = owner.units[k].posX - posX;
                int i1 = owner.units[k].posY - posY;
                if (isAngleClear(Trig.angleOf(n, i1) - a, 32))
                {
                    m = Trig.distanceSquared(n, i1);
                    if ((j == -1) || (m < j)) {
                        j = m;
                        i = k;
                    }
                }
            }
            if (i == -1) {
                return -1;
            }
        }
        return j;
    }

    /**
     * Returns the angle to the first opponent, by index rather than distance, that is within 32 of
     * heading and has a squared distance below 57600. It returns -1 if there is none.
     */
    private int findClearAngle(int heading) {
        for (int i = 0; i < 7; i++) {
            int j = opponent.units[i].posX - posX;
            int k = opponent.units[i].posY - posY;
            int m = Trig.distanceSquared(j, k);
            int n = Trig.angleOf(j, k);
            // 60 * 16 * 60 is 57600.
            if ((isAngleClear(n - heading, 32)) && (m < 60 * 16 * 60)) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Returns the angle to the nearest opponent within 32 of heading, using a limit of 600 * 16 *
     * 24 = 230400, or -1.
     */
    private int findNearestAngle(int heading) {
        int i = -1;
        int j = 600 * 16 * 24;
        for (int k = 0; k < 7; k++) {
            int m = opponent.units[k].posX - posX;
            int n = opponent.units[k].posY - posY;
            if (isAngleClear(Trig.angleOf(m, n) - heading, 32)) {
                int i1 = Trig.distanceSquared(m, n);
                if ((j == -1) || (i1 < j)) {
                    j = i1;
                    i = Trig.angleOf(m, n);
                }
            }
        }
        return i;
    }

    /**
     * Keeps the projectile and unit together. Attack modes move the projectile to a cursor spot.
     * State 2 puts the projectile at a cannon offset. Otherwise the unit is moved behind the
     * projectile.
     */
    public final void snapToTarget() {
        Projectile.resetPath();
        if ((this.mode == 12) || (this.mode == 14)) {
            moveCursorDiagonal();
            return;
        }
        if ((this.mode == 11) || (this.mode == 13)) {
            moveCursorSide();
            return;
        }
        // In state 2 the cannon offset is the first entry for tile 2 and the second for every
        // other tile.
        if (Match.state == 2) {
            int i = Trig.toTileIndex(this.direction);
            Projectile.setPosition(CANNON_OFFSETS[(i == 2 ? 0 : 1)][0] + this.posX, CANNON_OFFSETS[(i == 2 ? 0 : 1)][1] + this.posY, 0);
            return;
        }
        if (Match.state != 2) {
            int i = 3;
            int j = 3;
            switch (Trig.toTileIndex(this.direction)) {
                case 7:
                    i = j = 5;
                    break;

                case 2:
                    i = 2;
                }
            // The unit sits opposite its heading (direction + 128), 3 trig-steps away, or 5 for
            // tile 7, with x only 2 steps for tile 2.
            this.posX = (Projectile.posX + i * Trig.sinOf(this.direction + 128 & 0xFF));
            this.posY = (Projectile.posY + j * -Trig.cosOf(this.direction + 128 & 0xFF));
        }
    }

    /**
     * Starts a timed sequence. It resets waitCount and owner.eventTimer and takes speed from
     * accelRamp, so newSpeedLevel must be 7 or less.
     */
    private void setMode(short newMode, short newSpeedLevel) {
        // Player squads count every started action in owner.pendingAction.
        if (!owner.isComputer) {
            owner.pendingAction += 1;
        }
        this.waitCount = 0;
        this.mode = newMode;
        this.owner.eventTimer = -1;
        setSpeedLevel(newSpeedLevel);
        applySpeedMode(1);
    }

    /**
     * Mode 1 lunge: each tick lowers speedLevel and reapplies the ramp. From 7 the speed runs
     * 2048, 1792 and so on down to 256. At 0 the unit stops and enters mode 2 for 10 ticks.
     */
    private void advanceCountdown() {
        this.speedLevel -= 1;
        applySpeedMode(1);
        if (this.speedLevel <= 0) {
            applySpeedMode(0);
            this.mode = 2;
            beginWait(10, false);
            this.speedLevel = 10;
        }
    }
    
    /**
     * One tick of a timed mode. speedLevel is its remaining length, and modes 11 to 14 act when it
     * reaches 6.
     */
    private void advanceSequence() {
        this.speedLevel -= 1;
        // At tick 6, modes 11 and 12 cancel if the projectile is back inside 60..359. Otherwise it
        // is clamped at the edge, and in state 5 the turn passes with Match.startTurn().
        if (((this.mode == 11) || (this.mode == 12)) && (this.speedLevel == 6)) {
            if ((Projectile.posY <= 359 * 256) && (Projectile.posY >= 60 * 256)) {
                this.mode = 0;
                this.speedLevel = 0;
            } else {
                boolean bool = Projectile.checkEdgeReached();
                Projectile.clampAndRoute(bool);
                if (Match.state == 5) {
                    Match.startTurn(this.owner.ownerId, 32, 5, Projectile.posX);
                }
            }
          }

        // Modes 13 and 14 jump from 6 to 3, so they end after 4 ticks. If the projectile is beyond
        // the band, they pass toward x 171*256, at y 126*256 or 293*256 by side.
        if (((this.mode == 13) || (this.mode == 14)) &&
          (this.speedLevel == 6)) {
          this.speedLevel = 3;
          if ((Projectile.posY > 359 * 256) || (Projectile.posY < 60 * 256))
          {
            int i = 126 * 256;
            if (this.owner.isRight) {
              i = 293 * 256;
            }
            boolean bool = Projectile.checkEdgeReached();
            Projectile.clampAndRoute(bool);
            if ((Match.state == 5)) {
              Match.launchPass(this.owner.ownerId, 171 * 256, i, false, 29);
            }
          } else {
            this.mode = 0;
            this.speedLevel = 0;
          }
        }
        // Every timed mode ends in mode 0 when its level runs out. Mode 3 with level 10 lasts 10
        // ticks.
        if (this.speedLevel <= 0) {
            this.mode = 0;
        }
    }

    /**
     * Moves a unit toward the ball, or, for the active unit, to the receiver point.
     */
    private void approachTarget() {
        // Before play is ready, the projectile is first placed at the target spot.
        if (!Match.ready) {
            Projectile.setPosition(Match.targetPos, Match.targetHeight, 0);
        }
        if (this.owner.activeSlot == this.lane) {
            int i = Match.receiverX - this.posX;
            int j = Match.receiverY - this.posY;
            // 6400 is the snap radius: within it the tank lands exactly on the receiver point.
            if (Trig.distanceSquared(i, j) <= 6400) {
                this.posX = Match.receiverX;
                this.posY = Match.receiverY;
                applySpeedMode(0);
            } else {
                setDirection(Trig.angleOf(i, j));
                applySpeedMode(8);
            }
            return;
        }
        // Computer units, and any unit outside state 5, head straight for the nearest history
        // point.
        if ((this.owner.isComputer) || (Match.state != 5)) {
            setDirection(this.nearestAngle);
        } else {
            if (this.owner.holdTicks == 0) {
                if (this.owner.holdTicks != 0) {
                    this.owner.queuedSlot = this.direction;
                    this.owner.holdTicks = 0;
                }
                // With a locked direction, player units turn to the ball only when it is within an
                // angle window: any angle below 25600, 64 below 102400, 32 below 313600, and 21
                // beyond that.
                if (SquadController.lockDirection == -1) {
                    setDirection((int)this.nearestAngle);
                } else {
                    int i = 21;
                    if (this.nearestDistance < 25600) {
                        setDirection((int)this.nearestAngle);
                    } else if (this.nearestDistance < 102400) {
                        i = 64;
                    } else if (this.nearestDistance < 313600) {
                        i = 32;
                    }
                    if (isAngleClear(this.nearestAngle - this.direction, i)) {
                        setDirection((int)this.nearestAngle);
                    }
                }
            }
        }
        // The unit moves only while owner.holdTicks is 0.
        if (this.owner.holdTicks == 0) {
            applySpeedMode(8);
        } else {
            applySpeedMode(0);
        }
    }

    private void resetShotTimer() {
        Tank.shotTimer = 50;
    }

    /**
     * ranks must be 0..4 to index thinkDelays. Higher ranks think more often, with 8 ticks at rank
     * 4 against 24 at rank 0.
     */
    private void resetThinkTimer() {
        Tank.thinkTimer = Tank.thinkDelays[SeasonScreen.ranks[this.owner.ownerId]];
    }

    /**
     * Makes this unit the ball holder: it switches the active squad, picks the dribble heading,
     * moves the ball to the unit, and pins the projectile in front.
     */
    private void commitMove() {
        // While a phase is running in state 5, touching the ball ends the projectile's ride and
        // nothing else happens.
        if ((Match.isPhaseActive()) && (Match.state == 5)) {
            Projectile.finished = true;
            Projectile.endRide();
            return;
        }
        // Reloading units, and squads marked dirty, cannot take the ball.
        if ((reloadTimer > 0) || (owner.dirty)) {
            return;
        }
        int i;
        if (owner.isComputer) {
            if (!owner.isActive) {
                SquadController.secondaryKey = -123456;
                SquadController.primaryKey = -123456;
            }
        }
        // In state 5 an end-zone position starts an attack at once: mode 13 for -2, or mode 11 for
        // 2 when the squad was inactive. Either one ends the projectile's ride.
        if (Match.state == 5) {
            if ((i = getAttackMode((short)0)) == -2) {
                mode = 13;
                speedLevel = 7;
                SquadController.secondaryKey = -123456;
                Projectile.finished = true;
                Projectile.endRide();
            } else if ((i == 2) && (!owner.isActive)) {
                mode = 11;
                speedLevel = 7;
                SquadController.secondaryKey = -123456;
                Projectile.finished = true;
                Projectile.endRide();
            }
        }
        // Newly taking the ball sets both partner squads' unit speeds, clears owner.idleTicks, and
        // refills the shared shotTimer.
        if (!owner.isActive) {
            if (direction == (owner.baseAngle - 128 & 0xFF)) {
                owner.idleTicks = 0;
            }
            Match.sides[0].partner.setUnitSpeed(2);
            Match.sides[1].partner.setUnitSpeed(2);
            owner.idleTicks = 0;
            resetShotTimer();
        }
        // Ownership flips here before the heading choice, so isActive is already true below.
        owner.setActive(true);
        opponent.setActive(false);
        // Before play is ready, the unit faces Match.heading and the projectile is placed at the
        // target spot.
        if (!Match.ready) {
            setDirection(Match.heading);
            Projectile.setPosition(Match.targetPos, Match.targetHeight, 0);
            snapToTarget();
            applySpeedMode(0);
        } else {
            // The direction is re-chosen unless this side already had the ball with this same
            // lane, or it had the ball and the player's direction key is still pending.
            if (
            		(((Match.activeSide != owner.ownerId) || (Match.activeLane != this.lane))
            		&&
            		((Match.activeSide != owner.ownerId) || (SquadController.primaryKey == -123456) || (owner.isComputer)))
            			) {
                if ((!owner.isComputer) && (Match.state == 5) && (SquadController.lockDirection != -1)) {
                    setDirection(SquadController.lockDirection);
                    SquadController.lockDirection = -1;
                } else {
                    setDirection(pickTargetAngle(256, owner.baseAngle));
                }
            }
            if ((Match.state == 5) && (Match.isPhaseActive())) {
                Match.resetPhase();
            }
            // Moves the ball to the unit along its heading, then dribbles at speed mode 5.
            Match.ball.moveTo(owner.ownerId, posX, posY, direction, lane, 0);
            applySpeedMode(5);
        }
        Projectile.setHeadingIndex(direction);
        snapToTarget();
    }

    /**
     * Looks for a teammate to pass to inside the cone that belongs to the heading's tile. It
     * records the result in owner.targetIndex and owner.passAngle, and in
     * Match.receiverX/receiverY. Unless probing, it then passes.
     */
    public final int findFireTarget(boolean probeOnly, boolean onlyIfFound, short heading, int threatAngle) {
        int i = -1;
        int j = 0;
        if (!owner.isActive) {
            owner.targetIndex = -1;
            return -1;
        }
        // The maximum squared pass distance comes from this lane's digit10kRow stat, which must be
        // 0..7.
        int k = rotationTable[SeasonScreen.digit10kRow[owner.ownerId][lane]];
        int m = k;
        // hitBoxes (right side) and hitBoxesAlt (left side) give each tile a cone center and
        // half-width. Their {-1, -1} rows disable tile 0 on the right and tile 4 on the left,
        // because a threshold of -1 is never clear.
        int n = Trig.toTileIndex(heading);
        int i1 =  hitBoxes[n][0];
        int i2 = hitBoxes[n][1];
        if (owner.isRight) {
        }
        else {
            i1 = hitBoxesAlt[n][0];
            i2 = hitBoxesAlt[n][1];
        }
        // Candidates are other lanes that are off waitTimer and whose reversed angleToTarget falls
        // inside the cone.
        for (int i3 = 0; i3 < 7; i3++)
            if ((i3 != lane) && 
            		(owner.units[i3].waitTimer == 0)) {
            	int i4 = owner.units[i3].angleToTarget + 128 & 0xFF;
            	 if (!isAngleClear(i4 - i1, i2)) {
                 }
                 else 
                 {
                 n = 0;
                 // The threat difference is multiplied by 8 before the test, so a threat within
                 // about i2 / 8 of the cone center vetoes all candidates. With i2 = 32, that is 4.
                 if ((threatAngle != -1) && (isAngleClear((threatAngle - i1) << 3, i2))) {
                     n = 1;
                 }
                 // m starts at k, so the nearest candidate below the stat limit wins. Ties keep
                 // the lower lane.
                 if ((n == 0) && (owner.units[i3].targetDistance < m))
                     if ((owner.units[i3].targetDistance < k)) {
                         i = i3;
                         m = owner.units[i3].targetDistance;
                         j = owner.units[i3].angleToTarget - 128 & 0xFF;
                     }
                 }
            }
        // With no candidate, passAngle keeps this tank's own heading. Otherwise it holds the
        // receiver's reverse angle, and Match.receiverX and receiverY hold the receiver's
        // position.
        owner.targetIndex = i;
        if (i == -1) {
            owner.passAngle = this.direction;
        } else {
            Match.receiverX = owner.units[i].posX;
            Match.receiverY = owner.units[i].posY;
            owner.passAngle = j;
        }
        // Probing only records the choice. With onlyIfFound, a miss does nothing. Otherwise
        // fireAtNeighbour() kicks forward when there is no receiver.
        if (probeOnly) {
            return i;
        }
        if ((onlyIfFound) && (i == -1)) {
            return i;
        }
        fireAtNeighbour();
        return i;
    }

    /**
     * Places the projectile one DIR_OFFSETS step ahead by heading tile, on the ground.
     */
    private void moveCursorDiagonal() {
        Projectile.height = 0;
        Projectile.setPosition(DIR_OFFSETS[Trig.toTileIndex(this.direction)][0] + this.posX, DIR_OFFSETS[Trig.toTileIndex(this.direction)][1] + this.posY, 0);
    }

    /**
     * SIDE_OFFSETS has 4 rows, so tile >> 1 maps the 8 tiles onto it.
     */
    private void moveCursorSide() {
        Projectile.setPosition(SIDE_OFFSETS[(Trig.toTileIndex(this.direction) >> 1)][0] + this.posX, SIDE_OFFSETS[(Trig.toTileIndex(this.direction) >> 1)][1] + this.posY, 0);
        Projectile.height = 0;
    }

    /**
     * Draws the shadow and then the body frame, at the unit's position converted to screen space
     * and offset by the viewport.
     */
    public final void draw() {
        int i = (Trig.toPixels(posX) >> 8) - Viewport.viewX;
        int j = (Trig.toPixels(posY) >> 8) - Viewport.viewY;
        int k = Trig.toTileIndex(direction);
        int m = 0;
        // The frame number comes from mode and heading tile k.
        switch (mode) {
            case 2:
                m = 48+(k);
                break;
            case 4:
                m = (k == 2 ? 58 : 56) + 1;
                break;
            // Modes 8, 7 and 6 fall through, adding 2, 1 or 0 before 24 + k * 3. Mode 8 with k = 2
            // gives 32. Drawing also returns these modes to 0.
            case 8:m++;
            case 7:
				m++;
            case 6:
                mode = 0;
				m += 24 + (k) * 3;
                break;
			            case 0:
            case 5:
                // Walking frames are k * 3 plus animFrame >> 1, which is 0..2.
                m = 0 + (animFrame >> 1) + k * 3;
                break;
            case 3:
                m = 48 + (k);
                break;
            case 13:
            case 11:
            	// Modes 11 and 13 use 86 + (k >> 1).
            	m = 96-10 + (k >> 1) ;
                break;
            case 12:
            case 14:
                m = 48+(k);
                break;
			            case 1:
                m = 48+(k);
                break;
            // Modes 9 and 10 use frame 82 for ownerId 0 and 80 otherwise. The position jitters by
            // one pixel each call, and in state 8 the frame flickers too.
            case 9:
            case 10:
                m = owner.ownerId == 0 ? 82 : 80;
                if (Match.state == 8) {
                    m += canvas.nextRandom(2);
                }
                i += canvas.nextRandom(3) - 1;
                j += canvas.nextRandom(3) - 1;
                break;
        }
        // During a cooldown the winning squad bobs down 2 pixels on even ticks.
        if ((Viewport.cooldown > 0) && 
        		(
        				(Viewport.cooldown & 0x1) == 0) && 
        				(Match.winner == owner.ownerId)
        				) {
            j += 2;
        }
        // In state 2 the active selected unit shows its firing frame regardless of mode.
        if ((Match.state == 2) && (owner.selectedIndex == lane) && (owner.isActive)) {
            m = k == 2 ? 58 : 56;
        }
        // The shadow frame 11 is drawn from Match.pitchBank before the body from owner.kitBank,
        // so the body overlaps it.
        canvas.useImageBank(Match.pitchBank);
        canvas.drawFrame(i, j, 11);
        canvas.useImageBank(owner.kitBank);
        canvas.drawFrame(i, j,  m );
    }
    
    /**
     * Squared distance to the projectile, refreshed by findNearestTarget(). decide() compares it
     * against 36864, 12544, 4096 and 2304.
     */
    public int targetDistance;
    public short angleToTarget;
    /**
     * Weighted nearest-history distance and angle; think(), approachTarget() and updateOrders()
     * use them.
     */
    public int nearestDistance= 0;
    public short nearestAngle= 0;
    /**
     * While non-zero, the unit is skipped as a pass receiver by findFireTarget() and
     * distanceToUnit().
     */
    public short waitTimer;
    /**
     * While non-zero in state 5, think() keeps the unit's destination at its current spot.
     */
    public short delay;
    /**
     * Reset to 0 by setMode(). decide() reads it to choose between striking and collecting.
     */
    public short waitCount;
    /**
     * While positive, commitMove() refuses the ball and decide() does not block.
     */
    public int reloadTimer;
    /**
     * Static, so a lunge by any unit overwrites the direction restored for player units in action.
     */
    public static int savedDirection;
    /**
     * Starts at -1 and is set by findNearestTarget(), which must run before think() indexes
     * history with it.
     */
    private short nearestIndex= -1;
    private static int[][] routeTable1;
    private static int[][] routeTable2;
    private static int[][] routeTable3;
    private static int[][] routeTable4;

    static {
        // One (x, y) step per heading tile 0..7, used for knock-aways and the diagonal cursor.
        DIR_OFFSETS = new int[][] {
		{ 0, -3072 }, { 2816, -2304 }, { 3072, 0 }, { 2048, 2304 }, { 0, 2816 }, { -2304, 2304 }, { -3328, 0 }, { -3072, -2048 }
		};
        CANNON_OFFSETS = new int[][] {
		{ -4*256, -11*256 }, { 4*256, -11*256 }
		};
        SIDE_OFFSETS = new int[][] {
		{0*256, -4*256}, {4*256, 0}, {0,   1*256}, {-4*256, 0}
		};
        // Squared pass-distance limits, one per digit10kRow value 0..7.
        rotationTable = new int[] { 80281600, 10045280, 20080480, 30115680, 40150880, 50186080, 60221280, 70256480 };
        Tank.shotTimer = 0;
        Tank.thinkTimer = 0;
        Tank.savedDirection = 0;
        // Rows are per lane and columns are [horizontal, vertical] factors, as in the other offset
        // tables, for states 7 and 8.
        Tank.routeTable1 = new int[][] { { 6, 7 }, { 0, 3 }, { 11, 3 }, { 4, 3 }, { 3, -1 }, { 5, -1 }, { 4, -1 } };
        Tank.routeTable2 = new int[][] { { 6, 7 }, { 0, 3 }, { 11, 3 }, { 4, 3 }, { 3, -1 }, { 5, -1 }, { 4, -1 } };
        Tank.routeTable3 = new int[][] { { -6, 7 }, { -11, 4 }, { 0, 4 }, { -4, 3 }, { -5, -1 }, { -3, -1 }, { -4, -1 } };
        Tank.routeTable4 = new int[][] { { -6, 7 }, { -11, 3 }, { 0, 3 }, { -4, 3 }, { -5, -1 }, { -3, -1 }, { -4, -1 } };
    }
    public static final int[][] DIR_OFFSETS;
    public static final int[][] CANNON_OFFSETS;
    public static final int[][] SIDE_OFFSETS;
    private static final int[] rotationTable;
    private static final int[][] offsetsA;
    private static final int[][] offsetsB;
    private static final int[][] offsetsC;
    private static final int[][] offsetsD;
    private static final int[][] offsetsE;
    private static final int[][] offsetsF;
    private static final int[][] offsetsG;
    private static final int[][] offsetsH;
    private static final short[] thinkDelays;
    private static final int[] idleThresholds;
    public static final short[][] aimTable;
    public static final short[][] aimTableAlt;
    public static final byte[][] orderTable;
    public static final short[][] slotAngles;
    
    static {
        // Per-lane [horizontal, vertical] factors for computeDestination(). Lane 0's zero
        // horizontal factor keeps it on the reference x.
        offsetsA = new int[][] { { 0, 0 }, { 24, 4 }, { -24, 4 }, { -16, 2 }, { 8, 1 }, { -8, 1 }, { 16, 2 } };
        offsetsB = new int[][] {
		{ 0, 8 }, { 20, 4 }, { -20, 4 }, { -12, 2 }, { 4, 1 }, { -4, 1 }, { 12, 2 } 
		};
        offsetsC = new int[][] {
		{ 0, 8 }, { 20, 4 }, { -20, 4 }, { -12, 2 }, { 4, 1 }, { -4, 1 }, { 12, 2 } 
		};
        offsetsD = new int[][] {
		{ 0, 8 }, { 20, 4 }, { -20, 4 }, { -12, 2 }, { 4, 1 }, { -4, 1 }, { 12, 2 } 
		};
        // In offsetsE and offsetsG, lane 6 has {0, 0}, so that lane sits on the reference point
        // itself.
        offsetsE = new int[][] { { 14, 8 }, { 10, 6 }, { 19, 10 }, { 5, 4 }, { 4, 1 }, { 6, 1 }, { 0, 0 } };
        offsetsF = new int[][] { { 14, 16 }, { 10, 6 }, { 19, 10 }, { 5, 4 }, { 4, 1 }, { 6, 1 }, { 14, 8 } };
        offsetsG = new int[][] { { -14, 8 }, { -19, 10 }, { -10, 6 }, { -5, 4 }, { -6, 1 }, { -4, 1 }, { 0, 0 } };
        offsetsH = new int[][] { { -14, 16 }, { -19, 10 }, { -10, 6 }, { -5, 4 }, { -6, 1 }, { -4, 1 }, { -14, 8 } };
        // Rows used here: 0, 1, 5 and 8 for speeds; 2 and 4 for history weighting; and 9 for the
        // lunge radius. Columns are indexed by a lane stat 0..7.
        speedTable = new int[][] {
            { 544, 576, 608, 640, 672, 704, 736, 768 },
            { 416, 448, 480, 512, 544, 576, 608, 640 },
            {  120,  113,  107,  102,  97,  93,  89,  85 },
            { 20736, 23040, 25600, 28160, 30720, 33280, 35840, 35840 },
            {  120,  113,  107,  102,  97,  93,  89,  85 },
            {  544,  576,  608,  640,  672,  704,  736,  768 },
            { 1056, 1088, 1120, 1152,1184,1216,1248,1280 },
            {  800,  832,  864,  896,  928,  960,  992, 1024 },
            {  416,  448,  480,  512,  544,  576,  608,  640 },
            { 65536, 82944, 102400, 112896, 123904, 135424, 147456, 173056 },
            { 147456, 160000, 173056, 186624, 200704, 230400, 262144, 313600 },
            { 173056, 215296, 262144, 313600, 369664, 430336, 473344, 541696 }
        };
        // Speeds for the mode 1 lunge, indexed by speedLevel 0..7.
        accelRamp = new int[] { 0, 256, 768, 1024, 1536, 1792, 2048, 2304 };
        // Eight (shake, energy) pairs per table, read by applyAimBonus().
        bonusA = new int[] { 0, 0, 4, 0, 0, 15 * 256, -4,0, 0, 0, 4, 0, 0, 15 * 256, -4,0 };
        bonusB = new int[] { -4, 0, 4, 0, 4, 15 * 256, -4, 15 * 256, -4,0, 4, 0, 4, 15 * 256, -4, 15 * 256 };
        // thinkDelays and idleThresholds are indexed by rank 0..4.
        thinkDelays = new short[] { 24, 20, 16, 12, 8 };
        idleThresholds = new int[] { 55, 50, 45, 40, 35 };
        // Rows are heading sectors 0..7, columns are direction-key slots, and values are angle +
        // 1. 0 means no turn, and the sign is discarded when used.
        aimTable = new short[][] { { 1, 225, -129, 33 }, { 1, 193, 129, 65 }, { 33, -193, 97, 65 }, { 1, 193, 129, 65 }, { -1, 161, 129, 97 }, { 1, 193, 129, 65 }, { 225, 193, 161, -65 }, { 1, 193, 129, 65 } };
        aimTableAlt = new short[][] { 
        		{ 1, 225,   0,   33}, 
        		{ 1, 225,   0,   33}, 
        		{ 33, -225,   0,  33}, 
        		{ 1, 255,   0,   33}, 
        		{ -1,  0,   0,    0}, 
        		{ 1, 225,   0,   33}, 
        		{ 225, 225,   0, -33}, 
        		{ 1, 225,   0,   33} 
        };
        // pickTargetAngle() reads only column 0 of the row it draws.
        orderTable = new byte[][] {
		{ 0, 1, 2, 3 },
		{ 1, 2, 3, 0 },
		{ 2, 3, 0, 1 },
		{ 3, 0, 1, 2 },
		{ 1, 0, 2, 3 },
		{ 1, 0, 3, 2 },
		{ 0, 1, 3, 2 },
		{ 3, 1, 2, 0 } 
		};
        // Four candidate headings per grid class 0..19, selected through Match.bytes.
        slotAngles = new short[][] { { 128, 128, 128, 96 }, { 128, 128, 96, 160 }, { 128, 128, 128, 128 }, { 128, 128, 128, 160 }, { 128, 128, 96, 96 }, { 128, 128, 160, 160 }, { 128, 96, 96, 96 }, { 128, 160, 160, 160 }, { 0, 0, 32, 32 }, { 0, 0, 0, 32 }, { 0, 0, 0, 0 }, { 0, 0, 0, 224 }, { 0, 0, 224, 224 }, { 0, 0, 32, 224 }, { 0, 32, 32, 32 }, { 0, 224, 224, 224 }, { 0, 32, 224, 224 }, { 0, 32, 32, 224 }, { 128, 96, 160, 160 }, { 128, 96, 96, 160 } };
		
		// Per heading tile, a cone center and half-width for findFireTarget(). {-1, -1} blocks
		// passing for that tile.
		hitBoxes=new int[][]{ { -1, -1 }, { 80, 16 }, { 96, 32 }, { 96, 32 }, { 128, 32 }, { 160, 32 }, { 160, 32 }, { 176, 16 } };
		hitBoxesAlt=new int[][]{ { 0, 32 }, { 32, 32 }, { 32, 32 }, { 48, 16 }, { -1, -1 }, { 208, 16 }, { 224, 32 }, { 224, 32 } };
}
    private static final int[] accelRamp;
    private static final int[] bonusA;
    private static final int[] bonusB;
    private static final int[][] hitBoxes;
    private static final int[][] hitBoxesAlt;
    /**
     * Public and not final, so other classes can replace rows that speeds here depend on.
     */
    public static int[][] speedTable;
}
