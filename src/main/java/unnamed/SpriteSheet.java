/*
 * Wraps an image loaded through BattleConfig.loadImage, either whole or cut into a grid of equal
 * frames. The constructors set the frame size from an explicit width and height, or from a count
 * of columns (positive) or rows (negative), then precompute each frame's pixel origin. draw paints
 * the whole image. drawFrame clips to one frame and shifts the image so that frame lands at the
 * destination. Both leave the clip at the full 240 by 320 screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private Image image;
    private boolean isTiled;
    private short frameWidth;
    private short frameHeight;
    private short[] frameOffsetX;
    private short[] frameOffsetY;

    public SpriteSheet(String resourcePath) {
        // A null path leaves image null, and drawFrame then skips drawing.
        if (resourcePath != null) {
            this.image = loadImage(resourcePath);
        }
    }

    public SpriteSheet(Image image, int hSeparation) {
        this.image = image;
        initFrames(image, hSeparation);
    }

    public SpriteSheet(String resourcePath, int hSeparation) {
        this.image = loadImage(resourcePath);
        initFrames(this.image, hSeparation);
    }

    public SpriteSheet(String resourcePath, int frameW, int frameH) {
        this.isTiled = true;
        this.frameWidth = (short) frameW;
        this.frameHeight = (short) frameH;
        this.image = loadImage(resourcePath);
        initFrameOffsets();
    }

    private static Image loadImage(String resourcePath) {
        return BattleConfig.loadImage(resourcePath);
    }

    private void initFrames(Image image, int frameCount) {
        // Any exception here, such as from a null image, is swallowed, and the size fields keep
        // their defaults.
        try {
            // 0 and 1 mean a single frame. A 96-pixel-wide image with count 4 gives 24-pixel
            // frames; count -2 on a 64-pixel-high image gives 32-pixel rows.
            if (frameCount != 1 && frameCount != 0) {
                this.isTiled = true;
                if (frameCount > 0) {
                    this.frameWidth = (short) (image.getWidth() / frameCount);
                    this.frameHeight = (short) image.getHeight();
                } else {
                    this.frameWidth = (short) image.getWidth();
                    this.frameHeight = (short) (image.getHeight() / (-frameCount));
                }
                initFrameOffsets();
            } else {
                this.frameWidth = (short) image.getWidth();
                this.frameHeight = (short) image.getHeight();
                this.isTiled = false;
            }
        } catch (Exception e) {
        }
    }

    private void initFrameOffsets() {
        try {
            // Integer division drops partial frames at the edges. A zero frame size throws, which
            // is caught, and leaves the offset arrays null.
            int cols = image.getWidth() / frameWidth;
            int rows = image.getHeight() / frameHeight;
            frameOffsetX = new short[cols * rows];
            frameOffsetY = new short[cols * rows];
            int index = 0;
            // Frames are numbered row by row: with 3 columns, frame 4 is row 1, column 1, at
            // origin (frameWidth, frameHeight).
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    frameOffsetX[index] = (short) (col * frameWidth);
                    frameOffsetY[index] = (short) (row * frameHeight);
                    index++;
                }
            }
        } catch (Exception e) {
        }
    }

    public final int getFrameWidth() {
        // An untiled sheet reports the full image size.
        if (isTiled) return frameWidth;
        return image.getWidth();
    }

    public final int getFrameHeight() {
        if (isTiled) return frameHeight;
        return image.getHeight();
    }

    public final void draw(Graphics g, int destX, int destY) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(image, destX, destY, 20);
    }

    public final void drawFrame(Graphics g, int frameIndex, int destX, int destY) {
        g.setClip(destX, destY, frameWidth, frameHeight);
        if (image != null) {
            // The image is shifted up and left by the frame's origin so only that frame shows
            // through the clip; an index past the offset arrays throws.
            g.drawImage(image, destX - frameOffsetX[frameIndex], destY - frameOffsetY[frameIndex], 20);
        }
        g.setClip(0, 0, 240, 320);
    }
}
