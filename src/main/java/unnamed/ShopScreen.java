/*
 * Runs a four-tab party menu on a 240x320 screen. Tab 0 lists usable inventory items and applies
 * one to a single actor or to the whole party. Tab 1 shows and changes each actor's equipment
 * slots, tab 2 shows a status panel for the actor under the cursor, and tab 3 offers save, load,
 * sound settings and restart. Navigation is a state machine (states 0 to 7) whose earlier states
 * sit on stateStack, so each pushState that opens a sub-screen is paired with a popState that
 * closes it. onKeyPressed handles the tab bar, status and sound states, onUpdate polls listMenu
 * for the list states, paintContent draws by the same state, and listMenu calls back into
 * paintList, paintItem and paintText.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends UiComponent{
   /**
    * Audio track and loop count captured on entering the sound screen (state 7), so raising the
    * volume from mute restarts the same track; -1 until that screen has been opened.
    */
   public int savedTrack = -1;
   public int savedLoops = -1;
   /**
    * Per party slot frame id used to build the "system_4_<id>" image key; -1 marks an unused slot,
    * which ends the portrait loop in paintContent and skips unloading in onUnload.
    */
   private int[] slotIcons = null;
   /**
    * Incremented on each paint; tick % 4 gives the 0-3 pixel offsets in pulseX and pulseY that
    * make the cursors wobble.
    */
   private int tick = 0;
   /**
    * Screen state: 0 tab bar, 1 item list, 2 equipment slot list, 3 equipment candidates, 4 status
    * panel, 5 skill list, 6 system list, 7 sound settings.
    */
   private int state = 0;
   /**
    * Tab under the tab-bar cursor, kept in 0..3 with wrap-around by handleSoftKey.
    */
   private int tab = 0;
   /**
    * Index into items of the chosen actor; moveCursor wraps it within 0..itemCount-1.
    */
   private int cursor = 0;
   /**
    * Equipment slot picked in state 2; in state 3 it indexes slotPalettes and actor.itemIds, so it
    * has to stay below slotPalettes.length (5).
    */
   private int selectedSlot = 0;
   /**
    * Holds the item id currently in the chosen slot while the candidate list is open, so paintItem
    * can mark it; reset to -1 when that list closes.
    */
   private int equippedSlot = -1;
   /**
    * True while a tab 0 entry of odd kind (used on the whole party) is highlighted; it freezes
    * moveCursor and makes paintContent draw the cursor on every portrait.
    */
   private boolean inputLocked = false;
   /**
    * Party size read once in onLoad; cursor wrap-around and the portrait loop use it.
    */
   private int itemCount = 0;
   private int pulseX = 0;
   private int pulseY = 0;
   /**
    * Frame size of "system_21", used to place numbers to the right of the detail panel icons.
    */
   private int headerHeight;
   private int headerWidth;
   /**
    * Set by the back key in the tab bar and handled on the next onUpdate, which resets it and
    * switches mainScreen to state 4.
    */
   private boolean backPressed = false;
   /**
    * Status title position, recomputed each time state 4 is painted.
    */
   private int titleX;
   private int titleY;
   /**
    * Party actors in the order of mainScreen.actors; cursor and slotIcons share these indexes.
    */
   public Vector items;
   /**
    * Inventory entries for the tab 0 list, or the candidates for one equipment slot in state 3.
    */
   public Vector filteredItems;
   /**
    * One entry per equipment slot of the actor under the cursor, rebuilt by fillSlotList.
    */
   public Vector detailItems;
   /**
    * Skills of the actor under the cursor, listed in state 5.
    */
   public Vector selectItems;
   /**
    * Labels of the four system actions shown in state 6.
    */
   public Vector tabLabels;
   public ListMenu listMenu;
   public IntStack stateStack;
   public Choice emptyItem;
   public Choice unequipItem;
   // Integrity keys; every method returns early unless they match SplashCanvas.scrambleTable.
   public static int keyFirst = 44389;
   public static int keySecond = 27563;
   /**
    * Categories passed to ResourceCache.filterItems to build the item list for tab 0.
    */
   private static final short[] slotIndexes = new short[]{0, 1, 2, 3, 4, 5, 30};
   /**
    * One single-entry filter per equipment slot, chosen by selectedSlot to list candidates for
    * that slot.
    */
   private static final short[][] slotPalettes = new short[][]{{10}, {11}, {12}, {13}, {14}};

   /**
    * Resets navigation, loads the shared sprites, builds the lists and party data; onLoad has to
    * complete before any paint or input, and an exception simply ends it with the screen partly
    * built.
    */
   public final void onLoad() {
      if(keySecond != SplashCanvas.scrambleTable[19]) {
         return;
      }
      try {
         this.tick = 0;
         this.state = 0;
         this.tab = 0;
         this.cursor = 0;
         this.inputLocked = false;
         this.itemCount = 0;
         this.pulseX = 0;
         this.pulseY = 0;
         // Sized to the largest party; loadItemList fills one entry per actor and leaves the rest
         // at -1.
         this.slotIcons = new int[BattleConfig.maxPartySize];
         ResourceCache.get("system_1");
         ResourceCache.load("system_5", 11);
         ResourceCache.get("system_9");
         ResourceCache.load("system_11", 11);
         ResourceCache.get("system_14");
         ResourceCache.get("system_15");
         ResourceCache.load("system_12", 4);
         ResourceCache.get("system_20");
         ResourceCache.load("system_21", 4);
         this.headerWidth = ResourceCache.get("system_21").getFrameWidth();
         this.headerHeight = ResourceCache.get("system_21").getFrameHeight();
         this.items = new Vector();
         this.filteredItems = new Vector();
         this.detailItems = new Vector();
         this.selectItems = new Vector();
         this.tabLabels = new Vector();
         this.listMenu = new ListMenu();
         new ListMenu();
         this.stateStack = new IntStack(20);
         // Pushing while state is already 0 stores 0 at the bottom of the stack, so popping from
         // any first-level sub-screen lands back on the tab bar.
         this.pushState(0);
         BattleConfig.addMenuItems(this.tabLabels, new String[]{"\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u58f0\u97f3\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"}, null, null);
         this.emptyItem = new Choice(0, (byte)0, "\u65e0", "", 0, null, null);
         this.unequipItem = new Choice(0, (byte)0, "\u5378\u4e0b\u88c5\u5907", "", 0, null, null);
         new Choice(0, (byte)0, "\u5168\u4f53\u4f7f\u7528", "", 0, null, null);
         // Fixed at load time, so the cursor range does not follow later changes to the party
         // size.
         this.itemCount = this.owner.mainScreen.actors.size();
         // Has to come after slotIcons is allocated, since loadItemList writes into it.
         this.loadItemList(this.items, 0);
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Releases each loaded portrait and the shared sprites; it reads slotIcons, so it depends on
    * onLoad having got past that allocation.
    */
   public final void onUnload() {
      if(keySecond != SplashCanvas.scrambleTable[19]) {
         return;
      }
      for(int slot = 0; slot < BattleConfig.maxPartySize; ++slot) {
         if(this.slotIcons[slot] != -1) {
            ResourceCache.unload(new StringBuffer().append("system_4_").append(this.slotIcons[slot]).toString());
         }
      }

      this.slotIcons = null;
      ResourceCache.unload("system_1");
      ResourceCache.unload("system_5");
      ResourceCache.unload("system_20");
      ResourceCache.unload("system_21");
      ResourceCache.unload("system_14");
      ResourceCache.unload("system_15");
      this.items = null;
      this.filteredItems = null;
      this.detailItems = null;
      this.listMenu = null;
      this.stateStack = null;
      this.emptyItem = null;
      this.unequipItem = null;
   }

   /**
    * Saves the current state before switching; the stack was created with room for 20 entries in
    * onLoad.
    */
   private void pushState(int nextState) {
      if(keyFirst != SplashCanvas.scrambleTable[18]) {
        return;
      }
      this.stateStack.push(this.state);
      this.state = nextState;
   }

   /**
    * Restores the state saved by the matching pushState.
    */
   private void popState() {
      if(keySecond != SplashCanvas.scrambleTable[19]) {
         return;
      }
      this.state = this.stateStack.pop();
   }

   /**
    * Rebuilds target with one entry per BattleConfig.equipSlotCount slot of the given actor,
    * looking up each item id through ResourceCache.getItem and tagging it with flag.
    */
   private void fillSlotList(Vector target, ActionItem character, int flag) {
      if(keySecond != SplashCanvas.scrambleTable[19]) {
         return;
      }
      target.removeAllElements();

      // Builds one entry per equipment slot; an item id of 0 or less shows the shared emptyItem,
      // so all empty slots refer to the same Choice and its targetMenu field is overwritten each time.
      for(int slot = 0; slot < BattleConfig.equipSlotCount; ++slot) {
         Choice slotItem = this.emptyItem;
         if(character.itemIds[slot] > 0) {
            slotItem = ResourceCache.getItem(character.itemIds[slot]);
         }

         slotItem.targetMenu = flag;
         target.addElement(slotItem);
      }

   }

   /**
    * Copies the party into target, stores direction in each actor's submenuId and loads one
    * portrait per actor. Example: an actor whose image info has frameIds[0] of 7 loads
    * "/system/4_7.png" under the key "system_4_7".
    */
   private void loadItemList(Vector target, int direction) {
      if(keyFirst != SplashCanvas.scrambleTable[18]) {
      	return;
      }
      target.removeAllElements();

      // Clearing every slot first means slots past the current party stay -1 and stop the portrait
      // loop.
      for(int slot = 0; slot < BattleConfig.maxPartySize; ++slot) {
         this.slotIcons[slot] = -1;
      }

      for(int index = 0; index < this.owner.mainScreen.actors.size(); ++index) {
         ActionItem actor;
         (actor = (ActionItem)this.owner.mainScreen.actors.elementAt(index)).submenuId = direction;
         target.addElement(actor);
         ImageInfo imageInfo = ResourceCache.get(actor.id);
         this.slotIcons[index] = imageInfo.frameIds[0];
         String iconKey = new StringBuffer().append("system_4_").append(this.slotIcons[index]).toString();
         ResourceCache.put(BattleConfig.loadImage(new StringBuffer().append("/system/4_").append(this.slotIcons[index]).append(".png").toString()), iconKey);
      }

   }

   /**
    * Tab bar input. The back key is deferred through backPressed, confirm (-6 or 8) opens the
    * current tab's sub-screen, and 1 and 6 step the tab with wrap-around, e.g. tab 0 with action 1
    * goes to 3 and tab 3 with action 6 goes to 0.
    */
   private void handleSoftKey(int action) {
      if(keyFirst != SplashCanvas.scrambleTable[18]) {
        return;
      }
      switch(action) {
      case -7:
         this.backPressed = true;
         break;
      case -6:
      case 8:
         if(this.tab == 0) {
            ResourceCache.filterItems(slotIndexes, this.filteredItems, 0);
            this.listMenu.setEntries(this.filteredItems);
            // Tab 0: list usable items and open state 1.
            this.pushState(1);
         } else if(this.tab == 1) {
            // Tab 1: list the slots of the actor under the cursor and open state 2.
            this.fillSlotList(this.detailItems, (ActionItem)this.items.elementAt(this.cursor), 0);
            this.listMenu.setEntries(this.detailItems);
            this.pushState(2);
         } else if(this.tab == 2) {
            // Tab 2: the status panel starts on the first actor.
            this.cursor = 0;
            this.listMenu.reset();
            this.pushState(4);
         } else if(this.tab == 3) {
            // Tab 3: show the system actions in state 6.
            this.listMenu.setEntries(this.tabLabels);
            this.pushState(6);
         }
         break;
      case 1:
         if(this.tab - 1 < 0) {
            this.tab = 3;
         } else {
            --this.tab;
         }
         break;
      case 6:
         if(this.tab + 1 > 3) {
            this.tab = 0;
         } else {
            ++this.tab;
         }
      }

   }

   /**
    * Moves the actor cursor with action 2 (back) or 5 (forward), wrapping at both ends; e.g. with
    * itemCount 3 and cursor 0, action 2 gives cursor 2. In tab 1 the slot list is rebuilt so it
    * follows the new actor.
    */
   private void moveCursor(int direction) {
      if(keySecond != SplashCanvas.scrambleTable[19]) {
         return;
      }
      // A party-wide item is highlighted, so there is no single target to choose.
      if(this.inputLocked) {
         return;
      }
      switch(direction) {
      case 2:
         if(this.cursor - 1 >= 0) {
            --this.cursor;
         } else {
            this.cursor = this.itemCount - 1;
         }

         ActionItem previous = (ActionItem)this.items.elementAt(this.cursor);
         if(this.tab == 1) {
            this.fillSlotList(this.detailItems, previous, 0);
         }
         break;
      case 5:
         if(this.cursor + 1 < this.itemCount) {
            ++this.cursor;
         } else {
            this.cursor = 0;
         }

         ActionItem next = (ActionItem)this.items.elementAt(this.cursor);
         if(this.tab == 1) {
            this.fillSlotList(this.detailItems, next, 0);
         }
      }

   }

   /**
    * Dispatches a key by state. States 1, 2 and 3 get list navigation from listMenu.pollInput in
    * onUpdate, so here states 1 and 2 only move the actor cursor, and states 0, 4, 5 and 7 handle
    * their own keys.
    */
   public final void onKeyPressed(int keyCode) {
      if(keySecond != SplashCanvas.scrambleTable[19]) {
         return;
      }
      int action = this.gameAction(keyCode);
      switch(this.state) {
      case 0:
         this.handleSoftKey(action);
         BattleManager.consume();
         break;
      case 4:
         // Tested on the raw key code before the mapped action; opens the skill list of the actor
         // shown in the status panel.
         if(keyCode == 48) {
            ResourceCache.fillChoices(((ActionItem)this.items.elementAt(this.cursor)).skills, this.selectItems, 0);
            this.listMenu.setEntries(this.selectItems);
            this.pushState(5);
            break;
         }
         // Leaving the status view resets the cursor and drops any skill entries before going
         // back.
         if(action == -7) {
            this.cursor = 0;
            this.selectItems.removeAllElements();
            this.popState();
            break;
         }
         // other keys in the status view move through the party like the lists do
      case 1:
      case 2:
         // While a dialog is open the key is consumed instead of moving the cursor.
         if(!this.owner.mainScreen.dialogBox.isClosed()) {
            BattleManager.consume();
         } else {
            this.moveCursor(action);
         }
         break;
      case 5:
         if(action == -7) {
            this.popState();
         }
         break;
      // Sound settings. On entry from state 6 the old volume was copied to
      // BattleConfig.savedVolume, so -7 restores it and 2/5 change the live volume in the range
      // 0-9.
      case 7:
         switch(action) {
         case -7:
            // Cancel puts back the volume saved on entry; the player gets the volume times 10,
            // e.g. saved volume 4 gives 40.
            BattleConfig.soundVolume = BattleConfig.savedVolume;
            this.owner.audio.setVolume(BattleConfig.savedVolume * 10);
            BattleManager.consume();
            this.popState();
            break;
         case -6:
         case 8:
            // Confirm stores the settings, passing 0 when the volume is at 0 and 1 otherwise.
            if(BattleConfig.soundVolume == 0) {
               BattleConfig.syncSettings(true, this.owner, 0);
            } else {
               BattleConfig.syncSettings(true, this.owner, 1);
            }

            BattleManager.consume();
            this.popState();
            break;
         case 2:
            if(BattleConfig.soundVolume > 0) {
               --BattleConfig.soundVolume;
               this.owner.audio.setVolume(BattleConfig.soundVolume * 10);
            }

            // Reaching 0 mutes and stops playback once; the muted check keeps repeated presses at
            // 0 from doing it again.
            if(BattleConfig.soundVolume <= 0 && !this.owner.audio.muted) {
               this.owner.audio.setMuted(true);
               this.owner.audio.stop();
               BattleConfig.syncSettings(true, this.owner, 0);
            }
            break;
         case 5:
            if(BattleConfig.soundVolume < 9) {
               ++BattleConfig.soundVolume;
               this.owner.audio.setVolume(BattleConfig.soundVolume * 10);
            }

            // Any raise while muted unmutes and restarts the track saved when the sound screen
            // opened.
            if(this.owner.audio.muted) {
               this.owner.audio.setMuted(false);
               this.owner.audio.play(this.savedTrack, this.savedLoops);
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Applies the highlighted list entry. Kind 4 or more is refused with a message and nothing is
    * spent; an odd kind (e.g. 3) goes to every actor, an even kind (e.g. 2) only to character. A
    * used item lowers its inventory count by one and the item list is rebuilt.
    */
   private void useItem(Object character) {
      if(keyFirst != SplashCanvas.scrambleTable[18]) {
      	return;
      }
      Choice item;
      if((item = (Choice)this.listMenu.current).kind >= 4) {
         this.owner.mainScreen.showMessage(-1, "\u65e0\u6cd5\u4f7f\u7528", null, true);
      } else {
         // odd kinds affect the whole party
         if(item.kind % 2 > 0) {
            for(int index = 0; index < this.owner.mainScreen.actors.size(); ++index) {
               ((ActionItem)this.owner.mainScreen.actors.elementAt(index)).applyItem(item);
            }
         } else {
            ((ActionItem)character).applyItem(item);
         }

         ResourceCache.addItem(item.id, -1);
         ResourceCache.filterItems(slotIndexes, this.filteredItems, 4);
      }
   }

   /**
    * Runs on each poll in tab 0, so inputLocked follows the parity of the highlighted entry's
    * kind; action 2 (confirm) uses it on the actor under the cursor.
    */
   private void updateMode(int action) {
      if(keyFirst != SplashCanvas.scrambleTable[18]) {
        return;
      }
      Choice item;
      if(this.listMenu.current instanceof Choice) {
         if((item = (Choice)this.listMenu.current).kind % 2 > 0) {
            this.inputLocked = true;
         } else {
            this.inputLocked = false;
         }
      }

      if(action == 2) {
         this.useItem(this.items.elementAt(this.cursor));
      }

   }

   /**
    * Per-frame logic. A pending back press wins, an open dialog halts everything else, and
    * otherwise the list states poll listMenu, where 2 means confirm and 3 means cancel.
    */
   public final void onUpdate() {
      if(keySecond != SplashCanvas.scrambleTable[19]) {
         return;
      }
      if(this.backPressed) {
         this.backPressed = false;
         this.owner.mainScreen.changeState(4);
      } else if(!this.owner.mainScreen.dialogBox.isClosed()) {
         BattleManager.consume();
      } else {
         switch(this.state) {
         case 0:
            this.pulseX = this.tick % 4;
            break;
         case 1:
         case 2: {
            this.pulseY = this.tick % 4;
            int listAction = this.listMenu.pollInput();
            if(this.tab == 0) {
               this.updateMode(listAction);
            }

            // Choosing an equipment slot builds its candidate list and opens state 3.
            if(this.tab == 1 && listAction == 2) {
               this.selectedSlot = this.listMenu.selected;
               ResourceCache.filterItems(slotPalettes[this.selectedSlot], this.filteredItems, 0);
               ActionItem actor = (ActionItem)this.items.elementAt(this.cursor);

               for(int index = 0; index < this.filteredItems.size(); ++index) {
                  // params[1] holds the element an item is bound to; 0 means it fits any actor.
                  short element = ((Choice)this.filteredItems.elementAt(index)).params[1];
                  // drop items bound to another element than the actor's
                  if(element != 0 && element != actor.element) {
                     // Stepping index back keeps the loop from skipping the entry that slides into
                     // the removed position.
                     this.filteredItems.removeElementAt(index--);
                  }
               }

               // Index 0 of the candidate list is the unequip entry, which state 3 and paintItem
               // treat apart from the rest.
               this.filteredItems.insertElementAt(this.unequipItem, 0);
               this.listMenu.setEntries(this.filteredItems);
               // Remembers what is in the slot now so paintItem can mark it.
               this.equippedSlot = actor.itemIds[this.selectedSlot];
               this.pushState(3);
            }

            // Cancel clears the party-wide lock and the cursor before leaving the list.
            if(listAction == 3) {
               this.inputLocked = false;
               this.cursor = 0;
               this.equippedSlot = -1;
               this.popState();
            }
            break;
         }
         case 3: {
            int listAction;
            if((listAction = this.listMenu.pollInput()) == 2) {
               Choice item = (Choice)this.listMenu.current;
               ActionItem actor = (ActionItem)this.items.elementAt(this.cursor);
               // Entries after index 0 are equipped with true; index 0 passes the slot's current
               // item with false.
               if(this.listMenu.selected > 0) {
                  actor.equip(item, true);
               } else {
                  actor.equip(ResourceCache.getItem(actor.itemIds[this.selectedSlot]), false);
               }

               this.fillSlotList(this.detailItems, actor, 0);
               // Forcing cancel means both confirm and back rebuild the slot list and return to
               // state 2.
               listAction = 3;
            }

            if(listAction == 3) {
               this.fillSlotList(this.detailItems, (ActionItem)this.items.elementAt(this.cursor), 0);
               this.listMenu.setEntries(this.detailItems);
               this.equippedSlot = -1;
               this.popState();
            }
            break;
         }
         case 4:
            this.pulseY = this.tick % 4;
            break;
         case 5:
            this.listMenu.pollInput();
            break;
         // System actions. Save and load report failure through a message box; entry 2 opens the
         // sound screen and entry 3 pauses audio and restarts the owner.
         case 6: {
            int listAction;
            if((listAction = this.listMenu.pollInput()) == 2) {
               switch(this.listMenu.selected) {
               case 0:
                  if(this.owner.mainScreen.saveGame(1, false)) {
                     this.owner.mainScreen.showMessage(-1, "\u5b58\u6863\u5b8c\u6210", null, true);
                  } else {
                     this.owner.mainScreen.showMessage(-1, "\u6b64\u5904\u4e0d\u884c", null, true);
                  }
                  break;
               case 1:
                  if(!this.owner.mainScreen.loadGame(1)) {
                     this.owner.mainScreen.showMessage(-1, "\u65e0\u6548\u5b58\u6863", null, true);
                  }
                  break;
               case 2:
                  // The current track, loops and volume are saved first so the sound screen can
                  // restore them on cancel or unmute.
                  this.savedTrack = this.owner.audio.currentTrack;
                  this.savedLoops = this.owner.audio.currentLoops;
                  BattleConfig.savedVolume = BattleConfig.soundVolume;
                  this.pushState(7);
                  break;
               case 3:
                  this.owner.audio.pause();
                  this.owner.restart();
                  break;
               default:
               }
            }

            if(listAction == 3) {
               this.popState();
            }
            break;
         }
         default:
            break;
         }
      }

   }

   /**
    * Draws the bottom stat panel: four icons from "system_21" in a 2x2 grid at x 1 and 96, rows at
    * y 278 and 299, each centred in a 21-pixel row, e.g. frame height 15 gives rowOffset 3. It is
    * called with null in state 2 and with the highlighted candidate in state 3.
    */
   private void drawDetailPanel(Graphics g, Choice item) {
      if(keyFirst != SplashCanvas.scrambleTable[18]) {
      	return;
      }
      int[] stats = new int[]{0, 0, 0, 0};
      SpriteSheet iconSheet = ResourceCache.get("system_21");
      int rowOffset = (21 - iconSheet.getFrameHeight()) / 2;
      ActionItem actor = (ActionItem)this.items.elementAt(this.cursor);
      this.drawBackground(g, 4);

      for(int row = 0; row < 2; ++row) {
         for(int column = 0; column < 2; ++column) {
            iconSheet.drawFrame(g, column + row * 2, 1 + 95 * column, 278 + rowOffset + 21 * row);
         }
      }

      // With no item each value is getStat(n, 3) + getStat(n, 0); with a candidate only getStat(n,
      // 0) is shown.
      stats[0] = (int)(item == null?actor.getStat(6, 3) + actor.getStat(6, 0):actor.getStat(6, 0));
      stats[1] = (int)(item == null?actor.getStat(8, 3) + actor.getStat(8, 0):actor.getStat(8, 0));
      stats[2] = (int)(item == null?actor.getStat(7, 3) + actor.getStat(7, 0):actor.getStat(7, 0));
      stats[3] = (int)(item == null?actor.getStat(9, 3) + actor.getStat(9, 0):actor.getStat(9, 0));
      g.setClip(0, 0, 240, 320);
      BattleConfig.drawNumber(g, "system_11", 0 + this.headerWidth + 1 + 21, 278 + rowOffset + (this.headerHeight - 11) / 2, stats[0], false, false);
      BattleConfig.drawNumber(g, "system_11", 95 + this.headerWidth + 1 + 21, 278 + rowOffset + (this.headerHeight - 11) / 2, stats[1], false, false);
      BattleConfig.drawNumber(g, "system_11", 0 + this.headerWidth + 1 + 21, 299 + rowOffset + (this.headerHeight - 11) / 2, stats[2], false, false);
      BattleConfig.drawNumber(g, "system_11", 95 + this.headerWidth + 1 + 21, 299 + rowOffset + (this.headerHeight - 11) / 2, stats[3], false, false);
      // Bonus numbers are drawn only for a real candidate, not for the unequip entry at index 0.
      if(this.listMenu.selected <= 0) {
         return;
      }
      if(item == null) {
         return;
      }
      // params hold two header values followed by (stat, bonus, extra) triples
      int effectCount = (item.params.length - 2) / 3;

      // Example: params of length 8 give (8 - 2) / 3 = 2 effects. Only stat types 6, 8, 7 and 9
      // are drawn, each next to the cell of the same stat with frame 2 of "system_12" beside it.
      for(int effect = 0; effect < effectCount; ++effect) {
         short statType = item.params[2 + effect * 3];
         short statBonus = item.params[3 + effect * 3];
         if(statType == 6) {
            BattleConfig.drawNumber(g, "system_5", 0 + this.headerWidth + 1 + 21 + 15 + 2, 278 + rowOffset + (this.headerHeight - 11) / 2, statBonus, false, false);
            ResourceCache.get("system_12").drawFrame(g, 2, 0 + this.headerWidth + 1 + 21 + 1, 278 + rowOffset - 1);
         } else if(statType == 8) {
            BattleConfig.drawNumber(g, "system_5", 95 + this.headerWidth + 1 + 21 + 15 + 2, 278 + rowOffset + (this.headerHeight - 11) / 2, statBonus, false, false);
            ResourceCache.get("system_12").drawFrame(g, 2, 95 + this.headerWidth + 1 + 21 + 1, 278 + rowOffset - 1);
         } else if(statType == 7) {
            BattleConfig.drawNumber(g, "system_5", 0 + this.headerWidth + 1 + 21 + 15 + 2, 299 + rowOffset + (this.headerHeight - 11) / 2, statBonus, false, false);
            ResourceCache.get("system_12").drawFrame(g, 2, 0 + this.headerWidth + 1 + 21 + 1, 299 + rowOffset - 1);
         } else if(statType == 9) {
            BattleConfig.drawNumber(g, "system_5", 95 + this.headerWidth + 1 + 21 + 15 + 2, 299 + rowOffset + (this.headerHeight - 11) / 2, statBonus, false, false);
            ResourceCache.get("system_12").drawFrame(g, 2, 95 + this.headerWidth + 1 + 21 + 1, 299 + rowOffset - 1);
         }
      }
   }

   /**
    * Draws a frame: background, one column per actor with portrait and four numbers, the tab bar
    * with its cursor, then the part for the current state. Any exception ends the frame early.
    */
   public final void paintContent(Graphics g) {
      if(keySecond != SplashCanvas.scrambleTable[19]) {
         return;
      }
      try {
         ++this.tick;
         g.setClip(0, 0, 240, 320);
         if(this.state == 4) {
            this.drawBackground(g, -2);
         } else {
            this.drawBackground(g, -1);
         }

         SpriteSheet cursorSprite = ResourceCache.get("system_9");
         int digitWidth = ResourceCache.get("system_5").getFrameWidth();
         int digitHeight = ResourceCache.get("system_5").getFrameHeight();
         int labelWidth = ResourceCache.get("system_1").getFrameWidth();
         // Centres the label plus three digits in a 63-pixel column, e.g. labelWidth 15 and
         // digitWidth 6 give (63 - 15 - 18) / 2 + 18 = 33, and maxStatX = 33 + 24 - 2 = 55.
         int statX = (63 - labelWidth - 3 * digitWidth) / 2 + 3 * digitWidth;
         int maxStatX = statX + digitWidth * 4 - 2;

         // Each actor gets a 63-pixel column offset by slot * 63; the loop ends at itemCount or at
         // the first slot with no portrait.
         for(int slot = 0; slot < this.itemCount && this.slotIcons[slot] != -1; ++slot) {
            SpriteSheet portrait;
            (portrait = ResourceCache.get(new StringBuffer().append("system_4_").append(this.slotIcons[slot]).toString())).draw(g, (63 - portrait.getFrameWidth()) / 2 + 63 * slot + 4, (40 - portrait.getFrameHeight()) / 2);
            ActionItem actor = (ActionItem)this.items.elementAt(slot);
            ResourceCache.get("system_1").draw(g, statX - 3 * digitWidth - labelWidth + slot * 63, 42);
            BattleConfig.drawNumber(g, "system_5", statX + 1 + slot * 63, 42, actor.getStat(3, 0), false, false);
            ResourceCache.get("system_5").drawFrame(g, 10, statX + 1 + slot * 63, 43);
            BattleConfig.drawNumber(g, "system_5", maxStatX + 1 + slot * 63, 42, actor.getStat(2, 3), false, false);
            BattleConfig.drawNumber(g, "system_5", statX + 1 + slot * 63, 42 + digitHeight + 5, actor.getStat(5, 0), false, false);
            ResourceCache.get("system_5").drawFrame(g, 10, statX + 1 + slot * 63, 43 + digitHeight + 5);
            BattleConfig.drawNumber(g, "system_5", maxStatX + 1 + slot * 63, 42 + digitHeight + 5, actor.getStat(4, 3), false, false);
            // The cursor marks the chosen actor, or every actor while a party-wide item is
            // highlighted.
            if(this.cursor == slot || this.inputLocked) {
               cursorSprite.draw(g, (63 - portrait.getFrameWidth()) / 2 + 63 * slot + 4 + this.pulseY - cursorSprite.getFrameWidth() / 2, (40 - portrait.getFrameHeight()) / 2 + (portrait.getFrameHeight() - cursorSprite.getFrameHeight()) / 2);
            }
         }

         SpriteSheet tabBar;
         (tabBar = ResourceCache.get("system_20")).draw(g, 240 - tabBar.getFrameWidth(), 0);
         // The tab cursor sits 30 pixels per tab lower, e.g. tab 2 at y 75.
         cursorSprite.draw(g, 240 - tabBar.getFrameWidth() + 2 + this.pulseX, this.tab * 30 + 15);
         switch(this.state) {
         case 0:
         default:
            break;
         case 2:
            this.drawDetailPanel(g, null);
            // the slot list is drawn on top of the detail panel
         case 1:
         case 3:
         case 6:
            this.listMenu.draw(this, g, 9, 4, 65, 181, 208);
            break;
         case 4:
            // Status panel, centred in the 190x260 area below y 60 with the portrait 10 pixels
            // above it.
            SpriteSheet titleSprite = ResourceCache.get("system_15");
            SpriteSheet statusFrame = ResourceCache.get("system_14");
            SpriteSheet portrait = ResourceCache.get(new StringBuffer().append("system_4_").append(this.slotIcons[this.cursor]).toString());
            ActionItem actor = (ActionItem)this.items.elementAt(this.cursor);
            int panelX = (190 - statusFrame.getFrameWidth()) / 2;
            int panelY = 60 + (260 - statusFrame.getFrameHeight()) / 2;
            this.titleX = panelX + (statusFrame.getFrameWidth() - titleSprite.getFrameWidth()) / 2;
            this.titleY = panelY + statusFrame.getFrameHeight() - titleSprite.getFrameHeight();
            titleSprite.getFrameWidth();
            titleSprite.getFrameHeight();
            portrait.draw(g, panelX, panelY - 10);
            statusFrame.draw(g, panelX, panelY);
            g.setColor(0);
            BattleConfig.drawShadowedText(g, actor.displayName, panelX + 36, panelY - 18 - 1);
            BattleConfig.drawNumber(g, "system_5", panelX + 75, panelY + 3, actor.getStat(0, 0), false, false);
            BattleConfig.drawNumber(g, "system_5", panelX + 44, panelY + 24, actor.getStat(6, 3) + actor.getStat(6, 0), false, false);
            BattleConfig.drawNumber(g, "system_5", panelX + 99, panelY + 24, actor.getStat(7, 3) + actor.getStat(7, 0), false, false);
            BattleConfig.drawNumber(g, "system_5", panelX + 44, panelY + 49, actor.getStat(8, 3) + actor.getStat(8, 0), false, false);
            BattleConfig.drawNumber(g, "system_5", panelX + 99, panelY + 49, actor.getStat(9, 3) + actor.getStat(9, 0), false, false);
            BattleConfig.drawNumber(g, "system_5", panelX + statusFrame.getFrameWidth(), panelY + 66, actor.getStat(1, 0), false, false);
            // The last number is BattleConfig.triangularCost of stat 0 minus stat 1.
            BattleConfig.drawNumber(g, "system_5", panelX + statusFrame.getFrameWidth(), panelY + 84, BattleConfig.triangularCost(actor.getStat(0, 0)) - actor.getStat(1, 0), false, false);
            titleSprite.draw(g, this.titleX, this.titleY);
            break;
         case 5:
            this.listMenu.draw(this, g, 8, 4, 65, 181, 208);
            break;
         case 7:
            BattleConfig.drawSoundSettings(g);
         }
      } catch (Exception e) {
         return;
      }

   }

   /**
    * Fills the background bands chosen by sectionIndex: 0 top 40 pixels, 1 the 20-pixel strip
    * below, 2 the area from y 60, 3 the 50-pixel right column, 4 the bottom 42 pixels. -1 draws
    * all bands; -2 draws all but the bottom strip and its divider. The bottom strip is also filled
    * whenever state is 0.
    */
   private void drawBackground(Graphics g, int sectionIndex) {
      if(keyFirst != SplashCanvas.scrambleTable[18]) {
      	return;
      }
      g.setClip(0, 0, 240, 320);
      if(sectionIndex == 0 || sectionIndex == -1 || sectionIndex == -2) {
         // Each sectionColors entry is split into three bytes passed as red, green and blue.
         g.setColor(BattleConfig.lowByte(BattleConfig.sectionColors[0]), BattleConfig.midByte(BattleConfig.sectionColors[0]), BattleConfig.highByte(BattleConfig.sectionColors[0]));
         g.fillRect(0, 0, 190, 40);
      }

      if(sectionIndex == 1 || sectionIndex == -1 || sectionIndex == -2) {
         g.setColor(BattleConfig.lowByte(BattleConfig.sectionColors[1]), BattleConfig.midByte(BattleConfig.sectionColors[1]), BattleConfig.highByte(BattleConfig.sectionColors[1]));
         g.fillRect(0, 40, 190, 20);
      }

      if(sectionIndex == 2 || sectionIndex == -1 || sectionIndex == -2) {
         g.setColor(BattleConfig.lowByte(BattleConfig.sectionColors[2]), BattleConfig.midByte(BattleConfig.sectionColors[2]), BattleConfig.highByte(BattleConfig.sectionColors[2]));
         g.fillRect(0, 60, 190, 260);
      }

      if(sectionIndex == 3 || sectionIndex == -1 || sectionIndex == -2) {
         g.setColor(BattleConfig.lowByte(BattleConfig.sectionColors[3]), BattleConfig.midByte(BattleConfig.sectionColors[3]), BattleConfig.highByte(BattleConfig.sectionColors[3]));
         g.fillRect(190, 0, 50, 320);
      }

      if(sectionIndex == 4 || sectionIndex == -1 || this.state == 0) {
         g.setColor(BattleConfig.lowByte(BattleConfig.sectionColors[4]), BattleConfig.midByte(BattleConfig.sectionColors[4]), BattleConfig.highByte(BattleConfig.sectionColors[4]));
         g.fillRect(0, 278, 240, 42);
      }

      g.setColor(110, 15, 0);
      g.drawLine(0, 40, 190, 40);
      g.drawLine(0, 60, 190, 60);
      if(sectionIndex != -2) {
         g.drawLine(0, 278, 190, 278);
      }

      g.drawLine(190, 0, 190, 319);
      // Money is shown above the bottom strip only in state 0.
      if((sectionIndex == 5 || sectionIndex == -1 || sectionIndex == -2) && this.state == 0) {
         SpriteSheet digits = ResourceCache.get("system_11");
         BattleConfig.drawNumber(g, "system_11", 227, 278 - digits.getFrameHeight() - 2, this.owner.mainScreen.money, false, false);
         ResourceCache.get("system_12").draw(g, 228, 278 - digits.getFrameHeight() - 2);
      }

   }

   /**
    * Draws description text only in tab 0 or the skill list (state 5), from (4, 282) in 19-pixel
    * lines. Example of the wrap: after a character lineX is 170 and the next is 12 wide, 4 + 170 +
    * 12 = 186 > 185, so the next line starts. It returns true even for null text or when nothing
    * is drawn.
    */
   public final boolean paintText(Graphics g, String text) {
      if(keySecond != SplashCanvas.scrambleTable[19]) {
         return false;
      }
      int lineX = 0;
      int lineY = 0;
      if(this.tab == 0 || this.state == 5) {
         if(text == null) {
            return true;
         }

         g.setColor(BattleConfig.textColor);

         for(int charIndex = 0; charIndex < text.length(); ++charIndex) {
            char current = text.charAt(charIndex);
            BattleConfig.drawCharacter(g, current, 4 + lineX, 282 + lineY, true);
            lineX += BattleConfig.charWidth(current);
            int nextWidth = 0;
            if(charIndex + 1 < text.length()) {
               nextWidth = BattleConfig.charWidth(text.charAt(charIndex + 1));
            }

            // wrap when the next character would pass the text box edge
            if(4 + lineX + nextWidth > 185) {
               lineX = 0;
               lineY += 19;
            }
         }
      }

      return true;
   }

   /**
    * Draws the entries and scroll bar at the menu origin; in state 3 it also draws the detail
    * panel for the highlighted candidate so the stat preview follows the selection.
    */
   public final boolean paintList(Graphics g, Vector entries) {
      if(keyFirst != SplashCanvas.scrambleTable[18]) {
      	return false;
      }
      g.setClip(0, 0, 240, 320);
      this.listMenu.drawEntries(this, g, entries, this.listMenu.originX, this.listMenu.originY, -1);
      this.listMenu.drawScrollBar(g, this.listMenu.originX, this.listMenu.originY, -1, -1);
      if(this.state == 3) {
         Choice selectedItem = (Choice)entries.elementAt(this.listMenu.selected);
         g.setClip(0, 0, 240, 320);
         this.drawDetailPanel(g, selectedItem);
      }

      return true;
   }

   /**
    * Draws one list row. In the tab 1 slot list a row shows the slot category and the slot item's
    * name centred in a 134-pixel field; other rows show the label and, in tab 0, an amount where 0
    * or less is shown as 1.
    */
   public final boolean paintItem(Graphics g, int index, Object rawItem, int x, int y) {
      if(keySecond != SplashCanvas.scrambleTable[19]) {
         return false;
      }
      Choice item = null;
      g.setClip(0, 0, 240, 320);
      switch(this.state) {
      case 1:
      case 2:
      case 5:
      case 6:
         if(rawItem instanceof Choice) {
            item = (Choice)rawItem;
         }

         if(this.tab == 1 && this.state == 2) {
            if(index < BattleConfig.itemCategories.length) {
               String category = BattleConfig.itemCategories[index];
               BattleConfig.drawCharWithShadow(g, category, x, y);
               String name = ((Choice)this.detailItems.elementAt(index)).label;
               BattleConfig.drawShadowedText(g, name, x + 36 + (134 - BattleConfig.measureText(name)) / 2, y);
            }
         } else {
            byte level;
            if((level = item.amount) <= 0) {
               level = 1;
            }

            if(this.state == 5) {
               // The skill list turns off listMenu.redraw while drawing its rows.
               this.listMenu.redraw = false;
            }

            this.listMenu.drawLabel(g, item, item.label, x, y, -1);
            if(this.tab == 0) {
               BattleConfig.drawNumber(g, "system_11", 165, y + 3, level, false, false);
            }
         }
         break;
      case 3:
         if(rawItem instanceof Choice) {
            item = (Choice)rawItem;
         }

         byte level;
         if((level = item.amount) <= 0) {
            level = 1;
         }

         this.listMenu.drawLabel(g, item, item.label, x, y, -1);
         // Marks the candidate that is equipped now; index 0, the unequip entry, gets no marker
         // and no count.
         if(item.id == this.equippedSlot && index > 0) {
            ResourceCache.get("system_12").drawFrame(g, 3, 166, y + 3);
         }

         if(index > 0) {
            BattleConfig.drawNumber(g, "system_11", 165, y + 3, level, false, false);
         }
         break;
      default:
      }

      return true;
   }

   /**
    * Draws nothing; returns true once the key check passes.
    */
   public final boolean paintPart(Graphics g) {
      if(keyFirst != SplashCanvas.scrambleTable[18]) {
      	return false;
      }
      return true;
   }

}
