/*
 * Stand-in server (stubs/): see register.
 */
package stub;

import io.javalin.Javalin;

final class WebAuth {
    private WebAuth() {}

    static void register(Javalin app) {
    }
}
