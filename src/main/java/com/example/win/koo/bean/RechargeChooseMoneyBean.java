/*
 * Plain holder for one amount offered for recharge; money and num are kept as strings and never
 * parsed here.
 */
package com.example.win.koo.bean;

/**
 * One amount in the recharge list; check marks the chosen one.
 */
public class RechargeChooseMoneyBean {

    private String money;
    private String num;
    /**
     * Nothing here makes check exclusive; keeping a single amount checked falls to whoever sets
     * it.
     */
    private boolean check;

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
