package unnamed;

import java.io.DataInputStream;

/**
 * One SMS product, and the price list of all of them; products[id - 1] is product id.
 *
 * /Fee.bin, big-endian: u16 count, then count records of UTF name, s8 priceCode.
 * The price code is passed unchanged to the billing service.
 */
public class Product {
    public static Product[] products;

    public String name;
    public byte priceCode;

    public static void load(String path) {
        DataInputStream in = null;
        try {
            in = GameCanvas.openResource(path);
            Product[] table = new Product[in.readUnsignedShort()];
            for (int i = 0; i < table.length; i++) {
                Product p = new Product();
                p.name = in.readUTF();
                p.priceCode = in.readByte();
                table[i] = p;
            }
            products = table;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GameCanvas.closeResource(in);
        }
    }
}
