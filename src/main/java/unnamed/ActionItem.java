package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A party member or an enemy: its stats, skills and equipment, and its part in a battle.
 *
 * Unit record (ResourceCache.units[id]), after the image part (short n, n shorts):
 *   UTF   displayName
 *   UTF   spriteKey     battle sheet: a party member's has 7 frames across (0 stand, 1 step,
 *                       2 strike, 3 cast, 4 use item, 5 hurt, 6 fallen), an enemy's is one image
 *   UTF   effectKey     sheet drawn over the targets of its attacks and skills
 *   byte  effectFrames  frames across in effectKey
 *   byte  element       0 none; equipment of another element does not fit
 *   int   level, experience (an enemy's: what it gives), max HP, max MP,
 *         attack, defense, speed, magic, gold (an enemy's: what it gives)
 *   short n, n shorts   skill ids; 0 is an empty slot a party member learns into, and a plain
 *                       attack in an enemy's rotation
 *   short n, n shorts   item id worn in each equipment slot (0 none), slot = item kind - 10
 *   short n, n shorts   drops: pairs of item id and chance in percent
 *
 * Stats: getStat(stat, 0) is the unit's own value (0 level, 1 experience, 3 HP, 5 MP, 6 attack,
 * 7 defense, 8 speed, 9 magic, 11 gold); getStat(stat, 3) is stats[stat], what is added on top:
 * the whole of max HP (2) and max MP (4), and the bonuses of equipment. stats[11] and stats[12]
 * are battle statuses (negative: no turn, no skills; one round counts them back to 0), stats[50]
 * and stats[51] above 0 double the experience and gold a won battle gives.
 */
public final class ActionItem {
    public int id;
    public boolean airborne;
    public String displayName;
    public String spriteKey;
    public String effectKey;
    private int effectFrames;
    public byte element;
    private int[] base = new int[13];
    public int[] stats = new int[52];
    public short[] skills;
    public int skillIndex;
    public short[] itemIds = new short[BattleConfig.equipSlotCount];
    public short[] drops;

    public int posX;
    public int posY;
    public int slot;
    public int submenuId;
    public int status;
    public int frameState;
    public boolean active;
    public boolean removed;
    public boolean defeated;
    public boolean highlighted;
    public boolean chosen;
    public boolean countedAir = true;
    public boolean animating;
    public boolean needsRestore;

    private int motionTick;
    private int motionLength;
    private int delay;
    private int shownValue;
    private String shownEffect;
    private int shownFrames;

    public ActionItem(int id, boolean enemy) {
        this.id = id;
        this.airborne = enemy;
        try {
            // The record starts with an image part, a count and then that many shorts, which the
            // unit does not use and so skips.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceCache.units[id]));
            for (int n = in.readShort(); n > 0; --n) {
                in.readShort();
            }
            this.displayName = in.readUTF();
            this.spriteKey = in.readUTF();
            this.effectKey = in.readUTF();
            this.effectFrames = in.readByte();
            this.element = in.readByte();
            this.base[0] = in.readInt();
            this.base[1] = in.readInt();
            // The maxima go into stats rather than base, so getStat(2, 3) is the whole maximum and
            // the equipment bonuses below add onto it.
            this.stats[2] = in.readInt();
            this.stats[4] = in.readInt();
            for (int i = 6; i < 10; ++i) {
                this.base[i] = in.readInt();
            }
            this.base[11] = in.readInt();
            this.skills = ResourceCache.readShorts(in);
            short[] worn = ResourceCache.readShorts(in);
            // Worn entries beyond the equipment slot count are ignored.
            for (int i = 0; i < worn.length && i < this.itemIds.length; ++i) {
                this.itemIds[i] = worn[i];
                if (worn[i] > 0) {
                    // Bonuses go through setStat, whose clamp is harmless here because current HP
                    // and MP are still 0.
                    this.addBonuses(ResourceCache.getItem(worn[i]), 1);
                }
            }
            this.drops = ResourceCache.readShorts(in);
            // Current HP and MP start full. This comes after the worn loop so that the maxima
            // already include equipment bonuses.
            this.base[3] = this.stats[2];
            this.base[5] = this.stats[4];
        } catch (IOException e) {
        }
    }

    /**
     * Any part other than 0 reads stats, so a full value is getStat(s, 0) + getStat(s, 3).
     */
    public final int getStat(int stat, int part) {
        return part == 0 ? this.base[stat] : this.stats[stat];
    }

    /** Sets (absolute) or changes a stat; current HP and MP stay between 0 and their maximum. */
    public final void setStat(int stat, int part, int value, boolean absolute) {
        int[] column = part == 0 ? this.base : this.stats;
        column[stat] = absolute ? value : column[stat] + value;
        // The clamp runs after every change, so lowering a maximum also lowers the current value.
        // For example, HP 60/60 and an item worth +10 taken off gives 50/50.
        this.base[3] = Math.max(0, Math.min(this.base[3], this.stats[2]));
        this.base[5] = Math.max(0, Math.min(this.base[5], this.stats[4]));
    }

    private void addBonuses(Choice item, int sign) {
        // params from index 2 are triples of stat, value and spread. Only stat and value count
        // here, and stats past 51 are skipped.
        for (int i = 2; i + 2 < item.params.length; i += 3) {
            if (item.params[i] < this.stats.length) {
                this.setStat(item.params[i], 3, sign * item.params[i + 1], false);
            }
        }
    }

    /** Puts the item on (taking it from the inventory, the slot's old item going back) or off. */
    public final void equip(Choice item, boolean on) {
        if (item == null) {
            return;
        }
        // kind must be 10 to 14, because itemIds has equipSlotCount (5) entries.
        int slot = item.kind - 10;
        if (on) {
            // The old item comes off first, so its bonuses are removed and it goes back to the
            // inventory before the new one is counted.
            if (this.itemIds[slot] > 0) {
                this.equip(ResourceCache.getItem(this.itemIds[slot]), false);
            }
            ResourceCache.addItem(item.id, -1);
            this.itemIds[slot] = (short) item.id;
            this.addBonuses(item, 1);
        } else {
            ResourceCache.addItem(item.id, 1);
            this.itemIds[slot] = 0;
            this.addBonuses(item, -1);
        }
    }

    /** Uses an item on this unit outside battle. */
    public final void applyItem(Choice item) {
        this.applyEffects(item, null);
    }

    /**
     * Applies the (stat, value, spread) triples of an item or skill; source is the caster of a
     * skill (its magic strengthens the HP change) or null for an item. Returns the HP change.
     */
    private int applyEffects(Choice item, ActionItem source) {
        // A defeated unit ignores entries whose kind % 4 is 0 or 1. Other kinds still run and can
        // revive it.
        if (this.defeated && item.kind % 4 < 2) {
            return 0;
        }
        int hp = 0;
        for (int i = 2; i + 2 < item.params.length; i += 3) {
            int stat = item.params[i];
            int value = item.params[i + 1];
            // The spread adds 0 to params[i + 2] away from zero. For example, value -20 with
            // spread 5 gives -20 to -25.
            int spread = BattleConfig.randomBelow(item.params[i + 2] + 1);
            value += value < 0 ? -spread : spread;
            if (stat == 3 && source != null) {
                // A caster's magic scales HP changes. Damage is value - power/2 + target magic/4
                // and never above -1: -20 with caster 10 and target 8 gives -17. Healing is value
                // + power/4: 20 with caster 10 gives 22.
                int power = source.getStat(9, 0) + source.getStat(9, 3);
                if (value < 0) {
                    value = Math.min(-1, value - power / 2 + (this.getStat(9, 0) + this.getStat(9, 3)) / 4);
                } else {
                    value += power / 4;
                }
            }
            // HP and MP change the current values in base, clamped by setStat. Only the HP change
            // is returned.
            if (stat == 3 || stat == 5) {
                if (stat == 3) {
                    hp = value;
                }
                this.setStat(stat, 0, value, false);
            } else if (stat == 11 || stat == 12) {
                // A status only moves down, so a positive value never overwrites a stronger
                // negative one.
                if (value < this.stats[stat]) {
                    this.stats[stat] = value;
                }
            } else if (stat < this.stats.length) {
                this.setStat(stat, 3, value, false);
            }
        }
        // HP above 0 brings a defeated unit back to standing.
        if (this.defeated && this.base[3] > 0) {
            this.defeated = false;
            this.frameState = 0;
        }
        return hp;
    }

    /**
     * Acts in battle: type 1 attacks, 2 casts skill itemId, 3 uses item itemId. target is a unit's
     * slot, or -1 all party members, -2 all enemies (those whose defeated flag equals onDefeated);
     * an attack on a side hits its first standing unit. A skill the MP does not cover fails.
     */
    public final void performAction(int type, ParsedRecord units, int target, boolean onDefeated, int itemId) {
        Choice item = null;
        if (type == 2) {
            item = ResourceCache.getItem(itemId);
            // requirements[2] is the MP cost. Without enough MP nothing is spent and no motion
            // starts.
            if (this.base[5] < item.requirements[2]) {
                return;
            }
            this.setStat(5, 0, -item.requirements[2], false);
        }
        if (type == 3) {
            item = ResourceCache.getItem(itemId);
            // The item is used up before any target is looked at.
            ResourceCache.addItem(itemId, -1);
        }
        // An attack on a whole side is narrowed to one slot, the first unit there not defeated or
        // removed.
        if (type == 1 && target < 0) {
            for (int i = 0; i < units.count; ++i) {
                ActionItem unit = (ActionItem) units.get(i);
                if (unit.airborne == (target == -2) && !unit.defeated && !unit.removed) {
                    target = unit.slot;
                    break;
                }
            }
        }
        // Items always show effect_80 with 2 frames. Attacks and skills show the actor's own
        // effect sheet.
        String effect = type == 3 ? "effect_80" : this.effectKey;
        int frames = type == 3 ? 2 : this.effectFrames;
        ResourceCache.load(effect, frames);
        this.setMotion(type, 0, 0, 0);
        for (int i = 0; i < units.count; ++i) {
            ActionItem unit = (ActionItem) units.get(i);
            // Removed units are never hit. For a whole side, a unit counts only when its defeated
            // flag equals onDefeated.
            if (unit.removed || !(unit.slot == target || target == -1 && !unit.airborne || target == -2 && unit.airborne)
                    || target < 0 && unit.defeated != onDefeated) {
                continue;
            }
            int value;
            if (type == 1) {
                value = 0;
                int attack = this.getStat(6, 0) + this.getStat(6, 3);
                // The attack misses when the roll is below target speed minus attacker speed. For
                // example, 30 against 20 misses 10% of the time. A miss leaves value 0, so no
                // number is shown.
                if (BattleConfig.randomBelow(100) >= unit.getStat(8, 0) + unit.getStat(8, 3) - this.getStat(8, 0) - this.getStat(8, 3)) {
                    // Damage is attack - defense/2 + 0..attack/8, at least 1. For example, attack
                    // 40 against defense 20 gives 30 to 35.
                    value = -Math.max(1, attack - (unit.getStat(7, 0) + unit.getStat(7, 3)) / 2 + BattleConfig.randomBelow(attack / 8 + 1));
                    unit.setStat(3, 0, value, false);
                }
            } else {
                value = unit.applyEffects(item, type == 2 ? this : null);
            }
            // Only a harmful change can fell a unit.
            if (value < 0 && unit.base[3] <= 0) {
                unit.defeated = true;
            }
            unit.shownEffect = effect;
            unit.shownFrames = frames;
            // Damage, any attack, or a skill from the other side shows as hurt (4); otherwise as
            // healed (5). The 6-tick delay lets the actor's motion begin first.
            unit.setMotion(value < 0 || type == 1 || type == 2 && unit.airborne != this.airborne ? 4 : 5, value, 6, 0);
        }
    }

    /**
     * Starts a motion: 0 stand, 1 attack, 2 cast, 3 use item, 4 hurt, 5 healed, 9 flee. value is
     * the number shown over the unit (0 none), delay the ticks before it starts, length its ticks
     * (0 the motion's own length).
     */
    public final void setMotion(int motion, int value, int delay, int length) {
        this.status = motion;
        this.shownValue = value;
        this.delay = delay;
        this.motionTick = 0;
        // Default lengths are 15 ticks to flee, 12 for other motions, and 0 to stand, which does
        // not animate.
        this.motionLength = length > 0 ? length : motion == 9 ? 15 : motion == 0 ? 0 : 12;
        this.animating = this.motionLength > 0;
        // Motions 4 and 5 keep the effect that performAction set just before.
        if (motion < 4) {
            this.shownEffect = null;
        }
    }

    /** Ends the unit's turn; a unit that flees leaves the battle. */
    public final void endAction() {
        if (this.status == 9) {
            this.removed = true;
        }
    }

    public final void tick() {
        if (!this.animating) {
            return;
        }
        // While delayed, paint shows the unit standing.
        if (this.delay > 0) {
            --this.delay;
            return;
        }
        if (++this.motionTick >= this.motionLength) {
            this.animating = false;
            // A fallen party member keeps frame 6; an enemy is a single image.
            if (this.defeated && !this.airborne) {
                this.frameState = 6;
            }
            this.status = 0;
            this.shownEffect = null;
        }
    }

    /**
     * reset: the unit enters the battle or falls (statuses cleared, standing still); otherwise a new
     * round begins and the statuses count one round down.
     */
    public final void setActive(boolean reset) {
        for (int i = 11; i < 13; ++i) {
            if (reset || this.stats[i] > 0) {
                this.stats[i] = 0;
            } else if (this.stats[i] < 0) {
                ++this.stats[i];
            }
        }
        if (reset) {
            this.status = 0;
            this.animating = false;
            this.highlighted = false;
            this.chosen = false;
            this.frameState = this.defeated ? 6 : 0;
        }
    }

    public final void paint(Graphics g) {
        // Enemies are hidden while countedAir is false. A removed unit stays visible until its
        // motion, such as fleeing, ends.
        if (this.airborne && !this.countedAir || this.removed && !this.animating) {
            return;
        }
        SpriteSheet sheet = ResourceCache.get(this.spriteKey);
        int t = this.delay > 0 ? 0 : this.motionTick;
        int motion = this.delay > 0 ? 0 : this.status;
        int toward = this.airborne ? 1 : -1;
        int x = this.posX;
        int y = this.posY;
        int frame = this.frameState;
        if (motion == 1) {
            // The unit steps toward the other side and back. The peak is at half length: 12 ticks
            // give up to 12 pixels.
            y += toward * 2 * Math.min(t, this.motionLength - t);
            frame = t < this.motionLength / 2 ? 1 : 2;
        } else if (motion == 2 || motion == 3) {
            frame = motion + 1;
        } else if (motion == 4) {
            x += t % 2 == 0 ? 2 : -2;
            frame = 5;
        } else if (motion == 9) {
            y -= toward * 4 * t;
            frame = t % 2;
        } else if (this.chosen) {
            y += toward * 4;
        }
        if (this.airborne) {
            // A defeated enemy flickers while hurt, hidden on odd ticks.
            if (!(this.defeated && motion == 4 && t % 2 == 1)) {
                sheet.draw(g, x, y);
            }
        } else {
            sheet.drawFrame(g, frame, x, y);
        }
        int centerX = this.posX + sheet.getFrameWidth() / 2;
        // The effect frame advances every 2 ticks and stops after shownFrames * 2 ticks.
        if ((motion == 4 || motion == 5) && this.shownEffect != null && t / 2 < this.shownFrames) {
            SpriteSheet effect = ResourceCache.get(this.shownEffect);
            effect.drawFrame(g, t / 2, centerX - effect.getFrameWidth() / 2,
                    this.posY + (sheet.getFrameHeight() - effect.getFrameHeight()) / 2);
        }
        if ((motion == 4 || motion == 5) && this.shownValue != 0) {
            // The number rises one pixel per tick. Damage uses the system_6 sheet and healing
            // system_7.
            BattleConfig.drawNumber(g, this.shownValue < 0 ? "system_6" : "system_7", centerX + 10, this.posY - 8 - t, this.shownValue, false, false);
        }
        if (this.highlighted) {
            SpriteSheet marker = ResourceCache.get("system_8");
            marker.draw(g, centerX - marker.getFrameWidth() / 2, this.posY - marker.getFrameHeight() - 2);
        }
    }

    /**
     * The layout is 13 base ints, 52 stats ints, skills, itemIds, then defeated; load reads it in
     * this order. Equipment bonuses are saved inside stats, so load does not add them again.
     */
    public final void save(DataOutputStream out) throws IOException {
        for (int i = 0; i < this.base.length; ++i) {
            out.writeInt(this.base[i]);
        }
        for (int i = 0; i < this.stats.length; ++i) {
            out.writeInt(this.stats[i]);
        }
        out.writeShort(this.skills.length);
        for (int i = 0; i < this.skills.length; ++i) {
            out.writeShort(this.skills[i]);
        }
        out.writeShort(this.itemIds.length);
        for (int i = 0; i < this.itemIds.length; ++i) {
            out.writeShort(this.itemIds[i]);
        }
        out.writeBoolean(this.defeated);
    }

    public final void load(DataInputStream in) throws IOException {
        for (int i = 0; i < this.base.length; ++i) {
            this.base[i] = in.readInt();
        }
        for (int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = in.readInt();
        }
        this.skills = ResourceCache.readShorts(in);
        this.itemIds = ResourceCache.readShorts(in);
        this.defeated = in.readBoolean();
    }
}
