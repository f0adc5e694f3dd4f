/**
 * Controls one side's seven Tank units. It turns the player's keys into a lock direction and
 * commands, chooses which unit is selected, and each tick runs decide on the selected unit and
 * think on the rest. The key and lock values are statics shared by every instance, so either
 * side's tick or updateKeys can change or clear them for both. tick counts down its timers, passes
 * keys or computer orders to the selected unit, then may auto-select another unit by scoring
 * distance and heading. writeState and readState save and restore the same fields in the same
 * order, followed by each unit's own state.
 */
public final class SquadController {
    /**
     * setActive resets this controller's slot, hold and cooldown fields; it may be null, and it is
     * not set in this class.
     */
    public SquadController partner;
    public Tank[] units;
    public boolean isComputer;
    public boolean isRight;
    /**
     * Side id, compared with Match.currentSide and used to choose this side's row in
     * SeasonScreen.digit1kRow.
     */
    public int ownerId;
    /**
     * Unit index of the blinking target marker; -1 means no marker.
     */
    public int targetIndex;
    public int anchorId;
    /**
     * Index into units of the selected unit, or -1 when none is selected.
     */
    public int selectedIndex;
    public int passAngle;
    /**
     * Default search heading on a 256-step circle (angles are masked with 0xff): 0 for the right
     * side, 128, half a turn, for the left.
     */
    public int baseAngle;
    /**
     * While above zero, drawSelection draws nothing; tick lowers it by one each tick.
     */
    private int pauseTicks;
    public boolean isActive;
    public int stickyTarget;
    public int goalX;
    public int goalY;
    /**
     * Unit index held after an instant selection, -1 when none; once holdTicks reaches zero,
     * queuedSlot takes that unit's direction.
     */
    public int activeSlot;
    public int queuedSlot;
    public int slotTimer;
    public int holdTicks;
    public int marker;
    public int idleTicks;
    public int pendingAction;
    public int eventTimer;
    public boolean dirty;
    public short nextTurnTick;
    /**
     * Ticks left before auto-selection may switch units; lowered at the start of each tick.
     */
    public int moveCooldown;
    // bank uid of this side's team sheet
    public int kitBank;
    public int gain;
    /**
     * -123456 means no key; each tick that uses a key checks for this value.
     */
    public static int primaryKey = -123456;
    public static int secondaryKey = -123456;
    /**
     * Heading set by the last direction key, on the same 256-step circle, or -1 for none.
     */
    public static int lockDirection = -1;
    public static int lockStrength = 0;
    /**
     * Pressed action codes go into secondaryKey and direction codes into primaryKey; when several
     * codes in a group are pressed at once, the first in array order wins.
     */
    private static int[] actionKeyCodes = { 6, 7, 8, 9 };
    private static int[] directionKeyCodes = { 1, 2, 3, 4 };

    public SquadController(int ownerId, int anchorId, boolean isComputer, boolean isRight, int unused) {
        this.targetIndex = -1;
        this.passAngle = 0;
        this.baseAngle = 0;
        this.nextTurnTick = 0;
        this.moveCooldown = 0;
        this.pauseTicks = 0;
        this.goalX = 0;
        this.isActive = false;
        this.idleTicks = 0;
        this.pendingAction = 0;
        this.eventTimer = -1;
        this.activeSlot = -1;
        this.slotTimer = -1;
        this.queuedSlot = -1;
        this.stickyTarget = -1;
        this.dirty = false;
        this.ownerId = ownerId;
        this.anchorId = anchorId;
        this.isComputer = isComputer;
        this.isRight = isRight;
        // The two sides search in opposite directions, half a turn apart.
        this.baseAngle = (this.isRight) ? 0 : 128;
        this.marker = 0;
        // There are always seven units; the loops below and in other methods count to 7 directly.
        this.units = new Tank[7];

        for (int slotIndex = 0; slotIndex < 7; slotIndex++)
            this.units[slotIndex] = new Tank(this, this.ownerId, slotIndex);

        this.selectedIndex = -1;
        this.resetDefaults();
    }

    private void resetDefaults() {
        // The point each side attacks: left side y 91904 + 7680 = 99584, right side 7680.
        this.goalX = 43776;
        this.goalY = 91904 + 7680;

        if (this.isRight)
            this.goalY = 7680;
    }

