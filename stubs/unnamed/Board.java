// Stand-in for the operator SMS billing service (outside code): it always answers unpaid.
package unnamed;

import game.Main;

/**
 * The real SDK sends the billing SMS and later reports the outcome through
 * canvas.handleEvent(this). This stand-in never charges and never grants: every product is
 * reported as not bought and no one-time product is ever remembered. A test may subclass it.
 */
public class Board {
    /** 1 = paid; any other value = not paid. */
    public int kind;
    /** The product id of the answered request, 1..11. */
    public int code;

    /**
     * storeName is the record store the SDK keeps its flags in; the two ints are opaque billing
     * ids. The stand-in keeps none of them.
     */
    public Board(Main midlet, GameCanvas canvas, String storeName, int gameId, int channelId) {
    }

    /** Whether one-time product n was bought before. Never, here. */
    public boolean isActivated(int productId) {
        return false;
    }

    /** Same question as isActivated, asked by the story gate (product 6). Never, here. */
    public boolean hasFlag(int productId) {
        return false;
    }

    /**
     * Answers at once, on the caller's thread, before returning: handleEvent runs inside this
     * call, so the game sees the refusal (busy2 cleared, the code 6 script branch taken) without
     * a second thread touching its state. Returns whether the product was bought, so false.
     */
    public boolean request(int productId, String name, byte priceCode, GameCanvas canvas) {
        kind = 0;
        code = productId;
        canvas.handleEvent(this);
        return false;
    }

    /** Closes the transaction after the game has credited the goods. Nothing to close here. */
    public void finish() {
    }
}
