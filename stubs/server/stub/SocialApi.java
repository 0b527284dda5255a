/*
 * Stand-in server (stubs/): see register.
 */
package stub;

import io.javalin.Javalin;

final class SocialApi {
    private SocialApi() {}

    static void register(Javalin app) {
    }
}
