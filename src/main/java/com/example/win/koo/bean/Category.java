/*
 * Plain data holder for one category row, with getters and setters and no checks.
 */
package com.example.win.koo.bean;

/**
 * One row of Categorys; type tells book categories from audiobook ones.
 */
public class Category {

    /**
     * The id is a long while type is an int.
     */
    private long category_id;
    private String category_name;
    private int type;

    public long getCategory_id() {
        return category_id;
    }

    public void setCategory_id(long category_id) {
        this.category_id = category_id;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
