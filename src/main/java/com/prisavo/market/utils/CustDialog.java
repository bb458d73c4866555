/*
 * Holds only an empty main method, which does nothing.
 */
package com.prisavo.market.utils;

public class CustDialog {

    public static void main(String[] args) {
    }
}