    /**
     * This runs only for the player's side. A press of code 6 to 9 goes into secondaryKey, and
     * a press of 1 to 4 goes into primaryKey. Only the first pressed code in each group counts.
     */
    public final void updateKeys() {
        if (!this.isComputer) {
            for (int slotIndex = 0; slotIndex < actionKeyCodes.length; slotIndex++)
                if (MainCanvas.getInstance().isKeyJustPressed(actionKeyCodes[slotIndex])) {
                    // The assignment goes to the shared static, so it is seen by both sides.
                    this.secondaryKey = actionKeyCodes[slotIndex];

                    break;
                }

            for (int slotIndex = 0; slotIndex < directionKeyCodes.length; slotIndex++)
                if (MainCanvas.getInstance().isKeyJustPressed(directionKeyCodes[slotIndex])) {
                    this.primaryKey = directionKeyCodes[slotIndex];
                    break;
                }

            // During a shake or warning the key is stored, but the lock direction is left as it
            // was.
            if (Match.shakeTimer > 0 || Match.warningTimer > 0)
                return;

            int savedMarker = this.marker;

            // marker takes the match time only when primaryKey holds a direction code; the default
            // branch puts back the old value.
            this.marker = Match.elapsed;

            // Codes 1, 2, 3 and 4 map to headings 192, 64, 0 and 128, each with strength 10, and
            // each clears pendingAction.
            switch (this.primaryKey) {
              case 1:
                this.lockDirection = 192;
                this.lockStrength = 10;
                this.pendingAction = 0;
                break;
              case 2:
                this.lockDirection = 64;
                this.lockStrength = 10;
                this.pendingAction = 0;
                break;
              case 3:
                this.lockDirection = 0;
                this.lockStrength = 10;
                this.pendingAction = 0;
                break;
              case 4:
                this.lockDirection = 128;
                this.lockStrength = 10;
                this.pendingAction = 0;
                break;
              default:
                this.marker = savedMarker;
            }
        }
    }

    /**
     * Selects unit slotIndex, or with -1 clears the selection and deactivates the side. An instant
     * selection makes the unit the activeSlot, held for 20 ticks of holdTicks and moveCooldown;
     * any other selection drops a held slot.
     */
    public final void selectSlot(int slotIndex, boolean instant) {
        this.selectedIndex = slotIndex;

        if (slotIndex == -1) {
            this.setActive(false);
            this.moveCooldown = 0;
            this.queuedSlot = (this.activeSlot = -1);
            this.slotTimer = 0;
            this.holdTicks = 0;
        } else {
            this.units[slotIndex].mode = 0;
            this.moveCooldown = 4;

            // The computer gets 4 + 16 - 4 * ranks[1] ticks. For example, ranks[1] = 2 gives 4 +
            // 8 = 12.
            if (this.isComputer)
                this.moveCooldown += 16 - (SeasonScreen.ranks[1] << 2);
        }

        if (instant) {
            this.activeSlot = slotIndex;
            this.moveCooldown = this.holdTicks = 20;
            this.queuedSlot = -1;
        } else {
            this.activeSlot = (this.queuedSlot = -1);
            this.slotTimer = (this.holdTicks = 0);
        }
    }

    /**
     * Sets isActive and clears the partner's slot, hold and cooldown fields. If a slot is held,
     * that unit is first turned to queuedSlot, so on release it gets back the direction stored
     * when the hold ended.
     */
    public final void setActive(boolean flag) {
        this.isActive = flag;

        if (this.partner != null) {
            this.partner.queuedSlot = (this.partner.activeSlot = -1);
            this.partner.holdTicks = (this.partner.moveCooldown = 0);
            this.partner.slotTimer = (this.partner.holdTicks = 0);
        }

        this.holdTicks = 0;

        if (this.activeSlot != -1) {
            // queuedSlot is still -1 here if the hold had not yet run out.
            this.units[this.activeSlot].setDirection(this.queuedSlot);
            this.queuedSlot = (this.activeSlot = -1);
            this.slotTimer = (this.holdTicks = 0);
        }
    }

    public final void updateUnits() {
        for (int slotIndex = 0; slotIndex < 7; slotIndex++)
            this.units[slotIndex].update();
    }

    public final void refreshUnits() {
        for (int slotIndex = 0; slotIndex < 7; slotIndex++)
            this.units[slotIndex].findNearestTarget();
    }

