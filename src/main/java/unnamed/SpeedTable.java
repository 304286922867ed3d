package unnamed;

/**
 * Speeds the scripts pick by index. cspeed n: moveSpeeds[n] pixels per tick (each divides a
 * 16-pixel tile). aspeed n: animSpeeds[n] ticks per animation frame, so n = 0 is the fastest and,
 * for the "1*1*1" pattern that shows frame animSpeed - 1, aspeed n shows frame n.
 */
public class SpeedTable {
    /**
     * At index 2, 4 pixels per update: a 16-pixel tile takes four updates.
     */
    public static byte[] moveSpeeds = {1, 2, 4, 8, 16};
    public static byte[] animSpeeds = {1, 2, 3, 4, 5, 6, 7, 8};
}
