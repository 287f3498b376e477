/*
 * Wraps the RechargeChooseMoneyBean chosen on the recharge screen; the bean is private behind a
 * getter and a setter, so a receiver can swap it.
 */
package com.example.win.koo.event;

import com.example.win.koo.bean.RechargeChooseMoneyBean;

/**
 * 充值界面，选择的金额设置
 */
public class RechargeMoneyChooseEvent {

    private RechargeChooseMoneyBean moneyBean;

    public RechargeMoneyChooseEvent(RechargeChooseMoneyBean moneyBean) {
        this.moneyBean = moneyBean;
    }

    public RechargeChooseMoneyBean getMoneyBean() {
        return moneyBean;
    }

    public void setMoneyBean(RechargeChooseMoneyBean moneyBean) {
        this.moneyBean = moneyBean;
    }
}
