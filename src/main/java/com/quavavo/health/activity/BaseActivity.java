package com.quavavo.health.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.quavavo.health.MyApplication;
import com.quavavo.health.R;
import com.quavavo.health.bean.MessageEvent;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base of every screen. It keeps the screen in MyApplication's activity list while it exists and
 * registers screens that declare an @Subscribe method with EventBus for the same span.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getActs().add(this);
        if (hasSubscriber()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getActs().remove(this);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private boolean hasSubscriber() {
        for (Class<?> c = getClass(); c != BaseActivity.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Built by showDialog(state) for a test whose state (decideState) is no longer "to be
     * detected": 1 undiagnosed, 2 diagnosed, 3 invalid. "Yes" opens the report tab of that state on
     * the main screen, as DetectFragment does.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String msg = "";
        int page = -1;
        switch (id) {
            case 1:
                msg = getString(R.string.stepOne);
                page = 1;
                break;
            case 2:
                msg = getString(R.string.stepTwo);
                page = 0;
                break;
            case 3:
                msg = getString(R.string.stepThree);
                page = 2;
                break;
            default:
                break;
        }
        final int jumpPage = page;
        return new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.tips)
                .setMessage(msg)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    MessageEvent event = new MessageEvent();
                    event.isJUmp = true;
                    event.page = jumpPage;
                    EventBus.getDefault().post(event);
                    if (!(this instanceof MainActivity)) {
                        startActivity(new Intent(this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
