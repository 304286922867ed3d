package unnamed;

/**
 * Controller "auto": the sprite wanders by itself. It rests for a while, takes one step in a random
 * direction, rests again; when the way is blocked it turns to another side and rests.
 */
public final class AutoBehavior extends Animation {

    public AutoBehavior(GameEngine engine) {
        super(engine);
    }

    public final void think(Sprite sprite) {
        // Direction 4 means resting: the sprite stands for a remaining count of 20 to 59, then the
        // next think takes one step.
        if (sprite.direction != 4) {
            sprite.direction = 4;
            sprite.setState((byte) 0);
            sprite.remaining = (byte) (20 + BattleConfig.randomBelow(40));
        } else {
            sprite.direction = (byte) BattleConfig.randomBelow(4);
            sprite.turnTo(sprite.direction);
            sprite.setState((byte) 1);
            sprite.remaining = 1;
        }
    }

    public final boolean onBlocked(Sprite sprite, int trigger) {
        // Adding 1 to 3 modulo 4 always picks a direction other than the blocked one. Returning
        // false drops the step, and the next think rests.
        sprite.direction = (byte) ((sprite.direction + 1 + BattleConfig.randomBelow(3)) % 4);
        sprite.turnTo(sprite.direction);
        sprite.setState((byte) 0);
        return false;
    }
}
