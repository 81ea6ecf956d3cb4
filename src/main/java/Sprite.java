/*
 * Holds one actor's position, motion, animation and item data, and draws it from static tables
 * shared by every instance and indexed by sequenceSet. updateState is the per-tick driver. It
 * moves the sprite according to the mode in state[0], calls advanceFrame to step the animation,
 * moves the overlay, and counts down the encounter cooldown. setPositionAndFrame and advanceFrame
 * load the frame fields from animStarts, tileIndices, frameDurations and frameOffsets. paintSprite
 * and paintParts turn the current frame into parts via partStarts and partData, and paintCell
 * draws each part from cellRects. Nothing is drawn until setImage sets renderMode to 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements UiLayout {

    /**
     * Base values that computeStatModifiers scales by percentage bonuses; bit 2 of entry 27 can
     * also be set there.
     */
    int[] stats;
    /**
     * Bit 1 mirrors the sprite horizontally and bit 2 vertically. Both part offsets and each
     * part's own flip bits are changed to match.
     */
    public int flipFlags;
    /**
     * Position within the current animation's frame range, counted from
     * animStarts[sequenceSet][animIndex].
     */
    int animStep;
    /**
     * Frame number used to index partStarts when drawing and in intersectsBox.
     */
    int currentFrame;
    /**
     * Ticks left before advanceFrame moves to the next step.
     */
    int frameTimer;
    /**
     * Patrol timer for mode 3: positive values walk, values from 0 down to -9 stand, and -10
     * restarts walking for 30 to 60 ticks.
     */
    int idleTimer;
    /**
     * Current animation; in patrol mode 3 the values 4 to 7 also select the walking direction.
     */
    int animIndex;
    /**
     * Last walking animation applied by moveInDirection, so frames are only reloaded when the
     * direction or speed class changes.
     */
    int lastAnimIndex;
    /**
     * Per-frame drawing offsets loaded from frameOffsets together with each frame.
     */
    byte offsetX;
    byte offsetY;
    short[] scratchShorts;
    /**
     * Centre point around which mode 4 picks its random wander targets.
     */
    public short homeX;
    public short homeY;
    public short posX;
    public short posY;
    public short velX;
    public short velY;
    public short accelX;
    public short accelY;
    Image image;
    /**
     * Destination used by clampToTarget and by modes 1, 2, 4 and 5 to stop exactly on a point.
     */
    int targetX;
    int targetY;
    /**
     * Animation tables, each indexed first by sequenceSet. animStarts gives the first entry of
     * each animation, and the next animation's start ends the range.
     */
    static byte[][] tileIndices;
    static short[][] animStarts;
    static byte[][] frameDurations;
    static byte[][] frameOffsets;
    /**
     * Four unsigned shorts per cell, read as y, x, width and height of the source rectangle in
     * image.
     */
    static short[][] cellRects;
    /**
     * partData holds (cell, y, x, flags) quadruples, and partStarts[frame] to partStarts[frame +
     * 1] bounds a frame's quadruples.
     */
    static short[][] partData;
    static short[][] partStarts;
    Sprite owner;
    /**
     * Image size cached so cell rectangles can be trimmed to the image before drawing.
     */
    int imgHeight;
    int imgWidth;
    /**
     * Entries 26 to 43 act as switches that pull values from bonusTable. Entries 2 to 25 are
     * rebuilt on every computeStatModifiers call.
     */
    int[] statBonuses;
    /**
     * Item list head; getItemCount does not count the head itself.
     */
    PooledNode nodes;
    /**
     * Patrol limits for mode 3. boundsMin limits upward and leftward walking, boundsMax limits
     * downward and rightward, and both apply to both axes.
     */
    short boundsMin;
    short boundsMax;
    /**
     * Set while the next patrol step would overlap actors[0]. While it is set, the patrol timers
     * stop and the sprite stays put until the overlap clears.
     */
    boolean blocked;
    /**
     * Flat (value, weight) pairs, of which the first encounterCount are valid.
     */
    int[] encounters;
    boolean loop = true;
    /**
     * Set when a non-looping animation passes its last frame. It stops advanceFrame until
     * setPositionAndFrame clears it.
     */
    boolean animFinished = false;
    /**
     * Bit 1 hides the sprite in paintSprite.
     */
    public int flags = 0;
    /**
     * 0 draws nothing; 1 draws cells from image.
     */
    byte renderMode = 0;
    boolean needsRefresh = false;
    Sprite overlay = null;
    int encounterCount = 0;
    /**
     * Path as x, y pairs: 64 shorts hold up to 32 points, of which pathLength are used.
     */
    short[] pathPoints;
    int pathLength;
    int pathIndex;
    boolean pathDone;
    /**
     * state[0] is the movement mode and state[1] is 1 while encounters are allowed. state[5] of 10
     * or more selects the alternate walk animations and skips wall checks. state[6] == 1 enables
     * the cooldown in state[9], which is reloaded from state[8]. state[10] counts the overlay's
     * remaining ticks.
     */
    short[] state;
    /**
     * Collision box as x and y offsets from posX/posY, followed by width and height.
     */
    short[] hitBox;
    /**
     * Reused by intersectsBox to hold the frame's bounding box, avoiding an allocation on each
     * call.
     */
    short[] scratchBox;
    int kind;
    int sequenceSet;

    public Sprite() {
        this.needsRefresh = false;
        this.pathPoints = new short[64];
        pathLength = 0;
        pathIndex = 0;
        pathDone = false;
        this.state = new short[14];
        // Mode 0 integrates velocity, and state[1] = 1 lets the sprite trigger encounters from the
        // start.
        this.state[0] = 0;
        this.state[1] = 1;
        this.encounterCount = 0;
        this.hitBox = new short[4];
        this.scratchBox = new short[4];
    }

    public Sprite(int kind, int sequenceSet, int animation) {
        this();
        this.kind = kind;
        this.sequenceSet = sequenceSet;
        // A negative animation leaves the frame fields at their zero defaults.
        if (animation >= 0) {
            setAnimation(animation);
        }
    }

    public Sprite(int kind, int sequenceSet, int animation, Image image, boolean loop) {
        this(kind, sequenceSet, animation);
        this.loop = loop;
        // setImage reads the image size, so image must be non-null here.
        setImage(image);
    }

    /**
     * Moves dist pixels in dir, where 0 is up, 1 right, 2 down and 3 left. When walls cut the move
     * short and allowTurn is set, the loop runs once more with the remaining distance in the
     * direction from chooseTurnDirection. Example: dist 4 with a wall 1 pixel away moves 1, then
     * tries 3 pixels in the new direction with allowTurn cleared, so the second pass returns.
     */
    private void moveInDirection(int dir, int dist, boolean allowTurn) {
        while (true) {
            short startX = this.posX;
            short startY = this.posY;
            int steps;
            int ny;
            int nx;
            switch (dir) {
                // nx, ny is the point just past the leading edge. steps is the number of 16-pixel
                // spans along that edge; the probe loop below runs steps + 1 times so both corners
                // are covered.
                case 0:
                    steps = GameCanvas.ceilDiv(this.hitBox[2], 16);
                    nx = this.posX + this.hitBox[0];
                    ny = this.posY + this.hitBox[1] - dist;
                    break;
                case 1:
                    steps = GameCanvas.ceilDiv(this.hitBox[3], 16);
                    nx = this.posX + this.hitBox[0] + dist + this.hitBox[2];
                    ny = this.posY + this.hitBox[1];
                    break;
                case 2:
                    steps = GameCanvas.ceilDiv(this.hitBox[2], 16);
                    nx = this.posX + this.hitBox[0];
                    ny = this.posY + this.hitBox[1] + dist + this.hitBox[3];
                    break;
                case 3:
                    steps = GameCanvas.ceilDiv(this.hitBox[3], 16);
                    nx = (this.posX + this.hitBox[0]) - dist;
                    ny = this.posY + this.hitBox[1];
                    break;
                default:
                    nx = -1;
                    ny = -1;
                    steps = 0;
                    break;
            }
            // If the point past the edge is off the map, the sprite neither moves nor changes
            // animation.
            if (GameCanvas.isOffMap(nx, ny)) {
                return;
            }
            int hitDist = Integer.MAX_VALUE;
            int stopType;
            int sy;
            int sx;
            int moved;
            // Sprites with state[5] of 10 or more skip all wall checks and move the full distance.
            if (this.state[5] < 10) {
                hitDist = GameCanvas.measureGap(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], dir, dist);
                // A non-negative gap means stopType 2, so the sprite moves hitDist instead of
                // dist. moved stays equal to dist, so no turn follows.
                if (hitDist >= 0) {
                    stopType = 2;
                    sx = startX;
                    sy = startY;
                    moved = dist;
                } else {
                    stopType = 0;
                    sx = startX;
                    sy = startY;
                    moved = dist;
                    // Probe along the leading edge in 16-pixel steps
                    for (int step = 0; step <= steps; step++) {
                        switch (dir) {
                            case 0: {
                                // Example: a 20-pixel-wide box has steps 2, so probes run at 0, 16
                                // and min(32, 20) = 20 along the edge.
                                int probe = GameCanvas.findWallStop(this.posX + Math.min(step * 16, this.hitBox[2]) + this.hitBox[0], this.posY + this.hitBox[1], dir, dist);
                                // Only probes below 4 count, and the smallest one wins. sx/sy are
                                // recomputed on each pass, so they end up using the shortest stop
                                // found.
                                if (probe < 4 && probe < moved) {
                                    stopType = 1;
                                    moved = probe;
                                }
                                sy = this.posY - moved;
                                break;
                            }
                            case 1: {
                                int probe = GameCanvas.findWallStop(this.posX + this.hitBox[0] + this.hitBox[2], this.posY + Math.min(step * 16, this.hitBox[3]) + this.hitBox[1], dir, dist);
                                if (probe < 4 && probe < moved) {
                                    stopType = 1;
                                    moved = probe;
                                }
                                sx = this.posX + moved;
                                break;
                            }
                            case 2: {
                                int probe = GameCanvas.findWallStop(this.posX + Math.min(step * 16, this.hitBox[2]) + this.hitBox[0], this.posY + this.hitBox[1] + this.hitBox[3], dir, dist);
                                if (probe < 4 && probe < moved) {
                                    stopType = 1;
                                    moved = probe;
                                }
                                sy = this.posY + moved;
                                break;
                            }
                            case 3: {
                                int probe = GameCanvas.findWallStop(this.posX + this.hitBox[0], this.posY + Math.min(step * 16, this.hitBox[3]) + this.hitBox[1], dir, dist);
                                if (probe < 4 && probe < moved) {
                                    stopType = 1;
                                    moved = probe;
                                }
                                sx = this.posX - moved;
                                break;
                            }
                        }
                    }
                }
            } else {
                switch (dir) {
                    case 0:
                        sx = startX;
                        sy = this.posY - dist;
                        stopType = 0;
                        moved = dist;
                        break;
                    case 1:
                        sx = this.posX + dist;
                        sy = startY;
                        stopType = 0;
                        moved = dist;
                        break;
                    case 2:
                        sx = startX;
                        sy = this.posY + dist;
                        stopType = 0;
                        moved = dist;
                        break;
                    case 3:
                        sx = this.posX - dist;
                        sy = startY;
                        stopType = 0;
                        moved = dist;
                        break;
                    default:
                        sx = startX;
                        sy = startY;
                        stopType = 0;
                        moved = dist;
                        break;
                }
            }
            // Types 0 and 1 take the probed position; type 2 moves by the measured gap along dir.
            switch (stopType) {
                case 0:
                case 1:
                    this.posX = (short) sx;
                    this.posY = (short) sy;
                    break;
                case 2:
                    switch (dir) {
                        case 0:
                            this.posY = (short) (this.posY - hitDist);
                            break;
                        case 1:
                            this.posX = (short) (this.posX + hitDist);
                            break;
                        case 2:
                            this.posY = (short) (this.posY + hitDist);
                            break;
                        case 3:
                            this.posX = (short) (this.posX - hitDist);
                            break;
                    }
                    break;
            }
            int animBase;
            // Walk animations 4 to 7 follow dir, and state[5] of 10 or more shifts them to 8 to
            // 11.
            switch (dir) {
                case 0:
                    animBase = 4;
                    break;
                case 1:
                    animBase = 5;
                    break;
                case 2:
                    animBase = 6;
                    break;
                case 3:
                    animBase = 7;
                    break;
                default:
                    animBase = 0;
                    break;
            }
            if (this.state[5] >= 10) {
                animBase += 4;
            }
            if (animBase != this.lastAnimIndex) {
                // applyFrame keeps animStep, so changing direction continues the step cycle
                // instead of restarting it; setPositionAndFrame wraps the step to the new
                // animation's length.
                applyFrame(animBase, this.animStep);
                this.lastAnimIndex = animBase;
            }
            // The turn happens at most once per call because allowTurn is cleared before looping.
            if (moved != dist && allowTurn) {
                dist -= moved;
                dir = GameCanvas.chooseTurnDirection(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], dir);
                allowTurn = false;
            } else {
                return;
            }
        }
    }

    private void applyFrame(int anim, int frame) {
        setPositionAndFrame(anim, frame, this.posX, this.posY);
    }

    /**
     * Moves the sprite and loads the frame fields for step frame of animation anim. An empty
     * animation (count 0) only updates the position. Example: starts 10 and 14 give count 4, so
     * frame 6 becomes sub 2 and entry 12 is loaded.
     */
    private void setPositionAndFrame(int anim, int frame, int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
        if (this.sequenceSet != -1) {
            short start = animStarts[this.sequenceSet][anim];
            int count = animStarts[this.sequenceSet][anim + 1] - start;
            if (count != 0) {
                int sub = frame % count;
                this.currentFrame = tileIndices[this.sequenceSet][start + sub] & 255;
                this.frameTimer = frameDurations[this.sequenceSet][start + sub] & 255;
                // frameOffsets stores two bytes per entry, x then y, hence the doubled index.
                this.offsetX = frameOffsets[this.sequenceSet][(start + sub) << 1];
                this.offsetY = frameOffsets[this.sequenceSet][((start + sub) << 1) + 1];
                this.animStep = sub;
                this.animIndex = anim;
                this.animFinished = false;
            }
        }
    }

    /**
     * Adds the velocity on each axis but never passes the target. The sign of the velocity picks
     * min or max. Example: posX 10, velX 4 and targetX 12 give 12, not 14.
     */
    private void clampToTarget() {
        if (this.velX >= 0) {
            this.posX = (short) Math.min(this.targetX, this.posX + this.velX);
        } else {
            this.posX = (short) Math.max(this.targetX, this.posX + this.velX);
        }
        if (this.velY >= 0) {
            this.posY = (short) Math.min(this.targetY, this.posY + this.velY);
        } else {
            this.posY = (short) Math.max(this.targetY, this.posY + this.velY);
        }
    }

    /**
     * Returns -1 without an image in renderMode 1; otherwise returns the cell's unsigned width
     * from cellRects. getCellHeight does the same with the height column.
     */
    public final int getCellWidth(int cell) {
        Image img = renderMode != 0 ? image : null;
        return (img == null) ? -1 : (cellRects[sequenceSet][(cell << 2) + 2] & 0xFFFF);
    }

    public final int getCellHeight(int cell) {
        Image img = renderMode != 0 ? image : null;
        return (img == null) ? -1 : (cellRects[sequenceSet][(cell << 2) + 3] & 0xFFFF);
    }

    /**
     * Drops the state, encounter, bonus and overlay references, returns the item list through
     * release before clearing it, and then asks the VM to collect garbage.
     */
    final void releaseResources() {
        this.encounters = null;
        this.overlay = null;
        this.state = null;
        this.statBonuses = null;
        if (this.nodes != null) {
            this.nodes.release();
            this.nodes = null;
        }
        this.image = null;

        System.gc();
    }

    /**
     * Walks the chain of links in column 9 of itemTable until an index is found in nodes. A
     * negative link ends the chain with false.
     */
    final boolean hasItemOrBetter(int index) {
        // nodes must be set. Example: if index 3 is missing and itemTable[3][9] is 7, the chain
        // continues at 7 and returns true if 7 is present.
        if (this.nodes.findByKey(index) == null) {
            do {
                if (GameCanvas.itemTable[index][9] >= 0) {
                    index = GameCanvas.itemTable[index][9];
                } else {
                    return false;
                }
            } while (this.nodes.findByKey(index) == null);
        }
        return true;
    }

    final void addItem(int item, int count) {
        // Passes the item and count to PooledNode.update on the list head.
        PooledNode.update(this.nodes, item, 6, count);
    }

    /**
     * Draws one cell at x, y plus the current frame offset, using the given drawRegion transform.
     * renderMode 0 draws nothing.
     */
    final void paintCell(Graphics g, int cellIdx, int x, int y, int transform) {
        int cellX, cellY, cellW, cellH;
        int dx, dy;
        Image image;
        switch (renderMode) {
            case 0:

                break;
            case 1:
                image = this.image;
                cellX = cellRects[sequenceSet][(cellIdx << 2) + 1] & 0xffff;
                cellY = cellRects[sequenceSet][(cellIdx << 2) + 0] & 0xffff;
                cellW = cellRects[sequenceSet][(cellIdx << 2) + 2] & 0xffff;
                cellH = cellRects[sequenceSet][(cellIdx << 2) + 3] & 0xffff;
                dx = x + this.offsetX;
                dy = y + this.offsetY;
                // Trims the source rectangle to the image so drawRegion is never given an area
                // outside it; a cell left empty is skipped.
                if (cellX + cellW > this.imgWidth) {
                    cellW = this.imgWidth - cellX;
                }
                if (cellY + cellH > this.imgHeight) {
                    cellH = this.imgHeight - cellY;
                }
                if (cellW > 0 && cellH > 0) {
                    g.drawRegion(image, cellX, cellY, cellW, cellH, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
                }
                // Resets the clip to 0, 0, 240, 320 after each drawn cell in mode 1.
                g.setClip(0, 0, 240, 320);
                break;
        }
    }

    public final void setImage(Image image) {
        // Must be called before any drawing, since only renderMode 1 makes paintCell and
        // paintSprite draw.
        renderMode = 1;
        this.image = image;
        this.imgWidth = image.getWidth();
        this.imgHeight = image.getHeight();
    }

    /**
     * The list head is not counted as an item.
     */
    final int getItemCount() {
        return this.nodes.size() - 1;
    }

    final void paintSprite(Graphics g, int offsetX, int offsetY) {
        // Screen position is the world position minus the camera offset passed in.
        if ((this.flags & 1) == 0) {
            int px = this.posX - offsetX;
            int py = this.posY - offsetY;
            Image img = null;
            switch (renderMode) {
                case 0:
                    break;
                case 1:
                    img = this.image;
                    break;
            }
            if (img != null) {
                // The cached size is refreshed on each paint, so the trimming below matches the
                // current image.
                this.imgWidth = img.getWidth();
                this.imgHeight = img.getHeight();
                int cellIdx;
                int flipBits;
                int cellX = 0;
                int cellY = 0;
                int cellW = 0;
                int cellH = 0;
                // Parts are stored as (cell, y, x, flags) quadruples
                short[] parts = partData[this.sequenceSet];
                short partStart = partStarts[sequenceSet][currentFrame];
                short partEnd = partStarts[sequenceSet][currentFrame + 1];

                short[] cells = cellRects[this.sequenceSet];
                for (int p = partStart; p < partEnd; p += 4) {
                    cellIdx = parts[p] & 255;
                    flipBits = parts[p + 3] & 255;
                    switch (renderMode) {
                        case 0:

                            break;
                        case 1:

                            cellY = 65535 & cells[(cellIdx << 2) + 0];
                            cellX = cells[(cellIdx << 2) + 1] & 65535;
                            cellW = cells[(cellIdx << 2) + 2] & 65535;
                            cellH = cells[(cellIdx << 2) + 3] & 65535;

                            break;
                    }
                    int drawX = px + this.offsetX;
                    int drawY = py + this.offsetY;
                    // A mirrored sprite places each part on the opposite side of its origin and
                    // toggles the part's own flip bit, so mirroring composes with per-part flips.
                    if ((this.flipFlags & 1) != 0) {
                        drawX -= parts[p + 2];
                        flipBits ^= 1;
                    } else {
                        drawX += parts[p + 2];
                    }
                    if ((this.flipFlags & 2) != 0) {
                        drawY -= parts[p + 1];
                        flipBits ^= 2;
                    } else {
                        drawY += parts[p + 1];
                    }
                    // With bit 4 set, the draw point is shifted by the swapped cell sizes, height
                    // along x and width along y.
                    if ((flipBits & 4) != 0) {
                        if ((flipBits & 1) == 0) {
                            drawX -= cellH;
                        }
                        if ((flipBits & 2) != 0) {
                            drawY -= cellW;
                        }
                    }
                    int finalTransform;
                    // Maps flip bits to MIDP transform codes: 1 to TRANS_MIRROR (2), 2 to
                    // TRANS_MIRROR_ROT180 (1) and 3 to TRANS_ROT180 (3). Any other value draws
                    // untransformed.
                    switch (flipBits) {
                        case 1:
                            finalTransform = 2;
                            break;
                        case 2:
                            finalTransform = 1;
                            break;
                        case 3:
                            finalTransform = 3;
                            break;
                        default:
                            finalTransform = 0;
                            break;
                    }
                    switch (renderMode) {
                        case 0:

                            break;
                        case 1:
                            if (cellX + cellW > this.imgWidth) {
                                cellW = this.imgWidth - cellX;
                            }
                            if (cellY + cellH > this.imgHeight) {
                                cellH = this.imgHeight - cellY;
                            }
                            // paintCell trims again and adds the frame offset itself; this check
                            // only skips cells with nothing left to draw.
                            if (cellW > 0 && cellH > 0) { paintCell(g, cellIdx, drawX, drawY, finalTransform); }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks four flag sets in order, and the first one that is active wins. The resulting keys 2,
     * 4, 8 and 16 map to directions 0, 2, 3 and 1.
     */
    final void handleInput() {
        int step = 8;
        int key;
        if (GameCanvas.hasActiveFlag(258)) {
            key = 2;
        } else if (GameCanvas.hasActiveFlag(16388)) {
            key = 4;
        } else if (GameCanvas.hasActiveFlag(1032)) {
            key = 8;
        } else if (GameCanvas.hasActiveFlag(4112)) {
            key = 16;
        } else {
            key = -1;
        }
        if (key != -1) {
            int dir;
            switch (key) {
                case 2:
                    dir = 0;
                    break;
                case 4:
                    dir = 2;
                    break;
                case 8:
                    dir = 3;
                    break;
                case 16:
                    dir = 1;
                    break;
                default:
                    dir = 0;
                    break;
            }
            // Sprites with state[5] below 10 move 4 pixels per call; others move 8.
            if (this.state[5] < 10) {
                step = 4;
            }
            moveInDirection(dir, step, true);
        } else {
            // With no input, walking animations 4 to 7 fall back to standing animations 0 to 3.
            // Finished animations 19 to 22 also fall back to 0 to 3.
            if (this.animIndex >= 4 && this.animIndex <= 7) {
                setAnimation(this.animIndex - 4);
                this.lastAnimIndex = this.animIndex - 4;
                this.loop = true;
            }
            if (this.animIndex >= 19 && this.animIndex <= 22 && this.animFinished) {
                setAnimation(this.animIndex - 19);
                this.loop = true;
            }
        }
    }

    /**
     * Draws a given frame at a given screen point without the camera, hide flag or bit-4
     * adjustment that paintSprite applies. Trimming is left to paintCell.
     */
    final void paintParts(Graphics g, int x, int y, int frame) {
        short[] parts = partData[this.sequenceSet];
        short start = partStarts[sequenceSet][frame];
        short end = partStarts[sequenceSet][frame + 1];
        for (int p = start; p < end; p += 4) {
            int cellIdx = parts[p] & 255;
            int flipBits = parts[p + 3] & 255;
            int drawX = x + this.offsetX;
            int drawY = y + this.offsetY;
            if ((this.flipFlags & 1) != 0) {
                drawX -= parts[p + 2];
                flipBits ^= 1;
            } else {
                drawX += parts[p + 2];
            }
            if ((this.flipFlags & 2) != 0) {
                drawY -= parts[p + 1];
                flipBits ^= 2;
            } else {
                drawY += parts[p + 1];
            }
            int finalTransform;
            switch (flipBits) {
                case 1:
                    finalTransform = 2;
                    break;
                case 2:
                    finalTransform = 1;
                    break;
                case 3:
                    finalTransform = 3;
                    break;
                default:
                    finalTransform = 0;
                    break;
            }
            if (this.renderMode != 0) { paintCell(g, cellIdx, drawX, drawY, finalTransform); }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Called once per tick. The movement mode in state[0] runs first, then advanceFrame, the
     * overlay and the cooldown.
     */
    final void updateState() {
        switch (this.state[0]) {
            case 0:
                // Mode 0 moves by the velocity before adding acceleration, so a new acceleration
                // first affects the next tick.
                this.posX += this.velX;
                this.posY += this.velY;
                this.velX += this.accelX;
                this.velY += this.accelY;
                break;
            case 1: {
                boolean reachedEnd;
                if (this.pathDone) {
                    reachedEnd = true;
                } else {
                    // Mode 1 follows pathPoints at 4 pixels per axis per tick. Example: from (0,0)
                    // toward (10,3), ticks reach (4,3), (8,3) and (10,3), and the last one
                    // advances pathIndex.
                    short tx = this.pathPoints[this.pathIndex * 2];
                    short ty = this.pathPoints[this.pathIndex * 2 + 1];
                    this.targetX = tx;
                    this.targetY = ty;
                    if (tx >= this.posX) {
                        this.velX = 4;
                    } else {
                        this.velX = -4;
                    }
                    if (ty >= this.posY) {
                        this.velY = 4;
                    } else {
                        this.velY = -4;
                    }
                    clampToTarget();
                    if (this.posX == tx && this.posY == ty) {
                        this.pathIndex++;
                        if (this.pathIndex >= this.pathLength) {
                            // At the last point a walking animation switches to its standing form
                            // before the sprite returns to mode 0.
                            if (this.animIndex >= 4 && this.animIndex <= 7) {
                                int restAnim = this.animIndex - 4;
                                setAnimation(restAnim);
                                this.lastAnimIndex = restAnim;
                            }

                            reachedEnd = true;
                        } else {
                            reachedEnd = false;
                        }
                    } else {
                        reachedEnd = false;
                    }

                    if (!reachedEnd) {
                        // The walk animation follows directionTo and shifts by 4 for state[5] of
                        // 10 or more. If the sprite is already walking, the step is kept.
                        int nextAnim = GameCanvas.directionTo(this.posX, this.posY, tx, ty) + 4;
                        if (this.state[5] >= 10) {
                            nextAnim += 4;
                        }
                        if (this.animIndex != nextAnim) {
                            if (this.animIndex >= 4 && this.animIndex <= 7) {
                                applyFrame(nextAnim, this.animStep);
                            } else {
                                setAnimation(nextAnim);
                            }
                        }
                    }
                }
                // Ending a path clears the path and all motion, and switches back to mode 0, so
                // the next tick does no integration drift.
                if (reachedEnd) {
                    this.pathDone = true;
                    this.state[0] = 0;
                    this.pathLength = 0;
                    this.pathIndex = 0;
                    this.velX = 0;
                    this.velY = 0;
                    this.accelX = 0;
                    this.accelY = 0;
                }
                break;
            }
            case 2:
                // Mode 2 moves straight to the target and then stops all motion and returns to
                // mode 0.
                if (this.velX >= 0) {
                    this.posX = (short) Math.min(this.targetX, this.posX + this.velX);
                } else {
                    this.posX = (short) Math.max(this.targetX, this.posX + this.velX);
                }
                if (this.velY >= 0) {
                    this.posY = (short) Math.min(this.targetY, this.posY + this.velY);
                } else {
                    this.posY = (short) Math.max(this.targetY, this.posY + this.velY);
                }
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.state[0] = 0;
                    this.velX = 0;
                    this.velY = 0;
                    this.accelX = 0;
                    this.accelY = 0;
                    if (this.sequenceSet >= 0 && this.sequenceSet <= 5) {
                        if (this.animIndex >= 6 && this.animIndex <= 5) {
                            setAnimation((this.animIndex - 6) + 2);
                        } else if (this.animIndex >= 2 && this.animIndex <= 1) {
                            setAnimation((this.animIndex - 2) + 2);
                        }
                    }
                }
                break;
            case 3:
                // Patrol is paused while state[1] is not 1 or bannerShown is 1.
                if (this.state[1] != 1 || GameCanvas.bannerShown == 1) {
                    break;
                } else {
                    int nx = this.posX;
                    int ny = this.posY;
                    // Walks in the direction held in animIndex. On reaching a limit, only
                    // animIndex is flipped to the opposite direction; advanceFrame reads the new
                    // range on its next step.
                    if (!this.blocked) {
                        if (this.idleTimer > 0) {
                            switch (this.animIndex) {
                                case 4:
                                    if (this.posY > this.boundsMin) {
                                        ny -= this.velY;
                                    } else {
                                        this.animIndex = 6;
                                    }
                                    break;
                                case 5:
                                    if (this.posX < this.boundsMax) {
                                        nx += this.velX;
                                    } else {
                                        this.animIndex = 7;
                                    }
                                    break;
                                case 6:
                                    if (this.posY < this.boundsMax) {
                                        ny += this.velY;
                                    } else {
                                        this.animIndex = 4;
                                    }
                                    break;
                                case 7:
                                    if (this.posX > this.boundsMin) {
                                        nx -= this.velX;
                                    } else {
                                        this.animIndex = 5;
                                    }
                                    break;
                            }
                            this.idleTimer--;
                        } else {
                            if (this.idleTimer > -10) {
                                // Example: a timer of 3 walks three ticks down to 0. At 0 the
                                // animation drops to its standing form, the timer counts to -10
                                // over ten ticks, and then walking resumes with 30 to 60 ticks.
                                if (this.idleTimer == 0 && this.animIndex >= 4) {
                                    this.animIndex -= 4;
                                }
                                this.idleTimer--;
                            } else {
                                if (this.animIndex < 4) {
                                    this.animIndex += 4;
                                }
                                this.idleTimer = GameCanvas.randomInRange(30, 60);
                            }
                        }
                    }
                    // The overlap test uses the candidate position, so the sprite stops just
                    // before touching actors[0] rather than entering it.
                    if (GameCanvas.rectsOverlap(nx + this.hitBox[0], ny + this.hitBox[1], this.hitBox[2], this.hitBox[3], GameCanvas.actors[0].posX + GameCanvas.actors[0].hitBox[0], GameCanvas.actors[0].posY + GameCanvas.actors[0].hitBox[1], GameCanvas.actors[0].hitBox[2], GameCanvas.actors[0].hitBox[3])) {
                        this.blocked = true;
                    } else {
                        this.blocked = false;
                        this.posX = (short) nx;
                        this.posY = (short) ny;
                    }
                    break;
                }
            case 4:
                // The sprite chases fieldLeader when it is within 50 pixels on both axes and has
                // state[5] < 10, at 2 pixels per axis per tick.
                if (GameCanvas.fieldLeader != null && GameCanvas.fieldLeader.state[5] < 10 && GameCanvas.fieldLeader.posX > this.posX - 50 && GameCanvas.fieldLeader.posX < this.posX + 50 && GameCanvas.fieldLeader.posY > this.posY - 50 && GameCanvas.fieldLeader.posY < this.posY + 50) {
                    if (this.posX != GameCanvas.fieldLeader.posX) {
                        this.posX = (short) (this.posX + (GameCanvas.fieldLeader.posX - this.posX > 0 ? 2 : -2));
                    }
                    if (this.posY != GameCanvas.fieldLeader.posY) {
                        this.posY = (short) (this.posY + (GameCanvas.fieldLeader.posY - this.posY > 0 ? 2 : -2));
                    }
                    if (this.state[1] == 1 && GameCanvas.fieldLeader.state[5] < 10 && GameCanvas.rectsOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], GameCanvas.fieldLeader.posX + GameCanvas.fieldLeader.hitBox[0], GameCanvas.fieldLeader.posY + GameCanvas.fieldLeader.hitBox[1], GameCanvas.fieldLeader.hitBox[2], GameCanvas.fieldLeader.hitBox[3])) {
                        // Weighted random pick among the stored entries
                        int total = 0;
                        for (int k = 0; k < this.encounterCount; k++) {
                            total += this.encounters[k * 2 + 1];
                        }
                        int roll = GameCanvas.randomInRange(0, total);
                        int chosen = this.encounterCount - 1;
                        for (int w = 0; w < this.encounterCount; w++) {
                            roll -= this.encounters[w * 2 + 1];
                            if (roll <= 0) {
                                chosen = w;
                                break;
                            }
                        }
                        // Only the first contact while unlocked sets pendingEncounter. The lock is
                        // set on every contact. state[1] = 0 stops further picks until the
                        // cooldown loaded from state[8] runs out.
                        if (!GameCanvas.encounterLocked) {
                            GameCanvas.pendingEncounter = this.encounters[chosen * 2];
                            this.state[1] = 0;
                            this.state[9] = this.state[8];
                        }
                        GameCanvas.encounterLocked = true;
                    }
                } else {
                    // Outside chase range, the sprite wanders toward targetX/targetY and picks a
                    // new target on arrival.
                    clampToTarget();
                    if (this.posX == this.targetX && this.posY == this.targetY) {
                        int tx, ty;
                        int distToTarget, distFromHome;
                        do {
                            tx = this.homeX + GameCanvas.randomInRange(-32, 32);
                            ty = this.homeY + GameCanvas.randomInRange(-32, 32);
                            distToTarget = GameCanvas.distSquared(tx, ty, this.posX, this.posY);
                            distFromHome = GameCanvas.distSquared(tx, ty, this.homeX, this.homeY);
                        } while (distToTarget >= 256 && distFromHome >= 256);
                        int speed = GameCanvas.randomInRange(4, 8);
                        this.targetX = tx;
                        this.targetY = ty;
                        // ceilDiv by a speed of 4 to 8 gives roughly that many ticks to arrive;
                        // clampToTarget stops exactly on the target.
                        this.velX = (short) GameCanvas.ceilDiv(this.targetX - this.posX, speed);
                        this.velY = (short) GameCanvas.ceilDiv(this.targetY - this.posY, speed);
                        this.accelX = 0;
                        this.accelY = 0;
                    }
                }
                break;
            case 5:
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    GameCanvas.randomInRange(0, 2);
                }
                clampToTarget();
                break;
        }

        advanceFrame();
        // The overlay is kept 32 pixels above the sprite and updated only while state[10] counts
        // down.
        if (this.state[10] > 0 && this.overlay != null) {
            this.overlay.setPosition(this.posX, this.posY - 32);
            this.overlay.updateState();
            this.state[10]--;
        }
        // When the cooldown reaches 0, state[1] becomes 1 again, which allows the next encounter
        // pick in mode 4.
        if (this.state[6] == 1 && this.state[9] != 0) {
            this.state[9]--;
            if (this.state[9] <= 0) {
                this.state[1] = 1;
            }
        }
    }

    /**
     * Restarts anim from its first step at the current position.
     */
    final void setAnimation(int anim) {
        setPositionAndFrame(anim, 0, this.posX, this.posY);
    }

    /**
     * Builds the bounding box of all parts of the current frame in scratchBox, then tests it
     * against the given rectangle. A frame with no parts leaves a zero box at 0, 0.
     */
    final boolean intersectsBox(int x, int y, int w, int h) {
        int partCount;
        int frame = this.currentFrame;
        int posX = this.posX;
        int posY = this.posY;
        short start = partStarts[sequenceSet][frame];
        int end = partStarts[this.sequenceSet][frame + 1];
        // Subtraction binds before the shift, so this is the part count: quadruples between start
        // and end.
        partCount = end - start >> 2;
        this.scratchBox[3] = 0;
        this.scratchBox[2] = 0;
        this.scratchBox[1] = 0;
        this.scratchBox[0] = 0;
        if (partCount > 0) {
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            // Grow the bounding box over all parts of the current frame
            for (int k = 0; k < partCount; k++) {
                this.scratchBox[0] = partData[this.sequenceSet][partStarts[this.sequenceSet][frame] + k * 4 + 2];
                this.scratchBox[1] = partData[this.sequenceSet][partStarts[this.sequenceSet][frame] + k * 4 + 1];
                this.scratchBox[2] = cellRects[this.sequenceSet][partData[this.sequenceSet][partStarts[this.sequenceSet][frame] + k * 4 + 0] * 4 + 2];
                this.scratchBox[3] = cellRects[this.sequenceSet][partData[this.sequenceSet][partStarts[this.sequenceSet][frame] + k * 4 + 0] * 4 + 3];
                // maxX/maxY hold the width and height measured from minX/minY, and the box always
                // includes the sprite's origin. Example: a part at x -4 width 10 gives min -4,
                // width 10; a next part at x 2 width 12 gives width max(6, 14) + 4 = 18.
                int sMinX = Math.min(minX, this.scratchBox[0]);
                int sMinY = Math.min(minY, this.scratchBox[1]);
                maxX = Math.max(maxX + minX, this.scratchBox[0] + this.scratchBox[2]) - sMinX;
                maxY = Math.max(maxY + minY, this.scratchBox[1] + this.scratchBox[3]) - sMinY;
                minY = sMinY;
                minX = sMinX;
            }
            this.scratchBox[0] = (short) (posX + minX);
            this.scratchBox[1] = (short) (posY + minY);
            this.scratchBox[2] = (short) maxX;
            this.scratchBox[3] = (short) maxY;
        }
        return GameCanvas.rectsOverlap(x, y, w, h, this.scratchBox[0], this.scratchBox[1], this.scratchBox[2], this.scratchBox[3]);
    }

    public final void setPosition(int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    // Entries are stored as (value, weight) pairs
    final void addEncounter(int group, int weight) {
        // Capacity starts at 6 ints (3 pairs) and grows by 4 (2 pairs) when full. Example: a 4th
        // entry grows the array to 10.
        if (this.encounters == null) {
            this.encounters = new int[6];
        }
        if (this.encounters.length <= this.encounterCount * 2) {
            int[] grown = new int[this.encounters.length + 4];
            for (int k = 0; k < this.encounters.length; k++) {
                grown[k] = this.encounters[k];
            }
            this.encounters = grown;
        }
        this.encounters[this.encounterCount * 2] = group;
        this.encounters[this.encounterCount * 2 + 1] = weight;
        this.encounterCount++;
    }

    /**
     * Does nothing when there is no sequence set or after a non-looping animation has finished. A
     * frame duration of 0 or 1 shows the frame for one tick, because the timer is checked with <=
     * 0.
     */
    final void advanceFrame() {
        if (this.sequenceSet != -1 && !this.animFinished) {
            this.frameTimer--;
            if (this.frameTimer <= 0) {
                this.animStep++;
                short start = animStarts[sequenceSet][animIndex];
                int count = animStarts[sequenceSet][animIndex + 1] - start;
                if (this.animStep >= count) {
                    // A non-looping animation keeps its last frame, with animStep left one past
                    // the end, until setPositionAndFrame restarts it.
                    if (!this.loop) {
                        this.animFinished = true;
                        return;
                    }
                    this.animStep = 0;
                }
                this.currentFrame = tileIndices[sequenceSet][this.animStep + start] & 255;
                this.frameTimer = frameDurations[sequenceSet][this.animStep + start] & 255;
                this.offsetX = frameOffsets[sequenceSet][(this.animStep + start) << 1];
                this.offsetY = frameOffsets[sequenceSet][((start + this.animStep) << 1) + 1];
            }
        }
    }

    /**
     * Clears entries 2 to 25, then each active switch from 26 to 43 copies up to four (target,
     * value) pairs from its bonusTable row. Later pairs overwrite earlier ones for the same
     * target.
     */
    final void computeStatModifiers() {
        int value = -1;
        for (int id = 2; id <= 25; id++) {
            this.statBonuses[id] = 0;
        }
        for (int id = 26; id <= 43; id++) {
            if (this.statBonuses[id] > 0) {
                for (int j = 0; j <= 6; j += 2) {
                    int target = GameCanvas.bonusTable[id][j];
                    if (target > 0) {
                        this.statBonuses[target] = GameCanvas.bonusTable[id][j + 1];
                    }
                }
            }
        }
        // Entries 9 to 16 are percentages of base stats, turned into absolute amounts with
        // truncating division. Example: stats[3] of 200 and a bonus of 15 at entry 9 give 30.
        for (int id = 9; id <= 16; id++) {
            if (this.statBonuses[id] != 0) {
                switch (id) {
                    case 9:
                        value = this.stats[3] * this.statBonuses[id] / 100;
                        break;
                    case 10:
                        value = this.stats[3] * this.statBonuses[id] / 100;
                        break;
                    case 11:
                        value = this.stats[5] * this.statBonuses[id] / 100;
                        break;
                    case 12:
                        value = this.stats[9] * this.statBonuses[id] / 100;
                        break;
                    case 13:
                        value = this.stats[10] * this.statBonuses[id] / 100;
                        break;
                    case 14:
                        value = this.stats[7] * this.statBonuses[id] / 100;
                        break;
                    case 15:
                        value = this.stats[11] * this.statBonuses[id] / 100;
                        break;
                    case 16:
                        value = this.stats[8] * this.statBonuses[id] / 100;
                        break;
                    case 20:
                        this.stats[27] |= 2;
                        break;
                    default:
                        value = this.statBonuses[id];
                        break;
                }
                this.statBonuses[id] = value;
            }
        }
    }
}
