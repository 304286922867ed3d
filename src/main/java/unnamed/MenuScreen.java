package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title menu: one highlighted item at a time, plus a sound-settings sub-state. state 1 is the menu
 * and state 2 is sound settings.
 */
public final class MenuScreen extends UiComponent {

    private Vector items;
    private Image  menuImage;
    private Image  backgroundImage;
    private int    state;

    private int    menuX;
    private int    menuY;
    private int    itemHeight;
    private boolean cursorMode;

    private MenuNavigator menuCursor;

    private static final String[] MENU_ITEMS     = { "1", "2", "3", "4", "5", "6" };
    /**
     * The alternate list has one more entry than MENU_ITEMS, so itemCount and the index checks in
     * handleSelect shift with BattleConfig.wapEntry.
     */
    private static final String[] MENU_ITEMS_ALT = { "1", "2", "", "4", "5", "7", "6" };
    private static final int[] ITEM_FLAGS = { 0, 0, 0, 0, 0, 0, 0 };

    private int itemCount;

    public MenuScreen() {
        items = new Vector();
        state = 1;
        menuX = 0;
        menuY = 0;
        cursorMode = false;
        // The navigator takes five menu slots and only slot 1 holds this screen's items, which
        // matches the currentMenu == 1 checks below.
        menuCursor = new MenuNavigator(new Vector[] { null, items, null, null, null });
        itemCount = 0;
        items.removeAllElements();

        // The item list is chosen once, at construction, so a later change to BattleConfig.wapEntry
        // has no effect until a new MenuScreen is built.
        if (BattleConfig.wapEntry == 0) {
            BattleConfig.addMenuItems(items, MENU_ITEMS, null, ITEM_FLAGS);
            itemCount = MENU_ITEMS.length;
        } else {
            BattleConfig.addMenuItems(items, MENU_ITEMS_ALT, null, ITEM_FLAGS);
            itemCount = MENU_ITEMS_ALT.length;
        }
    }

    // Initialize menu layout and config-driven position
    public final void onLoad() {
        // Any failure while loading leaves the images null and the layout at zero, and the
        // exception is swallowed.
        try {
            backgroundImage = BattleConfig.loadImage("/logoback.png");
            menuImage       = BattleConfig.loadImage("/menu.png");

            // The title track (0, looping) starts only when no track is playing.
            if (!super.owner.audio.isPlaying()) {
                super.owner.audio.play(0, -1);
            }

            // Each item is one horizontal band of menu.png, so the image height is split evenly by
            // itemCount; e.g. a 210-pixel image with 7 items gives 30-pixel bands.
            itemHeight = menuImage.getHeight() / itemCount;
            // Centres the menu horizontally on the 240-pixel-wide screen; a 160-pixel image gives
            // menuX = 40.
            menuX      = (240 - menuImage.getWidth()) / 2;
            // Places the single visible item band 10 pixels above the bottom of the 320-pixel
            // screen; with 30-pixel bands menuY = 280.
            menuY      = 320 - itemHeight - 10;

            // If config specifies menu position, use it
            if (BattleConfig.cursorX != 0 && BattleConfig.cursorY != 0) {
                cursorMode = true;
                ResourceCache.get("system_9");
            }

        } catch (Exception e) {
        }
    }

    // Handle keypresses for navigation and sound settings
    public final void onKeyPressed(int keyCode) {
        int action = gameAction(keyCode);

        if (state == 2) {
            switch (action) {
                case -7:
                    // Cancel restores the volume saved on entering the settings (savedVolume)
                    // and returns to the menu without saving.
                    BattleConfig.soundVolume = BattleConfig.savedVolume;
                    super.owner.audio.setVolume(BattleConfig.savedVolume * 10);
                    BattleManager.consume();
                    state = 1;
                    break;

                // Confirm saves the settings, passing 0 when muted and 1 otherwise.
                case -6:
                case 8:
                    if (BattleConfig.soundVolume == 0) {
                        BattleConfig.syncSettings(true, super.owner, 0);
                    } else {
                        BattleConfig.syncSettings(true, super.owner, 1);
                    }
                    BattleManager.consume();
                    state = 1;
                    break;

                // Volume runs from 0 to 9 and the player gets ten times the level. Reaching 0
                // mutes, stops the music and saves muted once, guarded by muted.
                case 2:
                    if (BattleConfig.soundVolume > 0) {
                        BattleConfig.soundVolume--;
                        super.owner.audio.setVolume(BattleConfig.soundVolume * 10);
                    }
                    if (BattleConfig.soundVolume <= 0) {
                        if (!super.owner.audio.muted) {
                            super.owner.audio.setMuted(true);
                            super.owner.audio.stop();
                            BattleConfig.syncSettings(true, super.owner, 0);
                        }
                    }
                    break;

                case 5:
                    // Raising the volume keeps it at 9 or below and, if muted, unmutes and plays
                    // the title track again.
                    if (BattleConfig.soundVolume < 9) {
                        BattleConfig.soundVolume++;
                        super.owner.audio.setVolume(BattleConfig.soundVolume * 10);
                    }
                    if (super.owner.audio.muted) {
                        super.owner.audio.setMuted(false);
                        super.owner.audio.play(0, -1);
                    }
                    break;
            }
        }
    }

