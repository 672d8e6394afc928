package com.privilia.android.chinadriving.pay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.WriterException;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteUploader;
import com.privilia.android.chinadriving.bean.ResponseBean;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The payment screen that unlocks the app once the trial has ended: the price, a payjs native
 * order shown as a QR code to scan, and a check of the payment (or the Alipay page instead).
 * A paid answer stores PREFS_DEADLINE as AlipayActivity does and returns RESULT_OK.
 */
public class MyPayjsActivity extends AppCompatActivity {

    static private final int PAY_CHECKED = 51;
    static private final int PRICE_FETCHED = 61;
    static private final int ORDER_SIGNED = 62;
    static private final int ORDER_MADE = 63;
    static private final int ORDER_VERIFIED = 64;
    static private final int REQUEST_ALIPAY = 122;

    private RouteUploader unlockManager;
    private Context appContext;
    private Map<String, Object> order;
    private String codeUrl;

    // Responding to Handler messages
    private final Handler handler = new MessageHandler(this);

    private static final class MessageHandler extends Handler {

        private final WeakReference activityRef;

        public MessageHandler(MyPayjsActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MyPayjsActivity activity = (MyPayjsActivity) activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            } else {
                Log.e("ChinaDriving", "PJA: WeakReference is GCed===" + msg.what);
            }
        }
    }

    private void dispatchMessage(Message msg) {
        try {
            switch (msg.what) {
                case PRICE_FETCHED:
                    handlePrice((String) msg.obj);
                    break;
                case ORDER_SIGNED:
                    order.put("sign", JSON.parseObject((String) msg.obj, ResponseBean.class).getMessage());
                    unlockManager.postPayNative(order, ORDER_MADE, handler);
                    break;
                case ORDER_MADE:
                    handleOrder((String) msg.obj);
                    break;
                case ORDER_VERIFIED:
                    handleVerified((String) msg.obj);
                    break;
                case PAY_CHECKED:
                    handleCheckResult(msg);
                    break;
                // Delayed request to close the activity
                case 197:
                    finish();
                    break;
                case 199:
                    showSnackbar(getString(R.string.error_network));
                    break;
                case 198:
                    showSnackbar(getString(R.string.error_parsing_response));
                    break;
                default:
                    Log.v("ChinaDriving", "Unhandled message: " + msg.what);
                    break;
            }
        } catch (JSONException e) {
            Log.e("ChinaDriving", "JSONException", e);
            showSnackbar(getString(R.string.error_parsing_response));
        }
    }

    /**
     * The price comes in fen; the native order is made for it, signed by the server first.
     */
    private void handlePrice(String reply) {
        ResponseBean responseBody = JSON.parseObject(reply, ResponseBean.class);
        int totalFee = Integer.parseInt(responseBody.getMessage());
        TextView priceView = (TextView) findViewById(R.id.tvPrice);
        priceView.setText(getString(R.string.pay_price, String.format("%.2f", totalFee / 100.0)));

        order = new LinkedHashMap<>();
        order.put("total_fee", totalFee);
        order.put("out_trade_no", String.valueOf(System.currentTimeMillis()));
        order.put("body", getString(R.string.app_name_en));
        // The account checkPay asks about, so the payment is booked to it.
        order.put("attach", "AI" + ChinaDrivingUtils.getAppChannel(this).toUpperCase());
        unlockManager.requestMd5FromMap(order, ORDER_SIGNED, handler);
    }

    private void handleOrder(String reply) {
        JSONObject orderReply = JSON.parseObject(reply);
        if (orderReply.getIntValue("return_code") != 1) {
            Log.e("ChinaDriving", "Payjs: order failed:" + orderReply.getString("return_msg"));
            showSnackbar(getString(R.string.pay_order_failed));
            return;
        }
        codeUrl = orderReply.getString("code_url");
        unlockManager.verifySign(reply, ORDER_VERIFIED, handler);
    }

    private void handleVerified(String reply) {
        if (JSON.parseObject(reply, ResponseBean.class).getRecordsNumber() != 1) {
            showSnackbar(getString(R.string.pay_order_failed));
            return;
        }
        int size = (int) (240 * getResources().getDisplayMetrics().density);
        try {
            Bitmap qrCode = new QrCodeBitmapFactory(size).encodeToBitmap(codeUrl);
            ((ImageView) findViewById(R.id.ivQrCode)).setImageBitmap(qrCode);
        } catch (WriterException e) {
            Log.e("ChinaDriving", "WriterException", e);
        }
    }

    private void handleCheckResult(Message msg) {
        String message;
        ResponseBean responseBody = (ResponseBean) msg.obj;
        if (responseBody.getErrorCode() == 0) {
            long deadlineTime = responseBody.getLatestTime();
            if (deadlineTime != 0L) {
                String timestamp = ChinaDrivingUtils.formatTimestamp(deadlineTime, 10);
                message = getString(R.string.hint_deadline, timestamp);
                showSnackbar(message);
                ChinaDrivingUtils.saveLongPref(appContext, "PREFS_DEADLINE", deadlineTime);
                setResult(RESULT_OK);
                handler.sendEmptyMessageDelayed(197, 2000);
            } else {
                message = getString(R.string.hint_no_payment);
                showSnackbar(message);
                setResult(RESULT_CANCELED);
            }
        } else {
            Log.e("ChinaDriving", "Unlock: Error of check:" + responseBody.getMessage());
            showSnackbar(responseBody.getMessage());
            setResult(RESULT_CANCELED);
        }
    }

    protected void showSnackbar(String message) {
        Log.d("ChinaDriving", "Unlock:" + message);
        Snackbar.make(findViewById(R.id.container), message, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypayjs);
        appContext = this;

        unlockManager = new RouteUploader(this);
        unlockManager.setHandler(handler);

        findViewById(R.id.btnCheckPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unlockManager.checkPay(PAY_CHECKED);
            }
        });
        findViewById(R.id.btnAlipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(appContext, AlipayActivity.class);
                // the same "af" the checkPay call sends
                intent.putExtra("com.privilia.android.chinadriving.appFunction", getString(R.string.app_version));
                startActivityForResult(intent, REQUEST_ALIPAY);
            }
        });
        unlockManager.requestPrice(PRICE_FETCHED, handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AlipayActivity has stored the deadline already
        if (requestCode == REQUEST_ALIPAY && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
