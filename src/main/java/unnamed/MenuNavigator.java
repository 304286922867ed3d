/*
 * Keeps a drill-down menu on top of ListMenu, where menuLists is indexed by menu id and menu 1 is
 * the root. Entering a submenu pushes the current menu id and cursor onto indexStack and the
 * chosen item onto historyStack; going back pops both. pollInput first carries out a move recorded
 * on an earlier call, then asks the base list for input and records result 2 as enter and 3 as
 * back. Each move therefore takes effect on the following poll.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuNavigator extends ListMenu {
    private Vector[] menuLists;
    private IntStack indexStack;
    private Stack historyStack;
    public int depth;
    public int currentMenu;
    public int pendingSteps;
    public int pendingAction;
    private boolean initialized;

    public MenuNavigator(Vector[] listsParam) {
        this.indexStack = new IntStack(20);
        this.historyStack = new Stack();
        this.initialized = false;
        this.menuLists = listsParam;
        initialize();
    }

    private void initialize() {

        // The two zeros and the null form a root frame; pollInput pops only while count is above
        // 2, so the root frame stays.
        this.indexStack.push(0);
        this.indexStack.push(0);
        this.historyStack.push(null);
        this.currentMenu = 1;
        this.depth = 1;
        this.pendingAction = 0;
        this.pendingSteps = 0;
        super.setEntries(this.menuLists[this.currentMenu]);
        this.initialized = true;

    }

    public final void resetNavigation() {

        super.reset(); 

        // Until initialize has run, only the base reset happens.
        if(!this.initialized) {
            return;
        } 

        this.indexStack.clear(); 

        this.indexStack.push(0);
        this.indexStack.push(0);
        this.historyStack.removeAllElements();
        this.historyStack.push(null);
        super.current = null;
        this.currentMenu = 1;
        this.depth = 1;
        this.pendingAction = 0;
        this.pendingSteps = 0;
        super.setEntries(this.menuLists[this.currentMenu]);

    }

    public final int getItemCount() {
        return super.lastIndex;
    }

    private void clampCursor() {
        if (this.menuLists[this.currentMenu] != null && this.menuLists[this.currentMenu].size() > 0) {
            if (super.selected >= this.menuLists[this.currentMenu].size())
                super.selected = this.menuLists[this.currentMenu].size() - 1;
        } else {
            // An empty or missing list clears the current item instead of moving the cursor.
            super.current = null;
        }
    }

    public final int getMenuIdAtDepth(int depth) {
        if (depth == 0)
            return this.currentMenu;
        // Pairs are pushed as menu id then cursor, so depth d reads index count - 2d for the id
        // and the next index for the cursor: after entering from menu 1 at cursor 3, count is 4
        // and depth 1 reads indexes 2 and 3.
        return this.indexStack.get(this.indexStack.count - depth * 2);
    }

    public final int getCursorAtDepth(int depth) {
        if (depth == 0)
            return super.selected;
        return this.indexStack.get(this.indexStack.count - depth * 2 + 1);
    }

    public final Object getItemAtDepth(int depth) {
        if (depth == 0)
            return super.current;
        return this.historyStack.elementAt(this.historyStack.size() - depth);
    }

    public final int pollInput() {
        try {

            if (this.pendingAction == 1) {

                this.pendingAction = 0;

                Object sel = this.menuLists[this.currentMenu].elementAt(super.selected);
                int destModuleId;
                // Choice and ActionItem carry the destination in different fields; with any other
                // value the cast or field read throws, and the catch below returns 0.
                if (sel instanceof Choice)
                    destModuleId = ((Choice) sel).targetMenu;
                else
                    destModuleId = ((ActionItem) sel).submenuId;
                // Zero or negative means a leaf item, so the menu stays put.
                if (destModuleId > 0) {
                    this.indexStack.push(this.currentMenu);
                    this.indexStack.push(super.selected);
                    this.historyStack.addElement(sel);
                    this.depth++;
                    this.currentMenu = destModuleId;
                    super.selected = 0;
                    super.setEntries(this.menuLists[this.currentMenu]);
                    clampCursor();
                    // The visible window restarts at the top before clampWindow fits it to the new
                    // list.
                    super.firstVisible = 0;
                    super.lastVisible = super.lastIndex;
                    super.clampWindow();
                }

            }
            // Trace with pendingSteps 2 and nothing pending: the first pass only sets
            // pendingAction to -1, the second pops one level and sets -1 again. One level goes now
            // and one on the next poll.
            do {
                if (this.pendingAction == -1) {
                    this.pendingAction = 0;
                    if (this.indexStack.count > 2) {
                        this.depth--;

                        int savedCursor = this.indexStack.pop();
                        this.currentMenu = this.indexStack.pop();
                        this.historyStack.pop();
                        super.setEntries(this.menuLists[this.currentMenu]);
                        clampCursor();
                        if (savedCursor >= 0 && savedCursor <= this.menuLists[this.currentMenu].size()) {
                            super.selected = savedCursor;
                        } else {
                            super.selected = this.menuLists[this.currentMenu].size() - 1;
                        }

                        super.firstVisible = 0;
                        super.lastVisible = super.lastIndex;
                        super.clampWindow();


                    }
                }
                // each pending step triggers one more level of going back
                if (this.pendingSteps > 0) {
                    this.pendingAction = -1;
                    this.pendingSteps--;
                }
            } while (this.pendingSteps > 0);
            int base = super.pollInput();
            if (base == 1)
                return 1;
            if (base == 2) {
                this.pendingAction = 1;
                return 2;
            }
            if (base == 3) {
                this.pendingAction = -1;
                return 3;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public final void paintMenu(UiComponent ui, Graphics g, int startX, int startY) {
        super.draw(ui, g, startX, -1, -1, startY, -1);
    }
}
