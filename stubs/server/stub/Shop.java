/*
 * Stand-in server (stubs/): see register.
 */
package stub;

import io.javalin.Javalin;

final class Shop {
    private Shop() {}

    static void register(Javalin app) {
    }
}
