/*
 * Plays up to four logo images in turn on a white 240x320 screen, then switches the owner to its
 * main screen. onLoad loads the images and per-frame tick limits, and onUpdate advances one tick
 * per call. A key press after the first logo ends the show early.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoSlideshow extends UiComponent {
    public boolean animationDone = false;
    private Image[] logoImages;
    private byte currentFrame;
    public int logoCount = 0;
    public int frameTicks = 0;
    public static final int[] frameDurations = { 15, 15, 15, 15 };
    public int[] frameThresholds = new int[4];
    @Override
    public final void onLoad() {
        try {
            // Each limit is 14 * 15 / 10 = 21 ticks.
            for (int i = 0; i < 4; i++)
                this.frameThresholds[i] = 14 * frameDurations[i] / 10;
            this.currentFrame = 0;
            this.logoImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                this.logoImages[i] = null;
                try {
                    // Storing at logoCount rather than i packs the loaded images to the front, so
                    // a missing file leaves no gap and logoCount ends as the number loaded.
                    this.logoImages[this.logoCount] = Image.createImage("/logo" + (i + 1) + ".png");
                    if (this.logoImages[this.logoCount] != null)
                        this.logoCount++;
                } catch (Exception e) {

                }
            }
            this.animationDone = false;
            this.frameTicks = 0;
        } catch (Exception e) {

        }
    }

    @Override
    public final void onUpdate() {
        // After the last frame the switch waits one update, during which paintContent draws only
        // white because currentFrame equals logoCount.
        if (this.animationDone) {
            this.animationDone = false;
            super.owner.showScreen(super.owner.mainScreen);
            return;
        }
        if (++this.frameTicks >= this.frameThresholds[this.currentFrame]) {
            this.currentFrame = (byte) (this.currentFrame + 1);
            this.frameTicks = 0;
            if (this.currentFrame >= this.logoCount)
                this.animationDone = true;
        }
    }

    @Override
    public final void onUnload() {
        this.logoImages = null;
    }

    @Override
    public final void onKeyPressed(int keyCode) {
        // Presses during the first logo are ignored.
        if (this.currentFrame < 1)
            return;
        this.animationDone = true;
    }

    @Override
    public final void paintContent(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(255,255,255);
        g.fillRect(0, 0, 240, 320);

        if (this.currentFrame < this.logoCount)
            g.drawImage(this.logoImages[this.currentFrame], 120, 160, 3);

    }
}
