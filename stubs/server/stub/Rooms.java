/*
 * Stand-in server (stubs/): the rooms over the socket and their REST side.
 */
package stub;

import io.javalin.Javalin;

final class Rooms {
    private Rooms() {}

    static void register(Javalin app) {
    }

    /** Sends a system message (kind "system") to every open room. */
    static void announce(String text) {
    }

    /** Closes a room: gone from /api/rooms, its sockets get an error. */
    static void close(String roomId) {
    }

    /** Chat messages kept over all rooms, for the admin overview. */
    static int messageCount() {
        return 0;
    }
}
