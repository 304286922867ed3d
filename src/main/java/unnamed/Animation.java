package unnamed;

/**
 * A sprite controller. Plain Animation is "still": the sprite stands where it is. WanderBehavior
 * ("manual", the player), ScriptRunner ("serial") and AutoBehavior ("auto") extend it. One instance
 * serves every sprite that uses it, so all state is kept in the Sprite.
 */
public class Animation {

    public GameEngine engine;

    public Animation(GameEngine engine) {
        this.engine = engine;
    }

    // The sprite takes this controller: it stops where it is.
    public boolean begin(Sprite sprite) {
        // Clearing remaining ends any move in progress.
        sprite.remaining = 0;
        sprite.setState((byte) 0);
        return true;
    }

    // The sprite is idle: set its next move (direction and remaining) or leave it idle.
    public void think(Sprite sprite) {
    }

    // The next tile is taken, by the sprite with id trigger or (-1) by the map. True keeps the move
    // to try again on the next update, false drops it.
    public boolean onBlocked(Sprite sprite, int trigger) {
        // The plain controller never retries: the move is dropped and the sprite stays idle.
        return false;
    }

    // A step has ended on the sprite's posX/posY.
    public void recheck(Sprite sprite) {
    }
}