    /**
     * Returns the mode-1 unit with the smallest nearestDistance whose nearestAngle lies within 32
     * steps of the search heading, or -1. It searches only in state 5 with no held slot, and only
     * when secondaryKey is 6 or 7, or 8 or 9 while the side is inactive.
     */
    public final int findNearestUnit() {
        int foundIndex = -1;

        if (Match.state == 5 && (secondaryKey == 6 || secondaryKey == 7 || !this.isActive && (secondaryKey == 8 || secondaryKey == 9)) && this.activeSlot == -1) {
            // A lock direction steers the search when one is set; otherwise the side's baseAngle
            // does.
            int searchAngle = (this.lockDirection == -1) ? this.baseAngle : this.lockDirection;
            // A table entry sets the largest accepted distance. Because the test is <=, a tie goes
            // to the later unit.
            int bestDistance = Tank.speedTable[9][7];

            for (int slotIndex = 0; slotIndex < 7; slotIndex++) {
                int difference;

                // Select closest and within search angle
                if (this.units[slotIndex].mode == 1 && this.units[slotIndex].nearestDistance <= bestDistance && (((difference = (this.units[slotIndex].nearestAngle - searchAngle & 0xff)) >= 224) || difference <= 32)) {
                    bestDistance = this.units[slotIndex].nearestDistance;
                    foundIndex = slotIndex;
                }
            }
        }

        return foundIndex;
    }

