/*
 * Shows the recharge amounts as RecyclerView cards. The card whose bean reports isCheck gets a red
 * border and red text, and the rest are gray. A tap does not change the selection here; it posts a
 * RechargeMoneyChooseEvent on the default EventBus. The cards change look only when beans are
 * bound again, for example after freshData.
 */
package com.example.win.koo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.win.koo.R;
import com.example.win.koo.bean.RechargeChooseMoneyBean;
import com.example.win.koo.event.RechargeMoneyChooseEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 支付adapter
 */
public class RechargeChooseMoneyAdapter extends RecyclerView.Adapter<RechargeChooseMoneyAdapter.MyViewHolder> {

    /**
     * Guards only the swap in freshData; binding reads the list without it.
     */
    protected final Object mLock = new Object();
    private List<RechargeChooseMoneyBean> chooseMoneyBeanList;
    private Context mContext;

    public RechargeChooseMoneyAdapter(Context mContext, List<RechargeChooseMoneyBean> chooseMoneyBeanList) {
        this.mContext = mContext;
        this.chooseMoneyBeanList = chooseMoneyBeanList;
    }

    /**
     * 刷新数据
     */
    public void freshData(List<RechargeChooseMoneyBean> newData) {
        // A null list is ignored and the previous list is kept.
        if (newData != null) {
            synchronized (mLock) {
                chooseMoneyBeanList = newData;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_recharge_choose_money, null, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        final RechargeChooseMoneyBean moneyBean = chooseMoneyBeanList.get(position);
        holder.tvMoney.setText(moneyBean.getMoney());
        holder.tvNum.setText(moneyBean.getNum());
        // Both branches set the background and both text colors because holders are reused between
        // amounts.
        if (moneyBean.isCheck()) {
            holder.llContent.setBackground(mContext.getResources().getDrawable(R.drawable.round_red_line_white_recharge));
            holder.tvMoney.setTextColor(mContext.getResources().getColor(R.color.tab_red));
            holder.tvNum.setTextColor(mContext.getResources().getColor(R.color.tab_red));
        } else {
            holder.llContent.setBackground(mContext.getResources().getDrawable(R.drawable.round_gray_line_white_recharge));
            holder.tvMoney.setTextColor(mContext.getResources().getColor(R.color.text_3));
            holder.tvNum.setTextColor(mContext.getResources().getColor(R.color.text_3));

        }
        // A new listener on each bind captures this position's bean, so a recycled card posts the
        // amount it now shows.
        holder.llContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new RechargeMoneyChooseEvent(moneyBean));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero items.
        return chooseMoneyBeanList == null ? 0 : chooseMoneyBeanList.size();
    }

    /**
     * Looks up the card's three views once per holder.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvMoney, tvNum;
        private LinearLayout llContent;

        public MyViewHolder(View view) {
            super(view);
            tvMoney = (TextView) view.findViewById(R.id.tvMoney);
            tvNum = (TextView) view.findViewById(R.id.tvNum);
            llContent = (LinearLayout) view.findViewById(R.id.llContent);

        }
    }

}
