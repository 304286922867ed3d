/*
 * Runs one full-screen transition effect at a time, chosen by a type number 0 to 7: box wipes,
 * black bands moving down the screen, a black title card with its own sound, letterbox bars and a
 * tint fade. start sets the effect's fields and raises the main screen's pendingSignal and
 * blockLevel. update advances one step per call and clears running once the type's minimum frame
 * count has passed and its end condition holds. render draws the current step, and on the first
 * render after the effect stops it resets type to -1 and lowers both counters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenTransition
{
    public GameScreenCanvas owner;
    public boolean running;
    /**
     * -1 when no effect has been started or the last one has finished rendering.
     */
    private int type;
    private int frame;
    /**
     * Track and loop count to resume after type 4, or -1 when none was playing.
     */
    public int savedTrack;
    public int savedLoops;
    /**
     * Minimum number of update calls per type, indexed by type, before its end check runs.
     */
    private int[] durations;
    /**
     * offset, limit and extent mean different things per type: box center and half-size, band
     * edges, bar mode and height, or tint level, target and step.
     */
    private int offset;
    private int limit;
    private int extent;
    
    public ScreenTransition(final GameScreenCanvas owner) {
        this.savedTrack = -1;
        this.savedLoops = -1;
        this.durations = new int[] { 10, 10, 14, 14, 28, 1, 1, 1 };
        this.extent = (this.frame = 0);
        this.type = -1;
        this.owner = owner;
    }
    
    public final void start(final int type, final int offset, final int limit) {
        // A start while an effect runs is ignored, so effects never overlap and the counters rise
        // once per effect.
        if (this.running) {
            return;
        }
        if (type > this.durations.length) {
            return;
        }
        this.running = true;
        ++this.owner.mainScreen.pendingSignal;
        ++this.owner.mainScreen.blockLevel;
        this.frame = 0;
        this.type = type;
        switch (type) {
            case 0: {
                this.offset = offset;
                this.limit = limit;
                // Type 0 starts with a 320 pixel half-size box around (offset, limit) and shrinks
                // it; type 1 below grows it from 0.
                this.extent = 320;
                break;
            }
            case 1: {
                this.offset = offset;
                this.limit = limit;
                this.extent = 0;
                break;
            }
            case 2: {
                // Type 2 grows a black band down from the top edge; type 3 below starts fully
                // covered and moves the band's top edge down.
                this.offset = 0;
                this.limit = 0;
                break;
            }
            case 3: {
                this.offset = 0;
                this.limit = 320;
                break;
            }
            case 4: {
                // Type 4 plays audio 2 and restores the previously playing track when the effect
                // ends, or silence when none was playing.
                this.savedTrack = this.savedLoops = -1;
                if (this.owner.audio.isPlaying()) {
                    this.savedTrack = this.owner.audio.currentTrack;
                    this.savedLoops = this.owner.audio.currentLoops;
                }
                this.owner.audio.play(2, 1);
                break;
            }
            case 5: {
                this.offset = offset;
                // Bar height is a whole number of tiles: with 16 pixel tiles, 320 / 16 / 2 - 1 =
                // 9, halved to 4, giving 64 pixels. The minimum of 2 keeps at least one tile.
                this.limit = 320 / BattleConfig.tileSize / 2 - 1;
                if (this.limit <= 1) {
                    this.limit = 2;
                }
                this.limit /= 2;
                this.limit *= BattleConfig.tileSize;
                // offset 1 means the bars grow in from 0; any other value starts them at full
                // height and clears the map's letterbox flag.
                if (this.offset == 1) {
                    this.extent = 0;
                    break;
                }
                this.extent = this.limit;
                this.owner.mapView.letterbox = false;
                break;
            }
            case 6: {
                break;
            }
            case 7: {
                // The step per update, used only by the reversed sweep.
                this.extent = limit;
                if (this.owner.mapView.tinted) {
                    // Reversed mode continues from lastTintLevel toward offset. Otherwise
                    // the sweep starts at 0 and records offset as the new lastTintLevel.
                    this.offset = BattleConfig.lastTintLevel;
                    this.limit = offset;
                    break;
                }
                this.offset = 0;
                this.limit = offset;
                BattleConfig.lastTintLevel = offset;
                break;
            }
        }
    }
    
    /**
     * Advances the effect by one step, then, once frame passes durations[type], checks the type's
     * end condition; a return keeps the effect running for another call.
     */
    public final void update() {
        if (!this.running) {
            return;
        }
        switch (this.type) {
            case 7: {
                if (this.owner.mapView.tinted) {
                    this.offset -= this.extent;
                    break;
                }
                this.offset += 3;
                break;
            }
            case 0: {
                // The frame check first passes on the 11th call, but the box loses 16 pixels a
                // call and ends on the 20th, once extent drops below 16.
                this.extent -= 16;
                break;
            }
            case 1: {
                // Type 1 has no end condition, so it stops after 11 calls with extent at 176.
                this.extent += 16;
                break;
            }
            case 2: {
                // Types 2 and 3 stop after 15 calls, when the band edge has moved 360 pixels, past
                // the 320 pixel screen.
                this.limit += 24;
                break;
            }
            case 3: {
                this.offset += 24;
                break;
            }
            case 5: {
                // Growing bars add 4 pixels while not past limit; shrinking bars lose 4 while not
                // below 0.
                if (this.offset == 1) {
                    if (this.extent <= this.limit) {
                        this.extent += 4;
                    }
                    break;
                }
                if (this.extent >= 0) {
                    this.extent -= 4;
                }
                break;
            }
        }
        // frame counts calls made for this effect; type 6 has nothing to animate and ends on its
        // second call, type 4 on its 29th.
        if (this.type != -1 && this.frame++ >= this.durations[this.type]) {
            switch (this.type) {
                case 0: {
                    if (this.extent >= 16) {
                        return;
                    }
                    break;
                }
                case 4: {
                    this.owner.audio.play(this.savedTrack, this.savedLoops);
                    break;
                }
                case 5: {
                    // Growing bars stop once they reach limit and then set the map's letterbox
                    // flag; shrinking bars stop at 0 or below. With a 64 pixel limit, either
                    // direction takes 16 calls.
                    if (this.extent < this.limit && this.offset == 1) {
                        return;
                    }
                    if (this.extent >= this.limit && this.offset == 1) {
                        this.owner.mapView.letterbox = true;
                    }
                    if (this.extent > 0 && this.offset != 1) {
                        return;
                    }
                    break;
                }
                case 7: {
                    final int direction;
                    // The sweep ends only when getDirection reports the target reached, and the
                    // map's tinted flag then flips to the other state.
                    if ((direction = this.getDirection()) == 1) {
                        this.owner.mapView.tinted = false;
                        break;
                    }
                    if (direction == 2) {
                        this.owner.mapView.tinted = true;
                        break;
                    }
                    return;
                }
            }
            this.running = false;
        }
    }
    
    public final void render(final Graphics g) {
        if (this.type == -1) {
            return;
        }
        g.setColor(0);
        switch (this.type) {
            case 2:
            case 3: {
                g.fillRect(0, this.offset, 240, this.limit - this.offset);
                break;
            }
            case 0:
            case 1: {
                // With alphaFades set, the frame count drives a full-screen fill instead of the
                // box: frame itself for type 0, durations[1] minus frame for type 1.
                if (BattleConfig.alphaFades == 1) {
                    if (this.type == 0) {
                        BattleConfig.fillAlphaPolygon(g, 0, 0, 240, 320, this.frame);
                        break;
                    }
                    BattleConfig.fillAlphaPolygon(g, 0, 0, 240, 320, this.durations[1] - this.frame);
                    break;
                }
                else {
                    // Four rectangles cover everything outside a square of side 2 * extent
                    // centered on (offset, limit): the left strip, the right strip, then the parts
                    // above and below the square.
                    g.fillRect(0, 0, this.offset - this.extent, 320);
                    g.fillRect(this.offset + this.extent, 0, 240 - this.offset - this.extent, 320);
                    g.fillRect(this.offset - this.extent, 0, this.extent * 2, this.limit - this.extent);
                    g.fillRect(this.offset - this.extent, this.limit + this.extent, this.extent * 2, 320 - this.limit - this.extent);
                    break;
                }
            }
            case 4: {
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString(BattleConfig.labelArray[0], (240 - BattleConfig.measureText(BattleConfig.labelArray[0])) / 2, 151, 0);
                break;
            }
            case 5: {
                g.fillRect(0, 0, 240, this.extent);
                g.fillRect(0, 320 - this.extent, 240, this.extent);
                break;
            }
            case 7: {
                g.setColor(BattleConfig.tintColor[0], BattleConfig.tintColor[1], BattleConfig.tintColor[2]);
                // The tint is drawn only while the sweep is moving, with offset as its level; once
                // the target is reached nothing is painted.
                if (this.getDirection() == 0) {
                    BattleConfig.fillAlphaPolygon(g, 0, 0, 240, 320, this.offset);
                    break;
                }
                break;
            }
        }
        // The reset happens here rather than in update, so the final step is still painted once
        // before the counters drop.
        if (!this.running) {
            this.type = -1;
            --this.owner.mainScreen.pendingSignal;
            --this.owner.mainScreen.blockLevel;
        }
    }
    
    // 1 or 2 once the sweep has reached its target, 0 while still moving
    private int getDirection() {
        // In tinted mode the level falls toward limit and 1 means it got there; otherwise it rises
        // and 2 means it got there.
        if (this.limit >= this.offset && this.owner.mapView.tinted) {
            return 1;
        }
        if (this.limit <= this.offset && !this.owner.mapView.tinted) {
            return 2;
        }
        return 0;
    }
}
