package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import Engine.Midlet;

/**
 * What the in-game menu saves in the RMS record "record" (party, inventory, money, event flags,
 * map and place) comes back through "continue" on the title menu, after the game went on and left.
 */
public class SaveLoadTest {

  /**
   * Fingerprint of the active units, then the reserve units, with '|' before each list: id, name,
   * stats 0-12 in column 0, stats 0-51 in column 3, skills, items and the defeated mark. Two equal
   * strings mean an equal party.
   */
  private static String party() {
    StringBuffer s = new StringBuffer();
    for (int v = 0; v < 2; v++) {
      Vector units = v == 0 ? engine().actors : engine().reserveActors;
      s.append('|');
      for (int i = 0; i < units.size(); i++) {
        ActionItem u = (ActionItem) units.elementAt(i);
        s.append(u.id).append(u.displayName);
        for (int j = 0; j < 13; j++) s.append(',').append(u.getStat(j, 0));
        for (int j = 0; j < 52; j++) s.append(',').append(u.getStat(j, 3));
        s.append(Arrays.toString(u.skills)).append(Arrays.toString(u.itemIds)).append(u.defeated).append(';');
      }
    }
    return s.toString();
  }

  /**
   * Fingerprint of event flags, stock, money, map id, and the player's place and facing.
   */
  private static String world() throws Exception {
    Sprite p = player();
    return Arrays.toString((boolean[]) field(ResourceCache.class, "eventFlags"))
        + Arrays.toString((byte[]) field(ResourceCache.class, "stock"))
        + " money " + engine().money + " map " + Midlet.mainScreen.mapView.mapId + " at " + p.posX + "," + p.posY + "," + p.facing;
  }

  @Test
  public void continueOnTheTitlePutsBackWhatTheMenuSaved() throws Exception {
    startToTitle();
    newGame();
    closeDialog();
    // The new game has run event 0 and holds a potion; the party is hurt.
    script(new String[] {"state", "17", "5"});
    // Fingerprints taken before the script has reached actor 1 would hold the unhurt party.
    waitUntil(() -> ((ActionItem) engine().actors.elementAt(1)).getStat(5, 0) == 5);
    String party = party();
    String world = world();
    assertTrue(world, ResourceCache.isEventSet(0) && ResourceCache.hasItem(1, 1));

    openMenu();
    key(UP); // tab 3: system menu
    key(FIRE);
    key(FIRE); // save
    waitUntil(() -> engine().dialogBox.isClosed());
    key(SOFT_RIGHT);
    key(SOFT_RIGHT);
    waitUntil(() -> activeState() == Midlet.mainScreen.mapView);

    // The game goes on: a step, money, an item, the party healed; then back to the title.
    walkTo(UP, 9, 11);
    script(new String[] {"money", "25"}, new String[] {"item", "2", "1"}, new String[] {"state", "-1", "-1"});
    waitUntil(() -> ResourceCache.hasItem(2, 1));
    // Without this change the final party comparison would pass even if nothing were loaded.
    assertNotEquals(party, party());
    openMenu();
    key(UP);
    key(FIRE);
    for (int i = 0; i < 3; i++) {
      tap(DOWN);
    }
    key(FIRE); // back to the title: a new engine, the cached tables and stock dropped
    waitForTitle();
    // An item seen after continue can then only come from the loaded record.
    assertFalse("the stock is dropped", ResourceCache.hasItem(1, 1));

    tap(DOWN);
    // The cursor must be on item 1, continue, before FIRE.
    assertEquals(1, ((ListMenu) field(Midlet.mainScreen.menuScreen, "menuCursor")).selected);
    tap(FIRE); // continue
    // The save was made on row 12 and the walk went to row 11, so row 12 shows the loaded place.
    waitUntil(() -> activeState() == Midlet.mainScreen.mapView && player() != null && player().posY == 12, 30000);
    assertEquals(world, world());
    assertEquals(party, party());
  }
}