    // Release resources
    public final void onUnload() {
        backgroundImage = null;
        menuImage       = null;
        super.owner.audio.stop();
        BattleManager.consume();
    }

    // Handle menu selection
    public final void onUpdate() {
        switch (state) {
            case 1:
                handleSelect();
                break;
            case 2:
            default:
                break;
        }
    }

    // Paint background and highlight
    public final void paintContent(Graphics g) {
        g.setClip(0, 0, 240, 320);

        switch (state) {
            case 1:
                g.setClip(0, 0, 240, 320);
                g.drawImage(backgroundImage, 0, 0, 20);

                if (cursorMode) {
                    int px, py;
                    if (BattleConfig.menuImageX != 0) {
                        px = BattleConfig.menuImageX;
                    } else {
                        px = menuX - 2;
                    }
                    if (BattleConfig.menuImageY != 0) {
                        py = BattleConfig.menuImageY;
                    } else {
                        py = menuY - 2;
                    }
                    g.drawImage(menuImage, px, py, 20);
                }
                menuCursor.paintMenu(this, g, 0, 0);
                break;

            case 2:
                BattleConfig.drawSoundSettings(g);
                break;
        }
    }

    // Paint menu list
    public final boolean paintList(Graphics g, Vector items) {
        g.setClip(0, 0, 240, 320);
        int sel = menuCursor.selected;
        int px, py;

        if (cursorMode) {
            if (BattleConfig.cursorX != 0) {
                px = BattleConfig.cursorX;
            } else {
                px = menuX;
            }
            if (BattleConfig.cursorY != 0) {
                py = BattleConfig.cursorY;
            } else {
                py = menuY;
            }
        } else {
            if (BattleConfig.menuImageX != 0) {
                px = BattleConfig.menuImageX;
            } else {
                px = menuX;
            }
            if (BattleConfig.menuImageY != 0) {
                py = BattleConfig.menuImageY;
            } else {
                py = menuY;
            }
        }

        // The arrows above and below the band are drawn only in image mode when cursorStep is set.
        if (BattleConfig.cursorStep != 0 && !cursorMode) {
            g.setColor(super.owner.mainScreen.menuArrowColor);
            BattleConfig.drawSlash(g, px + menuImage.getWidth() / 2, py - 6, 8, 8, 1);
            BattleConfig.drawSlash(g, px + menuImage.getWidth() / 2, py + itemHeight + 6, 8, 8, 2);
        }

        switch (menuCursor.currentMenu) {
            case 1:
                if (!cursorMode) {
                    // Copies only the selected band: source y = sel * itemHeight, e.g. sel 2 with
                    // 30-pixel bands starts at y = 60.
                    BattleConfig.drawClippedImage(g, menuImage, px, py, 0, sel * itemHeight, menuImage.getWidth(), itemHeight);
                } else {
                    SpriteSheet cursorSprite = ResourceCache.get("system_9");
                    // The cursor sprite moves down cursorStep pixels for each selected index.
                    cursorSprite.draw(g, px, py + sel * BattleConfig.cursorStep);
                }
                break;

            case 2:
            case 3:
            default:
                break;
        }
        return true;
    }

    // Process menu selection
    private void handleSelect() {
        if (!super.owner.mainScreen.dialogBox.isClosed()) return;

        int key = menuCursor.pollInput();
        int sel = menuCursor.selected;

        if (key != 2) return;

        if (menuCursor.currentMenu == 1) {
            switch (sel) {
                case 0:
                    super.owner.mainScreen.runCommands(new String[] { "trigger", "0" }, false);
                    break;

                case 1:
                    if (!super.owner.mainScreen.loadGame(1)) {
                        super.owner.mainScreen.showMessage(-1, "\u65e0\u6548\u5b58\u6863", null, true);
                    }
                    break;

                case 2:
                    super.owner.helpScreen.showFirstText = true;
                    super.owner.showScreen(super.owner.helpScreen);
                    break;

                case 3:
                    super.owner.helpScreen.showFirstText = false;
                    super.owner.showScreen(super.owner.helpScreen);
                    break;

                // Index 4 enters sound settings and remembers the current volume for cancel. When
                // wapEntry is 1 the second-to-last item opens the WAPURL app property, and any
                // failure is ignored. The last item exits.
                default:
                    if (sel == 4) {
                        state = 2;
                        BattleConfig.savedVolume = BattleConfig.soundVolume;
                    } else if (BattleConfig.wapEntry == 1 && sel == itemCount - 2) {
                        try {
                            String url = Midlet.midletInstance.getAppProperty("WAPURL");
                            Midlet.midletInstance.platformRequest(url);
                        } catch (Exception e) {
                        }
                    } else if (sel == itemCount - 1) {
                        super.owner.mainScreen.exitGame();
                    }
                    break;
            }
        }
    }
}
