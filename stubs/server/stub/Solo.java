/*
 * Stand-in server (stubs/): see register.
 */
package stub;

import io.javalin.Javalin;

final class Solo {
    private Solo() {}

    static void register(Javalin app) {
    }
}
