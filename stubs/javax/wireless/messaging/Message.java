// Stand-in for the WMA API (javax.wireless.messaging), which no package registry serves.
// Holds only what the game calls.
package javax.wireless.messaging;

public interface Message {
}
