package unnamed;

/**
 * One item, skill or menu entry.
 *
 * kind: the category. Items: 0 one ally, 1 all allies, 2 one fallen ally, 3 all fallen allies,
 * 4 one enemy, 5 all enemies (4 and 5 only in battle), 6 and 7 loot, 10 to 14 equipment for slot
 * kind - 10, 30 key items. Skills: 20 + the same target kinds 0 to 5.
 * params: params[0] icon frame (system_10, drawn by BattleConfig.layoutItemLabel), params[1]
 * element (equipment: 0 fits every unit, else only units of that element), then triples
 * (stat, value, spread):
 *   stat 3 HP and 5 MP: the current value changes by value (+ random 0..spread); negative hurts;
 *   stat 11 and 12: battle status, value negative = that many rounds without a turn (11) or
 *     without skills (12);
 *   stat 64: buying the entry in a shop runs trigger value instead;
 *   any other stat (2 max HP, 4 max MP, 6 attack, 7 defense, 8 speed, 9 magic, 50 double
 *     experience, 51 double gold): value is added to that stat's bonus (ActionItem part 3) while
 *     equipped, or for good when used.
 * requirements: requirements[2] is a skill's MP cost; [0] and [1] are not read.
 * amount: how many the party holds (kept by ResourceCache). targetMenu: the menu picking the entry
 * opens (0 none).
 */
public final class Choice {
    public int id;
    public byte kind;
    public String label;
    public String description;
    public int price;
    public short[] params;
    public short[] requirements;
    /**
     * filterItems copies the stock count here; addItem keeps counts within 0 and 99, so a byte
     * holds them.
     */
    public byte amount;
    /**
     * One Choice object serves every list it is put in, so this holds the mode of the list built
     * last.
     */
    public int targetMenu;

    /**
     * amount and targetMenu stay 0 here; ResourceCache's list builders fill them.
     */
    public Choice(int id, byte kind, String label, String description, int price, short[] params, short[] requirements) {
        this.id = id;
        this.kind = kind;
        this.label = label;
        this.description = description;
        this.price = price;
        this.params = params;
        this.requirements = requirements;
    }
}
