/*
 * Start page that MainActivity loads; its host also decides which pages receive login results.
 */
package com.dalneno.youcaiweb;

public class ShopConfig {
    public static String shopUrl = "http://shop.example/shop?from=app";
}
