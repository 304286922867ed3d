/*
 * Runs a turn-based battle between ground units, which the player steers through a menu and which
 * fill the bottom status panel, and airborne units, which act through performAiAction. Units are
 * added with addUnit, then onLoad saves the playing track, loads sprites, lays units out and bakes
 * the status panel into the map view's buffer 0, which loadMap also draws tiles into. Each frame
 * onUpdate either animates units and handles menu input, or recounts the living units and rotates
 * the shared units record to the next actor. When one side is empty, endTurn runs once and pays
 * out rewards or reports defeat or escape. onUnload restores the previous music, frees resources
 * and resets counters so the scene can be reused.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends UiComponent {
	
	/**
	 * Sprite sheet key used for map tiles when mapPicId is not negative at loadMap time.
	 */
	public String resourceName;
	private SpriteSheet mapImage;
	
	/**
	 * One byte per tile in row-major order, mapWidth * mapHeight entries, filled by loadMap.
	 */
	private byte[] tileData=null;
    private int mapWidth;
    private int mapHeight;
    /**
     * One entry per ground unit in units order, holding the first frame id of its image info; with
     * portraits on, it forms the key "system_4_<id>", and -1 marks an empty slot.
     */
    private int[] slotImageIds=null;
    
	/**
	 * Y of the bottom status panel, set by drawUnits as 320 minus the panel frame height;
	 * paintContent falls back to it for the menu's Y.
	 */
	private int panelTop;
	/**
	 * 0 means no map picture; a negative value makes loadMap build the picture and store the
	 * positive id, which onUnload later unloads.
	 */
	public int mapPicId=0;
    /**
     * Passed to ResourceCache.filterItems to fill the item list when the third action is chosen.
     */
    public final short[] sequence={0,1,2,3,4,5};
	/**
	 * Turn order of all units; a unit's slot is its index here, and rotating back to index 0
	 * starts a new round.
	 */
	private ParsedRecord units=new ParsedRecord(10);
	/**
	 * Living ground and airborne counts, kept by addUnit and onUpdate; onLoad also divides the
	 * field width by them.
	 */
	private int groundCount;
	private int airCount;
	/**
	 * Menu levels 1 to 4 of the navigator, in the order actions, skills, items, targets; level 0
	 * is null.
	 */
	private Vector actionList=null;
	private Vector itemList=null;
	private Vector choiceList=null;
	private Vector targetList=null;
	private MenuNavigator menu=null;
	/**
	 * Ground unit waiting for menu input, or null when no one is choosing; while set, onUpdate
	 * stays in its animation branch.
	 */
	private ActionItem activeUnit;
	
	/**
	 * Set after an AI action and while any unit is still animating, so onUpdate keeps ticking
	 * units before choosing the next actor.
	 */
	private boolean dirty;
	private boolean escaped;
	private boolean paused;
	private boolean resultShown;
	/**
	 * Reset to 0 when a new actor is chosen and counted up on each painted frame.
	 */
	private int frame;
	
	/**
	 * Cycles 1, 2, 3, 0 across frames and offsets the menu cursor icon by that many pixels.
	 */
	private int animTick;
	/**
	 * Track and loop count that were playing when the battle started; -1 means nothing was saved.
	 */
	public int savedTrack=-1;
	public int savedLoops=-1;
	/**
	 * Each method first compares one of these four tokens with a fixed entry of
	 * SplashCanvas.scrambleTable (indices 14 to 17) and returns early, doing nothing, on a
	 * mismatch.
	 */
	public static int stateTokenA=28741;
	public static int stateTokenB=44759;
	public static int stateTokenC=7680;
	public static int stateTokenD=11367;

	public final void onUnload() {
		if(stateTokenB!=SplashCanvas.scrambleTable[15]) return;
		this.animTick = 0;
		this.paused = true;
		this.actionList = null;
		this.itemList = null;
		this.choiceList = null;
		this.targetList = null;
		this.menu = null;
		// onLoad and loadMap drew into the map view's buffer 0, so the map has to be redrawn after
		// the battle.
		super.owner.mapView.needsRedraw = true;
		super.owner.audio.stop();
		super.owner.audio.play(this.savedTrack, this.savedLoops);
		this.tileData = null;
		this.savedTrack = -1;
		this.savedLoops = -1;
		ResourceCache.unload("system_2");
		ResourceCache.unload("system_4");
		ResourceCache.unload("system_1");
		ResourceCache.unload("system_8");
		ResourceCache.unload("system_0");
		ResourceCache.unload("system_6");
		ResourceCache.unload("system_7");
		ResourceCache.unload("effect_80");
		for (int i = 0; i < this.units.count; ++i) {
			ActionItem unit;
			if ((unit = (ActionItem)this.units.get(i)).needsRestore) {
				// refill current values from their maximums
				unit.setStat(3, 0, unit.getStat(2, 3), true);
				unit.setStat(5, 0, unit.getStat(4, 3), true);
				// Cleared so the refill happens only once after the battle in which the unit
				// levelled up.
				unit.needsRestore = false;
			}

			ResourceCache.unload(unit.spriteKey);
			ResourceCache.unload(unit.effectKey);
		}

		// Portrait images are only created in onLoad when showPortraits is set, so only then are
		// there keys to unload; -1 slots were never filled.
		if(BattleConfig.showPortraits) {
		  for (int i = 0; i < BattleConfig.cellSize; ++i) {
			if (this.slotImageIds[i] != -1) {
			  ResourceCache.unload("system_4_" + this.slotImageIds[i]);
			}
		}
		  }

		if (this.mapPicId != 0) {
		  ResourceCache.unload("/mappic_" + this.mapPicId);
		}

		this.slotImageIds = null;
		this.units.clear();
		this.groundCount = 0;
		this.airCount = 0;
		this.escaped = false;
		this.resultShown = false;
		this.paused = false;
	}

	  public final void onLoad() {
		  if(stateTokenA!=SplashCanvas.scrambleTable[14]) return;
		// Allocated before anything else because the portrait loop and the ground-unit loop below
		// write into it.
		this.slotImageIds = new int[BattleConfig.cellSize];
		this.actionList = new Vector<Object>(4);
		this.itemList = new Vector<Object>();
		this.choiceList = new Vector<Object>();
		this.targetList = new Vector<Object>(6);
		this.menu = new MenuNavigator(new Vector[]{null, this.actionList, this.itemList, this.choiceList, this.targetList});
		// Selection indices 0 to 3 of this list are treated in handleMenuChoice as attack, magic,
		// item and flee.
		BattleConfig.addMenuItems(this.actionList, new String[]{"\u653b\u51fb", BattleConfig.magicLabel, "\u7269\u54c1", "\u9003\u8dd1"}, null, new int[]{4, 2, 3, 0});
		// Remembers the running track so onUnload can resume it after the battle music.
		if (super.owner.audio.isPlaying()) {
			this.savedTrack = super.owner.audio.currentTrack;
			this.savedLoops = super.owner.audio.currentLoops;
			super.owner.audio.stop();
		}

		ResourceCache.load("system_2", -4);
		ResourceCache.get("system_0");
		ResourceCache.get("system_1");
		ResourceCache.load("system_5", 11);
		ResourceCache.load("system_6", 12);
		ResourceCache.load("system_7", 12);
		ResourceCache.load("effect_80", 2);
		ResourceCache.get("system_8");
		ResourceCache.get("system_9");
		int slot = 0;
		if(BattleConfig.showPortraits) {
		  for (int i = 0; i < BattleConfig.cellSize; ++i) {
			this.slotImageIds[i] = -1;
		}
		  }

		// Airborne units only have their sprite fetched, while each ground unit also records its
		// image's first frame id in ground order, the same order drawUnits walks slots in.
		for (int i = 0; i < this.units.count; ++i) {
			ActionItem unit;
			if ((unit = (ActionItem)this.units.get(i)).airborne) {
				ResourceCache.get(unit.spriteKey);
			} else {
				ResourceCache.load(unit.spriteKey, 7);
				ImageInfo info = ResourceCache.get(unit.id);
				this.slotImageIds[slot++] = info.frameIds[0];
				if(BattleConfig.showPortraits) {
				  String key = "system_4_" + info.frameIds[0];
				  ResourceCache.put(BattleConfig.loadImage("/system/4_" + info.frameIds[0] + ".png"), key);
				}
				  }
		}

		// Paired with the decrement at the start of endTurn.
		++super.owner.mainScreen.pendingSignal;
		int groundIndex = 0;
		int airIndex = 0;

		// spread each side across the field; the middle one of three is shifted
		for (int i = 0; i < this.units.count; ++i) {
			ActionItem unit;
			int width = ResourceCache.get((unit = (ActionItem)this.units.get(i)).spriteKey).getFrameWidth();
			if (unit.airborne) {
				int posY = 55;
				if (this.airCount == 3 && airIndex == 1) {
					posY = 55 + BattleConfig.cursor;
				}

				// The field spans x from 16 to 224; e.g. two airborne units of width 40 each get a
				// 104-pixel cell and a margin of (104 - 40) / 2 = 32, so the second one sits at 16
				// + 104 + 32 = 152.
				int margin = (208 / this.airCount - width) / 2;
				unit.posX = 16 + 208 / this.airCount * airIndex + margin;
				unit.posY = posY;
				++airIndex;
			} else {
				int posY = 190;
				if (this.groundCount == 3 && groundIndex == 1) {
					posY = 190 - BattleConfig.cursor;
				}

				int margin = (208 / this.groundCount - width) / 2;
				unit.posX = 16 + 208 / this.groundCount * groundIndex + margin;
				unit.posY = posY;
				++groundIndex;
			}
		}

		// Drawing with valuesOnly false puts the panel, portraits and maximum values into the map
		// buffer once; paintContent later only overlays current values.
		this.drawUnits(super.owner.mapView.bufferGraphics[0], false);
		// Battle music is track 1 with a loop count of -1.
		super.owner.audio.play(1, -1);
	  }

	  public final void onKeyPressed(int keyCode) {
		  if(stateTokenB!=SplashCanvas.scrambleTable[15]) return;
		// Keys only move the cursor in the action menu (1) and target menu (4), where action codes
		// 2 and 5 step it back and forward; nothing happens while a dialog is open or no ground
		// unit is choosing.
		if (super.owner.mainScreen.dialogBox.isClosed()) {
			if (this.activeUnit == null) {
			  return;
			}

			if (this.menu.currentMenu == 1 || this.menu.currentMenu == 4) {
				int action;
				if ((action = this.gameAction(keyCode)) == 2) {
					this.menu.moveCursor(-1);
					return;
				}

				if (action == 5) {
					this.menu.moveCursor(1);
				}
			}
		}
	}

	/**
	 * Must be called before onLoad, which positions and loads sprites only for units already in
	 * the record.
	 */
	public final void addUnit(ActionItem unit) {
		if(stateTokenB!=SplashCanvas.scrambleTable[15]) return;
		unit.active = true;
		// The slot is the unit's index in units, the value targeting and highlighting match
		// against.
		unit.slot = this.units.count;
		if (unit.airborne) {
			++this.airCount;
		} else {
			++this.groundCount;
		}

		unit.setActive(true);
		unit.active = true;
		unit.removed = false;
		this.units.add(unit);
	}

	/**
	 * Rebuilds targets with every unit of the given side and defeated state that is not removed,
	 * resetting each one's submenuId; returns false when none qualify so callers can show a
	 * message instead of opening an empty target list.
	 */
	private boolean collectUnits(Vector targets, boolean airborne, boolean defeated) {
		if(stateTokenA!=SplashCanvas.scrambleTable[14]) return false;
		targets.removeAllElements();

		for (int i = 0; i < this.units.count; ++i) {
			ActionItem unit;
			if ((unit = (ActionItem)this.units.get(i)).airborne == airborne
					&& unit.defeated == defeated) {
				if (!unit.removed) {
					unit.submenuId = 0;
					targets.addElement(unit);
				}
			}
		}

		if (targets.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks a random living unit of the given side: a number below groundCount is drawn and that
	 * many matches are skipped; e.g. a draw of 1 skips the first living match and returns the
	 * second's slot. The callers in this file pass false; -1 results when no unit matches.
	 */
	private int findUnitIndex(boolean airborne) {
		if(stateTokenA!=SplashCanvas.scrambleTable[14]) return 0;
		int remaining = BattleConfig.randomBelow(this.groundCount);

		for (int i = 0; i < this.units.count; ++i) {
			ActionItem unit;
			if ((unit = (ActionItem)this.units.get(i)).airborne == airborne && !unit.defeated && remaining-- <= 0) {
				return unit.slot;
			}
		}

		return -1;
	}

	/**
	 * A target of -3 matches no slot, so every unit's highlight is cleared.
	 */
	private void highlightUnits(int target, boolean defeated) {
		if(stateTokenB!=SplashCanvas.scrambleTable[15]) return;
		for (int i = 0; i < this.units.count; ++i) {
			ActionItem unit = (ActionItem)this.units.get(i);
			// -1 selects all ground units, -2 all airborne units, otherwise a single slot
			if (target == -1 && !unit.airborne
					|| target == -2 && unit.airborne || target == unit.slot) {
				// A matching unit is highlighted only when its defeated state equals the one the
				// action aims at.
				if (unit.defeated == defeated) {
					unit.highlighted = true;
				}
			} else {
				unit.highlighted = false;
			}
		}

	}

	private void endTurn() {
		if(stateTokenC!=SplashCanvas.scrambleTable[16]) return;
		// Undoes the increment made in onLoad.
		super.owner.mainScreen.pendingSignal--;
		// The stage command runs on escape or victory, and on defeat only when defeatEndsGame is
		// 0; a defeat also stops the music and runs reset.
		if (this.escaped || this.groundCount > 0
				|| super.owner.mainScreen.defeatEndsGame == 0) {
			super.owner.mainScreen.runCommands(new String[]{"stage", String.valueOf(4), "0"}, true);
		}

		if (!this.escaped && this.groundCount == 0) {
			super.owner.audio.stop();
			super.owner.mainScreen.runCommands(new String[]{"reset"}, true);
		}

		if (this.escaped) {
			super.owner.mainScreen.billingStatus = 0;
			super.owner.mainScreen.runCommands(new String[]{"info", BattleConfig.labelArray[1]}, true);
		} else {
			if (this.groundCount > 0) {
				super.owner.mainScreen.billingStatus = 1;
				int experienceSum = 0;
				int goldSum = 0;
				int enemyCount = 0;
				int levelSum = 0;
				IntStack drops = new IntStack(20);
				int experienceFactor = 1;
				int goldFactor = 1;

				ActionItem unit;
				// Totals level, experience and gold over airborne units that are not removed,
				// rolling their drops; any living ground unit with stats[50] or stats[51] above 0
				// doubles the experience or gold payout.
				for (int i = 0; i < this.units.count; ++i) {
					if ((unit = (ActionItem)this.units.get(i)).airborne
							&& !unit.removed) {
						++enemyCount;
						levelSum += unit.getStat(0, 0);
						experienceSum += unit.getStat(1, 0);
						goldSum += unit.getStat(11, 0);

						// drops holds pairs of item id and chance in percent
						for (int j = 0; unit.drops != null
								&& j < unit.drops.length; j += 2) {
							if (BattleConfig.randomBelow(100) < unit.drops[j
									+ 1]) {
								drops.push(unit.drops[j]);
							}
						}
					}

					if (!unit.airborne && !unit.defeated) {
						if (unit.stats[50] > 0) {
							experienceFactor = 2;
						}

						if (unit.stats[51] > 0) {
							goldFactor = 2;
						}
					}
				}

				// Each rolled drop adds one of that item to the inventory and reports it.
				for (int i = 0; i < drops.count; ++i) {
					String[] message;
					Choice drop = ResourceCache.getItem(drops.get(i));
					ResourceCache.addItem(drop.id, 1);
					(message = new String[2])[0] = "info";
					message[1] = BattleConfig.labelArray[2] + drop.label;
					super.owner.mainScreen.runCommands(message, true);
				}

				int amount = goldSum * goldFactor;
				super.owner.mainScreen.money += amount;
				super.owner.mainScreen.runCommands(new String[]{"info", BattleConfig.labelArray[3] + amount + "\\d"}, true);

				// Every living ground unit receives the full total, which is not split between
				// them.
				amount = experienceSum * experienceFactor;

				for (int i = 0; i < this.units.count; ++i) {
					if (!(unit = (ActionItem)this.units.get(i)).airborne
							&& amount > 0
							&& !unit.defeated) {
						int gained = amount;
						int remainder;
						// units too far above or below the enemies' average level gain only 1
						if (BattleConfig.levelGapLimit > 0
								&& Math.abs(unit.getStat(0, 0) - levelSum
										/ enemyCount) > BattleConfig.levelGapLimit) {
							gained = 1;
						}

						unit.setStat(1, 0, gained, false);
						// A limit of zero or less counts as reaching the next level, and its
						// absolute value is written back as experience, e.g. -7 leaves 7;
						// computeLimit is checked once, so a unit gains at most one level per
						// battle.
						if ((remainder = BattleConfig.computeLimit(unit)) <= 0) {
							unit.setStat(0, 0, 1, false);
							unit.setStat(1, 0, Math.abs(remainder), true);
							// These tables are indexed by unit.level, and levelStats holds four
							// entries per level, starting at (level-1)*4.
							unit.setStat(2, 3, BattleConfig.levelHpMp[unit.getStat(0, 0)][0], false);
							unit.setStat(4, 3, BattleConfig.levelHpMp[unit.getStat(0, 0)][1], false);
							unit.setStat(6, 0, BattleConfig.levelStats[(unit.getStat(0, 0) - 1) * 4 + 0], false);
							unit.setStat(7, 0, BattleConfig.levelStats[(unit.getStat(0, 0) - 1) * 4 + 1], false);
							unit.setStat(8, 0, BattleConfig.levelStats[(unit.getStat(0, 0) - 1) * 4 + 2], false);
							unit.setStat(9, 0, BattleConfig.levelStats[(unit.getStat(0, 0) - 1) * 4 + 3], false);

							for (int j = 0; j < BattleConfig.levelRewards.size(); ++j) {
								int[] entry;
								// Each queue entry is {reward id, kind, level, unit id}. Kind 0
								// assigns the reward to the actor, kind 1 puts one into the
								// inventory, and any other kind is ignored.
								if ((entry = (int[]) BattleConfig.levelRewards.elementAt(j))
										!= null
										&& unit.getStat(0, 0) == entry[2]
										&& unit.id == entry[3]) {
									Choice reward = ResourceCache.getItem(entry[0]);
									switch (entry[1]) {
										case 0 :
											super.owner.mainScreen.runCommands(
													new String[]{
															"info",
															unit.displayName + BattleConfig.labelArray[4] + "\n" + reward.label}, true);
											super.owner.mainScreen.setActorSlot(unit.id, entry[0]);
											break;
										case 1 :
											super.owner.mainScreen.runCommands(
													new String[]{
															"info",
															unit.displayName + BattleConfig.labelArray[5] + "\n" + reward.label}, true);
											ResourceCache.addItem(entry[0], 1);
											break;
										default :
											break;
									}
								}
							}

							// Current values are refilled from the new maximums in onUnload.
							unit.needsRestore = true;
							super.owner.mainScreen.runCommands(new String[]{"info", unit.displayName + BattleConfig.labelArray[6]}, true);
						}

						super.owner.mainScreen.runCommands(new String[]{"info", unit.displayName + BattleConfig.labelArray[7] + gained}, true);
					}
				}

			} else {
				super.owner.mainScreen.billingStatus = 0;
				super.owner.mainScreen.runCommands(new String[]{"info", BattleConfig.labelArray[8]}, true);
			}
		}
	}

	/**
	 * Handles one polled input for the menu level shown: input 2 confirms, 3 clears the target
	 * highlights, and values below 2 refresh them in the target menu. Setting pendingAction to 0
	 * follows every message shown when a choice has no valid use.
	 */
	private void handleMenuChoice() {
		if(stateTokenD!=SplashCanvas.scrambleTable[17]) return;
		if (!super.owner.mainScreen.dialogBox.isClosed()) {
			return;
		} else {
			int input = this.menu.pollInput();
			if (this.menu.currentMenu == 1 && input == 2) {
				if (this.menu.selected == 0) {
					// An attack targets living airborne units.
					this.collectUnits(this.targetList, true, false);
				}

				if (this.menu.selected == 1
						|| this.menu.selected == 2) {
					if (this.menu.selected == 1) {
						// A negative stats[12] blocks magic for this unit.
						if (this.activeUnit.stats[12] < 0) {

							super.owner.mainScreen.showMessage(-1,
									BattleConfig.labelArray[9], null, true);
							this.menu.pendingAction = 0;
						} else if (this.activeUnit.skills.length < 1) {

							super.owner.mainScreen.showMessage(-1,
									BattleConfig.labelArray[10]
											+ BattleConfig.magicLabel,
									null, true);
							this.menu.pendingAction = 0;
						} else {
							ResourceCache.fillChoices(this.activeUnit.skills,
									this.itemList, 4);

							// drop skills the unit cannot afford
							for (int i = 0; i < this.itemList.size(); ++i) {
								if (((Choice)this.itemList.elementAt(i)).requirements[2] > this.activeUnit
										.getStat(5, 0)) {
									this.itemList.removeElementAt(i--);
								}
							}

							if (this.itemList.size() < 1) {
								super.owner.mainScreen
										.showMessage(
												-1,
												BattleConfig.labelArray[11],
												null, true);
								this.menu.pendingAction = 0;
							}
						}
					} else {
						ResourceCache.filterItems(this.sequence, this.choiceList, 4);
					}
				}

				if (this.menu.selected == 3) {
					// On success the turn ends, escaped is set and every living ground unit starts
					// motion 9; on failure the unit loses its turn and a message is shown.
					if (super.owner.mainScreen.fleeAllowed == 1
							&& BattleConfig.randomBelow(100) <= BattleConfig.fleeChance) {
						this.activeUnit.chosen = false;
						this.activeUnit = null;
						this.escaped = true;

						ActionItem unit;
						for (int i = 0; i < this.units.count; ++i) {
							if (!(unit = (ActionItem)this.units.get(i)).airborne
									&& !unit.defeated) {
								unit.setMotion(9, 0, 0, 0);
								unit.endAction();
							}
						}
					} else {
						this.activeUnit.chosen = false;
						this.activeUnit = null;
						super.owner.mainScreen.showMessage(-1,
								BattleConfig.labelArray[12], null, true);
					}
				}
			}

			if ((this.menu.currentMenu == 2 || this.menu.currentMenu == 3)
					&& input == 2) {
				Choice choice = (Choice) this.menu.current;
				// Skill kinds are offset by 20 and reduced here. Above 3 aims at the airborne
				// side, and a remainder mod 4 above 1 aims at defeated units: item kind 2 targets
				// defeated ground units, skill kind 25 becomes 5 and targets living airborne ones.
				int kind = this.menu.currentMenu == 2
						? choice.kind - 20 : choice.kind;
				if (!this.collectUnits(this.targetList, kind > 3, kind % 4 > 1)) {
					super.owner.mainScreen.showMessage(-1,
							BattleConfig.labelArray[11], null, true);
					this.menu.pendingAction = 0;
				}
			}

			if (this.menu.currentMenu == 4) {
				// Menu id 0 at depth 1 means a plain attack, so only the unit under the cursor is
				// highlighted.
				int menuId = this.menu.getMenuIdAtDepth(1);
				if (input < 2) {
					if (menuId == 0) {
						this.highlightUnits(((ActionItem) this.menu.current).slot, false);
					}

					if (menuId > 0) {
						Choice choice = (Choice) this.menu.getItemAtDepth(1);
						int kind = this.menu.currentMenu == 2
								? choice.kind - 20 : choice.kind;
						int target = ((ActionItem) this.menu.current).slot;

						// Kinds 1, 3, 21 and 23 highlight all ground units and 5 and 25 all
						// airborne ones; any other kind keeps the single unit under the cursor.
						if (kind == 1 || kind == 3 || kind == 21 || kind == 23) {
							target = -1;
						} else if (kind == 5 || kind == 25) {
							target = -2;
						}

						this.highlightUnits(target, kind % 4 > 1);
					}
				}

				if (input == 2) {
					this.highlightUnits(-3, false);
					// The depth-2 cursor is the chosen top-level action: 0 attacks the selected
					// slot as action type 1, and 1 (magic) or 2 (item) become types 2 and 3.
					int cursor = this.menu.getCursorAtDepth(2);
					if (cursor == 0) {
						this.activeUnit.performAction(1, this.units,
								((ActionItem) this.menu.current).slot, false,
								0);
					}

					if (cursor > 0) {
						Choice choice = (Choice) this.menu.getItemAtDepth(1);
						int kind = cursor == 1
								? choice.kind - 20 : choice.kind;
						int target = ((ActionItem) this.menu.current).slot;
						boolean onDefeated = false;

						// Kinds 1 and 3 hit all ground units, 5 all airborne ones, and 2 or 3 act
						// on defeated units.
						if (kind == 1 || kind == 3) {
							target = -1;
						} else if (kind == 5) {
							target = -2;
						}

						if (kind == 2 || kind == 3) {
							onDefeated = true;
						}

						this.activeUnit.performAction(cursor + 1,
								this.units, target, onDefeated, choice.id);
					}

					// Clearing the active unit ends the player's turn, letting onUpdate pick the
					// next actor.
					this.activeUnit.chosen = false;
					this.activeUnit = null;
				}

				if (input == 3) {
					this.highlightUnits(-3, false);
				}
			}
		}
	}

	/**
	 * Enemy turn: when fleeing is allowed, a roll below enemyFleeChance makes the unit leave;
	 * otherwise it uses the skill at its rotating skillIndex, where a skill id of 0 means a plain
	 * attack on a random ground unit.
	 */
	private void performAiAction(ActionItem unit) {
		if(stateTokenD!=SplashCanvas.scrambleTable[17]) return;
		if (super.owner.mainScreen.fleeAllowed == 1
				&& BattleConfig.randomBelow(100) < BattleConfig.enemyFleeChance) {
			unit.setMotion(9, 0, 0, 0);
			unit.endAction();
		} else {
			short skill;
			int actionType = (skill = unit.skills[unit.skillIndex])
					== 0 ? 1 : 2;
			int target = this.findUnitIndex(false);
			if (actionType == 2) {
				Choice choice;
				// The skill is only used when it exists, costs strictly less than the unit's
				// current stat 5 and stats[12] is not negative.
				if ((choice = ResourceCache.getItem(skill)) != null
						&& choice.requirements[2] < unit.getStat(5, 0)
						&& unit.stats[12] >= 0) {
					// Kinds above 21 aim at the ground side, a single random unit when even and
					// all (-1) when odd; lower kinds aim at itself when even or all airborne units
					// (-2) when odd, e.g. 22 single ground, 23 all ground, 2 self, 5 all airborne.
					if (choice.kind > 21) {
						target = choice.kind % 2 == 0
								? this.findUnitIndex(false) : -1;
					} else {
						target = choice.kind % 2 == 0 ? unit.slot : -2;
					}
				} else {
					// fall back to a plain attack
					actionType = 1;
				}
			}

			// Advances before acting so the next turn uses the next skill, wrapping to 0; e.g.
			// with three skills index 2 becomes 0.
			unit.skillIndex = ++unit.skillIndex
					% unit.skills.length;
			unit.performAction(actionType, this.units, target, false, skill);
		}

		// Forces the next onUpdate into the animation branch so the action plays out before anyone
		// else acts.
		this.dirty = true;
	}

	  public final void onUpdate() {
		  if(stateTokenB!=SplashCanvas.scrambleTable[15]) return;
		// Busy branch: runs while paused, while a ground unit is choosing, or while anything still
		// animates, ticking every unit each frame.
		if (this.paused || this.activeUnit != null || this.dirty) {
			if (this.activeUnit != null) {
				this.handleMenuChoice();
			}

			this.dirty = false;

			for (int i = 0; i < this.units.count; ++i) {
				ActionItem unit;
				(unit = (ActionItem)this.units.get(i)).tick();
				if (unit.animating) {
					this.dirty = true;
				}
			}

		} else {
			// Idle branch first recounts the sides: units that became defeated or removed leave
			// their count (ground ones get frameState 6), and living inactive ones are counted
			// back in.
			for (int i = 0; i < this.units.count; ++i) {
				ActionItem unit;
				if ((unit = (ActionItem)this.units.get(i)).active
						&& (unit.defeated || unit.removed)) {
					unit.active = false;
					unit.setActive(true);
					if (unit.airborne) {
						unit.countedAir = false;
						--this.airCount;
					} else {
						unit.frameState = 6;
						--this.groundCount;
					}
				}

				if (!unit.defeated && !unit.active && !unit.removed) {
					unit.active = true;
					if (unit.airborne) {
						unit.countedAir = true;
						++this.airCount;
					} else {
						++this.groundCount;
					}
				}
			}

			if (this.groundCount > 0 && this.airCount > 0) {
				ActionItem next;
				// advance to the next unit able to act; a new round starts at the first unit
				do {
					// When rotation wraps back to the first unit, every unit is reset with
					// setActive(false), starting a new round; units that are defeated, removed or
					// have a negative stats[11] are skipped.
					if (((next = (ActionItem)this.units.rotate()) == this.units.get(0))) {
						for (int i = 0; i < this.units.count; ++i) {
							ActionItem other;
							(other = (ActionItem)this.units.get(i)).setActive(false);
						}
					}
				} while (next.defeated || next.removed
						|| next.stats[11] < 0);

				if (next.airborne) {
					this.performAiAction(next);
				} else {
					this.menu.resetNavigation();
					this.activeUnit = next;
					this.activeUnit.chosen = true;
				}

				this.frame = 0;
			} else if (!this.resultShown) {
				this.resultShown = true;
				this.endTurn();
			}
		}

	}

	public final void paintContent(Graphics graphics) {
		if(stateTokenA!=SplashCanvas.scrambleTable[14]) return;
		try {
			// Counts 1, 2, 3 and then resets to 0 on the fourth frame.
			++this.animTick;

			if (this.animTick % 4 == 0) {
				this.animTick = 0;
			}

			graphics.setColor(0, 0, 0);
			graphics.setClip(0, 0, 240, 320);
			if (this.paused) {
				graphics.fillRect(0, 0, 240, 320);
			} else {
				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the map buffer is drawn from the
				// top-left corner.
				graphics.drawImage(super.owner.mapView.buffers[0], 0, 0, 20);

				ActionItem unit;
				for (int i = 0; i < this.units.count; ++i) {
					(unit = (ActionItem)this.units.get(i)).paint(graphics);
				}

				// Only current values are drawn here; the rest of the panel is already in the map
				// buffer.
				this.drawUnits(graphics, true);

				int selected = this.menu.getCursorAtDepth(this.menu.depth - 1);
				int menuX = BattleConfig.battleMenuX;
				int menuY = BattleConfig.battleMenuY;
				// -1 means no configured position: x falls back to 2 and y to the panel top.
				if (menuX == -1) {
					menuX = 2;
				}

				if (menuY == -1) {
					menuY = this.panelTop;
				}

				// Draws the four top-level action icons 20 pixels apart and puts the cursor icon
				// beside the selected one, offset by animTick.
				for (int i = 0; i < 4; ++i) {
					ResourceCache.get("system_2").drawFrame(graphics, i, menuX + 14,
							menuY + 3 + i * 20);
					if (i == selected) {
						ResourceCache.get("system_9").draw(graphics, menuX + this.animTick,
								menuY + 8 + i * 20);
					}
				}

				graphics.setClip(0, 0, 240, 320);
				if (this.activeUnit != null) {
					Choice choice;
					if (this.menu.currentMenu == 4) {
						// Skill kinds above 20 are reduced first; an odd kind targets a whole
						// side, and the menu is marked dirty for it.
						int kind = (choice = (Choice) this.menu
								.getItemAtDepth(1)).kind > 20
								? choice.kind - 20 : choice.kind;
						if (kind % 2 == 1) {
							this.menu.dirty = true;
						}
					}

					if (this.menu.currentMenu != 2
							&& this.menu.currentMenu != 3) {
						this.menu.paintMenu(this, graphics, 3, -1);
					} else {
						this.menu.paintMenu(this, graphics, 5, 180);
					}
				}

				++this.frame;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	public final boolean paintText(Graphics graphics, String text) {
		if(stateTokenB!=SplashCanvas.scrambleTable[15]) return false;
		// When descriptionOnTop is set, draws the text in a 240 by 26 strip at the top and returns
		// true; otherwise it returns false.
		if (BattleConfig.descriptionOnTop) {
			BattleConfig.drawPanel(graphics, 0, 0, 240, 26, BattleConfig.panelColors);
			graphics.setColor(BattleConfig.textColor);
			BattleConfig.drawShadowedText(graphics, text, 4, 4);
			return true;
		} else {
			return false;
		}
	}

	public final boolean paintList(Graphics graphics, Vector items) {
		if(stateTokenA!=SplashCanvas.scrambleTable[14]) return false;
		// Returns true while a dialog is open, for the target menu when listTargets is 0, and at
		// menu depth 1.
		if (!super.owner.mainScreen.dialogBox.isClosed()) {
			return true;
		} else if (BattleConfig.listTargets == 0 && this.menu.currentMenu == 4) {
			return true;
		} else if (this.menu.depth == 1) {
			return true;
		} else {
			// center the list vertically above the bottom panel
			this.menu.originY = (320
					- ResourceCache.get("system_0").getFrameHeight() - 10
					- this.menu.getItemCount() * 20) / 2;
			return false;
		}
	}

	public final boolean paintItem(Graphics graphics, int index, Object item, int x,
			int y) {
		if(stateTokenD!=SplashCanvas.scrambleTable[17]) return false;
		// Only skill (2) and item (3) entries are drawn here; other menus return false, and in the
		// target menu with listTargets 0 or for non-Choice entries it returns true without
		// drawing.
		if (BattleConfig.listTargets == 0 && this.menu.currentMenu == 4) {
			return true;
		} else if (this.menu.currentMenu != 2 && this.menu.currentMenu != 3) {
			return false;
		} else {
			if (!(item instanceof Choice)) {
				return true;
			} else {
				Choice choice;
				int[] layout = BattleConfig.layoutItemLabel(graphics, x, y, choice = (Choice) item);
				String label = choice.label;
				// Centres the label in the 154-pixel row after the layout's offset; e.g. layout[2]
				// of 16 and a label 60 wide add (154 - 16 - 12 - 60) / 2 = 33.
				BattleConfig.drawShadowedText(
						graphics,
						label,
						layout[0]
								+ layout[2]
								+ (154 - layout[2] - 12 - BattleConfig
										.measureText(label)) / 2, y);
				if (this.menu.currentMenu == 2) {
					// Skills show their cost from requirements[2] at x + 154 and frame 1 of
					// system_12 next to it.
					BattleConfig.drawNumber(graphics, "system_11", x + 154, y + 5,
							choice.requirements[2], false, false);
					ResourceCache.get("system_12").drawFrame(graphics, 1, x + 180 - 25,
							y + 4);
				}

				if (this.menu.currentMenu == 3) {
					byte amount;
					// Items show their amount, with 0 or less shown as 1.
					BattleConfig.drawNumber(graphics, "system_11", x + 165, y + 5,
							amount = choice.amount <= 0 ? 1 : choice.amount, false,
							false);
				}

				return true;
			}
		}
	}

	private void drawUnits(Graphics graphics, boolean valuesOnly) {
		if(stateTokenC!=SplashCanvas.scrambleTable[16]) return;
		// With valuesOnly false, or once escaped, draws the panel, each ground unit's image and
		// its maximum values; with valuesOnly true or escaped it also draws current values over
		// them.
		if (!valuesOnly || this.escaped) {
			SpriteSheet panel;
			panel = ResourceCache.get("system_0");
			this.panelTop = 320 - panel.getFrameHeight();
			panel.draw(graphics, 0, this.panelTop);
		}

		int slot = 0;
		// Ground slots are 66 pixels wide starting at x 43, so slot 2 starts at 43 + 132 = 175.
		int x = 43;

		ActionItem unit;
		for (int i = 0; i < this.units.count; ++i) {
			if (!(unit = (ActionItem)this.units.get(i)).airborne) {
				if (!valuesOnly || this.escaped) {
					// Without portraits, frame 0 of the unit's sprite is bottom-aligned 45 pixels
					// below the panel top; with portraits, the image from slotImageIds is drawn 12
					// pixels below it.
					if (!BattleConfig.showPortraits) {
						graphics.setColor(110, 50, 24);
						graphics.setClip(0, 0, 240, 320);
						SpriteSheet sprite;
						(sprite = ResourceCache.get(unit.spriteKey)).drawFrame(
								graphics,
								0,
								x + (66 - sprite.getFrameWidth()) / 2,
								this.panelTop
										+ 45
										- sprite.getFrameHeight());
					} else {
						SpriteSheet portrait;
						(portrait = ResourceCache.get("system_4_" + this.slotImageIds[slot]))
                          .draw(graphics, x
                          + (66 - portrait.getFrameWidth()) / 2, this.panelTop + 12);
					}

					ResourceCache.get("system_1").draw(graphics, x + 12,
							this.panelTop + 45);
					// Stats 2 and 4 (maximums) are drawn on two rows 11 pixels apart, with frame
					// 10 of system_5 as a separator.
					BattleConfig.drawNumber(graphics, "system_5", x + 12 + 41,
							this.panelTop + 45, unit.getStat(2, 3), false,
							false);
					ResourceCache.get("system_5").drawFrame(graphics, 10, x + 12 + 23,
							this.panelTop + 45 + 1);
					BattleConfig.drawNumber(graphics, "system_5", x + 12 + 41,
							this.panelTop + 45 + 11, unit.getStat(4, 3),
							false, false);
					ResourceCache.get("system_5").drawFrame(graphics, 10, x + 12 + 23,
							this.panelTop + 45 + 11 + 1);
				}

				if (this.escaped || valuesOnly) {
					// Stats 3 and 5, the current values, go 23 pixels into the slot on the same
					// two rows.
					BattleConfig.drawNumber(graphics, "system_5", x + 12 + 23,
							this.panelTop + 45, unit.getStat(3, 0), false,
							false);
					BattleConfig.drawNumber(graphics, "system_5", x + 12 + 23,
							this.panelTop + 45 + 11, unit.getStat(5, 0),
							false, false);
				}

				++slot;
				x = 43 + 66 * slot;
			}
		}
	}

	public final void loadMap(DataInputStream stream) {
		if(stateTokenA!=SplashCanvas.scrambleTable[14]) return;
		try {
			// Stream layout: int width, int height, one byte that is skipped, then width * height
			// tile bytes in row-major order.
			this.mapWidth = stream.readInt();
			this.mapHeight = stream.readInt();
			stream.readByte();
			int visibleColumns = this.mapWidth;
			int visibleRows = this.mapHeight;
			// At most 240 columns and 320 rows are drawn.
			if (this.mapWidth > 240) {
				visibleColumns = 240;
			}

			if (this.mapHeight > 320) {
				visibleRows = 320;
			}

			int size = this.mapHeight * this.mapWidth;

			this.tileData = null;
			this.tileData = new byte[size];
			stream.readFully(this.tileData, 0, this.mapWidth * this.mapHeight);

			this.mapImage = null;
			// a negative id asks for the map picture to be created first
			if (this.mapPicId < 0) {
				this.mapPicId = -this.mapPicId;
				ResourceCache.loadGrid("/mappic_" + this.mapPicId, BattleConfig.tileSize,
						BattleConfig.tileSize);
				this.mapImage = ResourceCache.get("/mappic_" + this.mapPicId);
			} else {
				this.mapImage = ResourceCache.get(this.resourceName);
			}

			int drawX = 0;
			int drawY = 0;

			for (int row = 0; row < visibleRows; ++row) {
				drawX = 0;
				int rowStart = row * this.mapWidth;

				for (int column = 0; column < visibleColumns; ++column) {
					byte tile;
					// A tile value is used as the frame index; 0 and negative bytes (values above
					// 127 read as negative) are skipped.
					if ((tile = this.tileData[rowStart + column]) > 0) {
						this.mapImage.drawFrame(
								super.owner.mapView.bufferGraphics[0],
								tile, drawX,
								drawY);
					}

					// E.g. with a tileSize of 16, column 3 of row 2 lands at (48, 32).
					drawX += BattleConfig.tileSize;
				}

				drawY += BattleConfig.tileSize;
			}

			return;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
