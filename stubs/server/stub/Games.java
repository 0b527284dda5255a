/*
 * Stand-in server (stubs/): the multiplayer games' table flow in the rooms.
 */
package stub;

import com.fasterxml.jackson.databind.node.ObjectNode;

final class Games {
    private Games() {}

    static void register() {
    }

    /** The room's game as game_state shows it, or null. */
    static ObjectNode game(String roomId) {
        return null;
    }

    /** The room's lobby, or null. */
    static ObjectNode lobby(String roomId) {
        return null;
    }

    /** After a socket joined a room: sends it its hand when it plays at that table. */
    static void joined(Sock s) {
    }
}
