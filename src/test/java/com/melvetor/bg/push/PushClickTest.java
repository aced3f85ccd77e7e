package com.melvetor.bg.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.melvetor.bg.mbasic.push_interface.model.PushClickEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A notification click reaches the app as an intent; the push module (PushApi found through
 * ModuleApi) turns it into a click entity and hands it to the registered listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushClickTest {

    @Test
    public void notificationClickReachesTheListenerWithItsFields() {
        PushClickDispatcher dispatcher = new PushClickDispatcher();
        List<PushClickEntity> clicks = new ArrayList<>();
        dispatcher.addListener(clicks::add);

        Intent intent = new Intent();
        intent.putExtra("fromNotification", "true");
        intent.putExtra("msgId", "m-7");
        intent.putExtra("url", "app://orders/42");
        intent.putExtra("pushType", "3");
        intent.putExtra("sendTime", 1700000000000L);
        dispatcher.parseIntent(intent);

        assertEquals(1, clicks.size());
        PushClickEntity click = clicks.get(0);
        assertEquals("m-7", click.getMsgId());
        assertEquals("app://orders/42", click.getJumpUrl());
        assertEquals(3, click.getPushType());
        assertEquals(1700000000000L, click.getSendTime());
    }

    @Test
    public void anIntentNotFromANotificationIsNoClick() {
        PushClickDispatcher dispatcher = new PushClickDispatcher();
        List<PushClickEntity> clicks = new ArrayList<>();
        dispatcher.addListener(clicks::add);

        Intent intent = new Intent();
        intent.putExtra("url", "app://orders/42");
        dispatcher.parseIntent(intent);

        assertTrue(clicks.isEmpty());
        assertTrue(dispatcher.pendingEntities.isEmpty());
    }

    @Test
    public void aClickBeforeAnyListenerReachesTheFirstListener() {
        PushClickDispatcher dispatcher = new PushClickDispatcher();
        Intent intent = new Intent();
        intent.putExtra("fromNotification", "true");
        intent.putExtra("msgId", "m-8");
        dispatcher.parseIntent(intent);

        List<PushClickEntity> clicks = new ArrayList<>();
        dispatcher.addListener(clicks::add);

        assertEquals(1, clicks.size());
        assertEquals("m-8", clicks.get(0).getMsgId());
    }
}
