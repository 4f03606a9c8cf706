package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated unit: a position, the current action of an AnimationData, and that action's frame
 * boxes and drawing. (x, y) is the foot point on the ground and z the height (negative is up).
 */
public class Sprite {
    static final int TRANS_NONE = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
    static final int TRANS_MIRROR = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
    static final int TRANS_MIRROR_ROT180 = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
    static final int TRANS_ROT180 = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;

    public int x;
    public int y;
    public int z;
    public AnimationData anim;
    /** One image per anim.imageIndexes slot. GameCanvas may swap entries at any time. */
    public Image[] images;
    /** Step of the current action, 0-based; it advances by exactly one per tick(). */
    public int frame;
    /** True for the one tick on which the current action finished a pass (looping ones too). */
    public boolean animDone;
    /** While true the sprite is not drawn; toggling it makes the sprite blink. */
    public boolean hidden;
    public boolean alive;
    /** While true tick() does nothing. */
    public boolean paused;
    public int dir;
    public int homeX;
    public int homeY;

    private int action;
    private final short[] bounds = new short[4];
    private final short[] attackBounds = new short[4];

    public Sprite() {
    }

    /**
     * Starts action idx from its first step when restart is true or idx is not the current action;
     * otherwise the current action keeps playing. loop is ignored: every action loops, and
     * animDone marks the end of each pass.
     */
    public void setAnimation(int idx, boolean restart, boolean loop) {
        if (restart || idx != action) {
            action = idx;
            frame = 0;
            animDone = false;
        }
    }

    public int getAnimation() {
        return action;
    }

    public void resetFrame() {
        frame = 0;
    }

    /**
     * Advances one step. After the last step the action wraps to step 0 and animDone is true until
     * the next tick.
     */
    public void tick() {
        if (paused) {
            return;
        }
        animDone = false;
        short[] steps = currentSteps();
        if (steps == null) {
            return;
        }
        frame++;
        if (frame >= steps.length) {
            frame = 0;
            animDone = true;
        }
    }

    /** Body box of the current frame in world pixels {l, t, r, b}; zero size means none. */
    public short[] getBounds(boolean mirrored) {
        return worldBox(bounds, 0, mirrored);
    }

    /** Attack box of the current frame in world pixels {l, t, r, b}; zero size means none. */
    public short[] getAttackBounds(boolean mirrored) {
        return worldBox(attackBounds, 4, mirrored);
    }

    /** Overlap of two boxes; a box without area overlaps nothing. */
    public boolean rectsOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 < r1 && t1 < b1 && l2 < r2 && t2 < b2
                && l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    /**
     * Draws the current frame with its foot point at (sx, sy). flipX mirrors left-right and flipY
     * top-bottom, both around the foot point.
     */
    public void draw(Graphics g, int sx, int sy, boolean flipX, boolean flipY) {
        if (hidden || anim == null || images == null || (anim.flags & 1) != 0) {
            return;
        }
        int f = currentFrame();
        if (f < 0) {
            return;
        }
        int transform = TRANS_NONE;
        if (flipX && flipY) {
            transform = TRANS_ROT180;
        } else if (flipX) {
            transform = TRANS_MIRROR;
        } else if (flipY) {
            transform = TRANS_MIRROR_ROT180;
        }
        short[] parts = anim.frameParts[f];
        for (int i = 0; i + 7 <= parts.length; i += 7) {
            int slot = parts[i];
            Image img = slot < images.length ? images[slot] : null;
            int srcX = parts[i + 1];
            int srcY = parts[i + 2];
            int w = parts[i + 3];
            int h = parts[i + 4];
            // A missing image, or a placeholder smaller than the region, is skipped.
            if (img == null || w <= 0 || h <= 0 || srcX + w > img.getWidth() || srcY + h > img.getHeight()) {
                continue;
            }
            int dx = flipX ? -parts[i + 5] - w : parts[i + 5];
            int dy = flipY ? -parts[i + 6] - h : parts[i + 6];
            g.drawRegion(img, srcX, srcY, w, h, transform, sx + dx, sy + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    private short[] currentSteps() {
        if (anim == null || anim.actions == null || action < 0 || action >= anim.actions.length) {
            return null;
        }
        return anim.actions[action];
    }

    /** Frame index of the current step, or -1 when there is none. */
    private int currentFrame() {
        short[] steps = currentSteps();
        if (steps == null || frame < 0 || frame >= steps.length) {
            return -1;
        }
        int f = steps[frame];
        return f >= 0 && f < anim.frameParts.length ? f : -1;
    }

    /** Fills out with box k (0 body, 4 attack) of the current frame, moved to x, y. */
    private short[] worldBox(short[] out, int k, boolean mirrored) {
        int l = 0;
        int t = 0;
        int r = 0;
        int b = 0;
        int f = currentFrame();
        if (f >= 0) {
            short[] box = anim.frameBoxes[f];
            if (mirrored) {
                l = -box[k + 2];
                r = -box[k];
            } else {
                l = box[k];
                r = box[k + 2];
            }
            t = box[k + 1];
            b = box[k + 3];
        }
        out[0] = (short) (x + l);
        out[1] = (short) (y + t);
        out[2] = (short) (x + r);
        out[3] = (short) (y + b);
        return out;
    }
}