    /**
     * Runs one tick for this side in a fixed order: timers, key clearing, player commands or
     * computer orders, auto-selection, then decide or think on every unit.
     */
    public final void tick() {
        boolean mayAutoSelect = true;

        if (this.moveCooldown > 0)
            this.moveCooldown--;

        // Match.pending clears both shared keys only once, on the tick of whichever side runs
        // first.
        if (Match.pending) {
            Match.pending = false;
            this.primaryKey = -123456;
            this.secondaryKey = -123456;
        }

        // Keys are dropped on every tick until the match is ready or time is up.
        if (!Match.ready && !Match.timeUp) {
            this.secondaryKey = (this.primaryKey = -123456);
        }

        if (this.isActive && !Match.active)
            this.idleTicks++;

        if (this.pauseTicks > 0)
            this.pauseTicks--;

        if (this.holdTicks > 0) {
            this.holdTicks--;

            // When the hold ends, the held unit's direction goes into queuedSlot for setActive to
            // apply later.
            if (this.holdTicks == 0)
                this.queuedSlot = this.units[this.activeSlot].direction;
        }

        if (!this.isComputer) {
            // An active player side looks for a fire target with its selected unit while in state
            // 5 and while that unit's mode is below 11; in any other case the target marker is
            // cleared.
            if (this.isActive && Match.state == 5 && this.units[this.selectedIndex].mode < 11)
                this.units[this.selectedIndex].findFireTarget(true, false, this.units[this.selectedIndex].direction, -1);
            else
                this.targetIndex = -1;

            if (this.primaryKey != -123456 || this.secondaryKey != -123456) {
                if (this.selectedIndex != -1 && Match.shakeTimer <= 0 && Match.warningTimer <= 0) {
                    this.units[this.selectedIndex].tryCommand(this.primaryKey, this.secondaryKey);
                }

                // During a shake or warning the direction key goes to Tank.applyAimBonus instead,
                // and is cleared so that it counts once.
                if (this.primaryKey != -123456 && (Match.shakeTimer > 0 || Match.warningTimer > 0)) {
                    Tank.applyAimBonus(primaryKey);
                    this.primaryKey = -123456;
                }
            }
        }

        // With a unit selected, the computer side gives orders when the match is idle or when that
        // unit's mode is below 11.
        if ((Match.isIdle() || this.selectedIndex == -1 || (this.selectedIndex != -1 && this.units[this.selectedIndex].mode < 11)) && this.isComputer && this.selectedIndex != -1) {
            this.units[this.selectedIndex].updateOrders();
        }

        // State 8 clears the selection and turns off auto-selection for this tick.
        if (Match.state == 8) {
            mayAutoSelect = false;
            this.selectedIndex = -1;
        }

        short mode;

        // Auto-selection is blocked while the selected unit's mode is 1 or at least 11, while
        // cooldown remains, or outside state 5.
        if (this.selectedIndex != -1 && ((mode = this.units[this.selectedIndex].mode) != 0 && mode >= 11 || this.moveCooldown != 0 || mode == 1 || Match.state != 5))
            mayAutoSelect = false;

        // Outside state 5, the side whose turn it is selects the slot given by Match.pendingMode.
        if (mayAutoSelect && Match.state != 5 && Match.currentSide == this.ownerId)
            this.selectSlot(Match.pendingMode, false);

        if (mayAutoSelect && !this.isActive && this.holdTicks == 0) {
            // When the match is not idle, the selection is dropped instead of being moved to
            // another unit.
            if (!Match.isIdle()) {
                this.selectedIndex = -1;
            } else if (Match.ready || (Match.timeUp && Match.currentSide == this.ownerId)) {
                int bestMode = 0;
                int bestDistance = -1;
                int slotIndex;

                // A hit from findNearestUnit is taken directly; otherwise each unit is scored
                // below, and lower scores are better.
                if ((slotIndex = this.findNearestUnit()) == -1) {
                    for (int i = 0; i < 7; i++) {
                        // A unit with mode 11 or above is taken at once; it replaces any earlier
                        // best and ends the scan.
                        if (this.units[i].mode >= 11) {
                            slotIndex = i;
                            break;
                        }

                        if (this.units[i].mode == 0 && this.units[i].waitTimer == 0) {
                            int currentDistance = this.units[i].targetDistance;
                            int bestTime;

                            // A unit within 6400 of its target scores 1, ahead of nearly any
                            // distance score.
                            if (currentDistance < 6400)
                                bestTime = 1;
                            else {
                                bestTime = this.units[i].nearestDistance;

                                if (i == this.selectedIndex) {
                                    // The unit already selected gets a 5-point bonus, floored at
                                    // 0.
                                    bestTime -= 5;

                                    if (bestTime < 0)
                                        bestTime = 0;
                                }
                            }

                            if (this.lockDirection != -1 && !this.isComputer) {
                                int heading;

                                // Within 32 steps of the lock the score is halved twice, and
                                // within 64 steps it is halved once. For example, a score of 100
                                // becomes 25 at 20 steps off and 50 at 50 steps off.
                                if ((heading = this.units[i].nearestAngle - this.lockDirection + 256 & 0xFF) >= 224 || heading <= 32)
                                    bestTime /= 2;

                                if (heading >= 192 || heading <= 64)
                                    bestTime /= 2;
                            }

                            int offset = 0;

                            // Check current projectile heading
                            if (Projectile.heading > 64 && Projectile.heading < 192) {
                                if (this.baseAngle == 0)
                                    offset = 128;
                            } else if (this.baseAngle == 128) {
                                offset = 128;
                            }

                            int doDifference;

                            // The same two halvings apply against the projectile heading after the
                            // offset.
                            if ((doDifference = this.units[i].nearestAngle - Projectile.heading + 256 - offset & 0xFF) >= 224 ||
                            doDifference <= 32)
                                bestTime /= 2;

                            if (doDifference >= 192 || doDifference <= 64)
                                bestTime /= 2;

                            // A later unit must beat the best by more than 10 percent to replace
                            // it. For example, a best of 50 needs a score below 45.
                            if (bestDistance == -1 || bestTime < bestDistance * 9 / 10) {
                                slotIndex = i;
                                bestDistance = bestTime;
                            }
                        }
                    }
                }

                if (slotIndex != this.selectedIndex && slotIndex != -1) {
                    // The new unit is stopped before it becomes the selection.
                    this.units[slotIndex].stop();

                    int currentIndex = this.selectedIndex;

                    this.selectSlot(slotIndex, false);

                    // A computer switch hides the marker for one tick.
                    if (currentIndex != -1 && (this.isComputer)) {
                        if (this.isComputer)
                            this.pauseTicks = 1;
                        else
                            this.units[currentIndex].beginWait(10, false);
                    }

                    // With a lock, the player's side turns the new unit to the lock direction. It
                    // also snaps to the target while active.
                    if (this.lockDirection != -1 && !this.isComputer) {
                        this.units[slotIndex].setDirection(this.lockDirection);

                        if (this.isActive)
                            this.units[slotIndex].snapToTarget();
                    }
                }
            }
        }

        for (int i = 0; i < 7; i++) {
            // A unit whose lane matches the held activeSlot hides the marker for this tick's
            // drawSelection.
            if (this.activeSlot != -1 && this.activeSlot == this.units[i].lane)
                this.pauseTicks = 1;

            if (i == this.selectedIndex) {
                // The selected unit runs decide only when the match is not finishing or busy and
                // not in state 8, and in phase one only on its own side's turn; in every other
                // case it runs think.
                if (!Match.finishing && !Match.busy && Match.state != 8 && (!Match.isPhaseOne() || this.ownerId == Match.currentSide))
                    this.units[i].decide();
                else
                    this.units[i].think();
            } else {
                this.units[i].think();
            }
        }
    }

    public final void drawSelection() {
        if (this.pauseTicks > 0 || Match.active)
            return;

        this.drawUnitMarker(this.selectedIndex, true);

        // The target marker blinks every other tick and is shown only for the player's side.
        if ((Match.tickCount & 1) == 0 && !this.isComputer && Match.state != 2)
            this.drawUnitMarker(this.targetIndex, false);
    }

