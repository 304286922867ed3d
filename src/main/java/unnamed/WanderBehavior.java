/*
 * Moves a sprite one step at a time from key input. begin clears the flags and refreshes the
 * scene. think picks a step from the pressed key or reverses on turnAround. Key 5 with no steps
 * taken changes the engine to state 1. onBlocked stops the sprite and hands a blocking trigger to
 * the engine. recheck runs the trigger at the sprite's position once after each step and pauses
 * the scene if none runs.
 */
package unnamed;

public final class WanderBehavior extends Animation {

    public WanderBehavior(GameEngine owner) {
        super(owner);
    }

    // Called when behavior starts
    public final boolean begin(Sprite sprite) {
        sprite.turnAround = false;
        sprite.stopped = true;
        engine.refreshScene();
        return super.begin(sprite);
    }

    // Pick the next step from input, or turn around when requested
    public final void think(Sprite sprite) {
        if (sprite.turnAround) {
            sprite.remaining = 1;
            // Adding 2 modulo 4 reverses the direction: 1 becomes 3 and 2 becomes 0.
            sprite.direction = (byte) ((sprite.direction + 2) % 4);
            sprite.turnAround = false;
        } else {
            // While the engine shakes, think returns before reading input or changing the state.
            if (engine.shaking) return;
            sprite.remaining = 1;
            // Keys are tested in order, 5 and then 0 to 3, so one call takes only the first
            // pressed one.
            if (BattleManager.isPressed(5, false) && sprite.stepsTaken == 0) {
                sprite.remaining = 0;
                BattleManager.consume();
                engine.changeState(1);
            } else if (BattleManager.isPressed(0, false)) {
                sprite.direction = 0;
            } else if (BattleManager.isPressed(1, false)) {
                sprite.direction = 1;
            } else if (BattleManager.isPressed(2, false)) {
                sprite.direction = 2;
            } else if (BattleManager.isPressed(3, false)) {
                sprite.direction = 3;
            } else {
                sprite.remaining = 0;
            }
        }
        if (sprite.remaining == 0) {
            sprite.setState((byte) 0);
        } else {
            sprite.setState((byte) 1);
            sprite.turnTo(sprite.direction);
            sprite.stopped = false;
        }
    }

    // Called when blocked by obstacle
    public final boolean onBlocked(Sprite sprite, int trigger) {
        sprite.stopped = true;
        sprite.setState((byte) 0);
        if (trigger >= 0) {
            // The engine gets the direction opposite the sprite's facing: facing 1 passes 3.
            engine.setChoice(trigger, (sprite.direction + 2) % 4);
        }
        return false;
    }

    // Recheck trigger
    public final void recheck(Sprite sprite) {
        // stopped is cleared only when think starts a step, so the trigger check runs once per
        // step.
        if (!sprite.stopped) {
            sprite.stopped = true;
            if (engine.runTrigger(sprite.posX, sprite.posY)) {
                BattleManager.consume();
                return;
            }
            engine.pauseScene();
        }
    }
}
