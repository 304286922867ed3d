/*
 * Interprets the command queue of a sprite, one command at a time. think applies instant commands
 * in a loop and returns as soon as a wait or move command sets remaining. The loop ends when the
 * queue is null or the sprite is finished, so over stops the script. onBlocked always returns
 * true.
 */
package unnamed;

public final class ScriptRunner extends Animation {

    public ScriptRunner(GameEngine owner) {
        super(owner);
    }

    // Run script commands until one that takes time
    public final void think(Sprite sprite) {
        while (sprite.commandQueue != null && !sprite.finished) {
            String[] cmd;
            // cmd[0] is the command name and cmd[1] its argument, parsed as an int by most
            // branches.
            if ((cmd = (String[]) sprite.commandQueue.nextCommand())[0].equals("wait")) {
                int param = Integer.parseInt(cmd[1]);
                // Wait sets direction to 4, outside the 0 to 3 used by moves, and stores the tick
                // count in remaining.
                sprite.direction = 4;
                if (sprite.autoMove) sprite.setState((byte) 0);
                sprite.remaining = (byte) param;
                return;
            }
            if (cmd[0].equals("xmove") || cmd[0].equals("xmoveto")) {
                int param = Integer.parseInt(cmd[1]);
                // xmoveto turns an absolute target into a distance: posX 10 and target 25 give 15,
                // direction 1 and remaining 15. A zero or negative distance picks direction 3.
                if (cmd[0].equals("xmoveto")) param -= sprite.posX;
                sprite.direction = (param > 0) ? (byte) 1 : (byte) 3;
                sprite.setState((byte) 1);
                if (sprite.autoMove) sprite.turnTo(sprite.direction);
                // The byte cast keeps the low eight bits, so a distance above 127 does not fit
                // remaining.
                sprite.remaining = (byte) Math.abs(param);
                return;
            }
            if (cmd[0].equals("ymove") || cmd[0].equals("ymoveto")) {
                int param = Integer.parseInt(cmd[1]);
                if (cmd[0].equals("ymoveto")) param -= sprite.posY;
                // A positive y distance faces 2 and any other faces 0, so a ymoveto to the current
                // posY gives direction 0 with remaining 0.
                sprite.direction = (param > 0) ? (byte) 2 : (byte) 0;
                sprite.setState((byte) 1);
                if (sprite.autoMove) sprite.turnTo(sprite.direction);
                sprite.remaining = (byte) Math.abs(param);
                return;
            }
            if (cmd[0].equals("trigger")) {
                int param = Integer.parseInt(cmd[1]);
                // Trigger runs the numbered event script through the engine, then the loop goes on
                // to the next command.
                Object[] script = ResourceCache.getEvent(param);
                engine.runCommands(script, false);
            } else if (cmd[0].equals("cspeed")) {
                int param = Integer.parseInt(cmd[1]);
                // The argument indexes SpeedTable, so a value past the table throws.
                sprite.moveSpeed = SpeedTable.moveSpeeds[param];
            } else if (cmd[0].equals("aspeed")) {
                int param = Integer.parseInt(cmd[1]);
                sprite.animSpeed = SpeedTable.animSpeeds[param];
            } else if (cmd[0].equals("turn")) {
                int param = Integer.parseInt(cmd[1]);
                sprite.turnTo((byte) param);
            } else if (cmd[0].equals("state")) {
                int param = Integer.parseInt(cmd[1]);
                sprite.setState((byte) param);
            } else if (cmd[0].equals("auto")) {
                int param = Integer.parseInt(cmd[1]);
                sprite.autoMove = ((byte) param == 1);
            } else if (cmd[0].equals("free")) {
                sprite.freeMove = !cmd[1].equals("0");
            } else if (cmd[0].equals("pause")) {
                // Pause and continue only change a counter on the engine; this loop keeps running.
                engine.pendingSignal++;
            } else if (cmd[0].equals("continue")) {
                engine.pendingSignal--;
            } else if (cmd[0].equals("action")) {
                sprite.performAction(sprite.direction);
            } else if (cmd[0].equals("over")) {
                sprite.direction = sprite.defaultDirection;
                sprite.finished = true;
            }
        }
    }

    public final boolean onBlocked(Sprite sprite, int trigger) {
        return true;
    }
}
