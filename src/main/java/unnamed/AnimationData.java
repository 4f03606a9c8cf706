package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation set: an entry of /a.bin. All numbers are big-endian. GameCanvas.loadAnim reads
 * and skips the entry's leading u16 (the byte length of the rest), then calls load() for:
 *
 *   s32 flags
 *   u8  imageCount ; imageCount x s16 image id (index into ResourceTable.animImagePaths)
 *   u16 frameCount ; per frame:
 *       u8  partCount ; partCount x { u8 slot ; s16 srcX, srcY, w, h ; s16 dx, dy }
 *       4 x s16 body box   l, t, r, b relative to the foot point (all 0 = none)
 *       4 x s16 attack box l, t, r, b relative to the foot point (all 0 = none)
 *   u16 actionCount ; per action: u8 stepCount (at least 1) ; stepCount x s16 frame index
 *   actionCount x 5 bytes actionTable: flags, moveX, moveY, moveZ, accZ
 *
 * slot indexes the unit's images[]; (dx, dy) is the part's top-left corner relative to the foot
 * point. Every step of an action shows its frame for one game tick.
 */
public class AnimationData {
    /** 1 no images and not drawn, 2 side flags, 4 hostile, 8 hittable, 16 no blocking, 32 tiles, 64 hostile unless the leader owns it. */
    public int flags;
    public short[] imageIndexes;
    /** Per frame, 7 values per part: slot, srcX, srcY, w, h, dx, dy. */
    public short[][] frameParts;
    /** Per frame: body box l, t, r, b, then attack box l, t, r, b. */
    public short[][] frameBoxes;
    /** Per action, the frame index of each step. */
    public short[][] actions;
    public byte[] actionTable;

    public AnimationData() {
    }

    public void load(DataInputStream in) throws IOException {
        flags = in.readInt();
        int imageCount = in.readUnsignedByte();
        imageIndexes = new short[imageCount];
        for (int i = 0; i < imageCount; i++) {
            imageIndexes[i] = in.readShort();
        }
        int frameCount = in.readUnsignedShort();
        frameParts = new short[frameCount][];
        frameBoxes = new short[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            int partCount = in.readUnsignedByte();
            short[] parts = new short[partCount * 7];
            for (int p = 0; p < partCount; p++) {
                parts[p * 7] = (short) in.readUnsignedByte();
                for (int k = 1; k < 7; k++) {
                    parts[p * 7 + k] = in.readShort();
                }
            }
            frameParts[f] = parts;
            short[] boxes = new short[8];
            for (int k = 0; k < 8; k++) {
                boxes[k] = in.readShort();
            }
            frameBoxes[f] = boxes;
        }
        int actionCount = in.readUnsignedShort();
        actions = new short[actionCount][];
        for (int a = 0; a < actionCount; a++) {
            short[] steps = new short[in.readUnsignedByte()];
            for (int s = 0; s < steps.length; s++) {
                steps[s] = in.readShort();
            }
            actions[a] = steps;
        }
        actionTable = new byte[actionCount * 5];
        in.readFully(actionTable);
    }
}
