/*
 * An order screen. It formats the price from the extras, and on each tap of pay calls
 * PaymentService with the order number, fee and pay type. A toast reports the result.
 */
package com.ixdelin.mobile.module.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.utils.ToastUtils;

import java.util.Locale;

import billing.PaymentService;

/**
 * Shows the order of the extras (subject, total fee in fen) and pays it through the payment
 * service; a paid order closes the screen.
 */
public class PayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcommon_activity_pay);
        final Intent intent = getIntent();
        // A missing price reads as 0. Dividing by 100.0 formats e.g. 1999 as "¥19.99".
        final long totalFee = intent.getLongExtra("order_price", 0);
        ((TextView) findViewById(R.id.order_subject)).setText(intent.getStringExtra("order_subject"));
        ((TextView) findViewById(R.id.order_price)).setText(String.format(Locale.CHINA, "¥%.2f", totalFee / 100.0));
        findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing "payType" is sent as 0.
                boolean paid = PaymentService.pay(intent.getStringExtra("bilNum"), totalFee, intent.getIntExtra("payType", 0));
                ToastUtils.showToastRes(PayActivity.this, paid ? R.string.pay_paid : R.string.pay_unpaid);
                // Only a paid order closes the screen; an unpaid one stays so the user can tap
                // again.
                if (paid) {
                    finish();
                }
            }
        });
    }
}
