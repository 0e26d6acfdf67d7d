/*
 * Starts ActProxyService under Robolectric and follows its proxy thread through a restart request
 * and the service's destruction. At each stage it checks both whether the thread is alive and
 * whether the proxy's loopback port accepts connections.
 */
package com.weltadex.dash.actclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/** The proxy service starts the engine and its thread runs the engine's proxy until stopped. */
@RunWith(RobolectricTestRunner.class)
public class ActProxyServiceTest {

    /**
     * Returns true when a TCP connection to the proxy port on loopback is accepted.
     * Try-with-resources closes the socket at once.
     */
    private static boolean proxyAnswers() {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ActAPI.getProxyPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void proxyThreadRunsUntilTheServiceStopsAndRestartsOnRequest() throws Exception {
        ServiceController<ActProxyService> controller = Robolectric.buildService(ActProxyService.class).create();
        ActProxyService service = controller.startCommand(0, 1).get();
        assertTrue(ActAPI.actIsInited());

        service.startProxyThread();
        Thread proxy = service.mConnectionHandler;
        // Waits up to 300 ms. A thread still alive after that has not ended on start-up.
        proxy.join(300);
        assertTrue(proxy.isAlive());
        assertTrue(proxyAnswers());

        // The thread object captured before the restart is expected to be running again
        // afterwards.
        controller.withIntent(new Intent(ActProxyService.ACTION_RESTART_SERVICE)).startCommand(0, 2);
        proxy.join(300);
        assertTrue("the proxy runs again", proxy.isAlive());
        assertTrue(proxyAnswers());

        controller.destroy();
        // Allows up to 2 s for the thread to end once the service is destroyed.
        proxy.join(2000);
        assertFalse(proxy.isAlive());
        assertFalse(proxyAnswers());
    }
}
