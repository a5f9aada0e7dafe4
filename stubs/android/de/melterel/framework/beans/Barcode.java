/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): what redeeming a coupon gives,
 * a barcode (type "ean128") or a text code (type "coupiescode").
 */
package de.melterel.framework.beans;

public class Barcode {

    private final String type;
    private final String code;

    public Barcode(String type, String code) {
        this.type = type;
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
}
