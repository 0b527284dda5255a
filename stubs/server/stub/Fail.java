/*
 * Stand-in server (stubs/): a refused request, answered with its status and {"error": message}.
 */
package stub;

final class Fail extends RuntimeException {
    final int status;

    Fail(int status, String message) {
        super(message);
        this.status = status;
    }

    static void check(boolean ok, int status, String message) {
        if (!ok) throw new Fail(status, message);
    }
}
