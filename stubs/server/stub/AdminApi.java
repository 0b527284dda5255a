/*
 * Stand-in server (stubs/): see register.
 */
package stub;

import io.javalin.Javalin;

final class AdminApi {
    private AdminApi() {}

    static void register(Javalin app) {
    }
}
