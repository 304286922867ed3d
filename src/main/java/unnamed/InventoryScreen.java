/*
 * Shop screen that lists stock items with their price (buy mode) or owned amount (sell mode) over
 * the map view, and lets the player buy or sell the highlighted one. onLoad builds a three-level
 * MenuNavigator whose level 1 is the inventory Vector and level 2 a two-entry action list.
 * onUpdate reads the navigator's poll result and changes the owner's money and stock. paintContent
 * draws the map, the menu and a money panel, and paintItem is the per-row hook that
 * ListMenu.drawEntries calls on its UiComponent. The static buyMode must be set before onLoad,
 * because sell mode prunes empty entries there.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends UiComponent {
    /**
     * Static, so it is shared by every instance. It selects price plus coin icon or owned amount
     * in the rows, and buying or selling in onUpdate.
     */
    public static boolean buyMode = true;
    private Vector itemList = null;
    public Vector inventory = new Vector();
    private MenuNavigator menu = null;
    private SpriteSheet coinIcon;
    /**
     * Category list handed to ResourceCache.filterItems each time removeFinished runs.
     */
    private static final short[] categoryIds = {0,1,2,3,4,5,6,7,10,11,12,13,14};

    /**
     * At level 1 it draws the whole row and returns true, so drawEntries skips its default label.
     * At level 2 in sell mode it only draws the sale-price title bar and returns false, so the
     * action labels are still drawn.
     */
    public final boolean paintItem(Graphics g, int index, Object obj, int x, int y) {
        g.setClip(0, 0, 240, 320);
        // The vertical offset for icons and numbers within a 20 pixel row.
        int spacing = 5;
        if (menu.currentMenu == 1) {
            Choice item = (Choice)obj;
            int[] layout = BattleConfig.layoutItemLabel(g, x, y, item);
            int labelW = BattleConfig.measureText(item.label);
            // Centres the label in a 180-pixel row after the space the item layout uses. For
            // layout[2]=20 and labelW=60: (180 - 30 - 60) / 2 = 45.
            int shifted = (180 - (50 - layout[2]) - labelW) / 2;
            int labelX = x + shifted;
            BattleConfig.drawShadowedText(g, item.label, labelX, y);
            int value;
            if (buyMode) {
                value = item.price;
                int offset = 180 - 10 - 1 - 2 - coinIcon.getFrameWidth();
                coinIcon.drawFrame(g, 0, x + offset, y + spacing);
            } else {
                value = item.amount;
            }
            // Negative prices or amounts are shown as 0.
            value = value < 0 ? 0 : value;
            int numberX = x + 180 - 10 - coinIcon.getFrameWidth() - 4;
            BattleConfig.drawNumber(g, "system_11", numberX, y + spacing, value, !buyMode, false);
            return true;
        } else if (menu.currentMenu == 2 && !buyMode) {
            Choice item = (Choice)menu.getItemAtDepth(1);
            // Integer halving, so a price of 7 shows 3. This matches the money onUpdate credits on
            // a sale.
            int halfPrice = item.price / 2;
            String text = new StringBuffer().append(BattleConfig.labelArray[13]).append(halfPrice).toString();
            BattleConfig.drawTitleBar(g, text);
            SpriteSheet icon = ResourceCache.get("system_12");
            int iconX = BattleConfig.measureText(text) + 5;
            // The coin icon goes just right of the title text, at y 302.
            icon.drawFrame(g, 0, iconX, 302);
        }
        return false;
    }

    /**
     * Refreshes the inventory through filterItems, then drops every entry whose amount is 0 or
     * less.
     */
    private void removeFinished() {
        ResourceCache.filterItems(categoryIds, inventory, 2);
        for (int i = 0; i < inventory.size(); i++) {
            Choice item;
            if ((item = (Choice)inventory.elementAt(i)).amount <= 0) {
                // Decrementing i re-checks the index that the next element has shifted into, so
                // two empty entries in a row are both removed.
                inventory.removeElementAt(i--);
            }
        }
    }

    public final void paintContent(Graphics g) {
        // The map is painted first, so the menu and money panel appear on top of it.
        super.owner.mapView.paintContent(g);
        if (menu.currentMenu != 2) {
            menu.paintMenu(this, g, 5, 180);
        } else {
            menu.paintMenu(this, g, 2, -1);
        }
        int panelX = 186;
        BattleConfig.drawPanel(g, panelX, 5, 54, 16, BattleConfig.panelColors);
        g.setColor(16777215);
        int textX = 224;
        BattleConfig.drawNumber(g, "system_11", textX, 9, super.owner.mainScreen.money, false, false);
        coinIcon.drawFrame(g, 0, 226, 7);
    }

    public final void onLoad() {
        try {
            itemList = new Vector();
            // Index 0 is null. Only depths 1 (items) and 2 (actions) carry lists.
            menu = new MenuNavigator(new Vector[]{null, inventory, itemList});
            String[] actions = new String[] {BattleConfig.labelArray[14], BattleConfig.labelArray[15]};
            BattleConfig.addMenuItems(itemList, actions, null, null);
            coinIcon = ResourceCache.get("system_12");
            menu.resetNavigation();
            // Sell mode hides items the player no longer owns before the first paint.
            if (!buyMode) removeFinished();
        } catch (Exception e) {
        }
    }

    public final void onUnload() {
        itemList = null;
        menu = null;
        coinIcon = null;
    }

    public final void onUpdate() {
        int result = this.menu.pollInput();
        boolean needRestart = false;
        // Poll result 3 on the item list leaves the shop through changeState(4).
        if (this.menu.currentMenu == 1 && result == 3) {
            super.owner.mainScreen.changeState(4);
            return;
        }
        if (this.menu.currentMenu == 2 && result == 2) {
            if (this.menu.selected == 0) {
                Choice item = (Choice)this.menu.getItemAtDepth(1);
                if (buyMode) {
                    int price;
                    if (super.owner.mainScreen.money >= (price = item.price)) {
                        if (item.params != null) {
                            for (int i = 0; i < item.params.length; i++) {
                                // A 64 in params marks a purchase that runs a trigger instead. The
                                // element after it is the trigger id, so a 64 must never be the
                                // last entry.
                                if (item.params[i] == 64) {
                                    needRestart = true;
                                    super.owner.mainScreen.runCommands(new String[] {
                                        "trigger", String.valueOf(item.params[i + 1])
                                    }, true);
                                    break;
                                }
                            }
                        }
                        // Trigger purchases return before any stock or money change.
                        if (needRestart) {
                            this.menu.pendingSteps = 1;
                            return;
                        }
                        // Money is charged only when adjustStock returns false. Otherwise message
                        // 16 is shown and nothing is paid.
                        if (!ResourceCache.adjustStock(item.id, 1)) {
                            super.owner.mainScreen.money = super.owner.mainScreen.money - item.price;
                        } else {
                            super.owner.mainScreen.showMessage(-1, BattleConfig.labelArray[16], null, true);
                        }
                    } else {
                        super.owner.mainScreen.showMessage(-1, BattleConfig.labelArray[17], null, true);
                    }
                } else {
                    // Selling credits half the price (integer division), removes one unit, and
                    // prunes the list so a sold-out item disappears.
                    super.owner.mainScreen.money += item.price / 2;
                    ResourceCache.adjustStock(item.id, -1);
                    removeFinished();
                }
            }
            // Any confirm at level 2, including the second action, sets pendingSteps to 1.
            this.menu.pendingSteps = 1;
        }
    }

    public final boolean paintPart(Graphics g) {
        return true;
    }
}
