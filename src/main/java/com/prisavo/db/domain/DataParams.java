package com.prisavo.db.domain;

/**
 * One row of the data_params table: a named value.
 */
public class DataParams {
    /**
     * Fields are public and mutable; the constructor stores both as given, null included.
     */
    public String name;
    public String value;

    public DataParams(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
