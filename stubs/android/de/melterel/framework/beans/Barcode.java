/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): what redeeming a coupon gives,
 * a barcode (type "ean128", with the address of its picture) or a text code (type "coupiescode").
 */
package de.melterel.framework.beans;

public class Barcode {

    private final String type;
    private final String code;
    private final String url;

    public Barcode(String type, String code, String url) {
        this.type = type;
        this.code = code;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    /**
     * The barcode picture's address, without a query; "" for a text code.
     */
    public String getUrl() {
        return url;
    }
}
