/*
 * Loads a sprite sheet and its frame sequences from a resource stream, then draws one frame of a
 * chosen sequence per call and steps playback forward. Playback state lives in a short array owned
 * by the caller, so one Animation can serve many sprites, and isFinished and getBounds read that
 * same array. Drawing clips each part to the screen and the sheet bounds. A sprite marked dirty
 * reports its area to the FishingCanvas; otherwise it is redrawn only inside the canvas's dirty
 * rectangles. load must run before the other methods.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite animation system - manages frame sequences with state/flags
final class Animation {
    /**
     * Holds the images and origin shared by every sequence; its owner canvas supplies the screen
     * size and the dirty-rectangle lists used while drawing.
     */
    public ImageBank sheet;
    public ShapeSet sequences[];
    public byte sequenceCount;

    public Animation() {
        this.sequenceCount = 0;
        this.sequences = null;
        this.sheet = null;
    }

    // state: [0] sequence, [1] apply origin, [2] playback flags, [3] dirty, [4] frame, [5] tick counter
    public final void draw(int x, int y, Graphics g, short[] state) {
        // An out-of-range sequence index draws nothing and leaves the frame and the dirty flag
        // untouched.
        if (state[0] >= sequenceCount)
            return;

        ShapeSet sequence = sequences[state[0]];
        ImageBank sprite = sheet;

        if (state[1] != 0) {
            x -= sprite.originX;
            y -= sprite.originY;
        }

        ShapeGroup frameData = sequence.groups[state[4]];
        boolean isDirty = state[3] != 0;

        for (int pi = 0; pi < frameData.count; pi++) {
            ShapePart part = frameData.parts[pi];
            FishingCanvas cv = sprite.owner;
            Rect clip = new Rect(
                Math.max(0, part.offsetX + x),
                Math.max(0, part.offsetY + y),
                Math.min(cv.screenWidth, part.width + part.offsetX + x),
                Math.min(cv.screenHeight, part.height + part.offsetY + y)
            );
            if (sprite.bounds != null) {
                clip.intersectWith(sprite.bounds);
            }
            int sw = cv.screenWidth;
            int sh = cv.screenHeight;
            boolean hasArea;
            if (clip.left <= sw && clip.right >= 0 && clip.top <= sh && clip.bottom >= 0) {
                clip.left = Math.max(0, clip.left);
                clip.right = Math.min(sw, clip.right);
                clip.top = Math.max(0, clip.top);
                clip.bottom = Math.min(sh, clip.bottom);
                hasArea = true;
            } else {
                hasArea = false;
            }

            if (hasArea) {
                // A dirty sprite reports its clipped area as both dirty and pending on the canvas,
                // and is then drawn in full inside it.
                if (isDirty) {
                    cv.addDirtyRect(clip);
                    cv.addPendingRect(clip);
                }
                // With x 100, offsetX 5 and srcX 32, the image lands at 73 and the clip starts at
                // 105, so only image columns from 32 on show; anchor 20 is TOP|LEFT.
                int drawX = x + (part.offsetX - part.srcX);
                int drawY = y + (part.offsetY - part.srcY);
                if (sprite.loadImage(part.imageId)) {
                    // A clean sprite is redrawn only where it overlaps the canvas's dirty
                    // rectangles, unless the canvas is repainting everything or has no slots.
                    if (isDirty || cv.fullRepaint || cv.slotCount == 0) {
                        g.setClip(clip.left, clip.top, clip.width(), clip.height());
                        g.drawImage(sprite.images[part.imageId], drawX, drawY, 20);
                    } else {
                        Rect tmp = new Rect(clip);
                        boolean firstIntersect = false;
                        Image img = sprite.images[part.imageId];
                        for (int di = 0; di < cv.activeCount; di++) {
                            if (firstIntersect) {
                                tmp.copyFrom(clip);
                            }
                            firstIntersect = tmp.intersectWith(cv.dirtyRects[di]);
                            if (firstIntersect) {
                                g.setClip(tmp.left, tmp.top, tmp.width(), tmp.height());
                                g.drawImage(img, drawX, drawY, 20);
                            }
                        }
                    }
                }
            }
        }
        // Cleared before stepping; the step below sets it again only when the frame really
        // changes, so the next draw reports the new frame's area.
        state[3] = 0;

        if (sequence.count > 1 && (state[2] & 8) == 0) {
            if (sprite.owner.busy) {
                state[5]++;
            }
            // A frame whose holdTicks is 2 is held for 3 counted ticks.
            if (frameData.holdTicks < state[5]) {
                state[5] = 0;
                if ((state[2] & 2) != 0) {
                    state[4]--;
                } else {
                    state[4]++;
                }
                // With flag 4 the frame wraps: forward from the last of 3 frames to 0, or in
                // reverse from 0 to 2. Without flag 4 it is clamped at the end and the dirty flag
                // stays clear.
                if ((state[2] & 4) != 0) {
                    if (state[4] == -1) {
                        state[4] = (byte)(sequence.count - 1);
                    } else if (state[4] == sequence.count) {
                        state[4] = 0;
                    }
                    state[3] = 1;
                } else if (state[4] < 0) {
                    state[4] = 0;
                } else if (state[4] >= sequence.count) {
                    state[4] = (byte)(sequence.count - 1);
                } else {
                    state[3] = 1;
                }
            }
        }
    }

    /**
     * Looping (flag 4) never finishes. Flag 1 is checked before 2: forward play ends on the last
     * frame once its hold count equals holdTicks, while reverse play ends on frame 0, and flag 8
     * ends at once.
     */
    public final boolean isFinished(short[] state) {
        ShapeSet seq = sequences[state[0]];
        if ((state[2] & 4) != 0) {
            return false;
        }
        if ((state[2] & 1) != 0) {
            if (state[4] == seq.count - 1 && state[3] == 0) {
                ShapeGroup frame = seq.groups[state[4]];
                if (frame.holdTicks == state[5]) {
                    return true;
                }
            }
        } else if ((state[2] & 2) != 0) {
            if (state[4] == 0 && state[3] == 0) {
                return true;
            }
        } else if ((state[2] & 8) != 0) {
            return true;
        }
        return false;
    }

    public final void load(String name, FishingCanvas cv) {
        try {
            // Any read error is swallowed, which can leave sheet set and sequences null or partly
            // filled.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
            sheet = new ImageBank();
            sheet.load(stream);
            sheet.owner = cv;
            // The stream holds the image bank first, then a count byte, then that many sequence
            // records in order.
            sequenceCount = stream.readByte();
            // sequenceCount is a byte; zero or a negative count leaves sequences null.
            if (sequenceCount > 0) {
                sequences = new ShapeSet[sequenceCount];
                for (short i = 0; i < sequenceCount; i++) {
                    sequences[i] = new ShapeSet();
                    sequences[i].load(stream);
                }
            }
            stream.close();
        } catch (Exception e) { }
    }

    public final Rect getBounds(short[] state) {
        // Reads the current frame through state[0] and state[4]; unlike draw, this method does no
        // range check on either index.
        return sequences[state[0]].groups[state[4]].unionBounds(0, 0);
    }
}