    private void drawUnitMarker(int unitIndex, boolean isInactive) {
        if (unitIndex == -1)
            return;

        Tank unit = this.units[unitIndex];
        // Positions go through toPixels and a shift right by 8, minus the view origin, and
        // toPixels(-2) and toPixels(-20) move the label up and to the left of the unit.
        int screenX = (Trig.toPixels(unit.posX) >> 8) - Viewport.viewX + Trig.toPixels(-2);
        int screenY = (Trig.toPixels(unit.posY) >> 8) - Viewport.viewY + Trig.toPixels(-20);
        GameEngine engine = MainCanvas.getInstance();

        engine.setImageBank(Trig.scoreFont);
        // The label is text id 75 plus the unit's lane, raised by half of how far the font height
        // exceeds 6.
        engine.drawStringAt(screenX, screenY - ((engine.fontHeight - 6) >> 1), MainCanvas.getInstance().getText(75 + unit.lane));
    }

    public final void setReserveState() {
        this.units[4].mode = (this.units[5].mode = (this.units[6].mode = 9));
    }

    /**
     * Units 4, 5 and 6 get every timer set to 5 and mode 10; the loop covers 4 and 5, and unit 6
     * is set after it.
     */
    public final void resetReserve() {
        for (int i = 4; i < 6; i++) {
            // The chain assigns 5 to delay, speedLevel and reloadTimer, and the cast stores it in
            // the short waitTimer.
            this.units[i].waitTimer = (short) (this.units[i].reloadTimer = (this.units[i].speedLevel = (this.units[i].delay = 5)));
            this.units[i].mode = 10;
        }

        this.units[6].waitTimer = (short) (this.units[6].reloadTimer = (this.units[6].speedLevel = (this.units[6].delay = 5)));
        this.units[6].mode = 10;
    }

    /**
     * Clears waits and sets reload to 10 on all units, then calls setActive(false), which also
     * resets the partner.
     */
    public final void resetState() {
        for (int i = 0; i < 7; i++) {
            this.units[i].waitTimer = 0;
            this.units[i].reloadTimer = 10;
        }

        this.dirty = false;
        this.setActive(false);
        this.idleTicks = 0;
        this.targetIndex = -1;
        this.pendingAction = 0;
        this.nextTurnTick = 0;
    }

    public final void setUnitSpeed(int speed) {
        for (int i = 0; i < 7; i++)
            this.units[i].reloadTimer = speed;
    }

    /**
     * Adds entries 1 to 3 of this side's row and leaves out entry 0. For example, a row of {x, 2,
     * 3, 4} gives 9.
     */
    public final int sumWeights() {
        byte multiplier[] = SeasonScreen.digit1kRow[this.ownerId];
        int total = multiplier[3] + multiplier[1];

        total += multiplier[2];
        return total;
    }

    /**
     * Fields are written in a fixed order that readState must match exactly. The shared static
     * lockDirection and lockStrength are saved by each side, so the side read last sets them.
     */
    public final void writeState() {
        GameEngine go = MainCanvas.getInstance();

        go.writeInt(this.selectedIndex);
        go.writeInt(this.targetIndex);
        go.writeInt(this.passAngle);
        go.writeInt(this.moveCooldown);
        go.writeInt(this.pauseTicks);
        go.writeBoolean(this.isActive);
        go.writeInt(this.idleTicks);
        go.writeInt(this.eventTimer);
        go.writeInt(this.lockDirection);
        go.writeInt(this.holdTicks);
        go.writeInt(this.activeSlot);
        go.writeInt(this.slotTimer);
        go.writeInt(this.queuedSlot);
        go.writeInt(this.pendingAction);
        go.writeBoolean(this.dirty);
        go.writeShort(this.nextTurnTick);
        go.writeInt(this.lockStrength);

        for (int i = 0; i < 7; i++)
            this.units[i].writeState();
    }

    /**
     * Reads in the same order as writeState; any change to one needs the same change in the other.
     */
    public final void readState() {
        GameEngine go = MainCanvas.getInstance();

        this.selectedIndex = go.readInt();
        this.targetIndex = go.readInt();
        this.passAngle = go.readInt();
        this.moveCooldown = go.readInt();
        this.pauseTicks = go.readInt();
        this.isActive = go.readBoolean();
        this.idleTicks = go.readInt();
        this.eventTimer = go.readInt();
        this.lockDirection = go.readInt();
        this.holdTicks = go.readInt();
        this.activeSlot = go.readInt();
        this.slotTimer = go.readInt();
        this.queuedSlot = go.readInt();
        this.pendingAction = go.readInt();
        this.dirty = go.readBoolean();
        this.nextTurnTick = go.readShort();
        this.lockStrength = go.readInt();

        for (int i = 0; i < 7; i++)
            this.units[i].readState();
    }
}
